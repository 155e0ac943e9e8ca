import java.io.IOException;

public final class LevelConfig {
	public LevelConfig(int resId, Loader loader, TileCache cache) throws IOException {
	}

	public int eventACount;

	public int eventATimeEarly;

	public int eventATimeLate;

	public int eventBCount;

	public int eventBTimeEarly;

	public int eventBTimeLate;

	public int goldTarget1;

	public int goldTarget2;

	public int goldTarget3;

	public boolean hasExit;

	public int itemSlot0;

	public int itemSlot1;

	public int itemSlot2;

	public int itemSlot3;

	public int itemSlot4;

	public int itemSlot5;

	public int itemSlot6;

	public int itemSlot7;

	public int itemSlot8;

	public int itemSlot9;

	public int itemSlot10;

	public int itemSlot11;

	public int itemSlot12;

	public int itemSlot13;

	public int itemSlot14;

	public int itemSlot15;

	public int itemSlot16;

	public int itemSlot17;

	public int itemSlot18;

	public LayerEntry[] layers;

	public int mapVariant;

	public int milestoneCount;

	public int prefillA;

	public int prefillB;

	public int prefillC;

	public int prefillD;

	public int prefillE;

	public boolean spawnFlag0;

	public boolean spawnFlag1;

	public boolean spawnFlag2;

	public boolean spawnFlag3;

	public boolean spawnFlag4;

	public boolean spawnFlag5;

	public boolean spawnFlag6;

	public boolean spawnFlag7;

	public int startLives;

	public byte[] startPos;

	public int startScore;
}

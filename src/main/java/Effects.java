import javax.microedition.lcdui.Graphics;

public final class Effects {
	public Effects(int mapWidth, int[] rates, int b, int c, int d, int e, int f, int g, int offsetX) {
	}

	public int[] ticks;

	public int[] tileIndices;

	public void clearAt(int index) {
	}

	public void paint(Graphics g, MapData map) {
	}

	public void spawn(MapData map, int kind, int col, int row, boolean boosted) {
	}

	public boolean update(int ms, MapData map, TileMap tileMap) {
		return false;
	}
}

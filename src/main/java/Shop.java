import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Shop {
	public Shop() {
	}

	public Animation background;

	public String caption;

	public int command;

	public int displayScore;

	public Object extras;

	public String header;

	public boolean hidden;

	public Animation[] icons;

	public int leftFlash;

	public int lockTimer;

	public int mode;

	public int nextState;

	public ShopOverlay overlay;

	public GameScreen owner;

	public String priceLabel;

	public int priceModifier;

	public int rightFlash;

	public int scroll;

	public int selected;

	public int[] slotLabels;

	public int[] slots;

	public int[][] slotStats;

	public boolean spinning;

	public int spinPos;

	public int state;

	public TextPanel ticker;

	public int timeLeft;

	public Animation titleImage;

	public void drawSlot(Graphics g, int slot, int x, int y) {
	}

	public String getText() {
		return null;
	}

	public boolean isAffordable(int slot) {
		return false;
	}

	public void open(int mode, int score, int carriedValue, int level, RadialMenu menu, GameScreen owner) {
	}

	public void refresh(int slot) {
	}

	public void refreshAll() {
	}

	public void select(int slot, byte flag) {
	}
}

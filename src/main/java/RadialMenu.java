import javax.microedition.lcdui.Graphics;

public final class RadialMenu {
	public RadialMenu() {
	}

	public int animOffset;

	public int[] counts;

	public static Animation[] icons;

	public int openState;

	public int selected;

	public boolean slideLeft;

	public void addItems(int kind, int count) {
	}

	public int availableCount() {
		return 0;
	}

	public void clearSelection() {
	}

	public boolean isActive() {
		return false;
	}

	public boolean isEmpty() {
		return false;
	}

	public boolean isOpen() {
		return false;
	}

	public void paint(Graphics g) {
	}

	public void reset() {
	}

	public void setActive(boolean active) {
	}

	public void toggle() {
	}

	public int update(int ms) {
		return 0;
	}

	public void use(int index) {
	}
}

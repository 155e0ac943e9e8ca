import javax.microedition.lcdui.Graphics;

public final class TextFont {
	public static int pressCount;

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
	}

	public void drawWrapped(Graphics g, String s, int x, int y, int anchor, int width) {
	}

	public int getHeight() {
		return 0;
	}

	public int stringWidth(String s) {
		return 0;
	}
}

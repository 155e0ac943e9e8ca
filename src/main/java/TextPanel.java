import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPanel {
	public TextPanel() {
	}

	public void addLine(int a, int b, String text, Image[] images, int d) {
	}

	public void addMessage(String text, int style) {
	}

	public void finish() {
	}

	public int getHeight() {
		return 0;
	}

	public int getWidth() {
		return 0;
	}

	public void handleKey(int keyCode, int flags) {
	}

	public boolean isBlocking() {
		return false;
	}

	public boolean isDone() {
		return false;
	}

	public int layoutY(int x, int y) {
		return 0;
	}

	public void load() {
	}

	public void onKey(int keyCode, int action) {
	}

	public void paint(Graphics g, int x, int y) {
	}

	public void reset() {
	}

	public void setCloseKey(int key) {
	}

	public void setFonts(TextFont heading, TextFont body, TextFont label) {
	}

	public void setPosition(int x, int y) {
	}

	public void setup(int a, int b, int c) {
	}

	public void tick(int ms) {
	}

	public int update(int ms) {
		return 0;
	}
}

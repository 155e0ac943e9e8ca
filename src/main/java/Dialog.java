import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialog {
	public Dialog() {
	}

	public void addButton(int command, int position) {
	}

	public void addItem(int id, int type, String text, Image[] images, int value) {
	}

	public void clear() {
	}

	public static void drawGradientBox(Graphics g, int x, int y, int w, int h, int colorTop, int colorBottom, int step) {
	}

	public int getAlpha() {
		return 0;
	}

	public void handleKeys(int key, int keyMask) {
	}

	public void initialize() {
	}

	public boolean isFinished() {
		return false;
	}

	public boolean isVisible() {
		return false;
	}

	public void onKey(int keyCode, int action) {
	}

	public void paint(Graphics g) {
	}

	public int[] poll(int ms) {
		return null;
	}

	public void release() {
	}

	public void setBounds(int w, int h) {
	}

	public void setLayout(int a, int b, int c) {
	}

	public void setTitle(String title, Image image, int align) {
	}

	public void show() {
	}

	public void show(String text, int style) {
	}

	public void tick(int ms) {
	}
}

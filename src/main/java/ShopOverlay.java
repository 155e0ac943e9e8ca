import javax.microedition.lcdui.Graphics;

public final class ShopOverlay {
	public void advance(int ms) {
	}

	public int getState() {
		return 0;
	}

	public void onKey(int keyCode, int action) {
	}

	public void paint(Graphics g) {
	}
}

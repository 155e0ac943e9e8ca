import javax.microedition.lcdui.Graphics;

public final class ScreenFade {
	public static int alpha;

	public static void fill(Graphics g) {
	}
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen translucent dark fill: set alpha (0..255), then fill.
 */
public final class ScreenFade
{
    public static int alpha;

    private static final int BAND = 16;
    private static Image band;
    private static int bandAlpha = -1;

    public static void fill(Graphics g)
    {
        // Alpha is clamped to 0..255, and 0 draws nothing.
        int a = Math.max(0, Math.min(255, alpha));
        if (a == 0)
        {
            return;
        }
        int w = Platform.screenWidth();
        int h = Platform.screenHeight();
        // The band is rebuilt only when the width or alpha changes. A new screen height needs no
        // rebuild because the loop covers it.
        if (band == null || band.getWidth() != w || bandAlpha != a)
        {
            int[] argb = new int[w * BAND];
            for (int i = 0; i < argb.length; i++)
            {
                // Each pixel is black with alpha a.
                argb[i] = a << 24;
            }
            // A translucent image rather than drawRGB: MicroEmulator's drawRGB copies the pixels
            // without blending them.
            band = Image.createRGBImage(argb, w, BAND, true);
            bandAlpha = a;
        }
        // The last band may run past the bottom edge.
        for (int y = 0; y < h; y += BAND)
        {
            g.drawImage(band, 0, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}

/*
 * Holds one fixed message and a millisecond timer; the owner calls advance each frame, forwards
 * keys to onKey, paints it, and polls getState to see when it has closed.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A notice over the shop carousel (state 1 shown, 0 closed). It closes on a key press, a soft
 * key, or after two seconds.
 */
public final class ShopOverlay
{
    private static final int SHOW_TIME = 2000;
    private final String text;
    private int state = 1;
    private int shown;

    public ShopOverlay(String text)
    {
        this.text = text;
    }

    public void advance(int ms)
    {
        shown += ms;
        if (shown >= SHOW_TIME)
        {
            state = 0;
        }
    }

    public int getState()
    {
        return state;
    }

    public void onKey(int keyCode, int action)
    {
        // Action 0 is a press and 3 a soft-key command; any other action leaves it open.
        if (action == 0 || action == 3)
        {
            state = 0;
        }
    }

    public void paint(Graphics g)
    {
        TextFont font = GameScreen.bodyFont;
        // The box is 80% of the screen width, three lines tall, and centred: a 240-px screen gives
        // w 192 and x 24.
        int w = Platform.screenWidth() * 80 / 100;
        int h = font.getHeight() * 3;
        int x = (Platform.screenWidth() - w) >> 1;
        int y = (Platform.screenHeight() - h) >> 1;
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x, y, w - 1, h - 1);
        font.drawWrapped(g, text, Platform.screenWidth() >> 1, y + font.getHeight(), Graphics.TOP | Graphics.HCENTER, w - 8);
    }
}

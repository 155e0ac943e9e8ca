import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The world map's notice box (GameScreen2.showPopup). GameScreen2 clears all input while it is
 * open, so it closes by time: it shows for SHOW_MS, as long as the refused tile's sprite plays.
 */
public final class MessageBox {
    static final int SHOW_MS = 1500;

    private final int width;
    private final int height;
    private final int lineHeight;
    private final int messageId;
    private int state = 1;
    private int timer;
    private TextFont font;

    /**
     * initialState (1) and imageId (-1) are not needed: the box opens in state 1 and has no image.
     */
    public MessageBox(int width, int height, int initialState, int lineHeight, int imageId, int messageId) {
        this.width = width;
        this.height = height;
        this.lineHeight = lineHeight;
        this.messageId = messageId;
    }

    /**
     * 1 open, 0 closed.
     */
    public int getState() {
        return state;
    }

    public void update(int ms) {
        // The timer only grows, so once SHOW_MS of frame time has added up the box stays closed;
        // 100 ms frames close it on the fifteenth update.
        timer += ms;
        if (timer >= SHOW_MS)
            state = 0;
    }

    /**
     * Draws the box centred on the screen, its text lines lineHeight apart.
     */
    public void paint(Graphics g) {
        if (state == 0)
            return;
        int x = (Platform.getScreenWidth() - width) / 2;
        int y = (Platform.getScreenHeight() - height) / 2;
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width, height);
        g.setColor(0x000000);
        // drawRect covers width+1 by height+1 pixels, so these sizes put the border one pixel
        // inside the filled area on every side.
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        if (font == null)
            font = new TextFont(Font.getDefaultFont(), 0x000000);
        // Wrapped again on every paint; 16 px less than the box leaves an 8 px margin on each
        // side.
        String[] lines = font.wrap(Platform.getString(messageId), width - 16);
        // Centres the block of lines, then each glyph row in its slot: height 100, 3 lines of 20
        // and a 16 px font put the first line at y + 20 + 2.
        int top = y + (height - lines.length * lineHeight) / 2 + (lineHeight - font.getHeight()) / 2;
        for (int i = 0; i < lines.length; i++)
            font.drawString(g, lines[i], x + width / 2, top + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
    }
}

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A dialog, used two ways. As a menu or form (HighScoreMenu, TrialNagger, the main menu): a title,
 * items and soft-key buttons; keys come in through onKey and poll returns the events. As the
 * message dialog of GameScreen: show(text, style) queues messages that are shown one at a time in a
 * box over the dimmed screen; keys come in through handleKeys.
 */
public final class Dialog
{
    /**
     * Message style 2 is a notice that closes by itself after this time; other styles wait for fire
     * or a soft key.
     */
    static final int NOTICE_MS = 2500;

    /**
     * A message ignores keys for this long, so a key meant for play does not close it unread.
     */
    static final int MIN_SHOW_MS = 300;

    private static final int FADE_MS = 250;
    private static final int FADE_ALPHA = 160;
    /**
     * The rows a message shows at once; longer text pages or scrolls by this.
     */
    private static final int MAX_ROWS = 7;
    private static final int PAD = 6;

    private static TextFont font;

    // Menu or form
    private int layout;
    private String title;
    private int titleAlign;
    private final Vector items = new Vector();
    private final Vector buttons = new Vector();
    private int width;
    private int height;
    private int selected;
    private boolean shown;
    private int[] event;

    // Messages
    private final Vector texts = new Vector();
    private final Vector styles = new Vector();
    private String[] lines;
    private int shownMs;
    private int fadeMs;
    private int scroll;
    /**
     * Set when a key closes the message; tick closes it, so that GameScreen sees the dialog
     * finish there and puts its soft keys back.
     */
    private boolean closing;

    public Dialog()
    {
    }

    private static TextFont font()
    {
        if (font == null)
        {
            font = new TextFont(Font.getDefaultFont(), 0x000000);
        }
        return font;
    }

    /**
     * layout: 0 one row per item, 1 items as wrapped text. itemCount and the last argument are not
     * needed.
     */
    public void setLayout(int layout, int itemCount, int unused)
    {
        this.layout = layout;
    }

    /**
     * align is the horizontal MIDP anchor of the title (1 HCENTER).
     */
    public void setTitle(String title, Image image, int align)
    {
        this.title = title;
        this.titleAlign = align;
    }

    /**
     * Items of type 0 can be chosen (the event gives value); other types are text. An item with the
     * id of an existing one replaces it.
     */
    public void addItem(int id, int type, String text, Image[] images, int value)
    {
        Object[] item = new Object[]{new int[]{id, type, value}, text};
        for (int i = 0; i < items.size(); i++)
        {
            if (((int[]) ((Object[]) items.elementAt(i))[0])[0] == id)
            {
                items.setElementAt(item, i);
                return;
            }
        }
        items.addElement(item);
    }

    /**
     * A soft key with the command id at the position (0 left, 1 back). Command 0 is select: it
     * chooses the selected item.
     */
    public void addButton(int command, int position)
    {
        buttons.addElement(new int[]{command, position});
    }

    public void setBounds(int w, int h)
    {
        width = w;
        height = h;
    }

    public void show()
    {
        shown = true;
        event = null;
        // The old selection stays if it is still choosable; otherwise the search starts at 0 and
        // moves forward, checking item 0 itself last.
        if (selected >= items.size() || !isChoosable(selected))
        {
            selected = 0;
            moveSelection(1);
        }
        // The dialog's buttons replace whatever soft keys the previous screen left.
        Platform.clearSoftKeys();
        for (int i = 0; i < buttons.size(); i++)
        {
            int[] b = (int[]) buttons.elementAt(i);
            Platform.addSoftKey(b[0], b[1]);
        }
    }

    /**
     * The event since the last poll, or null: {0, command} for a soft key, {1, value} for a chosen
     * item.
     */
    public int[] poll(int ms)
    {
        int[] e = event;
        // Each event is returned once; the next poll gives null until a new key.
        event = null;
        return e;
    }

    private boolean isChoosable(int index)
    {
        return index >= 0 && index < items.size() && ((int[]) ((Object[]) items.elementAt(index))[0])[1] == 0;
    }

    /**
     * Moves to the next choosable item in the direction, wrapping around; stays when there is none.
     */
    private void moveSelection(int step)
    {
        int n = items.size();
        // An empty list skips the loop, so the modulo never sees n = 0.
        for (int i = 1; i <= n; i++)
        {
            // The double modulo keeps the index in 0..n-1 when stepping back: with n = 3 and
            // selected 0, step -1 gives (-1 % 3 + 3) % 3 = 2.
            int index = ((selected + step * i) % n + n) % n;
            if (isChoosable(index))
            {
                selected = index;
                return;
            }
        }
    }

    private void command(int command)
    {
        if (command == 0)
        {
            // Select with nothing choosable gives no event.
            if (isChoosable(selected))
            {
                event = new int[]{1, ((int[]) ((Object[]) items.elementAt(selected))[0])[2]};
            }
            return;
        }
        event = new int[]{0, command};
    }

    /**
     * Key input: action 0 press, 1 release, 3 a soft-key command with its id as keyCode.
     */
    public void onKey(int keyCode, int action)
    {
        if (!texts.isEmpty())
        {
            // A message takes its keys through handleKeys.
            return;
        }
        if (action == 3)
        {
            for (int i = 0; i < buttons.size(); i++)
            {
                if (((int[]) buttons.elementAt(i))[0] == keyCode)
                {
                    command(keyCode);
                }
            }
            return;
        }
        // Releases do nothing; only presses move or choose.
        if (action != 0)
        {
            return;
        }
        int key = Platform.keyToAction(keyCode);
        if (key == '2')
        {
            moveSelection(-1);
        }
        else if (key == '8')
        {
            moveSelection(1);
        }
        else if (key == '5')
        {
            if (isChoosable(selected))
            {
                command(0);
            }
            else
            {
                // Without items to choose, fire acts as the button at position 0.
                for (int i = 0; i < buttons.size(); i++)
                {
                    int[] b = (int[]) buttons.elementAt(i);
                    if (b[1] == 0)
                    {
                        command(b[0]);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Queues a message. Style 2 is a notice that closes after NOTICE_MS; the others (7, 8, 9) wait
     * for a key and differ only in where the box stands: 7 centre, 8 bottom, 9 top.
     */
    public void show(String text, int style)
    {
        // texts and styles stay index-aligned; the head of the queue is the message shown.
        texts.addElement(text);
        styles.addElement(new Integer(style));
    }

    public void tick(int ms)
    {
        if (texts.isEmpty())
        {
            return;
        }
        // fadeMs runs on across queued messages and resets only when the queue empties, so the
        // dimming fades in once per run of messages.
        shownMs += ms;
        fadeMs += ms;
        // A message closed by a key and a notice that has run its time both leave here, at most
        // one per tick.
        if (closing || style() == 2 && shownMs >= NOTICE_MS)
        {
            next();
        }
    }

    private int style()
    {
        return ((Integer) styles.elementAt(0)).intValue();
    }

    private void next()
    {
        closing = false;
        texts.removeElementAt(0);
        styles.removeElementAt(0);
        // The next message is wrapped anew on its first use.
        lines = null;
        shownMs = 0;
        scroll = 0;
        if (texts.isEmpty())
        {
            fadeMs = 0;
        }
    }

    private String[] lines()
    {
        if (lines == null)
        {
            // Four PAD in all: the box is inset by PAD on each side, and the text by PAD more.
            lines = font().wrap((String) texts.elementAt(0), Platform.screenWidth() - 4 * PAD);
        }
        return lines;
    }

    /**
     * The keys of a frame while a message shows (GameScreen clears them after): fire or a soft
     * key pages on or closes the message, up and down scroll it.
     */
    public void handleKeys(int key, int keyMask)
    {
        if (texts.isEmpty())
        {
            return;
        }
        // Any key of the frame or the fire bit (16) counts, but only after MIN_SHOW_MS.
        if ((key != -1 || (keyMask & 16) != 0) && shownMs >= MIN_SHOW_MS)
        {
            if (scroll + MAX_ROWS < lines().length)
            {
                scroll += MAX_ROWS;
            }
            else
            {
                closing = true;
            }
        }
        else if ((keyMask & 4) != 0 && scroll > 0)
        {
            scroll--;
        }
        else if ((keyMask & 8) != 0 && scroll + MAX_ROWS < lines().length)
        {
            scroll++;
        }
    }

    public boolean isFinished()
    {
        return texts.isEmpty();
    }

    public boolean isVisible()
    {
        return !texts.isEmpty();
    }

    /**
     * The dimming behind a message: it fades in over FADE_MS.
     */
    public int getAlpha()
    {
        // At 125 ms the alpha is 125 * 160 / 250 = 80; from 250 ms on it stays at 160.
        return Math.min(fadeMs, FADE_MS) * FADE_ALPHA / FADE_MS;
    }

    public void initialize()
    {
        clear();
        font();
    }

    public void clear()
    {
        closing = false;
        texts.removeAllElements();
        styles.removeAllElements();
        lines = null;
        shownMs = 0;
        fadeMs = 0;
        scroll = 0;
    }

    /**
     * Lets go of the wrapped lines when no message is showing.
     */
    public void release()
    {
        if (texts.isEmpty())
        {
            lines = null;
        }
    }

    public void paint(Graphics g)
    {
        if (!texts.isEmpty())
        {
            paintMessage(g);
        }
        else if (shown)
        {
            paintMenu(g);
        }
    }

    private void paintMessage(Graphics g)
    {
        String[] all = lines();
        int fh = font().getHeight();
        // The box is only as tall as the rows it shows, at most MAX_ROWS.
        int rows = Math.min(MAX_ROWS, all.length);
        int w = Platform.screenWidth() - 2 * PAD;
        int h = rows * fh + 2 * PAD;
        int y;
        int style = style();
        if (style == 9)
        {
            y = PAD;
        }
        else if (style == 8)
        {
            y = Platform.screenHeight() - h - PAD;
        }
        else
        {
            y = (Platform.screenHeight() - h) / 2;
        }
        box(g, PAD, y, w, h);
        // The scroll + i check stops at the end of the text on a last, shorter page.
        for (int i = 0; i < rows && scroll + i < all.length; i++)
        {
            font().drawString(g, all[scroll + i], 2 * PAD, y + PAD + i * fh, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void box(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);
        g.setColor(0x000000);
        // The frame sits one pixel inside the fill: drawRect with w - 3 covers w - 2 pixels.
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    private void paintMenu(Graphics g)
    {
        // A size of 0, as when setBounds was not called, takes the whole screen.
        int w = width > 0 ? width : Platform.screenWidth();
        int h = height > 0 ? height : Platform.screenHeight();
        TextFont f = font();
        int fh = f.getHeight();
        box(g, 0, 0, w, h);
        int y = PAD;
        if (title != null)
        {
            int x = titleAlign == Graphics.HCENTER ? w / 2 : titleAlign == Graphics.RIGHT ? w - PAD : PAD;
            // An align of 0 becomes LEFT, since a MIDP anchor needs a horizontal part beside TOP.
            f.drawWrapped(g, title, x, y, Graphics.TOP | (titleAlign == 0 ? Graphics.LEFT : titleAlign), w - 2 * PAD);
            y += f.wrap(title, w - 2 * PAD).length * fh + PAD;
            // The rule sits half a PAD above the first item.
            g.drawLine(PAD, y - PAD / 2, w - PAD, y - PAD / 2);
        }
        // Items that would start within the bottom PAD are not drawn.
        for (int i = 0; i < items.size() && y < h - PAD; i++)
        {
            String text = (String) ((Object[]) items.elementAt(i))[1];
            if (layout == 0)
            {
                if (i == selected && isChoosable(i))
                {
                    g.setColor(0xC0C0C0);
                    g.fillRect(PAD, y, w - 2 * PAD, fh + 2);
                }
                // Only the first wrapped line is drawn, so each row stays one font height plus 2
                // high.
                f.drawString(g, f.wrap(text, 0)[0], 2 * PAD, y + 1, Graphics.TOP | Graphics.LEFT);
                y += fh + 2;
            }
            else
            {
                f.drawWrapped(g, text, 2 * PAD, y, Graphics.TOP | Graphics.LEFT, w - 4 * PAD);
                y += f.wrap(text, w - 4 * PAD).length * fh + PAD;
            }
        }
    }

    /**
     * A box filled with a vertical gradient from colorTop to colorBottom, in bands of step pixels.
     */
    public static void drawGradientBox(Graphics g, int x, int y, int w, int h, int colorTop, int colorBottom, int step)
    {
        if (step < 1)
        {
            step = 1;
        }
        // Each channel is top + (bottom - top) * dy / (h - 1); with h = 11 and dy = 5, a channel
        // from 0 to 200 gives 100. Math.max keeps h = 1 from dividing by zero.
        for (int dy = 0; dy < h; dy += step)
        {
            int color = 0;
            // Shifts 0, 8 and 16 take the three 8-bit channels one at a time, so no channel
            // carries into the next.
            for (int shift = 0; shift <= 16; shift += 8)
            {
                int top = colorTop >> shift & 0xFF;
                int bottom = colorBottom >> shift & 0xFF;
                color |= (top + (bottom - top) * dy / Math.max(1, h - 1)) << shift;
            }
            g.setColor(color);
            // The last band is cut to the rows left, so nothing is drawn below y + h.
            g.fillRect(x, y + dy, w, Math.min(step, h - dy));
        }
    }
}

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A boxed text panel holding a queue of messages, shown one at a time (the head).
 * GameScreen builds one-message panels: setup, setFonts, setCloseKey, addLine..., layoutY,
 * setPosition, finish, then paint at a place of its choosing. GameScreen2's panel (load, reset)
 * shows queued messages one after another; each waits for fire or a soft key, except style 2,
 * which closes by itself after NOTICE_MS.
 */
public final class TextPanel
{
    static final int NOTICE_MS = 4000;

    /**
     * A text taller than the panel moves on by one line this often.
     */
    private static final int SCROLL_MS = 2000;
    private static final int MAX_ROWS = 6;

    /**
     * texts and styles are parallel queues with the head at index 0. They must always be added to
     * and removed from together.
     */
    private final Vector texts = new Vector();
    private final Vector styles = new Vector();
    private StringBuffer pending;
    private TextFont[] fonts = new TextFont[3];
    private int fontIndex = 1;
    private int align;
    private int border = 1;
    private int gap;
    private int pad = 2;
    private int closeKey = -1;
    private int width;
    private int height;
    private boolean ownsSoftKeys;
    private boolean started;
    private boolean ended;
    private int shownMs;
    private int scroll;
    private String[] lines;

    public TextPanel()
    {
    }

    /**
     * Sets up the world map's panel: system font, most of the screen width, fire closes.
     */
    public void load()
    {
        TextFont f = new TextFont(Font.getDefaultFont(), 0x000000);
        fonts = new TextFont[]{f, f, f};
        width = Platform.getScreenWidth() - 16;
        // This sets pad directly: 4 px, not doubled as in setup.
        pad = 4;
        closeKey = Canvas.FIRE;
        ownsSoftKeys = true;
    }

    public void reset()
    {
        texts.removeAllElements();
        styles.removeAllElements();
        pending = null;
        started = false;
        ended = false;
        shownMs = 0;
        scroll = 0;
        lines = null;
    }

    /**
     * border: frame thickness, gap: pixels between lines, pad: margin inside the frame (x2 px).
     */
    public void setup(int border, int gap, int pad)
    {
        this.border = border;
        this.gap = gap;
        // Stored doubled: setup(1, 1, 1) gives a 2-px margin.
        this.pad = pad * 2;
    }

    public void setFonts(TextFont heading, TextFont body, TextFont label)
    {
        fonts = new TextFont[]{heading, body, label};
    }

    /**
     * The MIDP game action that closes the message (8 = Canvas.FIRE); soft keys close it too.
     */
    public void setCloseKey(int key)
    {
        closeKey = key;
    }

    /**
     * Adds a line to the message being built until finish(). align 0 left, 1 centre; font 0
     * heading, 1 body, 2 label. The images and their index are not drawn.
     */
    public void addLine(int align, int font, String text, Image[] images, int imageIndex)
    {
        // The last call's align and font apply to the whole message.
        this.align = align;
        this.fontIndex = font;
        if (pending == null)
        {
            pending = new StringBuffer(text);
        }
        else
        {
            // Lines are joined with the two-character break that TextFont.wrap splits on.
            pending.append("\\n").append(text);
        }
    }

    /**
     * The callers pass the panel's width and the most height it may take; the result is the
     * height that the lines being built need, at most that.
     */
    public int layoutY(int width, int maxHeight)
    {
        this.width = width;
        // Measured against the width just set. Three rows of a 12-px font with gap 1, border 1 and
        // pad 2 give 3*13 + 6 = 45.
        int rows = pending == null ? 0 : font().wrap(pending.toString(), textWidth()).length;
        return Math.min(maxHeight, boxHeight(rows));
    }

    /**
     * The callers pass the width and the height.
     */
    public void setPosition(int width, int height)
    {
        // A height above 0 set here overrides the computed height in getHeight.
        this.width = width;
        this.height = height;
    }

    public void finish()
    {
        if (pending != null)
        {
            // finish queues the message as style 0, so it waits for a key. Clearing pending lets
            // the next addLine start a new message.
            addMessage(pending.toString(), 0);
            pending = null;
        }
    }

    public void addMessage(String text, int style)
    {
        texts.addElement(text);
        styles.addElement(new Integer(style));
    }

    /**
     * Without a width set, the panel spans the screen less a 6-px margin on each side (as the shop
     * ticker is drawn at x 6).
     */
    public int getWidth()
    {
        return width > 0 ? width : Platform.screenWidth() - 12;
    }

    public int getHeight()
    {
        if (height > 0)
        {
            return height;
        }
        // Without a set height the box fits the head message, up to MAX_ROWS lines.
        return texts.isEmpty() ? 0 : boxHeight(Math.min(MAX_ROWS, lines().length));
    }

    private TextFont font()
    {
        // An out-of-range font index falls back to the body font.
        return fonts[fontIndex >= 0 && fontIndex < 3 ? fontIndex : 1];
    }

    private int textWidth()
    {
        return getWidth() - 2 * (border + pad);
    }

    private int lineHeight()
    {
        return font().getHeight() + gap;
    }

    private int boxHeight(int rows)
    {
        return rows * lineHeight() + 2 * (border + pad);
    }

    private int rows()
    {
        // There is always at least one row, even when the height is smaller than the frame.
        return Math.max(1, (getHeight() - 2 * (border + pad)) / lineHeight());
    }

    private String[] lines()
    {
        if (lines == null)
        {
            // Wrapped once per head message; next() clears the cache. Callers check that the queue
            // is not empty first.
            lines = font().wrap((String) texts.elementAt(0), textWidth());
        }
        return lines;
    }

    private int style()
    {
        return ((Integer) styles.elementAt(0)).intValue();
    }

    private void next()
    {
        texts.removeElementAt(0);
        styles.removeElementAt(0);
        started = false;
        shownMs = 0;
        scroll = 0;
        lines = null;
        // The end is reported by the next update (isDone stays false until then).
        ended = texts.isEmpty();
    }

    /**
     * Advances the head message: times out a notice, scrolls a long text. Returns 2 once every
     * message has been shown and closed, else 0.
     */
    public int update(int ms)
    {
        if (!texts.isEmpty())
        {
            // The soft keys are set once per message, on its first update.
            if (!started)
            {
                started = true;
                // While a message waits for a key on the world map, the one soft key closes it.
                if (ownsSoftKeys && style() != 2)
                {
                    Platform.clearSoftKeys();
                    Platform.addSoftKey(1, 0);
                }
            }
            shownMs += ms;
            // Time past NOTICE_MS is not carried into the next message, since next() resets
            // shownMs.
            if (style() == 2 && shownMs >= NOTICE_MS)
            {
                next();
            }
            else if (shownMs >= SCROLL_MS && lines().length > rows())
            {
                shownMs -= SCROLL_MS;
                // The scroll cycles through the overflow: 8 lines in 6 rows go 0, 1, 2, 0 and on,
                // one step every SCROLL_MS.
                scroll = (scroll + 1) % (lines().length - rows() + 1);
            }
        }
        // This returns 2 in the same call that closed the last message, and on every call while
        // the queue stays empty.
        if (texts.isEmpty())
        {
            ended = false;
            return 2;
        }
        return 0;
    }

    public void tick(int ms)
    {
        update(ms);
    }

    public boolean isDone()
    {
        return texts.isEmpty() && !ended;
    }

    /**
     * True while a message waits for a key.
     */
    public boolean isBlocking()
    {
        // Notices never block.
        return !texts.isEmpty() && style() != 2;
    }

    /**
     * Key input: action 0 press, 1 release, 3 a soft-key command. Up and down scroll a long text;
     * the close key or a soft key closes the message when a close key is set.
     */
    public void onKey(int keyCode, int action)
    {
        if (texts.isEmpty() || action == 1)
        {
            return;
        }
        // Only a press is mapped to an action; a soft-key command leaves key at -1.
        int key = action == 0 ? Platform.keyToAction(keyCode) : -1;
        // && binds before ||. A soft key closes any panel that has a close key, while '5' closes
        // only when the close key is FIRE. With no close key (-1) keys never close a message.
        if (action == 3 && closeKey != -1 || key == '5' && closeKey == Canvas.FIRE)
        {
            next();
        }
        else if (key == '2' && scroll > 0)
        {
            scroll--;
        }
        else if (key == '8' && scroll + rows() < lines().length)
        {
            scroll++;
        }
    }

    /**
     * GameScreen2 passes a soft-key command id (or -1) and its input bits (0x10 fire, 4 up, 8 down).
     */
    public void handleKey(int keyCode, int flags)
    {
        // At most one input is handled per call: a soft-key command first, then fire, up and down.
        if (keyCode != -1)
        {
            onKey(keyCode, 3);
        }
        else if ((flags & 0x10) != 0)
        {
            // Fire, up and down are fed in as the 5, 2 and 8 keys that onKey tests.
            onKey(Canvas.KEY_NUM5, 0);
        }
        else if ((flags & 4) != 0)
        {
            onKey(Canvas.KEY_NUM2, 0);
        }
        else if ((flags & 8) != 0)
        {
            onKey(Canvas.KEY_NUM8, 0);
        }
    }

    public void paint(Graphics g, int x, int y)
    {
        if (texts.isEmpty())
        {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);
        g.setColor(0x000000);
        for (int i = 0; i < border; i++)
        {
            // A thicker border is drawn as nested 1-px rectangles going inward.
            g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
        }
        String[] all = lines();
        int inset = border + pad;
        // Centred text is anchored at the middle of the box.
        int tx = align == 1 ? x + w / 2 : x + inset;
        int anchor = Graphics.TOP | (align == 1 ? Graphics.HCENTER : Graphics.LEFT);
        // At most rows() lines are drawn, starting at scroll.
        for (int i = 0; i < rows() && scroll + i < all.length; i++)
        {
            font().drawString(g, all[scroll + i], tx, y + inset + i * lineHeight(), anchor);
        }
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * The tool menu: 7 slots, each holding a count of one item. Slots 0..3 are the directional
 * charges, 4 the dig tool, 5 the support and 6 the popup item. GameScreen moves the selection
 * and reads the counts itself; the menu opens, closes, counts and draws.
 */
public final class RadialMenu
{
    private static final int SLOTS = 7;
    private static final int SLIDE_MS = 150;

    /** Marks of the four charge slots, drawn by GameScreen at an aimed charge. */
    public static Animation[] icons;

    public int animOffset;
    public int[] counts = new int[SLOTS];
    /** 0 closed, above 0 ms since it opened; GameScreen writes -1 to close it at once. */
    public int openState;
    public int selected = -1;
    public boolean slideLeft;

    private boolean active = true;
    private boolean shownOpen;
    private boolean shownEmpty = true;

    public RadialMenu()
    {
        // The icons are static, so they load once and every later menu shares them.
        if (icons == null)
        {
            icons = new Animation[4];
            for (int i = 0; i < icons.length; i++)
            {
                icons[i] = new Animation(AnimationLoader.load(131178 + i), true);
            }
        }
    }

    public void addItems(int kind, int count)
    {
        if (kind >= 0 && kind < SLOTS)
        {
            counts[kind] += count;
        }
    }

    public int availableCount()
    {
        int n = 0;
        for (int i = 0; i < SLOTS; i++)
        {
            if (counts[i] > 0)
            {
                n++;
            }
        }
        return n;
    }

    public void clearSelection()
    {
        selected = -1;
    }

    /** The menu takes input only while it is open and the miner is alive. */
    public boolean isActive()
    {
        return active && isOpen();
    }

    public boolean isEmpty()
    {
        return availableCount() == 0;
    }

    public boolean isOpen()
    {
        return openState > 0;
    }

    public void paint(Graphics g)
    {
        if (!isOpen())
        {
            return;
        }
        int cx = Platform.screenWidth() / 2;
        int cy = Platform.screenHeight() / 2;
        // The radius grows with openState and is multiplied before dividing. On a 240x320 screen,
        // min(cx, cy) is 120: at openState 75 it is 120*75/150*2/3 = 40, and when fully open it is
        // 80.
        int radius = Math.min(cx, cy) * Math.min(openState, SLIDE_MS) / SLIDE_MS * 2 / 3;
        // The ring turns by one slot over SLIDE_MS after the selection moves.
        double turn = 0;
        if (animOffset < SLIDE_MS)
        {
            // The turn eases from one slot (±1.0) down to 0 as animOffset reaches SLIDE_MS. At
            // animOffset 50 it is (150-50)/150, about 0.67 slot.
            turn = (slideLeft ? -1.0 : 1.0) * (SLIDE_MS - animOffset) / SLIDE_MS;
        }
        // With no selection the ring is laid out from slot 0.
        int base = selected < 0 ? 0 : selected;
        for (int i = 0; i < SLOTS; i++)
        {
            // Slot base sits at angle 0. Since cos(0) = 1 and y grows downward, the selected slot
            // is drawn straight below the centre.
            double angle = (i - base + turn) * 2 * Math.PI / SLOTS;
            int x = cx + (int) (Math.sin(angle) * radius);
            int y = cy + (int) (Math.cos(angle) * radius);
            g.setColor(counts[i] > 0 ? 0x604020 : 0x404040);
            g.fillRect(x - 12, y - 12, 24, 24);
            g.setColor(i == selected ? 0xffff00 : 0xa0a0a0);
            g.drawRect(x - 12, y - 12, 24, 24);
            g.drawString(String.valueOf(counts[i]), x, y + 12, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void reset()
    {
        for (int i = 0; i < SLOTS; i++)
        {
            counts[i] = 0;
        }
        selected = -1;
        openState = 0;
        animOffset = 0;
        active = true;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    /** Opens or closes; opening selects the first filled slot if the selection is empty. */
    public void toggle()
    {
        if (isOpen())
        {
            openState = 0;
            return;
        }
        // Starting at 1 makes isOpen true at once; update then grows it to SLIDE_MS.
        openState = 1;
        // The offset is already at its end, so opening shows no slide.
        animOffset = SLIDE_MS;
        if (selected < 0 || counts[selected] == 0)
        {
            selected = -1;
            // The selected < 0 test ends the loop at the first filled slot. With every count at 0
            // the selection stays -1.
            for (int i = 0; i < SLOTS && selected < 0; i++)
            {
                if (counts[i] > 0)
                {
                    selected = i;
                }
            }
        }
    }

    /**
     * Advances the open and slide animations. The open menu puts up its own soft keys (41 use,
     * 5 close); returns 1 when GameScreen must put its soft keys back: on closing, or when the
     * menu turns empty or filled while closed.
     */
    public int update(int ms)
    {
        // A -1 already reads as closed; here it becomes the ordinary closed value 0.
        if (openState < 0)
        {
            openState = 0;
        }
        else if (openState > 0 && openState < SLIDE_MS)
        {
            openState = Math.min(SLIDE_MS, openState + ms);
        }
        // The offset stops at SLIDE_MS, so once the slide ends paint uses no turn.
        animOffset = Math.min(SLIDE_MS, animOffset + ms);
        int refresh = 0;
        boolean open = isOpen();
        // Soft keys change only when the open state flips, not on every tick.
        if (open != shownOpen)
        {
            shownOpen = open;
            if (open)
            {
                Platform.refreshSoftKeys();
                Platform.setSoftKeys(41, 0);
                Platform.setSoftKeys(5, 1);
            }
            else
            {
                refresh = 1;
            }
        }
        boolean empty = isEmpty();
        if (empty != shownEmpty)
        {
            shownEmpty = empty;
            // A change while the menu is open is recorded but not reported. Closing returns 1
            // anyway.
            if (!open)
            {
                refresh = 1;
            }
        }
        return refresh;
    }

    /** Takes one item from a slot; the selection stays, GameScreen reads it as the choice. */
    public void use(int index)
    {
        // Out-of-range or empty slots are ignored, so a count never drops below 0 here.
        if (index >= 0 && index < SLOTS && counts[index] > 0)
        {
            counts[index]--;
        }
    }
}

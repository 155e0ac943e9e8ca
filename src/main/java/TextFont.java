import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text font: a system font and a colour. A two-character backslash-n in a text is a line break.
 */
public final class TextFont
{
    /**
     * Reset to 0 by GameScreen whenever a new banner or shop header appears.
     */
    public static int pressCount;

    private final Font font;
    private final int color;

    public TextFont(Font font, int color)
    {
        this.font = font;
        this.color = color;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        drawLines(g, wrap(s, 0), x, y, anchor);
    }

    public void drawWrapped(Graphics g, String s, int x, int y, int anchor, int width)
    {
        drawLines(g, wrap(s, width), x, y, anchor);
    }

    public int getHeight()
    {
        return font.getHeight();
    }

    public int stringWidth(String s)
    {
        return font.stringWidth(s);
    }

    /**
     * Splits a text at its line breaks and wraps each part at spaces to the width; a width of 0 or
     * less only splits.
     */
    String[] wrap(String s, int width)
    {
        Vector out = new Vector();
        int start = 0;
        while (true)
        {
            // In Java source "\\n" is a backslash and an n: two characters, which the + 2 below
            // skips.
            int end = s.indexOf("\\n", start);
            // An empty text still gives one empty line, and a trailing break adds an empty last
            // line.
            String part = s.substring(start, end < 0 ? s.length() : end);
            if (width <= 0)
            {
                out.addElement(part);
            }
            else
            {
                wrapPart(part, width, out);
            }
            if (end < 0)
            {
                break;
            }
            start = end + 2;
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    private void wrapPart(String part, int width, Vector out)
    {
        String line = "";
        int i = 0;
        while (i < part.length())
        {
            // Words split at single spaces, so two spaces in a row give an empty word.
            int space = part.indexOf(' ', i);
            String word = part.substring(i, space < 0 ? part.length() : space);
            i = space < 0 ? part.length() : space + 1;
            String joined = line.length() == 0 ? word : line + " " + word;
            // A word wider than the width still gets a line to itself, unbroken and overflowing.
            if (font.stringWidth(joined) <= width)
            {
                line = joined;
                continue;
            }
            // line is empty only before the first word, so no blank line is emitted ahead of an
            // oversized first word.
            if (line.length() > 0)
            {
                out.addElement(line);
            }
            line = word;
        }
        out.addElement(line);
    }

    /**
     * Draws the lines as one block placed by a MIDP anchor (TOP, BOTTOM, VCENTER or BASELINE with
     * LEFT, HCENTER or RIGHT).
     */
    private void drawLines(Graphics g, String[] lines, int x, int y, int anchor)
    {
        int h = font.getHeight();
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            // BOTTOM moves the whole block up by its height, and VCENTER by half. Three 12-px
            // lines centred move up 18.
            y -= lines.length * h;
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= lines.length * h / 2;
        }
        else if ((anchor & Graphics.BASELINE) != 0)
        {
            // BASELINE places only the first line's baseline at y.
            y -= font.getBaselinePosition();
        }
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        if (horizontal == 0)
        {
            horizontal = Graphics.LEFT;
        }
        g.setFont(font);
        g.setColor(color);
        for (int i = 0; i < lines.length; i++)
        {
            // The block's y is already adjusted, so every line is drawn with TOP.
            g.drawString(lines[i], x, y + i * h, horizontal | Graphics.TOP);
        }
    }
}

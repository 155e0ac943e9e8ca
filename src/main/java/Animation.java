import javax.microedition.lcdui.Graphics;

/**
 * A sprite animation: a number of frames of equal time, a size, an anchor (the point drawn at x,y),
 * reference rectangles (getFrame) and points (getPoint). Lengths and times are in ms. The art is
 * missing, so every frame is drawn as a 1-px grey outline of the animation's size.
 */
public final class Animation
{
    private static final int OUTLINE = 0x808080;

    private final int steps;
    private final int stepTime;
    private final int width;
    private final int height;
    private final int anchorX;
    private final int anchorY;
    private final FrameInfo[] rects;
    private final FrameInfo[] points;
    private final FrameInfo box;

    private int time;
    // Plays per start: -1 repeats for ever, 0 stays put (finished at once), n plays n times.
    private int plays;
    // Plays left; 0 means finished.
    private int left;
    // False when the caller sets the time itself (setTime, draw at a time): advance does nothing.
    private boolean running = true;

    /**
     * Plays once or loops as the loader was told (AnimationLoader.load(id, loop)).
     */
    public Animation(Object data)
    {
        // Reads the loop flag that AnimationLoader.load puts at index 4; a record without that
        // fifth element fails here.
        this(data, ((Boolean) ((Object[]) data)[4]).booleanValue());
    }

    /**
     * @param data what AnimationLoader.load or loadData returned
     * @param loop true to repeat for ever, false to play once and stop on the last frame
     */
    public Animation(Object data, boolean loop)
    {
        Object[] record = (Object[]) data;
        int[] head = (int[]) record[0];
        steps = head[0];
        stepTime = head[1];
        width = head[2];
        height = head[3];
        anchorX = head[4];
        anchorY = head[5];
        rects = (FrameInfo[]) record[1];
        points = (FrameInfo[]) record[2];
        box = (FrameInfo) record[3];
        // plays keeps the setting that setTime restores; left is what advance counts down.
        plays = left = loop ? -1 : 1;
    }

    public void advance(int ms)
    {
        // A loop keeps left at -1, so only a counted play ever stops here.
        if (!running || left == 0)
        {
            return;
        }
        time += ms;
        int length = frameCount();
        // With 4 frames of 100 ms the length is 400: a time of 430 wraps to 30 on a loop, or parks
        // at 399 when the last play ends.
        if (time >= length)
        {
            if (left > 0)
            {
                left--;
            }
            // A finished animation rests on its last frame.
            time = left == 0 ? length - 1 : time % length;
        }
    }

    public void update(int ms)
    {
        advance(ms);
    }

    public int currentFrame()
    {
        // The clamp keeps a time set past the end through setTime on the last frame; a stepTime of
        // 0 throws ArithmeticException.
        return Math.min(time / stepTime, steps - 1);
    }

    public void draw(Graphics g, int x, int y)
    {
        drawFrame(g, x, y, time);
    }

    public void paint(Graphics g, int x, int y)
    {
        draw(g, x, y);
    }

    /**
     * Draws the frame shown at the given time (ms), leaving the animation's own time as it is, so
     * that one animation can be drawn at many times (one per map cell). All placeholder frames look
     * alike, so the time picks nothing visible.
     */
    public void drawFrame(Graphics g, int x, int y, int time)
    {
        // The caller's colour is put back, so whatever it draws next keeps its own colour.
        int color = g.getColor();
        g.setColor(OUTLINE);
        // drawRect covers one pixel more than its size each way, so width - 1 and height - 1 make
        // the outline exactly width by height.
        g.drawRect(x - anchorX, y - anchorY, width - 1, height - 1);
        g.setColor(color);
    }

    public void draw(Graphics g, int x, int y, int time)
    {
        drawFrame(g, x, y, time);
    }

    public void paintFrame(Graphics g, int x, int y, int time)
    {
        drawFrame(g, x, y, time);
    }

    /**
     * The length of the animation in ms.
     */
    public int frameCount()
    {
        return steps * stepTime;
    }

    public int getFrameCount()
    {
        return frameCount();
    }

    public int getDuration()
    {
        return frameCount();
    }

    /**
     * The number of frames.
     */
    public int stepCount()
    {
        return steps;
    }

    public int getAnchorX()
    {
        return anchorX;
    }

    public int getAnchorY()
    {
        return anchorY;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    /**
     * The top of the frame relative to the point it is drawn at.
     */
    public int getY()
    {
        return -anchorY;
    }

    /**
     * Reference rectangle i (relative to the anchor), as the data lists it; unlisted indexes give
     * the frame's own box, so a font's getFrame(0).width is its glyph width.
     */
    public FrameInfo getFrame(int index)
    {
        return index < rects.length ? rects[index] : box;
    }

    /**
     * Point i (x, y relative to the anchor); the world map holds one per map tile. Unlisted
     * indexes give the anchor itself.
     */
    public FrameInfo getPoint(int index)
    {
        // A new all-zero FrameInfo on each call, so callers cannot change a shared point.
        return index < points.length ? points[index] : new FrameInfo();
    }

    public boolean isFinished()
    {
        return left == 0;
    }

    /**
     * Shows the given frame (clamped to the first and last, so getFrameCount() - 1 parks on the
     * last) and starts the plays again from there.
     */
    public void setFrame(int frame)
    {
        setTime(Math.max(0, Math.min(frame, steps - 1)) * stepTime);
    }

    public void setTime(int time)
    {
        this.time = time;
        // Every time set restarts the play count, so an animation that already finished plays
        // again.
        left = plays;
    }

    /**
     * @param first   the frame to start from
     * @param plays   how many times to play: 1 once, -1 for ever, 0 not at all (finished at once)
     * @param running false when the caller drives the time itself (setTime, draw at a time)
     */
    public void setPlay(int first, int plays, boolean running)
    {
        this.plays = plays;
        this.running = running;
        setFrame(first);
    }

    public void setSequence(int first, int plays, boolean running)
    {
        setPlay(first, plays, running);
    }
}

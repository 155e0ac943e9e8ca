import javax.microedition.lcdui.Graphics;

/**
 * The creatures spawned on the map: kind 0 (at most countA alive) wander and make the miner drop
 * a chunk, kind 1 (at most countB) chase the bound miner and cost energy. They step one cell
 * every STEP_MS through open cells; a cell that fills up kills whatever is in it.
 */
public final class Sensors
{
    private static final int STEP_MS = 600;
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DY = {-1, 0, 1, 0};

    private MapData map;
    private Player player;
    private int[] limits;
    private int[] kinds;
    private int[] cols;
    private int[] rows;
    private boolean[] alive;
    private int timer;

    /**
     * Both kinds share one pool of countA + countB slots; limits caps each kind separately.
     */
    public Sensors(int countA, int countB, MapData map)
    {
        this.map = map;
        limits = new int[]{countA, countB};
        int n = limits[0] + limits[1];
        kinds = new int[n];
        cols = new int[n];
        rows = new int[n];
        alive = new boolean[n];
    }

    public void bindPlayer(Player p)
    {
        player = p;
    }

    /**
     * The first creature in the miner's cell, or -1. With byCentre set the cell is the one under
     * the miner's centre, which changes halfway through a step.
     */
    public int findNearest(Player p, boolean byCentre)
    {
        int col = p.getCol();
        int row = p.getRow();
        if (byCentre)
        {
            // Adding 14, half of a 28-px cell, rounds to the nearest cell. x 41 gives cell 1, x 42
            // gives cell 2.
            col = (p.getX() + 14) / 28;
            row = (p.getY() + 14) / 28;
        }
        // The lowest slot wins when several share the cell.
        for (int i = 0; i < alive.length; i++)
        {
            if (alive[i] && cols[i] == col && rows[i] == row)
            {
                return i;
            }
        }
        return -1;
    }

    public int getKind(int index)
    {
        return kinds[index];
    }

    /** Runs the step timer; true on the ticks where the creatures moved. */
    public boolean hasDelay(int ms)
    {
        timer += ms;
        if (timer < STEP_MS)
        {
            return false;
        }
        // The remainder carries over, and at most one step happens per call. Timer 500 plus 700
        // gives 1200: one step now, and 600 left triggers another step on the next call.
        timer -= STEP_MS;
        for (int i = 0; i < alive.length; i++)
        {
            if (alive[i])
            {
                move(i);
            }
        }
        return true;
    }

    private void move(int i)
    {
        int dir = GameUtil.nextRandom() % 4;
        if (kinds[i] == 1 && player != null)
        {
            int dx = player.getCol() - cols[i];
            int dy = player.getRow() - rows[i];
            // A chaser already in the miner's cell stays put.
            if (dx == 0 && dy == 0)
            {
                return;
            }
            // The chaser goes along the longer distance, and a tie goes horizontal.
            if (Math.abs(dx) >= Math.abs(dy))
            {
                dir = dx > 0 ? 1 : 3;
            }
            else if (dy != 0)
            {
                dir = dy > 0 ? 2 : 0;
            }
        }
        // The chosen way first, then the others clockwise.
        for (int k = 0; k < 4; k++)
        {
            // DX/DY run up, right, down, left, so adding k turns clockwise.
            int d = (dir + k) % 4;
            int c = cols[i] + DX[d];
            int r = rows[i] + DY[d];
            // Bounds are checked before the map is asked. isOccupied takes the flat index col +
            // row * width. If all four ways are blocked, the creature stays.
            if (c >= 0 && r >= 0 && c < map.width() && r < map.height() && map.isOpen(c, r) && !map.isOccupied(c + r * map.width()))
            {
                cols[i] = c;
                rows[i] = r;
                return;
            }
        }
    }

    public void paint(Graphics g, int camX, int camY)
    {
        for (int i = 0; i < alive.length; i++)
        {
            if (alive[i])
            {
                int x = cols[i] * 28 - camX;
                int y = rows[i] * 28 - camY;
                if (kinds[i] == 0)
                {
                    g.setColor(0x808080);
                    g.fillArc(x + 6, y + 12, 16, 12, 0, 360);
                }
                else
                {
                    g.setColor(0xc02020);
                    g.fillRect(x + 4, y + 16, 20, 6);
                }
            }
        }
    }

    /** After the map changed: creatures in cells that filled up are gone. */
    public void refresh(MapData map)
    {
        // The new map is stored first, so its width builds the flat index.
        this.map = map;
        for (int i = 0; i < alive.length; i++)
        {
            if (alive[i] && map.isOccupied(cols[i] + rows[i] * map.width()))
            {
                alive[i] = false;
            }
        }
    }

    /** A new creature of kind 0 or 1 at the cell; its slot, or -1 when that kind is at its limit. */
    public int spawnAt(int kind, int col, int row)
    {
        if (kind < 0 || kind > 1)
        {
            return -1;
        }
        int count = 0;
        int free = -1;
        // Scanning downward leaves free at the lowest dead slot. Only living creatures of the
        // asked kind are counted.
        for (int i = alive.length - 1; i >= 0; i--)
        {
            if (!alive[i])
            {
                free = i;
            }
            else if (kinds[i] == kind)
            {
                count++;
            }
        }
        // The cell itself is not checked; the creature is placed wherever it is asked.
        if (count >= limits[kind] || free < 0)
        {
            return -1;
        }
        alive[free] = true;
        kinds[free] = kind;
        cols[free] = col;
        rows[free] = row;
        return free;
    }
}

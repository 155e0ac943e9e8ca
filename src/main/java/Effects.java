import javax.microedition.lcdui.Graphics;

/**
 * Weak cells that cave in. A step may leave a weak cell behind the miner (tick 0); GameScreen
 * counts its ticks up per step to 20, from where they run on time here, one per tick time, up
 * to the collapse tick, when the cell fills with rock. A quake spawns at tick 30.
 */
public final class Effects
{
    private static final int SLOTS = 20;
    /** Rock: a cave-in fills the cell with ground that only a charge breaks. */
    private static final int RUBBLE = 4;

    public int[] ticks = new int[SLOTS];
    public int[] tileIndices = new int[SLOTS];

    private int mapWidth;
    private int[] rates;
    private int chance;
    private int boostedChance;
    private int tickMs;
    private int collapseTick;
    private int firstRow;
    private int limit;
    private int offsetX;
    private int timer;

    /**
     * rates: per level column (after the centring pad offsetX) the chance in percent that a step
     * leaves a weak cell; chance: that chance where rates is null or short; boostedChance: the
     * chance while boosted; tickMs: ms per tick from tick 20; collapseTick: the collapse tick;
     * firstRow: the first row that can weaken; limit: the most weak cells at once. A level without
     * settings gets all zeros: nothing weakens or ticks.
     */
    public Effects(int mapWidth, int[] rates, int chance, int boostedChance, int tickMs, int collapseTick, int firstRow,
            int limit, int offsetX)
    {
        this.mapWidth = mapWidth;
        this.rates = rates;
        this.chance = chance;
        this.boostedChance = boostedChance;
        this.tickMs = tickMs;
        this.collapseTick = collapseTick;
        this.firstRow = firstRow;
        this.limit = limit;
        this.offsetX = offsetX;
        for (int i = 0; i < SLOTS; i++)
        {
            tileIndices[i] = -1;
        }
    }

    public void clearAt(int index)
    {
        for (int i = 0; i < SLOTS; i++)
        {
            if (tileIndices[i] == index)
            {
                tileIndices[i] = -1;
                ticks[i] = 0;
            }
        }
    }

    public void paint(Graphics g, MapData map)
    {
        for (int i = 0; i < SLOTS; i++)
        {
            // Only cells from tick 20 show cracks; from tick 30 on they draw in the brighter
            // colour.
            if (tileIndices[i] != -1 && ticks[i] >= 20)
            {
                // Cells are 28 px square: with mapWidth 10, index 23 is column 3, row 2, drawn at
                // 84, 56 before the scroll offset.
                int x = tileIndices[i] % mapWidth * 28 - map.getOffsetX();
                int y = tileIndices[i] / mapWidth * 28 - map.getOffsetY();
                g.setColor(ticks[i] >= 30 ? 0xff4000 : 0x806040);
                g.drawLine(x + 4, y + 2, x + 12, y + 10);
                g.drawLine(x + 12, y + 10, x + 8, y + 18);
                g.drawLine(x + 20, y + 2, x + 16, y + 12);
            }
        }
    }

    /**
     * startTick: 0 for a step (it happens only at the cell's chance), 30 and up for a quake
     * (always). A cell already weak keeps the higher tick.
     */
    public void spawn(MapData map, int startTick, int col, int row, boolean boosted)
    {
        int index = col + row * mapWidth;
        int free = -1;
        // Scanning down from limit - 1 leaves free at the lowest empty slot; slots from limit up
        // are never used, so limit caps the weak cells.
        for (int i = limit - 1; i >= 0; i--)
        {
            if (tileIndices[i] == index)
            {
                // A cell never takes two slots; a repeat only raises its tick.
                ticks[i] = Math.max(ticks[i], startTick);
                return;
            }
            if (tileIndices[i] == -1)
            {
                free = i;
            }
        }
        // With every slot in use, the new weak cell is dropped.
        if (free < 0)
        {
            return;
        }
        if (startTick < 30)
        {
            int percent = chance;
            if (rates != null && col - offsetX >= 0 && col - offsetX < rates.length)
            {
                percent = rates[col - offsetX];
            }
            // Boosting replaces the column rate; it does not add to it.
            if (boosted)
            {
                percent = boostedChance;
            }
            // A percent of 25 lets through remainders 0 to 24, a quarter of the steps.
            if (row < firstRow || GameUtil.nextRandom() % 100 >= percent)
            {
                return;
            }
        }
        tileIndices[free] = index;
        ticks[free] = startTick;
    }

    /** Runs the ticks from 20 on; true when a cell caved in this time (open or earth cells only). */
    public boolean update(int ms, MapData map, TileMap tileMap)
    {
        boolean collapsed = false;
        timer += ms;
        // A tickMs of 0 never ticks and keeps this loop from running for ever; a long frame runs
        // several ticks, and the remainder carries over.
        while (tickMs > 0 && timer >= tickMs)
        {
            timer -= tickMs;
            for (int i = 0; i < SLOTS; i++)
            {
                // The && order means only occupied cells at tick 20 or above are incremented;
                // lower ticks wait for GameScreen's per-step count.
                if (tileIndices[i] != -1 && ticks[i] >= 20 && ++ticks[i] >= collapseTick)
                {
                    // Rock, buildings (the exit, shops, supports, ladders) and bedrock hold.
                    if (map.isClear(tileIndices[i] % mapWidth, tileIndices[i] / mapWidth))
                    {
                        map.setTile(tileIndices[i], RUBBLE, -98);
                        collapsed = true;
                    }
                    // The slot is freed whether or not the cell fell, so a cell that holds stops
                    // ticking.
                    tileIndices[i] = -1;
                    ticks[i] = 0;
                }
            }
        }
        return collapsed;
    }
}

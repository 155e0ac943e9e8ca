import javax.microedition.lcdui.Graphics;

/**
 * A level's map of 28-px cells, row by row. Each cell holds a kind (the front tile: ground, rock,
 * a building, a vein, a pickup; -1 when dug open) and a floor tile (the back tile; -1 for none),
 * both tile ids of the TileCache. Kinds by what the rules make of them:
 * earth 1-3, veins 31-38 and shrubs 51 can be dug; rock 4 is broken only by charges; bedrock 5
 * never; cash-in 11, exit 12, shops 13 and 14, supports 26-28 and ladders 54 are buildings the
 * player stands in; everything else is open (reward 49 and crate 50 are picked up, 53 kills).
 * Floor tiles 23, 30 and 57 matter to TileMap and GameScreen. Outside the map counts as bedrock.
 * A fog hides the cells not seen yet.
 */
public final class MapData
{
    private static final int CELL = 28;
    /** setTile/placeTile arguments: keep the layer's value, or clear it. */
    private static final int KEEP = -98;
    /**
     * KEEP and CLEAR are negative, so they cannot clash with tile ids 0 to 255.
     */
    private static final int CLEAR = -99;
    private static final int OPEN = 0;
    private static final int EARTH = 1;
    private static final int ROCK = 2;
    private static final int WALL = 3;
    private static final int BUILDING = 4;
    /** Rows 0 to 3 are the surface, in view from the start. */
    private static final int SURFACE = 4;
    private static final int[] BACKGROUNDS = { 0x2a1c10, 0x1c1c28, 0x28200c };

    private final int variant;
    private int w;
    private int h;
    private int[] kinds = new int[0];
    private int[] tiles = new int[0];
    private FogMap fog = new FogMap(0);
    private ObjectLayer objects = new ObjectLayer();
    private final int[] colors = new int[256];
    private int screenW;
    private int screenH;
    private int viewX;
    private int viewY;
    private int playerRow;
    private int event = -1;
    private int collected;
    /**
     * playerRow can never exceed Integer.MAX_VALUE, so no random event happens until setLevelLock
     * is called.
     */
    private int levelLock = Integer.MAX_VALUE;
    private int eventTimer;
    private boolean changed;

    /**
     * @param mapId the look of the map, 0 to 2
     */
    public MapData(int mapId)
    {
        // For example, mapId 4 gives variant 1, and negative ids fold into range as well.
        variant = Math.abs(mapId) % BACKGROUNDS.length;
        for (int i = 0; i < colors.length; i++)
        {
            // Tile ids that the cache lacks are drawn grey.
            colors[i] = 0x808080;
        }
    }

    public void resize(int screenW, int screenH)
    {
        this.screenW = screenW;
        this.screenH = screenH;
    }

    /**
     * Takes the placeholder art (one colour per tile id) from the cache.
     */
    public void loadTiles(TileCache cache)
    {
        for (int i = 0; i < cache.rows.length; i++)
        {
            Tile[] row = cache.rows[i].tiles;
            for (int j = 0; j < row.length; j++)
            {
                // The mask keeps the index within the 256 colours.
                colors[row[j].id & 255] = row[j].color;
            }
        }
    }

    /**
     * Starts an empty, fully hidden map of w x h cells.
     */
    public void setSize(int w, int h)
    {
        this.w = w;
        this.h = h;
        kinds = new int[w * h];
        tiles = new int[w * h];
        // -1 in both layers means an open cell with no floor tile.
        for (int i = kinds.length - 1; i >= 0; i--)
        {
            kinds[i] = -1;
            tiles[i] = -1;
        }
        fog = new FogMap(w * h);
        objects = new ObjectLayer();
        event = -1;
        collected = 0;
        changed = false;
        // Each new map restarts the random-event clock at a fresh delay.
        eventTimer = nextEventDelay();
    }

    /** The floor tiles, row by row (null: none). */
    public void setTiles(Tile[] tiles)
    {
        copyIds(tiles, this.tiles);
    }

    /** The cell kinds, row by row (null: open). */
    public void setKinds(Tile[] tiles)
    {
        copyIds(tiles, kinds);
    }

    private static void copyIds(Tile[] from, int[] to)
    {
        // Only the shared length is copied. Cells past a short source keep the -1 from setSize, so
        // setSize must come first.
        for (int i = Math.min(from.length, to.length) - 1; i >= 0; i--)
        {
            to[i] = from[i] == null ? -1 : from[i].id;
        }
    }

    public int width()
    {
        return w;
    }

    public int getWidth()
    {
        return width();
    }

    public int height()
    {
        return h;
    }

    public int getHeight()
    {
        return height();
    }

    public int cellCount()
    {
        return kinds.length;
    }

    public int getCellCount()
    {
        return cellCount();
    }

    public int pixelWidth()
    {
        return w * CELL;
    }

    public int pixelHeight()
    {
        return h * CELL;
    }

    /** The cell's kind, -1 when open or outside. */
    public int getKind(int index)
    {
        return index >= 0 && index < kinds.length ? kinds[index] : -1;
    }

    /** The kind at a column and row, -1 when open or outside. */
    public int tileAt(int col, int row)
    {
        return getKind(cell(col, row));
    }

    /** The cell's floor tile, -1 when none or outside. */
    public int getTile(int index)
    {
        return index >= 0 && index < tiles.length ? tiles[index] : -1;
    }

    public boolean hasTile(int index, int tile)
    {
        // The tile may match either the kind layer or the floor layer.
        return index >= 0 && index < kinds.length && (kinds[index] == tile || tiles[index] == tile);
    }

    /**
     * Sets the cell's kind and floor tile; KEEP (-98) leaves a layer as it is, CLEAR (-99)
     * empties it. Clearing dug ground counts as collected.
     */
    public void setTile(int index, int kind, int tile)
    {
        if (index < 0 || index >= kinds.length)
        {
            return;
        }
        if (kind != KEEP)
        {
            // Only earth-class kinds count: earth, shrubs and veins. Clearing rock, or setting a
            // new kind, does not raise collected.
            if (kind == CLEAR && classOf(kinds[index]) == EARTH)
            {
                collected++;
            }
            kinds[index] = kind == CLEAR ? -1 : kind;
        }
        if (tile != KEEP)
        {
            tiles[index] = tile == CLEAR ? -1 : tile;
        }
        // Any change, even one to KEEP and KEEP, makes the next update refresh the sensors.
        changed = true;
    }

    public void replaceTile(int index, int kind, int tile)
    {
        setTile(index, kind, tile);
    }

    /**
     * setTile that can also reveal the cell and drop the loose object lying on it.
     */
    public void placeTile(int index, int kind, int tile, boolean reveal, boolean dropObject)
    {
        setTile(index, kind, tile);
        if (reveal && index >= 0 && index < kinds.length)
        {
            fog.revealed[index] = true;
        }
        if (dropObject)
        {
            objects.removeAt(index);
        }
    }

    /**
     * Puts the level's loose objects on the map (columns shifted by the centring pad), shows the
     * surface and the cells around the player.
     */
    public void placePlayerStart(Spawn[] spawns, int playerIndex, int offsetX)
    {
        if (spawns != null)
        {
            for (int i = 0; i < spawns.length; i++)
            {
                int c = cell(spawns[i].col + offsetX, spawns[i].row);
                // Spawns that fall outside the map, or on the player's start cell, are dropped.
                if (c >= 0 && c != playerIndex)
                {
                    objects.add(c, spawns[i].kind);
                }
            }
        }
        // The surface rows are revealed before the player's square.
        markArea(0, 0, w, SURFACE);
        setPlayerIndex(playerIndex);
    }

    /**
     * The player is in this cell: the cells within 2 are revealed, and a reward (49) or crate (50)
     * there is picked up, raising event 1 or 2.
     */
    public void setPlayerIndex(int index)
    {
        if (index < 0 || index >= kinds.length)
        {
            return;
        }
        // This is the 5x5 square centred on the player, clipped by fill. For example, column 1
        // reveals columns 0 to 3.
        markArea(index % w - 2, index / w - 2, 5, 5);
        // A loose object is checked before the cell's kind, so a reward object and a reward kind
        // on one cell take two visits.
        int found = pickupEvent(objects.kindAt(index));
        if (found != -1)
        {
            objects.removeAt(index);
        }
        else if ((found = pickupEvent(kinds[index])) != -1)
        {
            kinds[index] = -1;
        }
        // A pending event is never overwritten. A later pickup is still taken, but it raises no
        // event of its own.
        if (found != -1 && event == -1)
        {
            event = found;
        }
    }

    private static int pickupEvent(int kind)
    {
        return kind == 49 ? 1 : kind == 50 ? 2 : -1;
    }

    public void setPlayerRow(int row)
    {
        playerRow = row;
    }

    /**
     * Random map events (event 0) happen only while the player is below this row; -1 allows them
     * everywhere. Until set, they never happen (the bonus shaft).
     */
    public void setLevelLock(int row)
    {
        levelLock = row;
    }

    /** Returns and clears the pending event: 0 random, 1 reward, 2 crate; -1 none. */
    public int consumeEvent()
    {
        int e = event;
        event = -1;
        return e;
    }

    /** The number of earth and vein cells dug out so far. */
    public int getCollected()
    {
        return collected;
    }

    /**
     * Runs the random-event clock (one event every 60 to 120 s of play below the lock row) and
     * refreshes the sensors after the map changed.
     */
    public void update(int ms, Object unused, Sensors sensors)
    {
        if (changed && sensors != null)
        {
            changed = false;
            sensors.refresh(this);
        }
        // The player's row must be strictly below the lock row. The timer only runs down while it
        // is.
        if (playerRow > levelLock)
        {
            eventTimer -= ms;
            if (eventTimer <= 0)
            {
                eventTimer = nextEventDelay();
                // When an event is already pending, this one is dropped but the timer still
                // restarts.
                if (event == -1)
                {
                    event = 0;
                }
            }
        }
    }

    private static int nextEventDelay()
    {
        // For a non-negative nextRandom this gives 60000 to 119999 ms.
        return 60000 + GameUtil.nextRandom() % 60000;
    }

    /** Reveals the cells of a rectangle (clipped to the map). */
    public void markArea(int col, int row, int w, int h)
    {
        fill(col, row, w, h, true);
    }

    /** Hides the cells of a rectangle (clipped to the map). */
    public void clearArea(int col, int row, int w, int h)
    {
        fill(col, row, w, h, false);
    }

    private void fill(int col, int row, int cw, int ch, boolean seen)
    {
        // The bounds are clipped here, so the rectangle may stick out of the map.
        for (int r = Math.max(0, row); r < Math.min(h, row + ch); r++)
        {
            for (int c = Math.max(0, col); c < Math.min(w, col + cw); c++)
            {
                fog.revealed[r * w + c] = seen;
            }
        }
    }

    /** Reveals the whole row of the cell. */
    public void playerLine(int index)
    {
        if (index >= 0 && index < kinds.length)
        {
            markArea(0, index / w, w, 1);
        }
    }

    /**
     * The nearest hidden gold vein to (col, row), the richest kind first when richest is set; -1
     * when every vein has been seen.
     */
    public int findTarget(boolean richest, int col, int row)
    {
        int best = -1;
        int bestScore = Integer.MAX_VALUE;
        for (int i = kinds.length - 1; i >= 0; i--)
        {
            int k = kinds[i];
            // Seen veins are skipped, so this search only points at veins still under fog.
            if (k < 31 || k > 38 || fog.revealed[i])
            {
                continue;
            }
            int score = Math.abs(i % w - col) + Math.abs(i / w - row);
            if (richest)
            {
                // The penalty of 100000 per richness step ranks any richer vein before any poorer
                // one, since map distances stay far smaller. Kind 38 gets no penalty and kind 31
                // gets 700000.
                score += (38 - k) * 100000;
            }
            // The comparison is strict and the loop runs from the end, so of equal scores the
            // highest index wins.
            if (score < bestScore)
            {
                bestScore = score;
                best = i;
            }
        }
        return best;
    }

    /** How many cells left of (col, row), up to length, a charge can cross (isFree). */
    public int countAcross(int col, int row, int length)
    {
        int n = 0;
        // Outside the map counts as bedrock, so the count also stops at the map edge.
        while (n < length && isFree(cell(col - 1 - n, row)))
        {
            n++;
        }
        return n;
    }

    /**
     * Fires a charge from (col, row) over the cells GameScreen's aim preview shows: shape 0 up and
     * 2 down power cells from the next one; 1 right power cells counting the miner's own; 3 left
     * as far as countAcross allows, the rest to the right (all left: from the next cell; none
     * left: power cells right of the miner; else the miner's cell is the first). It stops at a
     * cell that is not free, and digs out the solid cells on its way that are neither protected
     * nor reserved.
     */
    public void placeCharge(int col, int row, int shape, int power, Object unused, Sensors sensors)
    {
        if (shape == 0 || shape == 2)
        {
            blast(col, row, 0, shape == 0 ? -1 : 1, 1, power);
        }
        else if (shape == 1)
        {
            blast(col, row, 1, 0, 0, power);
        }
        else if (shape == 3)
        {
            int left = countAcross(col, row, power);
            if (left == power)
            {
                blast(col, row, -1, 0, 1, power);
            }
            else if (left == 0)
            {
                blast(col, row, 1, 0, 1, power);
            }
            else
            {
                // For example, power 3 with 1 free cell to the left digs the miner's cell and the
                // one to its left, then 1 cell to the right.
                blast(col, row, -1, 0, 0, left + 1);
                blast(col, row, 1, 0, 1, power - left - 1);
            }
        }
        if (sensors != null)
        {
            // The sensors are refreshed here, so the flag is cleared to spare update a second
            // refresh.
            changed = false;
            sensors.refresh(this);
        }
    }

    /** The n cells from the first'th step on in direction (dc, dr). */
    private void blast(int col, int row, int dc, int dr, int first, int n)
    {
        for (int k = first; k < first + n; k++)
        {
            int c = col + dc * k;
            int r = row + dr * k;
            int i = cell(c, r);
            // A cell outside the map gives index -1, and classAt treats it as bedrock, so the run
            // stops before the fog array is touched with -1.
            if (!isFree(i))
            {
                return;
            }
            // Veins, pickups and cells with loose objects stay, and the charge passes through
            // them.
            if (isSolid(i) && !isProtected(c, r) && !isReserved(i))
            {
                setTile(i, CLEAR, KEEP);
            }
            // Every free cell on the way is revealed, dug or not.
            fog.revealed[i] = true;
        }
    }

    /** Earth, rock, bedrock or outside: the cell is filled with ground. */
    public boolean isSolid(int index)
    {
        int c = classAt(index);
        return c == EARTH || c == ROCK || c == WALL;
    }

    public boolean isSolid(int col, int row)
    {
        return isSolid(cell(col, row));
    }

    /** Inside and not solid: the player can be there. */
    public boolean isOpen(int col, int row)
    {
        return !isSolid(col, row);
    }

    /** Inside and holding a kind (ground, a building or a pickup). */
    public boolean isFilled(int col, int row)
    {
        return tileAt(col, row) != -1;
    }

    /** Inside and not rock, bedrock or a building: nothing that holds up a collapse. */
    public boolean isClear(int col, int row)
    {
        int c = classAt(cell(col, row));
        return c == OPEN || c == EARTH;
    }

    /** Outside, solid or a building: nothing flows or spreads into it. */
    public boolean isBlocked(int index)
    {
        return classAt(index) != OPEN;
    }

    /** Rock, bedrock or outside: no room for the player or a support. */
    public boolean isOccupied(int index)
    {
        int c = classAt(index);
        return c == ROCK || c == WALL;
    }

    /** Not bedrock, a building or outside: a charge passes. */
    public boolean isFree(int index)
    {
        int c = classAt(index);
        return c != WALL && c != BUILDING;
    }

    public boolean isFreeTile(int index)
    {
        return isFree(index);
    }

    /** Bedrock, outside, or the ground right under a building. */
    public boolean isProtected(int col, int row)
    {
        // At row 0 the cell above is outside and counts as bedrock, not a building, so only the
        // building test fails there.
        return classAt(cell(col, row)) == WALL || classAt(cell(col, row - 1)) == BUILDING;
    }

    /** A gold vein, a pickup, or a cell with a loose object: tools leave it alone. */
    public boolean isReserved(int index)
    {
        int k = getKind(index);
        return k >= 31 && k <= 38 || pickupEvent(k) != -1 || objects.kindAt(index) != -1;
    }

    private int cell(int col, int row)
    {
        // Every caller treats -1 as outside, and classAt makes it bedrock.
        return col >= 0 && col < w && row >= 0 && row < h ? row * w + col : -1;
    }

    private int classAt(int index)
    {
        return index < 0 || index >= kinds.length ? WALL : classOf(kinds[index]);
    }

    private static int classOf(int kind)
    {
        switch (kind)
        {
            case 1:
            case 2:
            case 3:
            case 51:
                return EARTH;
            case 4:
                return ROCK;
            case 5:
                return WALL;
            case 11:
            case 12:
            case 13:
            case 14:
            case 26:
            case 27:
            case 28:
            case 54:
                return BUILDING;
            default:
                // Veins count as earth: they can be dug, they count as collected and they hold up
                // nothing.
                return kind >= 31 && kind <= 38 ? EARTH : OPEN;
        }
    }

    public ObjectLayer getObjectLayer()
    {
        return objects;
    }

    public FogMap getFog()
    {
        return fog;
    }

    /** The camera's top-left pixel. */
    public void setViewport(int x, int y)
    {
        viewX = x;
        viewY = y;
    }

    public int getOffsetX()
    {
        return viewX;
    }

    public int getOffsetY()
    {
        return viewY;
    }

    public int getViewCol()
    {
        // A negative camera offset is clamped so the first column or row is never below 0.
        return Math.max(0, viewX / CELL);
    }

    public int getFirstColumn()
    {
        return getViewCol();
    }

    public int getViewRow()
    {
        return Math.max(0, viewY / CELL);
    }

    public int getFirstRow()
    {
        return getViewRow();
    }

    /**
     * Draws the cells in view with placeholder art: the floor colour, ground kinds filled, other
     * kinds outlined, loose objects as small squares, hidden cells dark. GoldVeinManager draws its
     * cell animations on top.
     */
    public void paint(Graphics g, int x, int y)
    {
        int col0 = getViewCol();
        int row0 = getViewRow();
        // The extra 2 cells cover the partly shown cells at both edges.
        int col1 = Math.min(w, col0 + screenW / CELL + 2);
        int row1 = Math.min(h, row0 + screenH / CELL + 2);
        GoldVeinManager veins = GoldVeinManager.getInstance();
        for (int r = row0; r < row1; r++)
        {
            for (int c = col0; c < col1; c++)
            {
                int i = r * w + c;
                int px = x + c * CELL - viewX;
                int py = y + r * CELL - viewY;
                // Fog is tested first, so hidden cells never show their kind or objects.
                if (!fog.revealed[i])
                {
                    g.setColor(0x080808);
                    g.fillRect(px, py, CELL, CELL);
                    continue;
                }
                g.setColor(tiles[i] >= 0 ? colors[tiles[i] & 255] : BACKGROUNDS[variant]);
                g.fillRect(px, py, CELL, CELL);
                int k = kinds[i];
                if (k >= 0)
                {
                    g.setColor(colors[k & 255]);
                    int cls = classOf(k);
                    if (cls == EARTH || cls == ROCK || cls == WALL)
                    {
                        g.fillRect(px, py, CELL, CELL);
                    }
                    else
                    {
                        g.drawRect(px + 2, py + 2, CELL - 5, CELL - 5);
                        g.fillRect(px + 10, py + 10, 8, 8);
                    }
                }
                int o = objects.kindAt(i);
                if (o >= 0)
                {
                    g.setColor(colors[o & 255]);
                    g.fillRect(px + 8, py + 14, 12, 12);
                }
                // Vein animations are drawn last, on top of the cell.
                veins.draw(g, i, px, py);
            }
        }
    }
}

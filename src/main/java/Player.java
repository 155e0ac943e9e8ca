import javax.microedition.lcdui.Graphics;

/**
 * The miner on the 28-px cell grid. GameScreen drives it: tryUse each frame a direction key is
 * held, update each frame, act when something hits it. States: 0 standing, 1 walking or
 * climbing to the next cell, 2 digging the next cell, 3 jumping back from a hit.
 * Directions: 0 up, 1 right, 2 down, 3 left.
 */
public final class Player
{
    private static final int CELL = 28;
    private static final int WALK_MS = 200;
    private static final int CLIMB_MS = 280;
    private static final int DIG_MS = 300;
    private static final int JUMP_MS = 150;
    /** Points for each chunk dug out, on top of its worth at a cash-in tile. */
    private static final int CHUNK_FIND = 100;
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DY = {-1, 0, 1, 0};

    private MapData map;
    private boolean bonus;
    private int col;
    private int row;
    private int x;
    private int y;
    private int prevCol;
    private int prevRow;
    private int targetCol;
    private int targetRow;
    private int state;
    private int facing = 2;
    private int timer;
    private int duration;
    private boolean dug;
    private boolean atTarget;
    private boolean alert;
    private boolean alertNext;
    private boolean loot;
    private int carried;
    private int pickup;
    private int pending;
    private boolean visible = true;
    private boolean locked;
    private int level;
    private int skin;

    public Player(MapData map, boolean bonusLevel)
    {
        this.map = map;
        bonus = bonusLevel;
    }

    /**
     * Jumps back out of harm's way: to the cell it came from, else behind it, else any open
     * side. False when there is nowhere to go.
     */
    public boolean act(Sensors sensors)
    {
        // Five candidate cells as column/row pairs: the previous cell, then behind (facing + 2),
        // the side at facing + 3, ahead, and the side at facing + 1.
        int[] cells = new int[10];
        cells[0] = prevCol;
        cells[1] = prevRow;
        for (int k = 0; k < 4; k++)
        {
            int d = (facing + 2 + k) % 4;
            cells[2 + k * 2] = col + DX[d];
            cells[3 + k * 2] = row + DY[d];
        }
        for (int k = 0; k < cells.length; k += 2)
        {
            int c = cells[k];
            int r = cells[k + 1];
            // The own cell never counts; after setTile the previous cell is the current one, so
            // the search starts from behind.
            if ((c != col || r != row) && isInside(c, r) && map.isOpen(c, r))
            {
                // A jump cancels a dig in progress and adds nothing to pending.
                dug = false;
                startMove(c, r, 3, JUMP_MS);
                // Reported by isAlert on the next update, for that one frame.
                alertNext = true;
                return true;
            }
        }
        return false;
    }

    public void clearPickup()
    {
        pickup = 0;
    }

    /** Energy for steps GameScreen has not charged yet (entering a freshly dug cell costs 1). */
    public int consumePending()
    {
        int n = pending;
        pending = 0;
        return n;
    }

    public void dropChunk()
    {
        if (carried > 0)
        {
            carried--;
        }
    }

    public int getCarried()
    {
        return carried;
    }

    public int getCol()
    {
        return col;
    }

    public int getPickupValue()
    {
        return pickup;
    }

    public int getRow()
    {
        return row;
    }

    public int getState()
    {
        return state;
    }

    public int getTileIndex()
    {
        return row * map.width() + col;
    }

    public int getTileKind()
    {
        return map.getKind(getTileIndex());
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    /** True on the frame a vein was dug out in the bonus shaft. */
    public boolean hasLoot()
    {
        return loot;
    }

    /** True on the frame after a hit. */
    public boolean isAlert()
    {
        return alert;
    }

    /** True on the frame the miner reached the cell it was moving to. */
    public boolean isAtTarget()
    {
        return atTarget;
    }

    /** The cell faced is rock, bedrock or off the map: no way on, not even by digging. */
    public boolean isBlockedAhead()
    {
        int c = col + DX[facing];
        int r = row + DY[facing];
        return !isInside(c, r) || map.isOccupied(c + r * map.width());
    }

    /** Moving from cell to cell; digging is not busy, it can be cut short. */
    public boolean isBusy()
    {
        return state == 1 || state == 3;
    }

    public boolean isClimbing()
    {
        return state == 1 && targetRow < row;
    }

    public boolean isLoaded()
    {
        return carried > 0;
    }

    public void paint(Graphics g, int camX, int camY)
    {
        if (!visible)
        {
            return;
        }
        int px = x - camX;
        int py = y - camY;
        // Each skin step adds 0x20 to red, and only the low three bits of skin count; skin 1 gives
        // 0x5060c0.
        g.setColor(0x3060c0 + (skin & 7) * 0x200000);
        g.fillRect(px + 9, py + 10, 10, 16);
        g.setColor(0xffd040);
        g.fillArc(px + 8, py + 2, 12, 10, 0, 180);
        g.fillRect(px + 8, py + 7, 12, 3);
        g.setColor(0xe0e0e0);
        g.drawLine(px + 14, py + 16, px + 14 + DX[facing] * 10, py + 16 + DY[facing] * 10);
        if (carried > 0)
        {
            g.setColor(0xffcc00);
            g.fillRect(px + 18, py + 18, 8, 8);
        }
        // While digging, the frame on the target cell blinks every 100 ms.
        if (state == 2 && timer / 100 % 2 == 0)
        {
            g.setColor(0xffffff);
            g.drawRect(px + DX[facing] * CELL + 4, py + DY[facing] * CELL + 4, 20, 20);
        }
    }

    public void resetCarried()
    {
        carried = 0;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    /** A locked miner takes no moves. */
    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public void setSkin(int skin)
    {
        this.skin = skin;
    }

    /** -1 stops digging; a neighbouring open cell starts a walk there. */
    public void setTarget(int target, Object unused)
    {
        if (target < 0)
        {
            if (state == 2)
            {
                state = 0;
            }
            return;
        }
        int c = target % map.width();
        int r = target / map.width();
        // Only a standing miner is redirected, and only to an open cell sharing an edge; moving up
        // takes the climb time.
        if (state == 0 && Math.abs(c - col) + Math.abs(r - row) == 1 && map.isOpen(c, r))
        {
            dug = false;
            startMove(c, r, 1, r < row ? CLIMB_MS : WALK_MS);
        }
    }

    /** Puts the miner standing in a cell. */
    public void setTile(int col, int row)
    {
        // Previous and target cells are reset to this cell too, so act never jumps back to a cell
        // from before.
        this.col = prevCol = targetCol = col;
        this.row = prevRow = targetRow = row;
        x = col * CELL;
        y = row * CELL;
        state = 0;
        dug = false;
        atTarget = false;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    /** Cheat: a full load of chunks. */
    public void takeChunks()
    {
        carried = capacity();
    }

    /**
     * Starts a move, returning the index into GameScreen's cost table: 0 walk, 1 climb, 2 dig
     * earth, 3 dig a vein. -1: no move now (busy, locked, map edge, or a vein with the bag
     * full); -2: hard rock ahead.
     */
    public int tryUse(int direction, Sensors sensors)
    {
        if (locked || state != 0 || direction < 0 || direction > 3)
        {
            return -1;
        }
        // Facing is set before the edge and rock checks, so a refused press still turns the miner.
        facing = direction;
        int c = col + DX[direction];
        int r = row + DY[direction];
        if (!isInside(c, r))
        {
            return -1;
        }
        int index = c + r * map.width();
        if (map.isOccupied(index))
        {
            return -2;
        }
        if (map.isOpen(c, r))
        {
            dug = false;
            startMove(c, r, 1, direction == 0 ? CLIMB_MS : WALK_MS);
            return direction == 0 ? 1 : 0;
        }
        boolean vein = GoldVeinManager.getInstance().getAmount(index) > 0;
        // In the bonus shaft a full bag never stops a dig, since veins there give loot instead of
        // chunks.
        if (vein && !bonus && carried >= capacity())
        {
            return -1;
        }
        // The miner stays in its cell while digging; the move to the target only starts in
        // finishDig.
        targetCol = c;
        targetRow = r;
        state = 2;
        timer = 0;
        return vein ? 3 : 2;
    }

    public void update(int ms, Object unused, Sensors sensors)
    {
        // These flags last one update: cleared at its start, with alert taking what act set since
        // the previous one.
        atTarget = false;
        loot = false;
        alert = alertNext;
        alertNext = false;
        if (state == 0)
        {
            return;
        }
        timer += ms;
        if (state == 2)
        {
            if (timer >= DIG_MS)
            {
                finishDig();
            }
            return;
        }
        if (timer >= duration)
        {
            // col and row change only on arrival, so during a move they still name the cell it
            // left.
            col = targetCol;
            row = targetRow;
            x = col * CELL;
            y = row * CELL;
            state = 0;
            atTarget = true;
            if (dug)
            {
                // One unit for each freshly dug cell entered, held until consumePending.
                pending++;
                dug = false;
            }
            return;
        }
        // Multiplying before dividing keeps sub-cell steps: walking right, 100 of 200 ms puts x 14
        // px past the old cell.
        x = col * CELL + (targetCol - col) * CELL * timer / duration;
        y = row * CELL + (targetRow - row) * CELL * timer / duration;
    }

    /**
     * A dug vein fills the bag (in the bonus shaft it is loot instead); gold that does not fit
     * stays in the vein and the cell stays. Otherwise the cell opens and the miner steps in.
     */
    private void finishDig()
    {
        int index = targetCol + targetRow * map.width();
        GoldVeinManager veins = GoldVeinManager.getInstance();
        int amount = veins.getAmount(index);
        if (amount > 0)
        {
            if (bonus)
            {
                veins.clearAt(index);
                loot = true;
            }
            else
            {
                // Takes what fits: a vein of 5 with 1 of 4 chunks carried gives 3 chunks and 300
                // points, and leaves 2 in the vein.
                int take = Math.min(amount, capacity() - carried);
                carried += take;
                pickup += take * CHUNK_FIND;
                veins.reduceAmount(index, take);
                // The cell stays solid while gold remains, and the miner keeps standing where it
                // was.
                if (take < amount)
                {
                    state = 0;
                    return;
                }
            }
        }
        map.setTile(index, -99, -98);
        // Marks this walk so arrival adds to pending.
        dug = true;
        startMove(targetCol, targetRow, 1, WALK_MS);
    }

    private void startMove(int c, int r, int newState, int ms)
    {
        prevCol = col;
        prevRow = row;
        targetCol = c;
        targetRow = r;
        state = newState;
        timer = 0;
        duration = ms;
    }

    private boolean isInside(int c, int r)
    {
        return c >= 0 && r >= 0 && c < map.width() && r < map.height();
    }

    /** Chunks the bag holds at the current stage, the same limit the HUD meter divides by. */
    private static int capacity()
    {
        // Clamps stageIndex into the table, so a negative or too large stage uses the first or
        // last limit.
        int stage = Math.max(0, Math.min(GameScreen.stageIndex, GameData.carryLimits.length - 1));
        return GameData.carryLimits[stage];
    }
}

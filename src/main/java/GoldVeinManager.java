import javax.microedition.lcdui.Graphics;

/**
 * Manages the gold veins of a map's cells. Each cell has a type: -1 marks an empty cell, -2 a gold vein
 * holding an amount of gold, and a non-negative type selects, together with the sub type, the animation
 * drawn in the cell.
 */
public final class GoldVeinManager {
    /**
     * The animations being managed.
     */
    private Animation[] frames;

    /**
     * The IDs of the animations for the frames, used for loading.
     */
    private static final int[] FRAME_IDS = {131284};

    /**
     * The types of the map's cells.
     */
    private int[] types;

    /**
     * The secondary values of the map's cells, used for the gold amounts.
     */
    private int[] subTypes;

    /**
     * The animation timers, one for each cell.
     */
    private int[] timers;

    /**
     * The one instance of this manager used by the entire system.
     */
    private static GoldVeinManager instance = null;

    /**
     * Creates a new gold vein manager and loads its animations. Use {@link #getInstance()} to get the
     * shared instance.
     */
    protected GoldVeinManager() {
        // Create and initialize the animations for the manager.
        frames = new Animation[FRAME_IDS.length];
        for (int i = FRAME_IDS.length - 1; i >= 0; i--) {
            // Each frame's sequence is set once here and shared by every cell that draws it.
            frames[i] = new Animation(AnimationLoader.load(FRAME_IDS[i]), true);
            frames[i].setSequence(0, 1, false);
        }
    }

    /**
     * Gets and returns the one instance of the gold vein manager. The one instance is created if it did
     * not exist before.
     */
    public static GoldVeinManager getInstance() {
        if (instance == null) {
            instance = new GoldVeinManager();
        }
        return instance;
    }

    /**
     * Initializes the manager for a map. This must be done before the manager can be used with the map.
     *
     * @param map the map for which the manager is initializing
     */
    public final void initForMap(MapData map) {
        // Initialize the cell lists.
        types = new int[map.getCellCount()];
        subTypes = new int[map.getCellCount()];
        timers = new int[map.getCellCount()];

        // Mark all cells as empty.
        for (int i = types.length - 1; i >= 0; i--) {
            // Timers are left at 0 here; setSlot gives non-vein cells their starting time.
            types[i] = -1;
            subTypes[i] = 0;
        }
    }

    /**
     * Sets the given cell to the specified type and sub type. Cells that are not gold veins also get a
     * random starting time for their animation.
     *
     * @param cellIndex the index of the cell to change in the grid
     * @param type      the type to place in the cell
     * @param amount    the sub type, or the gold amount for a vein
     */
    public final void setSlot(int cellIndex, int type, int amount) {
        if (type != -2) {
            types[cellIndex] = type;
            subTypes[cellIndex] = amount;
            // The frame index is type plus sub type, so it must be a valid index into the frames,
            // which hold a single animation. The random start spreads cell animations so they do
            // not all run in step.
            timers[cellIndex] = GameUtil.nextRandom() % frames[types[cellIndex] + subTypes[cellIndex]].getFrameCount();
        } else {

            // Gold veins get no timer, since draw only handles types of 0 and above.
            types[cellIndex] = type;
            subTypes[cellIndex] = amount;

        }
    }

    /**
     * Gets the amount of gold in the given cell, or 0 if the cell holds no gold vein.
     *
     * @param cellIndex the index of the cell to get the amount for
     */
    public final int getAmount(int cellIndex) {
        if (types[cellIndex] == -2) {
            return subTypes[cellIndex];
        } else {
            return 0;
        }
    }

    /**
     * Removes an amount of gold from the gold vein in the given cell. The amount left never goes below 0,
     * and a vein left with no gold makes the cell empty.
     *
     * @param cellIndex the index of the cell to reduce the amount for
     * @param amount    the amount to remove
     */
    public final void reduceAmount(int cellIndex, int amount) {
        if (types[cellIndex] == -2) {
            // The amount is clamped at 0; for example 3 minus 5 gives 0, and the cell then becomes
            // empty.
            subTypes[cellIndex] = Math.max(0, subTypes[cellIndex] - amount);
            if (subTypes[cellIndex] == 0) {
                types[cellIndex] = -1;
            }
        }
    }

    /**
     * Removes one unit of gold from the gold vein in the given cell.
     *
     * @param index the index of the cell with the vein
     */
    public final void removeMoneyForGoldVein(int index) {
        if (types[index] == -2) {
            reduceAmount(index, 1);
        }
    }

    /**
     * Marks the given cell as empty.
     *
     * @param index the index of the cell to clear
     */
    public final void clearAt(int index) {
        types[index] = -1;
        subTypes[index] = 0;
    }

    /**
     * Removes a quarter of the gold on the gold vein in the given cell.
     *
     * @param index the index of the cell to remove gold from
     */
    public final void decayAmount(int index) {
        if (types[index] == -2 && subTypes[index] > 0) {
            // Integer division rounds the quarter down: 10 becomes 8, while 3 stays 3, so amounts
            // below 4 never decay.
            subTypes[index] = subTypes[index] - subTypes[index] * 25 / 100;
        }
    }

    /**
     * Adds an amount of gold to the given cell if it is empty or already a gold vein. The cell becomes a
     * gold vein.
     *
     * @param index  the index of the cell to add gold to
     * @param amount the gold amount to add to the vein
     */
    public final void addAmount(int index, int amount) {
        // Cells holding any non-negative type are left unchanged.
        if (types[index] == -2 || types[index] == -1) {
            types[index] = -2;
            subTypes[index] += amount;
        }
    }

    /**
     * Draws the animation of the given cell, if it has one.
     *
     * @param g        the graphics object to draw with
     * @param index    the index of the cell to draw
     * @param drawingX the X-coordinate to draw at
     * @param drawingY the Y-coordinate to draw at
     */
    public final void draw(Graphics g, int index, int drawingX, int drawingY) {
        if (types[index] > -1) {
            Animation animation = frames[types[index] + subTypes[index]];
            animation.draw(g, drawingX, drawingY, timers[index]
                    % animation.getFrameCount());
        }
    }

    /**
     * Advances the cells' timers.
     *
     * @param ms the number of milliseconds to advance the timers
     * @return always -1
     */
    public final int advanceTimers(int ms) {
        for (int i = types.length - 1; i >= 0; i--) {
            // The cap keeps a long-running timer from growing without bound and overflowing.
            timers[i] = Math.min(timers[i] + ms, 9999999);
        }
        return -1;
    }

    /**
     * Gets the type of the given cell.
     *
     * @param index the index of the cell to get the type for
     * @return the type of the cell
     */
    public final int getType(int index) {
        return types[index];
    }

    /**
     * Sums the gold of the veins within three cells of the given cell, each weighted by 6 minus its
     * distance to that cell.
     */
    public final int countNearbyGold(int inCellX, int inCellY, int mapWidth,
                                     int mapHeight) {
        int radius = 3;
        int cellX = 0;
        int cellY = 0;
        int weight = 0;
        int total = 0;
        int index = 0;
        // The search area is clamped to the map edges, so cells near a border see a smaller area.
        int startX = Math.max(0, inCellX - radius);
        int startY = Math.max(0, inCellY - radius);
        int endX = Math.min(mapWidth - 1, inCellX + radius);
        int endY = Math.min(mapHeight - 1, inCellY + radius);

        // Iterate through cells of the area.
        for (cellY = startY; cellY <= endY; cellY++) {
            for (cellX = startX; cellX <= endX; cellX++) {
                // Find the cell index given its grid coordinates.
                index = cellX + cellY * mapWidth;

                // Get the amount of gold on this cell.
                if (types[index] == -2) {
                    // The weight is 6 minus the Manhattan distance: the centre counts 6 times, a
                    // cell 2 across and 1 down counts 3 times, and a corner 3 across and 3 down
                    // counts 0 times.
                    weight = 6 - Math.abs(cellX - inCellX)
                            - Math.abs(cellY - inCellY);
                    total += subTypes[index] * weight;
                }
            }
        }

        return total;
    }
}

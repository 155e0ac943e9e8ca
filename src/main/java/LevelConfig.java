import java.io.DataInputStream;
import java.io.IOException;

/**
 * A level's settings and layers. Resource: four ints (map variant, start score, milestone count,
 * flags: bits 0 to 7 the spawn flags, bit 8 hasExit), a short layer count, per layer a version
 * byte (0; another version leaves a null layer) with its kind byte and the int id of the layer's
 * resource, then start column and row bytes, start lives byte, the three gold target ints, for
 * spawners A and B a count byte and early and late time ints (ms of energy), the 19 item slot
 * bytes and the 5 starting tool counts. Layer resources have the same form (see readGrid,
 * readSpawns, readRates, LevelReader, SpriteSetReader); levels may share them.
 */
public final class LevelConfig
{
    public LevelConfig(int resId, Loader loader, TileCache cache) throws IOException
    {
        DataInputStream in = Platform.openResource(resId);
        mapVariant = in.readInt();
        startScore = in.readInt();
        milestoneCount = in.readInt();
        // For example, flags 0x103 set spawnFlag0, spawnFlag1 and hasExit.
        int flags = in.readInt();
        spawnFlag0 = (flags & 1) != 0;
        spawnFlag1 = (flags & 2) != 0;
        spawnFlag2 = (flags & 4) != 0;
        spawnFlag3 = (flags & 8) != 0;
        spawnFlag4 = (flags & 16) != 0;
        spawnFlag5 = (flags & 32) != 0;
        spawnFlag6 = (flags & 64) != 0;
        spawnFlag7 = (flags & 128) != 0;
        hasExit = (flags & 256) != 0;
        // readShort is signed, so a count above 32767 would be negative and fail.
        layers = new LayerEntry[in.readShort()];
        for (int i = 0; i < layers.length; i++)
        {
            // An entry with another version is this single byte alone. Its slot stays null, so
            // users of layers must check for null.
            if (in.readUnsignedByte() != 0)
            {
                continue;
            }
            int kind = in.readUnsignedByte();
            int id = in.readInt();
            Object payload = null;
            // The kind and id are read for every kind, so an unknown kind leaves a null slot
            // without putting the stream out of step.
            switch (kind)
            {
                case 0:
                {
                    FloorLayer floor = new FloorLayer();
                    // The grid reader passes back width and height through this two-element array.
                    int[] size = new int[2];
                    floor.tiles = readGrid(id, cache, size);
                    floor.width = size[0];
                    floor.height = size[1];
                    payload = floor;
                    break;
                }
                case 1:
                {
                    Layer layer = new Layer();
                    int[] size = new int[2];
                    layer.tiles = readGrid(id, cache, size);
                    layer.width = size[0];
                    layer.height = size[1];
                    payload = layer;
                    break;
                }
                case 3:
                    payload = readRates(id);
                    break;
                case 6:
                {
                    ItemLayer items = new ItemLayer();
                    items.values = readSpawns(id);
                    payload = items;
                    break;
                }
                case 7:
                    payload = new LevelReader(id, loader);
                    break;
                case 8:
                    payload = new SpriteSetReader(id, loader);
                    break;
                default:
                    break;
            }
            if (payload != null)
            {
                layers[i] = new LayerEntry(kind, payload);
            }
        }
        // The start column comes first, then the start row.
        startPos = new byte[2];
        in.readFully(startPos);
        startLives = in.readUnsignedByte();
        goldTarget1 = in.readInt();
        goldTarget2 = in.readInt();
        goldTarget3 = in.readInt();
        eventACount = in.readUnsignedByte();
        eventATimeEarly = in.readInt();
        eventATimeLate = in.readInt();
        eventBCount = in.readUnsignedByte();
        eventBTimeEarly = in.readInt();
        eventBTimeLate = in.readInt();
        int[] slots = new int[19];
        for (int i = 0; i < slots.length; i++)
        {
            // Each slot is unsigned, 0 to 255.
            slots[i] = in.readUnsignedByte();
        }
        itemSlot0 = slots[0];
        itemSlot1 = slots[1];
        itemSlot2 = slots[2];
        itemSlot3 = slots[3];
        itemSlot4 = slots[4];
        itemSlot5 = slots[5];
        itemSlot6 = slots[6];
        itemSlot7 = slots[7];
        itemSlot8 = slots[8];
        itemSlot9 = slots[9];
        itemSlot10 = slots[10];
        itemSlot11 = slots[11];
        itemSlot12 = slots[12];
        itemSlot13 = slots[13];
        itemSlot14 = slots[14];
        itemSlot15 = slots[15];
        itemSlot16 = slots[16];
        itemSlot17 = slots[17];
        itemSlot18 = slots[18];
        // The stream order is down, left, right, dig tools, up, which differs from the order of
        // the fields.
        startDownCharges = in.readUnsignedByte();
        startLeftCharges = in.readUnsignedByte();
        startRightCharges = in.readUnsignedByte();
        startDigTools = in.readUnsignedByte();
        startUpCharges = in.readUnsignedByte();
        in.close();
    }

    /**
     * A tile grid (floor or cell kinds): four ints (width, height, unused, unused), a short row
     * count, per row a version byte (0) and one tile id byte per column, 255 for none.
     */
    private static Tile[] readGrid(int resId, TileCache cache, int[] size) throws IOException
    {
        DataInputStream in = Platform.openResource(resId);
        int w = in.readInt();
        int h = in.readInt();
        // These two ints are read only to keep the stream in step.
        in.readInt();
        in.readInt();
        int rows = in.readShort();
        // The grid has w*h cells. Any row beyond h would index past the array.
        Tile[] tiles = new Tile[w * h];
        for (int r = 0; r < rows; r++)
        {
            // A skipped row is this single byte alone, and its cells stay null (open).
            if (in.readUnsignedByte() != 0)
            {
                continue;
            }
            for (int c = 0; c < w; c++)
            {
                int id = in.readUnsignedByte();
                // An id that the cache lacks also gives null, the same as 255.
                tiles[r * w + c] = id == 255 ? null : tile(cache, id);
            }
        }
        in.close();
        size[0] = w;
        size[1] = h;
        return tiles;
    }

    /**
     * The tile with the given id, or null.
     */
    private static Tile tile(TileCache cache, int id)
    {
        for (int i = 0; i < cache.rows.length; i++)
        {
            Tile[] tiles = cache.rows[i].tiles;
            for (int j = 0; j < tiles.length; j++)
            {
                // The first match in row order wins.
                if (tiles[j].id == id)
                {
                    return tiles[j];
                }
            }
        }
        return null;
    }

    /**
     * Loose objects: four ints (unused), a short count, per object a version byte (0), column,
     * row and kind bytes.
     */
    private static Spawn[] readSpawns(int resId) throws IOException
    {
        DataInputStream in = Platform.openResource(resId);
        in.readInt();
        in.readInt();
        in.readInt();
        in.readInt();
        Spawn[] spawns = new Spawn[in.readShort()];
        int n = 0;
        for (int i = 0; i < spawns.length; i++)
        {
            if (in.readUnsignedByte() == 0)
            {
                // Java evaluates arguments left to right, so the three bytes go to column, row and
                // kind in stream order.
                spawns[n++] = new Spawn(in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
            }
        }
        in.close();
        // The result is trimmed to the objects actually read.
        Spawn[] read = new Spawn[n];
        System.arraycopy(spawns, 0, read, 0, n);
        return read;
    }

    /**
     * Effects settings: four ints (chance, boostedChance, tickMs, collapseTick), a short count, per
     * rate a version byte (0) and the rate int, then the firstRow and limit ints.
     */
    private static SpawnConfig readRates(int resId) throws IOException
    {
        DataInputStream in = Platform.openResource(resId);
        SpawnConfig config = new SpawnConfig();
        config.chance = in.readInt();
        config.boostedChance = in.readInt();
        config.tickMs = in.readInt();
        config.collapseTick = in.readInt();
        config.rates = new int[in.readShort()];
        for (int i = 0; i < config.rates.length; i++)
        {
            // Here the version byte is read and ignored, so every rate entry always carries its
            // int.
            in.readUnsignedByte();
            config.rates[i] = in.readInt();
        }
        config.firstRow = in.readInt();
        config.limit = in.readInt();
        in.close();
        return config;
    }

    public int eventACount;

    public int eventATimeEarly;

    public int eventATimeLate;

    public int eventBCount;

    public int eventBTimeEarly;

    public int eventBTimeLate;

    public int goldTarget1;

    public int goldTarget2;

    public int goldTarget3;

    public boolean hasExit;

    public int itemSlot0;

    public int itemSlot1;

    public int itemSlot2;

    public int itemSlot3;

    public int itemSlot4;

    public int itemSlot5;

    public int itemSlot6;

    public int itemSlot7;

    public int itemSlot8;

    public int itemSlot9;

    public int itemSlot10;

    public int itemSlot11;

    public int itemSlot12;

    public int itemSlot13;

    public int itemSlot14;

    public int itemSlot15;

    public int itemSlot16;

    public int itemSlot17;

    public int itemSlot18;

    public LayerEntry[] layers;

    public int mapVariant;

    public int milestoneCount;

    public int startDownCharges;

    public int startLeftCharges;

    public int startRightCharges;

    public int startDigTools;

    public int startUpCharges;

    public boolean spawnFlag0;

    public boolean spawnFlag1;

    public boolean spawnFlag2;

    public boolean spawnFlag3;

    public boolean spawnFlag4;

    public boolean spawnFlag5;

    public boolean spawnFlag6;

    public boolean spawnFlag7;

    public int startLives;

    public byte[] startPos;

    public int startScore;
}

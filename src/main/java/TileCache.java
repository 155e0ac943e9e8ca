import java.io.DataInputStream;
import java.io.IOException;

/**
 * The tiles of all levels. Resource: four ints (unused), a short row count, then per row a
 * version byte (0; other versions leave the row empty), a tile count byte and per tile its id
 * byte and its RGB colour int.
 */
public final class TileCache
{
    public TileRow[] rows;

    public TileCache(int resId, Loader loader) throws IOException
    {
        DataInputStream in = Platform.openResource(resId);
        in.readInt();
        in.readInt();
        in.readInt();
        in.readInt();
        rows = new TileRow[in.readShort()];
        for (int i = 0; i < rows.length; i++)
        {
            TileRow row = new TileRow();
            rows[i] = row;
            // A row of another version reads no tile bytes, so the next row starts right after its
            // version byte.
            if (in.readUnsignedByte() != 0)
            {
                row.tiles = new Tile[0];
                continue;
            }
            // The count is an unsigned byte, so a row holds 0 to 255 tiles.
            row.tiles = new Tile[in.readUnsignedByte()];
            for (int j = 0; j < row.tiles.length; j++)
            {
                int id = in.readUnsignedByte();
                row.tiles[j] = new Tile(id, in.readInt());
            }
        }
        in.close();
    }
}

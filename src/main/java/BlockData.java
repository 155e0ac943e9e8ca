import java.io.DataInputStream;
import java.io.IOException;

/**
 * A pickup spot: its column and row bytes.
 */
public final class BlockData
{
    public BlockData(DataInputStream in) throws IOException
    {
        positions = new byte[2];
        // Reads exactly two bytes; a shorter stream throws EOFException.
        in.readFully(positions);
    }

    public byte[] positions;
}

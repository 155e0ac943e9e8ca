import java.io.DataInputStream;
import java.io.IOException;

/**
 * A scripted trigger: column and row bytes, kind byte, text id short, movement tier byte (0 to 6)
 * and a byte that is 0 for a trigger that starts on.
 */
public final class DataChunk
{
    public DataChunk(DataInputStream in) throws IOException
    {
        positions = new byte[2];
        in.readFully(positions);
        kind = in.readUnsignedByte();
        // The text id is a signed 16-bit value; the three byte fields read unsigned, 0 to 255.
        textId = in.readShort();
        tierIndex = in.readUnsignedByte();
        startsOff = in.readUnsignedByte();
    }

    public byte[] positions;

    public int startsOff;

    public int kind;

    public int textId;

    public int tierIndex;
}

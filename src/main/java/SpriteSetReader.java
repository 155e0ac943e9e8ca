import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a set of sprite entries from a resource.
 */
public final class SpriteSetReader {
    /**
     * The sprite set entries. An entry of an unknown version stays <code>null</code>.
     */
    SpriteEntry[] entries;

    /**
     * Creates a sprite set from the resource with the given identifier.
     * @param resourceID the identifier for the resource file
     * @param loader the loader (not used)
     * @throws IOException if there was an error when reading data
     */
    public SpriteSetReader(int resourceID, Loader loader) throws IOException {
        // Open the sprite set file.
        DataInputStream in = Platform.openResource(resourceID);

        // Skip the four header values.
        in.readInt();
        in.readInt();
        in.readInt();
        in.readInt();

        // Read the number of sprite entries in this set.
        int numEntries = in.readShort();
        // The count is a signed 16-bit value read after the sixteen header bytes, and one slot is
        // made for each entry.
        entries = new SpriteEntry[numEntries];

        // Loop till we run out of sprite entries.
        for (int i = 0; i < entries.length; i++) {
            // Read the entry version.
            int versionNumber = in.readUnsignedByte();
            // Any version other than 0 leaves this slot null and reads nothing more for it.
            switch (versionNumber) {
                // Version 0 is the only version that is read.
                case 0:
                    // The data chunk reads the entry's bytes straight from the shared stream, so
                    // entries must be read in file order.
                    entries[i] = new SpriteEntry(new DataChunk(in));
                    break;
            }
        }
        in.close();
    }
}

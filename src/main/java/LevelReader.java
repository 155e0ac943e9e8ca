/*
 * Reads a level resource: it skips four header ints, reads a short block count, then reads a type
 * byte for each block; type 0 parses a Block from the stream, and other types leave a null slot.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class LevelReader {

	Block[] blocks;

	public LevelReader(int resId, Loader loader) throws IOException {
		int i;
		DataInputStream in = Platform.openResource(resId);
		in.readInt();
		in.readInt();
		in.readInt();
		in.readInt();
		this.blocks = new Block[in.readShort()];
		for (i = 0; i < this.blocks.length; ++i) {
			int type = in.readUnsignedByte();
			switch (type) {
			case 0:
				this.blocks[i] = new Block(new BlockData(in));
				break;
			default:
				this.blocks[i] = null;
				break;
			}
		}
		in.close();
	}
}

import java.io.DataInputStream;
import java.io.IOException;

public final class BlockData {
	public BlockData(DataInputStream in) throws IOException {
	}

	public byte[] positions;
}

import java.io.DataInputStream;
import java.io.IOException;

public final class DataChunk {
	public DataChunk(DataInputStream in) throws IOException {
	}

	public byte[] data;

	public int isFlagged;

	public int spriteId;

	public int textId;

	public int tierIndex;
}

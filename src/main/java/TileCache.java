import java.io.IOException;

public final class TileCache {
	public TileCache(int resId, Loader loader) throws IOException {
	}

	public TileRow[] rows;
}

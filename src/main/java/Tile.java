public final class Tile {
	public void release(Loader loader) {
	}
}

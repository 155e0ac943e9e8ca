public final class Layer {
	public int height;

	public Tile[] tiles;

	public int width;
}

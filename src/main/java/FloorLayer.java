public final class FloorLayer {
	public int height;

	public Tile[] tiles;

	public int width;
}

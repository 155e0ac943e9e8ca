/**
 * One tile of the tile cache: its id (the cell kind or floor tile a map cell holds) and the
 * colour its placeholder art is drawn in.
 */
public final class Tile
{
    final int id;
    final int color;

    /**
     * Package-private, so only code in this package, such as TileCache, builds tiles.
     */
    Tile(int id, int color)
    {
        this.id = id;
        this.color = color;
    }

    /**
     * Gives back what loading the tile used. The placeholder tiles keep no loading data, so there
     * is nothing to free.
     */
    public void release(Loader loader)
    {
    }
}

/**
 * A row of TileCache; rows of a version other than 0 hold no tiles.
 */
public final class TileRow
{
    public Tile[] tiles;
}

/**
 * The floor (back) tiles of a level, row by row; null where a cell has none.
 */
public final class FloorLayer
{
    public int height;

    /**
     * Row by row: cell (col, row) is at col + row * width.
     */
    public Tile[] tiles;

    public int width;
}

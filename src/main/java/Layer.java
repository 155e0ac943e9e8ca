/**
 * The cell kinds (front tiles) of a level, row by row; null where a cell is open. Its size is the
 * level's size.
 */
public final class Layer
{
    public int height;

    /**
     * width*height entries at row*width+col. Skipped rows stay null.
     */
    public Tile[] tiles;

    public int width;
}

/**
 * One loose object of a level: its kind at a cell of the level's own (unpadded) columns.
 */
public final class Spawn
{
    /**
     * The fields are final, so a changed spawn needs a new object.
     */
    final int col;
    final int row;
    final int kind;

    Spawn(int col, int row, int kind)
    {
        this.col = col;
        this.row = row;
        this.kind = kind;
    }
}

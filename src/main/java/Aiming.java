/**
 * The aim of a directional charge: the cell it is fired from and the menu slot (0..3) it came
 * from; direction -1 means no charge is being aimed.
 */
public final class Aiming
{
    public int col;
    public int direction;
    public int row;

    public Aiming()
    {
        direction = -1;
    }

    /**
     * The blast shape of a charge slot, in the direction codes of the miner's moves: 0 up,
     * 1 right, 2 down, 3 sideways (left first, spilling over to the right), or -1 for no slot.
     */
    public static int shapeOf(int direction)
    {
        // Any code outside 0..3, including the -1 of no charge, maps to -1, so callers need no
        // separate range check.
        if (direction < 0 || direction > 3)
        {
            return -1;
        }
        return direction;
    }
}

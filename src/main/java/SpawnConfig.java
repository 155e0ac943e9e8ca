/**
 * The settings handed to Effects (GameScreen.loadLevel phase 5).
 */
public final class SpawnConfig
{
    /**
     * A plain holder: the fields keep whatever the caller sets until Effects reads them.
     */
    public int chance;

    public int boostedChance;

    public int tickMs;

    public int collapseTick;

    public int firstRow;

    public int limit;

    public int[] rates;
}

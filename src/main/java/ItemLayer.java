/**
 * The loose objects of a level, placed on the map by MapData.placePlayerStart.
 */
public final class ItemLayer
{
    /**
     * Null until readSpawns fills it. Objects with a nonzero version byte are left out.
     */
    public Spawn[] values;
}

/**
 * One layer of a level: kind 0 FloorLayer, 1 Layer, 3 SpawnConfig, 6 ItemLayer, 7 LevelReader,
 * 8 SpriteSetReader (GameScreen.loadLevel casts the payload by kind).
 */
public final class LayerEntry
{
    public int kind;

    /**
     * Never null: LevelConfig builds entries only for known kinds.
     */
    public Object payload;

    LayerEntry(int kind, Object payload)
    {
        this.kind = kind;
        this.payload = payload;
    }
}

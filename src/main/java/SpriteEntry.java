/**
 * Wraps one object of any type in a mutable holder.
 */
public final class SpriteEntry
{
    public SpriteEntry(Object payload)
    {
        this.payload = payload;
    }

    public Object payload;
}

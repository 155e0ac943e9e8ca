/**
 * Holds one payload object, given at construction and left public to replace.
 */
public final class Block
{
    public Block(Object payload)
    {
        this.payload = payload;
    }

    public Object payload;
}

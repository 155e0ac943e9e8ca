/**
 * The loading context of one level (GameScreen.loadLevel phases 0 to 6). The readers take it and
 * do not use it; it holds nothing of its own.
 */
public final class Loader
{
    /**
     * It has no state, so one instance serves every reader.
     */
    public Loader()
    {
    }
}

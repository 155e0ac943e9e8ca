/**
 * An animation's rectangle or point relative to its anchor; points leave width and height zero.
 */
public final class FrameInfo {
	public int height;

	public int width;

	public int x;

	public int y;
}

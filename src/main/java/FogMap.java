/**
 * Which cells of the map have been seen. MapData reveals and hides cells; hidden cells are drawn
 * dark and TileMap skips their objects.
 */
public final class FogMap {
	final boolean[] revealed;

	FogMap(int cells) {
		revealed = new boolean[cells];
	}

	public boolean isRevealed(int index) {
		// Out-of-range indexes count as hidden instead of throwing.
		return index >= 0 && index < revealed.length && revealed[index];
	}
}

public final class FogMap {
	public boolean isRevealed(int index) {
		return false;
	}
}

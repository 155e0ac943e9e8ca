public final class SpriteEntry {
	public SpriteEntry(Object payload) {
	}

	public Object payload;
}

public final class LayerEntry {
	public int kind;

	public Object payload;
}

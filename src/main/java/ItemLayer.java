public final class ItemLayer {
	public Spawn[] values;
}

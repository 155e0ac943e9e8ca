public final class Block {
	public Block(Object payload) {
	}

	public Object payload;
}

public final class Aiming {
	public Aiming() {
	}

	public int col;

	public int direction;

	public int row;

	public static int shapeOf(int direction) {
		return 0;
	}
}

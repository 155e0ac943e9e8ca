/**
 * The loose objects lying on the map (the level's spawns): a kind per cell.
 */
public final class ObjectLayer {
	private int[] cells = new int[0];
	private int[] kinds = new int[0];

	/**
	 * Grows both arrays by one, in step; a repeated cell is kept and kindAt finds the earlier
	 * entry.
	 */
	void add(int cell, int kind) {
		int n = cells.length;
		int[] c = new int[n + 1];
		int[] k = new int[n + 1];
		System.arraycopy(cells, 0, c, 0, n);
		System.arraycopy(kinds, 0, k, 0, n);
		c[n] = cell;
		k[n] = kind;
		cells = c;
		kinds = k;
	}

	/**
	 * The kind of the object at the cell, or -1.
	 */
	int kindAt(int cell) {
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] == cell) {
				return kinds[i];
			}
		}
		return -1;
	}

	/**
	 * Removes the object at the cell, if there is one.
	 */
	public void removeAt(int index) {
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] == index) {
				// Marks every match -1; the arrays keep their length.
				cells[i] = -1;
			}
		}
	}
}

import javax.microedition.lcdui.Graphics;

public final class Sensors {
	public Sensors(int countA, int countB, MapData map) {
	}

	public void bindPlayer(Player p) {
	}

	public int findNearest(Player p, boolean flag) {
		return 0;
	}

	public int getKind(int index) {
		return 0;
	}

	public boolean hasDelay(int ms) {
		return false;
	}

	public void paint(Graphics g, int camX, int camY) {
	}

	public void refresh(MapData map) {
	}

	public int spawnAt(int kind, int col, int row) {
		return 0;
	}
}

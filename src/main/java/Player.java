import javax.microedition.lcdui.Graphics;

public final class Player {
	public Player(MapData map, boolean bonusLevel) {
	}

	public boolean act(Sensors sensors) {
		return false;
	}

	public void clearPickup() {
	}

	public int consumePending() {
		return 0;
	}

	public void dropChunk() {
	}

	public int getCarried() {
		return 0;
	}

	public int getCol() {
		return 0;
	}

	public int getDirection() {
		return 0;
	}

	public int getPickupValue() {
		return 0;
	}

	public int getRow() {
		return 0;
	}

	public int getState() {
		return 0;
	}

	public int getTileIndex() {
		return 0;
	}

	public int getTileKind() {
		return 0;
	}

	public int getX() {
		return 0;
	}

	public int getY() {
		return 0;
	}

	public boolean hasLoot() {
		return false;
	}

	public boolean isAlert() {
		return false;
	}

	public boolean isAtTarget() {
		return false;
	}

	public boolean isBlockedAhead() {
		return false;
	}

	public boolean isBusy() {
		return false;
	}

	public boolean isClimbing() {
		return false;
	}

	public boolean isLoaded() {
		return false;
	}

	public void paint(Graphics g, int camX, int camY) {
	}

	public void resetCarried() {
	}

	public void setLevel(int level) {
	}

	public void setLocked(boolean locked) {
	}

	public void setSkin(int skin) {
	}

	public void setTarget(int target, Object unused) {
	}

	public void setTile(int col, int row) {
	}

	public void setVisible(boolean visible) {
	}

	public void takeChunks() {
	}

	public int tryUse(int direction, Sensors sensors) {
		return 0;
	}

	public void update(int ms, Object unused, Sensors sensors) {
	}
}

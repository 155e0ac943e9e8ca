import javax.microedition.lcdui.Graphics;

public final class MapData {
	public MapData(int mapId) {
	}

	public int cellCount() {
		return 0;
	}

	public void clearArea(int col, int row, int w, int h) {
	}

	public int consumeEvent() {
		return 0;
	}

	public int countAcross(int col, int row, int length) {
		return 0;
	}

	public int findTarget(boolean flag, int col, int row) {
		return 0;
	}

	public int getCellCount() {
		return 0;
	}

	public int getCollected() {
		return 0;
	}

	public int getFirstColumn() {
		return 0;
	}

	public int getFirstRow() {
		return 0;
	}

	public int getHeight() {
		return 0;
	}

	public int getKind(int index) {
		return 0;
	}

	public ObjectLayer getObjectLayer() {
		return null;
	}

	public int getOffsetX() {
		return 0;
	}

	public int getOffsetY() {
		return 0;
	}

	public int getTile(int index) {
		return 0;
	}

	public FogMap getTileset() {
		return null;
	}

	public int getViewCol() {
		return 0;
	}

	public int getViewRow() {
		return 0;
	}

	public int getWidth() {
		return 0;
	}

	public boolean hasTile(int index, int tile) {
		return false;
	}

	public int height() {
		return 0;
	}

	public boolean isBlocked(int index) {
		return false;
	}

	public boolean isClear(int col, int row) {
		return false;
	}

	public boolean isFilled(int col, int row) {
		return false;
	}

	public boolean isFree(int index) {
		return false;
	}

	public boolean isFreeTile(int index) {
		return false;
	}

	public boolean isOccupied(int index) {
		return false;
	}

	public boolean isOpen(int col, int row) {
		return false;
	}

	public boolean isProtected(int col, int row) {
		return false;
	}

	public boolean isReserved(int index) {
		return false;
	}

	public boolean isSolid(int index) {
		return false;
	}

	public boolean isSolid(int col, int row) {
		return false;
	}

	public void loadTiles(TileCache cache) {
	}

	public void markArea(int col, int row, int w, int h) {
	}

	public void paint(Graphics g, int x, int y) {
	}

	public int pixelHeight() {
		return 0;
	}

	public int pixelWidth() {
		return 0;
	}

	public void placeCharge(int col, int row, int shape, int power, Object unused, Sensors sensors) {
	}

	public void placePlayerStart(Spawn[] spawns, int playerIndex, int offsetX) {
	}

	public void placeTile(int index, int a, int b, boolean c, boolean d) {
	}

	public void playerLine(int index) {
	}

	public void replaceTile(int index, int a, int b) {
	}

	public void resize(int screenW, int screenH) {
	}

	public void setItems(Tile[] tiles) {
	}

	public void setLevelLock(int v) {
	}

	public void setPlayerIndex(int index) {
	}

	public void setPlayerRow(int row) {
	}

	public void setSize(int w, int h) {
	}

	public void setTile(int index, int a, int b) {
	}

	public void setTiles(Tile[] tiles) {
	}

	public void setViewport(int x, int y) {
	}

	public int tileAt(int col, int row) {
		return 0;
	}

	public void update(int ms, Object unused, Sensors sensors) {
	}

	public int width() {
		return 0;
	}
}

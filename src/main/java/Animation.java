import javax.microedition.lcdui.Graphics;

public final class Animation {
	public Animation(Object data) {
	}

	public Animation(Object data, boolean flag) {
	}

	public void advance(int ms) {
	}

	public int currentFrame() {
		return 0;
	}

	public void draw(Graphics g, int x, int y) {
	}

	public void draw(Graphics g, int x, int y, int frame) {
	}

	public void drawFrame(Graphics g, int x, int y, int frame) {
	}

	public int frameCount() {
		return 0;
	}

	public int getAnchorX() {
		return 0;
	}

	public int getAnchorY() {
		return 0;
	}

	public int getDuration() {
		return 0;
	}

	public FrameInfo getFrame(int index) {
		return null;
	}

	public int getFrameCount() {
		return 0;
	}

	public int getHeight() {
		return 0;
	}

	public FrameInfo getPoint(int index) {
		return null;
	}

	public int getWidth() {
		return 0;
	}

	public int getY() {
		return 0;
	}

	public boolean isFinished() {
		return false;
	}

	public void paint(Graphics g, int x, int y) {
	}

	public void paintFrame(Graphics g, int x, int y, int time) {
	}

	public void setFrame(int frame) {
	}

	public void setPlay(int a, int b, boolean c) {
	}

	public void setSequence(int a, int b, boolean c) {
	}

	public void setTime(int time) {
	}

	public int stepCount() {
		return 0;
	}

	public void update(int ms) {
	}
}

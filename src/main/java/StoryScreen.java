public final class StoryScreen {
	public StoryScreen(TextPanel panel) {
	}

	public void dispose() {
	}

	public void enterState(int state) {
	}

	public int update(int ms) {
		return 0;
	}

	public void updateSoftKeys() {
	}
}

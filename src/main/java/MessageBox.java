public final class MessageBox {
	public MessageBox(int width, int height, int a, int lineHeight, int b, int messageId) {
	}

	public int getState() {
		return 0;
	}

	public void update(int ms) {
	}
}

public final class Game extends javax.microedition.midlet.MIDlet {
	public static Game app;

	public static boolean highScoresActive;

	public void destroyApp(boolean unconditional) {
	}

	public String[][] getLevelNames() {
		return null;
	}

	public static void openUrl(String url) {
	}

	protected void startApp() {
	}

	protected void pauseApp() {
	}
}

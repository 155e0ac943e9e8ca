import java.io.DataInputStream;

public final class Platform {
	public static void acknowledgeLaunch() {
	}

	public static void addSoftKey(int command, int position) {
	}

	public static void clearSoftKeys() {
	}

	public static void clearTrialState() {
	}

	public static String format(String pattern, String[] args) {
		return null;
	}

	public static String formatString(String pattern, String[] args) {
		return null;
	}

	public static int getFontHeight() {
		return 0;
	}

	public static String getProperty(int id) {
		return null;
	}

	public static int getScreenHeight() {
		return 0;
	}

	public static int getScreenWidth() {
		return 0;
	}

	public static String getString(int id) {
		return null;
	}

	public static int keyToAction(int keyCode) {
		return 0;
	}

	public static byte[] loadRecord(String name) {
		return null;
	}

	public static DataInputStream openResource(int id) {
		return null;
	}

	public static void refreshSoftKeys() {
	}

	public static void saveRecord(String name, byte[] data) {
	}

	public static void saveRecord(String name, byte[] data, int length) {
	}

	public static int screenHeight() {
		return 0;
	}

	public static int screenWidth() {
		return 0;
	}

	public static void setSoftKeys(int command, int position) {
	}

	public static void showNotice(int command, int textId, Object arg, int flags) {
	}

	public static String text(int id) {
		return null;
	}
}

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Access to the device: screen size, strings, application properties, resources, records and
 * soft keys.
 */
public final class Platform {
	/**
	 * Application property names, by the ids that getProperty takes.
	 */
	private static final String[] PROPERTIES = { "Trial-Link", "Trial-Timeout", "Trial-Launches" };

	private static Hashtable strings;

	/**
	 * Soft key labels set by showNotice, by command id.
	 */
	private static Hashtable notices = new Hashtable();

	/**
	 * The commands on the canvas, and their command ids.
	 */
	private static Vector softKeys = new Vector();
	private static Hashtable commandIds = new Hashtable();

	/**
	 * Set while a launch waits for the trial dialogs.
	 */
	static boolean trialPending;

	public static int screenWidth() {
		// While Game.app is null the size falls back to 240 x 320.
		return Game.app != null ? Game.app.canvas.getWidth() : 240;
	}

	public static int getScreenWidth() {
		return screenWidth();
	}

	public static int screenHeight() {
		return Game.app != null ? Game.app.canvas.getHeight() : 320;
	}

	public static int getScreenHeight() {
		return screenHeight();
	}

	public static int getFontHeight() {
		return Font.getDefaultFont().getHeight();
	}

	/**
	 * The string with the given id, from the lines "id=text" of the strings resource.
	 */
	public static String text(int id) {
		// Loaded once, on first use; if reading fails part way, the lines read so far are all
		// there will be, since strings is no longer null.
		if (strings == null) {
			strings = new Hashtable();
			try {
				InputStreamReader in = new InputStreamReader(Platform.class.getResourceAsStream("/strings.txt"), "UTF-8");
				StringBuffer line = new StringBuffer();
				for (int c = in.read(); ; c = in.read()) {
					// The end of the stream also ends a line, so a last line without a newline is
					// still read.
					if (c == '\n' || c == -1) {
						String s = line.toString();
						int eq = s.indexOf('=');
						// Skips lines with no '=' or an empty id; the text keeps everything after
						// the first '=', spaces included.
						if (eq > 0) {
							strings.put(Integer.valueOf(s.substring(0, eq).trim()), s.substring(eq + 1));
						}
						line.setLength(0);
						if (c == -1) {
							break;
						}
					} else if (c != '\r') {
						// Carriage returns are dropped, so CRLF line ends give the same texts.
						line.append((char) c);
					}
				}
				in.close();
			} catch (IOException e) {
			}
		}
		String s = (String) strings.get(new Integer(id));
		// An unknown id gives an empty string, never null.
		return s != null ? s : "";
	}

	public static String getString(int id) {
		return text(id);
	}

	/**
	 * Fills {0}, {1}, ... of the pattern with the arguments.
	 */
	public static String format(String pattern, String[] args) {
		StringBuffer out = new StringBuffer(pattern);
		for (int i = 0; i < args.length; i++) {
			String key = "{" + i + "}";
			// The search resumes after the inserted argument, so an argument that itself holds the
			// key is not expanded again. "{0} of {1}" with "3", "5" gives "3 of 5".
			for (int at = out.toString().indexOf(key); at >= 0; at = out.toString().indexOf(key, at + args[i].length())) {
				out.delete(at, at + key.length());
				out.insert(at, args[i]);
			}
		}
		return out.toString();
	}

	public static String formatString(String pattern, String[] args) {
		return format(pattern, args);
	}

	/**
	 * The application property 10 (trial link), 11 (trial timeout in seconds) or 12 (launch limit).
	 */
	public static String getProperty(int id) {
		// Ids 10 to 12 index PROPERTIES from 0; any other id throws
		// ArrayIndexOutOfBoundsException. Game.app must be set.
		return Game.app.getAppProperty(PROPERTIES[id - 10]);
	}

	public static DataInputStream openResource(int id) throws IOException {
		InputStream in = Platform.class.getResourceAsStream("/" + id);
		if (in == null) {
			throw new IOException("no resource " + id);
		}
		return new DataInputStream(in);
	}

	/**
	 * The data of the record store with the given name, or null when there is none.
	 */
	public static byte[] loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Only record 1 is read; any failure, a missing store included, gives null.
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveRecord(String name, byte[] data) {
		saveRecord(name, data, data.length);
	}

	public static void saveRecord(String name, byte[] data, int length) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// The first record added to an empty store gets id 1, the one setRecord overwrites
			// afterwards and loadRecord reads.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, length);
			} else {
				store.setRecord(1, data, 0, length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Adds the soft key for a command; its label is string 500 + command unless showNotice set one.
	 * Position 1 is the back key.
	 */
	public static void addSoftKey(int command, int position) {
		Integer id = new Integer(command);
		// Hashtable.contains tests values, which are the command ids, so a command already on the
		// canvas is not added twice.
		if (commandIds.contains(id)) {
			return;
		}
		// The label is fixed here: a later showNotice changes it only once the key is cleared and
		// added again.
		String label = (String) notices.get(id);
		Command key = new Command(label != null ? label : text(500 + command), position == 1 ? Command.BACK : Command.SCREEN, position);
		softKeys.addElement(key);
		commandIds.put(key, id);
		Game.app.canvas.addCommand(key);
	}

	public static void setSoftKeys(int command, int position) {
		addSoftKey(command, position);
	}

	public static void clearSoftKeys() {
		for (int i = 0; i < softKeys.size(); i++) {
			Game.app.canvas.removeCommand((Command) softKeys.elementAt(i));
		}
		softKeys.removeAllElements();
		commandIds.clear();
	}

	/**
	 * Takes the soft keys off the canvas, to be put back by restoreSoftKeys.
	 */
	static Object[] takeSoftKeys() {
		// The pair holds the live Vector and Hashtable; the fields get fresh empty ones so keys
		// added meanwhile stay apart from the kept ones.
		Object[] kept = { softKeys, commandIds };
		for (int i = 0; i < softKeys.size(); i++) {
			Game.app.canvas.removeCommand((Command) softKeys.elementAt(i));
		}
		softKeys = new Vector();
		commandIds = new Hashtable();
		return kept;
	}

	static void restoreSoftKeys(Object[] kept) {
		// Drops any keys added since takeSoftKeys before putting the kept ones back.
		clearSoftKeys();
		softKeys = (Vector) kept[0];
		commandIds = (Hashtable) kept[1];
		for (int i = 0; i < softKeys.size(); i++) {
			Game.app.canvas.addCommand((Command) softKeys.elementAt(i));
		}
	}

	public static void refreshSoftKeys() {
		clearSoftKeys();
	}

	/**
	 * The command on the left (0) or right (1) soft key: left the first that is not a back key,
	 * right the back key, or else the second.
	 */
	static Command softKey(int side) {
		for (int i = 0; i < softKeys.size(); i++) {
			Command key = (Command) softKeys.elementAt(i);
			if ((key.getCommandType() == Command.BACK) == (side == 1)) {
				return key;
			}
		}
		// With no BACK command the right key falls back to the second command, whatever its type;
		// null when there is none.
		return side == 1 && softKeys.size() > 1 ? (Command) softKeys.elementAt(1) : null;
	}

	/**
	 * The command id of a soft key, or -1.
	 */
	static int commandId(Command key) {
		Integer id = (Integer) commandIds.get(key);
		return id != null ? id.intValue() : -1;
	}

	/**
	 * Gives the soft key of a command the text with the given id as its label.
	 */
	public static void showNotice(int command, int textId, Object arg, int flags) {
		notices.put(new Integer(command), text(textId));
	}

	public static void acknowledgeLaunch() {
		trialPending = true;
	}

	public static void clearTrialState() {
		trialPending = false;
	}

	/**
	 * Maps a key to '0'..'9': number keys as they are, the game actions up, left, right, down and
	 * fire to '2', '4', '6', '8' and '5'. Other keys are returned unchanged.
	 */
	public static int keyToAction(int keyCode) {
		// In MIDP, KEY_NUM0..KEY_NUM9 are the codes of '0'..'9', so number keys already are the
		// result.
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			return keyCode;
		}
		int action = 0;
		try {
			// getGameAction throws on an invalid key code; the action then stays 0 and the key
			// code is returned unchanged.
			action = Game.app.canvas.getGameAction(keyCode);
		} catch (Exception e) {
		}
		switch (action) {
		case Canvas.UP:
			return '2';
		case Canvas.LEFT:
			return '4';
		case Canvas.RIGHT:
			return '6';
		case Canvas.DOWN:
			return '8';
		case Canvas.FIRE:
			return '5';
		}
		return keyCode;
	}
}

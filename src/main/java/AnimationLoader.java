import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds the data of animations from the resource animations.txt (format at its top). The art is
 * missing: the file gives only what the code reads, and ids it does not list take its default line.
 */
public final class AnimationLoader {
	/**
	 * Records by id: { int[] {frames, ms per frame, width, height, anchor x, anchor y},
	 * FrameInfo[] rectangles, FrameInfo[] points, FrameInfo box }.
	 */
	private static Hashtable records;
	private static Object[] fallback;

	/**
	 * @param loop how new Animation(data) plays it: true repeats, false plays once
	 */
	public static Object load(int id, boolean loop) {
		// The file is read once, on the first load; a read failure throws a RuntimeException.
		if (records == null) {
			read();
		}
		Object[] r = (Object[]) records.get(new Integer(id));
		if (r == null) {
			r = fallback;
		}
		// A new array on each call, sharing the parsed parts, so one caller's loop flag never
		// reaches another's.
		return new Object[] { r[0], r[1], r[2], r[3], loop ? Boolean.TRUE : Boolean.FALSE };
	}

	public static Object load(int id) {
		return load(id, false);
	}

	public static Object loadData(int id) {
		return load(id);
	}

	private static void read() {
		records = new Hashtable();
		StringBuffer text = new StringBuffer();
		try {
			InputStream in = AnimationLoader.class.getResourceAsStream("/animations.txt");
			// Each byte becomes one char, so the file must be single-byte text.
			for (int c = in.read(); c != -1; c = in.read()) {
				text.append((char) c);
			}
			in.close();
		} catch (Exception e) {
			throw new RuntimeException("cannot read /animations.txt: " + e);
		}
		// Lines that start with a blank continue the record above.
		String all = text.toString();
		StringBuffer record = new StringBuffer();
		int start = 0;
		while (start < all.length()) {
			int end = all.indexOf('\n', start);
			if (end < 0) {
				end = all.length();
			}
			String line = all.substring(start, end);
			start = end + 1;
			if (line.trim().length() == 0 || line.trim().startsWith("#")) {
				continue;
			}
			// A line starting with a non-blank begins a new record, so the one gathered so far is
			// parsed first; the first time the buffer is empty and parse skips it.
			if (line.charAt(0) != ' ' && line.charAt(0) != '\t') {
				parse(record.toString());
				record.setLength(0);
			}
			// The space keeps the last token of one line apart from the first token of the next.
			record.append(line).append(' ');
		}
		parse(record.toString());
	}

	/**
	 * One record: ids (comma separated, * for the default), frames, ms per frame, width, height,
	 * anchor x, anchor y, then optional "r x y w h ..." rectangles and "p x y ..." points.
	 */
	private static void parse(String line) {
		Vector tokens = new Vector();
		int i = 0;
		while (i < line.length()) {
			while (i < line.length() && line.charAt(i) <= ' ') {
				i++;
			}
			int j = i;
			while (j < line.length() && line.charAt(j) > ' ') {
				j++;
			}
			if (j > i) {
				tokens.addElement(line.substring(i, j));
			}
			i = j;
		}
		if (tokens.size() == 0) {
			return;
		}
		int[] head = new int[6];
		for (i = 0; i < 6; i++) {
			// Token 0 is the id list, so the six header numbers are tokens 1 to 6 and the extras
			// start at 7.
			head[i] = Integer.parseInt((String) tokens.elementAt(i + 1));
		}
		Vector rects = new Vector();
		Vector points = new Vector();
		Vector list = null;
		for (i = 7; i < tokens.size(); i++) {
			String t = (String) tokens.elementAt(i);
			if (t.equals("r")) {
				list = rects;
			} else if (t.equals("p")) {
				list = points;
			} else {
				list.addElement(Integer.valueOf(t));
			}
		}
		FrameInfo box = new FrameInfo();
		// The box is measured from the anchor, so its corner is the negated anchor.
		box.x = -head[4];
		box.y = -head[5];
		box.width = head[2];
		box.height = head[3];
		Object[] r = new Object[] { head, frames(rects, 4), frames(points, 2), box };
		String ids = (String) tokens.elementAt(0) + ",";
		// The comma added above lets every id, the last included, end at a comma: "3,5," gives 3
		// and then 5.
		for (i = 0; i < ids.length(); i = ids.indexOf(',', i) + 1) {
			String id = ids.substring(i, ids.indexOf(',', i));
			if (id.equals("*")) {
				fallback = r;
			} else {
				records.put(Integer.valueOf(id), r);
			}
		}
	}

	/**
	 * Groups the numbers n at a time into rectangles (x, y, width, height) or points (x, y).
	 */
	private static FrameInfo[] frames(Vector numbers, int n) {
		// Numbers left over after the last whole group are dropped: 7 numbers make one rectangle.
		FrameInfo[] f = new FrameInfo[numbers.size() / n];
		for (int i = 0; i < f.length; i++) {
			f[i] = new FrameInfo();
			f[i].x = ((Integer) numbers.elementAt(i * n)).intValue();
			f[i].y = ((Integer) numbers.elementAt(i * n + 1)).intValue();
			if (n == 4) {
				f[i].width = ((Integer) numbers.elementAt(i * n + 2)).intValue();
				f[i].height = ((Integer) numbers.elementAt(i * n + 3)).intValue();
			}
		}
		return f;
	}
}

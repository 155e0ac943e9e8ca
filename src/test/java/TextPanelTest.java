/*
 * Checks that TextFont.wrap breaks text at each literal backslash-n pair, leaving an empty line
 * between two in a row, and at spaces when too narrow.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

public class TextPanelTest {
	@Before
	public void launch() throws Exception {
		Host.toMenu();
	}

	@Test
	public void wrapsAtSpacesAndBackslashN() {
		TextFont f = new TextFont(Font.getDefaultFont(), 0);
		assertArrayEquals(new String[] { "ab cd", "", "ef" }, f.wrap("ab cd\\n\\nef", 1000));
		// A width one pixel short of "ab cd" forces a break at its space.
		assertArrayEquals(new String[] { "ab", "cd", "", "ef" }, f.wrap("ab cd\\n\\nef", f.stringWidth("ab cd") - 1));
	}
}

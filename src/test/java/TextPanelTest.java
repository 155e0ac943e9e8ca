import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
		assertArrayEquals(new String[] { "ab", "cd", "", "ef" }, f.wrap("ab cd\\n\\nef", f.stringWidth("ab cd") - 1));
	}

	@Test
	public void worldMapMessagesCloseOneAfterAnotherByKey() {
		TextPanel panel = new TextPanel();
		panel.load();
		panel.reset();
		panel.addMessage("one", 0);
		panel.addMessage("two", 9);
		assertTrue(panel.isBlocking());
		assertEquals(0, panel.update(40));
		panel.handleKey(-1, 0);
		assertEquals(0, panel.update(60000)); // waits for a key
		panel.handleKey(-1, 0x10); // fire
		assertEquals(0, panel.update(40));
		panel.handleKey(1, 0); // the soft key
		assertFalse(panel.isBlocking());
		assertFalse(panel.isDone()); // until update has reported the end
		assertEquals(2, panel.update(40));
		assertTrue(panel.isDone());
	}

	@Test
	public void storyPagesCloseByThemselves() {
		TextPanel panel = new TextPanel();
		panel.load();
		panel.reset();
		StoryScreen story = new StoryScreen(panel);
		for (int j = 0; j < 3; j++) {
			story.enterState(j);
		}
		assertFalse(panel.isBlocking());
		assertEquals(0, story.update(TextPanel.NOTICE_MS));
		assertEquals(0, story.update(TextPanel.NOTICE_MS));
		assertEquals(2, story.update(TextPanel.NOTICE_MS));
		story.dispose();
	}

	@Test
	public void mapNoticeClosesAfterItsTime() {
		MessageBox box = new MessageBox(192, 160, 1, 26, -1, 360);
		box.update(MessageBox.SHOW_MS - 1);
		assertEquals(1, box.getState());
		box.update(1);
		assertEquals(0, box.getState());
	}
}

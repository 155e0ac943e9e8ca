import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class DialogTest {
	@Before
	public void launch() throws Exception {
		Host.toMenu();
	}

	@Test
	public void menuMovesOverTextItemsAndReportsChoicesAndCommands() {
		Dialog d = new Dialog();
		d.setLayout(0, 3, 0);
		d.addItem(0, 0, "play", null, 10);
		d.addItem(1, 1, "a note", null, -1);
		d.addItem(2, 0, "exit", null, 12);
		d.addButton(0, 0);
		d.addButton(5, 1);
		d.show();
		// Down skips the text item, so one press goes from play to exit.
		d.onKey(Canvas.KEY_NUM8, 0);
		d.onKey(Canvas.KEY_NUM5, 0);
		// poll gives {1, command} for a chosen item and {0, id} for a button.
		assertArrayEquals(new int[] { 1, 12 }, d.poll(40));
		// Each choice is reported only once.
		assertNull(d.poll(40));
		d.onKey(Canvas.KEY_NUM8, 0); // wraps to the top
		d.onKey(0, 3); // command 0 selects
		assertArrayEquals(new int[] { 1, 10 }, d.poll(40));
		// Action 3 sends a soft-key command. Id 5 matches a button of this dialog.
		d.onKey(5, 3);
		assertArrayEquals(new int[] { 0, 5 }, d.poll(40));
		d.onKey(24, 3); // not a button of this dialog
		assertNull(d.poll(40));
	}

	@Test
	public void messagesWaitForAKeyInTurnAndNoticesTimeOut() {
		Dialog d = new Dialog();
		d.initialize();
		d.show("first", 8);
		d.show("second", 2);
		assertTrue(d.isVisible());
		// Style 8 waits for a key. Style 2 is a notice that times out after NOTICE_MS.
		d.handleKeys(-1, 16); // fire too soon after showing: ignored
		d.tick(Dialog.MIN_SHOW_MS);
		d.tick(Dialog.NOTICE_MS);
		assertFalse(d.isFinished()); // style 8 does not time out
		d.handleKeys(9, 0); // a soft key closes the message on the next tick
		d.tick(40);
		assertFalse(d.isFinished());
		// The second message shows only after the first closes, until its NOTICE_MS have run.
		d.tick(Dialog.NOTICE_MS - 40);
		assertTrue(d.isVisible());
		d.tick(40);
		assertTrue(d.isFinished());
		assertEquals(0, d.getAlpha());
	}
}

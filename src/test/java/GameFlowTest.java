import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The start, the trial dialogs of Game.jad (link, 600 s timeout, 5 launches), the main menu and
 * the high scores, driven through Game.
 */
public class GameFlowTest {
	/** The text of a dialog's first item. */
	private static String text(Dialog dialog) throws Exception {
		java.lang.reflect.Field items = Dialog.class.getDeclaredField("items");
		items.setAccessible(true);
		// Each item is an Object[] whose index 1 is its text.
		return (String) ((Object[]) ((java.util.Vector) items.get(dialog)).elementAt(0))[1];
	}

	@Test
	public void startAndResumeShowTrialThenMenu() throws Exception {
		Game game = Host.launch();
		Host.pass();
		game.pauseApp();
		// Pausing and starting again must still end on the trial dialog, not skip it.
		game.startApp();
		Host.stop();
		Host.run(80);
		assertEquals(Game.TRIAL, game.screen);
		assertEquals(0, game.nagger.state);
		Host.command(1); // the dialog's button as a soft key
		Host.run(80);
		assertEquals(Game.MENU, game.screen);
	}

	@Test
	public void launchesAreCountedAndLimited() throws Exception {
		Game game = Host.launch();
		// The dialog counts the launches left, down from 5. Each pass and relaunch in the same
		// record stores uses one.
		for (int left = 5; left > 0; left--) {
			assertEquals(0, game.nagger.state);
			String count = Platform.formatString(Platform.getString(412), new String[] { "" + left });
			assertTrue(text(game.nagger.currentDialog).endsWith(count));
			Host.pass();
			game = Host.relaunch();
		}
		// Past the limit of Game.jad (5) only the link and exit are offered.
		assertEquals(1, game.nagger.state);
		// In state 1, command 1 stays on the trial dialog and command 6 exits.
		Host.command(1);
		Host.run(80);
		assertEquals(Game.TRIAL, game.screen);
		Host.command(6);
		Host.run(80);
		assertTrue(Host.closed());
	}

	/**
	 * Plays in a level until the timeout of Game.jad, 600 s from the trial dialog, brings the third
	 * trial dialog; the level is paused behind it.
	 */
	private static Game playToTimeout() throws Exception {
		LevelPlayTest.play(1);
		Game game = Game.app;
		int t = 0;
		// Frames of 40 ms up to 600 s. The loop stops as soon as the trial dialog takes over.
		for (; t < 600000 && game.screen == Game.LEVEL; t += 40) {
			Host.run(40);
		}
		// The dialog must not come much before 600 s.
		assertTrue(t > 590000);
		assertEquals(Game.TRIAL, game.screen);
		assertTrue(game.level.paused);
		// One more frame moves the nagger to state 2.
		Host.run(40);
		assertEquals(2, game.nagger.state);
		return game;
	}

	@Test
	public void timeoutBringsThirdDialogAndBack() throws Exception {
		Game game = playToTimeout();
		Host.command(5);
		Host.run(80);
		assertEquals(Game.LEVEL, game.screen);
		assertEquals(1, Platform.commandId(Platform.softKey(0))); // the pause panel's OK is back
		Host.command(1);
		Host.run(80);
		assertFalse(game.level.paused);
		// Another 500 s of play brings no further dialog.
		Host.run(500000);
		assertEquals(Game.LEVEL, game.screen);
	}

	@Test
	public void linkIsRequestedAndCloses() throws Exception {
		Game game = playToTimeout();
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		final String[] requested = new String[1];
		// A proxy of the emulator records platformRequest and answers false, passing every other
		// call through to the real one.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class<?>[] { MicroEmulator.class }, (proxy, method, args) -> {
					if (method.getName().equals("platformRequest")) {
						requested[0] = (String) args[0];
						return false;
					}
					return method.invoke(host, args);
				}));
		try {
			Host.press('5'); // fire chooses the left button, the link
			Host.run(80);
		} finally {
			// The real emulator is put back even if the press throws, so later tests use it.
			MIDletBridge.setMicroEmulator(host);
		}
		assertEquals("http://localhost:8080/buy", requested[0]); // the link of Game.jad
		assertTrue(game.nagger.finished);
		assertTrue(Host.closed());
	}

	@Test
	public void scoresSurviveRestartInOrderAndBack() throws Exception {
		Host.toMenu();
		new HighScoreMenu().addScore(0, new int[] { 3000 });
		new HighScoreMenu().addScore(0, new int[] { 9000 });
		// 5000 ranks second, between 9000 and 3000.
		assertEquals(2, new HighScoreMenu().addScore(0, new int[] { 5000 }));
		Game game = Host.relaunch();
		Host.pass();
		Host.press('8');
		Host.press('5');
		Host.run(80);
		assertEquals(Game.SCORES, game.screen);
		// Five places, with empty ones shown as 0 and thousands separated by commas.
		assertEquals("1. 9,000 \\n2. 5,000 \\n3. 3,000 \\n4. 0 \\n5. 0 ", text(game.highScores.current));
		Host.command(5);
		Host.run(80);
		assertEquals(Game.MENU, game.screen);
	}

	@Test
	public void menuExitCloses() throws Exception {
		Host.toMenu();
		Host.press('8');
		// Two downs from play reach exit.
		Host.press('8');
		Host.press('5');
		assertTrue(Host.closed());
	}
}

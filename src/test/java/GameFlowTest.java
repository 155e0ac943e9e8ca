import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The start, the trial dialogs, the main menu and the high scores, driven through Game.
 */
public class GameFlowTest {
	private Game game;

	@Before
	public void start() throws Exception {
		game = Host.boot();
		Platform.saveRecord("pc", new byte[] { 0 });
		game.nagger = new TrialNagger();
	}

	private void toMenu() {
		game.showMenu();
		Host.run(80);
	}

	@Test
	public void startShowsTrialThenMenu() throws Exception {
		game.screen = Game.TRIAL;
		Host.run(80);
		assertNotNull(game.nagger.currentDialog);
		assertEquals(Game.TRIAL, game.screen);
		Host.command(1);
		Host.run(80);
		assertEquals(Game.MENU, game.screen);
	}

	@Test
	public void launchesAreCountedAndLimited() throws Exception {
		assertEquals(1, Platform.loadRecord("pc")[0]);
		TrialNagger nagger = new TrialNagger();
		while (nagger.state == 0) {
			nagger = new TrialNagger();
		}
		// Past the limit of Game.jad (5) only the link and exit are offered.
		assertTrue(Platform.loadRecord("pc")[0] > 5);
		game.nagger = nagger;
		game.screen = Game.TRIAL;
		Host.run(80);
		Host.command(1);
		Host.run(80);
		assertEquals(Game.TRIAL, game.screen);
		Host.command(6);
		Host.run(80);
		assertTrue(Host.closed());
	}

	@Test
	public void linkOpensAndCloses() throws Exception {
		game.nagger.handleCommand(4);
		game.screen = Game.TRIAL;
		Host.run(80);
		Host.command(24);
		Host.run(80);
		assertTrue(game.nagger.finished);
		assertTrue(Host.closed());
	}

	@Test
	public void timeoutBringsThirdDialogAndBack() throws Exception {
		toMenu();
		Host.press('5');
		Host.run(200);
		assertEquals(Game.MAP, game.screen);
		game.nagger.timeoutMs = 400;
		Host.run(480);
		assertEquals(Game.TRIAL, game.screen);
		assertEquals(2, game.nagger.state);
		Host.command(5);
		Host.run(80);
		game.nagger.timeoutMs = 0;
		assertEquals(Game.MAP, game.screen);
	}

	@Test
	public void resumeShowsTrialAgain() throws Exception {
		toMenu();
		game.pauseApp();
		game.startApp();
		Host.stop();
		Host.run(80);
		assertEquals(Game.TRIAL, game.screen);
		Host.command(1);
		Host.run(80);
		assertEquals(Game.MENU, game.screen);
	}

	@Test
	public void menuOpensScoresAndBack() throws Exception {
		toMenu();
		Host.press('8');
		Host.press('5');
		Host.run(80);
		assertEquals(Game.SCORES, game.screen);
		Host.command(5);
		Host.run(80);
		assertEquals(Game.MENU, game.screen);
	}

	@Test
	public void menuExitCloses() throws Exception {
		toMenu();
		Host.press('8');
		Host.press('8');
		Host.press('5');
		assertTrue(Host.closed());
	}

	@Test
	public void scoresSurviveRestartInOrder() throws Exception {
		Platform.saveRecord("hs", new byte[0]);
		new HighScoreMenu().addScore(0, new int[] { 3000 });
		new HighScoreMenu().addScore(0, new int[] { 9000 });
		assertEquals(2, new HighScoreMenu().addScore(0, new int[] { 5000 }));
		HighScoreMenu table = new HighScoreMenu();
		assertEquals(9000, HighScoreMenu.scores[0][0][0]);
		assertEquals(5000, HighScoreMenu.scores[0][1][0]);
		assertEquals(3000, HighScoreMenu.scores[0][2][0]);
		table.onInput(0);
		table.update(40);
		java.lang.reflect.Field items = Dialog.class.getDeclaredField("items");
		items.setAccessible(true);
		String rows = (String) ((Object[]) ((java.util.Vector) items.get(table.current)).elementAt(0))[1];
		assertEquals("1. 9,000 \\n2. 5,000 \\n3. 3,000 \\n4. 0 \\n5. 0 ", rows);
	}
}

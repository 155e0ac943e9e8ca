import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The world map (GameScreen2) as Game drives it: first game, moving, entering, coming back from a
 * level, quitting and resuming, the ending; then the rules of opening tiles.
 */
public class MapFlowTest {
	private Game game;
	private byte[] savedGame, savedScores;
	private int timeout;

	@Before
	public void freshGame() throws Exception {
		game = Host.boot();
		game.showMenu();
		savedGame = Platform.loadRecord(GameState.RECORD);
		savedScores = Platform.loadRecord("hs");
		put(GameState.RECORD, null);
		put("hs", null);
		timeout = game.nagger.timeoutMs;
		game.nagger.timeoutMs = 0;
		GameState.newGame();
		game.map = null;
	}

	@After
	public void restore() throws Exception {
		put(GameState.RECORD, savedGame);
		put("hs", savedScores);
		HighScoreMenu.scores = null;
		GameState.load();
		game.nagger.timeoutMs = timeout;
		game.showMenu();
		game.map = null;
	}

	private static void put(String name, byte[] data) throws Exception {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
		if (data != null) {
			Platform.saveRecord(name, data);
		}
	}

	/**
	 * A game past the intro: tiles 0 to 2 open, the map shown and settled on the current tile.
	 */
	private void mapAt(int tile) {
		for (int i = 0; i < 3; i++) {
			if (GameState.tileStates[i] == 3) {
				GameState.tileStates[i] = 0;
			}
		}
		GameState.introShown = true;
		GameState.currentTile = (byte) tile;
		game.showMap();
		Host.run(400);
	}

	private int centre(int tile) {
		int x = game.map.mapAnimation.getPoint(tile).x - 120;
		return Math.max(0, Math.min(x, game.map.mapAnimation.getWidth() - 240));
	}

	private void step(int key, int tile) {
		Host.press(key);
		Host.run(400);
		assertEquals(tile, GameState.currentTile);
		assertEquals(centre(tile), game.map.scrollX);
		assertNotNull(game.map.tileNames[tile]);
	}

	/**
	 * What GameScreen writes on a level's results (state 7), saved by Game's next frame; then
	 * the level returns 2 and Game shows the map again.
	 */
	private void result(int tile, int rank, int score) {
		GameState.bestScores[tile] = score;
		GameState.bestRanks[tile] = (byte) rank;
		GameState.levelFlags[tile] = 1;
		GameState.saveNeeded = true;
		Host.run(40);
		game.showMap();
		Host.run(6000);
	}

	private static int notice(MessageBox box) throws Exception {
		java.lang.reflect.Field id = MessageBox.class.getDeclaredField("messageId");
		id.setAccessible(true);
		return id.getInt(box);
	}

	@Test
	public void firstGamePlaysStoryAndPanThenWaitsOnTileZero() {
		game.showMap();
		Host.run(TextPanel.NOTICE_MS * 3 + 80);
		assertEquals(2, GameScreen2.activeState);
		assertEquals(760, game.map.scrollX, 20);
		Host.run(3000);
		assertTrue(GameState.introShown);
		Host.run(3400);
		assertEquals(0, GameScreen2.activeState);
		for (int i = 0; i < 3; i++) {
			assertEquals(0, GameState.tileStates[i]);
		}
		for (int i = 0; i < 3; i++) {
			assertTrue(game.map.textPanel.isBlocking());
			Host.press('5');
		}
		assertFalse(game.map.textPanel.isBlocking());
		assertEquals(0, GameState.currentTile);
		assertEquals(Game.MAP, game.screen);
		assertEquals(32, Platform.commandId(Platform.softKey(0)));
	}

	@Test
	public void walkingReachesEveryTileAndLink() {
		mapAt(0);
		assertEquals("Score: 0", game.map.statusText);
		for (int tile = 0; tile < 28; tile++) {
			for (int i = 0; i < GameData.tileLinks.length; i += 2) {
				if (GameData.tileLinks[i] == tile) {
					int other = GameData.tileLinks[i + 1];
					boolean up = game.map.mapAnimation.getPoint(other).y < game.map.mapAnimation.getPoint(tile).y;
					step(up ? '2' : '8', other);
					step(up ? '8' : '2', tile);
				}
			}
			step('6', tile < 27 ? tile + 1 : 39);
		}
		step('6', 39);
		step('4', 27);
		step('4', 26);
	}

	@Test
	public void closedTilesShowNoticeOpenTileEntersLevel() throws Exception {
		int[] notices = { 3, 360, 28, 362, 39, 363 };
		for (int i = 0; i < notices.length; i += 2) {
			mapAt(notices[i]);
			Host.press('5');
			assertEquals(notices[i + 1], notice(game.map.popup));
			Host.run(MessageBox.SHOW_MS + 80);
			assertNull(game.map.popup);
			assertEquals(46, Platform.commandId(Platform.softKey(0)));
			Host.command(46);
			assertNotNull(game.map.popup);
			assertEquals(Game.MAP, game.screen);
			Host.run(MessageBox.SHOW_MS + 80);
		}
		mapAt(2);
		Host.command(32);
		assertEquals(Game.LEVEL, game.screen);
		assertEquals(2, GameState.currentTile);
	}

	@Test
	public void levelResultOwnsTileCountsUpOpensNextAndScores() {
		mapAt(2);
		Host.press('5');
		assertEquals(Game.LEVEL, game.screen);
		result(2, 2, 9000);
		assertEquals(Game.MAP, game.screen);
		assertEquals(1, GameState.tileStates[2]);
		assertEquals(2, GameState.progress);
		assertEquals(0, GameState.tileStates[3]);
		assertEquals(0, GameState.tileStates[4]);
		assertEquals(2, GameState.tileStates[5]);
		// The cursor moves on to the first mine opened.
		assertEquals(3, GameState.currentTile);
		assertEquals("Score: 9,000", game.map.statusText);
		assertEquals(9000, HighScoreMenu.scores[0][0][0]);
		step('4', 2);
		assertEquals(0, HighScoreMenu.scores[0][1][0]);
	}

	@Test
	public void quitGoesToMenuAndRestartResumes() {
		mapAt(1);
		GameState.tileStates[5] = 1;
		assertEquals(13, Platform.commandId(Platform.softKey(1)));
		Host.command(13);
		assertEquals(Game.MENU, game.screen);
		int[] states = (int[]) GameState.tileStates.clone();
		GameState.save();
		GameState.newGame();
		GameState.load();
		game.map = null;
		Host.press('5');
		assertEquals(Game.MAP, game.screen);
		Host.run(400);
		assertEquals(1, GameState.currentTile);
		assertArrayEquals(states, GameState.tileStates);
		assertEquals(0, GameScreen2.activeState);
	}

	@Test
	public void lastMineOwnedPlaysEndingAndReturnsToMenu() {
		for (int i = 0; i < 28; i++) {
			GameState.tileStates[i] = 1;
			GameState.tileGoals[i] = GameState.bestRanks[i] = 1;
		}
		GameState.tileStates[0] = GameState.tileStates[1] = 0;
		GameState.tileStates[39] = 0;
		mapAt(39);
		result(39, 1, 5000);
		assertEquals(6, GameScreen2.activeState);
		assertTrue(GameState.finished);
		for (int i = 0; i < GameData.endingMessages.length; i += 2) {
			assertTrue(game.map.textPanel.isBlocking());
			Host.press('5');
		}
		Host.run(600);
		assertEquals(Game.MENU, game.screen);
	}

	@Test
	public void owningMinesOpensNextPairAndSideShafts() {
		mapAt(2);
		for (int tile = 2; tile < 28; tile++) {
			GameState.currentTile = (byte) tile;
			result(tile, 1, 100);
			int open = tile == 2 ? 5 : tile % 2 == 0 ? tile + 3 : tile + 2;
			for (int i = 3; i < 28; i++) {
				assertEquals("tile " + i + " after " + tile, i <= tile ? 1 : i < Math.min(open, 28) ? 0 : 2, GameState.tileStates[i]);
			}
		}
		for (int i = 1; i < GameData.tileLinks.length; i += 2) {
			assertEquals(0, GameState.tileStates[GameData.tileLinks[i]]);
		}
		assertFalse(GameState.finished);
		assertEquals(4, GameState.tileStates[39]);
	}
}

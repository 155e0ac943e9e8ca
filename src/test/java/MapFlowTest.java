import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The world map (GameScreen2) as Game drives it: first game, moving, entering, the results of a
 * level, quitting and resuming, the ending; then the rules of opening tiles.
 */
public class MapFlowTest {
	private Game game;

	/**
	 * A game past the intro: tiles 0 to 2 open, the map shown and settled on the current tile.
	 */
	private void mapAt(int tile) throws Exception {
		game = Host.toTile(tile);
	}

	/**
	 * Centres the tile on the 240-pixel screen, clamped to the map: a tile at x = 100 gives 0, not
	 * -20.
	 */
	private int centre(int tile) {
		int x = game.map.mapAnimation.getPoint(tile).x - 120;
		return Math.max(0, Math.min(x, game.map.mapAnimation.getWidth() - 240));
	}

	/**
	 * 400 ms lets the pan finish before the scroll is checked.
	 */
	private void step(int key, int tile) {
		Host.press(key);
		Host.run(400);
		assertEquals(tile, GameState.currentTile);
		assertEquals(centre(tile), game.map.scrollX);
		assertNotNull(game.map.tileNames[tile]);
	}

	/**
	 * What GameScreen writes on a level's results (state 7), saved by Game's next frame.
	 */
	private static void result(int tile, int rank, int score) {
		GameState.bestScores[tile] = score;
		GameState.bestRanks[tile] = (byte) rank;
		GameState.levelFlags[tile] = 1;
		GameState.saveNeeded = true;
		Host.run(40);
	}

	/**
	 * Quits the map to the menu and plays again: the map resumes and takes the tiles' new states.
	 */
	private void resume() {
		// Soft key 1 carries command 13, quit to the menu.
		assertEquals(13, Platform.commandId(Platform.softKey(1)));
		Host.command(13);
		assertEquals(Game.MENU, game.screen);
		Host.play();
		// 5600 ms for the map to resume and settle on its tile.
		Host.run(5600);
	}

	private static int notice(MessageBox box) throws Exception {
		// messageId is private, so it is read by reflection.
		java.lang.reflect.Field id = MessageBox.class.getDeclaredField("messageId");
		id.setAccessible(true);
		return id.getInt(box);
	}

	@Test
	public void firstGamePlaysStoryAndPanThenWaitsOnTileZero() throws Exception {
		game = Host.toMenu();
		// A new game: the first three mines to be opened, the rest closed, the side shafts hidden.
		for (int i = 0; i < 40; i++) {
			// 3 is to be opened, 2 closed, 4 hidden; after the intro the first three become 0.
			assertEquals("tile " + i, i < 3 ? 3 : i < 28 ? 2 : 4, GameState.tileStates[i]);
			assertEquals(0, GameState.tileGoals[i]);
		}
		assertEquals(0, GameState.getScore());
		assertEquals("Next gold target: 5", Platform.format(GameState.hudMessages[0], new String[] { "5" }));
		Host.press('5');
		Host.run(TextPanel.NOTICE_MS * 3 + 40);
		assertEquals(2, GameScreen2.activeState);
		// Allows 20 pixels either side while the pan is under way.
		assertEquals(760, game.map.scrollX, 20);
		Host.run(3000);
		assertTrue(GameState.introShown);
		Host.run(3400);
		assertEquals(0, GameScreen2.activeState);
		for (int i = 0; i < 3; i++) {
			assertEquals(0, GameState.tileStates[i]);
		}
		Host.run(20000); // the messages wait for a key
		for (int i = 0; i < 3; i++) {
			assertTrue(game.map.textPanel.isBlocking());
			if (i < 2) {
				Host.press('5');
			} else {
				Host.command(32); // a soft key closes the last, and does nothing else
			}
		}
		assertFalse(game.map.textPanel.isBlocking());
		assertEquals(0, GameState.currentTile);
		assertEquals(Game.MAP, game.screen);
		assertEquals(32, Platform.commandId(Platform.softKey(0)));
	}

	@Test
	public void walkingReachesEveryTileAndLink() throws Exception {
		mapAt(0);
		assertEquals("Score: 0", game.map.statusText);
		for (int tile = 0; tile < 28; tile++) {
			for (int i = 0; i < GameData.tileLinks.length; i += 2) {
				if (GameData.tileLinks[i] == tile) {
					int other = GameData.tileLinks[i + 1];
					// A smaller y is higher on screen, so the link is reached with '2'.
					boolean up = game.map.mapAnimation.getPoint(other).y < game.map.mapAnimation.getPoint(tile).y;
					step(up ? '2' : '8', other);
					step(up ? '8' : '2', tile);
				}
			}
			// '6' goes on to the next tile, and from 27 to the last mine, 39.
			step('6', tile < 27 ? tile + 1 : 39);
		}
		step('6', 39);
		step('4', 27);
		step('4', 26);
	}

	@Test
	public void closedTilesShowNoticeOpenTileEntersLevelOnBriefingThenPlay() throws Exception {
		// Pairs of a closed tile and the notice it shows.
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
		}
		mapAt(2);
		Host.command(32);
		assertEquals(Game.LEVEL, game.screen);
		assertEquals(2, GameState.currentTile);
		Host.run(200);
		GameScreen level = game.level;
		assertEquals(5, level.getState());
		Host.press('5');
		// The tips of play close with fire or with a soft key, which then does nothing else.
		for (int i = 0; i < 20 && (level.getState() != 1 || level.isMessageShowing()); i++) {
			Host.run(400);
			if (level.getState() != 1) {
				Host.press('5');
			} else if (level.isMessageShowing()) {
				Host.command(9);
			}
		}
		assertEquals(1, level.getState());
		Host.run(200);
		assertFalse(level.paused);
		// Once the tips are closed, play has its pause soft key.
		assertEquals(9, Platform.commandId(Platform.softKey(0)));
	}

	@Test
	public void levelResultsOwnTilesOpenTheNextAndScore() throws Exception {
		mapAt(2);
		// A first result of two gold targets in level 2: saved, the tile is owned.
		result(2, 2, 9000);
		assertEquals(1, GameState.tileStates[2]);
		assertEquals(2, GameState.tileGoals[2]);
		assertEquals(0, GameState.progress);
		assertEquals(9000, GameState.getScore());
		// The map counts the goal up, opens tiles 3 and 4 and moves on to the first.
		resume();
		assertEquals(2, GameState.progress);
		assertEquals(0, GameState.tileStates[3]);
		assertEquals(0, GameState.tileStates[4]);
		assertEquals(2, GameState.tileStates[5]);
		assertEquals(3, GameState.currentTile);
		assertEquals("Score: 9,000", game.map.statusText);
		assertEquals(9000, HighScoreMenu.scores[0][0][0]);
		step('4', 2);
		assertEquals(0, HighScoreMenu.scores[0][1][0]);
		// Owning each mine opens the next pair, and the side shafts on the way.
		for (int tile = 3; tile < 28; tile++) {
			GameState.currentTile = (byte) tile;
			result(tile, 1, 100);
			resume();
			// Owning an even tile opens the next two, an odd one the next: after 4, tiles 5 and 6;
			// after 5, tile 6.
			int open = tile % 2 == 0 ? tile + 3 : tile + 2;
			for (int i = 3; i < 28; i++) {
				// Capped at 28, since tiles from 28 on are the side shafts and the last mine.
				assertEquals("tile " + i + " after " + tile, i <= tile ? 1 : i < Math.min(open, 28) ? 0 : 2, GameState.tileStates[i]);
			}
		}
		for (int i = 1; i < GameData.tileLinks.length; i += 2) {
			assertEquals(0, GameState.tileStates[GameData.tileLinks[i]]);
		}
		assertFalse(GameState.finished);
		// The last mine opens with all relics.
		assertEquals(4, GameState.tileStates[39]);
		// Flag 3 on the last mine's slot is what opens it.
		GameState.levelFlags[39] = 3;
		GameState.saveNeeded = true;
		Host.run(40);
		assertEquals(3, GameState.tileStates[39]);
	}

	@Test
	public void quitGoesToMenuAndRestartResumesTheSavedGame() throws Exception {
		mapAt(1);
		GameState.progress = 2;
		GameState.tileStates[5] = 1;
		GameState.tileGoals[5] = 2;
		GameState.bestScores[3] = 1234;
		// Slot 40 lies past the 40 tiles but still counts in the total score.
		GameState.bestScores[40] = 100;
		GameState.bestRanks[3] = 2;
		GameState.rewardsClaimed[1] = 1;
		GameState.bestCoins = 500;
		GameState.finished = GameState.shopHintShown = true;
		GameState.saveNeeded = true;
		assertEquals(13, Platform.commandId(Platform.softKey(1)));
		Host.command(13);
		assertEquals(Game.MENU, game.screen);
		int[] states = GameState.tileStates.clone();
		game = Host.relaunch();
		assertEquals(1, GameState.currentTile);
		assertEquals(2, GameState.progress);
		assertArrayEquals(states, GameState.tileStates);
		assertEquals(2, GameState.tileGoals[5]);
		assertEquals(2, GameState.bestRanks[3]);
		assertEquals(1, GameState.rewardsFound);
		assertEquals(1, GameState.artifactCount);
		assertTrue(GameState.finished && GameState.introShown && GameState.shopHintShown);
		// Not set before the quit, so it stays false after the reload.
		assertFalse(GameState.scanHintShown);
		assertEquals(1234, GameState.baseScore);
		// Best scores, the extra slot and the best coins add up: 1234 + 100 + 500.
		assertEquals(1234 + 100 + 500, GameState.getScore());
		Host.pass();
		Host.play();
		assertEquals(1, GameState.currentTile);
		assertArrayEquals(states, GameState.tileStates);
		assertEquals(0, GameScreen2.activeState);
	}

	@Test
	public void lastMineOwnedPlaysEndingAndReturnsToMenu() throws Exception {
		game = Host.toMenu();
		for (int i = 0; i < 28; i++) {
			GameState.tileStates[i] = 1;
			GameState.tileGoals[i] = GameState.bestRanks[i] = 1;
		}
		// Tiles 0 and 1 are left open but not owned.
		GameState.tileStates[0] = GameState.tileStates[1] = 0;
		GameState.tileStates[39] = 0;
		Host.pastIntro(39);
		Host.play();
		result(39, 1, 5000);
		resume();
		assertEquals(6, GameScreen2.activeState);
		assertTrue(GameState.finished);
		// The ending messages come in pairs, one press per pair.
		for (int i = 0; i < GameData.endingMessages.length; i += 2) {
			assertTrue(game.map.textPanel.isBlocking());
			Host.press('5');
		}
		Host.run(600);
		assertEquals(Game.MENU, game.screen);
	}
}

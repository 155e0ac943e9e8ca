import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The saved game: a new game's world map, save and load, the total score, and how a level's
 * results reach the world map.
 */
public class GameStateTest {
	@Before
	public void freshGame() throws Exception {
		Host.boot();
		try {
			RecordStore.deleteRecordStore(GameState.RECORD);
		} catch (Exception e) {
		}
		GameState.load();
	}

	@Test
	public void newGameOpensTheFirstThreeMines() {
		for (int i = 0; i < 40; i++) {
			int expected = i < 3 ? 3 : i < 28 ? 2 : 4;
			assertEquals("tile " + i, expected, GameState.tileStates[i]);
			assertEquals(0, GameState.tileGoals[i]);
		}
		assertEquals(0, GameState.currentTile);
		assertEquals(0, GameState.getScore());
		assertEquals(GameData.levelFiles.length, GameState.bestScores.length);
		assertEquals("Next gold target: 5", Platform.format(GameState.hudMessages[0], new String[] { "5" }));
	}

	@Test
	public void saveAndLoadRoundTrip() {
		GameState.currentTile = 5;
		GameState.progress = 2;
		GameState.tileStates[5] = 1;
		GameState.tileGoals[5] = 2;
		GameState.bestScores[3] = 1234;
		GameState.bestScores[40] = 100;
		GameState.bestRanks[3] = 2;
		GameState.rewardsClaimed[1] = 1;
		GameState.bestCoins = 500;
		GameState.finished = true;
		GameState.introShown = true;
		GameState.shopHintShown = true;
		GameState.save();
		GameState.newGame();
		GameState.load();
		assertEquals(5, GameState.currentTile);
		assertEquals(2, GameState.progress);
		assertEquals(1, GameState.tileStates[5]);
		assertEquals(2, GameState.tileGoals[5]);
		assertEquals(2, GameState.bestRanks[3]);
		assertEquals(1, GameState.rewardsFound);
		assertEquals(1, GameState.artifactCount);
		assertTrue(GameState.finished && GameState.introShown && GameState.shopHintShown);
		assertFalse(GameState.scanHintShown);
		assertEquals(1234, GameState.baseScore);
		assertEquals(1234 + 100 + 500, GameState.getScore());
	}

	@Test
	public void levelResultsReachTheMap() {
		for (int i = 0; i < 3; i++) {
			GameState.tileStates[i] = 0;
		}
		GameState.currentTile = 2;
		// What GameScreen writes on a first result of two gold targets in level 2.
		GameState.bestScores[2] = 9000;
		GameState.bestRanks[2] = 2;
		GameState.levelFlags[2] = 1;
		GameState.save();
		assertEquals(1, GameState.tileStates[2]);
		assertEquals(2, GameState.tileGoals[2]);
		assertEquals(0, GameState.progress);
		assertEquals(9000, GameState.getScore());

		// The map counts the goal up and opens tiles 3 and 4.
		GameScreen2 map = new GameScreen2();
		map.enterState(0);
		map.enterState(1);
		map.enterState(3);
		map.enterState(2);
		map.enterState(4);
		for (int t = 0; t < 30000 && (GameState.tileStates[3] != 0 || GameState.tileStates[4] != 0); t += 40) {
			map.update(40);
		}
		assertEquals(2, GameState.progress);
		assertEquals(0, GameState.tileStates[3]);
		assertEquals(0, GameState.tileStates[4]);
		assertEquals(2, GameState.tileStates[5]);

		// All relics open the last mine 39.
		GameState.levelFlags[39] = 3;
		GameState.save();
		assertEquals(3, GameState.tileStates[39]);
	}
}

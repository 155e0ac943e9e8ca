/*
 * Loads every level from 0 through the bonus level, phase by phase, with one GameScreen. It checks
 * the map GameScreen builds against the layers of LevelConfig: width, height, pickup spots,
 * trigger cells and the start cell. Across all levels together it also gathers cell kinds, floor
 * tiles and flags, which must cover what the game code tests for.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * Every level loads through GameScreen.loadLevel phases 0 to 6, with the loading rules GameScreen
 * rests on, and the shipped levels together hold every cell kind and object the code tests for.
 */
public class LevelLoadTest {
	/**
	 * Reads a private GameScreen field by name; the field is looked up on GameScreen, not on o's
	 * class.
	 */
	private static Object get(Object o, String name) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Gives the payload of the first non-null layer entry of this kind, or null if the level has
	 * none.
	 */
	private static Object layer(LevelConfig c, int kind) {
		for (int i = 0; i < c.layers.length; i++) {
			if (c.layers[i] != null && c.layers[i].kind == kind) {
				return c.layers[i].payload;
			}
		}
		return null;
	}

	@Before
	public void launch() throws Exception {
		Host.toMenu();
	}

	@Test
	public void everyLevelLoadsWithItsLayers() throws Exception {
		GameScreen screen = new GameScreen();
		for (int s = 0; s <= 6; s++) {
			screen.enterState(s);
		}
		Set<Integer> kinds = new HashSet<Integer>();
		Set<Integer> floors = new HashSet<Integer>();
		boolean widened = false, reward = false, exit = false, spawns = false, rates = false;
		for (int id = 0; id <= GameData.bonusLevel; id++) {
			// Phases run in order 0 to 6 for each level before its state is read.
			for (int phase = 0; phase <= 6; phase++) {
				screen.loadLevel(id, phase);
			}
			LevelConfig config = GameScreen.levelConfig;
			MapData map = (MapData) get(screen, "map");
			Layer cells = (Layer) layer(config, 1);
			FloorLayer floor = (FloorLayer) layer(config, 0);
			for (int i = 0; i < cells.tiles.length; i++) {
				// An empty cell is recorded as -1.
				kinds.add(cells.tiles[i] == null ? -1 : cells.tiles[i].id);
				floors.add(floor.tiles[i] == null ? -1 : floor.tiles[i].id);
			}
			// Maps narrower than the screen are widened and centred; pickups and triggers shift.
			int pad = (map.width() - cells.width) / 2;
			// The minimum width is 240 / 28 + 1 = 9 columns. For example, a 5-wide layer becomes 9
			// wide with pad (9 - 5) / 2 = 2.
			assertEquals(Math.max(cells.width, 240 / 28 + 1), map.width());
			widened |= pad > 0;
			assertEquals(cells.height * (id == GameData.bonusLevel ? 20 : 1), map.height());
			LevelReader pickups = (LevelReader) layer(config, 7);
			int[][] spots = (int[][]) get(screen, "pickupSpots");
			// There is one spot per pickup block, and none when the level has no layer 7.
			assertEquals(pickups == null ? 0 : pickups.blocks.length, spots.length);
			for (int b = 0; b < spots.length; b++) {
				byte[] pos = ((BlockData) pickups.blocks[b].payload).positions;
				assertEquals(pos[0] + pad, spots[b][0]);
				assertTrue(spots[b][0] < map.width() && spots[b][1] < map.height());
			}
			SpriteSetReader triggers = (SpriteSetReader) layer(config, 8);
			int[] tiles = (int[]) get(screen, "triggerTiles");
			for (int t = 0; triggers != null && t < tiles.length; t++) {
				byte[] d = ((DataChunk) triggers.entries[t].payload).positions;
				// A trigger cell is the row-major index of its padded column. For example, (1, 2)
				// with pad 2 and width 9 gives 3 + 18 = 21.
				assertEquals(d[0] + pad + d[1] * map.width(), tiles[t]);
			}
			byte[] start = config.startPos;
			assertTrue("start of " + id, map.isOpen(start[0], start[1]));
			assertTrue(config.startLives > 0);
			if (id != GameData.bonusLevel) {
				// The bonus level has no ordered gold targets, so it is skipped here.
				assertTrue(config.goldTarget1 < config.goldTarget2 && config.goldTarget2 < config.goldTarget3);
			}
			for (int r = 0; r < GameData.rewardLevels.length; r++) {
				// kinds holds the cells of every level loaded so far, not only this one.
				reward |= GameData.rewardLevels[r] == id && kinds.contains(49);
			}
			exit |= config.hasExit;
			spawns |= layer(config, 6) != null && ((ItemLayer) layer(config, 6)).values.length > 0;
			rates |= layer(config, 3) != null;
		}
		// Each of these kinds must appear in at least one level.
		int[] needed = { 7, 11, 12, 13, 14, 24, 26, 27, 28, 31, 32, 33, 34, 35, 36, 37, 38, 51, 53 };
		for (int i = 0; i < needed.length; i++) {
			assertTrue("kind " + needed[i], kinds.contains(needed[i]));
		}
		assertTrue(floors.contains(57) && floors.contains(30) && floors.contains(23));
		// Each flag must have been set by at least one level.
		assertTrue(widened && reward && exit && spawns && rates);
	}
}

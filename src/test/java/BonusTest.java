import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The bonus shaft (level 40) as Game drives GameScreen: the way in through a found reward, the
 * rows, bands, time and loot of the shaft, and its results.
 */
public class BonusTest {
	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	private static int num(Object o, String name) throws Exception {
		return (Integer) get(o, name);
	}

	/** Closes the level tips until the level is in play. */
	private static GameScreen play(Game game) throws Exception {
		GameScreen level = game.level;
		// Tries at most 40 rounds of 200 ms. State 1 is play; state 5 is left with fire.
		for (int i = 0; i < 40 && (level.isMessageShowing() || level.getState() != 1); i++) {
			if (level.getState() == 5) {
				Host.press('5');
			}
			((Dialog) get(level, "dialog")).clear();
			Host.run(200);
		}
		assertEquals(1, level.getState());
		return level;
	}

	/** Enters the bonus shaft, which has no tile on the map, within a frame as Game does. */
	private static GameScreen shaft(Game game) throws Exception {
		// Holds the game's lock, as a frame does, so enterLevel runs as it would inside Game.
		synchronized (game) {
			game.enterLevel(GameData.bonusLevel);
		}
		return play(game);
	}

	/** Opens the cell below the player (a vein when given), steps down and waits 680 ms. */
	private static void down(GameScreen level, int vein) throws Exception {
		Player p = (Player) get(level, "player");
		MapData map = (MapData) get(level, "map");
		int below = p.getTileIndex() + map.width();
		// Per this method's rule, 31 is used when a vein is given and -99 for an open cell.
		map.setTile(below, vein > 0 ? 31 : -99, -98);
		if (vein > 0) {
			GoldVeinManager.getInstance().setSlot(below, -2, vein);
		}
		Host.press('8');
		// The 15 frames of 600 ms plus the 2 frames of press come to 680 ms, the time each step
		// costs below.
		Host.run(600);
	}

	@Test
	public void rewardThenLeavingEntersShaft() throws Exception {
		Game game = Host.toLevel(GameData.rewardLevels[0]);
		GameScreen level = play(game);
		Player p = (Player) get(level, "player");
		MapData map = (MapData) get(level, "map");
		int cell = p.getTileIndex() + 1;
		// Kind 49 is the reward found on reward levels. It is placed beside the player, so
		// pressing right picks it up.
		map.setTile(cell, 49, -98);
		int score = GameScreen.score;
		Host.press('6');
		Host.run(400);
		assertEquals(-1, map.getKind(cell)); // picked up once
		assertEquals(score + 50000 + 2000, GameScreen.score);
		assertEquals(1, GameState.rewardsClaimed[0]);
		assertEquals(1, GameState.rewardsFound);
		assertTrue(level.artifacts.getPhase() != 0);
		assertTrue(GameState.awaitingReward);
		// Up to 10 rounds, each clearing the tips and closing the artifact panel, until the reward
		// is ready.
		for (int i = 0; i < 10 && !GameState.rewardReady; i++) {
			((Dialog) get(level, "dialog")).clear();
			Host.command(1); // the artifact panel's soft key closes it
			Host.run(200);
		}
		assertTrue(GameState.rewardReady);
		assertEquals(GameData.rewardLevels[0], num(level, "levelIndex"));
		Host.command(2); // the level menu's popup: end the level
		Host.run(200);
		assertEquals(7, level.getState());
		// The same GameScreen goes on as the shaft, so only its level index changes.
		Host.press('5'); // leaves the results with code 2
		assertEquals(Game.LEVEL, game.screen);
		assertEquals(GameData.bonusLevel, num(level, "levelIndex"));
		assertFalse(GameState.rewardReady);
	}

	@Test
	public void shaftCountsRowsAddsTimeAndLoot() throws Exception {
		Game game = Host.toTile(0);
		GameScreen level = shaft(game);
		MapData map = (MapData) get(level, "map");
		int layerH = 0;
		for (LayerEntry e : ((LevelConfig) get(level, "levelConfig")).layers) {
			if (e != null && e.kind == 1) {
				layerH = ((Layer) e.payload).height;
			}
		}
		// The shaft repeats its cell layer 20 times downward.
		assertEquals(20 * layerH, map.height());
		// Below the layer every row repeats one plain row: rocks and veins there come from the bands.
		int rocks = 0, veins = 0;
		for (int i = layerH * map.width(); i < map.cellCount(); i++) {
			rocks += map.getKind(i) == 4 ? 1 : 0;
			veins += GoldVeinManager.getInstance().getAmount(i) > 0 ? 1 : 0;
		}
		assertTrue(rocks > 20 && veins > 20);
		// The shaft is hidden from row 10 down until the player gets there.
		assertFalse(map.getFog().isRevealed(30 * map.width() + 3));
		assertTrue(map.getFog().isRevealed(map.width() + 3));
		Player p = (Player) get(level, "player");
		assertEquals(4, p.getRow());
		assertTrue(num(level, "timeLeft") > 59000);
		down(level, 3);
		assertEquals(1250, level.getCoins());
		int[] bonus = { 25000, 23500 };
		for (int row = 6, step = 0; row <= 24; row++) {
			int time = num(level, "timeLeft");
			// Row 15 is past the first band, so its vein of 2 pays 2500. Together with the first
			// vein: 1250 + 2500 = 3750.
			down(level, row == 15 ? 2 : 0);
			assertEquals(row, p.getRow());
			if (row == 14 || row == 24) {
				// A band row adds its step's bonus less the step's 680 ms. At row 14 that is 25000
				// - 680 = 24320.
				assertEquals(bonus[step] - 680, num(level, "timeLeft") - time);
				assertEquals(++step, num(level, "bonusStep"));
				assertTrue(num(level, "flashTimer") > 0 && num(level, "flashTimer") < 680); // flashing since this band
				game.paint(Image.createImage(240, 320).getGraphics()); // the badge with the step
			} else {
				assertEquals(-680, num(level, "timeLeft") - time);
			}
		}
		// Loot is worth 1250 times the step: 1250 at step 0, 2500 at step 1.
		assertEquals(3750, level.getCoins());
		// 3200 ms lets the flash run out. -1 marks it as off.
		Host.run(3200);
		assertEquals(-1, num(level, "flashTimer"));
	}

	/** Runs the shaft with the given loot to its results (the clock is cut to 1 s). */
	private static GameScreen runOut(Game game, int vein) throws Exception {
		GameScreen level = shaft(game);
		down(level, vein);
		// Cutting the clock to 1 s lets 2400 ms of frames run it out to the results (state 7).
		field(GameScreen.class, "timeLeft").setInt(level, 1000);
		Host.run(2400);
		assertEquals(7, level.getState());
		// On the results, 39 goes back to the map and 13 to the menu, as the results test below
		// uses them.
		assertEquals(39, Platform.commandId(Platform.softKey(0)));
		assertEquals(13, Platform.commandId(Platform.softKey(1)));
		return level;
	}

	@Test
	public void resultsKeepBestAndLeave() throws Exception {
		Game game = Host.toTile(0);
		GameState.bestCoins = 1000;
		GameScreen level = runOut(game, 1);
		assertEquals(1250, GameState.bestCoins);
		assertTrue((Boolean) get(level, "newBest"));
		// The HUD row shows the new best.
		assertEquals(1250, ((int[][]) get(level, "hudRows"))[0][1]);
		GameState.bestCoins = 0;
		// Reloading after zeroing shows the best was stored, not only kept in the static.
		GameState.load();
		assertEquals(1250, GameState.bestCoins);
		Host.command(39);
		assertEquals(Game.MAP, game.screen);
		// An equal total is no new best; the right soft key leaves to the menu.
		level = runOut(game, 1);
		assertFalse((Boolean) get(level, "newBest"));
		Host.command(13);
		assertEquals(Game.MENU, game.screen);
	}

	@Test
	public void timeBonusStopsAtStep17() throws Exception {
		GameScreen level = shaft(Host.toTile(0));
		Player p = (Player) get(level, "player");
		// The band after step s is reached on row 14 + 10 s.
		p.setTile(p.getCol(), 13 + 10 * 17);
		field(GameScreen.class, "bonusStep").setInt(level, 17);
		int time = num(level, "timeLeft");
		down(level, 0);
		// The step still counts up to 18, but from here on no time is added.
		assertEquals(18, num(level, "bonusStep"));
		assertEquals(-680, num(level, "timeLeft") - time);
	}
}

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * A step and a cash-in in a level, as Game drives GameScreen.
 */
public class PlayFlowTest {
	private static Object get(Object o, String name) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void stepCostsEnergyAndCashInScores() throws Exception {
		Game game = Host.boot();
		game.enterLevel(1);
		GameScreen level = game.level;
		Dialog dialog = (Dialog) get(level, "dialog");
		for (int i = 0; i < 40 && (dialog.isVisible() || level.getState() != 1); i++) {
			if (level.getState() == 5) {
				Host.press('5');
			}
			dialog.clear(); // the level tips
			Host.run(200);
		}
		assertEquals(1, level.getState());
		Player p = (Player) get(level, "player");
		MapData map = (MapData) get(level, "map");
		int start = p.getTileIndex();
		map.setTile(start + 1, -99, -98);
		int energy = (Integer) get(level, "lives") * 40 + (Integer) get(level, "lifeTicks");
		Host.press('6');
		Host.run(400);
		assertEquals(start + 1, p.getTileIndex());
		int spent = energy - ((Integer) get(level, "lives") * 40 + (Integer) get(level, "lifeTicks"));
		assertTrue(spent > 0);
		assertEquals(((int[]) get(level, "shopItems"))[0], spent);
		p.takeChunks();
		int score = GameScreen.score;
		map.setTile(p.getTileIndex(), 11, -98);
		Host.run(80);
		assertEquals(score + 10000, GameScreen.score);
		Host.run(600);
		assertEquals(0, p.getCarried());
	}
}

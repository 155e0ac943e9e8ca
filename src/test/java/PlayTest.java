import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of the miner, the creatures and the tool menu that GameScreen rests on.
 */
public class PlayTest {
	@Before
	public void launch() throws Exception {
		Host.toMenu();
	}

	/** A map from rows of kinds: '.' open, a earth, R rock, 1 vein (5 gold). */
	private static MapData map(String... rows) {
		// Same builder as MapDataTest, where 31 is the vein id.
		MapData map = MapDataTest.map(rows);
		GoldVeinManager.getInstance().initForMap(map);
		for (int i = 0; i < map.cellCount(); i++) {
			if (map.getKind(i) == 31) {
				GoldVeinManager.getInstance().setSlot(i, -2, 5);
			}
		}
		return map;
	}

	private static Player player(MapData map, int col, int row) {
		Player p = new Player(map, false);
		p.setTile(col, row);
		// Static, so it is set again for each player; stage 0 carries 10.
		GameScreen.stageIndex = 0; // carry limit 10
		return p;
	}

	@Test
	public void walksDigsAndStopsAtRock() {
		MapData m = map("..aR", "....");
		Player p = player(m, 0, 0);
		// tryUse results: -1 refused, 0 walk, 1 climb, 2 dig, -2 blocked by rock.
		assertEquals(-1, p.tryUse(3, null)); // map edge
		assertEquals(0, p.tryUse(1, null)); // walk
		assertEquals(-1, p.tryUse(1, null)); // busy while moving
		assertTrue(p.isBusy());
		p.update(100, null, null);
		assertEquals(14, p.getX());
		assertFalse(p.isAtTarget());
		p.update(100, null, null);
		assertTrue(p.isAtTarget());
		assertEquals(1, p.getCol());
		assertEquals(0, p.consumePending()); // a walk is paid by its tryUse result
		assertEquals(2, p.tryUse(1, null)); // dig earth
		assertEquals(2, p.getState());
		assertFalse(p.isBusy());
		p.update(300, null, null);
		assertEquals(-1, m.getKind(2));
		p.update(200, null, null);
		assertEquals(2, p.getCol());
		assertEquals(1, p.consumePending()); // stepping into the dug cell
		assertEquals(1, m.getCollected());
		assertTrue(p.isBlockedAhead());
		assertEquals(-2, p.tryUse(1, null)); // rock
		assertEquals(0, p.tryUse(2, null)); // walk down
		p.update(200, null, null);
		assertEquals(1, p.tryUse(0, null)); // climb
		assertTrue(p.isClimbing());
	}

	@Test
	public void digCanBeCancelled() {
		MapData m = map(".a");
		Player p = player(m, 0, 0);
		p.tryUse(1, null);
		// A target of -1 cancels the dig; the earth stays.
		p.setTarget(-1, null);
		p.update(400, null, null);
		assertEquals(0, p.getState());
		assertEquals(1, m.getKind(1));
	}

	@Test
	public void bonusVeinsAreLoot() {
		MapData m = map(".1");
		// The true flag turns the vein into loot, not carried gold; the loot clears after 40 ms.
		Player p = new Player(m, true);
		p.setTile(0, 0);
		p.tryUse(1, null);
		p.update(300, null, null);
		assertTrue(p.hasLoot());
		assertEquals(0, p.getCarried());
		p.update(40, null, null);
		assertFalse(p.hasLoot());
	}

	@Test
	public void actJumpsBackOrFails() {
		MapData m = map("...", "RRR");
		Player p = player(m, 0, 0);
		p.tryUse(1, null);
		p.update(200, null, null);
		assertTrue(p.act(null));
		assertTrue(p.isBusy());
		p.update(150, null, null);
		assertEquals(0, p.getCol());
		assertTrue(p.isAlert());
		p.update(40, null, null);
		assertFalse(p.isAlert());
		// Rock on both the side and below leaves no cell to jump back to.
		Player stuck = player(map(".R", "RR"), 0, 0);
		assertFalse(stuck.act(null));
	}

	@Test
	public void sensorsSpawnWithinLimitsChaseAndDie() {
		MapData m = map("...a.", "aaaaa");
		// Per-kind limits: one creature of kind 0 and two of kind 1, as the spawns below show.
		Sensors s = new Sensors(1, 2, m);
		Player p = player(m, 0, 0);
		assertTrue(s.spawnAt(0, 4, 0) >= 0); // walled in, it cannot move
		assertEquals(-1, s.spawnAt(0, 1, 0));
		int here = s.spawnAt(1, 0, 0);
		int chaser = s.spawnAt(1, 2, 0);
		assertEquals(-1, s.spawnAt(1, 1, 0));
		assertEquals(here, s.findNearest(p, false));
		assertEquals(1, s.getKind(here));
		assertFalse(s.hasDelay(599));
		s.bindPlayer(p);
		assertTrue(s.hasDelay(1));
		// the chaser steps to (1,0); halfway there the miner's centre is in its cell
		p.tryUse(1, null);
		p.update(100, null, null);
		assertEquals(here, s.findNearest(p, false));
		assertEquals(chaser, s.findNearest(p, true));
		// a cell filled with rock kills what is in it
		m.setTile(1, 4, -98);
		s.refresh(m);
		assertEquals(-1, s.findNearest(p, true));
	}

	@Test
	public void brushSpreadsOneCellATurnAndStrayCellsBurnOut() {
		TileMap brush = TileMap.getInstance();
		brush.reset();
		String open = "..........................................";
		MapData m = map(open, open, open);
		for (int col = 0; col <= 40; col += 2) {
			brush.place(42 + col, 10, 42); // 21 lone shrubs: one more than the groups it holds
		}
		brush.advance(m); // shrubs in the open wake up
		for (int turn = 1; turn <= 2; turn++) {
			brush.advance(m); // one cell a group, the next turn past its own spreading cell
			int spreading = 0;
			for (int i = 0; i < m.cellCount(); i++) {
				spreading += brush.kindAt(i) == 2 ? 1 : 0;
			}
			assertEquals(20 * turn, spreading); // the last shrub joined the 20th group
		}
		brush.reset();
		brush.place(43, 2, 42); // a spreading cell whose brush is gone
		brush.advance(m);
		// Long enough for the stray spreading cell to burn out.
		brush.update(100000, m, null);
		assertEquals(3, brush.kindAt(43)); // it burns out
	}

	@Test
	public void menuCountsAndSelection() {
		RadialMenu menu = new RadialMenu();
		menu.reset();
		assertTrue(menu.isEmpty());
		assertEquals(0, menu.update(40));
		menu.addItems(2, 1);
		menu.addItems(5, 2);
		// update returns 1 when the menu changes from empty to filled.
		assertEquals(1, menu.update(40)); // soft keys change when the menu fills
		assertEquals(2, menu.availableCount());
		// Opening selects the first slot that has items.
		menu.toggle();
		assertTrue(menu.isOpen());
		assertEquals(2, menu.selected);
		menu.toggle();
		menu.use(menu.selected);
		assertEquals(2, menu.selected); // GameScreen reads the choice after use
		assertEquals(0, menu.counts[2]);
		menu.toggle();
		assertEquals(5, menu.selected);
	}
}

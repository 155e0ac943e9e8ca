import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The cell rules of MapData that GameScreen, TileMap, Player, Sensors and Effects rest on.
 */
public class MapDataTest {
	@Before
	public void launch() throws Exception {
		Host.toMenu();
	}

	/** A map from rows of kinds: '.' open, a earth, R rock, # bedrock, S shop, 1 vein, W reward. */
	static MapData map(String... rows) {
		MapData map = new MapData(0);
		int w = rows[0].length();
		map.setSize(w, rows.length);
		Tile[] kinds = new Tile[w * rows.length];
		String chars = ".aR#S1W";
		// Paired with chars by position; -1 leaves the cell null, which is an open cell.
		int[] ids = { -1, 1, 4, 5, 13, 31, 49 };
		for (int i = 0; i < kinds.length; i++) {
			// Row i / w, column i % w: with width 4, i = 5 is (1,1).
			int id = ids[chars.indexOf(rows[i / w].charAt(i % w))];
			kinds[i] = id < 0 ? null : new Tile(id, 0);
		}
		map.setKinds(kinds);
		return map;
	}

	@Test
	public void cellRules() {
		MapData m = map(".aRS", "#1W.");
		// open cell
		assertTrue(m.isOpen(0, 0) && !m.isSolid(0) && !m.isBlocked(0) && !m.isOccupied(0) && m.isFree(0) && m.isClear(0, 0));
		// earth: solid, dug by charges, no room for flowing things, room for a support
		assertTrue(m.isSolid(1) && !m.isOpen(1, 0) && m.isBlocked(1) && !m.isOccupied(1) && m.isFree(1));
		// rock: solid and occupied (buries the player); bedrock stops charges and is protected
		assertTrue(m.isSolid(2) && m.isOccupied(2) && !m.isClear(2, 0));
		// Cell 4 on a width of 4 is (0,1), the bedrock.
		assertTrue(m.isOccupied(4) && !m.isFreeTile(4) && m.isProtected(0, 1));
		// a shop: the player stands in it, nothing spreads into it, charges stop at it
		assertTrue(m.isOpen(3, 0) && m.isBlocked(3) && !m.isFree(3) && !m.isClear(3, 0) && m.isProtected(3, 1));
		// veins and pickups are reserved; outside counts as bedrock
		assertTrue(m.isReserved(5) && m.isReserved(6) && !m.isReserved(1));
		// Cell indexes -1, 8 and -4 lie outside the 8 cells and count as bedrock.
		assertTrue(m.isSolid(-1, 0) && m.isSolid(4, 0) && !m.isOpen(0, 2) && m.isBlocked(-1) && m.isBlocked(8) && m.isOccupied(-4));
		assertEquals(-1, m.tileAt(0, 0));
		assertEquals(31, m.tileAt(1, 1));
		// Unlike isSolid, isFilled is false outside the map.
		assertTrue(m.isFilled(1, 0) && !m.isFilled(0, 0) && !m.isFilled(0, 5));
	}

	@Test
	public void hasTileMatchesKindOrFloorThatKeepLeaves() {
		MapData m = map("aa", "..");
		// The kind is replaced but kept as a floor, so hasTile matches both ids.
		m.setTile(2, 27, -98);
		m.replaceTile(2, -98, 51);
		assertTrue(m.hasTile(2, 27) && m.hasTile(2, 51) && !m.hasTile(3, 27));
	}

	@Test
	public void movesRevealAroundAndEventsWaitForTheLock() {
		MapData m = map(".......", ".......", ".......", ".......", ".......", ".....1.");
		// Index 10 on width 7 is (3,1); the reveal reaches row 3 but not row 4.
		m.setPlayerIndex(10);
		assertTrue(m.getFog().isRevealed(3 * 7 + 5) && !m.getFog().isRevealed(4 * 7 + 5));
		// Random events wait for the lock to be lifted.
		m.setPlayerRow(1);
		// 200000 ms is long enough to raise an event; while the lock is on, none is consumed.
		m.update(200000, null, null);
		assertEquals(-1, m.consumeEvent());
		m.setLevelLock(-1);
		m.update(200000, null, null);
		assertEquals(0, m.consumeEvent());
	}

	@Test
	public void findTargetSkipsSeenVeins() {
		MapData m = map("1....", ".....", "....1");
		assertEquals(0, m.findTarget(false, 1, 0));
		m.markArea(0, 0, 1, 1);
		// With the vein at 0 seen, the one at 14, (4,2), is found.
		assertEquals(14, m.findTarget(false, 1, 0));
		m.markArea(4, 2, 1, 1);
		assertEquals(-1, m.findTarget(true, 1, 0));
		m.clearArea(0, 0, 5, 3);
		// From (4,1) the vein at 14 is returned though the one at 0 is unseen again too.
		assertEquals(14, m.findTarget(false, 4, 1));
	}
}

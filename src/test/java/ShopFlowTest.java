import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The shop as Game drives GameScreen: opening on a shop tile, the carousel, purchases, the items
 * aimed at the map and the reveal, the timed shop.
 */
public class ShopFlowTest {
	private GameScreen level;
	private Shop shop;
	private Dialog dialog;

	/**
	 * Looks only at fields declared on the runtime class itself, since getDeclaredField skips
	 * inherited ones.
	 */
	private static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Enters the level of a tile from the map and plays until state 1, with the dialogs closed. */
	private Player play(int id) throws Exception {
		level = Host.toLevel(id).level;
		shop = (Shop) get(level, "shop");
		dialog = (Dialog) get(level, "dialog");
		// Bounded to 40 rounds of 200 ms; state 5 waits for a fire press, and dialogs are cleared
		// each round so none blocks play.
		for (int i = 0; i < 40 && (dialog.isVisible() || level.getState() != 1); i++) {
			if (level.getState() == 5) {
				Host.press('5');
			}
			closeDialog();
			Host.run(200);
		}
		assertEquals(1, level.getState());
		return (Player) get(level, "player");
	}

	/** Walks left to the shop tile on the surface. */
	private void walkToShop(Player p) {
		// Stops on either tile kind 13 or 14, giving up after 10 steps of 400 ms.
		for (int i = 0; i < 10 && p.getTileKind() != 13 && p.getTileKind() != 14; i++) {
			Host.press('4');
			Host.run(400);
		}
	}

	/** Opens the shop of a level with that much score, its hint closed. */
	private void openShop(int id, int gold) throws Exception {
		walkToShop(play(id));
		// Set after walking and before fire, so the shop opens showing exactly this score.
		GameScreen.score = gold;
		Host.press('5');
		closeDialog();
		Host.run(80);
		assertEquals(3, level.getState());
	}

	/** Closes the dialogs under the game's lock (the emulator paints on its own thread). */
	private void closeDialog() {
		synchronized (Game.app) {
			dialog.clear();
		}
	}

	private static void paint() {
		Game.app.paint(Image.createImage(240, 320).getGraphics());
	}

	/** Moves the carousel to the slot of an item. */
	private void browseTo(int item) {
		for (int i = 0; i < 20 && shop.slots[shop.selected] != item; i++) {
			// Steering by item number reaches the item only while slots ascend by item; 20 presses
			// bound the walk.
			Host.press(shop.slots[shop.selected] < item ? '6' : '4');
			Host.run(200);
		}
		assertEquals(item, shop.slots[shop.selected]);
	}

	@Test
	public void fireOnShopTileCashesInAndOpensShopWithHint() throws Exception {
		Player p = play(1);
		p.takeChunks();
		// Fire cashes in each carried chunk at 1000, e.g. score 500 with 2 chunks opens at 2500.
		int gold = GameScreen.score + p.getCarried() * 1000;
		walkToShop(p);
		assertFalse(dialog.isVisible());
		Host.press('5');
		Host.run(80);
		assertEquals(3, level.getState());
		assertFalse(shop.hidden);
		assertEquals(0, shop.mode);
		assertEquals(gold, shop.displayScore);
		assertEquals(0, p.getCarried());
		assertTrue(GameState.shopHintShown);
		assertTrue(dialog.isVisible());
		paint();
		closeDialog();
		Host.command(5);
		Host.run(80);
		assertEquals(1, level.getState());
		assertEquals(gold, GameScreen.score);
	}

	@Test
	public void browsingSlidesCarouselWithLabelCountPriceAndText() throws Exception {
		openShop(1, 5000);
		Host.press('6');
		assertEquals(1, shop.selected);
		assertTrue(shop.scroll > 0);
		paint();
		Host.run(400);
		assertEquals(-1, shop.slotStats[14][1]); // no upgrade below level 5
		int item = shop.slots[1];
		assertEquals(Platform.text(450 + item), shop.header);
		assertEquals(GameData.prices[item], shop.slotStats[item][0]);
		assertEquals(3, shop.slotStats[item][1]);
		assertEquals("[" + Platform.text(460 + item) + "]", get(shop.ticker, "texts").toString());
		// The carousel stops at both ends.
		for (int i = 0; i < 12; i++) {
			Host.press('6');
			Host.run(240);
		}
		int last = shop.selected;
		// A slot of -1 marks the empty places after the last item.
		assertTrue(last > 1 && shop.slots[last] != -1 && shop.slots[last + 1] == -1);
		for (int i = 0; i < 12; i++) {
			Host.press('4');
			Host.run(240);
		}
		assertEquals(0, shop.selected);
		assertEquals(Platform.text(450 + shop.slots[0]), shop.header);
		paint();
	}

	@Test
	public void buyingTakesModifiedPriceAndAppliesUpgradeTiers() throws Exception {
		walkToShop(play(5)); // upgrades are sold from level 5
		shop.priceModifier = -50; // the price event
		GameScreen.score = 1300;
		Host.press('5');
		closeDialog();
		Host.run(80);
		RadialMenu menu = (RadialMenu) get(level, "menu");
		int tools = menu.counts[4];
		browseTo(4);
		Host.press('5');
		Host.run(80);
		// 1300 - 800 = 500 paid for item 4 at this modifier.
		assertEquals(800, GameScreen.score);
		assertEquals(tools + 1, menu.counts[4]);
		browseTo(14);
		Host.press('5');
		Host.run(80);
		// Then 800 - 50 = 750 paid for the first upgrade tier.
		assertEquals(50, GameScreen.score);
		assertEquals(1, GameScreen.stageIndex);
		assertTrue(dialog.isVisible());
		closeDialog();
		// The second tier costs twice the base and waits for level 11; after the third none is sold.
		assertEquals(1500, shop.slotStats[14][0]);
		assertEquals(-1, shop.slotStats[14][1]);
		GameScreen.stageIndex = 3;
		shop.refresh(14);
		assertEquals(-1, shop.slotStats[14][1]);
		assertEquals(GameData.bagUpgradeNames[2], shop.slotLabels[14]);
		browseTo(15);
		assertFalse(shop.isAffordable(15));
		paint();
		// Fire on an unaffordable item shows an overlay, takes no score, and the overlay is gone
		// within 2200 ms.
		Host.press('5');
		Host.run(80);
		assertNotNull(shop.overlay);
		paint();
		assertEquals(50, GameScreen.score);
		assertEquals(0, GameScreen.maxSpawns);
		Host.run(2200);
		assertNull(shop.overlay);
		assertEquals(0, shop.state);
	}

	@Test
	public void surveyCursorAndScanRevealOnTheMap() throws Exception {
		openShop(1, 5000);
		MapData map = (MapData) get(level, "map");
		boolean[] seen = map.getFog().revealed;
		browseTo(8);
		Host.press('5');
		Host.run(80);
		assertEquals(1, shop.state);
		// Held down and right, the 4x4 cursor stops at the corner of the map.
		Game.app.post('8', 0);
		Game.app.post('6', 0);
		Host.run(4000);
		Game.app.post('8', 1);
		Game.app.post('6', 1);
		int col = (Integer) get(level, "viewCol");
		int row = (Integer) get(level, "viewRow");
		// The top-left of the 4x4 cursor stops 4 short of each edge, so the whole cursor stays on
		// the map.
		assertEquals(map.width() - 4, col);
		assertEquals(map.height() - 4, row);
		assertFalse(seen[row * map.width() + col]);
		paint();
		Host.command(10);
		Host.run(200);
		assertEquals(0, shop.state);
		// Confirming the survey costs 1000 and reveals the full 4x4 block.
		assertEquals(4000, GameScreen.score);
		assertTrue(seen[row * map.width() + col] && seen[(row + 3) * map.width() + col + 3]);
		// The scan reveals the hidden veins one by one, the nearest first, until skipped.
		Player p = (Player) get(level, "player");
		// Taken before the scan is bought, to check that the nearest vein is revealed first.
		int first = map.findTarget(false, p.getCol(), p.getRow());
		browseTo(7);
		Host.press('5');
		Host.run(400);
		assertEquals(2, shop.state);
		assertEquals(3000, GameScreen.score);
		assertTrue(seen[first]);
		assertTrue(map.findTarget(false, p.getCol(), p.getRow()) != -1);
		paint();
		Host.command(14);
		Host.run(80);
		assertEquals(0, shop.state);
		assertEquals(-1, map.findTarget(false, p.getCol(), p.getRow()));
	}

	@Test
	public void timedShopOpensFromCrateAndClosesByItself() throws Exception {
		Player p = play(1);
		MapData map = (MapData) get(level, "map");
		RadialMenu menu = (RadialMenu) get(level, "menu");
		for (int visit = 0; visit < 2; visit++) {
			map.setTile(p.getTileIndex() - 1, 50, -98); // a crate beside the player
			Host.press('4');
			for (int i = 0; i < 50 && level.getState() != 4; i++) {
				Host.run(40);
			}
			assertEquals(4, level.getState());
			assertEquals(1, shop.mode);
			closeDialog();
			paint();
			int tools = menu.counts[shop.slots[0]];
			if (visit == 1) {
				// A free pick: the tool spins, then the shop closes.
				Host.press('5');
				// The count rises on the press itself, before any time passes.
				assertEquals(tools + 1, menu.counts[shop.slots[0]]);
			}
			// Without a pick the timed shop closes by itself within 8200 ms; after a pick, within
			// 1000 ms.
			Host.run(visit == 0 ? 8200 : 1000);
			assertEquals(1, level.getState());
		}
	}
}

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The shop's prices, purchases, refusals, upgrade tiers and carousel, as GameScreen drives them.
 */
public class ShopTest {
	private Shop shop;

	@Before
	public void start() throws Exception {
		Host.boot();
		if (GameScreen.bodyFont == null) {
			TextFont font = new TextFont(javax.microedition.lcdui.Font.getDefaultFont(), 0);
			GameScreen.setHudIcons(font, font, font, font);
		}
		shop = new Shop();
	}

	@After
	public void resetUpgrades() {
		GameScreen.stageIndex = 0;
		GameScreen.maxSpawns = 0;
		GameScreen.chainBonus = 0;
	}

	private void open(int mode, int score, int level) {
		shop.open(mode, score, 0, level, new RadialMenu(), null);
	}

	@Test
	public void priceFollowsModifierAndScore() {
		open(0, 600, 0);
		// Item 4 (dig tool) lists at GameData.prices[4] = 1000.
		assertEquals(1000, shop.slotStats[4][0]);
		assertFalse(shop.isAffordable(4));
		shop.priceModifier = -50;
		shop.refreshAll();
		assertEquals(500, shop.slotStats[4][0]);
		assertTrue(shop.isAffordable(4));
		shop.select(4, (byte) 0);
		assertEquals(100, shop.displayScore);
		shop.priceModifier = 25;
		shop.refresh(4);
		assertEquals(1250, shop.slotStats[4][0]);
	}

	@Test
	public void itemTooDearIsRefusedWithNotice() {
		open(0, 900, 0);
		int stock = shop.slotStats[9][1];
		shop.select(9, (byte) 0);
		assertEquals(900, shop.displayScore);
		assertEquals(-1, shop.command);
		assertEquals(stock, shop.slotStats[9][1]);
		assertNotNull(shop.overlay);
		shop.overlay.advance(1000);
		assertEquals(1, shop.overlay.getState());
		shop.overlay.onKey(53, 0);
		assertEquals(0, shop.overlay.getState());
	}

	@Test
	public void upgradeTiersFollowLevelAndSetGameValues() {
		open(0, 10000, 4);
		// Below tierLevels[0] (5) no upgrade is sold.
		assertEquals(-1, shop.slotStats[14][1]);
		assertFalse(shop.isAffordable(14));
		open(0, 10000, 5);
		assertEquals(1500, shop.slotStats[14][0]);
		shop.select(14, (byte) 0);
		assertEquals(1, GameScreen.stageIndex);
		assertEquals(11, shop.command);
		assertEquals(8500, shop.displayScore);
		shop.command = -1;
		shop.select(16, (byte) 0);
		assertEquals(-1, GameScreen.chainBonus);
		assertEquals(17, shop.command);
		// The second tier waits for level 11 and costs twice the base.
		open(0, 10000, 5);
		assertEquals(-1, shop.slotStats[14][1]);
		open(0, 10000, 11);
		assertEquals(3000, shop.slotStats[14][0]);
		shop.select(15, (byte) 0);
		assertEquals(1, GameScreen.maxSpawns);
		assertEquals(14, shop.command);
	}

	@Test
	public void carouselSlidesAndMapItemsGoThroughStates() {
		open(0, 5000, 0);
		int filled = 0;
		while (filled < 20 && shop.slots[filled] != -1) {
			filled++;
		}
		assertTrue(filled > 1);
		for (int i = filled; i < 20; i++) {
			assertEquals(-1, shop.slots[i]);
		}
		// A slide to the right as GameScreen does it, then a choice of the new slot (survey).
		while (shop.slots[shop.selected] != 8) {
			shop.selected++;
			shop.scroll = 200;
		}
		shop.select(shop.slots[shop.selected], (byte) 0);
		assertEquals(1, shop.nextState);
		assertEquals(5000, shop.displayScore);
		shop.state = 1;
		shop.select(8, (byte) 1);
		assertEquals(2, shop.nextState);
		shop.state = 2;
		shop.select(8, (byte) 1);
		assertEquals(8, shop.command);
		assertEquals(4000, shop.displayScore);
	}

	@Test
	public void giftShopGivesOneFreeToolThenCloses() {
		open(1, 0, 0);
		assertTrue(shop.timeLeft > 0);
		assertTrue(shop.isAffordable(shop.slots[0]));
		shop.select(shop.slots[0], (byte) 0);
		assertEquals(0, shop.displayScore);
		assertTrue(shop.lockTimer > 0);
		assertTrue(shop.timeLeft <= shop.lockTimer);
	}
}

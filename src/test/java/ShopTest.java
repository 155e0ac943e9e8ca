import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The upgrade tiers of the shop (the flows are in ShopFlowTest).
 */
public class ShopTest {
	private Shop shop;

	@Before
	public void start() throws Exception {
		Host.boot();
		shop = new Shop();
	}

	@After
	public void resetUpgrades() {
		GameScreen.stageIndex = 0;
		GameScreen.maxSpawns = 0;
		GameScreen.chainBonus = 0;
	}

	private void open(int score, int level) {
		shop.open(0, score, 0, level, new RadialMenu(), null);
	}

	@Test
	public void upgradeTiersFollowLevelAndSetGameValues() {
		open(10000, 4);
		// Below tierLevels[0] (5) no upgrade is sold.
		assertEquals(-1, shop.slotStats[14][1]);
		assertFalse(shop.isAffordable(14));
		open(10000, 5);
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
		open(10000, 5);
		assertEquals(-1, shop.slotStats[14][1]);
		open(10000, 11);
		assertEquals(3000, shop.slotStats[14][0]);
		shop.select(15, (byte) 0);
		assertEquals(1, GameScreen.maxSpawns);
		assertEquals(14, shop.command);
		// After the third tier nothing more is sold.
		GameScreen.stageIndex = 3;
		open(10000, 20);
		assertEquals(-1, shop.slotStats[14][1]);
		assertEquals(GameData.upgradeTierD[2], shop.slotLabels[14]);
	}
}

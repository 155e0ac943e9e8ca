import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Play in the shipped levels, as Game drives GameScreen: keys and commands in,
 * state, energy and score out (frames are ticked and painted like Game's loop).
 */
public class LevelPlayTest {
	static GameScreen level;
	static Graphics screen;

	/**
	 * Looks the field up on the class itself, or on the object's own class, so inherited fields
	 * are not found; private fields are opened for reading and writing.
	 */
	static Field field(Object o, String name) throws Exception {
		Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * A Class argument stands for its static fields, so null is passed as the receiver.
	 */
	static Object get(Object o, String name) throws Exception {
		return field(o, name).get(o instanceof Class ? null : o);
	}

	/**
	 * Same lookup as get: a Class argument writes the static field.
	 */
	static void set(Object o, String name, Object value) throws Exception {
		field(o, name).set(o instanceof Class ? null : o, value);
	}

	static int i(String name) throws Exception {
		return (Integer) get(level, name);
	}

	static Player player() throws Exception {
		return (Player) get(level, "player");
	}

	static MapData map() throws Exception {
		return (MapData) get(level, "map");
	}

	/**
	 * Energy as the HUD counts it, 40 ticks a life: 2 lives and 15 ticks give 95, and 1 life with
	 * 10 ticks gives the 50 used below.
	 */
	static int energy() throws Exception {
		return i("lives") * 40 + i("lifeTicks");
	}

	/**
	 * Runs whole 40 ms frames, rounding up: 100 ms runs 3 frames, 1 ms runs one and 0 runs none.
	 */
	static void frames(int ms) {
		for (int t = 0; t < ms; t += 40) {
			Game.app.tick(40);
			Game.app.paint(screen);
		}
	}

	/**
	 * Posts the key twice, with 0 and then with 1, and runs a frame after each, so the first post
	 * is seen on its own frame before the second.
	 */
	static void key(int code) {
		Game.app.post(code, 0);
		frames(40);
		Game.app.post(code, 1);
		frames(40);
	}

	/** A key of the miner, then the frames until it stands again. */
	static void step(int code) throws Exception {
		key(code);
		// Waits at most 2 s for state 0; the two frames after it let what the move pays or
		// triggers show before the test reads it.
		for (int t = 0; t < 2000 && player().getState() != 0; t += 40) {
			frames(40);
		}
		frames(80);
	}

	static Dialog dialog() throws Exception {
		return (Dialog) get(level, "dialog");
	}

	/** Enters the level of a tile from the map and passes its briefing: play starts, its tips up. */
	static GameScreen enter(int id) throws Exception {
		// State 5 is the briefing, which fire passes; 50 rounds of 120 ms give the level 6 s to
		// reach play (state 1).
		level = Host.toLevel(id).level;
		screen = Image.createImage(240, 320).getGraphics();
		for (int i = 0; i < 50 && level.getState() != 1; i++) {
			if (level.getState() == 5) {
				key('5');
			}
			frames(120);
		}
		assertEquals(1, level.getState());
		return level;
	}

	/** Enters the level of a tile and closes its tips. */
	static GameScreen play(int id) throws Exception {
		enter(id);
		// Several tips can queue, so the dialog is cleared until none is visible.
		for (int i = 0; i < 50 && dialog().isVisible(); i++) {
			dialog().clear();
			frames(120);
		}
		assertEquals(1, level.getState());
		return level;
	}

	@Test
	public void stepsCostEnergyWithWarningsAndLives() throws Exception {
		play(1);
		Player p = player();
		int start = energy();
		step('8'); // walks: 1 each
		step('8');
		step('8');
		assertEquals(3, start - energy());
		assertEquals(6, p.getRow());
		step('8'); // digs earth: 2, then 1 to step into the dug cell
		assertEquals(7, p.getRow());
		assertEquals(6, start - energy());
		step('8'); // the fifth move costs 1 (+1 into the dug cell)
		assertEquals(8, p.getRow());
		assertEquals(8, start - energy());
		set(level, "lives", 1);
		set(level, "lifeTicks", 10); // 50 of 160
		step('8'); // 48 (then 47): at 30%, a warning
		assertTrue(shown(Platform.format(GameState.hudMessages[1], new String[] { "30" })));
		step('8'); // 44: the next warning is at 25%
		assertFalse(shown(Platform.format(GameState.hudMessages[1], new String[] { "27" })));
		assertEquals(1, i("lives"));
		set(level, "lifeTicks", 1);
		step('8'); // the last life is used up
		assertEquals(0, i("lives"));
		set(level, "lifeTicks", 1);
		step('8'); // out of energy: the results
		assertEquals(7, level.getState());
	}

	static int cell(int col, int row) throws Exception {
		return row * map().width() + col;
	}

	static void walk(String keys) throws Exception {
		for (char c : keys.toCharArray()) {
			step(c);
		}
	}

	@Test
	public void veinGivesChunksCashInScoresAndTargetsPassOneByOne() throws Exception {
		play(1);
		Player p = player();
		// Replaces whatever the level put at (3,5), so the chunk count is known.
		GoldVeinManager.getInstance().setSlot(cell(3, 5), -2, 12); // the vein at (3,5), 12 chunks
		walk("8844");
		assertEquals(4, p.getCol()); // the vein keeps what does not fit, and its cell
		assertEquals(10, p.getCarried()); // the bag holds 10
		assertEquals(1000, GameScreen.score); // 100 a chunk dug
		assertEquals(2, GoldVeinManager.getInstance().getAmount(cell(3, 5)));
		step('4'); // a full bag takes no more
		assertEquals(4, p.getCol());
		assertEquals(2, GoldVeinManager.getInstance().getAmount(cell(3, 5)));
		walk("62");
		key('2');
		// Indexed by goldIndex, so the test breaks if the index goes past 3.
		int[] seen = new int[4];
		for (int t = 0; t < 1000; t += 40) {
			frames(40);
			// Counts the frames spent at each target index, to show the targets pass one per frame
			// and not together.
			seen[i("goldIndex")]++;
		}
		assertEquals(3, p.getRow());
		assertEquals(11000, GameScreen.score);
		assertEquals(0, p.getCarried());
		assertTrue(seen[1] > 0 && seen[2] > 0); // 5000 then 11000, one per frame
		assertEquals(2, i("goldIndex"));
	}

	/** Plays out the death fade; checks the miner is back at the exit, 20 energy and 4000 points down. */
	static void diesWith(int message, int energy, int score) throws Exception {
		// The message is read before the frames that play out the fade.
		assertEquals("message", message, i("pendingMessage"));
		frames(80);
		assertEquals(8, level.getState());
		assertFalse((Boolean) get(level, "paused"));
		// The fade gets at most 3 s to bring play back.
		for (int t = 0; t < 3000 && level.getState() != 1; t += 40) {
			frames(40);
		}
		assertEquals(1, level.getState());
		assertEquals(cell(5, 3), player().getTileIndex()); // the exit of the hazard map
		assertEquals(energy - 20, energy());
		// The score never goes below 0: 10000, 6000, 2000 and then 0, not -2000.
		assertEquals(Math.max(0, score - 4000), GameScreen.score);
		assertTrue(dialog().isVisible());
		dialog().clear();
		frames(80);
	}

	@Test
	public void hazardsKillAndTheMinerComesBackAtTheExit() throws Exception {
		play(4); // the hazard map: exit (5,3) over a ladder, shrubs at (2..3,6)
		GameScreen.score = 10000;
		Player p = player();
		MapData m = map();
		m.setTile(cell(5, 4), 53, -98);
		// The step into the hazard still costs its 1 before the death takes 20.
		int e = energy() - 1;
		step('8');
		diesWith(66, e, 10000);
		m.setTile(cell(5, 4), 54, 57);
		e = energy() - 1;
		step('8');
		diesWith(63, e, 6000);
		m.setTile(cell(5, 4), 54, 9);
		// digging beside the shrubs wakes them: they spread into the tunnel
		walk("88846");
		assertEquals(2, TileMap.getInstance().kindAt(cell(4, 6)));
		p.takeChunks();
		step('4'); // into the spreading shrub: the miner jumps back and drops a chunk
		assertEquals(cell(5, 6), p.getTileIndex());
		assertEquals(9, p.getCarried());
		e = energy() - 1;
		key('4');
		m.setTile(cell(5, 6), 4, -98); // no way back: it dies
		// The move was started with key, not step, so the cell behind the miner is filled mid-move
		// and no jump back is possible.
		frames(400);
		m.setTile(cell(5, 6), 54, -98);
		diesWith(64, e, 2000);
		// a quake under the miner buries it
		step('6');
		((Effects) get(level, "effects")).spawn(m, 30, 6, 3, false);
		e = energy();
		// The quake gets up to 9 s to fill the cell and end play.
		for (int t = 0; t < 9000 && level.getState() == 1; t += 40) {
			frames(40);
		}
		assertEquals(4, m.getKind(cell(6, 3)));
		diesWith(63, e, 0);
		m.setTile(cell(6, 3), -99, -98);
		set(level, "spawnTimerA", 30); // 30 energy spent: spawner A puts a creature on an open cell
		frames(80);
		// spawnTimerA set to 30 makes spawner A fire on the next frames.
		assertEquals(1, count((boolean[]) get(get(level, "sensors"), "alive")));
		// a chasing creature costs 10 energy and a jump back
		Sensors sensors = (Sensors) get(level, "sensors");
		set(sensors, "limits", new int[] { 0, 1 });
		// Replaced limits make room for this creature at (8,3), three cells to the miner's right.
		sensors.spawnAt(1, 8, 3);
		e = energy();
		// Waits at most 3 s for the first energy change, the creature's hit.
		for (int t = 0; t < 3000 && energy() == e; t += 40) {
			frames(40);
		}
		assertEquals(e - 10, energy());
		frames(200);
		assertTrue(p.getCol() != 5); // it jumped away
	}

	/** Whether the text is queued for the message box or shown in the banner. */
	static boolean shown(String text) throws Exception {
		// Both fields are static on GameScreen.
		return java.util.Arrays.asList((String[]) get(GameScreen.class, "messages")).contains(text)
				|| text.equals(get(GameScreen.class, "bannerText"));
	}

	@Test
	public void triggersInOrderLimitMovesAndPickupsReward() throws Exception {
		play(0); // the tutorial: triggers down the shaft at (4,3..6), a crate at (2,9)
		Player p = player();
		assertEquals(0, i("triggerIndex"));
		assertTrue(shown(Platform.text(328)));
		step('6'); // the first trigger allows down only
		assertEquals(cell(4, 3), p.getTileIndex());
		step('8');
		assertEquals(1, i("triggerIndex"));
		assertTrue(shown(Platform.text(329)));
		walk("88");
		assertEquals(3, i("triggerIndex"));
		assertTrue(shown(Platform.text(331)));
		step('4'); // all moves again
		assertEquals(cell(3, 6), p.getTileIndex());
		int score = GameScreen.score;
		// Puts the miner right above the crate at (2,9).
		p.setTile(2, 8);
		step('8'); // digs into the crate's cell
		assertTrue(dialog().isVisible());
		// Clears the fog before the dialog closes, so the reveal checked below comes only from the
		// crate.
		map().clearArea(0, 0, 10, 14);
		dialog().clear();
		frames(80);
		// 20000 for the crate and 2000 as the last crate's bonus.
		assertEquals(score + 20000 + 2000, GameScreen.score); // the last crate adds a bonus
		assertTrue(map().getFog().isRevealed(cell(0, 6))); // 6x6 around the miner
		assertFalse(map().getFog().isRevealed(cell(0, 5)));
	}

	@Test
	public void exitBonusAndMilestone() throws Exception {
		play(11); // a deep level with an exit to climb to; milestone 35 cells
		Player p = player();
		// Makes (5,4) a cell the miner can stand in before placing it there.
		map().setTile(cell(5, 4), -99, -98);
		p.setTile(5, 4);
		set(map(), "collected", 30);
		int score = GameScreen.score;
		// Each bonus adds 2000: the milestone warning here, the exit after the climb.
		step('4'); // the 31st cell: within 4 of the milestone
		assertEquals(score + 2000, GameScreen.score);
		assertTrue(shown(GameState.hudMessages[3]));
		walk("62");
		assertEquals(3, p.getRow());
		assertEquals(score + 4000, GameScreen.score);
		assertTrue(shown(GameState.hudMessages[5]));
	}

	/** Raises a random map event whose roll comes out as kind, and plays it out. */
	static void event(int kind) throws Exception {
		long seed = 0;
		// Steps a 48-bit linear congruential generator once, with java.util.Random's multiplier
		// and increment, and tries seeds from 0 up until the low 24 bits of the roll, mod 8, equal
		// kind. The search holds only while GameUtil rolls its seed this way; if it does not, the
		// eventCode assertion fails.
		while ((int) (((seed * 25214903917L + 11L) & 0xffffffffffffL) >>> 16 & 0xffffff) % 8 != kind) {
			seed++;
		}
		set(GameUtil.class, "seed", seed);
		set(map(), "event", 0);
		frames(40);
		assertEquals(kind, i("eventCode"));
		frames(40);
		// State 10 plays the event out; it gets up to 20 s to return to play.
		assertEquals(10, level.getState());
		int t = 0;
		for (; t < 20000 && level.getState() != 1; t += 40) {
			frames(40);
		}
		assertEquals(1, level.getState());
	}

	@Test
	public void randomEventsHaveTheirEffects() throws Exception {
		play(1);
		Player p = player();
		MapData m = map();
		Effects effects = (Effects) get(level, "effects");
		Shop shop = (Shop) get(level, "shop");
		walk("88");
		event(0); // quake: the miner's cell caves in
		// Boxed, since Arrays.asList on an int[] gives a one-element list.
		assertTrue(java.util.Arrays.asList(box(effects.tileIndices)).contains(cell(5, 5)));
		assertEquals(-1, m.getKind(cell(5, 5)));
		step('8');
		frames(3000);
		assertEquals(4, m.getKind(cell(5, 5)));
		// Hides the whole map, so what event 1 reveals is measured from nothing seen.
		m.clearArea(0, 0, m.width(), m.height());
		event(1); // the miner's row is revealed
		assertTrue(m.getFog().isRevealed(cell(0, 6)) && m.getFog().isRevealed(cell(11, 6)));
		assertFalse(m.getFog().isRevealed(cell(0, 7)));
		event(2); // gold sense: back in play, the veins are shown one by one (state 13)
		frames(80);
		assertEquals(13, level.getState());
		frames(40);
		// The three richest hidden veins, richest first, shown one after another.
		int[] tiles = (int[]) get(level, "revealTiles");
		boolean[] seen = m.getFog().revealed;
		assertEquals(3, tiles.length);
		assertTrue(m.getKind(tiles[0]) >= m.getKind(tiles[1]) && m.getKind(tiles[1]) >= m.getKind(tiles[2]));
		assertTrue(m.getKind(tiles[2]) > m.getKind(m.findTarget(false, 0, 0)));
		assertFalse(seen[tiles[0]] || seen[tiles[2]]);
		frames(400);
		assertTrue(seen[tiles[0]] && !seen[tiles[2]]);
		for (int t = 0; t < 20000 && level.getState() != 1; t += 40) {
			frames(40);
		}
		assertTrue(seen[tiles[1]] && seen[tiles[2]]);
		// Marks every cell seen, so the gold sense has no hidden vein left to show.
		m.markArea(0, 0, m.width(), m.height());
		event(2); // with every vein seen, the sense has nothing to show: play goes on
		frames(200);
		assertEquals(1, level.getState());
		int score = GameScreen.score;
		event(3);
		assertEquals(score + 5000, GameScreen.score);
		event(4);
		assertEquals(-50, shop.priceModifier);
		int lives = i("lives");
		event(5);
		assertEquals(lives + 1, i("lives"));
		event(6);
		assertEquals(25, shop.priceModifier);
		event(7);
		assertEquals(40, i("boostTimer"));
		assertEquals(40, i("effectTimer"));
		set(level, "effectTimer", 1); // 39 energy later
		step('8');
		assertEquals(0, shop.priceModifier); // prices are back
	}

	static int count(boolean[] a) {
		int n = 0;
		for (boolean b : a) {
			n += b ? 1 : 0;
		}
		return n;
	}

	/**
	 * Arrays.asList needs Integer[]; an int[] would become a single element.
	 */
	static Integer[] box(int[] a) {
		Integer[] b = new Integer[a.length];
		for (int k = 0; k < a.length; k++) {
			b[k] = a[k];
		}
		return b;
	}

	/** Opens the tool menu (soft key 42), turns it to the slot, shows the preview, uses it. */
	static int[] useSlot(int slot) throws Exception {
		RadialMenu menu = (RadialMenu) get(level, "menu");
		Game.app.post(42, 3);
		frames(80);
		assertTrue(menu.isOpen());
		// Seven presses at most; if the slot is not reached by then, the assertion below fails.
		for (int k = 0; k < 7 && menu.selected != slot; k++) {
			key('6');
		}
		assertEquals(slot, menu.selected);
		// Copied before fire, since the test compares these cells with the map after the charge.
		int[] preview = java.util.Arrays.copyOf((int[]) get(level, "pathTiles"), i("pathCount"));
		key('5');
		frames(80);
		assertFalse(menu.isOpen());
		return preview;
	}

	@Test
	public void chargesBreakWhatTheirPreviewShows() throws Exception {
		// Each slot gets a fresh level 1, so earlier charges leave no broken cells.
		for (int slot = 0; slot < 4; slot++) {
			play(1);
			MapData m = map();
			// Opens (5,9) so the miner can be placed inside the ground.
			m.setTile(cell(5, 9), -99, -98);
			player().setTile(5, 9); // in the ground: earth around, a vein at (7,9), bedrock at the sides
			int[] before = new int[m.cellCount()];
			for (int c = 0; c < before.length; c++) {
				before[c] = m.getKind(c);
			}
			int energy = energy();
			int count = ((RadialMenu) get(level, "menu")).counts[slot];
			java.util.List<Integer> preview = java.util.Arrays.asList(box(useSlot(slot)));
			assertTrue(preview.size() >= 3);
			// Every charge costs 4 energy.
			assertEquals(energy - 4, energy());
			assertEquals(count - 1, ((RadialMenu) get(level, "menu")).counts[slot]);
			for (int c = 0; c < before.length; c++) {
				boolean broken = before[c] != m.getKind(c);
				// A changed cell must be in the preview. An unchanged cell may be in it only when
				// it was not earth (kind 1), so every previewed earth cell breaks.
				assertTrue("slot " + slot + " cell " + c, broken ? preview.contains(c) : !preview.contains(c) || before[c] != 1);
			}
		}
	}

	@Test
	public void digToolSupportAndPopupFromTheMenu() throws Exception {
		play(1);
		RadialMenu menu = (RadialMenu) get(level, "menu");
		menu.addItems(5, 2);
		menu.addItems(6, 1);
		MapData m = map();
		walk("88"); // (5,5), earth to the right
		useSlot(4); // the dig tool marks the earth beside the miner
		assertEquals(0, GoldVeinManager.getInstance().getType(cell(6, 5)));
		assertEquals(0, menu.counts[4]);
		useSlot(5); // a support: its foot, middle and top in the miner's column
		assertEquals(26, m.getKind(cell(5, 6)));
		assertEquals(27, m.getKind(cell(5, 5)));
		assertEquals(28, m.getKind(cell(5, 4)));
		m.setTile(cell(8, 4), -99, -98);
		player().setTile(8, 4);
		step('8'); // faces the rock at (8,5)
		// The support is refused and its count stays at 1.
		useSlot(5); // no room: refused and given back
		assertEquals(1, menu.counts[5]);
		assertEquals(4, m.getKind(cell(8, 5)));
		assertEquals(-1, m.getKind(cell(8, 4)));
		useSlot(6); // the popup asks to leave the mine
		assertEquals(14, level.getState());
		// Command 7 answers the popup and returns to play.
		Game.app.post(7, 3);
		frames(120);
		assertEquals(1, level.getState());
	}

	@Test
	public void mapScrollPauseAndHostPause() throws Exception {
		// The host pauses the MIDlet (an incoming call) while the level's tip shows: past the
		// trial dialog, fire closes the tip and play goes on.
		enter(1);
		assertTrue(level.isMessageShowing());
		frames(400); // read
		// pauseApp then startApp is what the host does around an incoming call.
		org.microemu.MIDletAccess host = org.microemu.MIDletBridge.getMIDletAccess(Game.app);
		host.pauseApp();
		host.startApp();
		Host.stop();
		frames(80);
		// The first fire passes the trial screen back to the level; the second closes the tip.
		key('5');
		assertEquals(Game.LEVEL, Game.app.screen);
		key('5');
		frames(80);
		assertFalse(level.isMessageShowing());
		assertFalse(level.paused);
		Player p = player();
		step('8');
		assertEquals(4, p.getRow());
		step('2');
		assertEquals(3, p.getRow());
		// Key 0 toggles map scrolling (state 2) and back to play.
		key('0');
		assertEquals(2, level.getState());
		int x = i("scrollX");
		// Held for 400 ms so the map scrolls over several frames.
		Game.app.post('6', 0);
		frames(400);
		Game.app.post('6', 1);
		frames(40);
		assertTrue(i("scrollX") > x);
		step('8'); // the miner stays while the map scrolls
		assertEquals(3, p.getRow());
		key('0');
		assertEquals(1, level.getState());
		Game.app.post(9, 3); // the pause soft key: update returns 1, Game pauses the level
		frames(80);
		assertTrue(level.paused);
		int energy = energy();
		// While paused, the step neither moves the miner nor costs energy.
		step('8');
		assertEquals(3, p.getRow());
		Game.app.post(1, 3); // resume
		frames(80);
		assertFalse(level.paused);
		step('8');
		assertEquals(4, p.getRow());
		// Two steps were pressed but only the one after resume cost energy.
		assertEquals(energy - 1, energy());
		// A host pause in plain play: on resume, past the trial dialog, the pause panel shows.
		host.pauseApp();
		host.startApp();
		Host.stop();
		frames(80);
		assertEquals(Game.TRIAL, Game.app.screen);
		key('5');
		assertEquals(Game.LEVEL, Game.app.screen);
		assertTrue(level.paused);
		step('8');
		assertEquals(4, p.getRow());
		Game.app.post(1, 3);
		frames(80);
		assertFalse(level.paused);
		step('8');
		assertEquals(5, p.getRow());
	}

	@Test
	public void resultsCountUpSaveTheBestAndLeaveToTheMap() throws Exception {
		play(1);
		((RadialMenu) get(level, "menu")).addItems(6, 1);
		frames(600);
		GameScreen.score = 12000; // past the second target, 11000
		frames(600);
		useSlot(6);
		key('5'); // leave the mine
		frames(40);
		assertEquals(7, level.getState());
		frames(400);
		int[][] rows = (int[][]) get(level, "hudRows");
		// Partway through the results the score row is still counting up.
		assertTrue(rows[0][1] > 0 && rows[0][1] < 12000);
		frames(800);
		assertEquals(12000, rows[0][1]);
		// Tier 2: both targets, 5000 and 11000, are passed.
		assertEquals(2, ((Byte) get(level, "goldTier")).intValue());
		assertEquals(12000, GameState.bestScores[1]);
		assertEquals(2, GameState.bestRanks[1]);
		key('5');
		assertEquals(Game.MAP, Game.app.screen);
	}
}

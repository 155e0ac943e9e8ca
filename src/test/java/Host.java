import static org.junit.Assert.*;

/**
 * Launches the MIDlet Game headless in MicroEmulator (memory record stores, a 240x320 device, the
 * application descriptor Game.jad), on the test's own class loader so that tests see its statics.
 * Every test starts from a launch, on the trial dialog, and goes on with the keys a player
 * presses. The game loop is stopped; tests drive frames with run and keys with press.
 */
public final class Host {
	/**
	 * A new emulator with new record stores starts the MIDlet: its first launch, on the trial
	 * dialog. The statics that tests change are put back as a new process has them.
	 */
	public static Game launch() throws Exception {
		if (Game.app != null) {
			// The old instance's loop is stopped and its soft keys are cleared, so neither reaches
			// the new launch.
			Game.app.running = false;
			Platform.clearSoftKeys();
		}
		Platform.trialPending = false;
		// These statics outlive a launch on the shared class loader, so they are reset by hand.
		GameScreen.score = GameScreen.stageIndex = GameScreen.chainBonus = GameScreen.maxSpawns = 0;
		GameState.awaitingReward = GameState.rewardReady = false;
		Game.app = null;
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--quiet",
				"--resizableDevice", "240", "320", "--propertiesjad", "Game.jad", "Game" });
		return started();
	}

	/**
	 * Launches the MIDlet again in the same emulator and record stores, as a user starts it again.
	 */
	public static Game relaunch() throws Exception {
		Game old = Game.app;
		// The private Common.instance is reached by reflection. initMIDlet(true) starts the MIDlet
		// again.
		java.lang.reflect.Field common = org.microemu.app.Common.class.getDeclaredField("instance");
		common.setAccessible(true);
		((org.microemu.app.Common) common.get(null)).initMIDlet(true);
		assertNotSame(old, Game.app);
		assertTrue(closed(old));
		return started();
	}

	private static Game started() throws Exception {
		// Waits up to 5 s (250 x 20 ms) for the loop to start, then stops it, so only tests drive
		// frames.
		for (int i = 0; i < 250 && (Game.app == null || !Game.app.running); i++) {
			Thread.sleep(20);
		}
		stop();
		run(80);
		assertEquals(Game.TRIAL, Game.app.screen);
		assertNotNull(Game.app.nagger.currentDialog);
		return Game.app;
	}

	/**
	 * Leaves the first trial dialog with its own key (fire chooses its one button) for the main menu.
	 */
	public static Game pass() {
		press('5');
		assertEquals(Game.MENU, Game.app.screen);
		return Game.app;
	}

	/**
	 * A launch, then the main menu.
	 */
	public static Game toMenu() throws Exception {
		launch();
		return pass();
	}

	/**
	 * Sets up, on the menu, the saved game that the map resumes: past the intro (tiles 0 to 2
	 * open), on the given tile.
	 */
	public static void pastIntro(int tile) {
		for (int i = 0; i < 3; i++) {
			// Only tiles 0 to 2 in state 3 are set to 0. Other states are left as saved.
			if (GameState.tileStates[i] == 3) {
				GameState.tileStates[i] = 0;
			}
		}
		GameState.introShown = true;
		GameState.currentTile = (byte) tile;
	}

	/**
	 * Chooses play in the main menu and lets the world map settle.
	 */
	public static Game play() {
		press('5');
		assertEquals(Game.MAP, Game.app.screen);
		run(400);
		return Game.app;
	}

	/**
	 * From a launch to the world map of a game past its intro, on the given tile.
	 */
	public static Game toTile(int tile) throws Exception {
		toMenu();
		pastIntro(tile);
		return play();
	}

	/**
	 * From a launch into the level of a tile, opened in the saved game, entered from the map with
	 * fire; the random numbers start from the same seed every run.
	 */
	public static Game toLevel(int tile) throws Exception {
		toMenu();
		pastIntro(tile);
		if (GameState.tileStates[tile] != 1) {
			GameState.tileStates[tile] = 0;
		}
		play();
		// Fixing the private seed to 1 just before entering makes the level's random numbers
		// repeat from run to run.
		java.lang.reflect.Field seed = GameUtil.class.getDeclaredField("seed");
		seed.setAccessible(true);
		seed.setLong(null, 1L);
		press('5');
		assertEquals(Game.LEVEL, Game.app.screen);
		return Game.app;
	}

	/**
	 * Whether the MIDlet has told the host that it is destroyed.
	 */
	public static boolean closed(Game game) throws Exception {
		java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		return destroyed.getBoolean(game);
	}

	public static boolean closed() throws Exception {
		return closed(Game.app);
	}

	/**
	 * Stops the game loop, so that only the test advances the game.
	 */
	public static void stop() throws Exception {
		Game.app.running = false;
		// Gives the loop thread time to see running as false and finish its frame.
		Thread.sleep(100);
	}

	/**
	 * Runs frames of 40 ms for the given time.
	 */
	public static void run(int ms) {
		// A time that is not a multiple of 40 is rounded up: run(50) runs two frames.
		for (int t = 0; t < ms; t += 40) {
			Game.app.tick(40);
		}
	}

	/**
	 * Presses and releases a key (or chooses a soft-key command, with action 3), then runs a frame.
	 */
	public static void press(int code) {
		// Action 0 presses and action 1 releases, each followed by a frame, so a press costs 80 ms
		// of game time.
		Game.app.post(code, 0);
		Game.app.tick(40);
		Game.app.post(code, 1);
		Game.app.tick(40);
	}

	public static void command(int id) {
		// Action 3 sends a soft-key command id, followed by one frame.
		Game.app.post(id, 3);
		Game.app.tick(40);
	}
}

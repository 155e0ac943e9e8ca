/**
 * Starts the MIDlet Game headless in MicroEmulator (memory record stores, a 240x320 device, the
 * application descriptor Game.jad), on the test's own class loader so that tests see its statics.
 * The game loop is stopped; tests drive frames with run and keys with press.
 */
public final class Host {
	public static Game boot() throws Exception {
		if (Game.app == null || closed()) {
			Game.app = null;
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--quiet",
					"--resizableDevice", "240", "320", "--propertiesjad", "Game.jad", "Game" });
			for (int i = 0; i < 250 && (Game.app == null || !Game.app.running); i++) {
				Thread.sleep(20);
			}
		}
		stop();
		return Game.app;
	}

	/**
	 * Whether the MIDlet has told the host that it is destroyed.
	 */
	public static boolean closed() throws Exception {
		java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		return destroyed.getBoolean(Game.app);
	}

	/**
	 * Stops the game loop, so that only the test advances the game.
	 */
	public static void stop() throws Exception {
		Game.app.running = false;
		Thread.sleep(100);
	}

	/**
	 * Runs frames of 40 ms for the given time.
	 */
	public static void run(int ms) {
		for (int t = 0; t < ms; t += 40) {
			Game.app.tick(40);
		}
	}

	/**
	 * Presses and releases a key (or chooses a soft-key command, with action 3), then runs a frame.
	 */
	public static void press(int code) {
		Game.app.post(code, 0);
		Game.app.tick(40);
		Game.app.post(code, 1);
		Game.app.tick(40);
	}

	public static void command(int id) {
		Game.app.post(id, 3);
		Game.app.tick(40);
	}
}

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: a full-screen canvas, the loop that updates and repaints the current screen, and the
 * way between the trial dialogs, the main menu, the high scores, the world map and a level.
 */
public final class Game extends MIDlet implements Runnable, CommandListener {
	public static Game app;

	public static boolean highScoresActive;

	static final int TRIAL = 0, MENU = 1, SCORES = 2, MAP = 3, LEVEL = 4;

	final Canvas canvas;

	int screen = TRIAL;

	/**
	 * The screen that the trial dialogs go back to.
	 */
	private int returnScreen = MENU;

	private Object[] returnSoftKeys;

	TrialNagger nagger;

	Dialog menu;

	HighScoreMenu highScores;

	GameScreen2 map;

	GameScreen level;

	/**
	 * Key and command events {code, action} waiting for the next frame.
	 */
	private final Vector events = new Vector();

	private Thread loop;

	volatile boolean running;

	/**
	 * Time played on the map and in levels since the trial dialogs were last shown.
	 */
	private int playTime;

	public Game() {
		app = this;
		canvas = new View();
		canvas.setFullScreenMode(true);
		canvas.setCommandListener(this);
	}

	protected void startApp() {
		// nagger doubles as the first-start flag; a later startApp, after a pause, only passes
		// command 2 to it.
		if (nagger == null) {
			GameUtil.initRandom();
			for (int set = 0; set < 3; set++) {
				for (int page = 0; page < AnimationCache.getPageCount(set); page++) {
					AnimationCache.loadPage(set, page, 0);
				}
			}
			Font plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			// White where the placeholder art leaves the screen dark; the body text, also drawn in
			// white boxes, in a blue that shows on both.
			GameScreen.setFonts(new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xFFFFFF),
					new TextFont(plain, 0x0070E0), new TextFont(plain, 0x0070E0), new TextFont(plain, 0xFFFFFF));
			GameState.load();
			nagger = new TrialNagger();
		} else {
			nagger.handleCommand(2);
		}
		Display.getDisplay(this).setCurrent(canvas);
		running = true;
		// pauseApp ends the loop by clearing running; a thread still alive is reused, a finished
		// one replaced.
		if (loop == null || !loop.isAlive()) {
			loop = new Thread(this);
			loop.start();
		}
	}

	/**
	 * synchronized so that a pause never lands in the middle of a tick or a paint.
	 */
	protected synchronized void pauseApp() {
		running = false;
		if (level != null && screen == LEVEL) {
			if (GameState.inGame && !level.isMessageShowing()) {
				level.pause();
			}
			level.interrupt();
		}
	}

	public void destroyApp(boolean unconditional) {
		running = false;
		notifyDestroyed();
	}

	public static void openUrl(String url) {
		try {
			app.platformRequest(url);
		} catch (Exception e) {
		}
	}

	/**
	 * The high score table has one level, the whole game.
	 */
	public String[][] getLevelNames() {
		return new String[][] { { Platform.getString(434) } };
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			// The measured time goes to tick, so play follows the clock even when frames run late.
			tick((int) (now - last));
			last = now;
			canvas.repaint();
			canvas.serviceRepaints();
			try {
				// Sleeps what is left of a 40 ms frame, about 25 frames a second, but at least 5
				// ms, so a slow frame still leaves time to the event threads.
				Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * One frame: the waiting key events, then the current screen's update, then the save.
	 */
	synchronized void tick(int ms) {
		// Keys posted on the canvas thread are handled here, on the loop thread under the frame's
		// lock, so no screen sees input in the middle of an update or paint.
		while (events.size() > 0) {
			int[] event = (int[]) events.elementAt(0);
			events.removeElementAt(0);
			route(event[0], event[1]);
		}
		if (screen == MAP || screen == LEVEL) {
			playTime += ms;
			// playTime counts only map and level time; the trial screen comes up only if the
			// nagger has a timeout and accepts command 4.
			if (nagger.timeoutMs > 0 && playTime >= nagger.timeoutMs && nagger.handleCommand(4)) {
				if (screen == LEVEL && !level.isMessageShowing()) {
					level.pause();
				}
				showTrial();
			}
		}
		if (Platform.trialPending && screen != TRIAL) {
			showTrial();
		}
		switch (screen) {
		case TRIAL:
			int left = nagger.update(ms);
			// On results 2 or 4 the play timer restarts and the screen that was left comes back,
			// with its soft keys; the menu is built anew instead.
			if (left == 2 || left == 4) {
				playTime = 0;
				if (returnScreen == MENU) {
					showMenu();
				} else {
					screen = returnScreen;
					Platform.restoreSoftKeys(returnSoftKeys);
				}
			}
			break;
		case MENU:
			int[] chosen = menu.poll(ms);
			if (chosen != null && chosen[0] == 1) {
				if (chosen[1] == 0) {
					showMap();
				} else if (chosen[1] == 1) {
					highScores = new HighScoreMenu();
					highScores.onInput(0);
					screen = SCORES;
				} else {
					destroyApp(true);
				}
			}
			break;
		case SCORES:
			if (highScores.update(ms) == 1) {
				Game.highScoresActive = false;
				showMenu();
			}
			break;
		case MAP:
			int code = map.update(ms);
			if (code == 2) {
				enterLevel(GameState.currentTile);
			} else if (code == 6) {
				showMenu();
			}
			break;
		case LEVEL:
			int found = GameState.rewardsFound;
			code = level.update(ms);
			// A reward found in a level earns a run of the bonus shaft: it waits until the reward's
			// panel closes (rewardReady), and starts when the level is left.
			if (GameState.rewardsFound > found) {
				GameState.awaitingReward = true;
			}
			if (code == 1) {
				level.pause();
			} else if (code == 2 && GameState.rewardReady) {
				GameState.rewardReady = false;
				level.resetBonus(true);
				enterLevel(GameData.bonusLevel);
			} else if (code == 2 || code == 4) {
				showMap();
			} else if (code == 3) {
				showMenu();
			}
			break;
		}
		// The save runs after the screen's update, so a frame's changes are written together, at
		// most once per frame.
		if (GameState.saveNeeded) {
			GameState.saveNeeded = false;
			GameState.save();
		}
	}

	private void showTrial() {
		// The screen and its soft keys are kept aside, so the trial dialogs start with none and
		// they can be put back.
		returnScreen = screen;
		returnSoftKeys = Platform.takeSoftKeys();
		screen = TRIAL;
	}

	void showMenu() {
		Platform.clearSoftKeys();
		menu = new Dialog();
		menu.setLayout(0, 3, 0);
		menu.setTitle(Platform.getString(430), null, Graphics.HCENTER);
		for (int i = 0; i < 3; i++) {
			menu.addItem(i, 0, Platform.getString(431 + i), null, i);
		}
		menu.addButton(0, 0);
		menu.setBounds(Platform.getScreenWidth(), Platform.getScreenHeight());
		menu.show();
		screen = MENU;
	}

	/**
	 * Sets the world map up in the order of its own comment: 0, 1, 3, 2, 4. A map already shown
	 * in this session is resumed: it keeps its text panel and starts again in state 3, which
	 * takes the current tile's new state.
	 */
	void showMap() {
		Platform.clearSoftKeys();
		boolean resume = map != null;
		if (!resume) {
			map = new GameScreen2();
		}
		map.loaded = resume;
		map.queuedState = 3;
		map.enterState(0);
		map.enterState(1);
		map.enterState(3);
		map.enterState(2);
		map.enterState(4);
		screen = MAP;
	}

	void enterLevel(int id) {
		if (level == null) {
			level = new GameScreen();
		}
		try {
			// Every state of the level screen runs, then every load phase in order; an IOException
			// goes back to the map.
			for (int i = 0; i <= 6; i++) {
				level.enterState(i);
			}
			for (int phase = 0; phase <= 6; phase++) {
				level.loadLevel(id, phase);
			}
			screen = LEVEL;
		} catch (IOException e) {
			showMap();
		}
	}

	private void route(int code, int action) {
		switch (screen) {
		case TRIAL:
			if (nagger.currentDialog != null) {
				nagger.currentDialog.onKey(code, action);
			}
			break;
		case MENU:
			menu.onKey(code, action);
			break;
		case SCORES:
			if (highScores.current != null) {
				highScores.current.onKey(code, action);
			}
			break;
		case MAP:
			// Soft-key commands reach the map as a code; other keys set or clear one bit of
			// inputFlags: 1 left, 2 right, 4 up, 8 down, 16 fire.
			if (action == 3) {
				map.keyCode = code;
			} else {
				int bit = 0;
				switch (Platform.keyToAction(code)) {
				case '4':
					bit = 1;
					break;
				case '6':
					bit = 2;
					break;
				case '2':
					bit = 4;
					break;
				case '8':
					bit = 8;
					break;
				case '5':
					bit = 16;
					break;
				}
				// A press sets the bit and its release clears it, so the flags hold the keys that
				// are down now.
				map.inputFlags = action == 0 ? map.inputFlags | bit : map.inputFlags & ~bit;
			}
			break;
		case LEVEL:
			level.handleKey(code, action);
			break;
		}
	}

	void post(int code, int action) {
		events.addElement(new int[] { code, action });
	}

	public void commandAction(Command c, Displayable d) {
		int id = Platform.commandId(c);
		if (id >= 0) {
			post(id, 3);
		}
	}

	synchronized void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		switch (screen) {
		case TRIAL:
			if (nagger.currentDialog != null) {
				nagger.currentDialog.paint(g);
			}
			break;
		case MENU:
			menu.paint(g);
			break;
		case SCORES:
			if (highScores.current != null) {
				highScores.current.paint(g);
			}
			break;
		case MAP:
			paintMap(g);
			break;
		case LEVEL:
			level.paint(g);
			break;
		}
		// Undoes any translation or clip a screen left, so the soft-key labels land at the true
		// corners.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
		for (int side = 0; side < 2; side++) {
			Command key = Platform.softKey(side);
			if (key != null) {
				g.setColor(0x808080);
				g.drawString(key.getLabel(), side == 0 ? 2 : canvas.getWidth() - 2, canvas.getHeight() - 1, Graphics.BOTTOM | (side == 0 ? Graphics.LEFT : Graphics.RIGHT));
			}
		}
	}

	/**
	 * Draws the world map from GameScreen2's fields: the map at the scroll position, each tile's
	 * sprite and counter at its point, the current tile's icon, the tile name, the status text,
	 * the text panel and the popup.
	 */
	private void paintMap(Graphics g) {
		if (map.mapAnimation == null) {
			return;
		}
		int x = -map.scrollX;
		int y = -map.scrollY;
		map.mapAnimation.draw(g, x, y);
		// Forty tile points are read; an index past the listed points gives the anchor.
		for (int i = 0; i < 40; i++) {
			FrameInfo point = map.mapAnimation.getPoint(i);
			int px = x + point.x;
			int py = y + point.y + map.mapAnimation.getY();
			if (map.tileSprites[i] != null) {
				map.tileSprites[i].draw(g, px, py);
			}
			// A counter shows only on tiles in state 1.
			if (map.tileCounters[i] != null && GameState.tileStates[i] == 1) {
				map.tileCounters[i].draw(g, px, py + 12);
			}
			if (i == GameState.currentTile && map.iconSprites[0] != null) {
				map.iconSprites[0].draw(g, px, py);
			}
		}
		int w = canvas.getWidth();
		g.setColor(0xffffff);
		if (map.tileNames != null) {
			g.drawString(map.tileNames[GameState.currentTile], w >> 1, 2, Graphics.TOP | Graphics.HCENTER);
		}
		if (map.statusText != null) {
			g.drawString(map.statusText, w >> 1, canvas.getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
		// The panel is centred and sits 20 px above the bottom edge.
		map.textPanel.paint(g, (w - map.textPanel.getWidth()) / 2, canvas.getHeight() - map.textPanel.getHeight() - 20);
		if (map.popup != null) {
			map.popup.paint(g);
		}
	}

	private final class View extends Canvas {
		protected void paint(Graphics g) {
			Game.this.paint(g);
		}

		/**
		 * The soft keys of a full-screen canvas arrive as keys -6 (left) and -7 (right): they
		 * choose the command shown on that side.
		 */
		protected void keyPressed(int keyCode) {
			// -6 gives side 0 and -7 side 1; any other key, or a side without a command, is posted
			// as a plain key.
			Command key = keyCode == -6 || keyCode == -7 ? Platform.softKey(-6 - keyCode) : null;
			if (key != null) {
				commandAction(key, this);
			} else {
				post(keyCode, 0);
			}
		}

		protected void keyReleased(int keyCode) {
			post(keyCode, 1);
		}
	}
}

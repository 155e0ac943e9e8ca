import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Entering tile 0's level from the world map as Game does: the briefing, then play.
 */
public class LevelEntryTest {
	@Test
	public void mapEntersLevelOnBriefingThenPlay() throws Exception {
		Game game = Host.boot();
		GameState.newGame();
		GameState.tileStates[0] = GameState.tileStates[1] = GameState.tileStates[2] = 0;
		GameState.introShown = true;
		game.map = null;
		game.showMap();
		Host.run(400);
		Host.press('5');
		assertEquals(Game.LEVEL, game.screen);
		Host.run(200);
		GameScreen level = game.level;
		assertEquals(5, level.getState());
		Image screen = Image.createImage(240, 320);
		level.paint(screen.getGraphics());
		Host.press('5');
		// The tips of play close with fire or with a soft key, which then does nothing else.
		for (int i = 0; i < 20 && (level.getState() != 1 || level.isMessageShowing()); i++) {
			Host.run(400);
			if (level.getState() != 1) {
				Host.press('5');
			} else if (level.isMessageShowing()) {
				Host.command(9);
			}
		}
		assertEquals(1, level.getState());
		Host.run(200);
		java.lang.reflect.Field paused = GameScreen.class.getDeclaredField("paused");
		paused.setAccessible(true);
		assertFalse(paused.getBoolean(level));
		// Once the tips are closed, play has its pause soft key.
		assertEquals(9, Platform.commandId(Platform.softKey(0)));
		level.paint(screen.getGraphics());
	}
}

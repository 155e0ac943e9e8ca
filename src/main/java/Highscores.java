/**
 * Takes the game's total score into the high score table of HighScoreMenu. The world map submits
 * the total each time it settles on a tile, so a total already in the table is not added again.
 */
public final class Highscores {
	private static Highscores instance;

	public static Highscores getInstance() {
		if (instance == null) {
			instance = new Highscores();
		}
		return instance;
	}

	public void submit(int score) {
		HighScoreMenu table = new HighScoreMenu();
		// Only the first five rows of table 0 are checked; an equal score is not added twice.
		for (int row = 0; row < 5; row++) {
			if (HighScoreMenu.scores[0][row][0] == score) {
				return;
			}
		}
		table.addScore(0, new int[] { score });
	}
}

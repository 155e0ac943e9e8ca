public final class GameState {
	public static String amountFormat;

	public static int artifactCount;

	public static boolean awaitingReward;

	public static int baseScore;

	public static int bestCoins;

	public static byte[] bestRanks;

	public static int[] bestScores;

	public static int bestStars;

	public static int bonusTotal;

	public static String[] briefingTexts;

	public static String currencyFormat;

	public static byte currentTile;

	public static String[] eventNames;

	public static boolean finished;

	public static String[] hudMessages;

	public static boolean inGame;

	public static boolean introClosed;

	public static boolean introShown;

	public static boolean levelDirty;

	public static byte[] levelFlags;

	public static byte[] levelLocked;

	public static boolean lowEnergyHintShown;

	public static String pauseTitle;

	public static String[] popupTexts;

	public static int progress;

	public static String[] resultLabels;

	public static boolean resultsSaved;

	public static boolean rewardReady;

	public static byte[] rewardsClaimed;

	public static int rewardsFound;

	public static boolean saveNeeded;

	public static boolean scanHintShown;

	public static boolean shopHintShown;

	public static boolean skipResults;

	public static String thousandsSeparator;

	public static int[] tileGoals;

	public static int[] tileStates;

	public static String[] yesNo;

	public static boolean cheatsEnabled() {
		return false;
	}

	public static int getScore() {
		return 0;
	}
}

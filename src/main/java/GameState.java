import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The saved game (world map and per-level results) and the texts the screens read, all static.
 * Tile states on the world map: 0 open, 1 completed, 2 locked, 3 about to be revealed, 4 hidden.
 */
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

    static final String RECORD = "gs";

    private static final int TILES = 40;

    public static boolean cheatsEnabled() {
        return false;
    }

    /**
     * The total score: the best score of every level plus the bonuses and the best bonus shaft
     * coins. baseScore is the part that the 40 map levels give.
     */
    public static int getScore() {
        // This adds every level in bestScores, including those past the 40 map tiles.
        int total = bonusTotal + bestCoins;
        for (int i = 0; i < bestScores.length; i++)
            total += bestScores[i];
        return total;
    }

    /**
     * Reads the texts, then the saved game, or sets up a new game when there is none.
     */
    public static void load() {
        briefingTexts = texts(600, 6);
        hudMessages = texts(610, 6);
        eventNames = texts(620, 8);
        resultLabels = texts(630, 17);
        yesNo = texts(650, 2);
        popupTexts = texts(655, 2);
        pauseTitle = Platform.getString(660);
        currencyFormat = Platform.getString(661);
        thousandsSeparator = Platform.getString(662);
        amountFormat = Platform.getString(663);
        // The arrays are built here at the sizes GameData gives, because read fills them in place
        // and takes its lengths from them.
        newGame();
        byte[] data = Platform.loadRecord(RECORD);
        if (data != null) {
            try {
                read(new DataInputStream(new ByteArrayInputStream(data)));
            } catch (Exception e) {
                // A record that is short or breaks partway leaves some fields read and some not,
                // so the whole game is reset again.
                newGame();
            }
        }
        // Refresh works out rewardsFound, artifactCount and baseScore, which the screens read.
        refresh();
    }

    /**
     * Carries the level results into the world map, then writes the saved game.
     */
    public static void save() {
        // Refresh runs first so that levels completed since the last load are stored as completed
        // tiles.
        refresh();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The fields must be written in exactly the order read takes them back.
            out.writeByte(currentTile);
            out.writeInt(progress);
            out.writeBoolean(finished);
            out.writeBoolean(introShown);
            out.writeBoolean(introClosed);
            for (int i = 0; i < TILES; i++) {
                // Only the low byte is written. States 0 to 4 and rank goals fit in it.
                out.writeByte(tileStates[i]);
                out.writeByte(tileGoals[i]);
            }
            for (int i = 0; i < bestScores.length; i++) {
                out.writeInt(bestScores[i]);
                out.writeByte(bestRanks[i]);
                out.writeByte(levelFlags[i]);
                out.writeByte(levelLocked[i]);
            }
            // Its length comes from GameData.rewardLevels, as do the per-level loops above from
            // levelFiles. A record written with other lengths is read out of step, or runs short
            // and starts a new game.
            out.write(rewardsClaimed);
            out.writeInt(bestCoins);
            out.writeInt(bestStars);
            out.writeInt(bonusTotal);
            out.writeBoolean(shopHintShown);
            out.writeBoolean(scanHintShown);
            out.writeBoolean(lowEnergyHintShown);
            out.close();
            // A failed save is dropped in silence, and the game in memory goes on unchanged.
            Platform.saveRecord(RECORD, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * A new game: tiles 0 to 2 open (revealed by the intro), 3 to 27 locked, the side shafts 28
     * to 38 and the last mine 39 hidden; nothing scored.
     */
    static void newGame() {
        int levels = GameData.levelFiles.length;
        tileStates = new int[TILES];
        tileGoals = new int[TILES];
        for (int i = 0; i < TILES; i++)
            tileStates[i] = i < 3 ? 3 : i < 28 ? 2 : 4;
        currentTile = 0;
        progress = 0;
        finished = false;
        introShown = false;
        introClosed = false;
        bestScores = new int[levels];
        bestRanks = new byte[levels];
        levelFlags = new byte[levels];
        levelLocked = new byte[levels];
        rewardsClaimed = new byte[GameData.rewardLevels.length];
        bestCoins = 0;
        bestStars = 0;
        bonusTotal = 0;
        shopHintShown = false;
        scanHintShown = false;
        lowEnergyHintShown = false;
    }

    private static void read(DataInputStream in) throws Exception {
        currentTile = in.readByte();
        progress = in.readInt();
        finished = in.readBoolean();
        introShown = in.readBoolean();
        introClosed = in.readBoolean();
        for (int i = 0; i < TILES; i++) {
            tileStates[i] = in.readByte();
            tileGoals[i] = in.readByte();
        }
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = in.readInt();
            bestRanks[i] = in.readByte();
            levelFlags[i] = in.readByte();
            levelLocked[i] = in.readByte();
        }
        in.readFully(rewardsClaimed);
        bestCoins = in.readInt();
        bestStars = in.readInt();
        bonusTotal = in.readInt();
        shopHintShown = in.readBoolean();
        scanHintShown = in.readBoolean();
        lowEnergyHintShown = in.readBoolean();
    }

    /**
     * Applies what a level wrote to the world map. A level with a new best rank (levelFlags 1)
     * becomes completed with the rank as its counter goal; on the current tile progress keeps the
     * old goal, so the map counts the new steps up. Flag 3 opens a hidden tile (tile 39 once all
     * rewards are found); a side shaft opens when its linked mine is completed.
     */
    private static void refresh() {
        // This loop indexes the level arrays up to TILES, so there must be at least 40 levels.
        for (int i = 0; i < TILES; i++) {
            // Only a rank better than the stored goal changes the tile. For example, goal 1 and a
            // new rank 3 on the current tile set progress to 1 and the goal to 3, so the map
            // counts up from 1 to 3.
            if (levelFlags[i] == 1 && bestRanks[i] > tileGoals[i]) {
                if (i == currentTile)
                    progress = tileGoals[i];
                tileGoals[i] = bestRanks[i];
                tileStates[i] = 1;
            } else if (levelFlags[i] == 3 && tileStates[i] == 4) {
                tileStates[i] = 3;
            }
        }
        // A side shaft (28 to 38) opens, through the reveal GameScreen2 has for it, once the
        // mine it links to is completed.
        for (int i = 0; i < GameData.tileLinks.length; i += 2) {
            // tileLinks holds pairs (mine, shaft). This loop runs after the one above, so a mine
            // completed in this same refresh opens its shaft at once.
            if (tileStates[GameData.tileLinks[i]] == 1 && tileStates[GameData.tileLinks[i + 1]] == 4)
                tileStates[GameData.tileLinks[i + 1]] = 3;
        }
        rewardsFound = 0;
        // Each claimed entry adds its byte value.
        for (int i = 0; i < rewardsClaimed.length; i++)
            rewardsFound += rewardsClaimed[i];
        // The artifact panel shows image n for the (n+1)th reward, read before this update.
        artifactCount = rewardsFound;
        baseScore = 0;
        // Only the 40 map levels count here, while getScore adds every level.
        for (int i = 0; i < TILES; i++)
            baseScore += bestScores[i];
    }

    /**
     * The texts have consecutive string ids from first on.
     */
    private static String[] texts(int first, int count) {
        String[] texts = new String[count];
        for (int i = 0; i < count; i++)
            texts[i] = Platform.getString(first + i);
        return texts;
    }
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A screen for high scores.
 */
public final class HighScoreMenu {
    /**
     * The current level names for the high score table.
     */
    private static String[][] names;

    /**
     * The menu state: [0] the number of levels, [1] the number of fields per score, [2] the selected level,
     * [3] the screen being shown.
     */
    static int[] menuState;

    /**
     * The high scores for the table.
     */
    static int[][][] scores;

    /**
     * Set when the menu was entered with input 1.
     */
    private boolean isRetry;

    /**
     * The dialog the high score screen is currently displaying.
     */
    Dialog current;

    /**
     * The screens in the high score dialog.
     */
    private Dialog screens[];

    /**
     * The index to go to when pressing back in the screens.
     */
    private int[] returnTargets;

    /**
     * Constructs a new high score menu and loads the saved scores.
     */
    public HighScoreMenu() {
        menuState = new int[5];
        menuState[0] = Game.app.getLevelNames().length;
        menuState[1] = 1;
        // Each level has six rows, while only five are saved and shown. The sixth row takes the
        // entry pushed off the bottom by addScore.
        scores = new int[menuState[0]][6][menuState[1]];
        loadScores();
    }

    public final boolean onInput(int statePushed) {
        isRetry = statePushed == 1;

        // With a single level or on a retry, go straight to the score display.
        if (menuState[0] == 1 || isRetry) {
            // A single level or a retry skips the level list and shows the scores at once.
            menuState[3] = 1;
        }

        // Otherwise show the level list.
        else {
            menuState[3] = 0;
        }

        // Inputs 1 and 2 report false, and every other input reports true.
        if (statePushed == 2
                || statePushed == 1) {
            return false;
        }
        return true;
    }

    public final int update(int ms) {
        // Let the game know the high score menu is active.
        Game.highScoresActive = true;

        int result = 0;

        // If we are starting a new screen, create it.
        if (screens == null) {
            buildScreens();
        }

        // If the current dialog is not set, or if it is not set to the current state for the screen,
        // change it to a dialog that is set to that state.
        if (current != screens[menuState[3]]) {
            // Set the dialog to the one for the current screen.
            current = screens[menuState[3]];

            // Fill in the score dialog.
            if (menuState[3] == 1) {
                // Back leads to the level list only when there is one to return to.
                if (isRetry || menuState[0] <= 1) {
                    // -7 means that back leaves the high score menu.
                    returnTargets[1] = -7;
                } else {
                    returnTargets[1] = 0;
                }

                // Set the title as the current level name.
                current.setTitle(names[menuState[2]][0], null, 1);

                // Set the text as the scores for the level.
                String text = "";
                // Rows are numbered 1 to 5, as formatEntry expects.
                for (int i = 1; i <= 5; i++) {
                    text += formatEntry(menuState[2], i);
                    if (i < 5) {
                        text += "\\n";
                    }
                }

                // Add the text as an item to the dialog.
                current.addItem(0, 1, text, null, -1);


                // Make sure the dialog is full screen.
                current.setBounds(Platform.getScreenWidth(), Platform.getScreenHeight());
            }

            current.show();
            return result;
        }

        // Poll the dialog using the elapsed time.
        int[] polledEvent = current.poll(ms);

        // If no event was polled, do nothing.
        if (polledEvent != null) {

            // If this was a back action, go to the appropriate back state.
            if (polledEvent[0] == 0) {
                if (polledEvent[1] == 5) {
                    // The back target comes from returnTargets, which buildScreens and the score
                    // setup fill in.
                    menuState[3] = returnTargets[menuState[3]];

                    // If this was a return to the main menu, return the result.
                    if (menuState[3] == -7) {
                        result = 1;
                        current = null;
                        screens = null;
                    }
                }
            }

            // If this was a selection of a level, go to the detailed scores for that level.
            else if (polledEvent[0] == 1) {
                if (menuState[3] == 0) {
                    // Item indices match level indices, because buildScreens adds item i for level
                    // i.
                    menuState[2] = polledEvent[1];
                    menuState[3] = 1;
                }
            }
        }
        return result;
    }

    /**
     * Adds a score to the high score list of the first level.
     *
     * @param mapIndex  not used
     * @param scoreData the score data
     * @return the place (1 to 5) where the score was added, or -1 if the score was not high enough
     */
    final int addScore(int mapIndex, int[] scoreData) {
        // The resulting placement, lowered for each row the new entry passes.
        int placement = 6;

        // Create a new array for holding the new entry data.
        int[] newEntry = new int[1];
        // The new entry has a single field, so scoreData must not be longer than one value.
        for (int i = 0; i < scoreData.length; i++) {
            newEntry[i] = scoreData[i];
        }

        // If the score was high enough to place on the table, place it on.
        if (newEntry[0] > scores[0][4][0]) {
            // Place the score in the appropriate row. The rows below the one used have each entry shifted
            // down.
            for (int placementScan = 4; placementScan >= 0; placementScan--) {
                if (newEntry[0] > scores[0][placementScan][0]) {
                    // Rows are moved by reference. Each row that the new score beats moves down
                    // one place, and the entry pushed out of row 5 lands in the unsaved sixth row.
                    scores[0][placementScan + 1] = scores[0][placementScan];
                    placement--;

                    // If we have checked all rows, fill the first with our new entry.
                    if (placementScan == 0) {
                        scores[0][placementScan] = newEntry;
                        break;
                    }
                }

                // Otherwise place the new entry just below this row.
                if (newEntry[0] <= scores[0][placementScan][0]) {
                    // For example, with scores 50, 40, 30, 20 and 10, a new score of 35 moves 30
                    // and 20 down and goes into the third row, so the placement is 3.
                    scores[0][placementScan + 1] = newEntry;
                    break;
                }
            }

            // Save the new scores to the record store.
            saveScores();

            // Return the index of the placement.
            return placement;
        }

        // The score was not high enough.
        return -1;
    }

    /**
     * Formats a score entry of the selected level.
     *
     * @param row   not used
     * @param index the score index, starting at 1
     * @return the formatted string
     */
    private static String formatEntry(int row, int index) {
        // The entry number, a period and a space.
        String text = index + ". ";

        // Add each field of the entry.
        for (int field = 0; field < 1; field++) {
            text += GameUtil.formatNumber(scores[menuState[2]][index - 1][0]);

            // The index starts at 1, so a space always follows the score.
            if (index != 0) {
                text += " ";
            }
        }

        // Return the generated string.
        return text;
    }

    /**
     * Saves the current scores to the record store. Errors are ignored.
     */
    static void saveScores() {
        try {
            // Open the data stream.
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytesOut);

            // Loop through all the high scores.
            for (int mapIndex = 0; mapIndex < menuState[0]; mapIndex++) {
                // Only the first five rows are written, matching the order loadScores reads them
                // in.
                for (int i = 0; i < 5; i++) {
                    for (int field = 0; field < menuState[1]; field++) {
                        out.writeInt(scores[mapIndex][i][field]);
                    }
                }
            }

            // Save the data to the record store.
            Platform.saveRecord("hs", bytesOut.toByteArray());

            // Close the stream.
            out.close();
            bytesOut.close();
        } catch (Exception e) {
        }
    }


    /**
     * Loads the saved scores from the record store. Errors are ignored.
     */
    private static void loadScores() {
        try {
            // Load the data from the store.
            byte[] scoresData = Platform.loadRecord("hs");

            // Read the data into an array.
            if (scoresData != null) {
                ByteArrayInputStream bytesIn = new ByteArrayInputStream(scoresData);
                DataInputStream in = new DataInputStream(bytesIn);

                // Read all of the high scores in the order they were written.
                for (int mapIndex = 0; mapIndex < menuState[0]; mapIndex++) {
                    for (int i = 0; i < 5; i++) {
                        for (int field = 0; field < menuState[1]; field++) {
                            // Data that is too short throws, and the exception is caught. Rows
                            // read before that keep their loaded values, and the rest stay 0.
                            scores[mapIndex][i][field] = in.readInt();
                        }
                    }
                }
                in.close();
                bytesIn.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the screens managed by this menu: the level list when there is more than one level, and the
     * score screen.
     */
    public final void buildScreens() {
        names = Game.app.getLevelNames();

        screens = new Dialog[2];
        returnTargets = new int[screens.length];

        // With a single level, no level list is built and screens[0] stays null; onInput then
        // never selects it.
        if (menuState[0] != 1) {
            screens[0] = new Dialog();
            returnTargets[0] = -7;
            screens[0].setLayout(0, menuState[0], 0);
            screens[0].setTitle(
                    Platform.getString(39),
                    null, 1);

            for (int i = 0; i < menuState[0]; i++) {
                screens[0].addItem(i, 0, names[i][0], null, i);
            }
            screens[0].addButton(0, 0);
            screens[0].addButton(5, 1);
            screens[0].setBounds(Platform.getScreenWidth(), Platform.getScreenHeight());
        }

        screens[1] = new Dialog();
        screens[1].setLayout(1, 1, 0);
        // The score screen's title and text are filled in by update each time it is shown.
        screens[1].addButton(5, 1);
    }


}

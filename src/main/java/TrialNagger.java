/**
 * Shows the trial dialogs on trial builds.
 */
public final class TrialNagger implements Runnable {
    /**
     * The trial link property, or "nolink" when no link is offered.
     */
    private String link;

    /**
     * A flag indicating if the trial dialogs are used in this build. It is set when a trial link property
     * is present.
     */
    boolean available;

    /**
     * A flag indicating if the link option is offered.
     */
    private boolean linkEnabled;

    /**
     * The index of the dialog to display.
     */
    int state = 0;

    /**
     * Not used.
     */
    int pendingAction;

    /**
     * The trial timeout property, in milliseconds.
     */
    int timeoutMs;

    /**
     * A flag indicating that the user chose to leave the trial dialogs.
     */
    boolean exitRequested;

    /**
     * A flag indicating that the application is to be closed.
     */
    boolean finished;

    /**
     * The number of times this application has been launched.
     */
    private int launchCount;

    /**
     * The maximum number of launches, or 0 when launches are not counted.
     */
    private int maxLaunches;

    /**
     * The dialogs being displayed.
     */
    private Dialog[] dialogs;

    /**
     * The dialog the trial nag is currently displaying.
     */
    Dialog currentDialog;

    /**
     * Constructs a new trial nagger from the trial properties and counts this launch.
     */
    public TrialNagger() {
        // Get the trial link, and set the availability based on whether or not a link was provided.
        link = Platform.getProperty(10);
        // The link property alone decides whether the trial dialogs are used at all.
        available = link != null;
        // When the link is missing, this flag is true, but nothing is shown because the dialogs
        // are not used.
        linkEnabled = !"nolink".equals(link);

        // Get the timeout property.
        String timeoutString = Platform.getProperty(11);
        if (timeoutString != null) {
            // The property is in seconds, so 30 gives 30000. A value that is not a number throws
            // from the constructor.
            timeoutMs = Integer.parseInt(timeoutString) * 1000;
        }

        // Get the maximum number of launches and check with the record store how many times the application
        // has been launched so far.
        String maxLaunchesString = Platform.getProperty(12);
        if (maxLaunchesString != null) {
            maxLaunches = Integer.parseInt(maxLaunchesString);

            // A value of 0 will result in no checking for a launch count.
            if (maxLaunches != 0) {
                // Load the launch counting data from the record store.
                byte[] launchCountData = Platform.loadRecord("pc");

                // If there is no launch count data, create the data.
                if (launchCountData == null) {
                    launchCountData = new byte[1];
                }
                // Otherwise read the count.
                else {
                    // The count is stored in one signed byte, so it wraps past 127 to -128.
                    launchCount = launchCountData[0];
                }

                // Increment and save the launch count.
                launchCount++;
                launchCountData[0] = (byte) launchCount;
                Platform.saveRecord("pc", launchCountData, 1);

                // Once the launch limit is passed, start with the second dialog.
                if (launchCount > maxLaunches) {
                    // With a limit of 5, the sixth launch starts on the second dialog.
                    state = 1;
                }
            }
        }
    }

    /**
     * Handles the given command. Depending on the command, the displayed dialog may change.
     *
     * @param command the command to handle
     * @return <code>true</code> if the nagger handles the command, <code>false</code> if not
     */
    public final boolean handleCommand(int command) {
        // Ignore the command if the trial dialogs are not used.
        if (!available) {
            return false;
        }

        if (command == 2) {
            Platform.acknowledgeLaunch();

            // Once the launch limit is passed, show the second dialog, else the first.
            if (launchCount > maxLaunches) {
                // This repeats the constructor's choice, so the limit check stays the same after
                // the command.
                state = 1;
            } else {
                state = 0;
            }

            return true;
        }

        if (command == 4) {
            exitRequested = false;

            // Show the third dialog.
            state = 2;

            return true;
        }

        return false;
    }

    /**
     * Updates this trial nagger.
     *
     * @param ms the number of milliseconds to advance
     * @return 2 if the trial dialogs are not used, 4 if the user left the dialogs, else 0
     */
    public final int update(int ms) {
        if (!available) {
            return 2;
        }

        // Skip all updates once the application is being closed.
        if (finished) {
            return 0;
        }

        int result = 0;

        // Build the dialogs if needed.
        if (dialogs == null) {
            buildDialogs();
        }

        // If the current dialog is not the one for the current state, switch to it.
        if (currentDialog == null || currentDialog != dialogs[state]) {
            // Switching dialogs only shows the new one; polling starts on the next update.
            currentDialog = dialogs[state];
            currentDialog.show();
            return result;
        }

        // Poll the dialog.
        int[] polledEvent = currentDialog.poll(ms);
        if (polledEvent != null) {
            // Codes 1 and 5 both leave the dialogs, 24 opens the link and closes the application,
            // and 6 only closes it.
            if (polledEvent[1] == 1) {
                exitRequested = true;
                result = 4;
            }

            // Open the link and close the application.
            else if (polledEvent[1] == 24) {
                Game.openUrl(link);
                finished = true;
            }

            else if (polledEvent[1] == 5) {
                exitRequested = true;
                result = 4;
            }

            // Close the application.
            else if (polledEvent[1] == 6) {
                finished = true;
            }
        }

        // On leaving, reset the state and drop the dialogs so they are built again next time.
        if (result != 0) {
            // State is reset only on leaving, so the next entry starts from the first dialog and
            // rebuilds the dialogs.
            state = 0;
            Platform.clearTrialState();
            currentDialog = null;
            dialogs = null;
        }

        if (finished) {
            try {
                // finished stays set, so each later update returns 0 at once even if closing
                // fails.
                Game.app.destroyApp(false);
            } catch (Exception e) {
                // Errors when quitting are ignored.
            }
        }

        return result;
    }

    /**
     * Does nothing. This method is implemented for the {@link Runnable} interface.
     */
    public final void run() {
    }

    /**
     * Builds the three dialogs managed by this nagger.
     */
    public final void buildDialogs() {
        String mainString = Platform.getString(411);
        String trialPromptString;
        String fullString;
        String trialNumString = null;

        // If launches are counted, add the number of launches left.
        if (maxLaunches > 0) {
            // The launch being shown counts too: a limit of 5 with a count of 3 shows 3 launches
            // left.
            trialNumString = Platform.formatString(Platform.getString(412),
                    new String[]{Integer.toString(maxLaunches - launchCount + 1)});

            // The separator is a backslash followed by n, not a newline character; the dialog text
            // gets it as two characters.
            mainString += "\\n" + trialNumString;

            if (launchCount > maxLaunches) {
                fullString = Platform.getString(413);
            } else {
                fullString = Platform.getString(414);
            }
        } else {
            fullString = Platform.getString(414);
        }

        // Only show the link option if that was enabled.
        if (linkEnabled) {
            Platform.showNotice(24, 415, null, 0);

            fullString += "\\n" + Platform.getString(416);
            trialPromptString = Platform.getString(417);
        } else {
            trialPromptString = Platform.getString(418);
            fullString += "\\n" + trialPromptString;
        }

        dialogs = new Dialog[3];
        String titleString = Platform.getString(419);

        // Initialize the first dialog.
        dialogs[0] = new Dialog();
        dialogs[0].setLayout(1, 2, 0);
        dialogs[0].setTitle(titleString, null, 1);
        dialogs[0].addItem(1, 1, mainString, null, 0);
        dialogs[0].addButton(1, 0);

        // Make sure it is full screen.
        dialogs[0].setBounds(Platform.getScreenWidth(), Platform.getScreenHeight());

        // Initialize the second dialog.
        dialogs[1] = new Dialog();
        dialogs[1].setLayout(1, 2, 0);
        dialogs[1].setTitle(titleString, null, 1);
        dialogs[1].addItem(1, 1, fullString, null, 0);

        // Add the link button if the link is enabled.
        if (linkEnabled) {
            dialogs[1].addButton(24, 0);
        }

        dialogs[1].addButton(6, 1);

        // Make sure it is full screen.
        dialogs[1].setBounds(Platform.getScreenWidth(), Platform.getScreenHeight());

        // Initialize the third dialog.
        dialogs[2] = new Dialog();
        dialogs[2].setLayout(1, 2, 0);
        dialogs[2].setTitle(titleString, null, 1);
        dialogs[2].addItem(1, 1, trialPromptString, null, 0);

        // Add the link button if the link is enabled.
        if (linkEnabled) {
            dialogs[2].addButton(24, 0);
        }
        // Once the limit is passed, the third dialog only offers closing the application; before
        // that it offers leaving.
        if (launchCount > maxLaunches) {
            dialogs[2].addButton(6, 1);
        } else {
            dialogs[2].addButton(5, 1);
        }

        // Make sure it is full screen.
        dialogs[2].setBounds(Platform.getScreenWidth(), Platform.getScreenHeight());
    }

    /**
     * Gets the link text, or <code>null</code> if the trial dialogs are not used.
     *
     * @return the link text
     */
    public final String getLinkUrl() {
        if (!available) {
            return null;
        } else {
            // The text comes from string 44, not from the link property.
            return Platform.getString(44);
        }
    }
}

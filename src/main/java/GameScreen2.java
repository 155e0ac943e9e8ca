/**
 * Drives a map screen of 40 tiles as a state machine: enterState builds the screen in load steps,
 * and update, called each frame with the elapsed milliseconds, runs the active state and returns 0
 * or a code for the caller. Tile progress lives in GameState (tileStates, currentTile, progress,
 * tileGoals), which this class reads and rewrites while keeping one sprite and one counter per
 * tile plus the camera offsets scrollX and scrollY. Moves, reveals and returns are animated by
 * scrollToTile, and every caller shares its slideProgress, so only one slide can run at a time.
 * enterState(1) and enterState(3) fill arrays made by enterState(0), and enterState(2) needs the
 * tile positions and map loaded by enterState(1).
 */
public final class GameScreen2 {
    // Input
    private int delayTimer;
    /**
     * Direction of the back-and-forth pan in state 6: true while timer counts down toward 0, false
     * while it climbs back to 40000.
     */
    private boolean panningLeft;
    /**
     * Last key pressed, -1 for none. In state 0, codes 39, 46 and 32 act on the current tile, and
     * 13 makes update return 6.
     */
    int keyCode = -1;
    /**
     * Bit set read by update: 0x10 acts like the tile keys, 4 and 8 follow the up and down links,
     * 2 moves right and 1 moves left. Only one bit is handled per call, in that order, and a
     * keyCode other than -1 takes precedence over all of them.
     */
    int inputFlags;

    // Layout
    final int margin = Platform.getScreenWidth() - 4;

    // State Machine
    private int moveDirection; // 1=left, 2=right, 4=linked tile up, 8=linked tile down
    /**
     * Milliseconds into the current slide, from 0 to 200; scrollToTile sets it back to 0 when a
     * slide completes.
     */
    private int slideProgress;
    private int subState;       // 1=scroll to target, 2=reveal tile, 4=scroll back to current tile

    // Animation & Display
    Animation mapAnimation;
    /**
     * One sprite per tile, chosen by tile state in enterState(1). Several entries can point at one
     * shared instance, so a frame change on one of those shows on all of them.
     */
    Animation[] tileSprites;
    Animation[] iconSprites;
    /**
     * Reused sprites: 0 and 1 are parked on their last frame for tiles in states 0 and 1, while 2
     * and 3 serve state-4 tiles, with 3 used only for tile 39.
     */
    Animation[] sharedSprites;
    private Animation[] countSprites;
    /**
     * Per-tile counter sprite picked in enterState(3) from the goal count; in state 3 the current
     * tile's counter plays to advance GameState.progress.
     */
    Animation[] tileCounters;

    // Data Arrays
    private int[] tilePositions;
    String[] tileNames;
    /**
     * Per-tile countdown in milliseconds, set to 1500 when a state-2 or state-4 tile is acted on.
     * While it is positive, a state-2 tile's sprite animates in state 0.
     */
    private int[] cooldowns;

    // Links between tiles
    private byte linkedTileUp;
    private byte linkedTileDown;

    // UI Elements
    MessageBox popup;
    StoryScreen tutorial;
    TextPanel textPanel;
    String statusText;

    // State tracking
    static int activeState;
    int nextState;
    /**
     * State to resume when loaded is true; update reads it once and puts it back to -1.
     */
    int queuedState = -1;
    /**
     * When true, enterState skips building the text panel and the tutorial, and the next update
     * jumps straight to queuedState.
     */
    boolean loaded;
    /**
     * Shared millisecond counter for states 1, 2, 6 and 7.
     */
    int timer;
    int scrollX;
    int scrollY;
    private int fromTile;
    private int toTile;
    int flashTimer;
    
    /**
     * Builds the screen in load steps chosen by state; other values do nothing. Step 0 allocates
     * the per-tile arrays that later steps fill, so it has to come first. Steps 2 and 4 both write
     * nextState, and whichever of them runs last decides the first state that update enters.
     */
    public final void enterState(int state) {
        if(state == 0) {
            activeState = -1;
            moveDirection = -1;
            delayTimer = 0;
            timer = 0;
            tileSprites = new Animation[40];
            cooldowns = new int[40];
            tileCounters = new Animation[40];
            tilePositions = new int[80];
            iconSprites = new Animation[13];
            // The text panel is only created when not resuming, and update calls into it on every
            // frame.
            if(!loaded) {
                textPanel = new TextPanel();
                textPanel.load();
                textPanel.reset();
                return;
            }
        } else if(state == 1) {
            int posIndex = 0;
            // Tile coordinates come from this map animation's points, so the map must load before
            // the loop below.
            mapAnimation = new Animation(AnimationLoader.load(131137), true);
            sharedSprites = new Animation[4];
            sharedSprites[0] = new Animation(AnimationLoader.load(131254), false);
            // Parking the shared sprites on their last frame shows every tile that uses them in
            // its end pose.
            sharedSprites[0].setFrame(sharedSprites[0].getFrameCount() - 1);
            sharedSprites[1] = new Animation(AnimationLoader.load(131252), false);
            sharedSprites[1].setFrame(sharedSprites[1].getFrameCount() - 1);
            sharedSprites[2] = new Animation(AnimationLoader.load(131296), false);
            sharedSprites[3] = new Animation(AnimationLoader.load(131297), false);
            for(int i = 0; i < 40; i++) {
                tilePositions[posIndex] = mapAnimation.getPoint(i).x;
                tilePositions[posIndex + 1] = mapAnimation.getPoint(i).y;
                // Tiles in states 0 and 4, and settled state-1 tiles, share instances. Tiles in
                // states 2 and 3, and the current tile still short of its goal, get their own copy
                // so each can animate separately.
                switch(GameState.tileStates[i]) {
                case 0:
                    tileSprites[i] = sharedSprites[0];
                    break;

                case 3:
                    // Tiles from 28 up use other resources, and tile 39 has one of its own.
                    if(i >= 28) {
                        if(i == 39)
                            tileSprites[i] = new Animation(AnimationLoader.load(131297), false);
                        else
                            tileSprites[i] = new Animation(AnimationLoader.load(131296), false);
                    } else {
                        tileSprites[i] = new Animation(AnimationLoader.load(131254), false);
                    }
                    // Starts at frame 0 so the reveal in state 4 can play it through to
                    // isFinished.
                    tileSprites[i].setFrame(0);
                    break;

                case 2:
                    tileSprites[i] = new Animation(AnimationLoader.load(131253), true);
                    break;

                case 1:
                    // The current tile still below its goal gets a private copy, which state 3
                    // plays to the end before counting progress.
                    if(i == GameState.currentTile) {
                        if(GameState.progress < GameState.tileGoals[GameState.currentTile])
                            tileSprites[i] = new Animation(AnimationLoader.load(131252), false);
                        else
                            tileSprites[i] = sharedSprites[1];
                    } else {
                        tileSprites[i] = sharedSprites[1];
                    }
                    break;

                case 4:
                    if(i == 39)
                        tileSprites[i] = sharedSprites[3];
                    else
                        tileSprites[i] = sharedSprites[2];
                    break;
                }
                posIndex += 2;
            }

            // Only icon 0 is updated, in state 0; the others stay on frame 0.
            iconSprites[0] = new Animation(AnimationLoader.load(131270), true);
            iconSprites[1] = new Animation(AnimationLoader.load(131428), false);
            iconSprites[1].setFrame(0);
            iconSprites[2] = new Animation(AnimationLoader.load(131436), false);
            iconSprites[2].setFrame(0);
            iconSprites[3] = new Animation(AnimationLoader.load(131431), false);
            iconSprites[3].setFrame(0);
            iconSprites[4] = new Animation(AnimationLoader.load(131426), false);
            iconSprites[4].setFrame(0);
            iconSprites[5] = new Animation(AnimationLoader.load(131430), false);
            iconSprites[5].setFrame(0);
            iconSprites[6] = new Animation(AnimationLoader.load(131423), false);
            iconSprites[6].setFrame(0);
            iconSprites[7] = new Animation(AnimationLoader.load(131432), false);
            iconSprites[7].setFrame(0);
            iconSprites[8] = new Animation(AnimationLoader.load(131424), false);
            iconSprites[8].setFrame(0);
            iconSprites[9] = new Animation(AnimationLoader.load(131429), false);
            iconSprites[9].setFrame(0);
            iconSprites[10] = new Animation(AnimationLoader.load(131425), false);
            iconSprites[10].setFrame(0);
            iconSprites[11] = new Animation(AnimationLoader.load(131434), false);
            iconSprites[11].setFrame(0);
            iconSprites[12] = new Animation(AnimationLoader.load(131433), false);
            iconSprites[12].setFrame(0);
            tileNames = new String[40];
            tileNames[0] = Platform.getString(208);
            tileNames[1] = Platform.getString(209);
            tileNames[2] = Platform.getString(210);
            tileNames[3] = Platform.getString(211);
            tileNames[4] = Platform.getString(212);
            tileNames[5] = Platform.getString(213);
            tileNames[6] = Platform.getString(214);
            tileNames[7] = Platform.getString(215);
            tileNames[8] = Platform.getString(216);
            tileNames[9] = Platform.getString(217);
            tileNames[10] = Platform.getString(218);
            tileNames[11] = Platform.getString(219);
            tileNames[12] = Platform.getString(220);
            tileNames[13] = Platform.getString(221);
            tileNames[14] = Platform.getString(222);
            tileNames[15] = Platform.getString(223);
            tileNames[16] = Platform.getString(224);
            tileNames[17] = Platform.getString(225);
            tileNames[18] = Platform.getString(226);
            tileNames[19] = Platform.getString(227);
            tileNames[20] = Platform.getString(228);
            tileNames[21] = Platform.getString(229);
            tileNames[22] = Platform.getString(230);
            tileNames[23] = Platform.getString(231);
            tileNames[24] = Platform.getString(232);
            tileNames[25] = Platform.getString(233);
            tileNames[26] = Platform.getString(234);
            tileNames[27] = Platform.getString(235);
            // For tiles 28 to 39, a tile in state 4 shows the common string 253 instead of its own
            // name.
            tileNames[28] = GameState.tileStates[28] == 4 ? Platform.getString(253) : Platform.getString(236);
            tileNames[29] = GameState.tileStates[29] == 4 ? Platform.getString(253) : Platform.getString(237);
            tileNames[30] = GameState.tileStates[30] == 4 ? Platform.getString(253) : Platform.getString(238);
            tileNames[31] = GameState.tileStates[31] == 4 ? Platform.getString(253) : Platform.getString(239);
            tileNames[32] = GameState.tileStates[32] == 4 ? Platform.getString(253) : Platform.getString(240);
            tileNames[33] = GameState.tileStates[33] == 4 ? Platform.getString(253) : Platform.getString(241);
            tileNames[34] = GameState.tileStates[34] == 4 ? Platform.getString(253) : Platform.getString(242);
            tileNames[35] = GameState.tileStates[35] == 4 ? Platform.getString(253) : Platform.getString(243);
            tileNames[36] = GameState.tileStates[36] == 4 ? Platform.getString(253) : Platform.getString(244);
            tileNames[37] = GameState.tileStates[37] == 4 ? Platform.getString(253) : Platform.getString(245);
            tileNames[38] = GameState.tileStates[38] == 4 ? Platform.getString(253) : Platform.getString(246);
            tileNames[39] = GameState.tileStates[39] == 4 ? Platform.getString(253) : Platform.getString(247);
            // Formats string 361 with the current score grouped in thousands.
            statusText = Platform.formatString(Platform.getString(361), (new String[] {
                GameUtil.formatNumber(GameState.getScore())
            }));
        } else if(state == 3) {
            // Counter sprites by count: index 0 for one, 1 for two, 2 for three or more.
            countSprites = new Animation[3];
            countSprites[0] = new Animation(AnimationLoader.load(131271), false);
            countSprites[1] = new Animation(AnimationLoader.load(131272), false);
            countSprites[2] = new Animation(AnimationLoader.load(131273), false);
            for(byte tile = 0; tile < 40; tile++) {
                // The counter shows the tile's goal, except on the current tile while it is short
                // of its goal, where it shows the next count: progress 1 of goal 3 gives a count
                // of 2, so the two-count resource plays from frame 0.
                int count = GameState.tileGoals[tile];
                boolean inProgress = false;
                if(tile == GameState.currentTile && GameState.progress < GameState.tileGoals[tile]) {
                    count = GameState.progress + 1;
                    inProgress = true;
                }
                // Counts of 1 or less, 2 and 3 get their own copies; above 3 every such tile
                // shares countSprites[2], so a frame change on it shows on all of them.
                if(count <= 1)
                    tileCounters[tile] = new Animation(AnimationLoader.load(131271), false);
                else
                if(count == 2)
                    tileCounters[tile] = new Animation(AnimationLoader.load(131272), false);
                else
                if(count == 3)
                    tileCounters[tile] = new Animation(AnimationLoader.load(131273), false);
                else
                    tileCounters[tile] = countSprites[2];
                // Only the in-progress counter restarts from frame 0 to be played in state 3; the
                // rest sit on their final frame.
                if(inProgress)
                    tileCounters[GameState.currentTile].setFrame(0);
                else
                    tileCounters[tile].setFrame(tileCounters[tile].getFrameCount() - 1);
            }

        } else if(state == 2) {
            // A duration of 200 completes the slide in one call, so the camera lands on the
            // current tile at once. The start state set here can be replaced by step 4.
            nextState = 5;
            scrollToTile(200, GameState.currentTile, GameState.currentTile);
            fromTile = 0;
            toTile = 0;
            subState = 0;
            // Needs tilePositions filled by step 1, because the up/down choice compares y values.
            updateNeighbors();
            return;
        } else if(state == 4) {
            // The tutorial is set up only while tile 0 is in state 3 and the screen is not
            // resuming; its three load steps run here, before state 1 runs it.
            if(GameState.tileStates[0] == 3) {
                if(!loaded) {
                    tutorial = new StoryScreen(textPanel);
                    for(int j = 0; j < 3; j++)
                        tutorial.enterState(j);

                    nextState = 1;
                } else {
                    // Resuming skips the tutorial and goes to state 3 to process the current tile.
                    nextState = 3;
                }
                return;
            } else {
                nextState = 3;
            }
        }
    }

    /**
     * Runs one frame: applies a pending state change and its entry actions, handles input, then
     * runs the active state's logic. Returns 0 to keep going, or passes on 2, 6 or the tutorial's
     * result for the caller to act on.
     */
    public final int update(int elapsed) {

        // Resuming forces activeState to -1 so the queued state always counts as a change and its
        // entry actions run; with no queued state, nextState stays -1 and the call returns 0.
        if(loaded) {
            activeState = -1;
            nextState = queuedState;
            queuedState = -1;
            loaded = false;
        }
        if(nextState != activeState) {
            // Entry actions of the new state
            if(nextState == 0) {
                // Entering state 0 submits the score and flags a save; this repeats each time
                // state 0 is re-entered after a move or a reveal.
                Highscores.getInstance().submit(GameState.getScore());
                GameState.saveNeeded = true;
            } else if(nextState == 1) {
                // State 1 starts with the view at the right edge of the map, and state 2 then pans
                // left from this timer value.
                timer = 6000;
                scrollX = mapAnimation.getWidth() - Platform.getScreenWidth();
            } else if(nextState == 2) {
                GameState.introShown = true;
                GameState.introClosed = true;
                if(tutorial != null) {
                    tutorial.dispose();
                    tutorial = null;
                }
            } else if(nextState == 4) {
                // State 4 always begins by sliding toward toTile.
                subState = 1;
            } else if(nextState == 6) {
                GameState.finished = true;
                GameState.saveNeeded = true;
                // State 6 starts its pan at the right edge, moving left.
                timer = 40000;
                panningLeft = true;
            }
            activeState = nextState;
            // The offered keys depend on the state, so they are rebuilt on every transition.
            updateSoftKeys();
        }
        if(activeState == -1) {
            return 0;
        }
        if(activeState == 1) {
            // While the tutorial runs, its result goes straight to the caller; a result of 2 ends
            // it and hands over to state 2 within this same call.
            int result = tutorial.update(elapsed);
            if(result != 2) {
                return result;
            }
            nextState = 2;
        }
        // A blocking text panel takes the input first and swallows it, so the map does not also
        // act on the same press.
        if(textPanel.isBlocking()) {
            textPanel.handleKey(keyCode, inputFlags);
            clearInput();
        }
        // An open popup also swallows all input.
        if(popup != null) {
            clearInput();
            updateSoftKeys();
        }
        if(mapAnimation != null) {
            mapAnimation.update(elapsed);
        }
        if(keyCode != -1) {
            // These codes match the keys updateSoftKeys offers in state 0. On a tile in state 2 or
            // 4 they start the tile's 1500 ms cooldown and open a popup whose message depends on
            // the tile range (39, 28 to 38, or below 28); otherwise update returns 2.
            if(keyCode == 39 || keyCode == 46 || keyCode == 32) {
                if(activeState == 0) {
                    if(GameState.tileStates[GameState.currentTile] == 2 || GameState.tileStates[GameState.currentTile] == 4) {
                        cooldowns[GameState.currentTile] = 1500;
                        clearInput();
                        if(GameState.currentTile == 39) {
                            showPopup(-1, 363);
                        } else if(GameState.currentTile >= 28) {
                            showPopup(-1, 362);
                        } else {
                            showPopup(-1, 360);
                        }
                    } else {
                        clearInput();
                        Platform.clearSoftKeys();
                        return 2;
                    }
                } else {
                    // Outside state 0 these keys are dropped.
                    clearInput();
                }
            } else if(keyCode == 13) {
                // Key 13 returns 6 from any state that reaches this point.
                clearInput();
                Platform.clearSoftKeys();
                return 6;
            }
        } else if((inputFlags & 0x10) != 0) {
            // Bit 0x10 repeats the tile-key logic, but clears input before anything else.
            clearInput();
            if(activeState == 0) {
                if(GameState.tileStates[GameState.currentTile] != 2 && GameState.tileStates[GameState.currentTile] != 4) {
                    Platform.clearSoftKeys();
                    return 2;
                }
                cooldowns[GameState.currentTile] = 1500;
                if(GameState.currentTile == 39) {
                    showPopup(-1, 363);
                } else if(GameState.currentTile >= 28) {
                    showPopup(-1, 362);
                } else {
                    showPopup(-1, 360);
                }
            }
        } else if((inputFlags & 4) != 0) {
            // The up link is followed only if one exists and differs from the current tile; the
            // slide itself runs in state 5.
            if(activeState == 0 && linkedTileUp != -1 && GameState.currentTile != linkedTileUp) {
                moveDirection = 4;
                nextState = 5;
            }
        } else if((inputFlags & 8) != 0) {
            if(activeState == 0 && linkedTileDown != -1 && GameState.currentTile != linkedTileDown) {
                moveDirection = 8;
                nextState = 5;
            }
        } else if((inputFlags & 2) != 0) {
            if(activeState == 0) {
                // A right move is allowed from any tile below 28; from tile 27 it moves on to
                // tile 39.
                if(GameState.currentTile < 28) {
                    moveDirection = 2;
                    nextState = 5;
                }
            }
        } else if((inputFlags & 1) != 0 && activeState == 0) {
            // Left is allowed from tiles 1 to 27, and from 39 back to 27. Tiles 28 to 38 can only
            // be left through links.
            if(GameState.currentTile < 28) {
                if(GameState.currentTile - 1 >= 0) {
                    moveDirection = 1;
                    nextState = 5;
                }
            } else if(GameState.currentTile == 39) {
                moveDirection = 1;
                nextState = 5;
            }
        }
        // Pans from the right edge toward 0 in proportion to timer: with a 760-pixel overhang and
        // timer 3000, scrollX is 760 * 3000 / 6000 = 380.
        if(activeState == 2) {
            timer -= elapsed;
            if(timer < 0)
                timer = 0;
            scrollX = (mapAnimation.getWidth() - Platform.getScreenWidth()) * timer / 6000;
            timer -= elapsed;
            if(timer <= 0) {
                nextState = 3;
            }
        } else if(activeState == 3) {
            // State 3 decides what the current tile does next, based on its state.
            switch (GameState.tileStates[GameState.currentTile]) {
                case 0:
                case 4:
                    // A tile in state 0 or 4 returns to state 0, unless a state-3 tile lies at a
                    // higher index; that tile is then revealed by state 4.
                    nextState = 0;
                    for(byte tile = GameState.currentTile; tile < 40; tile++) {
                        if(GameState.tileStates[tile] != 3)
                            continue;
                        fromTile = GameState.currentTile;
                        toTile = tile;
                        nextState = 4;
                        break;
                    }
                    break;
                case 2:
                    nextState = 0;
                    break;

                case 3:
                    // A current tile still in state 3 is revealed in place, with from and to being
                    // the same tile.
                    fromTile = GameState.currentTile;
                    toTile = GameState.currentTile;
                    nextState = 4;
                    break;

                case 1:
                    // These unlocks run on every state-3 frame but take effect only once, because
                    // tiles turned to state 3 no longer match on the next frame. From tile 2,
                    // tiles 3 and 4 that are in state 2 become state 3 with fresh sprites.
                    if(GameState.currentTile == 2) {
                        for(int next = GameState.currentTile + 1; next <= GameState.currentTile + 2; next++)
                            if(GameState.tileStates[next] == 2) {
                                GameState.tileStates[next] = 3;
                                tileSprites[next] = new Animation(AnimationLoader.load(131254), false);
                            }

                    } else
                    if(GameState.currentTile > 2) {
                        // Above tile 2, scans tiles 3 to 27 for the first state-2 tile; a state-0
                        // or state-3 tile met first cancels the unlock. The tile found, and the
                        // one after it when below 28, become state 3.
                        int firstOpen = -1;
                        for(int tile = 3; tile < 28; tile++) {
                            if(GameState.tileStates[tile] == 0 || GameState.tileStates[tile] == 3) {
                                firstOpen = -1;
                                break;
                            }
                            if(GameState.tileStates[tile] == 2) {
                                firstOpen = tile;
                                break;
                            }
                        }

                        if(firstOpen > -1) {
                            for(int j = firstOpen; j < firstOpen + 2; j++)
                                if(j < 28) {
                                    GameState.tileStates[j] = 3;
                                    tileSprites[j] = new Animation(AnimationLoader.load(131254), false);
                                }

                        }
                    }
                    // The current tile's own sprite must finish before any counting or moving.
                    tileSprites[GameState.currentTile].update(elapsed);
                    if(tileSprites[GameState.currentTile].isFinished()) {
                        byte target = -1;
                        // Goal already met: go back to state 0, or reveal the lowest-index state-3
                        // tile if there is one.
                        if(GameState.progress >= GameState.tileGoals[GameState.currentTile]) {
                            nextState = 0;
                            for(byte tile = 0; tile < 40; tile++)
                                if(GameState.tileStates[tile] == 3) {
                                    target = tile;
                                    break;
                                }

                        } else {
                            // Otherwise each full run of the counter sprite adds one to progress.
                            tileCounters[GameState.currentTile].update(elapsed);
                            if(tileCounters[GameState.currentTile].isFinished()) {
                                GameState.progress++;
                                // Reaching the goal clamps progress and checks for the end: if
                                // tiles 2 to 27 and tile 39 are all in state 1, the ending
                                // messages are queued and state 6 follows.
                                if(GameState.progress >= GameState.tileGoals[GameState.currentTile]) {
                                    GameState.progress = GameState.tileGoals[GameState.currentTile];
                                    nextState = 0;
                                    if(!GameState.finished) {
                                        boolean allOwned = true;
                                        for(byte tile = 2; tile < 28; tile++)
                                            if(GameState.tileStates[tile] != 1) {
                                                allOwned = false;
                                                break;
                                            }

                                        if(allOwned && GameState.tileStates[39] == 1) {
                                            // endingMessages holds pairs: the even entry is passed
                                            // to addMessage as its second argument and the odd
                                            // entry is a string id. The pairs starting at 4, 8 and
                                            // 10 get the total score, the base score and their
                                            // difference filled in.
                                            for(byte index = 0; index < GameData.endingMessages.length; index += 2) {
                                                String message;
                                                if(index == 4)
                                                    message = Platform.formatString(Platform.getString(GameData.endingMessages[index + 1]), (new String[] {
                                                        GameUtil.formatNumber(GameState.getScore())
                                                    }));
                                                else if(index == 8)
                                                    message = Platform.formatString(Platform.getString(GameData.endingMessages[index + 1]), (new String[] {
                                                        GameUtil.formatNumber(GameState.baseScore)
                                                    }));
                                                else if(index == 10)
                                                    message = Platform.formatString(Platform.getString(GameData.endingMessages[index + 1]), (new String[] {
                                                        GameUtil.formatNumber(GameState.getScore() - GameState.baseScore)
                                                    }));
                                                else
                                                    message = Platform.getString(GameData.endingMessages[index + 1]);
                                                textPanel.addMessage(message, GameData.endingMessages[index]);
                                            }

                                            nextState = 6;
                                        }
                                    }
                                    // Picks where to go next, and a state-3 tile found anywhere
                                    // wins at once. On a tile below 28, a state-0 neighbour
                                    // becomes the target; the right neighbour overrides the left
                                    // because the scan runs upward, and a later state-3 tile still
                                    // takes over.
                                    if(nextState != 6)
                                        for(byte tile = 0; tile < 40; tile++) {
                                            if(GameState.tileStates[tile] == 3) {
                                                target = tile;
                                                break;
                                            }
                                            if(GameState.currentTile < 28) {
                                                if(tile < 28 && GameState.tileStates[tile] == 0 && (tile == GameState.currentTile - 1 || tile == GameState.currentTile + 1))
                                                    target = tile;
                                                continue;
                                            }
                                            // From tile 28 or above, the target is settled on the
                                            // first pass: the down link, else the up link. If that
                                            // lands on a state-1 tile below 28, it shifts to a
                                            // state-0 neighbour, trying the left one first.
                                            if(target != -1)
                                                continue;
                                            if(linkedTileDown > -1)
                                                target = linkedTileDown;
                                            else
                                            if(linkedTileUp > -1)
                                                target = linkedTileUp;
                                            if(target <= -1 || target >= 28 || GameState.tileStates[target] != 1)
                                                continue;
                                            if(target - 1 >= 0 && GameState.tileStates[target - 1] == 0)
                                                target--;
                                            else
                                            if(target + 1 < 28 && GameState.tileStates[target + 1] == 0)
                                                target++;
                                        }

                                } else {
                                    // Not at the goal yet: after the first step, progress is 1 and
                                    // the two-count sprite plays next; otherwise the shared
                                    // three-or-more sprite plays. Either one restarts from frame
                                    // 0.
                                    if(GameState.progress == 1)
                                        tileCounters[GameState.currentTile] = countSprites[1];
                                    else
                                        tileCounters[GameState.currentTile] = countSprites[2];
                                    tileCounters[GameState.currentTile].setFrame(0);
                                }
                            }
                        }
                        // A chosen target moves currentTile there before the slide, so the links
                        // are recomputed and state 4 scrolls from the old tile to the new one.
                        if(target > -1) {
                            fromTile = GameState.currentTile;
                            toTile = target;
                            GameState.currentTile = target;
                            updateNeighbors();
                            nextState = 4;
                        }
                    }
                    break;

                default:
                    break;
            }
        } else if(activeState == 4) {
            // State 4 goes through its substates in turn: slide to toTile, play its reveal, then
            // slide either to the next state-3 tile or back to the current tile.
            if(subState == 1) {
                if(scrollToTile(elapsed, fromTile, toTile)) {
                    subState = 2;
                }
            } else if(subState == 2) {
                // Only a tile still in state 3 plays a reveal; any other tile ends state 4 at once
                // and flags a save.
                if(GameState.tileStates[toTile] == 3) {
                    tileSprites[toTile].update(elapsed);
                    if(tileSprites[toTile].isFinished()) {
                        // Tiles past the end of tileMessages have no messages. Each entry again
                        // holds pairs of an addMessage argument and a string id.
                        if(toTile < GameData.tileMessages.length) {
                            for(byte index = 0; index < GameData.tileMessages[toTile].length; index += 2)
                                textPanel.addMessage(Platform.getString(GameData.tileMessages[toTile][index + 1]), GameData.tileMessages[toTile][index]);

                        }
                        // The tile is in state 3 here, so once revealed it always becomes state 0.
                        if(GameState.tileStates[toTile] != 1)
                            GameState.tileStates[toTile] = 0;
                        fromTile = toTile;
                        toTile = GameState.currentTile;
                        subState = 4;
                        // Chains reveals upward: the next state-3 tile after this one is slid to
                        // next, and the camera returns to the current tile only when none remain.
                        for(int tile = fromTile + 1; tile < 40; tile++)
                            if(GameState.tileStates[tile] == 3) {
                                toTile = tile;
                                subState = 1;
                                break;
                            }

                    }
                } else {
                    toTile = -1;
                    fromTile = -1;
                    subState = 0;
                    nextState = 0;
                    GameState.saveNeeded = true;
                }
            } else if(subState == 4) {
                // Back on the current tile: clear the reveal, go to state 0 and flag a save.
                if(scrollToTile(elapsed, fromTile, toTile)) {
                    toTile = -1;
                    fromTile = -1;
                    subState = 0;
                    nextState = 0;
                    GameState.saveNeeded = true;
                }
            } else {
                // A substate other than 1, 2 or 4 returns straight to state 0.
                nextState = 0;
            }
        } else if(activeState == 5) {
            // The pause left by finishStep runs out first, so the slide starts on a later frame.
            if(delayTimer <= 0) {
                if(moveDirection == 2) {
                    // Going right from tile 27 lands on tile 39.
                    if(GameState.currentTile + 1 >= 28) {
                        if(scrollToTile(elapsed, GameState.currentTile, 39)) {
                            GameState.currentTile = 39;
                            finishStep();
                        }
                    } else
                    if(scrollToTile(elapsed, GameState.currentTile, GameState.currentTile + 1)) {
                        GameState.currentTile++;
                        finishStep();
                    }
                } else
                if(moveDirection == 1) {
                    // Going left from tile 39 lands on tile 27.
                    if(GameState.currentTile == 39) {
                        if(scrollToTile(elapsed, GameState.currentTile, 27)) {
                            GameState.currentTile = 27;
                            finishStep();
                        }
                    } else
                    if(scrollToTile(elapsed, GameState.currentTile, GameState.currentTile - 1)) {
                        GameState.currentTile--;
                        finishStep();
                    }
                } else
                if(moveDirection == 4) {
                    if(linkedTileUp >= 0 && scrollToTile(elapsed, GameState.currentTile, linkedTileUp)) {
                        GameState.currentTile = linkedTileUp;
                        finishStep();
                    }
                } else if(moveDirection == 8 && linkedTileDown >= 0 && scrollToTile(elapsed, GameState.currentTile, linkedTileDown)) {
                    GameState.currentTile = linkedTileDown;
                    finishStep();
                }
            } else {
                delayTimer = Math.max(delayTimer - elapsed, 0);
            }
        } else if(activeState == 6) {
            // Pans back and forth across the map, 40000 ms each way, while the ending text plays;
            // scrollX follows timer in proportion, so timer 20000 puts the view halfway.
            if(panningLeft) {
                timer -= elapsed;
                if(timer < 0) {
                    timer = 0;
                    panningLeft = false;
                }
            } else {
                timer += elapsed;
                if(timer >= 40000) {
                    timer = 40000;
                    panningLeft = true;
                }
            }
            scrollX = (mapAnimation.getWidth() - Platform.getScreenWidth()) * timer / 40000;
            // When the text panel reports 2, state 7 begins with timer reset to 0.
            int result = textPanel.update(elapsed);
            if(result == 2) {
                nextState = 7;
                timer = 0;
            }
        } else if(activeState == 7) {
            // State 7 waits 500 ms, then returns 6 to the caller.
            timer += elapsed;
            if(timer >= 500)
                return 6;
            return 0;
        } else if(activeState == 0) {
            // Counts cooldowns down. A state-2 tile's sprite plays while its cooldown lasts and
            // snaps back to frame 0 when it ends.
            for(int tile = 0; tile < cooldowns.length; tile++)
                if(cooldowns[tile] > 0) {
                    cooldowns[tile] -= elapsed;
                    if(GameState.tileStates[tile] == 2)
                        if(cooldowns[tile] <= 0)
                            tileSprites[tile].setFrame(0);
                        else
                            tileSprites[tile].update(elapsed);
                }

            // Queued text advances only while no popup is open, and the keys are rebuilt once the
            // panel is done.
            if(!textPanel.isDone() && popup == null) {
                textPanel.update(elapsed);
                if(textPanel.isDone())
                    updateSoftKeys();
            }
            iconSprites[0].update(elapsed);
        }
        // The popup is dropped and the keys rebuilt once it reports state 0.
        if(popup != null) {
            popup.update(elapsed);
            if(popup.getState() == 0) {
                popup = null;
                updateSoftKeys();
            }
        }
        return 0;
    }

    /**
     * Opens a message box four fifths of the screen wide and half of it tall, with lines a twelfth
     * of the screen height; a 240x320 screen gives 192 by 160 with 26-pixel lines.
     */
    private void showPopup(int ignored, int messageId) {
        int width = (Platform.getScreenWidth() << 2) / 5;
        int height = (Platform.getScreenHeight() << 2) / 8;
        int lineHeight = Platform.getScreenHeight() / 12;
        popup = new MessageBox(width, height, 1, lineHeight, -1, messageId);
        updateSoftKeys();
    }
    
    /**
     * Completes a move: sets the short pause before the next move, returns to state 0, sets
     * progress to the new tile's full goal and recomputes its links.
     */
    private void finishStep() {	
        delayTimer = 100;
        nextState = 0;
        GameState.progress = GameState.tileGoals[GameState.currentTile];
        updateNeighbors();
    }
    
	/**
	 * tileLinks holds pairs of tiles. Only the first pair that contains the current tile is used.
	 * The other end of the link becomes linkedTileUp if it sits higher on the map, meaning a
	 * smaller y, and linkedTileDown otherwise.
	 */
	private void updateNeighbors() {
		// Both start at -1, so a tile without a link has neither.
		linkedTileUp = -1;
		linkedTileDown = -1;
		for (byte link = 0; link < GameData.tileLinks.length; link += 2) {
			if (GameState.currentTile == GameData.tileLinks[link]) {
				byte other = -1;
				// The scan finds the partner only when its index is below linkNodes.length;
				// otherwise other stays -1 and neither link is set. Equal y values count as down.
				for (byte node = 0; node < GameData.linkNodes.length; node++)
					if (node == GameData.tileLinks[link + 1]) {
						other = node;
						break;
					}

				if (other != -1) {
					if (tilePositions[(other << 1) + 1] < tilePositions[(GameState.currentTile << 1) + 1])
						linkedTileUp = other;
					else
						linkedTileDown = other;
				}
				break;
			}
			// Same handling when the current tile is the second entry of the pair.
			if (GameState.currentTile != GameData.tileLinks[link + 1])
				continue;
			byte other = -1;
			for (byte node = 0; node < GameData.linkNodes.length; node++)
				if (node == GameData.tileLinks[link]) {
					other = node;
					break;
				}

			if (other != -1) {
				if (tilePositions[(other << 1) + 1] < tilePositions[(GameState.currentTile << 1) + 1])
					linkedTileUp = other;
				else
					linkedTileDown = other;
			}
			break;
		}
	}
	
	/**
	 * Slides the camera from startTile toward endTile by linear interpolation over 200 ms, adding
	 * duration to slideProgress on each call. Returns true on the call that reaches 200 and resets
	 * slideProgress then, so the next slide starts from 0.
	 */
	private boolean scrollToTile(int duration, int startTile, int endTile) {
		slideProgress += duration;
		if (slideProgress >= 200)
			slideProgress = 200;
		// Example: start x 100, end x 300, screen width 240 and progress 100 give offset 200 and
		// delta 100, so scrollX = 100 - 120 + 100 = 80, which centres the interpolated point on
		// screen.
		int offsetX = tilePositions[endTile << 1] - tilePositions[startTile << 1];
		int deltaX = (slideProgress * offsetX) / 200;
		scrollX = (tilePositions[startTile << 1] - (Platform.getScreenWidth() >> 1)) + deltaX;
		// Clamped so the view stays inside the map, between 0 and the map width minus the screen
		// width.
		if (scrollX < 0)
			scrollX = 0;
		else if (scrollX + Platform.getScreenWidth() > mapAnimation.getWidth())
			scrollX = mapAnimation.getWidth() - Platform.getScreenWidth();
		// Vertical scrolling applies only when the map is taller than the screen, and the map's y
		// offset cancels out of the difference. scrollY follows the tile's y directly, without
		// centring, clamped to plus or minus half the map height.
		if (Platform.getScreenHeight() < mapAnimation.getHeight()) {
			int offsetY = (tilePositions[(endTile << 1) + 1] + mapAnimation.getY())
						- (tilePositions[(startTile << 1) + 1] + mapAnimation.getY());
			int deltaY = (slideProgress * offsetY) / 200;
			scrollY = tilePositions[(startTile << 1) + 1] + deltaY;
			if (scrollY > (mapAnimation.getHeight() >> 1))
				scrollY = mapAnimation.getHeight() >> 1;
			else if (scrollY < -(mapAnimation.getHeight() >> 1))
				scrollY = -(mapAnimation.getHeight() >> 1);
		} else {
			scrollY = 0;
		}
		if (slideProgress == 200) {
			slideProgress = 0;
			return true;
		}
		return false;
	}
	
	/**
	 * -1 and 0 are the values that every input check in update treats as no input.
	 */
	private void clearInput() {
		keyCode = -1;
		inputFlags = 0;
	}

	/**
	 * An open popup offers key 1 only; a blocking text panel leaves the current keys as they are.
	 */
	private void updateSoftKeys() {
		if (popup != null) {
			Platform.clearSoftKeys();
			Platform.addSoftKey(1, 0);
			return;
		}
		if (textPanel.isBlocking())
			return;
		Platform.clearSoftKeys();
		// In state 0 the action key depends on the current tile's state (39 for state 1, 32 for
		// state 0, 46 for states 2 and 4, none for state 3), and 13 is always offered.
		if (activeState == 0) {
			if (GameState.tileStates[GameState.currentTile] == 1)
				Platform.addSoftKey(39, 0);
			else if (GameState.tileStates[GameState.currentTile] == 0)
				Platform.addSoftKey(32, 0);
			else if (GameState.tileStates[GameState.currentTile] == 2 || GameState.tileStates[GameState.currentTile] == 4)
				Platform.addSoftKey(46, 0);
			Platform.addSoftKey(13, 0);
		} else if (activeState == 1 && tutorial != null)
			tutorial.updateSoftKeys();
	}
}

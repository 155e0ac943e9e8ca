/*
 * Runs one level of the game screen as a tick-driven state machine. handleKey records held
 * direction bits and soft-key codes; update(elapsed) applies any pending state change, advances
 * the play, shop, reveal, event or results logic and then consumes the recorded input;
 * paint(graphics) draws whatever the current state shows. loadLevel must be called with phases 0
 * through 6 in order, and the enterState steps that create the menu, aiming helper, shop, dialog,
 * tile map and animations must run before update or paint, which use those objects without null
 * checks. State changes go through requestState and take effect at the start of the next update,
 * which does no other work on that tick. Score, the level index, the fonts and the three-slot
 * message queue are static, so other classes read them directly and every instance shares them.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen
{
    /**
     * Held-key bit set built by handleKey: 1 left, 2 right, 4 up, 8 down and 16 select. A press
     * sets the bit and a release clears it; clearInput zeroes the whole set, and an active
     * tutorial trigger masks it in handleInput so only the allowed keys act.
     */
    private int keyMask;
    /**
     * Last soft-key or command code delivered by handleKey with action 3, or -1 when there is
     * none. handleInput reads it once per tick, and clearInput resets it.
     */
    private int pendingKey = -1;
    /**
     * Current screen state. Value -1 paints a black screen; requestState(7), interrupt and
     * loadLevel set it so that nothing else is drawn until the pending state applies. States 3 and
     * 4 route update, paint and keys to the shop; every other value goes through the map-based
     * branches.
     */
    private int state;
    /**
     * State requested for the next update tick, or -1 when none is pending. update applies it
     * before any other work and then ends that tick.
     */
    private int nextState;
    /**
     * Millisecond timer for the death fade. State 8 counts it up to 500 and state 9 counts it back
     * down from there. paint turns it into the fade alpha as stateTimer * 255 / 500, so 250 ms
     * gives alpha 127.
     */
    private int stateTimer;
    /**
     * Elapsed-millisecond accumulator with several uses. In state 2 it becomes scroll pixels at 5
     * ms each. In state 10 it is the clock for the scrolling event name. Integer.MIN_VALUE marks
     * that the name has left the screen.
     */
    private int idleTicks;
    /**
     * Collects elapsed time across update calls, so that logic runs only once at least 16 ms have
     * built up.
     */
    private int frameAccumulator;
    /**
     * When set, lets the next queued message open as a sliding message box even on levels 0 to 2.
     * update clears it once that box opens.
     */
    private boolean announce;
    /**
     * Asks the next update call to refresh the soft keys. It is set when a dialog, artifact event
     * or pause change has altered what the keys should offer.
     */
    private boolean redraw;
    /**
     * Set when a trigger of kind 2 or 3 fires. The next queued message is then shown as the bottom
     * banner instead of a message box.
     */
    private boolean popupPending;
    /**
     * Makes the bonus level's tips appear only on its first start, until resetBonus clears the
     * flag.
     */
    private boolean bonusSeen;
    /**
     * Index of the loaded level, set in loadLevel phase 0. isBonusLevel compares it with
     * GameData.bonusLevel, and the save tables in GameState are indexed by it.
     */
    private static int levelIndex;
    private static int lastLevelIndex;
    public boolean paused;
    /**
     * Index into goldTargets of the next target that score has not yet reached; 3 means all three
     * are reached.
     */
    private int goldIndex;
    /**
     * The three score thresholds, copied from levelConfig on normal levels. goldTargets[2] is also
     * the full scale of the HUD score bar, so a score equal to it fills the bar.
     */
    private int[] goldTargets = new int[3];
    /**
     * Marker animation state for each threshold. A positive value counts up in ms toward
     * positiveMarker's frame count after its target is reached. A negative value counts down
     * toward minus negativeMarker's frame count after the score falls back below the target. 0
     * means the marker is untouched.
     */
    private int[] goldFlags = new int[3];
    private boolean specialTaken;
    /**
     * Set once the player climbs above row 4. It starts already set on levels without an exit
     * goal, so the surface bonus cannot fire there.
     */
    private boolean surfaceReached;
    private boolean milestoneShown;
    /**
     * One-shot gate for popup 0, which updateCash shows when the third marker finishes. It is
     * cleared when the popup is shown, or when a reward is found while others remain.
     */
    private boolean cashReady;
    private Player player;
    /**
     * Keeps tryAction from acting again until the player next settles on a target tile, where
     * update clears it.
     */
    private boolean actionLatched;
    private Sensors sensors;
    /**
     * Clock for spawner A. tickLife advances it by the energy cost of each step rather than by
     * time. -1 disables the spawner for the rest of the level.
     */
    private int spawnTimerA;
    /**
     * Whether spawner A has fired once, which switches it from its early limit to its late one.
     */
    private boolean spawnedA;
    private int spawnTimerB;
    private boolean spawnedB;
    private MapData map;
    /**
     * Camera top-left position in map pixels, used by paint and clamped there to the far map edge.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Camera target that updateScroll moves toward at 1 px per ms. -1 on an axis means no movement
     * is pending there. Both at -1 marks the camera as settled, which animateReveal and the
     * auto-follow in update wait for.
     */
    private int targetScrollX;
    private int targetScrollY;
    /**
     * Shop aiming cursor in 1/128 pixel units (the pixel value shifted left by 7), so that
     * sub-pixel movement accumulates across ticks.
     */
    private int scrollFineX;
    private int scrollFineY;
    /**
     * Top-left tile of the 4 by 4 shop aiming box, derived from scrollFineX and scrollFineY and
     * clamped inside the map.
     */
    private int viewCol;
    private int viewRow;
    private Animation leftArrow;
    private Animation rightArrow;
    private Animation upArrow;
    private Animation downArrow;
    private Animation leftArrowPressed;
    private Animation rightArrowPressed;
    private Animation upArrowPressed;
    private Animation downArrowPressed;
    /**
     * Which scroll direction keys are held in state 2. paintScrollArrows uses them to swap in the
     * pressed arrow art.
     */
    private boolean scrollingLeft;
    private boolean scrollingRight;
    private boolean scrollingUp;
    private boolean scrollingDown;
    /**
     * Spare lives. Total energy is lives * 40 + lifeTicks, so each life is worth 40 units.
     */
    private int lives;
    /**
     * Energy left in the current life. tickLife borrows 40 from lives whenever it drops to 0 or
     * below.
     */
    private int lifeTicks;
    /**
     * Counts paid moves. When it reaches 5 + chainBonus, that move costs 1 instead of its normal
     * price and the count restarts.
     */
    private int chain;
    /**
     * How many entries of GameData.energyWarnings can still fire. Each warning lowers it by one,
     * so no warning repeats.
     */
    private int energyWarningsLeft;
    private RadialMenu menu;
    /**
     * Score value the HUD has caught up to. paintHud animates from here toward score while
     * scoreFlash runs, and snaps to score when it stops.
     */
    private static int displayedScore;
    public static int score;
    /**
     * 0 when no score change is animating, otherwise the ms since the change. updateCash counts it
     * up to 500 and then resets it to 0.
     */
    private int scoreFlash;
    public static int stageIndex;
    public static int chainBonus;
    /**
     * Number of extra tiles the dig tool may take beside the centre tile. The dig loops allow up
     * to maxSpawns + 1 tiles in all.
     */
    public static int maxSpawns;
    private Shop shop;
    public static int roundBonus;
    private int effectTimer;
    /**
     * Reveal sequence state for animateReveal. revealTiles holds the chosen tile indices (null
     * when idle), revealIndex the next one to show and revealDelay the ms still to wait on the
     * current one.
     */
    private int revealIndex = 0;
    private int revealDelay = 0;
    private int[] revealTiles = null;
    private TextPanel popup;
    /**
     * 0 when idle, 1 while bannerIn plays and 2 while bannerOut plays. Moving from 1 to 2 also
     * requests the shop in state 4.
     */
    private byte bannerState;
    private Animation bannerIn;
    private Animation bannerOut;
    public ArtifactPanel artifacts;
    private GoldVeinManager goldVeins;
    private Aiming aim;
    private Effects effects;
    private TileMap tileMap;
    private int shakeTimer;
    private Animation pathStep;
    private Animation pathHighlight;
    private Animation lineOn;
    private Animation lineOff;
    /**
     * Queue of up to three HUD messages, shared by all instances. messages[0] is the one shown,
     * and dismissMessage shifts the others forward.
     */
    private static String[] messages = new String[3];
    /**
     * Message box timing. messageTimer counts the 5000 ms the box stays shown. messageScroll is
     * its vertical slide offset in 1/128 pixels, negative while partly off-screen. messageSpeed is
     * the slide rate in those units per ms.
     */
    private int messageTimer;
    private TextPanel messageBox;
    private int messageScroll;
    private int messageSpeed;
    private Dialog dialog;
    /**
     * Text id to show once the death fade ends, or -1.
     */
    private int pendingMessage;
    /**
     * Shared centred panel geometry for the briefing, pause and results panels: 75% of the screen
     * width by 62% of its height. On a 240 by 320 screen that is 180 by 198 at (30, 61).
     */
    private static int panelWidth = Platform.screenWidth()
            * 75 / 100;
    private static int panelHeight = Platform.screenHeight()
            * 62 / 100;
    private static int panelX = (Platform.screenWidth() - panelWidth)
            / 2;
    private static int panelY = (Platform.screenHeight() - panelHeight)
            / 2;
    /**
     * Which objective lines the briefing shows; set when entering state 5.
     */
    private boolean hasTimeRow;
    private boolean hasChunkRow;
    private boolean hasKeyRow;
    private boolean hasExitRow;
    private Animation[] pointers;
    /**
     * The three gold targets as formatted text, for the three briefing rows.
     */
    private String titleText;
    private String subtitleText;
    private String footerText;
    /**
     * Ms into the results count-up, which stops growing once it passes 1000.
     */
    private int goldTimer;
    /**
     * Number of gold targets reached, 0 to 3, computed by updateHud.
     */
    private byte goldTier;
    /**
     * How many tier tickers have started filling on the results panel.
     */
    private int visibleChunks;
    /**
     * Result rows, one per objective. [0] is the row kind, or -1 when the row is hidden. [1] is
     * the value shown, [2] the value reached and [3] the value required.
     */
    private int[][] hudRows = new int[8][4];
    private Animation[] hudIcons;
    private Animation tickerAnim;
    /**
     * Per-tier ticker progress in ms, capped at tickerAnim's last frame index.
     */
    private int[] chunkProgress;
    private Animation overlayTile;
    /**
     * Eight border pieces for paintPanel, by position: top edge, top-left corner, top-right
     * corner, bottom edge, bottom-left corner, bottom-right corner, left edge and right edge.
     */
    private Animation[] panelFrame;
    /**
     * Text versions of row values for the results panel, rebuilt by updateHud.
     */
    private String chunkText = "";
    private String moneyText = "";
    private String costText = "";
    private String secondaryText = "";
    private String scoreText = "";
    private String thresholdText = "";
    private Animation energyBar;
    private Animation energyFill;
    private Animation background;
    private static Animation coinIcon;
    public static Animation bonusIcon;
    private static Animation flashIcon;
    private static Animation alertBadge;
    private static Animation hintIcon;
    private static Animation hintBadge;
    private Animation hudBar;
    private Animation hudBarFill;
    private Animation hudGlow;
    private Animation positiveMarker;
    private Animation negativeMarker;
    private static Animation digitFontA;
    private static Animation digitFontB;
    private static Animation digitFontC;
    /**
     * Number of chunks being cashed in. updateCash drops them one at a time over the 500 ms score
     * animation.
     */
    private int cashChunks;
    /**
     * Ms since the last chunk was dropped during that animation.
     */
    private int cashProgress;
    private Animation eventAnimA;
    private Animation eventAnimB;
    private Animation delayAnim;
    private Animation endAnim;
    /**
     * Random event picked by handleMapEvent, 0 to 7, or -1 when none is pending.
     */
    private int eventCode;
    /**
     * Chooses eventAnimA over eventAnimB for the event intro.
     */
    private boolean alarmFlag;
    private String eventText;
    /**
     * Steps of boosted effect spawning left, counted down by step cost in tickLife.
     */
    private int boostTimer;
    /**
     * One flag per event code. handleMapEvent rerolls until it lands on an enabled code.
     */
    private boolean[] spawnEnabled;
    /**
     * Index into pickupSpots of the pickup just found, or -1. Its reward is paid on the first tick
     * after its dialog closes.
     */
    private int lastPickup;
    /**
     * One row per hidden pickup: column (already shifted by the map padding), row, and 1 once
     * collected.
     */
    private int[][] pickupSpots;
    private Animation chunkItemAnim;
    /**
     * Per-tool energy costs from levelConfig, 19 entries. The result codes from Player.tryUse also
     * index into it.
     */
    private int[] shopItems;
    /**
     * Tile indices covered by the current menu preview, up to 20, refilled by paintPath each
     * frame.
     */
    private int[] pathTiles;
    private int pathCount;
    /**
     * Set by interrupt, so that enterState and loadLevel keep the existing dialog instead of
     * creating or clearing it. loadLevel phase 6 clears it again.
     */
    private boolean restarting;
    public static LevelConfig levelConfig;
    /**
     * Map size in tiles after bonus stretching and width padding. baseWidth keeps the layer's own
     * unpadded width, so (mapWidthTiles - baseWidth) / 2 is the left padding used throughout.
     */
    private int mapWidthTiles;
    private int mapHeightTiles;
    private int baseWidth;
    private Spawn[] spawns;
    private TileCache tileCache;
    private Loader loader;
    private static boolean showBanner = false;
    private static String bannerText;
    public static TextFont headingFont;
    public static TextFont bodyFont;
    public static TextFont hintFont;
    public static TextFont labelFont;
    /**
     * Tutorial trigger chain from layer kind 8, in parallel arrays: tile index (set to -1 once
     * fired), kind, message text, allowed key mask and whether it starts on. Triggers fire in
     * order, and triggerIndex is the last one fired, or -1.
     */
    private int[] triggerTiles;
    private boolean[] triggerOn;
    private int[] triggerKinds;
    private String[] triggerTexts;
    private int[] triggerMasks;
    private int triggerIndex = -1;
    private Animation triggerAnim;
    /**
     * Counts up in ms while it is 0 or more, and stops at -1 after 2000. While it is 0 or more,
     * handleInput ignores all input and paint hides the next-trigger marker.
     */
    private int triggerTimer;
    /**
     * Bonus level countdown in ms, starting at 60000 and extended by each depth band reached.
     */
    private int timeLeft;
    /**
     * Bonus level points from loot; shown in the bonus HUD and compared with GameState.bestCoins
     * at the end.
     */
    private int coinsCollected;
    /**
     * Bonus depth bands cleared. It raises each loot value and shrinks each later time extension.
     */
    private int bonusStep;
    /**
     * Set when the bonus run beats GameState.bestCoins; the results panel then shows the
     * best-score label.
     */
    private boolean newBest;
    /**
     * Ms since the last bonus time extension while it is 0 or more, -1 when idle. paint blinks the
     * band badge from it.
     */
    private int flashTimer;
    private Animation rowTileLight;
    private Animation rowTileDark;
    private Animation rowFill;
    private Animation scoreBox;
    private Animation timerBox;
    private Animation turnBadge;
    private Animation turnIcon;

    /**
     * Creates only the artifact panel and resets the shared stageIndex. Every other helper comes
     * from enterState and loadLevel.
     */
    public GameScreen()
    {
        this.artifacts = new ArtifactPanel();
        stageIndex = 0;
    }

    public final int getState()
    {
        return this.state;
    }

    /**
     * Clears the menu selection, if a menu has been created yet.
     */
    public final void reset()
    {
        if (this.menu != null)
        {
            this.menu.clearSelection();
        }
    }

    /**
     * Builds one group of helper objects per call, chosen by stateId. Later cases rely on earlier
     * ones: case 6 calls dialog.initialize, so case 3 must have run first unless the screen is
     * restarting. Calling a case again replaces its objects, except the menu in case 0 and
     * panelFrame in case 6, which are each made once.
     */
    public final void enterState(int stateId)
    {
        switch (stateId)
        {
            case 0:
                // The menu survives later calls so that its object stays in place; loadLevel phase
                // 6 resets its item counts per level.
                if (this.menu == null)
                {
                    this.menu = new RadialMenu();
                    return;
                }
                break;
            case 1:
                this.aim = new Aiming();
                return;
            case 2:
                this.shop = new Shop();
                return;
            case 3:
                // While restarting, the existing dialog and its queued texts are kept.
                if (!this.restarting)
                {
                    this.dialog = new Dialog();
                    return;
                }
                break;
            case 4:
                this.tileMap = TileMap.getInstance();
                return;
            case 5:
                return;
            case 6:
                {
                    // Animation resources are fetched by numeric id through AnimationCache.
                    // bannerIn and bannerOut are instead built from AnimationLoader data.
                    leftArrow = AnimationCache.getAnimation(131184);
                    rightArrow = AnimationCache.getAnimation(131185);
                    upArrow = AnimationCache.getAnimation(131186);
                    downArrow = AnimationCache.getAnimation(131187);
                    leftArrowPressed = AnimationCache.getAnimation(131188);
                    rightArrowPressed = AnimationCache.getAnimation(131189);
                    upArrowPressed = AnimationCache.getAnimation(131190);
                    downArrowPressed = AnimationCache.getAnimation(131191);
                    scrollingLeft = false;
                    scrollingRight = false;
                    scrollingUp = false;
                    scrollingDown = false;
                    // When restarting, the kept dialog is not initialized again.
                    if (!restarting)
                    {
                        dialog.initialize();
                    }
                    pathStep = AnimationCache.getAnimation(131192);
                    pathHighlight = AnimationCache.getAnimation(131193);
                    lineOn = AnimationCache.getAnimation(131194);
                    lineOff = AnimationCache.getAnimation(131195);
                    background = AnimationCache.getAnimation(131250);
                    energyBar = AnimationCache.getAnimation(131196);
                    energyFill = AnimationCache.getAnimation(131197);
                    // tickLife switches the bar to another play mode when energy drops below 15%,
                    // and the shop's energy command and loadLevel phase 6 put it back to this one.
                    energyBar.setPlay(0, 0, true);
                    positiveMarker = AnimationCache.getAnimation(131275);
                    positiveMarker.setPlay(0, 1, false);
                    negativeMarker = AnimationCache.getAnimation(131274);
                    negativeMarker.setPlay(0, 1, false);
                    hudBar = AnimationCache.getAnimation(131204);
                    hudBarFill = AnimationCache.getAnimation(131205);
                    hudGlow = AnimationCache.getAnimation(131206);
                    digitFontB = AnimationCache.getAnimation(131207);
                    digitFontC = AnimationCache.getAnimation(131208);
                    digitFontA = AnimationCache.getAnimation(131209);
                    coinIcon = AnimationCache.getAnimation(131198);
                    bonusIcon = AnimationCache.getAnimation(131199);
                    flashIcon = AnimationCache.getAnimation(131200);
                    alertBadge = AnimationCache.getAnimation(131201);
                    (hintIcon = AnimationCache.getAnimation(131202)).setPlay(0, 0, true);
                    (hintBadge = AnimationCache.getAnimation(131203)).setPlay(0, 0, true);
                    eventAnimA = AnimationCache.getAnimation(131210);
                    eventAnimB = AnimationCache.getAnimation(131211);
                    delayAnim = AnimationCache.getAnimation(131212);
                    endAnim = AnimationCache.getAnimation(131213);
                    chunkItemAnim = AnimationCache.getAnimation(131214);
                    bannerIn = new Animation(AnimationLoader.load(131215, false));
                    bannerOut = new Animation(AnimationLoader.load(131216, false));
                    hudIcons = new Animation[]{AnimationCache.getAnimation(131217), AnimationCache.getAnimation(131218), AnimationCache.getAnimation(131219), AnimationCache.getAnimation(131220), AnimationCache.getAnimation(131221), AnimationCache.getAnimation(-1), AnimationCache.getAnimation(-1), AnimationCache.getAnimation(131333), AnimationCache.getAnimation(131417)};
                    tickerAnim = AnimationCache.getAnimation(131222);
                    overlayTile = AnimationCache.getAnimation(131223);
                    // The frame pieces are created once and reused across levels; paintPanel reads
                    // them by position.
                    if (panelFrame == null)
                    {
                        panelFrame = new Animation[]{AnimationCache.getAnimation(131113), AnimationCache.getAnimation(131114), AnimationCache.getAnimation(131115), AnimationCache.getAnimation(131109), AnimationCache.getAnimation(131110), AnimationCache.getAnimation(131108), AnimationCache.getAnimation(131111), AnimationCache.getAnimation(131107)};
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Records the state for update to apply on the next tick. Asking for 7 also sets state to -1
     * at once, so paint shows a black screen until update applies the results state.
     */
    public final void requestState(int requested)
    {
        this.nextState = requested;
        if (this.nextState == 7)
        {
            this.state = -1;
        }
    }

    /**
     * Rebuilds the result rows from the current level state, for the pause panel (when paused) or
     * the results screen. When paused, column 1 gets the final value at once. Otherwise column 2
     * gets it, and update's state 7 branch counts column 1 up toward it.
     */
    private void updateHud()
    {
        // Shown and reached values start at 0 on each call, so tallies such as row 2's pickup
        // count are rebuilt rather than added to.
        for (byte row = 0; row < this.hudRows.length; row++)
        {
            this.hudRows[row][1] = 0;
            this.hudRows[row][2] = 0;
        }
        this.goldTier = 0;
        this.visibleChunks = 0;
        // goldTier counts the targets met. With targets 10000, 20000 and 30000, a score of 25000
        // gives tier 2.
        if (score >= levelConfig.goldTarget1)
        {
            this.goldTier = 1;
            if (score >= levelConfig.goldTarget2)
            {
                this.goldTier = 2;
                if (score >= levelConfig.goldTarget3)
                {
                    this.goldTier = 3;
                }
            }
        }
        this.chunkProgress = new int[3];
        // On the pause panel, reached tiers show their full ticker at once. On the results screen
        // every ticker starts empty and fills in update.
        for (byte tier = 0; tier < this.chunkProgress.length; tier++)
        {
            if (this.paused)
            {
                if (tier < this.goldTier)
                {
                    this.chunkProgress[tier] = this.tickerAnim.frameCount() - 1;
                }
                else
                {
                    this.chunkProgress[tier] = 0;
                }
            }
            else
            {
                this.chunkProgress[tier] = 0;
            }
        }
        // A normal level with no tier reached also gets the first gold target as a threshold line.
        if (this.goldTier <= 0 && !isBonusLevel())
        {
            this.thresholdText = GameUtil.formatNumber(levelConfig.goldTarget1, true);
        }
        // Both result badges restart from frame 0.
        this.hudIcons[7].setFrame(0);
        this.hudIcons[8].setFrame(0);
        for (byte row = 0; row < this.hudRows.length; row++)
        {
            switch (this.hudRows[row][0])
            {
                case 0:
                    // On the bonus level the score row shows coins instead of points.
                    if (isBonusLevel())
                    {
                        if (this.paused)
                        {
                            this.hudRows[0][1] = coinsCollected;
                        }
                        else
                        {
                            this.hudRows[0][2] = coinsCollected;
                        }
                    }
                    else if (this.paused)
                    {
                        this.hudRows[0][1] = score;
                    }
                    else
                    {
                        this.hudRows[0][2] = score;
                    }
                    break;
                case 1:
                    this.hudRows[1][2] = this.map.getCollected();
                    // The shown count is capped at the required count, so collecting 12 of 10
                    // shows "10 / 10".
                    if (this.hudRows[1][2] > this.hudRows[1][3])
                    {
                        this.moneyText = this.hudRows[1][3] + " / " + this.hudRows[1][3];
                    }
                    else
                    {
                        this.moneyText = this.hudRows[1][2] + " / " + this.hudRows[1][3];
                    }
                    break;
                case 2:
                    // Counts pickups already collected, starting from the 0 set above.
                    for (byte i = 0; i < this.pickupSpots.length; i++)
                    {
                        if (this.pickupSpots[i][2] == 1)
                        {
                            this.hudRows[2][2]++;
                        }
                    }
                    this.chunkText = this.hudRows[2][2] + " / " + this.hudRows[2][3];
                    break;
                case 3:
                    if (this.specialTaken)
                    {
                        this.hudRows[3][2] = 1;
                    }
                    break;
                case 4:
                    if (this.surfaceReached)
                    {
                        this.hudRows[4][2] = 1;
                    }
                    break;
                case 5:
                    this.secondaryText = GameUtil.formatNumber(this.hudRows[5][1], true);
                    break;
                case 6:
                    this.costText = GameUtil.formatNumber(this.hudRows[6][1], true);
                    break;
                default:
                    break;
            }
        }
        // On the results screen this shows 0 until the count-up starts, since column 1 was zeroed
        // above.
        this.scoreText = GameUtil.formatNumber(this.hudRows[0][1], true);
    }

    /**
     * True when a result row of kind 4 exists. loadLevel adds that row only for levels with an
     * exit goal.
     */
    private boolean hasExitGoal(int unusedArg)
    {
        boolean found = false;
        for (byte row = 0; row < this.hudRows.length; row++)
        {
            if (this.hudRows[row][0] == 4)
            {
                found = true;
            }
        }
        return found;
    }

    /**
     * Shows a series of map tiles by panning the camera to each, marking each once the camera
     * settles, and finally panning back to the player. It runs from state 13 with 3 targets and
     * from shop command 7 with 12. The first call picks the targets; each later call advances one
     * step.
     */
    private void animateReveal(int delta)
    {
        if (this.revealTiles == null)
        {
            this.revealIndex = 0;
            this.revealDelay = 0;
            // First call: choose the targets. Each one is marked right after map.findTarget
            // returns it, before the next call. All marks are removed again afterwards; the step
            // phase below marks each one again when the camera reaches it.
            this.revealTiles = new int[this.state == 13 ? 3 : 12];
            for (byte i = 0; i < this.revealTiles.length; i++)
            {
                this.revealTiles[i] = this.map.findTarget(this.state == 13, this.player.getCol(), this.player.getRow());
                this.map.markArea(this.revealTiles[i] % this.map.width(), this.revealTiles[i] / this.map.width(), 1, 1);
            }
            for (byte i = 0; i < this.revealTiles.length; i++)
            {
                this.map.clearArea(this.revealTiles[i] % this.map.width(), this.revealTiles[i] / this.map.width(), 1, 1);
            }
            // A negative first index means no target was found, so the sequence ends at once.
            if (this.revealTiles[0] > -1)
            {
                // Camera position that centres the tile. Tile index 130 on a 20-wide map is column
                // 10, row 6, giving x = 280 - 120 = 160 on a 240-pixel screen. The result is
                // clamped to the map's scroll range.
                int targetX = this.revealTiles[this.revealIndex] % this.map.width() * 28 - (Platform.screenWidth() >> 1);
                int targetY = this.revealTiles[this.revealIndex] / this.map.width() * 28 - (Platform.screenHeight() >> 1);
                if (targetX < 0)
                {
                    targetX = 0;
                }
                else if (targetX > this.map.pixelWidth() - Platform.screenWidth())
                {
                    targetX = this.map.pixelWidth() - Platform.screenWidth();
                }
                if (targetY < 0)
                {
                    targetY = 0;
                }
                else if (targetY > this.map.pixelHeight() - Platform.screenHeight())
                {
                    targetY = this.map.pixelHeight() - Platform.screenHeight();
                }
                setScroll(targetX, targetY);
            }
            else
            {
                if (this.state == 13)
                {
                    requestState(1);
                }
                this.shop.command = -1;
                this.revealTiles = null;
            }
        }
        else
        {
            // Holds on each marked tile for 200 ms. A call that takes the pause exactly to 0 still
            // returns; the call that takes it below 0 continues the sequence at once.
            if (this.revealDelay > 0)
            {
                this.revealDelay -= delta;
                if (this.revealDelay < 0)
                {
                    this.revealDelay = 0;
                }
                else
                {
                    return;
                }
            }
            if (this.revealIndex <= this.revealTiles.length)
            {
                // Both targets at -1 means updateScroll has finished the current pan, so the tile
                // can be marked.
                if (this.targetScrollX == -1 && this.targetScrollY == -1)
                {
                    int cellX = this.revealTiles[this.revealIndex] % this.map.width();
                    int cellY = this.revealTiles[this.revealIndex] / this.map.width();
                    this.map.markArea(cellX, cellY, 1, 1);
                    this.revealDelay = 200;
                    this.revealIndex++;
                    // Pans to the next target if there is one. Otherwise revealIndex jumps past
                    // the end, which marks the final pan back to the player.
                    if (this.revealIndex < this.revealTiles.length && this.revealTiles[this.revealIndex] > -1)
                    {
                        int nextX = this.revealTiles[this.revealIndex] % this.map.width() * 28 - (Platform.screenWidth() >> 1);
                        int nextY = this.revealTiles[this.revealIndex] / this.map.width() * 28 - (Platform.screenHeight() >> 1);
                        if (nextX < 0)
                        {
                            nextX = 0;
                        }
                        else if (nextX > this.map.pixelWidth() - Platform.screenWidth())
                        {
                            nextX = this.map.pixelWidth() - Platform.screenWidth();
                        }
                        if (nextY < 0)
                        {
                            nextY = 0;
                        }
                        else if (nextY > this.map.pixelHeight() - Platform.screenHeight())
                        {
                            nextY = this.map.pixelHeight() - Platform.screenHeight();
                        }
                        setScroll(nextX, nextY);
                    }
                    else
                    {
                        this.revealIndex = this.revealTiles.length + 1;
                        setScroll(this.player.getCol() * 28, this.player.getRow() * 28);
                    }
                }
                else
                {
                    updateScroll(delta);
                }
            }
            else if (this.targetScrollX == -1 && this.targetScrollY == -1)
            {
                if (this.state == 13)
                {
                    requestState(1);
                }
                else
                {
                    this.shop.command = -1;
                    this.revealIndex = 0;
                }
                this.revealTiles = null;
            }
            else
            {
                updateScroll(delta);
            }
        }
    }

    /**
     * Main per-tick logic. It returns 0, or a code from handleInput for the caller. A pending
     * state change is applied and ends the call. Otherwise elapsed time is accumulated until 16
     * ms, clamped to 333 ms, and passed to either the map states or the shop states. Then come
     * triggers, dialog, artifact panel, message queue and screen shake, and finally handleInput.
     */
    public final int update(int elapsed)
    {
        if (nextState != -1)
        {
            switch (nextState)
            {
                case 1:
                    // Returning from the shop (state 3) to play marks the level state as changed.
                    if (state == 3)
                    {
                        GameState.levelDirty = true;
                    }
                    break;
                // Case 3 marks the level dirty and falls through into case 4. Both open the shop:
                // state 3 in mode 0 and state 4 in mode 1.
                case 3:
                    GameState.levelDirty = true;
                case 4:
                    clearMessages();
                    // A score change still being animated is completed first: the HUD jumps to
                    // score, carried chunks are reset and the cash-in animation stops.
                    if (displayedScore != score)
                    {
                        displayedScore = score;
                        player.resetCarried();
                        scoreFlash = 0;
                        cashChunks = 0;
                    }
                    if (nextState == 3)
                    {
                        // The shop receives the carried chunks valued at 1000 each.
                        shop.open(0, displayedScore, player.getCarried() * 1000, levelIndex, menu, this);
                    }
                    else
                    {
                        shop.open(1, displayedScore, player.getCarried() * 1000, levelIndex, menu, this);
                    }
                    // The shop cursor starts two tiles left of and above the player, in 1/128
                    // pixel units. Column 10 gives 28 * 8 = 224 pixels, stored as 224 << 7 =
                    // 28672, so viewCol is 8.
                    scrollFineX = 28 * (player.getCol() - 2) << 7;
                    scrollFineY = 28 * (player.getRow() - 2) << 7;
                    viewCol = (scrollFineX >> 7) / 28;
                    viewRow = (scrollFineY >> 7) / 28;
                    if (nextState == 3)
                    {
                        // Each shop mode's first-use hint is shown once and flagged for saving.
                        if (!GameState.shopHintShown)
                        {
                            dialog.show(Platform.text(121), 8);
                            GameState.shopHintShown = true;
                            GameState.saveNeeded = true;
                        }
                        shop.refreshAll();
                    }
                    else if (!GameState.scanHintShown)
                    {
                        dialog.show(Platform.text(122), 9);
                        GameState.scanHintShown = true;
                        GameState.saveNeeded = true;
                    }
                    break;
                case 5:
                {
                    GameState.levelDirty = true;
                    // Briefing setup: the three gold targets as text, and the optional objective
                    // lines matching the rows loadLevel added.
                    titleText = GameUtil.formatNumber(levelConfig.goldTarget1, true);
                    subtitleText = GameUtil.formatNumber(levelConfig.goldTarget2, true);
                    footerText = GameUtil.formatNumber(levelConfig.goldTarget3, true);
                    pointers = new Animation[4];
                    pointers[0] = AnimationCache.getAnimation(131224);
                    pointers[1] = AnimationCache.getAnimation(131217);
                    pointers[2] = AnimationCache.getAnimation(131218);
                    pointers[3] = AnimationCache.getAnimation(131219);
                    hasTimeRow = false;
                    hasChunkRow = false;
                    hasKeyRow = false;
                    hasExitRow = false;
                    if (levelConfig.milestoneCount > 0)
                    {
                        hasTimeRow = true;
                        // The milestone count shown is milestoneCount minus 4, the same required
                        // value used in the result row and in handleMapEvent.
                        GameState.briefingTexts[2] = Platform.format(Platform.text(256), new String[]{String.valueOf(levelConfig.milestoneCount - 4)});
                    }
                    if (pickupSpots.length > 0)
                    {
                        hasChunkRow = true;
                        GameState.briefingTexts[3] = Platform.format(Platform.text(257), new String[]{String.valueOf(pickupSpots.length)});
                    }
                    if (GameState.rewardsClaimed != null)
                    {
                        for (byte b = 0; b < GameData.rewardLevels.length; b++)
                        {
                            // A reward line appears only if this level holds a reward not yet
                            // claimed.
                            if (GameData.rewardLevels[b] == levelIndex && GameState.rewardsClaimed[b] == 0)
                            {
                                hasKeyRow = true;
                                break;
                            }
                        }
                    }
                    if (levelConfig.hasExit)
                    {
                        hasExitRow = true;
                    }
                    break;
                }
                case 7:
                {
                    // Results setup. The dialog, messages and menu are closed first.
                    GameState.levelDirty = true;
                    dialog.clear();
                    clearMessages();
                    menu.openState = -1;
                    goldTimer = 0;
                    // With skipResults set, only the save flags and rows are updated, with no
                    // best-score or rank changes.
                    if (GameState.skipResults)
                    {
                        GameState.saveNeeded = true;
                        GameState.resultsSaved = true;
                        updateHud();
                        break;
                    }
                    // A score equal to or above the stored best replaces it and adds roundBonus to
                    // the bonus total.
                    if (score >= GameState.bestScores[levelIndex])
                    {
                        GameState.bestScores[levelIndex] = score;
                        GameState.bonusTotal += roundBonus;
                    }
                    updateHud();
                    // A negative stored rank counts as 0. The rank and the level flag are raised
                    // only when this run's tier beats it.
                    GameState.bestStars = GameState.bestRanks[levelIndex] >= 0 ? GameState.bestRanks[levelIndex] : 0;
                    if (goldTier > GameState.bestStars)
                    {
                        GameState.bestRanks[levelIndex] = goldTier;
                        GameState.levelFlags[levelIndex] = 1;
                    }
                    GameState.saveNeeded = true;
                    break;
                }
                default:
                    break;
            }
            // Leaving state 6, which happens on the tick play starts, shows the level tips and the
            // first gold target.
            if (state == 6 && nextState != 6 && nextState != -1)
            {
                if (levelIndex < GameData.levelTips.length)
                {
                    boolean show = true;
                    if (levelIndex == GameData.bonusLevel)
                    {
                        if (bonusSeen)
                        {
                            show = false;
                        }
                        else
                        {
                            bonusSeen = true;
                        }
                    }
                    // Tips are skipped for normal levels marked as locked.
                    if (!isBonusLevel() && GameState.levelLocked[levelIndex] != 0)
                    {
                        show = false;
                    }
                    if (show)
                    {
                        // levelTips[levelIndex] holds pairs: even entries are the dialog type and
                        // odd entries the text id.
                        for (byte b = 0; b < GameData.levelTips[levelIndex].length; b += 2)
                        {
                            dialog.show(Platform.text(GameData.levelTips[levelIndex][b + 1]), GameData.levelTips[levelIndex][b]);
                        }
                    }
                }
                if (!isBonusLevel())
                {
                    goldIndex = 0;
                    // Level 0 announces no target. Instead the player's starting tile is checked,
                    // so that a trigger placed there fires at once.
                    if (levelIndex != 0)
                    {
                        announce = true;
                        addMessage(Platform.format(GameState.hudMessages[0], new String[]{GameUtil.formatNumber(goldTargets[goldIndex])}));
                    }
                    else
                    {
                        checkTriggerTile(player.getTileIndex());
                    }
                    pointers = null;
                }
            }
            // The transition tick ends here. Input is cleared and the pause closed, so keys held
            // before the change do not carry into the new state.
            state = nextState;
            nextState = -1;
            idleTicks = 0;
            closePause();
            clearInput();
            if (dialog.isFinished())
            {
                updateSoftKeys();
            }
            return 0;
        }
        // Soft-key refresh requested by an earlier tick.
        if (redraw)
        {
            updateSoftKeys();
            redraw = false;
        }
        // Logic runs only once 16 ms have built up. With 10 ms calls, every second call runs a 20
        // ms step.
        frameAccumulator += elapsed;
        if (frameAccumulator < 16)
        {
            return 0;
        }
        int elapsedClamped;
        // A long stall is capped at 333 ms, so that timers and movement do not jump too far in one
        // step.
        if ((elapsedClamped = frameAccumulator) > 333)
        {
            elapsedClamped = 333;
        }
        frameAccumulator = 0;
        // GameState.inGame is true only during unpaused play or free scroll.
        if (state != 1 && state != 2 || paused)
        {
            GameState.inGame = false;
        }
        else
        {
            GameState.inGame = true;
        }
        // While paused, only input is processed.
        if (paused)
        {
            handleInput(elapsedClamped);
            return 0;
        }
        idleTicks += elapsedClamped;
        if (state != 3 && state != 4)
        {
            // State 6 always moves to play on the next tick.
            if (state == 6)
            {
                requestState(1);
            }
            else if (state == 12)
            {
                popup.tick(elapsedClamped);
            }
            else if (state == 7)
            {
                // Results count-up over 1000 ms. Totals under 1000 rise by 1 per ms. Larger totals
                // rise in proportion, so a total of 45000 shows 22500 after 500 ms.
                if (goldTimer < 1000)
                {
                    goldTimer += elapsedClamped;
                    if (hudRows[0][2] < 1000)
                    {
                        hudRows[0][1] += elapsedClamped;
                    }
                    else
                    {
                        hudRows[0][1] = goldTimer * hudRows[0][2] / 1000;
                    }
                    if (hudRows[0][1] > hudRows[0][2])
                    {
                        hudRows[0][1] = hudRows[0][2];
                    }
                    scoreText = GameUtil.formatNumber(hudRows[0][1], true);
                    // visibleChunks = goldTimer / (1000 / goldTier), so at tier 3 one ticker
                    // starts every 333 ms.
                    if (goldTier > 0)
                    {
                        visibleChunks = goldTimer / (1000 / goldTier);
                    }
                    else if (!isBonusLevel() && goldTimer >= 1000)
                    {
                        dialog.show(Platform.text(GameData.failTexts[GameUtil.nextRandom() % GameData.failTexts.length]), 9);
                    }
                }
                if (goldTier > 0)
                {
                    hudIcons[7].advance(elapsedClamped);
                    if (hudIcons[7].isFinished())
                    {
                        hudIcons[7].setFrame(0);
                    }
                }
                else
                {
                    hudIcons[8].advance(elapsedClamped);
                    if (hudIcons[8].isFinished())
                    {
                        hudIcons[8].setFrame(0);
                    }
                }
                // Started tickers advance one frame per ms, up to the last frame.
                for (byte tier = 0; tier < chunkProgress.length; tier++)
                {
                    if (tier < visibleChunks && chunkProgress[tier] < tickerAnim.frameCount() - 1)
                    {
                        chunkProgress[tier] += elapsedClamped;
                        if (chunkProgress[tier] > tickerAnim.frameCount() - 1)
                        {
                            chunkProgress[tier] = tickerAnim.frameCount() - 1;
                        }
                    }
                }
            }
            else
            {
                // Reveal state: nothing else runs this tick.
                if (state == 13)
                {
                    animateReveal(elapsedClamped);
                    return 0;
                }
                // Free scroll only animates the arrows here; the scrolling itself happens in
                // handleInput.
                if (state == 2)
                {
                    upArrow.advance(elapsedClamped);
                    rightArrow.advance(elapsedClamped);
                    downArrow.advance(elapsedClamped);
                    leftArrow.advance(elapsedClamped);
                    if (scrollingUp)
                    {
                        upArrowPressed.advance(elapsedClamped);
                    }
                    if (scrollingDown)
                    {
                        downArrowPressed.advance(elapsedClamped);
                    }
                    if (scrollingRight)
                    {
                        rightArrowPressed.advance(elapsedClamped);
                    }
                    if (scrollingLeft)
                    {
                        leftArrowPressed.advance(elapsedClamped);
                    }
                }
                else if (state == 1)
                {
                    if (eventCode != -1)
                    {
                        updateEvent(elapsedClamped);
                    }
                    collectGold();
                    updatePickups(elapsedClamped);
                    // Points picked up by the player move into score and start the score
                    // animation.
                    if (player.getPickupValue() > 0)
                    {
                        score += player.getPickupValue();
                        scoreFlash = 1;
                        player.clearPickup();
                    }
                    if (menu.isActive())
                    {
                        pathStep.advance(elapsedClamped);
                        pathHighlight.advance(elapsedClamped);
                        lineOn.advance(elapsedClamped);
                        lineOff.advance(elapsedClamped);
                    }
                }
                else if (state == 8)
                {
                    // Death fade. After 500 ms the player is put back: at the level start when the
                    // level has an exit goal, otherwise on the first kind-12 tile. The camera
                    // jumps there before state 9 fades back in from the same timer value.
                    stateTimer += elapsedClamped;
                    if (stateTimer >= 500)
                    {
                        if (hasExitGoal(4))
                        {
                            byte[] start = levelConfig.startPos;
                            player.setTile(start[0], start[1]);
                            player.setVisible(true);
                        }
                        else
                        {
                            revealExit();
                        }
                        centerOn(player.getX(), player.getY());
                        scrollX = targetScrollX;
                        scrollY = targetScrollY;
                        requestState(9);
                    }
                }
                else if (state == 9)
                {
                    stateTimer -= elapsedClamped;
                    if (stateTimer <= 0)
                    {
                        // Respawn penalty: 20 energy and 4000 points, not going below 0. Text 66
                        // uses dialog type 9; other texts use type 8.
                        requestState(1);
                        if (pendingMessage == 66)
                        {
                            dialog.show(Platform.text(pendingMessage), 9);
                        }
                        else
                        {
                            dialog.show(Platform.text(pendingMessage), 8);
                        }
                        tickLife(20);
                        score = Math.max(0, score - 4000);
                        scoreFlash = 1;
                        menu.setActive(true);
                        collectGold();
                    }
                }
                else if (state == 10)
                {
                    updateEvent(elapsedClamped);
                }
                // Shared by the remaining map states (play, free scroll, fades, events and
                // others): camera, cash-in, player movement and any move the player has just
                // finished.
                updateScroll(elapsedClamped);
                updateCash(elapsedClamped);
                player.update(elapsedClamped, null, sensors);
                int consumed;
                // A completed move is charged through onStep, using the cost Player reports.
                if ((consumed = player.consumePending()) > 0)
                {
                    onStep(consumed);
                }
                // Climbing above row 4 counts once as reaching the surface and pays that bonus.
                if (!surfaceReached && player.getRow() < 4)
                {
                    surfaceReached = true;
                    announceBonus(4);
                }
                if (player.isAlert())
                {
                    alertBadge.setPlay(0, 1, true);
                }
                if (player.hasLoot())
                {
                    // On the bonus level each loot pickup is worth 1250 times (bonusStep + 1); at
                    // bonusStep 2 that is 3750.
                    coinsCollected += 1250 * (bonusStep + 1);
                }
                // Read before the hazard checks, so the target-tile handling below uses this
                // tick's arrival.
                boolean wasOnTarget = player.isAtTarget();
                if (!isBonusLevel())
                {
                    int tileX = player.getX() / 28;
                    int tileY = player.getY() / 28;
                    int tileKind = map.tileAt(tileX, tileY);
                    // Hazard tiles under the player's pixel position start the death sequence,
                    // each with its own message id.
                    if (tileKind == 53)
                    {
                        startDeath(66);
                    }
                    else if (map.getTile(tileX + tileY * map.width()) == 57)
                    {
                        startDeath(63);
                    }
                    // Nearby sensors make the player act; kind 1 sensors cost 10 energy, others
                    // nothing. While a sensor delay is active, only a player in state 0 or 2
                    // reacts. Otherwise a player reacts only when it is not standing on a target.
                    if (sensors.hasDelay(elapsedClamped))
                    {
                        int nearest = sensors.findNearest(player, false);
                        if ((player.getState() == 0 || player.getState() == 2) && nearest >= 0)
                        {
                            if (sensors.getKind(nearest) == 1)
                            {
                                tryAction(10);
                            }
                            else
                            {
                                tryAction(0);
                            }
                        }
                    }
                    else
                    {
                        int nearest = sensors.findNearest(player, true);
                        if (!wasOnTarget && nearest >= 0)
                        {
                            if (sensors.getKind(nearest) == 1)
                            {
                                tryAction(10);
                            }
                            else
                            {
                                tryAction(0);
                            }
                        }
                    }
                    // Level systems: spawners, the tile map (sensors are refreshed when it reports
                    // a change) and vein timers.
                    updateSpawns();
                    if (tileMap.update(elapsedClamped, map, null))
                    {
                        sensors.refresh(map);
                    }
                    goldVeins.advanceTimers(elapsedClamped);
                }
                // The camera follows the player when no pan is running and the menu is closed.
                if ((state == 1 || state == 10) && targetScrollX == -1 && !menu.isOpen())
                {
                    centerOnPlayer();
                }
                map.update(elapsedClamped, null, sensors);
                handleMapEvent();
                boolean effectDone = effects.update(elapsedClamped, map, tileMap);
                // After an effect finishes, a player whose tile is now occupied dies. Exit-goal
                // levels use text 66, others 63, and an open menu is closed.
                if (!isBonusLevel() && effectDone)
                {
                    sensors.refresh(map);
                    if (map.isOccupied(player.getTileIndex()))
                    {
                        if (hasExitGoal(4))
                        {
                            startDeath(66);
                        }
                        else
                        {
                            startDeath(63);
                        }
                        if (menu.isOpen())
                        {
                            menu.toggle();
                        }
                    }
                }
                if (isBonusLevel())
                {
                    if (state != 11)
                    {
                        // The bonus clock runs only during unobstructed play: no menu, dialog,
                        // briefing, results, pause or free scroll.
                        if (!menu.isOpen() && !dialog.isVisible() && state != 5 && state != 7 && !paused && state != 2)
                        {
                            timeLeft -= elapsedClamped;
                        }
                        if (flashTimer >= 0)
                        {
                            flashTimer += elapsedClamped;
                            if (flashTimer > 3000)
                            {
                                flashTimer = -1;
                            }
                        }
                        rowTileDark.advance(elapsedClamped);
                        rowTileLight.advance(elapsedClamped);
                        // Reaching row 4 + (bonusStep + 1) * 10 extends time by 25000 - 1500 *
                        // bonusStep ms. That is 25 s at the first band and 1 s at bonusStep 16;
                        // from 17 on the value is negative and nothing is added.
                        if (wasOnTarget && getTurnCount() == 1 + (bonusStep + 1) * 10)
                        {
                            int bonus = 25000 - bonusStep * 1500;
                            bonusStep++;
                            flashTimer = 0;
                            if (bonus > 0)
                            {
                                timeLeft += bonus;
                            }
                        }
                        // When time runs out, the best coin count is updated and results are
                        // requested.
                        if (timeLeft <= 0)
                        {
                            menu.reset();
                            if (coinsCollected > GameState.bestCoins)
                            {
                                GameState.bestCoins = coinsCollected;
                                newBest = true;
                            }
                            requestState(7);
                        }
                    }
                }
                // On arriving at a target tile, the map is told the player's row and tile. Tile
                // hazards and triggers are checked, nearby sensors are handled and the action
                // latch is released.
                if (wasOnTarget)
                {
                    map.setPlayerRow(player.getRow());
                    map.setPlayerIndex(player.getTileIndex());
                    checkTileEvents();
                    checkTriggerTile(player.getTileIndex());
                    int foundNow;
                    if ((foundNow = sensors.findNearest(player, false)) >= 0)
                    {
                        if (sensors.getKind(foundNow) == 1)
                        {
                            tryAction(10);
                        }
                        else
                        {
                            tryAction(0);
                        }
                    }
                    actionLatched = false;
                }
                // A menu update that returns 1 means its soft keys changed.
                if (menu.update(elapsedClamped) == 1)
                {
                    updateSoftKeys();
                }
                updateGoldTargets();
                if (dialog.isFinished())
                {
                    // Banner sequence from map event 2, held while a dialog runs. Once bannerIn
                    // ends, the shop is requested in state 4 and bannerState moves to 2, whose
                    // bannerOut advances in later map-state ticks.
                    if (bannerState == 1)
                    {
                        bannerIn.advance(elapsedClamped);
                        if (bannerIn.isFinished())
                        {
                            bannerState = 2;
                            requestState(4);
                            bannerIn.setFrame(0);
                        }
                    }
                    else if (bannerState == 2)
                    {
                        bannerOut.advance(elapsedClamped);
                        if (bannerOut.isFinished())
                        {
                            bannerState = 0;
                            bannerOut.setFrame(0);
                        }
                    }
                }
            }
        }
        else
        {
            int step;
            shopUpdate:
            {
                // A shop state change is applied on the next tick with a full refresh. State 3
                // hides the shop, drops its images and returns to play.
                if (shop.state != shop.nextState)
                {
                    shop.state = shop.nextState;
                    shop.refreshAll();
                    if (shop.state == 1)
                    {
                        if (shop.slots[shop.selected] == -1)
                        {
                            shop.caption = "";
                        }
                        else
                        {
                            shop.caption = Platform.text(123);
                        }
                    }
                    else if (shop.state == 2)
                    {
                        shop.select(shop.slots[shop.selected], (byte) 1);
                    }
                    else if (shop.state == 3)
                    {
                        shop.hidden = true;
                        shop.icons = null;
                        shop.background = null;
                        shop.extras = null;
                        shop.titleImage = null;
                        step = 2;
                        break shopUpdate;
                    }
                }
                // Slide animation between slots. scroll starts at +200 or -200 and moves toward 0
                // by 1 per ms. The header and slot refresh happen only on the first tick, while
                // the value is still exactly 200 or -200.
                if (shop.scroll > 0)
                {
                    if (shop.scroll == 200)
                    {
                        shop.header = Platform.text(shop.slotLabels[shop.slots[shop.selected]]);
                        TextFont.pressCount = 0;
                        shop.refresh(shop.slots[shop.selected]);
                    }
                    shop.scroll -= elapsedClamped;
                    if (shop.scroll < 0)
                    {
                        shop.scroll = 0;
                    }
                }
                else if (shop.scroll < 0)
                {
                    if (shop.scroll == -200)
                    {
                        shop.header = Platform.text(shop.slotLabels[shop.slots[shop.selected]]);
                        shop.refresh(shop.slots[shop.selected]);
                    }
                    shop.scroll += elapsedClamped;
                    if (shop.scroll > 0)
                    {
                        shop.scroll = 0;
                    }
                }
                else
                {
                    // The ticker text runs only while the carousel is still.
                    shop.ticker.tick(elapsedClamped);
                }
                shopTimers:
                {
                    // In mode 1 the shop closes itself when its timer runs out.
                    if (shop.mode == 1 && shop.timeLeft > 0)
                    {
                        shop.timeLeft -= elapsedClamped;
                        if (shop.timeLeft <= 0)
                        {
                            shop.nextState = 3;
                            break shopTimers;
                        }
                    }
                    // While locked, soft keys are refreshed each tick, and the shop returns to
                    // state 0 when the lock ends.
                    if (shop.lockTimer > 0)
                    {
                        Platform.refreshSoftKeys();
                        shop.lockTimer -= elapsedClamped;
                        if (shop.lockTimer <= 0)
                        {
                            shop.nextState = 0;
                            shop.lockTimer = 0;
                        }
                    }
                    if (shop.state == 2)
                    {
                        if (shop.command == -1)
                        {
                            shop.nextState = 0;
                        }
                    }
                    // When the overlay closes, state is set to -1, so the next tick sees a state
                    // change and refreshes the current shop state again.
                    if (shop.overlay != null)
                    {
                        shop.overlay.advance(elapsedClamped);
                        if (shop.overlay.getState() == 0)
                        {
                            shop.overlay = null;
                            shop.nextState = shop.state;
                            shop.state = -1;
                        }
                    }
                    if (!shop.hidden)
                    {
                        if (shop.spinning)
                        {
                            shop.spinPos += elapsedClamped;
                            // The spin stops after its last frame, or as soon as the carousel
                            // slides.
                            if (shop.spinPos >= shop.icons[3].frameCount() - 1 || shop.scroll != 0)
                            {
                                shop.spinPos = 0;
                                shop.icons[3].setFrame(0);
                                shop.spinning = false;
                            }
                        }
                        // Each arrow flash lasts one run of its animation; handleInput sets it on
                        // each press.
                        if (shop.rightFlash > 0)
                        {
                            shop.rightFlash -= elapsedClamped;
                            shop.icons[1].advance(elapsedClamped);
                            if (shop.rightFlash <= 0)
                            {
                                shop.icons[1].setFrame(0);
                            }
                        }
                        if (shop.leftFlash > 0)
                        {
                            shop.leftFlash -= elapsedClamped;
                            shop.icons[0].advance(elapsedClamped);
                            if (shop.leftFlash <= 0)
                            {
                                shop.icons[0].setFrame(0);
                            }
                        }
                    }
                }
                step = 0;
            }
            // Purchases change shop.displayScore; in state 3 it is copied into score and starts
            // the HUD animation.
            if (state == 3)
            {
                if (score != shop.displayScore)
                {
                    scoreFlash = 1;
                    score = shop.displayScore;
                }
            }
            // Step 2 is set only on the tick the shop state becomes 3.
            if (step == 2)
            {
                requestState(1);
            }
            int command;
            if ((command = shop.command) != -1)
            {
                // Command 7 runs the 12-tile reveal every tick until animateReveal clears the
                // command. Input still works, so key 14 can skip it.
                if (command == 7)
                {
                    animateReveal(elapsedClamped);
                    handleInput(elapsedClamped);
                    return 0;
                }
                // Other commands act once and are cleared: 8 marks the 4 by 4 area at the cursor,
                // 9 adds 20 energy, and the rest show their texts.
                if (command == 8)
                {
                    map.markArea(viewCol, viewRow, 4, 4);
                }
                else if (command == 9)
                {
                    lifeTicks += 20;
                    energyBar.setPlay(0, 0, true);
                    dialog.show(shop.getText(), 8);
                }
                else if (command == 11)
                {
                    dialog.show(Platform.text(384), 8);
                }
                else if (command == 12)
                {
                    dialog.show(Platform.text(385), 8);
                }
                else if (command == 13)
                {
                    dialog.show(Platform.text(386), 8);
                }
                else if (command == 14)
                {
                    dialog.show(Platform.text(387), 8);
                }
                else if (command == 15)
                {
                    dialog.show(Platform.text(387), 8);
                }
                else if (command == 16)
                {
                    dialog.show(Platform.text(387), 8);
                }
                else if (command == 17)
                {
                    dialog.show(Platform.text(394), 8);
                }
                else if (command == 18)
                {
                    dialog.show(Platform.text(394), 8);
                }
                else if (command == 19)
                {
                    dialog.show(Platform.text(394), 8);
                }
                shop.command = -1;
            }
            updateGoldTargets();
            updateCash(elapsedClamped);
        }
        // The trigger marker animation and the 2000 ms trigger timer run in every state.
        if (triggerTiles != null)
        {
            triggerAnim.advance(elapsedClamped);
            if (triggerTimer >= 0)
            {
                triggerTimer += elapsedClamped;
                if (triggerTimer >= 2000)
                {
                    triggerTimer = -1;
                }
            }
        }
        // Dialog ticks take priority; the artifact panel updates only when no dialog is running.
        if (!dialog.isFinished())
        {
            dialog.tick(elapsedClamped);
            if (dialog.isFinished())
            {
                redraw = true;
            }
        }
        else
        {
            if (artifacts.getPhase() == 1)
            {
                redraw = true;
            }
            int artifactEvent = artifacts.update(elapsedClamped);
            // Event 2 from the artifact panel ends it. The awaited reward becomes ready, and if
            // energy ran out meanwhile, the results screen that tickLife held back is requested.
            if (artifactEvent == 2)
            {
                redraw = true;
                GameState.levelDirty = true;
                if (GameState.awaitingReward)
                {
                    GameState.awaitingReward = false;
                    GameState.rewardReady = true;
                }
                if (lives * 40 + lifeTicks <= 0)
                {
                    requestState(7);
                }
            }
        }
        // Message queue display, suspended during free scroll.
        if (state != 2)
        {
            if (messageBox != null)
            {
                if (messageTimer < 5000)
                {
                    // Slide-in: messageScroll rises from minus the box height (in 1/128 px) to 0.
                    if (messageScroll < 0)
                    {
                        messageScroll += elapsedClamped * messageSpeed;
                        if (messageScroll >= 0)
                        {
                            messageScroll = 0;
                        }
                    }
                    else
                    {
                        messageTimer += elapsedClamped;
                        // During a tutorial chain, a waiting message cuts the current one short. A
                        // trigger that is on keeps its message shown by holding the timer at 0.
                        if (triggerIndex != -1)
                        {
                            if (messages[1] != null)
                            {
                                messageTimer = 5000;
                            }
                            else if (triggerOn[triggerIndex])
                            {
                                messageTimer = 0;
                            }
                        }
                    }
                }
                else
                {
                    // Slide-out; then the box is removed and the queue shifts.
                    messageScroll -= elapsedClamped * messageSpeed;
                    if (messageScroll < -(messageBox.getHeight() << 7))
                    {
                        dismissMessage();
                    }
                }
            }
            else if (messages[0] != null)
            {
                // A new message appears only when neither the artifact panel nor a dialog is
                // active.
                if (artifacts.getPhase() == 0 && dialog.isFinished())
                {
                    // A message box is used when no trigger popup is pending and either announce
                    // is set or the level index is above 2. Otherwise the text goes to the bottom
                    // banner and leaves the queue at once.
                    if (!popupPending && (announce || levelIndex > 2))
                    {
                        announce = false;
                        messageBox = new TextPanel();
                        messageBox.setup(1, 1, 1);
                        messageBox.setFonts(headingFont, bodyFont, labelFont);
                        messageBox.setCloseKey(8);
                        messageBox.addLine(0, 1, messages[0], null, -1);
                        int barWidth = energyBar.getWidth();
                        int barAnchor = energyBar.getAnchorY();
                        // The box is anchored at the larger of half the screen width and a point
                        // left of the energy bar.
                        int msgX = Math.max(Platform.screenWidth() + barAnchor - barWidth * 3 / 2, Platform.screenWidth() / 2);
                        int msgY = messageBox.layoutY(msgX, Platform.screenHeight() / 2);
                        messageBox.setPosition(msgX, msgY);
                        messageBox.finish();
                        messageTimer = 0;
                        messageScroll = -(messageBox.getHeight() << 7);
                        // Slide speed grows with box height. A 3-line box gives 30 + 12 = 42 units
                        // per ms, about a third of a pixel per ms.
                        messageSpeed = 30 + (messageBox.getHeight() / bodyFont.getHeight() << 2);
                        redraw = true;
                    }
                    else
                    {
                        showBanner = true;
                        bannerText = messages[0];
                        TextFont.pressCount = 0;
                        popupPending = false;
                        dismissMessage();
                    }
                }
            }
        }
        // An open menu is closed whenever a dialog is showing.
        if (dialog.isVisible() && menu.isOpen())
        {
            menu.openState = -1;
        }
        if (shakeTimer > 0)
        {
            shakeTimer -= elapsedClamped;
        }
        return handleInput(elapsedClamped);
    }

    // Converts carried gold into score when the player stands on a cash-in tile.
    private void collectGold()
    {
        int kind;
        // Only when no cash-in animation is running, so each load is credited once. Tiles of kind
        // 11 to 14 and 26 to 28 accept it.
        if (cashChunks == 0 && scoreFlash == 0 && player.getCarried() > 0
                && ((kind = player.getTileKind()) == 13 || kind == 14 || kind == 11 || kind == 12 || kind == 26 || kind == 27 || kind == 28))
        {
            if (!player.isLoaded())
            {
                hintBadge.setPlay(0, 1, true);
            }
            // Each chunk is worth 1000 points. cashChunks makes updateCash remove the chunks one
            // by one over the 500 ms score animation.
            score += player.getCarried() * 1000;
            scoreFlash = 1;
            cashProgress = 0;
            cashChunks = player.getCarried();
        }
    }

    /**
     * Starts the death fade with the given text id, but only from play or free scroll. The player
     * is hidden and the menu deactivated until state 9 finishes.
     */
    private void startDeath(int reason)
    {
        if (state == 1 || state == 2)
        {
            player.setVisible(false);
            pendingMessage = reason;
            requestState(8);
            stateTimer = 0;
            menu.setActive(false);
        }
    }

    /**
     * Checks the tile under the player. A kind of 2, 11 or 3 makes the player act, and kills it if
     * the action fails. When the way ahead is blocked and the player's own tile is not, the same
     * kinds on the tile below trigger an action with no death check.
     */
    private void checkTileEvents()
    {
        int kind;
        if (((kind = tileMap.kindAt(player.getTileIndex())) == 2 || kind == 11 || kind == 3) && !tryAction(0))
        {
            startDeath(64);
        }
        int kindNext;
        if (player.isBlockedAhead() && !map.isBlocked(player.getTileIndex()) && ((kindNext = tileMap.kindAt(player.getTileIndex() + map.width())) == 2 || kindNext == 11 || kindNext == 3))
        {
            tryAction(0);
        }
    }

    /**
     * Makes the player act on nearby sensors, at most once per latch. Returns false only when
     * Player.act refuses; a latched or busy player counts as success. A positive cost is charged
     * as energy, while a free action drops a carried chunk if there is one.
     */
    private boolean tryAction(int cost)
    {
        if (!actionLatched && !player.isBusy())
        {
            if (!player.act(sensors))
            {
                return false;
            }
            actionLatched = true;
            if (cost > 0)
            {
                tickLife(cost);
            }
            else if (player.getCarried() > 0)
            {
                player.dropChunk();
            }
        }
        return true;
    }

    /**
     * Consumes one map event per tick. Event 1 is the level's special reward; 0 starts a random
     * event in state 10; 2 starts the banner sequence or, on the bonus level, adds a menu item.
     * Afterwards the milestone target is checked.
     */
    private void handleMapEvent()
    {
        int event;
        if ((event = map.consumeEvent()) == 1)
        {
            specialTaken = true;
            announceBonus(3);
            // Marks this level's reward claimed. When all rewards are found, text 77 is shown and
            // level flag 39 is set to 3; otherwise text 76 shows how many remain.
            for (byte b = 0; b < GameData.rewardLevels.length; b++)
            {
                if (GameData.rewardLevels[b] == levelIndex)
                {
                    GameState.rewardsClaimed[b] = 1;
                    GameState.rewardsFound++;
                    break;
                }
            }
            if (GameState.rewardsFound >= GameData.rewardLevels.length)
            {
                dialog.show(Platform.text(77), 9);
                GameState.levelFlags[39] = 3;
            }
            else
            {
                dialog.show(Platform.format(Platform.text(76), new String[]{String.valueOf(GameData.rewardLevels.length - GameState.rewardsFound)}), 9);
                cashReady = false;
            }
            score += 50000;
            scoreFlash = 1;
            clearMessages();
            artifacts.start(false);
            GameState.saveNeeded = true;
        }
        else if (event == 0)
        {
            // Up to 10 rolls to land on an enabled event. After 10 rolls the last one is kept,
            // whether or not it is enabled.
            int attempts = 10;
            do
            {
                eventCode = GameUtil.nextRandom() % 8;
            }
            while (--attempts > 0 && !spawnEnabled[eventCode]);
            alarmFlag = false;
            eventAnimB.setPlay(0, 1, true);
            eventAnimA.setPlay(0, 1, true);
            delayAnim.setPlay(0, 1, true);
            endAnim.setPlay(0, 1, true);
            eventText = GameState.eventNames[eventCode];
            // Event side effects at the start. Codes 2 to 5 use the alarm intro. Codes 4 and 6
            // change shop prices (-50 and 25) for 40 energy units, and 7 boosts effect spawning
            // for 40 units. The remaining codes take effect when the intro ends.
            switch (eventCode)
            {
                case 2:
                    alarmFlag = true;
                    break;
                case 3:
                case 5:
                    alarmFlag = true;
                    break;
                case 4:
                    alarmFlag = true;
                    effectTimer = 40;
                    shop.priceModifier = -50;
                    break;
                case 6:
                    effectTimer = 40;
                    shop.priceModifier = 25;
                    break;
                case 7:
                    boostTimer = 40;
                    break;
                default:
                    break;
            }
            requestState(10);
        }
        else if (event == 2)
        {
            if (isBonusLevel())
            {
                menu.addItems(2, 1);
                updateSoftKeys();
            }
            else
            {
                bannerState = 1;
            }
        }
        // The milestone bonus fires once, when the collected count reaches milestoneCount minus 4.
        if (!milestoneShown && levelConfig.milestoneCount > 0 && map.getCollected() >= levelConfig.milestoneCount - 4)
        {
            milestoneShown = true;
            announceBonus(1);
        }
    }

    /**
     * Plays a random event in three parts: the intro animation, then the effect applied once, then
     * the scrolling name band and end band that paint draws. update calls it in state 10, and in
     * state 1 while eventCode is not -1.
     */
    private void updateEvent(int elapsed)
    {
        eventAnimA.advance(elapsed);
        eventAnimB.advance(elapsed);
        if (eventAnimA.isFinished())
        {
            if (eventCode != -1)
            {
                // Effects on intro end: 0 shakes for 3000 ms and spawns effects at the player, 1
                // calls map.playerLine on the player's tile, 2 opens the 3-tile reveal, 3 adds
                // 5000 points and 5 adds a life.
                switch (eventCode)
                {
                    case 0:
                        startShake(3000);
                        effects.spawn(map, 30, this.player.getCol(), this.player.getRow(), boostTimer > 0);
                        break;
                    case 1:
                        map.playerLine(this.player.getTileIndex());
                        break;
                    case 2:
                        // Code 2 acts only from state 1. In state 10 it stays set, so that the
                        // call update makes from state 1 can request the reveal.
                        if (this.state == 1)
                        {
                            this.eventCode = -1;
                            requestState(13);
                            return;
                        }
                        break;
                    case 3:
                        score += 5000;
                        scoreFlash = 1;
                        break;
                    case 5:
                        lives++;
                        break;
                    default:
                        break;
                }
                if (eventCode != 2)
                {
                    eventCode = -1;
                }
            }
            // While the delay band plays, idleTicks stays at 0, so the name starts scrolling after
            // it. paint sets idleTicks to Integer.MIN_VALUE when the name leaves the screen; that
            // starts the end band and then returns to play.
            delayAnim.advance(elapsed);
            if (!delayAnim.isFinished())
            {
                idleTicks = 0;
            }
            if (idleTicks < 0)
            {
                idleTicks = Integer.MIN_VALUE;
                endAnim.advance(elapsed);
                if (endAnim.isFinished())
                {
                    requestState(1);
                }
            }
        }
    }

    /**
     * Finds hidden pickups under the player and pays for each after its dialog closes. Nothing
     * happens while a dialog runs or when the level has no pickups.
     */
    private void updatePickups(int elapsed)
    {
        if (pickupSpots.length == 0)
        {
            return;
        }
        if (dialog.isFinished())
        {
            boolean pending = false;
            // Reward for the previous find: 20000 points and a 6 by 6 area around the player
            // marked. Finding the last one also pays the all-found bonus.
            if (lastPickup > -1)
            {
                score += 20000;
                scoreFlash = 1;
                map.markArea(player.getCol() - 3, player.getRow() - 3, 6, 6);
                lastPickup = -1;
                for (byte i = 0; i < pickupSpots.length; i++)
                {
                    if (pickupSpots[i][2] == 0)
                    {
                        pending = true;
                        break;
                    }
                }
                if (!pending)
                {
                    announceBonus(2);
                }
            }
            for (byte b = 0; b < pickupSpots.length; b++)
            {
                if (pickupSpots[b][2] == 0)
                {
                    pending = true;
                    // A find shows text 75 and is paid on a later tick, once its dialog has
                    // closed.
                    if (player.getCol() == pickupSpots[b][0] && player.getRow() == pickupSpots[b][1])
                    {
                        dialog.show(Platform.text(75), 2);
                        pickupSpots[b][2] = 1;
                        lastPickup = b;
                        break;
                    }
                }
            }
            // The pickup animation advances only while some pickups remain.
            if (pending)
            {
                chunkItemAnim.advance(elapsed);
            }
        }
    }

    /**
     * Places sensors of kind 0 and 1 at random map cells. The timers grow in tickLife by energy
     * cost, so the early and late limits are measured in energy spent, not in time.
     */
    private void updateSpawns()
    {
        if (spawnTimerA > -1)
        {
            // Each spawner first fires after its early time, then repeats at its late time. A
            // failed spawnAt (negative) disables it for good.
            if (levelConfig.eventACount > 0 && (!spawnedA && spawnTimerA >= levelConfig.eventATimeEarly || spawnTimerA >= levelConfig.eventATimeLate))
            {
                spawnedA = true;
                spawnTimerA = 0;
                // Spawner A tries up to three random cells, skipping the player's cell and cells
                // that are not open.
                byte attempt = 0;
                while (attempt < 3)
                {
                    int cellX = GameUtil.nextRandom() % map.width();
                    int cellY = GameUtil.nextRandom() % map.height();
                    if (player.getCol() == cellX && player.getRow() == cellY || !map.isOpen(cellX, cellY))
                    {
                        attempt++;
                    }
                    else
                    {
                        if (sensors.spawnAt(0, cellX, cellY) < 0)
                        {
                            spawnTimerA = -1;
                        }
                        break;
                    }
                }
            }
        }
        if (spawnTimerB > -1)
        {
            // Spawner B uses only the lower half of the map; on a 40-row map that is rows 20 to
            // 39. A cell that is not open is still used on a 15% roll, and the player's cell is
            // skipped.
            if (levelConfig.eventBCount > 0 && (!spawnedB && spawnTimerB >= levelConfig.eventBTimeEarly || spawnTimerB >= levelConfig.eventBTimeLate))
            {
                spawnedB = true;
                spawnTimerB = 0;
                for (byte attempt = 0; attempt < 3; attempt++)
                {
                    int cellX = GameUtil.nextRandom() % map.width();
                    int cellY = GameUtil.nextRandom() % (map.height() >> 1) + (map.height() >> 1);
                    if (player.getCol() == cellX && player.getRow() == cellY)
                    {
                        continue;
                    }
                    int roll = GameUtil.nextRandom() % 100;
                    if (map.isOpen(cellX, cellY) || roll < 15)
                    {
                        if (sensors.spawnAt(1, cellX, cellY) < 0)
                        {
                            spawnTimerB = -1;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Per-tick HUD work for normal levels. It ends the 500 ms score animation, drops cashed chunks
     * at an even pace, advances the HUD animations and moves the gold markers.
     */
    private void updateCash(int elapsed)
    {
        if (isBonusLevel())
        {
            return;
        }
        if (scoreFlash > 0)
        {
            scoreFlash += elapsed;
            if (scoreFlash >= 500)
            {
                scoreFlash = 0;
                if (cashChunks > 0)
                {
                    player.resetCarried();
                }
                cashChunks = 0;
            }
        }
        // With 4 chunks one is dropped every 125 ms, so all are gone by the 500 ms mark; at that
        // point any still carried are reset.
        if (cashChunks > 0 && score > displayedScore && scoreFlash > 0 && scoreFlash < 500)
        {
            cashProgress += elapsed;
            while (cashProgress > 500 / cashChunks)
            {
                cashProgress -= 500 / cashChunks;
                player.dropChunk();
            }
        }
        energyBar.advance(elapsed);
        energyFill.advance(elapsed);
        alertBadge.advance(elapsed);
        hintIcon.advance(elapsed);
        hintBadge.advance(elapsed);
        // Markers move one frame per ms toward their full positive or negative frame count.
        for (int i = 0; i < 3; i++)
        {
            if (goldFlags[i] > 0)
            {
                goldFlags[i] = Math.min(positiveMarker.frameCount(), goldFlags[i] + elapsed);
            }
            else if (goldFlags[i] < 0)
            {
                goldFlags[i] = Math.max(-negativeMarker.frameCount(), goldFlags[i] - elapsed);
            }
        }
        // When the third marker completes while cashReady is set, popup 0 is shown in state 12,
        // once.
        boolean full = goldFlags[2] == positiveMarker.frameCount();
        if (cashReady && full)
        {
            cashReady = false;
            showPopup(0, 12);
        }
    }

    /**
     * Applies the held keys and the pending soft key for the current state. Returns 0, or 1 to 4
     * for soft keys and choices the caller must handle. A running trigger timer or a visible
     * dialog takes all input. Otherwise the open menu or the shop handles it, then soft keys, then
     * per-state held keys.
     */
    private int handleInput(int elapsed)
    {
        if (triggerTimer >= 0)
        {
            return 0;
        }
        if (dialog.isVisible())
        {
            this.dialog.handleKeys(pendingKey, keyMask);
            clearInput();
            return 0;
        }
        if (state != 3 && state != 4)
        {
            // With the menu open, only the menu gets input this tick.
            if (this.menu.isOpen())
            {
                int mask = this.keyMask;
                int key = this.pendingKey;
                int chosen;
                menuInput:
                {
                    if (menu.isActive())
                    {
                        // A soft key clears the held mask for this tick. Key 41 uses the selected
                        // item, and key 5 closes the menu.
                        if (key != -1)
                        {
                            mask = 0;
                            if (key == 41)
                            {
                                menu.toggle();
                                menu.use(menu.selected);
                                chosen = menu.selected;
                                break menuInput;
                            }
                            if (key == 5)
                            {
                                menu.toggle();
                            }
                        }
                        if (!menu.isEmpty())
                        {
                            // Cycling skips empty slots among the seven and wraps around; it runs
                            // only when more than one slot has items.
                            if (menu.availableCount() > 1)
                            {
                                if ((mask & 2) != 0)
                                {
                                    do
                                    {
                                        menu.selected = (menu.selected + 1) % 7;
                                    }
                                    while (menu.counts[menu.selected] == 0);
                                    menu.animOffset = 0;
                                    menu.slideLeft = false;
                                }
                                else if ((mask & 1) != 0)
                                {
                                    do
                                    {
                                        menu.selected--;
                                        if (menu.selected == -1)
                                        {
                                            menu.selected = 6;
                                        }
                                    }
                                    while (menu.counts[menu.selected] == 0);
                                    menu.animOffset = 0;
                                    menu.slideLeft = true;
                                }
                            }
                            if ((mask & 0x10) != 0)
                            {
                                menu.toggle();
                                menu.use(menu.selected);
                                chosen = menu.selected;
                            }
                            else
                            {
                                chosen = -1;
                            }
                        }
                        else
                        {
                            chosen = -1;
                        }
                    }
                    else
                    {
                        chosen = -1;
                    }
                }
                if (chosen != -1)
                {
                    // Choices 0 to 3 fire a charge in that direction from the player's tile.
                    if (chosen <= 3)
                    {
                        aim.direction = chosen;
                        aim.col = player.getCol();
                        aim.row = player.getRow();
                        applyTool(18, 1);
                    }
                    else if (chosen == 5)
                    {
                        // Choice 5 builds a three-tile column (kinds 26, 27, 28 from bottom to
                        // top) at the player. If any of the three tiles is occupied, or the player
                        // is blocked ahead or climbing, the item is returned instead.
                        boolean placeable = true;
                        int tile = player.getTileIndex();
                        for (int dy = -1; dy < 2; dy++)
                        {
                            if (map.isOccupied(tile + dy * map.width()))
                            {
                                placeable = false;
                            }
                        }
                        if (player.isBlockedAhead())
                        {
                            placeable = false;
                        }
                        if (player.isClimbing())
                        {
                            placeable = false;
                        }
                        if (placeable)
                        {
                            int base = player.getTileIndex();
                            GoldVeinManager.getInstance().clearAt(base - map.width());
                            GoldVeinManager.getInstance().clearAt(base);
                            GoldVeinManager.getInstance().clearAt(base + map.width());
                            map.setTile(base + map.width(), 26, -98);
                            map.setTile(base, 27, -98);
                            map.setTile(base - map.width(), 28, -98);
                            effects.clearAt(base - 1 * map.width());
                            effects.clearAt(base - 2 * map.width());
                        }
                        else
                        {
                            menu.addItems(5, 1);
                        }
                    }
                    else if (chosen == 4)
                    {
                        // Choice 4 digs tiles that are solid, unprotected, unreserved and hold a
                        // vein. The order is centre, right, left, two right, two left, up to
                        // maxSpawns + 1 tiles, so with maxSpawns 1 at most two are dug. The item
                        // is returned if nothing was dug.
                        int tileIdx;
                        int column = (tileIdx = player.getTileIndex()) % map.width();
                        int row = tileIdx / map.width();
                        int dug = 0;
                        if (map.isSolid(tileIdx) && !map.isProtected(column, row) && !map.isReserved(tileIdx) && goldVeins.getType(tileIdx) != 0)
                        {
                            dug++;
                            goldVeins.setSlot(tileIdx, 0, 0);
                            effects.clearAt(tileIdx);
                        }
                        if (maxSpawns + 1 > dug && column < map.width() - 2 && map.isSolid(tileIdx + 1) && !map.isProtected(column + 1, row)
                                && !map.isReserved(tileIdx + 1) && goldVeins.getType(tileIdx + 1) != 0)
                        {
                            dug++;
                            goldVeins.setSlot(tileIdx + 1, 0, 0);
                            effects.clearAt(tileIdx + 1);
                        }
                        if (maxSpawns + 1 > dug && column > 1 && map.isSolid(tileIdx - 1) && !map.isProtected(column - 1, row) && !map.isReserved(tileIdx - 1)
                                && goldVeins.getType(tileIdx - 1) != 0)
                        {
                            dug++;
                            goldVeins.setSlot(tileIdx - 1, 0, 0);
                            effects.clearAt(tileIdx - 1);
                        }
                        if (maxSpawns + 1 > dug && column < map.width() - 3 && map.isSolid(tileIdx + 2) && !map.isProtected(column + 2, row)
                                && !map.isReserved(tileIdx + 2) && goldVeins.getType(tileIdx + 2) != 0)
                        {
                            dug++;
                            goldVeins.setSlot(tileIdx + 2, 0, 0);
                            effects.clearAt(tileIdx + 2);
                        }
                        if (maxSpawns + 1 > dug && column > 2 && map.isSolid(tileIdx - 2) && !map.isProtected(column - 2, row) && !map.isReserved(tileIdx - 2)
                                && goldVeins.getType(tileIdx - 2) != 0)
                        {
                            dug++;
                            goldVeins.setSlot(tileIdx - 2, 0, 0);
                            effects.clearAt(tileIdx - 2);
                        }
                        if (dug == 0)
                        {
                            menu.addItems(4, 1);
                        }
                    }
                    else if (chosen == 6)
                    {
                        // Choice 6 opens popup 1 in state 14.
                        showPopup(1, 14);
                    }
                }
                clearInput();
                return 0;
            }
        }
        else
        {
            // Shop input. Soft keys take priority and clear the held mask. In the slot list, 40,
            // 45 and 0 pick the slot and 5 closes the shop. In aiming mode, 10 confirms and 11
            // backs out. During a reveal, 14 finishes it at once.
            int mask = this.keyMask;
            int key = this.pendingKey;
            int consumed;
            shopInput:
            {
                if (shop.overlay == null && shop.lockTimer <= 0)
                {
                    if (key != -1)
                    {
                        mask = 0;
                        if (shop.state == 0)
                        {
                            if (key == 40 || key == 45 || key == 0)
                            {
                                shop.select(shop.slots[shop.selected], (byte) 0);
                                consumed = 1;
                                break shopInput;
                            }
                            if (key == 5)
                            {
                                shop.nextState = 3;
                                consumed = 1;
                                break shopInput;
                            }
                        }
                        else if (shop.state == 1)
                        {
                            if (key == 10)
                            {
                                shop.select(shop.slots[shop.selected], (byte) 1);
                            }
                            else if (key == 11)
                            {
                                shop.nextState = 0;
                            }
                        }
                        else if (shop.state == 2 && key == 14)
                        {
                            GameScreen owner;
                            // Skipping marks every remaining reveal tile, moves revealIndex past
                            // the end and clears the reveal, so animateReveal starts fresh next
                            // time.
                            if ((owner = shop.owner).revealTiles != null)
                            {
                                for (byte b = 0; b < owner.revealTiles.length; b++)
                                {
                                    owner.map.markArea(owner.revealTiles[b] % owner.map.width(), owner.revealTiles[b] / owner.map.width(), 1, 1);
                                }
                                owner.revealIndex = owner.revealTiles.length + 1;
                                owner.shop.command = -1;
                                owner.revealDelay = 0;
                                owner.revealTiles = null;
                            }
                            shop.nextState = 0;
                        }
                    }
                    if (shop.state == 0)
                    {
                        // Left and right move through at most 20 slots and start a 200 ms slide. A
                        // move is refused while a slide in the other direction is still running,
                        // and each press flashes its arrow.
                        if ((mask & 2) != 0)
                        {
                            shop.rightFlash = shop.icons[1].frameCount();
                            if (shop.selected < 19 && shop.slots[shop.selected + 1] != -1 && shop.scroll >= 0)
                            {
                                shop.selected++;
                                shop.scroll = 200;
                            }
                        }
                        else if ((mask & 1) != 0)
                        {
                            shop.leftFlash = shop.icons[0].frameCount();
                            if (shop.selected > 0 && shop.scroll <= 0)
                            {
                                shop.selected--;
                                shop.scroll = -200;
                            }
                        }
                        else if ((mask & 0x10) != 0 && shop.scroll <= 0)
                        {
                            shop.select(shop.slots[shop.selected], (byte) 0);
                        }
                        consumed = 1;
                    }
                    else if (shop.state == 1)
                    {
                        // In aiming mode, held keys stay in the mask (consumed stays 0) so the
                        // cursor keeps moving while they are held.
                        if ((mask & 0x10) == 0)
                        {
                            consumed = 0;
                        }
                        else
                        {
                            shop.select(shop.slots[shop.selected], (byte) 1);
                            consumed = 1;
                        }
                    }
                    else
                    {
                        consumed = 1;
                    }
                }
                else
                {
                    consumed = 1;
                }
            }
            // The cursor moves 40 units per ms, about 0.31 px per ms, and the 4 by 4 box is kept
            // inside the map.
            if (shop.state == 1)
            {
                int halfW = Platform.screenWidth() >> 1;
                int halfH = Platform.screenHeight() >> 1;
                if ((this.keyMask & 2) != 0)
                {
                    scrollFineX += elapsed * 40;
                }
                if ((this.keyMask & 1) != 0)
                {
                    scrollFineX -= elapsed * 40;
                }
                if ((this.keyMask & 4) != 0)
                {
                    scrollFineY -= elapsed * 40;
                }
                if ((this.keyMask & 8) != 0)
                {
                    scrollFineY += elapsed * 40;
                }
                viewCol = (scrollFineX >> 7) / 28;
                viewRow = (scrollFineY >> 7) / 28;
                if (viewCol < 0)
                {
                    viewCol = 0;
                    scrollFineX = 0;
                }
                else if (viewCol + 4 >= this.map.width())
                {
                    viewCol = this.map.width() - 4;
                    scrollFineX = viewCol * 28 << 7;
                }
                if (viewRow < 0)
                {
                    viewRow = 0;
                    scrollFineY = 0;
                }
                else if (viewRow + 4 >= this.map.height())
                {
                    viewRow = this.map.height() - 4;
                    scrollFineY = viewRow * 28 << 7;
                }
                // The camera centres on the box: 56 pixels is two tiles, half the box width.
                scrollX = Math.max(0, (scrollFineX >> 7) + 56 - halfW);
                if (scrollX > this.map.pixelWidth() - Platform.screenWidth())
                {
                    scrollX = this.map.pixelWidth() - Platform.screenWidth();
                }
                scrollY = Math.max(0, (scrollFineY >> 7) + 56 - halfH);
                if (scrollY > this.map.pixelHeight() - Platform.screenHeight())
                {
                    scrollY = this.map.pixelHeight() - Platform.screenHeight();
                }
            }
            if (consumed != 0)
            {
                clearInput();
            }
        }
        // Soft keys common to all states. Keys 9, 15, 13 and 39 return codes to the caller; 5
        // leaves free scroll; 42 toggles the menu; 43 and 2 go to results; 44 and 7 go back to
        // play. Key 1 acknowledges the artifact panel, ends the pause or leaves the briefing.
        if (pendingKey != -1)
        {
            int key = this.pendingKey;
            clearInput();
            if (key == 9)
            {
                return 1;
            }
            if (key == 5)
            {
                if (state == 2)
                {
                    centerOnPlayer();
                    requestState(1);
                }
            }
            else if (key == 15)
            {
                return 2;
            }
            else if (key == 42)
            {
                if (!dialog.isVisible())
                {
                    menu.toggle();
                }
            }
            else if (key == 39)
            {
                int exitCode;
                if ((exitCode = checkExit()) != -1)
                {
                    return exitCode;
                }
            }
            else if (key == 13)
            {
                if (isBonusLevel() && state == 7)
                {
                    popup = null;
                    return 3;
                }
            }
            else if (key == 43 || key == 2)
            {
                popup = null;
                requestState(7);
            }
            else if (key == 44 || key == 7)
            {
                if (state == 14)
                {
                    GameState.levelDirty = true;
                }
                popup = null;
                requestState(1);
            }
            else if (key == 1)
            {
                if (artifacts.getPhase() == 2)
                {
                    artifacts.setPhase(3);
                    cashReady = true;
                }
                if (paused)
                {
                    closePause();
                    redraw = true;
                }
                if (state == 5)
                {
                    requestState(6);
                }
            }
        }
        switch (state)
        {
            case 1:
            case 10:
                if (paused)
                {
                    if ((keyMask & 0x10) != 0)
                    {
                        closePause();
                        redraw = true;
                        GameState.inGame = true;
                    }
                    clearInput();
                    return 0;
                }
                // An active trigger limits movement to the keys its mask allows.
                if (triggerIndex != -1)
                {
                    keyMask &= triggerMasks[triggerIndex];
                }
                // Bit 2 moves right (direction 1), bit 1 left (3), bit 4 up (0) and bit 8 down
                // (2).
                if ((keyMask & 2) != 0)
                {
                    applyTool(0, 1);
                }
                if ((keyMask & 1) != 0)
                {
                    applyTool(0, 3);
                }
                if ((keyMask & 4) != 0)
                {
                    applyTool(0, 0);
                }
                if ((keyMask & 8) != 0)
                {
                    applyTool(0, 2);
                }
                // Select acknowledges the artifact panel, cancels a running move when the player
                // state is 2, or opens the shop on tiles of kind 12 to 14 and 26 to 28.
                if ((keyMask & 0x10) != 0)
                {
                    if (artifacts.getPhase() == 2)
                    {
                        artifacts.setPhase(3);
                        cashReady = true;
                    }
                    else if (player.getState() == 2)
                    {
                        player.setTarget(-1, null);
                    }
                    else
                    {
                        int kindHere;
                        if ((kindHere = player.getTileKind()) == 12 || kindHere == 13 || kindHere == 14 || kindHere == 26 || kindHere == 27 || kindHere == 28)
                        {
                            requestState(3);
                        }
                    }
                    // All held keys are dropped after a select, so holding select does not repeat
                    // it.
                    keyMask = 0;
                }
                break;
            case 2:
            {
                if (this.paused)
                {
                    if ((this.keyMask & 0x10) != 0)
                    {
                        closePause();
                        redraw = true;
                        GameState.inGame = true;
                    }
                    clearInput();
                    return 0;
                }
                // Free scroll moves one pixel per 5 ms held: 23 ms gives 4 pixels, with 3 ms
                // carried over. idleTicks resets when no key is held.
                int steps = 0;
                while (idleTicks >= 5)
                {
                    idleTicks -= 5;
                    steps++;
                }
                if ((keyMask & 2) != 0)
                {
                    scrollingRight = true;
                    scrollX = Math.min(map.pixelWidth() - Platform.screenWidth(), scrollX + steps);
                }
                else
                {
                    scrollingRight = false;
                }
                if ((keyMask & 1) != 0)
                {
                    scrollingLeft = true;
                    scrollX = Math.max(0, scrollX - steps);
                }
                else
                {
                    scrollingLeft = false;
                }
                if ((keyMask & 4) != 0)
                {
                    scrollingUp = true;
                    scrollY = Math.max(0, scrollY - steps);
                }
                else
                {
                    scrollingUp = false;
                }
                if ((keyMask & 8) != 0)
                {
                    scrollingDown = true;
                    scrollY = Math.min(map.pixelHeight() - Platform.screenHeight(), scrollY + steps);
                }
                else
                {
                    scrollingDown = false;
                }
                if (!scrollingLeft && !scrollingRight && !scrollingUp && !scrollingDown)
                {
                    idleTicks = 0;
                }
                break;
            }
            case 5:
                if ((keyMask & 0x10) != 0)
                {
                    requestState(6);
                }
                break;
            case 7:
            {
                // Select on the results screen returns code 4 on the bonus level, or 2 on normal
                // levels.
                if ((keyMask & 0x10) != 0)
                {
                    int exitCode;
                    if ((exitCode = checkExit()) != -1)
                    {
                        return exitCode;
                    }
                    return 2;
                }
                break;
            }
            case 12:
                if ((keyMask & 0x10) != 0)
                {
                    popup = null;
                    requestState(1);
                }
                break;
            case 14:
                if ((keyMask & 0x10) != 0)
                {
                    popup = null;
                    requestState(7);
                }
                break;
            default:
                if (paused)
                {
                    if ((keyMask & 0x10) != 0)
                    {
                        closePause();
                        redraw = true;
                        GameState.inGame = true;
                    }
                    clearInput();
                    return 0;
                }
                break;
        }
        return 0;
    }

    /**
     * Leaving an active pause marks the level dirty and turns an awaited reward into a ready one.
     */
    private void closePause()
    {
        if (paused)
        {
            GameState.levelDirty = true;
            if (GameState.awaitingReward)
            {
                GameState.awaitingReward = false;
                GameState.rewardReady = true;
            }
        }
        paused = false;
    }

    /**
     * Returns 4 only on the bonus results screen, after dropping the popup; -1 means no exit.
     */
    private int checkExit()
    {
        if (isBonusLevel() && state == 7)
        {
            popup = null;
            return 4;
        }
        return -1;
    }

    /**
     * Tracks which gold targets the score has crossed and starts the marker animations. When score
     * falls below the previous target, each call steps down once and makes that marker negative.
     * On the way up the reached target is flagged, and further targets already below
     * displayedScore are skipped without flags. With targets 10000/20000/30000, score 21000 and
     * the HUD still under 20000, two calls take goldIndex from 0 to 2.
     */
    private void updateGoldTargets()
    {
        if (isBonusLevel())
        {
            return;
        }
        if (goldIndex > 0 && goldTargets[goldIndex - 1] > score)
        {
            goldIndex--;
            goldFlags[goldIndex] = -1;
            return;
        }
        if (goldIndex >= goldTargets.length)
        {
            return;
        }
        if (goldTargets[goldIndex] <= score)
        {
            goldFlags[goldIndex] = 1;
            goldIndex++;
            while (goldIndex < goldTargets.length && goldTargets[goldIndex] <= displayedScore)
            {
                goldIndex++;
            }
        }
    }

    /**
     * Charges energy for a move or action, in units where one life is 40. It also advances the
     * spawner timers and the boost and price-change countdowns, issues low-energy warnings and the
     * bar alarm, and converts lives when lifeTicks runs out.
     */
    private void tickLife(int cost)
    {
        if (isBonusLevel())
        {
            return;
        }
        if (spawnTimerA > -1)
        {
            spawnTimerA += cost;
        }
        if (spawnTimerB > -1)
        {
            spawnTimerB += cost;
        }
        lifeTicks -= cost;
        if (boostTimer > 0)
        {
            boostTimer -= cost;
        }
        int totalEnergy = lives * 40 + lifeTicks;
        float ratio;
        // ratio is energy as a percentage of the starting total (startLives + 1) * 40. With 2
        // starting lives, 15 units left gives 12.5%, which is under the 15% alarm level.
        if ((ratio = (float) (totalEnergy * 100) / (levelConfig.startLives * 40 + 40)) < 15.0F && energyBar.isFinished())
        {
            energyBar.setPlay(0, -1, true);
        }
        byte level = 0;
        // Each warning threshold fires once; energyWarningsLeft counts down so earlier warnings
        // do not repeat. The first warning shows a one-time hint dialog instead.
        while (level < GameData.energyWarnings.length)
        {
            if (!(ratio <= GameData.energyWarnings[level]) || energyWarningsLeft <= level)
            {
                level++;
                continue;
            }
            if (!GameState.lowEnergyHintShown && level == 0)
            {
                dialog.show(Platform.text(62), 9);
                GameState.lowEnergyHintShown = true;
            }
            else
            {
                announce = true;
                addMessage(Platform.format(GameState.hudMessages[1], new String[]{String.valueOf((int) ratio)}));
            }
            energyWarningsLeft--;
            break;
        }
        // When the price-change countdown ends, shop prices return to normal.
        if (effectTimer > 0)
        {
            effectTimer -= cost;
            if (effectTimer <= 0)
            {
                shop.priceModifier = 0;
            }
        }
        // Each pass borrows 40 from lives: lifeTicks 5 with cost 10 leaves -5, which becomes 35
        // with one life fewer. If no lives were left and the artifact panel is idle, results are
        // requested; lives can then go below 0.
        while (lifeTicks <= 0)
        {
            lifeTicks += 40;
            if (lives == 0 && artifacts.getPhase() == 0)
            {
                requestState(7);
            }
            lives--;
        }
    }

    /**
     * Performs a move (tool 0) or fires a charge (tool 18) and charges its energy through onStep.
     * It does nothing while the artifact panel is up or the game is paused.
     */
    private void applyTool(int tool, int direction)
    {
        if (artifacts.getPhase() != 0)
        {
            return;
        }
        if (paused)
        {
            return;
        }
        boolean tookStep = true;
        int cost = shopItems[tool];
        switch (tool)
        {
            case 0:
            {
                int result = player.tryUse(direction, sensors);
                map.setPlayerIndex(player.getTileIndex());
                // Result -3 counts as a normal move of code 0 but fills chain, so this move costs
                // 1.
                if (result == -3)
                {
                    result = 0;
                    chain = 5 + chainBonus;
                }
                // Results 13 to 16 change the player's skin instead of moving, at no cost.
                if (result != 16 && result != 13 && result != 14 && result != 15)
                {
                    // Negative results are refused moves. -2 plays the hint icon, and held keys
                    // are dropped when the player is in state 0 or 3, so the key must be pressed
                    // again.
                    if (result < 0)
                    {
                        if (result == -2)
                        {
                            hintIcon.setPlay(0, 1, true);
                        }
                        if (player.getState() == 0 || player.getState() == 3)
                        {
                            keyMask = 0;
                        }
                        tookStep = false;
                        break;
                    }
                    // The cost comes from the result code, and every (5 + chainBonus)th paid move
                    // costs 1; with chainBonus 0 that is every fifth.
                    cost = shopItems[result];
                    chain++;
                    if (chain >= 5 + chainBonus)
                    {
                        chain = 0;
                        cost = 1;
                    }
                    break;
                }
                player.setSkin(shopItems[result]);
                tookStep = false;
                break;
            }
            case 18:
                startShake(1000);
                // A charge fired on a kind-12 tile kills the player (text 65). The charge is
                // placed anyway and the camera recentred.
                if (tileMap.kindAt(player.getTileIndex()) == 12)
                {
                    startDeath(65);
                }
                map.placeCharge(player.getCol(), player.getRow(), Aiming.shapeOf(aim.direction), GameData.aimPowers[aim.direction], null, sensors);
                aim.direction = -1;
                centerOnPlayer();
                break;
            default:
                break;
        }
        if (tookStep)
        {
            onStep(cost);
        }
        showBanner = false;
    }

    /**
     * Runs after each move or action. It charges energy, checks triggers unless the player is in
     * state 1, spawns effects around the player and updates them, advances the tile map, and
     * checks tile hazards when the player is in state 0.
     */
    private void onStep(int cost)
    {
        sensors.bindPlayer(player);
        tickLife(cost);
        if (player.getState() != 1)
        {
            checkTriggerTile(player.getTileIndex());
        }
        int px = player.getCol();
        int py = player.getRow();
        boolean boosted = boostTimer > 0;
        effects.spawn(map, 0, px, py, boosted);
        int width = map.width();
        boolean alert = false;
        // Drops effect slots whose tile is no longer open, lacks clear tiles above and below, or
        // holds no vein. Live slots advance their tick up to 20, jumping from 11 straight to 19.
        for (int i = 0; i < 20; i++)
        {
            if (effects.tileIndices[i] != -1)
            {
                int ex = effects.tileIndices[i] % width;
                int ey = effects.tileIndices[i] / width;
                if (!map.isOpen(ex, ey) || !map.isClear(ex, ey - 1) || !map.isClear(ex, ey + 1) || GoldVeinManager.getInstance().getType(effects.tileIndices[i]) == 0)
                {
                    effects.tileIndices[i] = -1;
                }
                if (effects.ticks[i] < 20)
                {
                    effects.ticks[i]++;
                    if (effects.ticks[i] == 11)
                    {
                        GameUtil.nextRandom();
                        effects.ticks[i] = 19;
                    }
                }
                // A slot at tick 30 within two tiles of the player on both axes shakes the screen.
                if (effects.ticks[i] == 30 && Math.abs(ex - px) < 3 && Math.abs(ey - py) < 3)
                {
                    alert = true;
                }
            }
        }
        if (alert)
        {
            startShake(1000);
        }
        tileMap.advance(map);
        if (player.getState() == 0)
        {
            checkTileEvents();
        }
    }

    private void paintBackground(Graphics graphics)
    {
        GameUtil.drawTiled(graphics, background, 0, 0, Platform.screenWidth());
    }

    /**
     * Draws the score bar HUD: the animated score number, the bar fill up to the third gold
     * target, an optional glow for a preview amount, and the three markers. preview is the price
     * the shop passes in, or 0 from play.
     */
    private void paintHud(Graphics graphics, int preview)
    {
        paintBackground(graphics);
        if (goldTargets[2] > 0)
        {
            int shownScore = displayedScore;
            // The shown value moves toward score during scoreFlash. Displayed 10000, score 14000
            // and scoreFlash 250 show 12000; with no animation running it snaps to score.
            if (displayedScore != score)
            {
                if (scoreFlash == 0)
                {
                    shownScore = displayedScore = score;
                }
                else
                {
                    shownScore = Math.min(score, shownScore + (score - displayedScore) * scoreFlash / 500);
                }
            }
            hudBar.draw(graphics, 0, 0);
            FrameInfo frame = hudBar.getFrame(1);
            drawNumber(graphics, digitFontB, shownScore, frame.x, frame.y, 20);
            int barX = hudBar.getFrame(0).x;
            int barY = hudBar.getFrame(0).y;
            int barW;
            int clipW;
            // Fill width is the bar width times shown / goldTargets[2], and at least 1 pixel once
            // anything is scored.
            if ((clipW = (barW = hudBar.getFrame(0).width) * shownScore / goldTargets[2]) <= 0 && shownScore > 0)
            {
                clipW = 1;
            }
            graphics.setClip(barX, barY, clipW, Platform.screenHeight());
            hudBarFill.draw(graphics, barX, barY);
            graphics.setClip(0, 0, Platform.screenWidth(), Platform.screenHeight());
            // The glow covers the last preview-sized part of the fill, or the whole fill when the
            // preview is at least the shown score.
            if (preview > 0)
            {
                int clipX = barX;
                int clipWidth = barW * shownScore / goldTargets[2];
                if (shownScore - preview > 0)
                {
                    int previewW = barW * preview / goldTargets[2];
                    clipX += clipWidth - previewW;
                    clipWidth = previewW;
                }
                graphics.setClip(clipX, barY, clipWidth, Platform.screenHeight());
                hudGlow.draw(graphics, barX, barY);
                graphics.setClip(0, 0, Platform.screenWidth(), Platform.screenHeight());
            }
            FrameInfo markerFrame = hudBar.getFrame(0);
            int markerY = barY + (markerFrame.height >> 1);
            for (int i = 0; i < 3; i++)
            {
                // Each marker sits at its target's share of the bar and plays forward or backward
                // by its goldFlags value.
                if (goldFlags[i] >= 0)
                {
                    positiveMarker.drawFrame(graphics, barX + barW * goldTargets[i] / goldTargets[2], markerY, goldFlags[i]);
                }
                else
                {
                    negativeMarker.drawFrame(graphics, barX + barW * goldTargets[i] / goldTargets[2], markerY, -goldFlags[i]);
                }
            }
        }
    }

    /**
     * Counts the digits, then draws value with no suffix; 4520 gives 4 digits. Returns what
     * drawNumberAt returns.
     */
    private static int drawNumber(Graphics graphics, Animation font, int value, int x, int y, int align)
    {
        int power = 1;
        int digits = 1;
        while (power * 10 <= value)
        {
            power *= 10;
            digits++;
        }
        return drawNumberAt(graphics, font, value, digits, ' ', false, x, y, align);
    }

    /**
     * Draws a number with a glyph font whose frames 0 to 9 are digits, 10 and 13 to 15 are suffix
     * signs, and one frame per font is the thousands separator. It measures the total width first
     * for alignment: flag 1 centres, 8 right-aligns and returns the left edge, and 16 or 2 move y
     * down by a full or half font height. Otherwise it returns the x after the last glyph. digits
     * of -1 works out the digit count from the value.
     */
    private static int drawNumberAt(Graphics graphics, Animation font, int value, int digits, char suffix, boolean flag, int x, int y, int alignFlags)
    {
        int width = 0;
        int commaGlyph = -1;
        if (font == digitFontA)
        {
            commaGlyph = 16;
        }
        if (font == digitFontB || font == digitFontC)
        {
            commaGlyph = 12;
        }
        // The separator frame is one higher when the configured separator starts with a comma.
        if (commaGlyph != -1 && GameState.thousandsSeparator.startsWith(","))
        {
            commaGlyph++;
        }
        String text = String.valueOf(Math.abs(value));
        int length = text.length();
        int index = length;
        while (--index >= 0)
        {
            font.setFrame(text.charAt(index) - '0');
            width += font.getFrame(0).width;
        }
        if (commaGlyph != -1 && length > 3)
        {
            font.setFrame(commaGlyph);
            width += (length - 1) / 3 * font.getFrame(0).width;
        }
        if (suffix == '$')
        {
            font.setFrame(10);
            width += font.getFrame(0).width;
        }
        else if (suffix == 'T')
        {
            font.setFrame(13);
            width += font.getFrame(0).width;
        }
        else if (suffix == 'S')
        {
            font.setFrame(14);
            width += font.getFrame(0).width;
        }
        else if (suffix == 'D')
        {
            font.setFrame(15);
            width += font.getFrame(0).width;
        }
        int returnX = -1;
        if ((alignFlags & 1) != 0)
        {
            x -= width >> 1;
        }
        else if ((alignFlags & 8) != 0)
        {
            x -= width;
            returnX = x;
        }
        if ((alignFlags & 16) != 0)
        {
            y += font.getHeight();
        }
        else if ((alignFlags & 2) != 0)
        {
            y += font.getHeight() >> 1;
        }
        int absValue = Math.abs(value);
        int unitPower = 1;
        if (digits >= 0)
        {
            while (--digits > 0)
            {
                unitPower *= 10;
            }
        }
        else
        {
            for (; unitPower * 10 <= absValue; unitPower *= 10)
            {
            }
        }
        // With a currency format starting with "$", the sign goes in front and no suffix is drawn
        // after the number.
        if (suffix == '$' && GameState.currencyFormat.startsWith("$"))
        {
            font.setFrame(10);
            font.draw(graphics, x, y);
            x += font.getFrame(0).width;
            suffix = ' ';
        }
        while (unitPower != 0)
        {
            int digit = absValue / unitPower;
            font.setFrame(digit);
            int glyphW = font.getFrame(0).width;
            font.draw(graphics, x, y);
            x += glyphW;
            absValue -= digit * unitPower;
            // A separator follows each digit that leaves a multiple of three digits. 12345 draws
            // "12,345": the check passes after "2", when 4 digits remain.
            if (commaGlyph != -1 && length > 3 && length % 3 == 1)
            {
                font.setFrame(commaGlyph);
                font.draw(graphics, x, y);
                x += font.getFrame(0).width;
            }
            unitPower /= 10;
            length--;
        }
        if (suffix != ' ')
        {
            if (suffix == '$')
            {
                font.setFrame(10);
            }
            else if (suffix == 'T')
            {
                font.setFrame(13);
            }
            else if (suffix == 'S')
            {
                font.setFrame(14);
            }
            else if (suffix == 'D')
            {
                font.setFrame(15);
            }
            font.draw(graphics, x, y);
            x += font.getFrame(0).width;
        }
        if (returnX == -1)
        {
            return x;
        }
        return returnX;
    }

    /**
     * Draws each uncollected pickup whose tile is free and open, anchored at the bottom centre of
     * its tile.
     */
    private void drawPickups(Graphics graphics, int offsetX, int offsetY)
    {
        for (byte b = 0; b < pickupSpots.length; b++)
        {
            if (pickupSpots[b][2] == 0 && map.isFree(pickupSpots[b][1] * map.width() + pickupSpots[b][0]) && map.isOpen(pickupSpots[b][0], pickupSpots[b][1]))
            {
                chunkItemAnim.draw(graphics, pickupSpots[b][0] * 28 + 14 - offsetX, pickupSpots[b][1] * 28 + 28 - offsetY);
            }
        }
    }

    /**
     * Moves each camera axis 1 px per ms toward its target; reaching a target sets it to -1.
     */
    private void updateScroll(int elapsed)
    {
        if (targetScrollX != -1)
        {
            if (targetScrollX > scrollX)
            {
                scrollX = Math.min(targetScrollX, scrollX + elapsed);
            }
            else if (targetScrollX < scrollX)
            {
                scrollX = Math.max(targetScrollX, scrollX - elapsed);
            }
            if (scrollX == targetScrollX)
            {
                targetScrollX = -1;
            }
        }
        if (targetScrollY != -1)
        {
            if (targetScrollY > scrollY)
            {
                scrollY = Math.min(targetScrollY, scrollY + elapsed);
            }
            else if (targetScrollY < scrollY)
            {
                scrollY = Math.max(targetScrollY, scrollY - elapsed);
            }
            if (scrollY == targetScrollY)
            {
                targetScrollY = -1;
            }
        }
    }

    private void setScroll(int targetX, int targetY)
    {
        targetScrollX = targetX;
        targetScrollY = targetY;
    }

    /**
     * Sets the camera target so that (x, y) is at the screen centre. Only the lower bound 0 is
     * applied here; paint clamps the far side.
     */
    private void centerOn(int x, int y)
    {
        setScroll(Math.max(0, x - Platform.screenWidth() / 2), Math.max(0, y - Platform.screenHeight() / 2));
    }

    private void centerOnPlayer()
    {
        centerOn(player.getX(), player.getY());
    }

    /**
     * Draws the frame for the current state. State -1 is black; otherwise it draws the reveal map,
     * the results panel, or the map view with player, effects, sensors, path preview and HUD, and
     * in states 3 and 4 the shop. Overlays follow in order: darkening, briefing, popup, artifact
     * panel, pause panel, dialog, message box, banner and the death fade.
     */
    public final void paint(Graphics graphics)
    {
        int screenW = Platform.screenWidth();
        int screenH = Platform.screenHeight();
        int shakeX = 0;
        int shakeY = 0;
        // Shake offsets each axis by -2 to 1 pixels per frame.
        if (shakeTimer > 0)
        {
            shakeX = GameUtil.nextRandom() % 4 - 2;
            shakeY = GameUtil.nextRandom() % 4 - 2;
        }
        if (state == -1)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenW, screenH);
            return;
        }
        if (state != 3 && state != 4)
        {
            if (state == 13)
            {
                paintMap(graphics);
            }
            else if (state == 7)
            {
                paintHudPanel(graphics);
            }
            else
            {
                int camX;
                // The camera is clamped to the far map edge; centerOn keeps the near edge.
                if ((camX = scrollX + shakeX) >= this.map.pixelWidth() - screenW)
                {
                    camX = this.map.pixelWidth() - screenW;
                }
                int camY;
                if ((camY = scrollY + shakeY) >= this.map.pixelHeight() - screenH)
                {
                    camY = this.map.pixelHeight() - screenH;
                }
                this.map.setViewport(camX, camY);
                this.map.paint(graphics, 0, 0);
                paintPath(graphics, camX, camY);
                if (aim.direction != -1)
                {
                    int offX = map.getOffsetX();
                    int offY = map.getOffsetY();
                    RadialMenu.icons[aim.direction].draw(graphics, aim.col * 28 - offX + 14, (aim.row + 1) * 28 - offY);
                }
                if (!isBonusLevel())
                {
                    tileMap.paint(graphics, camX, camY, this.map, this.map.getFog());
                }
                effects.paint(graphics, this.map);
                this.player.paint(graphics, camX, camY);
                if (!isBonusLevel())
                {
                    drawPickups(graphics, camX, camY);
                    sensors.paint(graphics, camX, camY);
                }
                paintLine(graphics, camY);
                if (triggerIndex != -1 && triggerIndex < triggerTiles.length - 1 && triggerTimer == -1)
                {
                    int nextTile;
                    int tileX = (nextTile = triggerTiles[triggerIndex + 1]) % map.width() * 28;
                    int tileY = nextTile / map.width() * 28;
                    triggerAnim.draw(graphics, tileX + 28 - camX, tileY + 28 - camY);
                }
                if (isBonusLevel())
                {
                    int hudW = Platform.screenWidth();
                    int hudH = Platform.screenHeight();
                    paintBackground(graphics);
                    scoreBox.draw(graphics, 0, 0);
                    FrameInfo scoreFrame = scoreBox.getFrame(0);
                    drawNumber(graphics, digitFontB, coinsCollected, scoreFrame.x, scoreFrame.y + digitFontB.getHeight(), 0);
                    timerBox.draw(graphics, hudW, 0);
                    int timeX = hudW + timerBox.getFrame(0).x;
                    int timeY = timerBox.getFrame(0).y + digitFontB.getHeight();
                    // Time as minutes:seconds, built right to left. For 65000 ms, "5" is drawn
                    // right-aligned, then a padding "0" to its left, then frame 11 one glyph width
                    // further left and finally the minutes, giving "1:05".
                    if (timeLeft / 1000 % 60 < 10)
                    {
                        int secondsX = drawNumber(graphics, digitFontB, timeLeft / 1000 % 60, timeX, timeY, 8);
                        int colonX = drawNumber(graphics, digitFontB, 0, secondsX, timeY, 8) - digitFontB.getFrame(0).width;
                        digitFontB.setFrame(11);
                        digitFontB.draw(graphics, colonX, timeY);
                        drawNumber(graphics, digitFontB, timeLeft / 1000 / 60, colonX, timeY, 8);
                    }
                    else
                    {
                        int colonX = drawNumber(graphics, digitFontB, timeLeft / 1000 % 60, timeX, timeY, 8) - digitFontB.getFrame(0).width;
                        digitFontB.setFrame(11);
                        digitFontB.draw(graphics, colonX, timeY);
                        drawNumber(graphics, digitFontB, timeLeft / 1000 / 60, colonX, timeY, 8);
                    }
                    // After a time extension, the band badge blinks 400 ms on and 400 ms off until
                    // flashTimer passes 3000.
                    if (flashTimer >= 0 && flashTimer % 800 < 400)
                    {
                        turnBadge.draw(graphics, hudW / 2, hudH);
                        FrameInfo badgeFrame = turnBadge.getFrame(0);
                        drawNumber(graphics, turnIcon, bonusStep + 1, hudW / 2 + badgeFrame.x,
                                hudH + badgeFrame.y + badgeFrame.height / 2 + turnIcon.getHeight() / 2, 4);
                    }
                }
                else if (state != 2)
                {
                    int hudW = Platform.screenWidth();
                    int hudH = Platform.screenHeight();
                    paintHud(graphics, 0);
                    energyBar.draw(graphics, hudW, 0);
                    int totalEnergy = lives * 40 + lifeTicks;
                    FrameInfo energyFrame;
                    int barH;
                    // Fill height is the bar height times energy over (startLives + 1) * 40, drawn
                    // from the bottom. With 2 starting lives and 60 units left it is half the bar.
                    int fillH = (barH = (energyFrame = energyBar.getFrame(1)).height) * totalEnergy / ((levelConfig.startLives + 1) * 40);
                    graphics.setClip(0, energyFrame.y + (barH - fillH), hudW, fillH);
                    energyFill.draw(graphics, hudW + energyFrame.x, energyFrame.y);
                    graphics.setClip(0, 0, hudW, hudH);
                    drawNumber(graphics, digitFontB, totalEnergy, hudW + energyBar.getFrame(0).x, energyBar.getFrame(0).y, 17);
                    FrameInfo coinFrame;
                    int coinH;
                    // The chunk icon fills in proportion to carried chunks against the stage's
                    // carry limit.
                    int carriedH = (coinH = (coinFrame = coinIcon.getFrame(0)).height) * player.getCarried() / GameData.carryLimits[stageIndex];
                    // Priority: the cash-in badge during the score animation, then the loaded
                    // icon, then the alert badge once the hint icon has finished, otherwise the
                    // hint icon.
                    if (scoreFlash > 0 && scoreFlash < 500 && !hintBadge.isFinished())
                    {
                        hintBadge.draw(graphics, hudW >> 1, hudH);
                    }
                    else if (player.isLoaded())
                    {
                        coinIcon.draw(graphics, hudW >> 1, hudH);
                        bonusIcon.draw(graphics, hudW >> 1, hudH + coinFrame.y + coinH - carriedH);
                        flashIcon.draw(graphics, hudW >> 1, hudH);
                    }
                    else if (hintIcon.isFinished())
                    {
                        alertBadge.draw(graphics, hudW >> 1, hudH);
                    }
                    else
                    {
                        hintIcon.draw(graphics, hudW >> 1, hudH);
                    }
                }
                paintScrollArrows(graphics);
                boolean noDialog = !dialog.isVisible();
                if (state != 2 && state != 5 && state != 7 && popup == null && noDialog)
                {
                    menu.paint(graphics);
                }
                if (state == 10)
                {
                    int bandW = Platform.screenWidth();
                    int bandH = Platform.screenHeight();
                    if (!eventAnimA.isFinished())
                    {
                        if (alarmFlag)
                        {
                            eventAnimA.draw(graphics, bandW >> 1, bandH >> 1);
                        }
                        else
                        {
                            eventAnimB.draw(graphics, bandW >> 1, bandH >> 1);
                        }
                    }
                    else
                    {
                        // The event band sits at 80% of the screen height. The name scrolls in
                        // from the right edge at 80 px per second of idleTicks.
                        int bandY = (bandH << 3) / 10;
                        if (idleTicks >= 0)
                        {
                            GameUtil.drawTiled(graphics, delayAnim, 0, bandY, bandW);
                            int textX = bandW - idleTicks * 80 / 1000;
                            bodyFont.drawString(graphics, eventText, textX, bandY + (bodyFont.getHeight() - delayAnim.getHeight() >> 1), 36);
                            if (textX + bodyFont.stringWidth(eventText) < 0)
                            {
                                idleTicks = Integer.MIN_VALUE;
                            }
                        }
                        else
                        {
                            GameUtil.drawTiled(graphics, endAnim, 0, bandY, bandW);
                        }
                    }
                }
                if (bannerState == 1)
                {
                    bannerIn.draw(graphics, screenW >> 1, screenH >> 1);
                }
                else if (bannerState == 2)
                {
                    bannerOut.draw(graphics, screenW >> 1, screenH >> 1);
                }
            }
        }
        else
        {
            // In aiming and reveal modes the map is drawn under the shop.
            if (shop.state == 1 || shop.state == 2)
            {
                paintMap(graphics);
            }
            if (!shop.hidden)
            {
                int shopW = Platform.screenWidth();
                int shopH = Platform.screenHeight();
                int centerX = shopW >> 1;
                int centerY = shopH >> 1;
                if (shop.state == 0)
                {
                    // Slot carousel: neighbours are spaced 1.5 icon widths apart, and the row
                    // shifts with the slide value, so scroll 100 moves it half a spacing.
                    for (int y = 0; y < Platform.screenHeight(); y += shop.background.getHeight())
                    {
                        for (int x = 0; x < Platform.screenWidth(); x += shop.background.getWidth())
                        {
                            shop.background.draw(graphics, x, y);
                        }
                    }
                    if (shop.mode == 1)
                    {
                        shop.titleImage.draw(graphics, centerX, shopW * 45 / 100);
                    }
                    if (shop.mode == 0)
                    {
                        // In purchase mode the HUD bar glows over the item's price, or not at all
                        // when its count is 0 or less.
                        int cost = shop.slotStats[shop.slots[shop.selected]][0];
                        if (shop.slotStats[shop.slots[shop.selected]][1] <= 0)
                        {
                            cost = 0;
                        }
                        shop.owner.paintHud(graphics, cost);
                    }
                    int spacing = shop.icons[3].getWidth() + (shop.icons[3].getWidth() >> 1);
                    int baseX = centerX;
                    int rowY = centerY - shop.icons[3].getAnchorY();
                    if (shop.scroll != 0)
                    {
                        baseX += shop.scroll * spacing / 200;
                    }
                    for (int width = shop.icons[6].getWidth(); width < shopW - shop.icons[8].getWidth(); width += shop.icons[7].getWidth())
                    {
                        shop.icons[7].draw(graphics, width, rowY - (shopH >> 2) + shop.icons[7].getHeight());
                    }
                    shop.icons[6].draw(graphics, 0, rowY - (shopH >> 2) + shop.icons[7].getHeight());
                    shop.icons[8].draw(graphics, shopW, rowY - (shopH >> 2) + shop.icons[7].getHeight());
                    int titleW = Platform.screenWidth() * 80 / 100;
                    headingFont.drawWrapped(graphics, shop.header, centerX, rowY - (shopH >> 2), 17, titleW);
                    shop.icons[5].draw(graphics, centerX, rowY);
                    shop.icons[4].draw(graphics, centerX, rowY);
                    shop.icons[3].setFrame(shop.spinPos / (shop.icons[3].frameCount() / shop.icons[3].stepCount()));
                    shop.icons[3].draw(graphics, baseX, rowY);
                    if (shop.slots[0] != -1)
                    {
                        if (shop.scroll == 0)
                        {
                            // Count and price show only while the carousel is still. Items in
                            // stock that are not affordable use the second digit font.
                            if (shop.slotStats[shop.slots[shop.selected]][2] != 5)
                            {
                                int midX = Platform.screenWidth() >> 1;
                                int countValue;
                                if ((countValue = shop.slotStats[shop.slots[shop.selected]][1]) == -1)
                                {
                                    countValue = 0;
                                }
                                labelFont.drawString(graphics, String.valueOf(countValue),
                                        midX + shop.icons[4].getFrame(0).x + (shop.icons[4].getFrame(0).width >> 1), rowY + shop.icons[4].getFrame(0).y, 17);
                                int priceY = rowY + (shop.icons[5].getHeight() >> 1);
                                if (shop.mode == 0)
                                {
                                    if (shop.isAffordable(shop.slots[shop.selected]))
                                    {
                                        drawNumberAt(graphics, digitFontB, shop.slotStats[shop.slots[shop.selected]][0], -1, '$', false, midX, priceY, 33);
                                    }
                                    else if (shop.slotStats[shop.slots[shop.selected]][1] > 0)
                                    {
                                        drawNumberAt(graphics, digitFontC, shop.slotStats[shop.slots[shop.selected]][0], -1, '$', false, midX, priceY, 33);
                                    }
                                    if (shop.slotStats[shop.slots[shop.selected]][2] == 0)
                                    {
                                        labelFont.drawString(graphics, shop.priceLabel, midX, priceY, 17);
                                    }
                                }
                            }
                            shop.ticker.paint(graphics, 6, rowY + (shop.icons[5].getHeight() >> 1) + hintFont.getHeight() - 10);
                        }
                        // The selected item's icon is drawn only while the spin animation is on
                        // frame 0.
                        if (shop.icons[3].currentFrame() == 0)
                        {
                            shop.drawSlot(graphics, shop.slots[shop.selected], baseX, rowY);
                        }
                        // Neighbours on each side are drawn until they leave the screen. The list
                        // ends at slot 20, or on the right at the first empty slot.
                        int step = 1;
                        for (int offset = spacing; offset < shopW; offset += spacing)
                        {
                            int leftIdx;
                            if ((leftIdx = shop.selected - step) >= 0)
                            {
                                shop.icons[2].draw(graphics, baseX - offset, rowY);
                                shop.drawSlot(graphics, shop.slots[leftIdx], baseX - offset, rowY);
                                shop.icons[0].draw(graphics, centerX, rowY);
                            }
                            int rightIdx;
                            if ((rightIdx = shop.selected + step) < 20 && shop.slots[rightIdx] != -1)
                            {
                                shop.icons[2].draw(graphics, baseX + offset, rowY);
                                shop.drawSlot(graphics, shop.slots[rightIdx], baseX + offset, rowY);
                                shop.icons[1].draw(graphics, centerX, rowY);
                            }
                            step++;
                        }
                        if (shop.overlay != null)
                        {
                            shop.overlay.paint(graphics);
                        }
                    }
                }
                else if (shop.state == 1)
                {
                    headingFont.drawString(graphics, shop.caption, centerX, 8, 17);
                }
            }
        }
        // Darkening uses the dialog's alpha while a dialog shows. It uses 128 when a popup, the
        // pause panel, the briefing or the artifact panel is up; otherwise nothing is darkened.
        if (dialog.isVisible())
        {
            ScreenFade.alpha = dialog.getAlpha();
            ScreenFade.fill(graphics);
        }
        else if (popup == null && !paused && state != 5)
        {
            if (artifacts.getPhase() == 2)
            {
                ScreenFade.alpha = 128;
                ScreenFade.fill(graphics);
            }
        }
        else
        {
            ScreenFade.alpha = 128;
            ScreenFade.fill(graphics);
        }
        if (state == 5)
        {
            paintBriefing(graphics);
        }
        if (popup != null)
        {
            popup.paint(graphics, (screenW - popup.getWidth()) >> 1, (screenH - popup.getHeight()) >> 1);
        }
        if (artifacts.getPhase() == 2)
        {
            artifacts.paint(graphics);
        }
        if (paused)
        {
            paintHudPanel(graphics);
        }
        dialog.paint(graphics);
        // The message box sits under the HUD score frame and slides with messageScroll.
        if (messageBox != null && state != 2)
        {
            FrameInfo scoreFrame = hudBar.getFrame(1);
            int msgY = scoreFrame.y + scoreFrame.height;
            messageBox.paint(graphics, 4, msgY + (messageScroll >> 7));
        }
        if (showBanner && state != 5 && state != 7)
        {
            int bannerW = Platform.screenWidth();
            int bannerY = Platform.screenHeight() * 7 / 10;
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, bannerY, bannerW, bodyFont.getHeight() << 1);
            graphics.setColor(0);
            graphics.drawRect(1, bannerY + 1, bannerW - 3, (bodyFont.getHeight() << 1) - 3);
            bodyFont.drawWrapped(graphics, bannerText, bannerW * 5 / 100, bannerY + bodyFont.getHeight() / 2, 20, bannerW * 90 / 100);
        }
        // Death fade: a black fill scaled by stateTimer.
        if (state == 9 || state == 8)
        {
            ScreenFade.alpha = stateTimer * 255 / 500;
            ScreenFade.fill(graphics);
        }
    }

    /**
     * Draws the preview for the selected menu item and records its tiles in pathTiles. Charges 0
     * to 3 trace a line up to their power and recentre the camera on its middle. Shape 5 shows the
     * three-tile column and shape 4 the dig tiles.
     */
    private void paintPath(Graphics graphics, int camX, int camY)
    {
        if (this.menu.isActive())
        {
            if (menu.selected != -1)
            {
                int offX = player.getCol() * 28 - camX;
                int offY = player.getRow() * 28 - camY;
                pathCount = 0;
                int shape;
                if ((shape = this.menu.selected) <= 3)
                {
                    int dirCode = Aiming.shapeOf(shape);
                    int length = GameData.aimPowers[shape];
                    int spanStart = 0;
                    int tileIdx = player.getTileIndex();
                    if (dirCode == 2)
                    {
                        // Down and up lines centre the camera on their midpoint. The horizontal
                        // case first counts how far the line reaches to the left.
                        centerOn(offX + camX, offY + (length / 2 + 1) * 28 + camY);
                    }
                    else if (dirCode == 0)
                    {
                        centerOn(offX + camX, offY - (length / 2 - 1) * 28 + camY);
                    }
                    else if (dirCode == 3)
                    {
                        spanStart = map.countAcross(player.getCol(), player.getRow(), length);
                        int shift = 0;
                        // When the whole length fits on the left, the preview starts one tile
                        // left. When nothing fits, it runs right only, one tile longer.
                        if (spanStart == length)
                        {
                            shift = -(spanStart / 2 - 1) * 28;
                            offX -= 28;
                            tileIdx--;
                        }
                        if (spanStart == 0)
                        {
                            dirCode = 1;
                            length++;
                            shift = length / 2 * 28;
                        }
                        centerOn(offX + shift + camX, offY + camY);
                    }
                    if (dirCode == 2)
                    {
                        offY += 28;
                        tileIdx += map.width();
                    }
                    else if (dirCode == 0)
                    {
                        offY -= 28;
                        tileIdx -= map.width();
                    }
                    for (int step = length - 1; step >= 0; step--)
                    {
                        // A blocked tile ends a vertical line. A left sweep instead jumps to the
                        // tile right of the player and continues to the right.
                        if (!map.isFreeTile(tileIdx))
                        {
                            if (dirCode != 3)
                            {
                                return;
                            }
                            while (spanStart > 0)
                            {
                                spanStart--;
                                step--;
                            }
                            dirCode = 1;
                            offX = (player.getCol() + 1) * 28 - camX;
                            tileIdx = player.getTileIndex() + 1;
                        }
                        else
                        {
                            int playerTile;
                            // No marker is drawn on the player's own tile, and none for shape 3
                            // while the player's tile index is 58 or 59.
                            if (tileIdx != player.getTileIndex() && ((playerTile = player.getTileIndex()) != 58 && playerTile != 59 || shape != 3))
                            {
                                pathStep.draw(graphics, offX, offY);
                            }
                            pathTiles[pathCount++] = tileIdx;
                            if (dirCode == 2)
                            {
                                offY += 28;
                                tileIdx += map.width();
                            }
                            else if (dirCode == 0)
                            {
                                offY -= 28;
                                tileIdx -= map.width();
                            }
                            else if (dirCode == 3)
                            {
                                offX -= 28;
                                tileIdx--;
                                spanStart--;
                                if (spanStart < 0)
                                {
                                    dirCode = 1;
                                    offX = (player.getCol() + 1) * 28 - camX;
                                    tileIdx = player.getTileIndex() + 1;
                                }
                            }
                            else if (dirCode == 1)
                            {
                                offX += 28;
                                tileIdx++;
                            }
                            // The walk stops at the end of the map.
                            if (tileIdx >= map.cellCount())
                            {
                                return;
                            }
                        }
                    }
                }
                else if (shape == 5)
                {
                    int centerTile = player.getTileIndex();
                    for (int dy = -1; dy <= 1; dy++)
                    {
                        pathTiles[pathCount++] = centerTile + dy * map.width();
                        if (map.isSolid(centerTile + dy * map.width()) && !isBonusLevel())
                        {
                            lineOn.draw(graphics, offX, offY + dy * 28);
                        }
                        else
                        {
                            lineOff.draw(graphics, offX, offY + dy * 28);
                        }
                    }
                }
                else if (shape == 4)
                {
                    // Dig preview: the centre tile; then, if maxSpawns is above 0, one tile to the
                    // right or else to the left; then, if it is above 1, two to the right or else
                    // two to the left.
                    int tileIdx;
                    int column = (tileIdx = player.getTileIndex()) % map.width();
                    int row = tileIdx / map.width();
                    int placed = 0;
                    if (map.isSolid(tileIdx) && !map.isProtected(column, row) && !map.isReserved(tileIdx) && goldVeins.getType(tileIdx) != 0)
                    {
                        placed++;
                        pathTiles[pathCount++] = tileIdx;
                        pathHighlight.draw(graphics, offX, offY);
                    }
                    if (maxSpawns > 0)
                    {
                        if (maxSpawns + 1 > placed && column < map.width() - 2)
                        {
                            if (map.isSolid(tileIdx + 1) && !map.isProtected(column + 1, row) && !map.isReserved(tileIdx + 1) && goldVeins.getType(tileIdx + 1) != 0)
                            {
                                placed++;
                                pathTiles[pathCount++] = tileIdx + 1;
                                pathHighlight.draw(graphics, offX + 28, offY);
                            }
                        }
                        else if (maxSpawns + 1 > placed && column > 1 && map.isSolid(tileIdx - 1) && !map.isProtected(column - 1, row) && !map.isReserved(tileIdx - 1)
                                && goldVeins.getType(tileIdx - 1) != 0)
                        {
                            placed++;
                            pathTiles[pathCount++] = tileIdx - 1;
                            pathHighlight.draw(graphics, offX - 28, offY);
                        }
                    }
                    if (maxSpawns > 1)
                    {
                        if (maxSpawns + 1 > placed && column < map.width() - 3)
                        {
                            if (map.isSolid(tileIdx + 2) && !map.isProtected(column + 2, row) && !map.isReserved(tileIdx + 2) && goldVeins.getType(tileIdx + 2) != 0)
                            {
                                pathTiles[pathCount++] = tileIdx + 2;
                                pathHighlight.draw(graphics, offX + 56, offY);
                                return;
                            }
                        }
                        else if (maxSpawns + 1 > placed && column > 2 && map.isSolid(tileIdx - 2) && !map.isProtected(column - 2, row) && !map.isReserved(tileIdx - 2)
                                && goldVeins.getType(tileIdx - 2) != 0)
                        {
                            pathTiles[pathCount++] = tileIdx - 2;
                            pathHighlight.draw(graphics, offX - 56, offY);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * In free scroll and the shop, an arrow marks each side the camera can still move toward,
     * using the pressed art for the directions being held.
     */
    private void paintScrollArrows(Graphics graphics)
    {
        if (state == 2 || state == 3 || state == 4)
        {
            if (scrollX != 0)
            {
                if (scrollingLeft)
                {
                    leftArrowPressed.draw(graphics, 0, Platform.screenHeight() >> 1);
                }
                else
                {
                    leftArrow.draw(graphics, 0, Platform.screenHeight() >> 1);
                }
            }
            if (scrollX < map.pixelWidth() - Platform.screenWidth())
            {
                if (scrollingRight)
                {
                    rightArrowPressed.draw(graphics, Platform.screenWidth(), Platform.screenHeight() >> 1);
                }
                else
                {
                    rightArrow.draw(graphics, Platform.screenWidth(), Platform.screenHeight() >> 1);
                }
            }
            if (scrollY != 0)
            {
                if (scrollingUp)
                {
                    upArrowPressed.draw(graphics, Platform.screenWidth() >> 1, 0);
                }
                else
                {
                    upArrow.draw(graphics, Platform.screenWidth() >> 1, 0);
                }
            }
            if (scrollY < map.pixelHeight() - Platform.screenHeight())
            {
                if (scrollingDown)
                {
                    downArrowPressed.draw(graphics, Platform.screenWidth() >> 1, Platform.screenHeight());
                    return;
                }
                downArrow.draw(graphics, Platform.screenWidth() >> 1, Platform.screenHeight());
            }
        }
    }

    /**
     * Draws the map at the camera with a striped overlay on open visible tiles. The stripes show
     * where the current shop command or reveal may apply: green where valid, red where not.
     */
    private void paintMap(Graphics graphics)
    {
        map.setViewport(scrollX, scrollY);
        map.paint(graphics, 0, 0);
        drawPickups(graphics, map.getOffsetX(), map.getOffsetY());
        int firstCol = map.getViewCol();
        int firstRow = map.getViewRow();
        // The visible range is the screen in tiles plus one, clipped to the map.
        int maxCol = Math.min(map.width(), firstCol + Platform.screenWidth() / 28 + 1);
        int maxRow = Math.min(map.height(), firstRow + Platform.screenHeight() / 28 + 1);
        for (int row = firstRow; row < maxRow; row++)
        {
            for (int col = firstCol; col < maxCol; col++)
            {
                if (map.isOpen(col, row))
                {
                    boolean drawLine = true;
                    boolean valid = false;
                    int mode = shop.command;
                    if (state == 13)
                    {
                        mode = 7;
                    }
                    // Case 7/8 falls through to default, so no lines are drawn, because drawLine
                    // is cleared. Case 9 leaves drawLine on with valid false, giving red.
                    switch (mode)
                    {
                        case 4:
                            if (map.isFilled(col, row - 1) && !map.isOpen(col, row - 1))
                            {
                                valid = true;
                            }
                            break;
                        case 7:
                        case 8:
                            valid = true;
                        default:
                            drawLine = false;
                            break;
                        case 9:
                            break;
                        case 11:
                        case 14:
                            if (map.isFilled(col, row - 1) && !map.isOpen(col, row - 1))
                            {
                                break;
                            }
                            valid = true;
                            break;
                        case 12:
                        case 13:
                            if (!map.isOpen(col, row + 1))
                            {
                                valid = true;
                            }
                            break;
                        case 15:
                            if (map.isOpen(col, row + 1) && map.isOpen(col - 1, row) && map.isOpen(col + 1, row))
                            {
                                valid = true;
                            }
                            break;
                    }
                    if (drawLine)
                    {
                        if (valid)
                        {
                            graphics.setColor(65280);
                        }
                        else
                        {
                            graphics.setColor(16711680);
                        }
                        // Stripes are drawn every 2 pixels down the 28-pixel tile.
                        for (int dy = 0; dy < 28; dy += 2)
                        {
                            graphics.drawLine(col * 28 - map.getOffsetX(), row * 28 - map.getOffsetY() + dy, col * 28 - map.getOffsetX() + 28, row * 28 - map.getOffsetY() + dy);
                        }
                    }
                }
                // Yellow outline of the 4 by 4 (112-pixel) cursor box, drawn only when the
                // selected item is 8.
                if (row == viewRow && col == viewCol)
                {
                    graphics.setColor(16776960);
                    if (shop.slots[shop.selected] == 8)
                    {
                        graphics.drawRect(col * 28 - map.getOffsetX(), row * 28 - map.getOffsetY(), 112, 112);
                    }
                }
            }
        }
        if (shop.state != 2)
        {
            paintScrollArrows(graphics);
        }
    }

    /**
     * Fills the rectangle, then tiles each edge along its side and draws the corners last so they
     * cover the edge ends.
     */
    private void paintPanel(Graphics graphics, int x, int y, int w, int h)
    {
        graphics.setColor(9456675);
        graphics.fillRect(x, y, w, h);
        for (int px = x; px < x + w; px += panelFrame[0].getWidth())
        {
            panelFrame[0].draw(graphics, px, y);
        }
        for (int px = x; px < x + w; px += panelFrame[3].getWidth())
        {
            panelFrame[3].draw(graphics, px, y + h);
        }
        for (int py = y; py < y + h; py += panelFrame[6].getHeight())
        {
            panelFrame[6].draw(graphics, x, py);
            panelFrame[7].draw(graphics, x + w, py);
        }
        panelFrame[1].draw(graphics, x, y);
        panelFrame[2].draw(graphics, x + w, y);
        panelFrame[4].draw(graphics, x, y + h);
        panelFrame[5].draw(graphics, x + w, y + h);
    }

    /**
     * Draws the briefing panel: the three gold targets with 1, 2 and 3 pointer icons and separator
     * bars, then the objective lines matching the flags set when state 5 began.
     */
    private void paintBriefing(Graphics graphics)
    {
        int screenW = Platform.screenWidth();
        paintPanel(graphics, panelX, panelY, panelWidth, panelHeight);
        headingFont.drawString(graphics, GameState.briefingTexts[0], screenW >> 1, panelY - (panelFrame[1].getHeight() >> 2), 33);
        int rowY = panelY + 3;
        int rightX = panelX + panelWidth;
        int valueX = rightX - hudIcons[2].getWidth();
        labelFont.drawString(graphics, titleText, panelX, rowY, 20);
        pointers[0].draw(graphics, valueX, rowY + 3);
        int nextY = rowY + (labelFont.getHeight() + 6);
        paintBarRow(graphics, nextY);
        nextY += 3;
        labelFont.drawString(graphics, subtitleText, panelX, nextY, 20);
        pointers[0].draw(graphics, valueX, nextY + 3);
        pointers[0].draw(graphics, valueX - 3 - pointers[0].getWidth(), nextY + 3);
        int nextY2 = nextY + (labelFont.getHeight() + 6);
        paintBarRow(graphics, nextY2);
        nextY2 += 3;
        labelFont.drawString(graphics, footerText, panelX, nextY2, 20);
        pointers[0].draw(graphics, valueX, nextY2 + 3);
        pointers[0].draw(graphics, valueX - 3 - pointers[0].getWidth(), nextY2 + 3);
        pointers[0].draw(graphics, valueX - 6 - (pointers[0].getWidth() << 1), nextY2 + 3);
        int nextY3 = nextY2 + (labelFont.getHeight() + 6);
        paintBarRow(graphics, nextY3);
        nextY3 += 3;
        if (hasTimeRow || hasChunkRow || hasKeyRow || hasExitRow)
        {
            labelFont.drawString(graphics, GameState.briefingTexts[1], panelX, nextY3, 20);
            int rowNext = nextY3 + (labelFont.getHeight() + 3);
            if (levelConfig.milestoneCount > 0)
            {
                labelFont.drawWrapped(graphics, GameState.briefingTexts[2], panelX, rowNext, 20, panelWidth);
                rowNext += labelFont.getHeight() + 3;
            }
            if (pickupSpots.length > 0)
            {
                labelFont.drawString(graphics, GameState.briefingTexts[3], panelX, rowNext, 20);
                rowNext += labelFont.getHeight() + 3;
            }
            if (GameState.rewardsClaimed != null)
            {
                for (byte b = 0; b < GameData.rewardLevels.length; b++)
                {
                    if (GameData.rewardLevels[b] == levelIndex && GameState.rewardsClaimed[b] == 0)
                    {
                        labelFont.drawWrapped(graphics, GameState.briefingTexts[4], panelX, rowNext, 20, screenW * 75 / 100);
                        rowNext += labelFont.getHeight() + 3;
                    }
                }
            }
            if (levelConfig.hasExit)
            {
                labelFont.drawString(graphics, GameState.briefingTexts[5], panelX, rowNext, 20);
            }
        }
        showBanner = false;
    }

    /**
     * Separator bar across the panel width: a left cap, a tiled middle and a right cap.
     */
    private void paintBarRow(Graphics graphics, int y)
    {
        for (int x = panelX + hudIcons[0].getWidth(); x < panelX + panelWidth - hudIcons[2].getWidth(); x += hudIcons[1].getWidth())
        {
            hudIcons[1].draw(graphics, x, y);
        }
        hudIcons[0].draw(graphics, panelX, y);
        hudIcons[2].draw(graphics, panelX + panelWidth, y);
    }

    /**
     * Draws the pause or results panel: a title chosen by context, one line per result row with a
     * separator under it, and the pass or fail badge. On normal levels it adds the three tier
     * tickers and the rank label.
     */
    private void paintHudPanel(Graphics graphics)
    {
        int screenW = Platform.screenWidth();
        int screenH = Platform.screenHeight();
        if (state == 7)
        {
            for (int y = 0; y < Platform.screenHeight(); y += overlayTile.getHeight())
            {
                for (int x = 0; x < Platform.screenWidth(); x += overlayTile.getWidth())
                {
                    overlayTile.draw(graphics, x, y);
                }
            }
        }
        paintPanel(graphics, panelX, panelY, panelWidth, panelHeight);
        int midX = screenW >> 1;
        int titleY = panelY - (panelFrame[1].getHeight() >> 2);
        if (isBonusLevel() && !paused)
        {
            headingFont.drawWrapped(graphics, GameState.resultLabels[12], midX, titleY, 33, panelWidth);
        }
        else if (paused)
        {
            headingFont.drawWrapped(graphics, GameState.pauseTitle, midX, titleY, 33, panelWidth);
        }
        else if (goldTier > 0)
        {
            headingFont.drawWrapped(graphics, GameState.resultLabels[0], midX, titleY, 33, panelWidth);
        }
        else
        {
            headingFont.drawWrapped(graphics, GameState.resultLabels[1], midX, titleY, 33, panelWidth);
        }
        int rowY = panelY + 3;
        if (isBonusLevel())
        {
            // On the bonus level, row 3 is reused to show the depth reached.
            hudRows[3][0] = 7;
            hudRows[3][1] = getTurnCount();
        }
        for (byte b = 0; b < hudRows.length; b++)
        {
            switch (hudRows[b][0])
            {
                case 0:
                    labelFont.drawWrapped(graphics, GameState.resultLabels[14], panelX, rowY, 20, panelWidth - labelFont.stringWidth(scoreText));
                    labelFont.drawString(graphics, scoreText, panelX + panelWidth, rowY, 24);
                    if (goldTier <= 0 && !isBonusLevel())
                    {
                        rowY += labelFont.getHeight() + 3;
                        labelFont.drawWrapped(graphics, GameState.resultLabels[3], panelX, rowY, 20, panelWidth - labelFont.stringWidth(thresholdText));
                        labelFont.drawString(graphics, thresholdText, panelX + panelWidth, rowY, 24);
                    }
                    break;
                case 1:
                    labelFont.drawWrapped(graphics, GameState.resultLabels[5], panelX, rowY, 20, panelWidth - labelFont.stringWidth(moneyText));
                    labelFont.drawString(graphics, moneyText, panelX + panelWidth, rowY, 24);
                    break;
                case 2:
                    labelFont.drawWrapped(graphics, GameState.resultLabels[4], panelX, rowY, 20, panelWidth - labelFont.stringWidth(chunkText));
                    labelFont.drawString(graphics, chunkText, panelX + panelWidth, rowY, 24);
                    break;
                case 3:
                    labelFont.drawWrapped(graphics, GameState.resultLabels[6], panelX, rowY, 20, panelWidth - labelFont.stringWidth(GameState.yesNo[0]));
                    labelFont.drawString(graphics, hudRows[b][2] == 1 ? GameState.yesNo[0] : GameState.yesNo[1], panelX + panelWidth, rowY, 24);
                    break;
                case 4:
                    labelFont.drawWrapped(graphics, GameState.resultLabels[7], panelX, rowY, 20, panelWidth - labelFont.stringWidth(GameState.yesNo[0]));
                    labelFont.drawString(graphics, hudRows[b][2] == 1 ? GameState.yesNo[0] : GameState.yesNo[1], panelX + panelWidth, rowY, 24);
                    break;
                case 5:
                    labelFont.drawWrapped(graphics, GameState.resultLabels[13], panelX, rowY, 20, panelWidth - labelFont.stringWidth(secondaryText));
                    labelFont.drawString(graphics, secondaryText, panelX + panelWidth, rowY, 24);
                    break;
                case 6:
                    labelFont.drawWrapped(graphics, GameState.resultLabels[14], panelX, rowY, 20, panelWidth - labelFont.stringWidth(costText));
                    labelFont.drawString(graphics, costText, panelX + panelWidth, rowY, 24);
                    break;
                case 7:
                {
                    String timeText = Platform.format(GameState.resultLabels[15], new String[]{String.valueOf(hudRows[b][1])});
                    labelFont.drawWrapped(graphics, GameState.resultLabels[5], panelX, rowY, 20, panelWidth - labelFont.stringWidth(timeText));
                    labelFont.drawString(graphics, timeText, panelX + panelWidth, rowY, 24);
                    break;
                }
                default:
                    // Hidden rows are skipped with no spacing or separator.
                    continue;
            }
            rowY += labelFont.getHeight() + 3;
            paintBarRow(graphics, rowY);
        }
        int buttonY;
        // The badge goes at mid-screen or below the rows, whichever is lower.
        if (rowY < screenH >> 1)
        {
            buttonY = (screenH >> 1) + hudIcons[3].getAnchorY();
        }
        else
        {
            buttonY = rowY + hudIcons[3].getAnchorY();
        }
        if (!isBonusLevel())
        {
            if (goldTier > 0)
            {
                hudIcons[3].draw(graphics, screenW >> 1, buttonY);
                hudIcons[7].draw(graphics, screenW >> 1, buttonY);
            }
            else
            {
                hudIcons[4].draw(graphics, screenW >> 1, buttonY);
                hudIcons[8].draw(graphics, screenW >> 1, buttonY);
            }
        }
        else
        {
            if (coinsCollected > 0)
            {
                hudIcons[3].draw(graphics, screenW >> 1, buttonY);
                hudIcons[7].draw(graphics, screenW >> 1, buttonY);
            }
            else
            {
                hudIcons[4].draw(graphics, screenW >> 1, buttonY);
                hudIcons[8].draw(graphics, screenW >> 1, buttonY);
            }
        }
        if (isBonusLevel())
        {
            if (newBest)
            {
                int bestY = buttonY + (hudIcons[3].getHeight() - hudIcons[3].getAnchorY());
                headingFont.drawString(graphics, GameState.resultLabels[16], screenW >> 1, bestY, 17);
            }
        }
        else
        {
            int chunkY;
            if ((chunkY = buttonY + (hudIcons[3].getHeight() - hudIcons[3].getAnchorY())) < panelY + panelHeight)
            {
                int chunkX = (screenW >> 1) - (3 * tickerAnim.getWidth() >> 1) + tickerAnim.getAnchorX();
                for (byte b = 0; b < 3; b++)
                {
                    // Each ticker's frame is its progress divided by the frames per step.
                    tickerAnim.setFrame(chunkProgress[b] / (tickerAnim.frameCount() / tickerAnim.stepCount()));
                    tickerAnim.draw(graphics, chunkX, chunkY);
                    chunkX += tickerAnim.getWidth() + (tickerAnim.getWidth() >> 3);
                }
                chunkY += tickerAnim.getHeight();
            }
            // The rank label shows only on results, and only if it fits within the panel plus half
            // a line.
            if (state == 7 && chunkY + headingFont.getHeight() < panelY + panelHeight + (headingFont.getHeight() >> 1))
            {
                headingFont.drawString(graphics, GameState.resultLabels[8 + goldTier], screenW >> 1, chunkY, 17);
            }
        }
        showBanner = false;
    }

    /**
     * Input entry point from the canvas. Keys first go to the visible dialog, the popup in state
     * 12, or the shop overlay or ticker. Then action 3 stores a soft-key code, action 0 sets and
     * action 1 clears the direction and select bits. Key 0 on release switches between play and
     * free scroll.
     */
    public final void handleKey(int keyCode, int action)
    {
        if (dialog.isVisible())
        {
            dialog.onKey(keyCode, action);
        }
        else if (state != 3 && state != 4)
        {
            if (state == 12 && popup != null)
            {
                popup.onKey(keyCode, action);
            }
        }
        else
        {
            if (shop.overlay != null)
            {
                shop.overlay.onKey(keyCode, action);
            }
            else if (shop.slots[shop.selected] != -1)
            {
                shop.ticker.onKey(keyCode, action);
                // Pressing 5, or any soft key, refreshes the current shop slot.
                if (action == 0 && Platform.keyToAction(keyCode) == Canvas.KEY_NUM5 || action == 3)
                {
                    shop.refresh(shop.slots[shop.selected]);
                }
            }
        }
        if (action != 0 && action != 1)
        {
            if (action == 3)
            {
                pendingKey = keyCode;
            }
            return;
        }
        int mapped = Platform.keyToAction(keyCode);
        int maskBits = 0;
        switch (mapped)
        {
            case Canvas.KEY_NUM0:
                if (!menu.isOpen() && !dialog.isVisible() && !paused)
                {
                    if (state != 1 && state != 2 || action != 1)
                    {
                        break;
                    }
                    if (state == 1)
                    {
                        requestState(2);
                        break;
                    }
                    centerOnPlayer();
                    requestState(1);
                }
                break;
            case Canvas.KEY_NUM1:
                // Keys behind GameState.cheatsEnabled: 1 adds charges, 3 adds 100 energy, 7 calls
                // takeChunks, and 9 sets the score to the top target, claims the level's reward
                // and drains all energy.
                if (GameState.cheatsEnabled())
                {
                    menu.addItems(2, 5);
                    menu.addItems(3, 5);
                    menu.addItems(0, 5);
                    menu.addItems(1, 5);
                    clearInput();
                }
                break;
            case Canvas.KEY_NUM2:
                maskBits = 4;
                break;
            case Canvas.KEY_NUM3:
                if (GameState.cheatsEnabled())
                {
                    lifeTicks += 100;
                    clearInput();
                }
                break;
            case Canvas.KEY_NUM4:
                maskBits = 1;
                break;
            case Canvas.KEY_NUM5:
                maskBits = 16;
                break;
            case Canvas.KEY_NUM6:
                maskBits = 2;
                break;
            case Canvas.KEY_NUM7:
                if (GameState.cheatsEnabled())
                {
                    player.takeChunks();
                    clearInput();
                }
                break;
            case Canvas.KEY_NUM8:
                maskBits = 8;
                break;
            case Canvas.KEY_NUM9:
                if (GameState.cheatsEnabled() && action == 1)
                {
                    displayedScore = 100000;
                    score = levelConfig.goldTarget3;
                    GameState.bestRanks[levelIndex] = -1;
                    byte b = 0;
                    while (b < GameData.rewardLevels.length)
                    {
                        if (GameData.rewardLevels[b] != levelIndex || GameState.rewardsClaimed[b] != 0)
                        {
                            b++;
                            continue;
                        }
                        specialTaken = true;
                        announceBonus(3);
                        GameState.rewardsClaimed[b] = 1;
                        GameState.rewardsFound++;
                        clearMessages();
                        GameState.saveNeeded = true;
                        if (GameState.rewardsFound >= GameData.rewardLevels.length)
                        {
                            GameState.levelFlags[39] = 3;
                        }
                        artifacts.start(false);
                        break;
                    }
                    tickLife(lives * 40 + lifeTicks);
                    clearInput();
                }
                break;
            default:
                break;
        }
        if (action == 0)
        {
            keyMask |= maskBits;
            return;
        }
        keyMask &= ~maskBits;
    }

    /**
     * Drops input and asks for a redraw. In the shop, state -1 with nextState 3 makes the next
     * update reopen it. restarting keeps the dialog through the next enterState and loadLevel
     * calls.
     */
    public final void interrupt()
    {
        if (state == 3)
        {
            GameState.levelDirty = true;
            state = -1;
            nextState = 3;
        }
        clearInput();
        redraw = true;
        restarting = true;
    }

    public final void requestRedraw()
    {
        this.redraw = true;
    }

    private void clearInput()
    {
        this.pendingKey = -1;
        this.keyMask = 0;
    }

    /**
     * Sets the soft-key labels for the current state; pause, the artifact panel, the menu, results
     * and popups each have their own set, and the shop sets its own.
     */
    private void updateSoftKeys()
    {
        Platform.refreshSoftKeys();
        switch (state)
        {
            case 0:
            case 2:
                if (paused)
                {
                    Platform.setSoftKeys(1, 0);
                    break;
                }
                Platform.setSoftKeys(5, 3);
                break;
            case 1:
                if (artifacts.getPhase() == 2)
                {
                    Platform.setSoftKeys(1, 1);
                    break;
                }
                if (paused)
                {
                    Platform.setSoftKeys(1, 0);
                    break;
                }
                Platform.setSoftKeys(9, 0);
                if (!menu.isEmpty())
                {
                    Platform.setSoftKeys(42, 0);
                }
                break;
            case 3:
            case 4:
                shop.refreshAll();
                break;
            case 5:
                Platform.setSoftKeys(1, 0);
                break;
            case 6:
                break;
            case 7:
                if (isBonusLevel())
                {
                    Platform.setSoftKeys(39, 0);
                    Platform.setSoftKeys(13, 0);
                    break;
                }
                Platform.setSoftKeys(15, 0);
                break;
            case 11:
                Platform.setSoftKeys(2, 0);
                Platform.setSoftKeys(7, 0);
                break;
            case 12:
                Platform.setSoftKeys(2, 0);
                Platform.setSoftKeys(7, 0);
                break;
            case 14:
                Platform.setSoftKeys(2, 0);
                Platform.setSoftKeys(7, 0);
                break;
            default:
                if (paused)
                {
                    Platform.setSoftKeys(1, 0);
                }
                break;
        }
        if (dialog != null)
        {
            this.dialog.release();
        }
    }

    /**
     * Loads a level over seven calls, phases 0 to 6, each relying on the earlier ones. Phase 0
     * resets and requests the first state, 1 builds the tile cache, 2 the level config, 3 calls
     * release on every cached tile, 4 builds the map, 5 reads the layers and 6 sets up play. The
     * loader and tile cache are dropped at the end of phase 6.
     */
    public final void loadLevel(int levelId, int phase) throws IOException
    {
        if (phase == 0)
        {
            spawns = null;
            state = -1;
            levelIndex = levelId;
            lastLevelIndex = levelId;
            this.paused = false;
            // The bonus level skips the briefing.
            if (isBonusLevel())
            {
                requestState(6);
            }
            else
            {
                requestState(5);
            }
            loader = new Loader();
            return;
        }
        if (phase == 1)
        {
            tileCache = new TileCache(458975, loader);
            return;
        }
        if (phase == 2)
        {
            levelConfig = new LevelConfig(GameData.levelFiles[levelId], loader, tileCache);
            return;
        }
        if (phase == 3)
        {
            for (int i = tileCache.rows.length - 1; i >= 0; i--)
            {
                TileRow row;
                for (int j = (row = tileCache.rows[i]).tiles.length - 1; j >= 0; j--)
                {
                    Tile tile;
                    if ((tile = row.tiles[j]) != null)
                    {
                        tile.release(loader);
                    }
                }
            }
            return;
        }
        if (phase == 4)
        {
            int variant;
            if (isBonusLevel())
            {
                // The bonus level picks one of three map variants at random.
                variant = GameUtil.nextRandom() % 3;
            }
            else
            {
                variant = levelConfig.mapVariant;
            }
            map = new MapData(variant);
            int screenW = Platform.screenWidth();
            int screenH = Platform.screenHeight();
            map.resize(screenW, screenH);
            map.loadTiles(tileCache);
            return;
        }
        if (phase == 5)
        {
            scrollY = 0;
            scrollX = 0;
            setScroll(-1, -1);
            spawnEnabled = new boolean[8];
            spawnEnabled[0] = levelConfig.spawnFlag0;
            spawnEnabled[5] = levelConfig.spawnFlag5;
            spawnEnabled[2] = levelConfig.spawnFlag2;
            spawnEnabled[3] = levelConfig.spawnFlag3;
            spawnEnabled[1] = levelConfig.spawnFlag1;
            spawnEnabled[7] = levelConfig.spawnFlag7;
            spawnEnabled[6] = levelConfig.spawnFlag6;
            spawnEnabled[4] = levelConfig.spawnFlag4;
            LayerEntry[] layers = levelConfig.layers;
            mapWidthTiles = 0;
            mapHeightTiles = 0;
            // Map size comes from the kind-1 layer; if there are several, the last one wins.
            for (int i = 0; i < layers.length; i++)
            {
                LayerEntry entry;
                if ((entry = layers[i]) != null)
                {
                    if (entry.kind == 1)
                    {
                        Layer layer = (Layer) entry.payload;
                        mapWidthTiles = layer.width;
                        mapHeightTiles = layer.height;
                    }
                }
            }
            baseWidth = mapWidthTiles;
            if (isBonusLevel())
            {
                // The bonus level is 20 times as deep as its layer.
                mapHeightTiles *= 20;
            }
            // Narrow maps are widened to the screen width plus one tile. A 6-tile map on a
            // 240-pixel screen becomes 9 tiles, with 1 padding column on the left and 2 on the
            // right.
            if (mapWidthTiles * 28 < Platform.screenWidth())
            {
                mapWidthTiles = Platform.screenWidth() / 28 + 1;
            }
            roundBonus = 0;
            map.setSize(mapWidthTiles, mapHeightTiles);
            goldVeins = GoldVeinManager.getInstance();
            goldVeins.initForMap(map);
            effects = null;
            pickupSpots = new int[0][0];
            specialTaken = false;
            milestoneShown = false;
            artifacts.setPhase(0);
            // Only levels that hold a reward initialize the artifact panel.
            for (byte b = 0; b < GameData.rewardLevels.length; b++)
            {
                if (GameData.rewardLevels[b] == levelIndex)
                {
                    artifacts.initialize();
                    break;
                }
            }
            bannerState = 0;
            triggerAnim = AnimationCache.getAnimation(131225);
            triggerIndex = -1;
            triggerTiles = null;
            for (int i = 0; i < layers.length; i++)
            {
                LayerEntry entry;
                if ((entry = layers[i]) != null)
                {
                    switch (entry.kind)
                    {
                        case 0:
                        {
                            FloorLayer floor;
                            Tile[] tiles = (floor = (FloorLayer) entry.payload).tiles;
                            int floorW = floor.width;
                            int floorH = floor.height;
                            if (isBonusLevel())
                            {
                                // Padding columns copy the first tile of their row. The extra
                                // bonus rows copy the second-to-last row of the layer.
                                if (baseWidth != mapWidthTiles)
                                {
                                    Tile[] expanded = new Tile[mapWidthTiles * mapHeightTiles];
                                    for (int row = 0; row < floorH; row++)
                                    {
                                        for (int col = 0; col < baseWidth; col++)
                                        {
                                            expanded[(mapWidthTiles - baseWidth) / 2 + col + row * mapWidthTiles] = tiles[col + row * baseWidth];
                                        }
                                        for (int col = 0; col < (mapWidthTiles - baseWidth) / 2; col++)
                                        {
                                            expanded[col + row * mapWidthTiles] = tiles[row * baseWidth];
                                        }
                                        for (int col = baseWidth + (mapWidthTiles - baseWidth) / 2; col < mapWidthTiles; col++)
                                        {
                                            expanded[col + row * mapWidthTiles] = tiles[row * baseWidth];
                                        }
                                    }
                                    tiles = expanded;
                                    floorW = mapWidthTiles;
                                }
                                Tile[] stretched = new Tile[floorW * floorH * 20];
                                for (int row = 0; row < floorH; row++)
                                {
                                    for (int col = 0; col < floorW; col++)
                                    {
                                        stretched[col + row * floorW] = tiles[col + row * floorW];
                                    }
                                }
                                for (int row = floorH; row < floorH * 20; row++)
                                {
                                    for (int col = 0; col < floorW; col++)
                                    {
                                        stretched[col + row * floorW] = tiles[col + (floorH - 2) * floorW];
                                    }
                                }
                                map.setTiles(stretched);
                                break;
                            }
                            if (tiles.length < mapWidthTiles * mapHeightTiles)
                            {
                                Tile[] padded = new Tile[mapWidthTiles * mapHeightTiles];
                                for (int row = 0; row < mapHeightTiles; row++)
                                {
                                    for (int col = 0; col < baseWidth; col++)
                                    {
                                        padded[(mapWidthTiles - baseWidth) / 2 + col + row * mapWidthTiles] = tiles[col + row * baseWidth];
                                    }
                                    for (int col = 0; col < (mapWidthTiles - baseWidth) / 2; col++)
                                    {
                                        padded[col + row * mapWidthTiles] = tiles[row * baseWidth];
                                    }
                                    for (int col = baseWidth + (mapWidthTiles - baseWidth) / 2; col < mapWidthTiles; col++)
                                    {
                                        padded[col + row * mapWidthTiles] = tiles[row * baseWidth];
                                    }
                                }
                                map.setTiles(padded);
                                break;
                            }
                            map.setTiles(tiles);
                            break;
                        }
                        case 1:
                        {
                            Layer layer = (Layer) entry.payload;
                            Tile[] tiles = layer.tiles;
                            int layerH = layer.height;
                            if (isBonusLevel())
                            {
                                if (this.baseWidth != this.mapWidthTiles)
                                {
                                    Tile[] expanded = new Tile[this.mapWidthTiles * this.mapHeightTiles];
                                    for (int row = 0; row < layerH; row++)
                                    {
                                        for (int col = 0; col < this.baseWidth; col++)
                                        {
                                            expanded[(this.mapWidthTiles - this.baseWidth) / 2 + col + row * this.mapWidthTiles] = tiles[col + row * this.baseWidth];
                                        }
                                        for (int col = 0; col < (this.mapWidthTiles - this.baseWidth) / 2; col++)
                                        {
                                            expanded[col + row * this.mapWidthTiles] = tiles[row * this.baseWidth];
                                        }
                                        for (int col = this.baseWidth + (this.mapWidthTiles - this.baseWidth) / 2; col < this.mapWidthTiles; col++)
                                        {
                                            expanded[col + row * this.mapWidthTiles] = tiles[row * this.baseWidth];
                                        }
                                    }
                                    tiles = expanded;
                                }
                                int stretchW;
                                Tile[] stretched = new Tile[(stretchW = this.mapWidthTiles) * layerH * 20];
                                for (int row = 0; row < layerH; row++)
                                {
                                    for (int col = 0; col < stretchW; col++)
                                    {
                                        stretched[col + row * stretchW] = tiles[col + row * stretchW];
                                    }
                                }
                                for (int row = layerH; row < layerH * 20; row++)
                                {
                                    for (int col = 0; col < stretchW; col++)
                                    {
                                        stretched[col + row * stretchW] = tiles[col + (layerH - 2) * stretchW];
                                    }
                                }
                                // Scatter random obstacles over the extended bonus shaft, five rows per band.
                                for (int row = layerH; row < layerH * 20; row += 5)
                                {
                                    // Each five-row band gets the counts that
                                    // GameData.bonusBands[band] lists per obstacle kind, at random
                                    // columns 1 to width - 2 and random rows within the band. A
                                    // cell past the end of the array is skipped but still counted.
                                    int[] counts = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
                                    int band = (row - layerH) / 5;
                                    for (int kind = 0; kind < GameData.bonusBands[band].length; kind++)
                                    {
                                        while (counts[kind] < GameData.bonusBands[band][kind])
                                        {
                                            int cell;
                                            if ((cell = GameUtil.nextRandom() % (this.mapWidthTiles - 2) + 1 + (row + GameUtil.nextRandom() % 5) * stretchW) < stretched.length)
                                            {
                                                // Kinds 4 and 7 turn a horizontal run of max(roll,
                                                // 2) tiles, going left and kept inside the original
                                                // playfield, into map tile 8 and remove the layer
                                                // tiles there. Kind 7 then puts a template tile just
                                                // right of the run.
                                                if (kind == 4 || kind == 7)
                                                {
                                                    int roll = GameUtil.nextRandom() % 6;
                                                    int max = Math.max(roll, 2);
                                                    int cellCol = cell % this.mapWidthTiles;
                                                    while (cellCol - max < (this.mapWidthTiles - this.baseWidth) / 2 + 1)
                                                    {
                                                        cellCol++;
                                                        cell++;
                                                    }
                                                    while (cellCol + max >= (this.mapWidthTiles - this.baseWidth) / 2 + this.baseWidth - 1)
                                                    {
                                                        cellCol--;
                                                        cell--;
                                                    }
                                                    while (max > 0 && cellCol > (this.mapWidthTiles - this.baseWidth) / 2)
                                                    {
                                                        this.map.placeTile(cell, 8, -99, false, false);
                                                        stretched[cell] = null;
                                                        max--;
                                                        cell--;
                                                    }
                                                    if (kind == 7)
                                                    {
                                                        stretched[cell + 1] = tiles[(this.mapWidthTiles - this.baseWidth) / 2 + 1 + 2 * this.mapWidthTiles];
                                                    }
                                                }
                                                else if (kind == 5)
                                                {
                                                    int cellCol = cell % this.mapWidthTiles;
                                                    while (cellCol < (this.mapWidthTiles - this.baseWidth) / 2 + 1)
                                                    {
                                                        cellCol++;
                                                        cell++;
                                                    }
                                                    while (cellCol >= (this.mapWidthTiles - this.baseWidth) / 2 + this.baseWidth - 1)
                                                    {
                                                        cellCol--;
                                                        cell--;
                                                    }
                                                    int roll = GameUtil.nextRandom() % 6;
                                                    int max = Math.max(roll, 2);
                                                    while (max > 0)
                                                    {
                                                        this.map.placeTile(cell, 8, -99, false, false);
                                                        stretched[cell] = null;
                                                        max--;
                                                        cell -= this.mapWidthTiles;
                                                    }
                                                }
                                                else if (kind == 6)
                                                {
                                                    int cellCol = cell % this.mapWidthTiles;
                                                    while (cellCol < (this.mapWidthTiles - this.baseWidth) / 2 + 1)
                                                    {
                                                        cellCol++;
                                                        cell++;
                                                    }
                                                    while (cellCol >= (this.mapWidthTiles - this.baseWidth) / 2 + this.baseWidth - 1)
                                                    {
                                                        cellCol--;
                                                        cell--;
                                                    }
                                                    if (this.map.getTile(cell) == 30)
                                                    {
                                                        stretched[cell] = tiles[(this.mapWidthTiles - this.baseWidth) / 2 + 2 * this.mapWidthTiles];
                                                    }
                                                }
                                                else
                                                {
                                                    int cellCol = cell % this.mapWidthTiles;
                                                    while (cellCol < (this.mapWidthTiles - this.baseWidth) / 2 + 1)
                                                    {
                                                        cellCol++;
                                                        cell++;
                                                    }
                                                    while (cellCol >= (this.mapWidthTiles - this.baseWidth) / 2 + this.baseWidth - 1)
                                                    {
                                                        cellCol--;
                                                        cell--;
                                                    }
                                                    stretched[cell] = tiles[(this.mapWidthTiles - this.baseWidth) / 2 + kind + GameUtil.nextRandom() % 2 * this.mapWidthTiles];
                                                }
                                            }
                                            counts[kind]++;
                                        }
                                    }
                                }
                                map.setKinds(stretched);
                                break;
                            }
                            // Normal narrow maps are padded the same way as the floor layer.
                            if (tiles.length < this.mapWidthTiles * this.mapHeightTiles)
                            {
                                Tile[] padded = new Tile[this.mapWidthTiles * this.mapHeightTiles];
                                for (int row = 0; row < this.mapHeightTiles; row++)
                                {
                                    for (int col = 0; col < this.baseWidth; col++)
                                    {
                                        padded[(this.mapWidthTiles - this.baseWidth) / 2 + col + row * this.mapWidthTiles] = tiles[col + row * this.baseWidth];
                                    }
                                    for (int col = 0; col < (this.mapWidthTiles - this.baseWidth) / 2; col++)
                                    {
                                        padded[col + row * this.mapWidthTiles] = tiles[row * this.baseWidth];
                                    }
                                    for (int col = this.baseWidth + (this.mapWidthTiles - this.baseWidth) / 2; col < this.mapWidthTiles; col++)
                                    {
                                        padded[col + row * this.mapWidthTiles] = tiles[row * this.baseWidth];
                                    }
                                }
                                this.map.setKinds(padded);
                                break;
                            }
                            this.map.setKinds(tiles);
                            break;
                        }
                        case 3:
                        {
                            SpawnConfig config = (SpawnConfig) entry.payload;
                            // Effects get the layer's timing values and the padding offset, so
                            // their columns line up with the map.
                            effects = new Effects(mapWidthTiles, config.rates, config.chance, config.boostedChance, config.tickMs, config.collapseTick, config.firstRow, config.limit,
                                    (mapWidthTiles - baseWidth) / 2);
                            break;
                        }
                        case 6:
                            spawns = ((ItemLayer) entry.payload).values;
                            break;
                        case 7:
                        {
                            lastPickup = -1;
                            LevelReader reader = (LevelReader) entry.payload;
                            Block[] blocks;
                            if ((blocks = reader.blocks) != null)
                            {
                                // Pickup positions are shifted by the left padding.
                                pickupSpots = new int[blocks.length][3];
                                for (byte b = 0; b < pickupSpots.length; b++)
                                {
                                    byte[] pos = ((BlockData) blocks[b].payload).positions;
                                    pickupSpots[b][0] = pos[0] + (mapWidthTiles - baseWidth) / 2;
                                    pickupSpots[b][1] = pos[1];
                                    pickupSpots[b][2] = 0;
                                }
                            }
                            break;
                        }
                        case 8:
                        {
                            SpriteEntry[] entries = ((SpriteSetReader) entry.payload).entries;
                            int offsetX = (this.mapWidthTiles - this.baseWidth) / 2;
                            int length = entries.length;
                            triggerTiles = new int[length];
                            triggerKinds = new int[length];
                            triggerTexts = new String[length];
                            triggerMasks = new int[length];
                            triggerOn = new boolean[length];
                            // Tier masks act as keyMask filters: 1 left, 2 right, 3 both, 4 up, 8
                            // down, 12 up and down, 31 all keys.
                            int[] masks = new int[]{1, 2, 3, 4, 8, 12, 31};
                            for (int j = 0; j < length; j++)
                            {
                                DataChunk chunk = (DataChunk) entries[j].payload;
                                byte[] data = chunk.positions;
                                triggerKinds[j] = chunk.kind;
                                // Trigger tile index, shifted by the padding.
                                triggerTiles[j] = data[0] + offsetX + data[1] * map.width();
                                triggerTexts[j] = Platform.text(chunk.textId);
                                triggerMasks[j] = masks[chunk.tierIndex];
                                if (chunk.startsOff == 0)
                                {
                                    triggerOn[j] = true;
                                }
                                else
                                {
                                    triggerOn[j] = false;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            return;
        }
        if (phase == 6)
        {
            if (effects == null)
            {
                effects = new Effects(mapWidthTiles, null, 0, 0, 0, 0, 0, 0, 0);
            }
            tileMap.reset();
            // Cell kinds 31 to 37 seed veins with GameData.veinTypes[kind - 31], and 38 uses entry
            // 4. Kinds 51 and 24 create tile-map entries, and kinds 24 and 7 are cleared from the
            // map.
            for (int i = map.cellCount() - 1; i >= 0; i--)
            {
                int cellKind;
                if ((cellKind = map.getKind(i)) >= 31 && cellKind <= 37)
                {
                    goldVeins.setSlot(i, -2, GameData.veinTypes[cellKind - 31]);
                }
                else if (cellKind == 38)
                {
                    goldVeins.setSlot(i, -2, GameData.veinTypes[4]);
                }
                if (cellKind == 51)
                {
                    tileMap.place(i, 10, map.width());
                }
                else if (cellKind == 24)
                {
                    map.setTile(i, -99, -98);
                    tileMap.place(i, 0, map.width());
                }
                else if (cellKind == 7)
                {
                    map.setTile(i, -99, -98);
                    goldVeins.setSlot(i, 0, 0);
                }
            }
            if (isBonusLevel())
            {
                rowTileLight = new Animation(AnimationLoader.loadData(131276), true);
                rowTileDark = new Animation(AnimationLoader.loadData(131277), true);
                rowFill = new Animation(AnimationLoader.loadData(131278), true);
                scoreBox = new Animation(AnimationLoader.loadData(131285), true);
                timerBox = new Animation(AnimationLoader.loadData(131286), true);
                turnBadge = new Animation(AnimationLoader.loadData(131306), true);
                turnIcon = new Animation(AnimationLoader.loadData(131305), true);
            }
            // Energy starts full: startLives spare lives plus a full 40 in the current one.
            lives = levelConfig.startLives;
            lifeTicks = 40;
            energyWarningsLeft = GameData.energyWarnings.length;
            if (shopItems == null)
            {
                shopItems = new int[19];
            }
            shopItems[0] = levelConfig.itemSlot0;
            shopItems[1] = levelConfig.itemSlot1;
            shopItems[2] = levelConfig.itemSlot2;
            shopItems[3] = levelConfig.itemSlot3;
            shopItems[4] = levelConfig.itemSlot4;
            shopItems[5] = levelConfig.itemSlot5;
            shopItems[6] = levelConfig.itemSlot6;
            shopItems[7] = levelConfig.itemSlot7;
            shopItems[8] = levelConfig.itemSlot8;
            shopItems[9] = levelConfig.itemSlot9;
            shopItems[10] = levelConfig.itemSlot10;
            shopItems[11] = levelConfig.itemSlot11;
            shopItems[12] = levelConfig.itemSlot12;
            shopItems[13] = levelConfig.itemSlot13;
            shopItems[14] = levelConfig.itemSlot14;
            shopItems[15] = levelConfig.itemSlot15;
            shopItems[16] = levelConfig.itemSlot16;
            shopItems[17] = levelConfig.itemSlot17;
            shopItems[18] = levelConfig.itemSlot18;
            // Starting menu items. The bonus level gets three of item 2 only.
            menu.reset();
            if (isBonusLevel())
            {
                menu.addItems(2, 3);
                menu.addItems(1, 0);
                menu.addItems(0, 0);
            }
            else
            {
                menu.addItems(2, levelConfig.startDownCharges);
                menu.addItems(3, levelConfig.startLeftCharges);
                menu.addItems(1, levelConfig.startRightCharges);
                menu.addItems(4, levelConfig.startDigTools);
                menu.addItems(0, levelConfig.startUpCharges);
            }
            this.player = new Player(map, isBonusLevel());
            this.player.setLevel(levelIndex);
            this.player.setLocked(false);
            byte[] start = levelConfig.startPos;
            this.player.setTile(start[0], start[1]);
            map.placePlayerStart(spawns, this.player.getTileIndex(), (mapWidthTiles - baseWidth) / 2);
            if (isBonusLevel())
            {
                map.clearArea(0, 10, mapWidthTiles, mapHeightTiles);
                map.setPlayerIndex(this.player.getTileIndex());
            }
            // The camera centres on the player's start, kept within the map.
            if (this.player.getX() > Platform.screenWidth() >> 1)
            {
                scrollX = Math.min(map.pixelWidth() - Platform.screenWidth(), this.player.getX() - (Platform.screenWidth() >> 1));
            }
            else if (this.player.getX() < Platform.screenWidth() >> 1)
            {
                scrollX = Math.max(0, this.player.getX() - (Platform.screenWidth() >> 1));
            }
            if (this.player.getY() > Platform.screenHeight() >> 1)
            {
                scrollY = Math.min(map.pixelHeight() - Platform.screenHeight(), this.player.getY() - (Platform.screenHeight() >> 1));
            }
            else if (this.player.getY() < Platform.screenHeight() >> 1)
            {
                scrollY = Math.max(0, this.player.getY() - (Platform.screenHeight() >> 1));
            }
            sensors = new Sensors(levelConfig.eventACount, levelConfig.eventBCount, map);
            spawnTimerA = 0;
            spawnTimerB = 0;
            clearMessages();
            if (!restarting)
            {
                dialog.clear();
            }
            if (!isBonusLevel())
            {
                map.setLevelLock(-1);
            }
            // Score starts from the level's starting value, with no HUD animation.
            displayedScore = score = levelConfig.startScore;
            // All result rows are hidden first. Then the score row and the objective rows this
            // level has are enabled, each with its required value in column 3.
            for (byte b = 0; b < hudRows.length; b++)
            {
                hudRows[b][0] = -1;
            }
            hudRows[0][0] = 0;
            if (!isBonusLevel())
            {
                goldTargets[0] = levelConfig.goldTarget1;
                goldTargets[1] = levelConfig.goldTarget2;
                goldTargets[2] = levelConfig.goldTarget3;
            }
            if (levelConfig.milestoneCount > 0)
            {
                hudRows[1][0] = 1;
                hudRows[1][3] = levelConfig.milestoneCount - 4;
            }
            if (pickupSpots.length > 0)
            {
                hudRows[2][0] = 2;
                hudRows[2][3] = pickupSpots.length;
            }
            if (GameState.rewardsClaimed != null)
            {
                for (byte b = 0; b < GameData.rewardLevels.length; b++)
                {
                    if (GameData.rewardLevels[b] == levelIndex)
                    {
                        // A reward already claimed is removed from the map (the last kind-49 cell)
                        // and gets no result row.
                        if (GameState.rewardsClaimed[b] == 1)
                        {
                            int idx = map.cellCount() - 1;
                            while (idx >= 0)
                            {
                                if (map.getKind(idx) == 49)
                                {
                                    map.placeTile(idx, -99, -98, true, false);
                                    break;
                                }
                                idx--;
                            }
                            break;
                        }
                        hudRows[3][0] = 3;
                        hudRows[3][3] = 1;
                        break;
                    }
                }
            }
            if (levelConfig.hasExit)
            {
                surfaceReached = false;
                hudRows[4][0] = 4;
                hudRows[4][3] = 1;
            }
            else
            {
                surfaceReached = true;
            }
            // Per-level resets of timers, flags and counters.
            energyBar.setPlay(0, 0, true);
            announce = false;
            pathCount = 0;
            eventCode = -1;
            pathTiles = new int[20];
            effectTimer = 0;
            pendingMessage = -1;
            chain = 0;
            actionLatched = false;
            popupPending = false;
            spawnedA = false;
            spawnedB = false;
            for (int i = 0; i < 3; i++)
            {
                goldFlags[i] = 0;
            }
            cashReady = true;
            bonusStep = 0;
            timeLeft = 60000;
            coinsCollected = 0;
            newBest = false;
            flashTimer = -1;
            triggerTimer = -1;
            boostTimer = 0;
            restarting = false;
            loader = null;
            tileCache = null;
        }
    }

    /**
     * Adds 2000 points and queues the HUD message for objective kind 3 (reward), 1 (milestone), 2
     * (all pickups) or 4 (surface).
     */
    private static void announceBonus(int kind)
    {
        score += 2000;
        if (kind == 3)
        {
            addMessage(GameState.hudMessages[2]);
            return;
        }
        if (kind == 1)
        {
            addMessage(GameState.hudMessages[3]);
            return;
        }
        if (kind == 2)
        {
            addMessage(GameState.hudMessages[4]);
            return;
        }
        if (kind == 4)
        {
            addMessage(GameState.hudMessages[5]);
        }
    }

    /**
     * Opens the pause panel: the menu is closed, the rows get their final values and queued
     * messages are dropped.
     */
    public final void pause()
    {
        if (menu.isOpen())
        {
            menu.openState = -1;
        }
        paused = true;
        updateHud();
        redraw = true;
        clearMessages();
    }

    /**
     * Keeps the longer of the running shake and the requested one.
     */
    private void startShake(int amount)
    {
        if (amount > shakeTimer)
        {
            shakeTimer = amount;
        }
    }

    /**
     * Puts the text in the first free slot; when all three slots are taken, the text is dropped.
     */
    public static void addMessage(String text)
    {
        for (byte b = 0; b < messages.length; b++)
        {
            if (messages[b] == null)
            {
                messages[b] = text;
                return;
            }
        }
    }

    private void clearMessages()
    {
        for (byte b = 0; b < messages.length; b++)
        {
            messages[b] = null;
        }
        this.messageBox = null;
    }

    /**
     * Removes the shown message and shifts the remaining ones forward, stopping at the first empty
     * slot.
     */
    private void dismissMessage()
    {
        if (messages[0] != null)
        {
            messages[0] = null;
            this.messageBox = null;
            for (byte b = 1; b < messages.length; b++)
            {
                if (messages[b] == null)
                {
                    return;
                }
                messages[b - 1] = messages[b];
                messages[b] = null;
            }
        }
    }

    /**
     * Sets the shared fonts used by every panel and message; they must be set before any text is
     * drawn.
     */
    public static void setFonts(TextFont heading, TextFont body, TextFont hint, TextFont label)
    {
        headingFont = heading;
        bodyFont = body;
        hintFont = hint;
        labelFont = label;
    }

    /**
     * Puts the player, made visible, on the first kind-12 cell found scanning from index 0;
     * nothing changes if there is none.
     */
    private void revealExit()
    {
        int count = map.cellCount();
        for (int i = 0; i < count; i++)
        {
            if (map.getKind(i) == 12)
            {
                player.setVisible(true);
                player.setTile(i % map.width(), i / map.width());
                return;
            }
        }
    }

    public static int getCurrentLevel()
    {
        return levelIndex;
    }

    /**
     * Both this and getCurrentLevel are set to the same id in loadLevel phase 0.
     */
    public static int getPreviousLevel()
    {
        return lastLevelIndex;
    }

    /**
     * Fires the tutorial trigger on tileIndex if it is the next one after the last fired, or any
     * trigger when none has fired yet. Kind 2 triggers are dropped once this level's reward is
     * claimed. Kinds 2 and 3 make the message a banner, and kind 1 drains all remaining energy.
     * The fired tile is set to -1 so it cannot fire twice.
     */
    private void checkTriggerTile(int tileIndex)
    {
        if (triggerTiles != null)
        {
            for (int i = 0; i < triggerTiles.length; i++)
            {
                if (triggerTiles[i] == tileIndex && (triggerIndex == -1 || i == triggerIndex + 1))
                {
                    if (triggerKinds[i] == 2)
                    {
                        for (byte b = 0; b < GameData.rewardLevels.length; b++)
                        {
                            if (GameData.rewardLevels[b] == levelIndex && GameState.rewardsClaimed[b] == 1)
                            {
                                triggerTiles[i] = -1;
                                return;
                            }
                        }
                    }
                    if (triggerKinds[i] == 3 || triggerKinds[i] == 2)
                    {
                        popupPending = true;
                    }
                    triggerIndex = i;
                    triggerTiles[i] = -1;
                    if (triggerKinds[i] == 1)
                    {
                        tickLife(lives * 40 + lifeTicks);
                    }
                    addMessage(triggerTexts[i]);
                    return;
                }
            }
        }
    }

    private static boolean isBonusLevel()
    {
        return levelIndex == GameData.bonusLevel;
    }

    public final int getCoins()
    {
        return coinsCollected;
    }

    /**
     * Builds a text popup from GameState.popupTexts, sized from 80% of the screen. It closes the
     * menu, requests nextState and drops input.
     */
    public final void showPopup(int popupIndex, int nextState)
    {
        if (menu.isOpen())
        {
            menu.toggle();
        }
        popup = new TextPanel();
        popup.setup(1, 1, 3);
        popup.setFonts(headingFont, bodyFont, labelFont);
        popup.setCloseKey(8);
        popup.addLine(0, 1, GameState.popupTexts[popupIndex], null, -1);
        int popupY = popup.layoutY((Platform.screenWidth() << 3) / 10, (Platform.screenHeight() - Platform.getFontHeight() << 3) / 10);
        popup.setPosition((Platform.screenWidth() << 3) / 10, popupY);
        popup.finish();
        requestState(nextState);
        clearInput();
    }

    /**
     * Depth counted from row 4 as 1: row 14 gives 11, which is the first bonus time extension.
     */
    private int getTurnCount()
    {
        return player.getRow() - 4 + 1;
    }

    /**
     * Bonus level only: draws a marker line every 10 rows, lit for bands up to bonusStep and dark
     * beyond it. The first band comes from rounding viewRow - 10 up to a multiple of 10. With
     * viewRow 37 that gives 30, band 3, drawn at (30 + 4) * 28 = 952 map pixels.
     */
    private void paintLine(Graphics graphics, int offsetY)
    {
        if (!isBonusLevel())
        {
            return;
        }
        int screenW = Platform.screenWidth();
        int screenH = Platform.screenHeight();
        int rowStart;
        for (rowStart = this.map.getViewRow() - 10; rowStart % 10 != 0; rowStart++)
        {
        }
        int band = rowStart / 10;
        int bandY = (rowStart + 4) * 28;
        int count = 0;
        // Draws enough bands to cover the screen: two, plus one per 280 pixels of screen height.
        while (count < 2 + screenH / 28 / 10)
        {
            if (band != 0)
            {
                if (band > this.bonusStep)
                {
                    rowTileDark.draw(graphics, 0, bandY - offsetY);
                }
                else
                {
                    rowTileLight.draw(graphics, 0, bandY - offsetY);
                }
                FrameInfo lightFrame = rowTileLight.getFrame(0);
                int fillX = lightFrame.width;
                GameUtil.drawTiled(graphics, rowFill, fillX, bandY - offsetY, screenW - fillX);
            }
            bandY += 280;
            count++;
            band++;
        }
    }

    /**
     * Lets the bonus level's tips show again on its next start.
     */
    public final void resetBonus(boolean flag)
    {
        bonusSeen = false;
    }

    public final boolean isMessageShowing()
    {
        return dialog != null && dialog.isVisible();
    }

    /**
     * True while the artifact panel is in any phase other than idle.
     */
    public final boolean isArtifactPanelOpen()
    {
        return artifacts != null && artifacts.getPhase() != 0;
    }
}

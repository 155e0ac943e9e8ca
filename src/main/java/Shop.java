import javax.microedition.lcdui.Graphics;

/**
 * The shop carousel. GameScreen runs the shop states itself (0 carousel, 1 pick an area on the
 * map, 2 an item working on the map, 3 closed) and reads these fields; Shop fills the slots,
 * prices, texts and art, and carries out a purchase in select().
 * Items (slot values): 0-6 the radial-menu tools of the same kind, 7 scan (reveal), 8 survey
 * of a 4x4 area, 9 energy, 14-16 the three upgrades (carry limit, dig width, cheap steps).
 * Mode 0 sells the priced items; mode 1 is a timed free pick of one tool.
 */
public final class Shop
{
    private static final int KIND_TOOL = 0;
    private static final int KIND_SERVICE = 1;
    private static final int KIND_UPGRADE = 2;
    private static final int KIND_NONE = 5;
    private static final int[] SALE_ITEMS = {4, 5, 6, 7, 8, 9, 14, 15, 16};
    private static final int[] GIFT_ITEMS = {0, 1, 2, 3, 4, 5, 6};
    private static final int[] ITEM_ICONS = {131337, 131320, 131321, 131322, 131323, 131324, 131325, 131326, 131327,
        131328, 131329, 131330, 131331, 131332, 131333, 131334, 131335, 131336, 131338, 131339};
    private static final int[] CAROUSEL_ICONS = {131226, 131227, 131228, 131229, 131230, 131413, 131231, 131232, 131233};
    // Pick time of the mode-1 shop, ms.
    private static final int GIFT_TIME = 8000;

    public Animation background;
    public String caption;
    public int command = -1;
    public int displayScore;
    public Object extras;
    public String header;
    public boolean hidden = true;
    public Animation[] icons;
    public int leftFlash;
    public int lockTimer;
    public int mode;
    public int nextState;
    public ShopOverlay overlay;
    public GameScreen owner;
    public String priceLabel = "";
    public int priceModifier;
    public int rightFlash;
    public int scroll;
    public int selected;
    public int[] slotLabels = new int[20];
    public int[] slots = new int[20];
    public int[][] slotStats = new int[20][3];
    public boolean spinning;
    public int spinPos;
    public int state;
    public TextPanel ticker;
    public int timeLeft;
    public Animation titleImage;
    private int[] stock = new int[20];
    private int[] textIds = new int[20];
    private int level;
    private RadialMenu menu;
    private int lastText;

    public Shop()
    {
        // -1 marks an empty carousel position.
        for (int i = 0; i < 20; i++)
        {
            slots[i] = -1;
        }
        ticker = new TextPanel();
    }

    public void open(int mode, int score, int carriedValue, int level, RadialMenu menu, GameScreen owner)
    {
        this.mode = mode;
        this.displayScore = score;
        this.level = level;
        this.menu = menu;
        this.owner = owner;
        state = 0;
        nextState = 0;
        selected = 0;
        scroll = 0;
        command = -1;
        lockTimer = 0;
        overlay = null;
        hidden = false;
        spinning = false;
        spinPos = 0;
        leftFlash = 0;
        rightFlash = 0;
        timeLeft = mode == 1 ? GIFT_TIME : 0;
        icons = new Animation[CAROUSEL_ICONS.length];
        for (int i = 0; i < icons.length; i++)
        {
            icons[i] = AnimationCache.getAnimation(CAROUSEL_ICONS[i]);
        }
        background = AnimationCache.getAnimation(131246);
        titleImage = AnimationCache.getAnimation(131247);
        int[] items = mode == 1 ? GIFT_ITEMS : SALE_ITEMS;
        for (int i = 0; i < 20; i++)
        {
            // slots maps carousel positions to item ids. stock, slotStats, slotLabels and textIds
            // are indexed by item id, which is what select, refresh and isAffordable take.
            slots[i] = i < items.length ? items[i] : -1;
            stock[i] = 0;
        }
        for (int i = 0; i < items.length; i++)
        {
            // A visit sells three of each tool, one of each service and the next tier of each
            // upgrade; the free pick offers one of each tool.
            stock[items[i]] = mode == 1 ? 1 : items[i] < 7 ? 3 : 1;
        }
        refreshAll();
    }

    /**
     * Recomputes every slot's price, count, kind and label, the header and the ticker of the
     * selected slot, and sets the soft keys of the current shop state.
     */
    public void refreshAll()
    {
        // All 20 item ids get figures, including ones not offered, whose stock is 0.
        for (int item = 0; item < 20; item++)
        {
            setStats(item);
        }
        int cmdOk = mode == 1 ? 45 : 40;
        Platform.refreshSoftKeys();
        if (state == 0)
        {
            Platform.setSoftKeys(cmdOk, 0);
            Platform.setSoftKeys(5, 1);
        }
        else if (state == 1)
        {
            Platform.setSoftKeys(10, 0);
            Platform.setSoftKeys(11, 1);
        }
        else if (state == 2 && slots[selected] == 7)
        {
            Platform.setSoftKeys(14, 0);
        }
        // The selected position may be empty (-1), which leaves the header and ticker as they
        // were.
        if (slots[selected] != -1)
        {
            header = Platform.text(slotLabels[slots[selected]]);
            refresh(slots[selected]);
        }
    }

    /**
     * Refreshes one slot's figures and rebuilds the ticker with its description.
     */
    public void refresh(int slot)
    {
        if (slot < 0)
        {
            return;
        }
        setStats(slot);
        // A positive modifier gets an explicit plus sign, and a negative one already carries its
        // minus: 10 shows "+10", -10 shows "-10".
        if (priceModifier == 0)
        {
            priceLabel = "";
        }
        else
        {
            priceLabel = Platform.format(Platform.text(475), new String[]{(priceModifier > 0 ? "+" : "") + priceModifier});
        }
        // A fresh panel each time keeps the previous description from queuing in front of the new
        // one.
        ticker = new TextPanel();
        ticker.setup(1, 1, 1);
        ticker.setFonts(GameScreen.headingFont, GameScreen.bodyFont, GameScreen.labelFont);
        String text = Platform.text(textIds[slot]);
        if (textIds[slot] == 473)
        {
            // Text 473 (tier locked) gets the tierLevels value of the next tier plus one.
            text = Platform.format(text, new String[]{"" + (GameData.tierLevels[tierOf(slot)] + 1)});
        }
        ticker.addLine(0, 1, text, null, -1);
        // GameScreen paints the ticker at x 6, below the price.
        int width = Platform.screenWidth() - 12;
        // The ticker is at most a quarter of the screen high.
        ticker.setPosition(width, ticker.layoutY(width, Platform.screenHeight() >> 2));
        ticker.finish();
    }

    public boolean isAffordable(int slot)
    {
        // The count is 0 when sold out and -1 when locked or maxed, so both are refused.
        return slot >= 0 && slotStats[slot][1] > 0 && slotStats[slot][0] <= displayScore;
    }

    /**
     * Flag 0 chooses the item in the carousel, flag 1 confirms it (from state 1 it moves on to
     * state 2, where GameScreen calls it again and the purchase is made). A tool or upgrade is
     * bought at once; scan goes to state 2 and survey to state 1 first. An item that is sold out
     * or too dear is refused with a notice.
     */
    public void select(int slot, byte flag)
    {
        if (slot < 0)
        {
            return;
        }
        // Flag 1 in state 0 does nothing.
        if (flag == 1)
        {
            if (state == 1)
            {
                nextState = 2;
            }
            else if (state == 2)
            {
                buy(slot);
            }
            return;
        }
        if (!isAffordable(slot))
        {
            // Text 471 is used when the item is in stock but too dear, and 472 when its count is 0
            // or less.
            overlay = new ShopOverlay(Platform.text(slotStats[slot][1] > 0 ? 471 : 472));
            return;
        }
        if (slot == 7)
        {
            nextState = 2;
        }
        else if (slot == 8)
        {
            nextState = 1;
        }
        else
        {
            buy(slot);
        }
    }

    public void drawSlot(Graphics g, int slot, int x, int y)
    {
        Animation icon;
        if (slot >= 0 && (icon = AnimationCache.getAnimation(ITEM_ICONS[slot])) != null)
        {
            icon.draw(g, x, y);
        }
    }

    /**
     * The message of the last purchase (GameScreen shows it after the energy item).
     */
    public String getText()
    {
        return Platform.text(lastText);
    }

    private void buy(int slot)
    {
        // Checked again because the flag-1 path reaches buy without the check in select.
        if (!isAffordable(slot))
        {
            return;
        }
        displayScore -= slotStats[slot][0];
        // Upgrades have a stock of 1, so only one tier can be bought per visit.
        stock[slot]--;
        lastText = textIds[slot];
        if (slot < 7)
        {
            menu.addItems(slot, 1);
            spinning = true;
            spinPos = 0;
            if (mode == 1)
            {
                // One free pick: input is locked while the item spins, then the timer closes
                // the shop.
                lockTimer = Math.max(1, icons[3] != null ? icons[3].frameCount() : 0);
                timeLeft = Math.min(timeLeft, lockTimer);
            }
        }
        else if (slot == 9)
        {
            // Energy replaces the message with 470.
            lastText = 470;
            command = 9;
        }
        else if (slot >= 14)
        {
            int tier = tierOf(slot);
            int value = tier + 1;
            if (slot == 14)
            {
                // Cheap steps are stored negated: chainBonus 0, -1, -2, -3 stand for tiers 0 to 3,
                // and tierOf turns the sign back.
                GameScreen.stageIndex = value;
            }
            else if (slot == 15)
            {
                GameScreen.maxSpawns = value;
            }
            else
            {
                GameScreen.chainBonus = -value;
            }
            // tier is the tier before the purchase, so commands run from 11 to 19. Item 15 bought
            // at tier 1 gives 11 + 3 + 1 = 15.
            command = 11 + (slot - 14) * 3 + tier;
        }
        else
        {
            // Scan and survey report their own item id, 7 or 8.
            command = slot;
        }
        // The slot refreshes to show the new tier, stock and price.
        refresh(slot);
    }

    /**
     * Current tier of upgrade item 14 (carry limit), 15 (dig width) or 16 (cheap steps), 0-3.
     */
    private static int tierOf(int slot)
    {
        return slot == 14 ? GameScreen.stageIndex : slot == 15 ? GameScreen.maxSpawns : -GameScreen.chainBonus;
    }

    private void setStats(int item)
    {
        // Items past the end of GameData.prices cost 0.
        int base = item < GameData.prices.length ? GameData.prices[item] : 0;
        int kind = item < 7 ? KIND_TOOL : KIND_SERVICE;
        int count = stock[item];
        // Only items 0-9 have labels and texts at fixed offsets; the rest start at 0.
        slotLabels[item] = item < 10 ? 450 + item : 0;
        textIds[item] = item < 10 ? 460 + item : 0;
        if (item >= 14 && item <= 16)
        {
            int tier = tierOf(item);
            // GameScreen shows the bag texts again for commands 11-13.
            int[] names = item == 14 ? GameData.bagUpgradeNames : item == 15 ? GameData.pickUpgradeNames : GameData.bootsUpgradeNames;
            int[] texts = item == 14 ? GameData.bagUpgradeTexts : item == 15 ? GameData.pickUpgradeTexts : GameData.bootsUpgradeTexts;
            kind = KIND_UPGRADE;
            if (tier >= 3)
            {
                // A maxed upgrade keeps its last name and text 474, and its count of -1 means it
                // can never be bought.
                kind = KIND_NONE;
                count = -1;
                slotLabels[item] = names[2];
                textIds[item] = 474;
            }
            else
            {
                // The price scales with the tier: a base of 100 costs 100 at tier 0 and 300 at
                // tier 2.
                base *= tier + 1;
                slotLabels[item] = names[tier];
                textIds[item] = texts[tier];
                // The upgrade is locked until level reaches tierLevels of that tier.
                if (level < GameData.tierLevels[tier])
                {
                    kind = KIND_NONE;
                    count = -1;
                    textIds[item] = 473;
                }
            }
        }
        // The mode-1 pick is free. Otherwise the modifier is a percent, truncated: base 200 with
        // 25 costs 250, and with -10 costs 180.
        slotStats[item][0] = mode == 1 ? 0 : base * (100 + priceModifier) / 100;
        slotStats[item][1] = count;
        slotStats[item][2] = kind;
    }
}

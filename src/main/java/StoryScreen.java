/**
 * The story of a first game, shown on the world map before its opening pan (GameScreen2 state
 * 1). GameScreen2 returns the tutorial's result before it looks at any key, so the pages are
 * notices in the map's text panel that close by themselves, one after another.
 */
public final class StoryScreen {
    /**
     * String id of the first page; enterState(i) queues page FIRST_PAGE + i.
     */
    static final int FIRST_PAGE = 440;

    private TextPanel panel;

    public StoryScreen(TextPanel panel) {
        this.panel = panel;
    }

    /**
     * Steps 0 to 2 each queue one page.
     */
    public void enterState(int state) {
        // Style 2 makes each page close by itself after NOTICE_MS, with no key needed.
        panel.addMessage(Platform.getString(FIRST_PAGE + state), 2);
    }

    /**
     * 0 while pages show, 2 once the last one has closed.
     */
    public int update(int ms) {
        // The panel returns 2 only once its queue is empty, so 2 means the last page has closed.
        return panel.update(ms) == 2 ? 2 : 0;
    }

    /**
     * The story takes no keys, so it adds no soft keys to those GameScreen2 cleared.
     */
    public void updateSoftKeys() {
    }

    public void dispose() {
        // Emptying the queue keeps pages from carrying into later use of the shared panel. Any
        // call after dispose throws.
        panel.reset();
        panel = null;
    }
}

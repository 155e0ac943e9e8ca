import java.util.Hashtable;

/**
 * A cache of animations, stored by animation ID, so that they can be shared once they have been loaded.
 */
public final class AnimationCache {
    /**
     * The hash table holding the loaded animations, keyed by animation ID.
     */
    private static Hashtable cache = new Hashtable();

    /**
     * The IDs of the animations of each set. A value of -1 marks an empty slot.
     */
    private static final int[][] animationIds = { { 131097, 131098, 131099, 131100, 131101, 131102, 131103,
            131104, 131105, 131106, 131107, 131108, 131109, 131110, 131111, 131112, 131113, 131114, 131115,
            131116, 131121, 131122, 131120, 131119, 131117, 131123, 131118, 131124, 131125, 131382, 131357,
            131359, 131362, 131378, 131375, 131355, 131348 },
            { -1, 131138, 131384, 131415, 131383, 131139, 131140, 131141, 131142, 131143, 131144, 131145,
                    131146, 131147, 131223, 131148, 131149, 131150, 131151, 131152, 131153, 131154, 131155,
                    131156, 131157, 131158, 131159, 131393, 131411, 131160, 131161, 131162, 131163, 131164,
                    131165, 131166, 131167, 131168, 131169, 131170, 131171, 131172, 131173, 131174, 131175,
                    131176, 131177, 131402, 131405, 131408, 131404, 131397, 131399, 131395, 131409, 131153,
                    131401, 131406, 131171, 131394, 131407 },
            { 131178, 131179, 131180, 131181, 131182, 131183, 131184, 131185, 131186, 131187, 131188, 131189,
                    131190, 131191, 131192, 131193, 131194, 131195, 131196, 131197, 131275, 131274, 131198,
                    131199, 131200, 131201, 131202, 131203, 131204, 131205, 131206, 131207, 131208, 131209,
                    131210, 131211, 131212, 131213, 131214, 131215, 131216, 131217, 131218, 131219, 131220,
                    131221, -1, -1, 131417, 131222, 131223, 131224, -1, -1, 131225, -1, -1, -1, -1, -1, -1,
                    -1, -1, -1, -1, -1, -1, -1, -1, 131226, 131227, 131228, 131229, 131230, 131413, 131231,
                    131232, 131233, 131337, 131320, 131323, 131334, 131335, 131327, 131331, 131339, 131338,
                    131324, 131328, 131322, 131326, 131336, 131330, 131329, 131321, 131332, 131325, 131333,
                    131234, 131235, 131236, 131237, 131238, 131240, 131239, 131241, 131242, 131243, 131244,
                    131245, -1, -1, -1, -1, -1, -1, -1, -1, 131246, 131247, 131248, 131249, 131250, -1, -1,
                    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 } };

    /**
     * Gets the number of pages of 300 animation IDs in the given set.
     *
     * @param set the identifier for the set
     */
    public static int getPageCount(int set) {
        // Integer division always adds one page, so 37 IDs give 1 page and exactly 300 IDs give 2
        // pages, the second of them empty.
        return 1 + animationIds[set].length / 300;
    }

    /**
     * Loads the animations of a single page of the given set that are not cached yet.
     *
     * @param set   the identifier for the set
     * @param page  the page being loaded
     * @param level not used
     */
    public static void loadPage(int set, int page, int level) {
        // The loop stops at the end of the page or at the end of the set, whichever comes first,
        // so page 1 of a set of 61 IDs loads nothing.
        for (int i = 300 * page; i < 300 * (page + 1)
                && i < animationIds[set].length; i++) {
            // Empty slots marked -1 are skipped. Some IDs appear twice in a set, and the cache
            // check below loads each of them only once.
            if (animationIds[set][i] != -1) {
                Integer id = new Integer(animationIds[set][i]);
                // Animations already in the cache are kept, so reloading a page is cheap and an
                // animation shared by several sets is loaded once.
                if (cache.get(id) == null) {
                    Animation animation = new Animation(AnimationLoader.load(animationIds[set][i]), true);
                    cache.put(id, animation);
                }
            }
        }
    }

    /**
     * Returns the cached animation with the given ID, or <code>null</code> if it has not been loaded or
     * the ID is -1.
     *
     * @param id the identifier for the animation
     */
    public static Animation getAnimation(int id) {
        // -1 is never put in the cache, so it is answered without a lookup.
        if (id == -1)
            return null;

        return (Animation) cache.get(new Integer(id));
    }
}

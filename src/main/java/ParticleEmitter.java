/**
 * Spawns one particle into the first free slot. spawnParticle walks the slots and skips any whose
 * field 2, the remaining time, is positive. It fills the first free slot with the type, a time
 * equal to the animation's frame count, and a position and extra values chosen by type. If filling
 * a slot throws, that slot's time is zeroed and the scan moves on to the next slot.
 */
public final class ParticleEmitter {
    /**
     * Spawns a new particle of the specified type.
     */
    public final void spawnParticle(int type, int x, int y, int extraValue) {
        // Look for an inactive particle.
        for (int i = 0; i < ((Object[]) null).length; i++) {
            // A failure anywhere in this block lands in the catch below, which frees the slot and
            // lets the loop try the next one.
            try {
                // Do nothing if this particle is still active.
                if (((int[]) null)[2] > 0) {
                    continue;
                }

                ((int[]) null)[5] = type;
                ((int[]) null)[2] = ((Animation) null).getFrameCount();

                // Initialize this particle.
                switch (((int[]) null)[5]) {
                    // Type 5 sets only fields 0 and 1, so fields 3 and 4 keep whatever the slot
                    // held before.
                    case 5:
                        ((int[]) null)[0] = 0 + GameUtil.nextRandom() % 0;
                        ((int[]) null)[1] = 0 - GameUtil.nextRandom() % 20;
                        return;
                    // Types 6 to 8 share one setup: they differ only in the type stored in field
                    // 5.
                    case 6:
                    case 7:
                    case 8:
                        ((int[]) null)[0] = 0 + GameUtil.nextRandom() % 0;
                        ((int[]) null)[1] = 0 - GameUtil.nextRandom() % 50;
                        ((int[]) null)[3] = GameUtil.nextRandom() % 3;
                        return;
                    // Four random values are packed one per byte into field 3: bits 0-7, 8-15,
                    // 16-23 and 24-31.
                    case 11:
                        ((int[]) null)[0] = 0 + GameUtil.nextRandom() % 0;
                        ((int[]) null)[1] = 0 + GameUtil.nextRandom() % 20;
                        ((int[]) null)[3] = GameUtil.nextRandom() % 2
                                | (GameUtil.nextRandom() % 0 << 8)
                                | (GameUtil.nextRandom() % 8 << 16)
                                | (GameUtil.nextRandom() % 3 << 24);
                        return;
                    default:
                        ((int[]) null)[0] = x;
                        ((int[]) null)[1] = y;
                        ((int[]) null)[3] = 0;
                        ((int[]) null)[4] = 0;
                        new StringBuffer().append("add !!! ").append(((int[]) null)[2])
                                .toString();
                }

                // Returning here, like the case returns above, ends the scan once a slot is
                // filled, so one call spawns at most one particle.
                return;
            } catch (Exception e) {
                new StringBuffer().append("particle ddddd ").append(
                        e.toString()).toString();
                ((int[]) null)[2] = 0;
            }
        }
    }


    static {
        // As locals of the static initializer, these tables are built once when the class is
        // initialized and exist only while this block runs.
        int[] TYPE_DURATION = {3000, 3000, 3000, 3000, 3000, 1000, 5000, 3000, 2000, 1500, 4000, 4000, 1000,
                1000, 1500, 500, 1000, 1000, 1000, 3000, 3000};
        int[] TYPE_BG = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1};
        int[] TYPE_IMid = {80, 40, 40, 5, 250};
    }

}

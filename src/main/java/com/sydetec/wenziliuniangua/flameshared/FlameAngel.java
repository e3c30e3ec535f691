/*
 * Chooses which figure kind to show from an enabled flag, an angel-left flag and our side.
 */
package com.sydetec.wenziliuniangua.flameshared;

public final class FlameAngel {
    public static final int NONE = 0;
    public static final int WHITE = 1;
    public static final int BLACK = 2;

    private FlameAngel() {
    }

    /**
     * Side 1 gives white only when angelLeft is set, side -1 always gives black, and any other
     * side gives none.
     */
    public static int of(boolean enabled, boolean angelLeft, int ourSide) {
        if (!enabled) {
            return NONE;
        }
        if (ourSide == 1) {
            return angelLeft ? WHITE : BLACK;
        }
        if (ourSide == -1) {
            return BLACK;
        }
        return NONE;
    }
}

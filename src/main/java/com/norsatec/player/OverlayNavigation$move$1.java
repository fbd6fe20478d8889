package com.norsatec.player;

import H1.i;

final class OverlayNavigation$move$1 extends i implements G1.l_2 {
    public final int currentIndex;

    public OverlayNavigation$move$1(int currentIndex) {
        super(1);
        this.currentIndex = currentIndex;
    }

    @Override
    public final Object invoke(Object index) {
        // This excludes the origin itself, so it never counts as its own neighbor.
        return ((Number) index).intValue() != this.currentIndex;
    }
}

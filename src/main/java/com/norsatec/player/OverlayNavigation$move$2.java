package com.norsatec.player;

import H1.i;

import java.util.List;

final class OverlayNavigation$move$2 extends i implements G1.l_2 {
    public final List<OverlayNavigation.Point> points;

    public OverlayNavigation$move$2(List<OverlayNavigation.Point> points) {
        super(1);
        this.points = points;
    }

    @Override
    public final Object invoke(Object index) {
        int position = ((Number) index).intValue();
        // Each index is paired with its point. An index outside points throws
        // IndexOutOfBoundsException.
        return new v1.c_2(Integer.valueOf(position), this.points.get(position));
    }
}

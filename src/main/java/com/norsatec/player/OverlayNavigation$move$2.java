package com.norsatec.player;

import kotlin.jvm.internal.Lambda;

import java.util.List;

final class OverlayNavigation$move$2 extends Lambda implements kotlin.jvm.functions.Function1 {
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
        return new kotlin.Pair(Integer.valueOf(position), this.points.get(position));
    }
}

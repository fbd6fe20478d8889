/*
 * Maps a list index to a Kotlin Pair of that index and the point stored at it, so later sequence
 * steps can test the point and still return the index.
 */
package com.norsatec.player;

import kotlin.jvm.internal.Lambda;

import java.util.List;

final class IndexPointPairer extends Lambda implements kotlin.jvm.functions.Function1 {
    public final List<OverlayNavigation.Point> points;

    public IndexPointPairer(List<OverlayNavigation.Point> points) {
        super(1);
        this.points = points;
    }

    @Override
    public final Object invoke(Object index) {
        int position = ((Number) index).intValue();
        return new kotlin.Pair(position, this.points.get(position));
    }
}

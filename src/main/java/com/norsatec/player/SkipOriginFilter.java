/*
 * Sequence predicate that passes every index except currentIndex, so a focus move never picks the
 * point it starts from.
 */
package com.norsatec.player;

import kotlin.jvm.internal.Lambda;

final class SkipOriginFilter extends Lambda implements kotlin.jvm.functions.Function1 {
    public final int currentIndex;

    public SkipOriginFilter(int currentIndex) {
        super(1);
        this.currentIndex = currentIndex;
    }

    @Override
    public final Object invoke(Object index) {
        return ((Number) index).intValue() != this.currentIndex;
    }
}

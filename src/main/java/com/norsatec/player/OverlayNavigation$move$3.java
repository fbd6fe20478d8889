package com.norsatec.player;

import kotlin.jvm.internal.Lambda;

import kotlin.NoWhenBranchMatchedException;

final class OverlayNavigation$move$3 extends Lambda implements kotlin.jvm.functions.Function1 {
    public final OverlayNavigation.Direction direction;
    public final OverlayNavigation.Point origin;

    public OverlayNavigation$move$3(OverlayNavigation.Direction direction, OverlayNavigation.Point origin) {
        super(1);
        this.direction = direction;
        this.origin = origin;
    }

    // Keeps only candidates that lie on the requested side of the origin.
    @Override
    public final Object invoke(Object entry) {
        kotlin.Pair pair = (kotlin.Pair) entry;
        OverlayNavigation.Point candidate = (OverlayNavigation.Point) pair.getSecond();
        // The ordinals follow the Direction order: LEFT, RIGHT, UP, DOWN. All comparisons are
        // strict, so a candidate level with the origin on the moving axis is dropped.
        int ordinal = this.direction.ordinal();
        if (ordinal == 0) {
            return candidate.x < this.origin.x;
        }
        if (ordinal == 1) {
            return candidate.x > this.origin.x;
        }
        if (ordinal == 2) {
            return candidate.y < this.origin.y;
        }
        if (ordinal == 3) {
            return candidate.y > this.origin.y;
        }
        // This line is reached only if Direction gains a constant beyond the four handled above.
        throw new NoWhenBranchMatchedException();
    }
}

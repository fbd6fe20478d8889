package com.norsatec.player;

import kotlin.jvm.internal.Lambda;

import kotlin.NoWhenBranchMatchedException;

final class DirectionSideFilter extends Lambda implements kotlin.jvm.functions.Function1 {
    public final OverlayNavigation.Direction direction;
    public final OverlayNavigation.Point origin;

    public DirectionSideFilter(OverlayNavigation.Direction direction, OverlayNavigation.Point origin) {
        super(1);
        this.direction = direction;
        this.origin = origin;
    }

    // Keeps only candidates that lie on the requested side of the origin.
    @Override
    public final Object invoke(Object entry) {
        kotlin.Pair pair = (kotlin.Pair) entry;
        OverlayNavigation.Point candidate = (OverlayNavigation.Point) pair.getSecond();
        // All comparisons are strict, so a candidate level with the origin on the moving axis is dropped.
        if (this.direction == OverlayNavigation.Direction.LEFT) {
            return candidate.x < this.origin.x;
        }
        if (this.direction == OverlayNavigation.Direction.RIGHT) {
            return candidate.x > this.origin.x;
        }
        if (this.direction == OverlayNavigation.Direction.UP) {
            return candidate.y < this.origin.y;
        }
        if (this.direction == OverlayNavigation.Direction.DOWN) {
            return candidate.y > this.origin.y;
        }
        // This line is reached only if Direction gains a constant beyond the four handled above.
        throw new NoWhenBranchMatchedException();
    }
}

package com.norsatec.player;

import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/*
 * Point and direction types used to move focus between overlay targets.
 */
public final class OverlayNavigation {
    public static final class Point {
        public final double x;
        public final double y;

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Double.compare makes NaN equal to itself and tells 0.0 apart from -0.0. hashCode follows
         * the same rule.
         */
        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Point)) {
                return false;
            }
            Point point = (Point) obj;
            return Double.compare(this.x, point.x) == 0 && Double.compare(this.y, point.y) == 0;
        }

        @Override
        public final int hashCode() {
            return Double.hashCode(this.y) + (Double.hashCode(this.x) * 31);
        }

        @Override
        public final String toString() {
            return "Point(x=" + this.x + ", y=" + this.y + ")";
        }
    }

    public enum Direction {
        LEFT,
        RIGHT,
        UP,
        DOWN
    }

    /**
     * Returns the position in points of the nearest target on the requested side of
     * points[currentIndex], or null when there is none. The score is the distance along the
     * direction, plus twice the sideways offset, plus 1% of the straight-line distance; the first
     * lowest score wins. ExoPlayerBridge.moveFocusedSlot inlines the same pipeline.
     */
    public static Integer move(Direction direction, int currentIndex, List<Point> points) {
        Point origin = points.get(currentIndex);
        Sequence candidates = SequencesKt.filter(
                SequencesKt.map(
                        SequencesKt.filter(
                                CollectionsKt.asSequence(CollectionsKt.getIndices(points)),
                                new SkipOriginFilter(currentIndex)
                        ),
                        new IndexPointPairer(points)
                ),
                new DirectionSideFilter(direction, origin)
        );
        Pair best = null;
        double bestScore = 0.0d;
        Iterator iterator = candidates.iterator();
        while (iterator.hasNext()) {
            Pair entry = (Pair) iterator.next();
            Point candidate = (Point) entry.getSecond();
            boolean horizontal = direction == Direction.LEFT || direction == Direction.RIGHT;
            double primary = horizontal ? Math.abs(candidate.x - origin.x) : Math.abs(candidate.y - origin.y);
            double secondary = horizontal ? Math.abs(candidate.y - origin.y) : Math.abs(candidate.x - origin.x);
            double score = Math.hypot(candidate.x - origin.x, candidate.y - origin.y) * 0.01d + (secondary * 2.0d + primary);
            if (best == null || score < bestScore) {
                best = entry;
                bestScore = score;
            }
        }
        return best == null ? null : (Integer) best.getFirst();
    }
}

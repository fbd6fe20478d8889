package com.norsatec.player;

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

    /**
     * The filtering in OverlayNavigation$move$3 switches on ordinal, so reordering these constants
     * changes which side each direction keeps.
     */
    public enum Direction {
        LEFT,
        RIGHT,
        UP,
        DOWN
    }

}

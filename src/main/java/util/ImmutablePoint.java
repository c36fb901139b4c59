package util;

/**
 * A point with float coordinates. Points are equal when their coordinates are equal, so they can
 * serve as keys in hash tables.
 */
public record ImmutablePoint(float x, float y) {

    /**
     * @return the Euclidean distance between this point and the argument point
     */
    public double distanceTo(ImmutablePoint other) {
        return Math.hypot(x - other.x, y - other.y);
    }
}

package factory.model;

/**
 * The kinds of widget that the conveyor carries: the press squashes green blobs, the paint gun
 * paints blue marbles, and golden eggs pass untouched.
 */
public enum Widget {
    GREEN_BLOB, BLUE_MARBLE, GOLDEN_EGG
}

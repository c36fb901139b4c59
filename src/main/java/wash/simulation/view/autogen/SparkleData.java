package wash.simulation.view.autogen;

import util.ImmutablePoint;

/**
 * Points on the clothes images (224×224, wash/shirt.png and wash/socks.png), each at least 6 px
 * inside the opaque shape and spread out over it.
 */
public class SparkleData {
    public static final ImmutablePoint[] SHIRT_SPARKLE_POINTS = {
        new ImmutablePoint(154, 102), new ImmutablePoint(24, 82), new ImmutablePoint(74, 188),
        new ImmutablePoint(158, 186), new ImmutablePoint(96, 48), new ImmutablePoint(84, 118),
        new ImmutablePoint(156, 44), new ImmutablePoint(126, 146), new ImmutablePoint(198, 82),
        new ImmutablePoint(114, 88), new ImmutablePoint(54, 52), new ImmutablePoint(116, 188),
    };
    public static final ImmutablePoint[] SOCKS_SPARKLE_POINTS = {
        new ImmutablePoint(128, 158), new ImmutablePoint(28, 22), new ImmutablePoint(28, 128),
        new ImmutablePoint(146, 68), new ImmutablePoint(188, 178), new ImmutablePoint(58, 74),
        new ImmutablePoint(84, 124), new ImmutablePoint(150, 116), new ImmutablePoint(150, 192),
        new ImmutablePoint(118, 94), new ImmutablePoint(26, 92), new ImmutablePoint(26, 56),
    };
}

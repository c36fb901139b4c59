package train.view;

import java.awt.Color;

import train.model.TrackSegment;

import util.ImmutablePoint;

/**
 * A track segment drawn in the simulator view.
 */
public class ViewSegment extends DrawableLocation implements TrackSegment {
    /** The color of the segment while it is unoccupied. */
    public static final Color IDLE_COLOR = new Color(0xDCDCDC);

    /**
     * Constructs a segment for the argument coordinates with the unoccupied
     * color.
     */
    public ViewSegment(ImmutablePoint loc) {
        // Every segment starts in the idle color.
        super(loc, IDLE_COLOR);
    }

    /**
     * Enters the segment for the current thread's route.
     */
    public void enter() throws InterruptedException {
        // Uses the route bound by this thread's last ViewRoute.next() call; it is null if the
        // thread never called it.
        enterForRoute(ViewRoute.forCurrentThread());
    }

    /**
     * Exits the segment for the current thread's route.
     */
    public void exit() {
        exitForRoute(ViewRoute.forCurrentThread());
    }
}

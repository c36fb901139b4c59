package train.view;

import java.awt.Color;

import train.model.HashableLocation;
import train.model.ThreadOwnedRoute;
import train.model.TrackSegment;

import util.ImmutablePoint;
import util.Logging;
import util.ThreadUtil;

/**
 * Black crossing point shared by routes; each route reaches it through a proxy that acts as one of
 * its track segments.
 */
public class ViewIntersection extends DrawableLocation {
    /**
     * Delay in milliseconds applied in a proxy's <code>exit()</code> to expose
     * potential race conditions.
     */
    private static final long RACE_CONDITION_DELAY = 1;

    public ViewIntersection(ImmutablePoint loc) {
        super(loc, Color.BLACK);
    }

    /**
     * Creates a <code>TrackSegment</code> proxy at our location. Its
     * <code>enter()</code> checks that we're unoccupied before entering for the
     * current thread's route; its <code>exit()</code> delays when the owner
     * thread was interrupted and the predecessor segment is owned, to expose
     * potential race conditions.
     */
    public TrackSegment createProxy(TrackSegment predecessor) {
        // Located at the intersection's point, so it draws and hashes as that location.
        class Proxy extends HashableLocation implements TrackSegment {
            Proxy() {
                super(ViewIntersection.this.point());
            }

            /**
             * Delegates ownership to the intersection.
             */
            @Override
            public ThreadOwnedRoute owner() {
                return ViewIntersection.this.owner();
            }

            @Override
            public void enter() throws InterruptedException {
                // Checked against the intersection's current owner before this thread's route
                // enters.
                ViewIntersection.this.checkUnoccupied(owner());
                ViewIntersection.this.enterForRoute(ViewRoute.forCurrentThread());
            }

            @Override
            public void exit() {
                // The delay applies only when the owner thread was interrupted and the predecessor
                // still has an owner; the interruption stays pending rather than being lost.
                if (ViewIntersection.ownerThreadWasInterrupted()) {
                    ThreadOwnedRoute route = predecessor.owner();
                    if (route != null) {
                        Logging.log("delaying to expose potential race condition for %s", route.ownerThread());
                        ThreadUtil.sleepPostponingInterruption(RACE_CONDITION_DELAY);
                    }
                }
                // Runs after any delay, so the intersection stays held for the whole delay.
                ViewIntersection.this.exitForRoute(ViewRoute.forCurrentThread());
            }
        }
        return new Proxy();
    }
}

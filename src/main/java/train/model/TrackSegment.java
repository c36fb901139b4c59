package train.model;

import util.ImmutablePoint;

/**
 * Defines the core services of segments going beyond simple ownership for
 * getting a segment to work properly in the system.
 * 
 */
public interface TrackSegment extends Segment {

    /**
     * Beyond Segment, a track segment exposes its point and its owning route.
     */
    ImmutablePoint point();

    ThreadOwnedRoute owner();
}

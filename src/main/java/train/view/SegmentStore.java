/*
 * Registers the segments of each loaded route by point, and turns a point shared by two routes
 * into an intersection. The intersection's proxies then replace the segment in each route's
 * sequence. Loading a route fills a copy-on-write segment list and indexes every entry. It then
 * publishes an immutable snapshot of drawable locations, which readers iterate without locking.
 * Visible bounds only grow, and listeners are notified when they do.
 */
package train.view;

import java.awt.Rectangle;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import train.model.TrackSegment;

import util.ImmutablePoint;
import util.Observable;

public class SegmentStore extends Observable {
    /**
     * Holds the first entry registered at each point; putIfAbsent never overwrites it on a later
     * collision.
     */
    private final Map<ImmutablePoint, RouteSequence.Entry> map = new HashMap<>();
    private final Collection<DrawableLocation> locations = new HashSet<>();
    private Iterable<DrawableLocation> published = locations;
    private Rectangle visibleBounds = null;

    public class RouteSequence implements Iterable<TrackSegment> {
        public final int length;
        private final List<TrackSegment> segments;

        private class Entry {
            final ViewSegment seg;
            final int index;

            Entry(ViewSegment seg, int index) {
                this.seg = seg;
                this.index = index;
            }

            TrackSegment predecessor() {
                // floorMod wraps index 0 to length - 1, so the first segment's predecessor is the
                // last one and the route is treated as a loop.
                return segments.get(Math.floorMod(index - 1, length));
            }

            void replaceSegment(TrackSegment segment) {
                segments.set(index, segment);
            }
        }

        private RouteSequence(ViewSegment[] segments) {
            // Copy-on-write lets readers iterate while later loads replace entries with
            // intersection proxies.
            this.segments = new CopyOnWriteArrayList<>(segments);
            // length must be set before the loop, because predecessor() uses it inside
            // putIfAbsent.
            length = segments.length;
            for (int i = 0; i < segments.length; ++i)
                putIfAbsent(new Entry(segments[i], i));
            publishSegments();
        }

        @Override public Iterator<TrackSegment> iterator() { return segments.iterator(); }
        public TrackSegment elementAt(int i) { return segments.get(i); }
    }

    public synchronized ViewSegment getExistingSegmentAt(ImmutablePoint point) {
        // Throws NullPointerException when nothing is registered at the point. It returns the
        // first-registered segment, not an intersection.
        return map.get(point).seg;
    }

    private synchronized void putIfAbsent(RouteSequence.Entry entry) {
        ImmutablePoint point = entry.seg.point();
        RouteSequence.Entry existing = map.putIfAbsent(point, entry);

        if (existing == null)
            locations.add(entry.seg);
        else {
            ViewIntersection intersection = new ViewIntersection(point);
            locations.remove(existing.seg);
            locations.add(intersection);
            // Each colliding entry is given a proxy built from the other route's predecessor
            // segment.
            existing.replaceSegment(intersection.createProxy(entry.predecessor()));
            entry.replaceSegment(intersection.createProxy(existing.predecessor()));
        }
    }

    private synchronized void publishSegments() { published = List.copyOf(locations); }

    public synchronized RouteSequence loadRoute(ViewSegment[] segments) {
        return new RouteSequence(segments);
    }

    /**
     * Example: a stored (0,0,100,100) and a new (50,50,100,100) union to (0,0,150,150) and return
     * true. A rectangle already contained returns false without notifying.
     */
    public boolean makeRoutesVisible(Rectangle visibleBounds) {
        synchronized (this) {
            if (this.visibleBounds == null)
                this.visibleBounds = visibleBounds;
            else if (this.visibleBounds.contains(visibleBounds))
                return false;
            else
                this.visibleBounds = this.visibleBounds.union(visibleBounds);
        }
        // Listeners run outside the lock.
        runStateChangeListeners();
        return true;
    }

    public synchronized Iterable<DrawableLocation> locations() {
        // published is read on each iterator() call, so every iteration sees the snapshot that was
        // latest at that moment.
        return () -> published.iterator();   // Avoid locking when iterating
    }

    public synchronized Rectangle bounds() { return visibleBounds; }
}

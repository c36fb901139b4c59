package factory.control;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Tracks the regions of the belt that receive paint while the painter is
 * active with no item under it, and moves them along with the belt until
 * they leave the conveyor.
 */
public class Splatter implements Iterable<Splatter.Region> {

    /**
     * start is the downstream edge of a region, and the region extends length units upstream from
     * it.
     */
    public static class Region {

        private volatile double start;
        private volatile double length = 0;


        private Region(double s) {this.start = s;}

        public final double start() { return start; }

        public final double length() { return length; }

    }

    private Region current = null;
    private final Queue<Region> regions = new ConcurrentLinkedQueue<>();

    /**
     * Opens a region only if none is open, so repeated calls while the painter sprays the bare
     * belt extend one region.
     */
    public void add() {
        if (current == null) {
            current = new Region(Simulation.PAINTER_POSITION);
            regions.add(current);
        }
    }

    /**
     * The open region grows by d while its start also moves by d, so its trailing edge stays at
     * the painter. The region closes once the painter stops or an item is under it. A region is
     * removed only after its trailing edge passes the conveyor end.
     */
    public void advance(ToolControl painter, double d) {
        if (current != null) {
            if (painter.active && painter.currentItem == null) {
                current.length += d;
            } else {
                current = null;
            }
        }
        var i = regions.iterator();
        while (i.hasNext()) {
            var x = i.next();
            x.start += d;
            if (x.start - x.length >= Simulation.CONVEYOR_LENGTH) {
                i.remove();
            }
        }
    }

    @Override
    public Iterator<Region> iterator() {
        return regions.iterator();
    }

}

package factory.control;

import java.awt.Graphics2D;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

/**
 * Small fragments (such as paint drops) flying about the factory. They fall under gravity and
 * vanish when they reach the belt or leave the factory.
 */
public class Debris implements Iterable<Debris.Fragment> {

    private static final double GRAVITY = 1000;

    /**
     * A flying fragment, with its position and velocity in factory units (per second).
     */
    public static abstract class Fragment {

        protected double x, y, vx, vy;
        private final double ax, ay;

        /**
         * Creates a fragment at (x, y) moving at (vx, vy), with an acceleration (ax, ay) added to
         * gravity.
         */
        protected Fragment(double x, double y, double vx, double vy, double ax, double ay) {
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.ax = ax;
            this.ay = ay;
        }

        /**
         * Draws the fragment in factory coordinates.
         */
        public abstract void draw(Graphics2D g);
    }

    private final Supplier<? extends Fragment> source;
    private final Queue<Fragment> fragments = new ConcurrentLinkedQueue<>();

    Debris(Supplier<? extends Fragment> source) {
        this.source = source;
    }

    void spawn() {
        fragments.add(source.get());
    }

    void disperse(double dt) {
        for (var i = fragments.iterator(); i.hasNext(); ) {
            var f = i.next();
            f.vx += f.ax * dt;
            f.vy += (f.ay + GRAVITY) * dt;
            f.x += f.vx * dt;
            f.y += f.vy * dt;
            if (f.y > Simulation.BELT_TOP || f.x < 0 || f.x > Simulation.CONVEYOR_LENGTH) {
                i.remove();
            }
        }
    }

    @Override
    public Iterator<Fragment> iterator() {
        return fragments.iterator();
    }
}

package factory.control;

import java.util.concurrent.ThreadLocalRandom;

/**
 * The paint gun. Once started, it sprays paint for a fixed time: onto the item under it, or onto
 * the bare belt if there is none, and then completes its cycle.
 */
public class PaintControl extends ToolControl {

    /** The spray time of one cycle, in simulated seconds; a still item is fully painted in it. */
    private static final double CYCLE_TIME = 0.5;
    private static final double DROPS_PER_SECOND = 60;

    private double t = 0;
    private boolean splattered = false;

    PaintControl(Simulation<?> sim) {
        super(sim, Simulation.PAINTER_POSITION);
    }

    void paint(double dt, Debris debris, Splatter splatter) {
        if (active) {
            t += dt;
            var item = currentItem;
            if (item != null) {
                item.paintRatio = Math.min(1, item.paintRatio + dt / CYCLE_TIME);
            } else {
                if (!splattered) {
                    sim.errorDetected();
                    splattered = true;
                }
                splatter.add();
            }
            if (ThreadLocalRandom.current().nextDouble() < dt * DROPS_PER_SECOND) {
                debris.spawn();
            }
            if (t >= CYCLE_TIME) {
                t = 0;
                splattered = false;
                cycleCompleted();
            }
        }
    }
}

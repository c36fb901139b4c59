package factory.control;

/**
 * The press. Once started, it moves down onto the item under it and up again, compressing the
 * item on the way, and then completes its cycle.
 */
public class PressControl extends ToolControl {

    /** The time of one down-and-up cycle, in simulated seconds. */
    private static final double CYCLE_TIME = 0.5;

    private double t = 0;
    private volatile double extent = 0;

    PressControl(Simulation<?> sim) {
        super(sim, Simulation.PRESS_POSITION);
    }

    /**
     * Returns how far the press head is lowered, from 0 (up) to 1 (fully down).
     */
    public double extent() {
        return extent;
    }

    void press(double dt, Debris debris) {
        if (active) {
            t = Math.min(t + dt, CYCLE_TIME);
            // down, a short hold at the bottom, and up again
            extent = Math.min(1, 1.25 * Math.sin(Math.PI * t / CYCLE_TIME));
            var item = currentItem;
            if (item != null) {
                boolean intact = !item.isSmashed();
                item.cutRatio = Math.max(item.cutRatio, extent);
                if (intact && item.isSmashed()) {
                    sim.errorDetected();
                }
            }
            if (t >= CYCLE_TIME) {
                t = 0;
                extent = 0;
                cycleCompleted();
            }
        }
    }
}

/*
 * Keeps the latest belt speed and a time-stamped history of accelerations, timed by the
 * simulation's elapsed time. setSpeed appends a sample and drops samples older than one second,
 * and getAcceleration averages the samples in a 0.25-second window ending lag seconds ago. A
 * concurrent queue and a volatile speed let other threads read while the simulation writes.
 */
package factory.control;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DynamicState {

    private static final double SAMPLE_MAX_AGE            = 1.00;
    private static final double ACCELERATION_AVERAGE_PERIOD = 0.25;

    private static record Sample(double timestamp, double acc) {}

    private final Queue<Sample> accelerations = new ConcurrentLinkedQueue<>();

    private final Simulation<?> sim;

    private volatile double lastSpeed;

    public DynamicState(Simulation<?> sim) {
        this.sim = sim;
    }

    public void setSpeed(double newSpeed, double newAcceleration) {

        double t = sim.getElapsedTime();
        accelerations.add(new Sample(t, newAcceleration));

        //drop the samples older than SAMPLE_MAX_AGE
        double low = t - SAMPLE_MAX_AGE;
        // Only the head is checked, so pruning stops at the first recent enough sample; this
        // relies on samples being added in time order.
        for (var x = accelerations.peek(); x != null && x.timestamp < low; x = accelerations.peek()) {
            accelerations.poll();
        }

        this.lastSpeed = newSpeed;

    }

    public double getCurrentAcceleration() {
        return getAcceleration(0);
    }

    public double getCurrentSpeed() {
        return lastSpeed;
    }

    /**
     * At time 2.0 with lag 0.1 the window is (1.65, 1.9]; with no samples in it the result is 0.
     */
    public double getAcceleration(double lag) {
        double end   = sim.getElapsedTime() - lag;
        double start = end - ACCELERATION_AVERAGE_PERIOD;

        double s = 0;
        int n = 0;
        for (var x : accelerations) {
            if (x.timestamp() > start && x.timestamp() <= end) {
                s += x.acc();
                n += 1;
            }
        }
        return (n == 0) ? 0 : s / n;
    }

}

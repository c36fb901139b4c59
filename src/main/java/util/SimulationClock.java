package util;

/**
 * The clock of a simulation, running at a rate relative to real time that the user may change
 * while it runs. A rate of 0 pauses the simulation; an infinite rate ends delays at once.
 */
public class SimulationClock extends Observable {
    private final Object lock = new Object();
    private volatile double rate = 1;

    /** Returns the current rate: simulated time per real time. */
    public double getRate() {
        return rate;
    }

    /** Sets the rate; delays in progress follow the new rate from now on. */
    public void setRate(double rate) {
        synchronized (lock) {
            this.rate = rate;
            lock.notifyAll();
        }
        runStateChangeListeners();
    }

    /** Brings a faster than real-time simulation back to real time, so the user can see what happened. */
    public void significantEventDetected() {
        if (rate > 1) {
            setRate(1);
        }
    }

    /** Waits until the given simulated time has passed. */
    public void delayInterruptibly(long simMillis) throws InterruptedException {
        await(simMillis);
    }

    /**
     * Waits until (at least) the given simulated time has passed, and returns the simulated
     * time that did pass. An interruption ends the delay early, with the thread's interrupt
     * flag set.
     */
    public double delay(long simMillis) {
        try {
            return await(simMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
    }

    private double await(long simMillis) throws InterruptedException {
        double passed = 0;
        synchronized (lock) {
            long t = System.nanoTime();
            while (passed < simMillis) {
                double r = rate;
                if (r == Double.POSITIVE_INFINITY) {
                    return simMillis;
                }
                if (r > 0) {
                    lock.wait(Math.max(1, (long) Math.ceil((simMillis - passed) / r)));
                } else {
                    lock.wait();
                }
                long now = System.nanoTime();
                passed += (now - t) * 1e-6 * r;
                t = now;
            }
        }
        return passed;
    }
}

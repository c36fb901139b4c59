/*
 * Checks SimulationClock: delay(ms) waits the simulated time divided by the rate in real time and
 * returns the simulated time that passed, and a delay already running follows a change of rate. An
 * interrupt pending before delayInterruptibly makes it throw InterruptedException at once, and
 * significantEventDetected brings a rate above 1 down to 1 while leaving a slower rate as it is.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class SimulationClockTest {
    @Test
    void delaysScaleWithTheRate() {
        SimulationClock clock = new SimulationClock();
        clock.setRate(4);
        long start = System.nanoTime();
        double passed = clock.delay(400);
        long realMillis = (System.nanoTime() - start) / 1_000_000;
        // 400 simulated ms at rate 4 is 100 real ms; the bounds allow 95 to 300.
        assertTrue(realMillis >= 95 && realMillis < 300, "400 ms at rate 4 took " + realMillis + " ms");
        assertTrue(passed >= 400 && passed < 1200, "simulated time passed: " + passed);

        clock.setRate(Double.POSITIVE_INFINITY);
        // At infinite rate the full delay passes at once and is returned as given.
        assertEquals(1_000_000, clock.delay(1_000_000));
    }

    @Test
    void runningDelayFollowsRateChange() throws InterruptedException {
        SimulationClock clock = new SimulationClock();
        // At rate 0 a delay makes no progress until the rate changes.
        clock.setRate(0);
        AtomicLong realMillis = new AtomicLong(-1);
        Thread delayer = new Thread(() -> {
            long start = System.nanoTime();
            clock.delay(60_000);
            realMillis.set((System.nanoTime() - start) / 1_000_000);
        });
        delayer.start();
        Thread.sleep(100);
        // Raising the rate must end the delay already in progress, within the 2 s join.
        clock.setRate(Double.POSITIVE_INFINITY);
        delayer.join(2000);
        assertTrue(realMillis.get() >= 0 && realMillis.get() < 2000, "delay did not follow the rate change");
    }

    @Test
    void interruptEndsDelayAtOnce() {
        SimulationClock clock = new SimulationClock();
        // The interrupt flag is set before the call, so delayInterruptibly must throw rather than
        // wait 10 s.
        Thread.currentThread().interrupt();
        long start = System.nanoTime();
        assertThrows(InterruptedException.class, () -> clock.delayInterruptibly(10_000));
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
    }

    @Test
    void significantEventBringsFastSimulationBackToRealTime() {
        SimulationClock clock = new SimulationClock();
        clock.setRate(0.5);
        clock.significantEventDetected();
        // A rate below 1 is kept.
        assertEquals(0.5, clock.getRate());
        clock.setRate(8);
        clock.significantEventDetected();
        // A rate of 8 is brought back to real time, 1.
        assertEquals(1, clock.getRate());
    }
}

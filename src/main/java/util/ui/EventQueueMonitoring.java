/*
 * Replaces the system event queue with one that measures the CPU time spent dispatching each event
 * on the event thread. Totals are kept in the anonymous queue's fields and logged with count,
 * average and maximum once more than a second has passed, then reset.
 */
package util.ui;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;

import util.Logging;
import util.ThreadUtil;

public class EventQueueMonitoring {

    private static final int REPORTING_PERIOD = 1000;   // in ms


    /** Instruments the EDT to profile its event processing. */
    public static void enable() {
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueue() {
            private double sum = 0;
            private double max = 0;
            private int n = 0;
            private long lastReportedTime = -1;

            @Override
            protected void dispatchEvent(AWTEvent event) {
                // Measured in a finally block, so events whose dispatch throws are still counted.
                long cp1 = ThreadUtil.getCurrentThreadCpuTime();
                try {
                    super.dispatchEvent(event);
                }
                finally {
                    long cp2 = ThreadUtil.getCurrentThreadCpuTime();
                    double dt = 1e-6 * (cp2 - cp1);
                    sum += dt;
                    max = Math.max(dt, max);
                    n++;
                    long now = System.currentTimeMillis();
                    // The first event only starts the reporting window; its time is still included
                    // in the totals.
                    if (lastReportedTime < 0) {
                        lastReportedTime = now;
                    }
                    else if (lastReportedTime + REPORTING_PERIOD < now) {
                        Logging.log("%d events in %d ms, average %.2f ms, max %.2f ms", n, now - lastReportedTime, sum / n, max);
                        lastReportedTime = now;
                        max = sum = n = 0;
                    }
                }
            }
        });
        Logging.log("EDT instrumentation enabled");
    }
}

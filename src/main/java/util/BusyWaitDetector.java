package util;

import java.awt.EventQueue;

/**
 * Tells whether the calling thread reads like a busy-wait loop: many reads in a row, over some
 * time, without the thread waiting (sleeping, parking or waiting on a monitor) in between.
 * Reads by the Swing event thread are never flagged.
 */
public class BusyWaitDetector {
    private static final int MIN_READS = 1000;
    private static final long MIN_NANOS = 100_000_000L;

    /**
     * The reads a thread has made since it last waited.
     */
    private static class ReadRun {
        final boolean eventThread = EventQueue.isDispatchThread();
        long waitCount;
        long reads;
        long startNanos;
    }

    private final ThreadLocal<ReadRun> runs = ThreadLocal.withInitial(ReadRun::new);

    /**
     * Counts a read by the calling thread.
     * @return true if the thread has read at least 1000 times over at least 100 ms without
     *         waiting in between
     */
    public boolean check() {
        ReadRun run = runs.get();
        if (run.eventThread) {
            return false;
        }
        long waitCount = ThreadUtil.getCurrentThreadWaitCount();
        long now = System.nanoTime();
        if (run.reads == 0 || waitCount != run.waitCount) {
            run.waitCount = waitCount;
            run.reads = 0;
            run.startNanos = now;
        }
        run.reads++;
        return run.reads >= MIN_READS && now - run.startNanos >= MIN_NANOS;
    }
}

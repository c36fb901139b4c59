package util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public class ThreadUtil {

    public interface InterruptibleAction {
        void run() throws InterruptedException;
    }

    public interface InterruptibleDoubleSupplier {
        double get() throws InterruptedException;
    }

    /**
     * Sleeps the argument timeout, restoring an interrupt that occurs during the
     * sleep.
     */
    public static void sleepPostponingInterruption(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so a later blocking call still sees it; the sleep may
            // end early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs the argument interruptible action, treating interruption as an error.
     */
    public static void expectNoInterruption(InterruptibleAction action) {
        try {
            action.run();
        } catch (InterruptedException e) {
            // An Error is thrown so that catch (Exception) handlers do not swallow it.
            throw new Error("unexpected interruption", e);
        }
    }

    /**
     * Runs the argument interruptible double supplier, treating interruption as
     * an error.
     */
    public static double expectNoInterruption(InterruptibleDoubleSupplier supplier) {
        try {
            return supplier.get();
        } catch (InterruptedException e) {
            throw new Error("unexpected interruption", e);
        }
    }

    /**
     * Starts a thread with the argument name that runs the argument action,
     * treating interruption as an error.
     */
    public static void startThreadExpectingNoInterruption(InterruptibleAction action, String name) {
        // Starts at once; an interruption ends that thread with an Error.
        new Thread(() -> expectNoInterruption(action::run), name).start();
    }

    /**
     * Sleeps the argument timeout in milliseconds, treating interruption as an
     * error.
     */
    public static void sleepUninterruptibly(long ms) {
        sleepUninterruptibly(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Sleeps the argument timeout in the argument units, treating interruption
     * as an error.
     */
    public static void sleepUninterruptibly(long timeout, TimeUnit unit) {
        expectNoInterruption(() -> unit.sleep(timeout));
    }

    // -------------------------------------------------------------------------
    // ThreadMXBean service methods.

    private final static ThreadMXBean threadSupervisor = ManagementFactory.getThreadMXBean();
    /**
     * Decides whether CPU-time readers return real CPU time or a fallback value.
     */
    private final static boolean measuringThreadTime;
    static {
        // Enable CPU time measurement if supported; otherwise, fall back to
        // wall-clock time.
        threadSupervisor.setThreadContentionMonitoringEnabled(/* enable */ false);
        boolean enabled = false;
        try {
            threadSupervisor.setThreadCpuTimeEnabled(/* enable */ true);
            enabled = true;
        } catch (Throwable ignored) {
            Logging.log("ThreadMXBean: thread CPU time instrumentation not supported");
        }
        measuringThreadTime = enabled;

        // Disable thread allocation tracking where the JVM's ThreadMXBean
        // supports it.
        try {
            // The com.sun.management extension may be absent; any failure here is ignored.
            if (threadSupervisor instanceof com.sun.management.ThreadMXBean) {
                ((com.sun.management.ThreadMXBean)ThreadUtil.threadSupervisor).setThreadAllocatedMemoryEnabled(false);
            }
        } catch (Throwable ignored) {
        }
    }

    public static ThreadInfo currentThreadInfo() {
        return threadSupervisor.getThreadInfo(Thread.currentThread().getId());
    }

    public static long getCurrentThreadCpuTime() {
        // The nanoTime fallback is meaningful only as a difference between two readings.
        return measuringThreadTime ? threadSupervisor.getCurrentThreadCpuTime() : System.nanoTime();
    }

    public static long getCurrentThreadWaitCount() {
        // The current thread is alive, so its ThreadInfo is present.
        return threadSupervisor.getThreadInfo(Thread.currentThread().getId()).getWaitedCount();
    }

    public static long getThreadWaitCount(long id) {
        ThreadInfo info = threadSupervisor.getThreadInfo(id);
        // A dead or unknown id yields null, reported as 0 waits.
        return info != null ? info.getWaitedCount() : 0;
    }

    public static long getThreadCpuTime(long id) {
        // Returns 0 when not measuring, unlike the current-thread version, which falls back to
        // nanoTime.
        return measuringThreadTime ? threadSupervisor.getThreadCpuTime(id) : 0;
    }

    /**
     * Identifies a method by source file name and method name, as found in
     * stack trace elements.
     */
    public static class CallSite {
        private final String fileName;
        private final String methodName;

        /**
         * Build the call site.
         * @param  fileName   The source file name the method is declared in,
         *                    as reported by a stack trace.
         * @param  methodName The method name, as reported by a stack trace.
         */
        public CallSite(String fileName, String methodName) {
            this.fileName = fileName;
            this.methodName = methodName;
        }
    }

    /**
     * Checks if the argument thread is sleeping, returning the sleeping frame
     * and its caller, or <code>null</code> otherwise.
     */
    public static StackTraceElement[] checkThreadSleeping(Thread thread, CallSite entryPoint) {
        // Only TIMED_WAITING threads are examined; the stack is read afterwards, so the state may
        // have changed in between.
        return thread.getState() == Thread.State.TIMED_WAITING ? checkThreadSleeping(thread.getStackTrace(), entryPoint) : null;
    }

    /**
     * Displays a message if the argument stack shows that the named thread
     * called <code>Thread.sleep()</code>.
     */
    public static boolean printErrorMessageIfThreadSleeping(StackTraceElement[] threadStack, String threadName) {
        // A null entry point restricts the check to direct Thread.sleep() calls.
        StackTraceElement[] sleepEntry = checkThreadSleeping(threadStack, null);
        if (sleepEntry != null) {
            System.err.println("** ERROR:\n"
                    + "\n"
                    + "   " + threadName + " thread called Thread.sleep().");
            // Index 1 is the caller of sleep; a non-null result always holds exactly two frames.
            printStackFrame(sleepEntry[1]);
            return true;
        }
        return false;
    }

    public static void printStackFrame(StackTraceElement frame) {
        // Frames with no file or with a negative line number (native or unknown) print nothing.
        if (frame.getFileName() != null && frame.getLineNumber() >= 0) {
            System.err.printf("   (%s:%d)\n",
                    frame.getFileName(), frame.getLineNumber());
        }
    }

    private static StackTraceElement[] checkThreadSleeping(StackTraceElement[] threadStack, CallSite entryPoint) {
        // Scans from the outermost caller inward, so a ThreadUtil or SimulationClock frame outside
        // the sleep frame suppresses the report.
        for (int f = threadStack.length - 1; f >= 0; --f) {
            StackTraceElement frame = threadStack[f];

            // Sleeps made through ThreadUtil or SimulationClock are not reported.
            if (ThreadUtil.class.getTypeName().equals(frame.getClassName())) {
                return null;
            }
            if (SimulationClock.class.getTypeName().equals(frame.getClassName())) {
                return null;
            }
            if ("java.lang.Thread".equals(frame.getClassName()) &&
                    "sleep".equals(frame.getMethodName())) {
                // Needs a caller frame at f+1; a sleep in the outermost frame yields null.
                return f < threadStack.length - 1 ? Arrays.copyOfRange(threadStack, f, f + 2) : null;
            }

            // The argument call site is reported like Thread.sleep().
            if (entryPoint != null && entryPoint.methodName.equals(frame.getMethodName()) &&
                    entryPoint.fileName.equals(frame.getFileName())) {
                return f < threadStack.length - 1 ? Arrays.copyOfRange(threadStack, f, f + 2) : null;
            }
        }

        return null;
    }

    /**
     * Returns information about any thread among the argument ids that is in the
     * <code>State.BLOCKED</code> state on a lock owned by the argument thread id.
     */
    public static Optional<ThreadInfo> findBlockedThread(long[] tids, long lockOwnerId) {
        // Threads that have died produce null entries, which are dropped.
        return Stream.of(threadSupervisor.getThreadInfo(tids))
                .filter(Objects::nonNull)
                .filter(ti -> ti.getThreadState() == Thread.State.BLOCKED &&
                        ti.getLockOwnerId() == lockOwnerId)
                .findAny();
    }
}

package train.model;

import static java.lang.System.currentTimeMillis;
import static java.lang.Thread.sleep;
import static java.lang.Thread.State.BLOCKED;
import static util.ThreadUtil.findBlockedThread;
import static util.ThreadUtil.getThreadCpuTime;
import static util.ThreadUtil.getThreadWaitCount;
import static util.ThreadUtil.startThreadExpectingNoInterruption;

import java.awt.Color;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import train.model.autogen.RouteData;

import util.Observable;
import util.SimulationClock;

/**
 * Each route, driven by its own thread, is represented by an object of this
 * type, which is used for monitoring that thread.
 *
 */
public abstract class ThreadOwnedRoute extends Observable {

    public final Color color;

    /**
     * DELAY_LIMIT_MILLIS is the maximum age of the last progress accepted by allThreadsLive.
     * MONITOR_CHECK_DELAY is the wait before the one-time blocking check.
     */
    private static final long DELAY_LIMIT_MILLIS = 2_000, MONITOR_CHECK_DELAY = 1_000;
    /**
     * allThreadsLive stays false until this many routes have registered.
     */
    private static final int NBR_RESOURCES_TOTAL = RouteData.ROUTES.length;

    /**
     * Once set, it stays set: it suppresses further reports and keeps allThreadsLive false.
     */
    private static final AtomicBoolean excessiveLockingDetected = new AtomicBoolean(false);
    /**
     * Copy-on-write lets the supervision thread iterate while constructors on other threads add
     * routes.
     */
    private static final Collection<ThreadOwnedRoute> routes = new CopyOnWriteArrayList<>();

    protected static final int MAX_ROUTE_DELAY = 60;

    private static final String BLOCKING_MESSAGE = """
            ** ERROR:

               Your code calls Segment method enter() while holding the monitor lock.
               As enter() includes a delay (see lab instructions), this leads to other
               threads being locked out of the monitor for the duration of the delay.
               You can probably see that only one thread can run at a time, and this is why.""";

    static {
        // Samples each route's owner thread every MAX_ROUTE_DELAY ms.
        startThreadExpectingNoInterruption(() -> {
            long t0 = currentTimeMillis();
            while (true) {
                sleep(MAX_ROUTE_DELAY);
                long t = currentTimeMillis(), dt = t - t0;
                // Skips a sample when no ms elapsed, which avoids dividing by zero.
                if (dt > 0) {
                    for (ThreadOwnedRoute route : routes) {
                        Thread thread = route.ownerThread();
                        if (thread == null) {
                            continue;
                        }
                        long cpuTime = getThreadCpuTime(thread.getId());
                        long waitCount = getThreadWaitCount(thread.getId());
                        // The first sample for a route only sets the baseline.
                        if (route.accumulatedCpuTime >= 0) {
                            long gain = cpuTime - route.accumulatedCpuTime;
                            if (gain == 0 && waitCount != route.accumulatedWaitCount) {
                                // the thread has waited although no CPU time
                                // was reported, in which case we add one ns
                                gain++;
                            }
                            // load is CPU ms per wall ms; for example, 30 ms of CPU over a 60 ms
                            // period gives 0.5.
                            route.load = gain * 1e-6 / dt;
                            route.runStateChangeListeners();
                        }
                        route.accumulatedCpuTime = cpuTime;
                        route.accumulatedWaitCount = waitCount;
                    }
                }
                // t0 advances even when a sample was skipped.
                t0 = t;
            }
        }, "route-supervision-thread");
    }
    /**
     * The delay applied by the clock each time a segment is entered.
     */
    private final int trainDelay = ThreadLocalRandom.current().nextInt(32, 60);
    /**
     * The clock of the simulation.
     */
    private final SimulationClock clock;
    /**
     * The index of this route in the definitions array.
     */
    protected final int index;
    /**
     * An accumulator for CPU consumption.
     */
    private long accumulatedCpuTime = -1, accumulatedWaitCount = -1;
    /**
     * Last measured CPU consumption of the thread that owns this route,
     * normalized by the monitoring period.
     */
    private double load = 0;
    /**
     * Whether the thread of this route has failed.
     */
    private boolean failed = false;
    /**
     * Whether the thread of any route has failed.
     */
    private static boolean anyThreadFailed = false;
    /**
     * The time of the first monitor check, or -1 before it.
     *
     * @see #checkIfOtherThreadsBlockedByCurrent(String)
     */
    private long firstSegmentEnterTime = -1;
    /**
     * Whether the check for blocked threads has been done.
     *
     * @see #checkIfOtherThreadsBlockedByCurrent(String)
     */
    private boolean monitorCheckDone = false;
    /**
     * Set when the thread was interrupted during a segment delay.
     */
    private boolean interrupted = false;

    /**
     * The reference to the owner thread of this route.
     */
    private final AtomicReference<Thread> owner = new AtomicReference<>();
    /**
     * Long.MIN_VALUE counts as no progress, so allThreadsLive is false until markLive() has run
     * for this route.
     */
    private volatile long lastTimeOfProgress = Long.MIN_VALUE;

    /**
     * Constructor available to subclasses.
     */
    protected ThreadOwnedRoute(SimulationClock clock, int index) {
        this.clock = clock;
        this.index = index;
        color = RouteData.ROUTES[index].color();
        // Each instance registers itself for supervision and is never removed.
        routes.add(this);
    }

    public Thread ownerThread() {
        return owner.get();
    }

    /**
     * @param t the thread in question
     * @return whether the given thread is the main thread
     */
    public boolean isMainThread(Thread t) {
        // Thread id 1 counts as main even if the thread has been renamed.
        return t.getName().equals("main") || t.getId() == 1;
    }

    /**
     * ShuttleState checks this gate before each shuttle entry. It is true only once every ROUTES
     * entry is constructed, recently live, not failed, and no excessive locking has been seen.
     */
    public static boolean allThreadsLive(SimulationClock clock) {
        clock.getRate();
        long t = currentTimeMillis(); // because we need this NOT after reading the progress times!
        // note that the "allMatch" method stops at the first
        // route without recent progress
        return routes.stream().mapToLong(route -> route.lastTimeOfProgress).allMatch(progress -> progress > t - DELAY_LIMIT_MILLIS)
                && !anyThreadFailed && routes.size() >= NBR_RESOURCES_TOTAL && !excessiveLockingDetected.get();
    }

    public void setFailed() {
        // Static and never cleared, so one failed route keeps allThreadsLive false for good.
        anyThreadFailed = true;
        failed = true;
    }

    public boolean hasFailed() {
        return failed;
    }

    public double getThreadLoad() {
        return load;
    }

    /**
     * Delays the calling thread as it enters a segment, and checks whether it
     * blocks other route threads while doing so.
     * @throws InterruptedException if interrupted during the delay
     */
    public void enterSegment() throws InterruptedException {
        // The flag is sticky: after one interrupted delay, every later call throws.
        if (interrupted) {
            System.err.println("""
                    ** ERROR:

                       The thread was interrupted, but seems to have ignored the InterruptedException.
                       The thread continued to run and entered another segment anyway!

                    ** HINT:

                       You need to check two parts of your code.

                       1. Check the monitor method that calls wait(). It should not catch
                          InterruptedException, but instead pass it on (using "throws") to your
                          thread's main loop.

                       2. Check your thread's main loop. There should be one, single try..catch
                          enclosing the entire loop. This ensures that any InterruptedException
                          breaks the loop.
                    """);
            throw new IllegalStateException("apparently ignored InterruptException");
        }
        try {
            // trainDelay is between 32 and 59, drawn once per route.
            clock.delayInterruptibly(trainDelay);
        } catch (InterruptedException ex) {
            interrupted = true;
            // Rethrown so the caller can end its loop; the flag detects a caller that swallows it.
            throw ex;
        }
        // The check runs after the delay, so a caller holding a monitor across the delay has kept
        // other route threads BLOCKED long enough to be seen.
        if (checkIfOtherThreadsBlockedByCurrent(BLOCKING_MESSAGE)) {
            indicateError("excessive locking");
        }
    }

    public abstract void indicateError(String message);

    /**
     * Sets the owner thread of this route.
     *
     * @param currentThread the thread that is considered the new owner
     * @return whether the owner thread changed
     */
    protected boolean setOwnerThread(Thread currentThread) {
        // Also true on the first call, when no owner had been set.
        if (owner.getAndSet(currentThread) != currentThread) {
            return true;
        }
        return false;
    }
    /**
     * Indicates that some progress is made on this thread, by recording the
     * current time.
     */
    protected void markLive() {
        lastTimeOfProgress = currentTimeMillis();
    }

    /**
     * Checks, once, after {@link #MONITOR_CHECK_DELAY} since the first call,
     * whether another route thread is blocked by the current thread.
     *
     * @param errorMessage the message printed when a blocked thread is found
     * @return true if blocked thread state was detected
     */
    protected boolean checkIfOtherThreadsBlockedByCurrent(String errorMessage) {
        // The first call only records the time. The check runs once, on the first call at least
        // MONITOR_CHECK_DELAY later, per route.
        if (firstSegmentEnterTime < 0) {
            firstSegmentEnterTime = currentTimeMillis();
            return false;
        } else if (!monitorCheckDone && currentTimeMillis() >= firstSegmentEnterTime + MONITOR_CHECK_DELAY) {
            /*
             * The check is done only once.
             * We collect the IDs of other threads whose state is 'blocked'
             */
            monitorCheckDone = true;

            long currentThreadID = Thread.currentThread().getId();

            // compareAndSet limits the message and the true result to one route across all routes.
            if (findBlockedThread(routes.stream()
                    .map(ThreadOwnedRoute::ownerThread)
                    .filter(Objects::nonNull)
                    .filter(t -> t.getState() == BLOCKED)
                    .mapToLong(Thread::getId).toArray(), currentThreadID).isPresent() && excessiveLockingDetected.compareAndSet(false, true)) {
                System.err.println(errorMessage);
                return true;
            }
        }
        return false;
    }

}

package factory.control;

import factory.model.Tool;
import factory.model.Widget;

import java.util.concurrent.Semaphore;

import util.ThreadUtil;

/**
 * A tool at a fixed position on the conveyor. It is told about the item it
 * senses, lets a caller wait for an item of a given kind, and runs one action
 * at a time until the cycle is completed.
 */
abstract class ToolControl implements Tool {

    public final double start, end;

    protected final Simulation<?> sim;

    protected volatile ConveyorItem currentItem = null;
    protected volatile boolean active = false;


    private ConveyorItem lastReportedItem = null;

    private final Semaphore done = new Semaphore(0);

    ToolControl(Simulation<?> sim,
                double c)
    {
        this.sim = sim;
        // The sensing window spans from c - 12.9 to c + 25.
        this.start = c - 12.9;
        this.end = c + Simulation.ITEM_MINIMUM_DISTANCE - 15;
    }

    public final boolean isActive() { return active; }

    /**
     * active is cleared before the release, so the thread returning from performAction already
     * sees it false.
     */
    protected final void cycleCompleted() {
        active = false;
        done.release();
    }

    final synchronized void notifySensedItem(ConveyorItem current) {
        this.currentItem = current;
        notifyAll();
    }

    /**
     * Reports each item at most once, and skips items of other kinds without reporting them. The
     * raised priority stays in place after this method returns.
     */
    public final synchronized void waitFor(Widget w) {
        //raise the waiting thread to the maximum priority
        Thread t = Thread.currentThread();
        if (t.getPriority() < Thread.MAX_PRIORITY) t.setPriority(Thread.MAX_PRIORITY);
        ThreadUtil.expectNoInterruption(() -> {
            for ( ; ; ) {
                var current = this.currentItem;
                if (current != null && current != lastReportedItem) {
                    if (current.kind == w) {
                        this.lastReportedItem = current;
                        return;
                    }
                }
                // Woken by notifySensedItem whenever the sensed item changes.
                wait();
            }
        });
    }

    /**
     * Blocks until cycleCompleted releases a permit. Because the semaphore starts at 0, every call
     * waits for one completion. A completion with no waiter lets the next call return at once.
     */
    public final void performAction() {
        active = true;
        done.acquireUninterruptibly();
    }
}

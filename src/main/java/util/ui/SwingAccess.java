package util.ui;

import java.awt.FontMetrics;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * Helpers for code that must run on, or cooperate with, the Swing event dispatch thread (EDT).
 */
public class SwingAccess {

    private SwingAccess() {
    }

    /**
     * Runs the supplier on the EDT, waits for it, and returns its result. Called on the EDT, the
     * supplier runs at once. An exception thrown by the supplier is passed on to the caller.
     */
    public static <T> T getConfined(Supplier<T> supplier) {
        if (SwingUtilities.isEventDispatchThread()) {
            return supplier.get();
        }
        AtomicReference<T> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> result.set(supplier.get()));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new IllegalStateException(cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while waiting for the event thread", e);
        }
        return result.get();
    }

    /** Raises the priority of the EDT to the maximum. */
    public static void setEdtPriorityToMax() {
        if (SwingUtilities.isEventDispatchThread()) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        } else {
            SwingUtilities.invokeLater(SwingAccess::setEdtPriorityToMax);
        }
    }

    /**
     * @return the baseline y for drawing a string vertically centred on the argument y
     */
    public static float verticallyAlignedStringY(float y, FontMetrics fm) {
        return y + (fm.getAscent() - fm.getDescent()) / 2f;
    }
}

package util;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * A state whose changes are announced to listeners by {@link #runStateChangeListeners()}.
 * Swing listeners are updated on the event thread; the other listeners run on the notifying
 * thread, in the order they were added. Nothing here locks this object, so subclasses may wait
 * and notify on their own monitor while they announce changes.
 */
public class Observable {
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> swingListeners = new CopyOnWriteArrayList<>();
    private final AtomicBoolean swingUpdatePending = new AtomicBoolean();

    /**
     * Announces a change of state: runs the non-Swing listeners on this thread and schedules one
     * update of the Swing listeners on the event thread. May be called from any thread, and from
     * within a listener.
     */
    public void runStateChangeListeners() {
        for (Runnable listener : listeners) {
            listener.run();
        }
        // Changes that come faster than the event thread takes them share one update.
        if (!swingListeners.isEmpty() && swingUpdatePending.compareAndSet(false, true)) {
            SwingUtilities.invokeLater(() -> {
                swingUpdatePending.set(false);
                swingListeners.forEach(Runnable::run);
            });
        }
    }

    /**
     * Calls the listener on the event thread with the getter's value: once now, and then each
     * time the value has changed. The getter, too, is read on the event thread.
     */
    public <T> void addSwingListener(Supplier<T> getter, Consumer<? super T> listener) {
        Runnable update = new Runnable() {
            private boolean first = true;
            private T last;

            @Override
            public void run() {
                T value = getter.get();
                if (first || !Objects.equals(value, last)) {
                    first = false;
                    last = value;
                    listener.accept(value);
                }
            }
        };
        swingListeners.add(update);
        if (SwingUtilities.isEventDispatchThread()) {
            update.run();
        } else {
            SwingUtilities.invokeLater(update);
        }
    }

    /** As {@link #addSwingListener(Supplier, Consumer)}, for an int value. */
    public void addSwingIntListener(IntSupplier getter, IntConsumer listener) {
        addSwingListener(getter::getAsInt, listener::accept);
    }

    /** As {@link #addSwingListener(Supplier, Consumer)}, for a boolean value. */
    public void addSwingBooleanListener(BooleanSupplier getter, Consumer<Boolean> listener) {
        addSwingListener(getter::getAsBoolean, listener);
    }

    /** Calls the listener on the notifying thread each time the getter's value has changed. */
    public void addOnIntChangeListener(IntSupplier getter, IntConsumer listener) {
        AtomicInteger last = new AtomicInteger(getter.getAsInt());
        listeners.add(() -> {
            int value = getter.getAsInt();
            if (last.getAndSet(value) != value) {
                listener.accept(value);
            }
        });
    }

    /**
     * Runs the action on the notifying thread each time the condition turns true, and at once
     * if it is true already.
     */
    public void when(BooleanSupplier condition, Runnable action) {
        AtomicBoolean last = new AtomicBoolean();
        Runnable check = () -> {
            boolean value = condition.getAsBoolean();
            if (last.getAndSet(value) != value && value) {
                action.run();
            }
        };
        listeners.add(check);
        check.run();
    }
}

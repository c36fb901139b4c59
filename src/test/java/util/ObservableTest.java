/*
 * Checks Observable: a Swing int listener gets the current value on registration and later only
 * changed values, delivered on the Swing event thread, and when() runs its actions on each change
 * of its condition from false to true, in the order they were added. Its actions may call
 * runStateChangeListeners themselves, and that nested call is handled before the outer one
 * returns.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ObservableTest {
    private int value;

    @Test
    void swingListenerGetsCurrentValueThenOnlyChanges() throws Exception {
        Observable observable = new Observable();
        List<Integer> seen = new ArrayList<>();
        value = 1;
        // Registered on the event thread, the listener gets the value 1 at once.
        SwingUtilities.invokeAndWait(() -> observable.addSwingIntListener(() -> value, seen::add));
        assertEquals(List.of(1), seen);

        observable.runStateChangeListeners();
        // An empty invokeAndWait waits until any update already queued for the event thread has
        // run, before the value changes.
        SwingUtilities.invokeAndWait(() -> { });
        value = 2;
        observable.runStateChangeListeners();
        // A second run with the value still 2 adds nothing.
        observable.runStateChangeListeners();
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(List.of(1, 2), seen);
    }

    @Test
    void whenRunsOnEachEdgeInOrderAndMayNest() {
        Observable observable = new Observable();
        List<String> actions = new ArrayList<>();
        value = 0;
        observable.when(() -> value > 0, () -> {
            actions.add("first");
            // an action may announce a change itself
            value = 5;
            observable.runStateChangeListeners();
        });
        observable.when(() -> value > 0, () -> actions.add("second"));
        observable.addOnIntChangeListener(() -> value, v -> actions.add("changed to " + v));

        observable.runStateChangeListeners();
        // With the condition false and no change of value, nothing runs.
        assertEquals(List.of(), actions);
        value = 1;
        // The rising edge runs first, which sets 5 and runs the listeners again inside it; second
        // then runs, and the change listener reports 5, not 1. The following run with the value
        // still 5 adds nothing.
        observable.runStateChangeListeners();
        observable.runStateChangeListeners();
        assertEquals(List.of("first", "second", "changed to 5"), actions);

        value = 0;
        // Falling to 0 reports only the change; rising to 2 runs both actions again, and the first
        // action's 5 is reported.
        observable.runStateChangeListeners();
        value = 2;
        observable.runStateChangeListeners();
        assertEquals(List.of("first", "second", "changed to 5", "changed to 0", "first", "second", "changed to 5"), actions);
    }
}

package factory;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/** Finding and reading the windows of a factory under test. */
public class Windows {

    /** Polls the condition (on the event thread) until it holds, failing after 30 s. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the action, and returns the frame with the given title that it created. */
    public static JFrame newFrame(String title, Runnable create) {
        Set<Frame> before = Set.of(Frame.getFrames());
        create.run();
        return Arrays.stream(Frame.getFrames())
            .filter(f -> !before.contains(f) && title.equals(f.getTitle()))
            .map(JFrame.class::cast)
            .findFirst().orElseThrow();
    }

    /** Returns the components of the given type inside the container. */
    public static <C> List<C> components(Container container, Class<C> type) {
        List<C> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container inner) {
                found.addAll(components(inner, type));
            }
        }
        return found;
    }

    /** Computes the value on the event thread. */
    public static <T> T onEdt(Supplier<T> s) {
        AtomicReference<T> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> result.set(s.get()));
        } catch (InterruptedException | InvocationTargetException e) {
            throw new AssertionError(e);
        }
        return result.get();
    }
}

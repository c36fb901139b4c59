/*
 * Checks the factory's test mode end to end. Each test opens a frame with newFrame, drives a
 * FactoryTest's belt and tools from daemon threads made by start, and polls the frame's progress
 * bar until it reads ERROR or PASSED. Exceptions escaping those threads are kept in a shared
 * AtomicReference so the test thread can assert on them. The tests save System.out, and the first
 * also System.err, and restore them in finally so that changes made during a test don't reach
 * later tests.
 */
package factory;

import static factory.Windows.await;
import static factory.Windows.components;
import static factory.Windows.newFrame;
import static factory.Windows.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examples.FactoryExample;
import factory.model.Conveyor;
import factory.model.Tool;
import factory.model.Widget;
import factory.test.FactoryTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

/** The test mode, through FactoryTest as a lab program uses it. */
class FactoryTestModeTest {
    /**
     * newFrame matches this title to pick out the frame that a FactoryTest, or the example in test
     * mode, opens.
     */
    private static final String TITLE = "Widget Factory (test mode)";

    /**
     * The verdict is the string of the first progress bar in the frame. Callers read it through
     * await or onEdt, so it is read on the event thread.
     */
    private static String outcome(JFrame frame) {
        return components(frame, JProgressBar.class).get(0).getString();
    }

    /** A faulty tool loop: it stops and restarts the belt by itself, whatever the other tool does. */
    private static void runAlone(Tool tool, Widget widget, Conveyor belt, AtomicReference<Throwable> thrown) {
        // The loop has no exit. It ends only when an exception escapes, which start records, or
        // with the JVM, since the thread is a daemon.
        start(() -> {
            for (;;) {
                tool.waitFor(widget);
                // The belt is turned off and back on around each action without any coordination
                // with the other tool. With two such loops on one belt, one tool can restart the
                // belt while the other is still acting. The first test expects this to surface as
                // an IllegalStateException.
                belt.off();
                tool.performAction();
                belt.on();
            }
        }, thrown);
    }

    /** Runs the work on a daemon thread that records the first exception thrown. */
    private static Thread start(Runnable work, AtomicReference<Throwable> thrown) {
        Thread t = new Thread(work);
        t.setDaemon(true);
        // compareAndSet against null keeps only the first exception from all threads sharing the
        // reference. Later ones are dropped, so the test asserts on the earliest error.
        t.setUncaughtExceptionHandler((thread, e) -> thrown.compareAndSet(null, e));
        t.start();
        return t;
    }

    @Test
    void aGoodProgramPassesAndAFaultyOneGetsTheError() {
        // Both streams are saved before stderr is redirected, so that the finally block can put
        // back the originals.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        System.setErr(new PrintStream(stderr, true));
        try {
            // The example, run with the argument test, is the good program; its frame has the same
            // title as the faulty one's.
            JFrame good = newFrame(TITLE, () -> FactoryExample.main(new String[] { "test" }));

            AtomicReference<Throwable> thrown = new AtomicReference<>();
            // A one-element array lets the lambda hand back the FactoryTest it creates, since a
            // lambda cannot assign a local variable. newFrame runs the lambda before returning, so
            // test[0] is already set on the next line.
            FactoryTest[] test = new FactoryTest[1];
            JFrame bad = newFrame(TITLE, () -> test[0] = new FactoryTest());
            Conveyor belt = test[0].getConveyor();
            // Each tool gets its own loop, and both share one belt, so their off and on calls
            // interleave.
            runAlone(test[0].getPressTool(), Widget.GREEN_BLOB, belt, thrown);
            runAlone(test[0].getPaintTool(), Widget.BLUE_MARBLE, belt, thrown);

            // Both must hold: the frame shows ERROR, and at least one tool thread has died with an
            // exception.
            await("the faulty program gets an error", () -> "ERROR".equals(outcome(bad)) && thrown.get() != null);
            assertInstanceOf(IllegalStateException.class, thrown.get());
            await("the log is shown", () -> !components(bad, JList.class).isEmpty());
            // After the failure the frame must show a list and a text area, and the text area must
            // hold some text.
            assertFalse(components(bad, JTextArea.class).get(0).getText().isBlank());

            await("the good program passes", () -> "PASSED".equals(outcome(good)));

            // test mode keeps System.out quiet
            System.out.println("hidden");
            // The printed line must not turn up in the captured stderr, while stderr must mention
            // System.out.
            assertFalse(stderr.toString().contains("hidden"));
            assertTrue(stderr.toString().contains("System.out"));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }

    @Test
    void aLateOffAfterAFailureKeepsTheError() throws InterruptedException {
        // Only System.out is saved and restored here; stderr is left untouched.
        PrintStream out = System.out;
        try {
            FactoryTest[] test = new FactoryTest[1];
            JFrame frame = newFrame(TITLE, () -> test[0] = new FactoryTest());
            Conveyor belt = test[0].getConveyor();
            // The timestamp is taken just before the first off(), which starts the test's time,
            // and the later sleep is measured from it.
            long started = System.currentTimeMillis();
            belt.off(); // the test's time starts
            // Each tool acts once on the stopped belt before either one waits for an item.
            test[0].getPressTool().performAction();
            test[0].getPaintTool().performAction();

            // both tools wait while the belt stays off
            AtomicReference<Throwable> thrown = new AtomicReference<>();
            start(() -> test[0].getPressTool().waitFor(Widget.GREEN_BLOB), thrown);
            start(() -> test[0].getPaintTool().waitFor(Widget.BLUE_MARBLE), thrown);
            // With the belt left off, the test is expected to fail while both tools wait, showing
            // ERROR and ending at least one waiting thread with an exception.
            await("the failure is reported", () -> "ERROR".equals(outcome(frame)) && thrown.get() != null);

            // past the test's 5 s, one more off() on the stopped belt
            Thread.sleep(Math.max(0, started + 5_500 - System.currentTimeMillis()));
            Thread late = start(belt::off, thrown);
            // The late off() must block in WAITING rather than return or throw. The outcome read
            // afterwards must still be ERROR.
            await("the late off() parks", () -> late.getState() == Thread.State.WAITING);
            assertEquals("ERROR", onEdt(() -> outcome(frame)));
        } finally {
            System.setOut(out);
        }
    }
}

/*
 * Drives a FactoryView as a lab program would. Each test calls open, starts the simulation, and
 * observes the belt, tools and widgets through the control classes behind the view's interfaces
 * and through the frame's Swing components. Belt positions are read directly, while labels and the
 * rate slider are read or driven on the event thread through the Windows helpers. After each test,
 * close stops the belt, presses down six times on the slider and disposes the frame.
 */
package factory;

import static factory.Windows.await;
import static factory.Windows.components;
import static factory.Windows.newFrame;
import static factory.Windows.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examples.FactoryExample;
import factory.control.ConveyorControl;
import factory.control.ConveyorItem;
import factory.control.PaintControl;
import factory.control.PressControl;
import factory.model.Tool;
import factory.model.Widget;
import factory.view.FactoryView;
import factory.view.widgets.WidgetView;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.EnumSet;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import util.ui.RateSlider;
import util.ui.led.LedPanel;

/** The jobs of the widget factory, through FactoryView as a lab program uses it. */
class FactoryViewTest {
    /**
     * A counter label takes this background when a widget fails, which the benchmark test uses to
     * detect a counted failure.
     */
    private static final Color FAIL_COLOR = LedPanel.Tone.RED.dimmed;

    /**
     * open sets both fields, and close uses them, so every test must call open first.
     */
    private FactoryView view;
    private JFrame frame;

    private void open() {
        // The view is built inside the lambda so that newFrame can tell its frame apart from
        // frames already open, including those left by earlier tests.
        frame = newFrame("Widget Factory", () -> view = new FactoryView());
    }

    /** Leaves the factory stopped and slowed down, since its simulation cannot be ended. */
    @AfterEach
    void close() {
        view.getConveyor().off();
        pressKey(frame, KeyEvent.VK_DOWN, 6);
        SwingUtilities.invokeLater(frame::dispose);
    }

    private double beltPosition() {
        // The cast assumes the view's conveyor is a ConveyorControl, the type that exposes the
        // position.
        return ((ConveyorControl<?>) view.getConveyor()).getPosition();
    }

    /**
     * Starts the factory, waits with the tool for an item of the given kind, stops the belt, and
     * returns the item of that kind nearest to the tool at x.
     */
    private WidgetView stopWith(Tool tool, Widget kind, double x) {
        view.startSimulation();
        // waitFor blocks until an item of the kind is under the tool. The timeout aborts the wait
        // after 30 s if none arrives.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> tool.waitFor(kind));
        view.getConveyor().off();
        WidgetView nearest = null;
        // Scans every belt item for the one of the kind closest to x. For example, with blobs at
        // 90 and 118 and x = 120, the distances are 30 and 2, so the blob at 118 is picked.
        for (ConveyorItem item : (ConveyorControl<?>) view.getConveyor()) {
            if (item.kind == kind && (nearest == null || Math.abs(item.position - x) < Math.abs(nearest.position - x))) {
                nearest = (WidgetView) item;
            }
        }
        // The nearest item must lie within 25 of x. If no item of the kind is on the belt, nearest
        // is null and this line throws.
        assertTrue(Math.abs(nearest.position - x) < 25, kind + " at " + nearest.position);
        return nearest;
    }

    private static boolean showsLabel(JFrame frame, String text) {
        // Only labels currently on screen count, so a hidden label with the same text does not
        // match.
        return components(frame, JLabel.class).stream().anyMatch(l -> l.isShowing() && text.equals(l.getText()));
    }

    /** Presses a key on the frame's rate slider (by its key listener) a number of times. */
    private static void pressKey(JFrame frame, int key, int times) {
        onEdt(() -> {
            RateSlider slider = components(frame, RateSlider.class).get(0);
            for (int i = 0; i < times; i++) {
                // Calls the slider's keyPressed directly instead of posting an event, so no focus
                // is needed. Every press runs on the event thread inside onEdt.
                slider.keyPressed(new KeyEvent(frame, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
            }
            return null;
        });
    }

    @Test
    void startSimulationShowsTheRunningFactory() {
        open();
        // The frame is not shown when the view is built; startSimulation shows it.
        assertFalse(frame.isVisible());
        view.startSimulation();
        await("the frame shows", frame::isShowing);
        Set<Widget> kinds = EnumSet.noneOf(Widget.class);
        await("blobs, marbles and eggs ride on the belt", () -> {
            for (ConveyorItem item : (ConveyorControl<?>) view.getConveyor()) {
                // Items at position 0 or less are skipped.
                if (item.position > 0) {
                    kinds.add(item.kind);
                }
            }
            return kinds.size() == 3;
        });
        // A label in minutes:seconds form, such as 1:05, other than 0:00, shows the clock has
        // advanced. String.valueOf turns a null label text into a string so that matches cannot
        // fail on it.
        await("the ticker counts", () -> components(frame, JLabel.class).stream()
            .anyMatch(l -> String.valueOf(l.getText()).matches("\\d+:\\d\\d") && !l.getText().equals("0:00")));
    }

    @Test
    void offStopsAndOnRunsTheBelt() throws InterruptedException {
        open();
        view.startSimulation();
        await("the belt runs", () -> beltPosition() > 20);
        view.getConveyor().off();
        double[] last = { -1 };
        await("the belt stops", () -> {
            // The belt counts as stopped once two polls in a row read the same position. The first
            // poll compares against −1, so it never passes.
            boolean still = beltPosition() == last[0];
            last[0] = beltPosition();
            return still;
        });
        // The extra 300 ms confirms the belt stays put, rather than having merely paused between
        // two polls.
        Thread.sleep(300);
        assertEquals(last[0], beltPosition());
        view.getConveyor().on();
        await("the belt runs again", () -> beltPosition() > last[0] + 30);
    }

    @Test
    void pressSquashesABlob() {
        open();
        PressControl press = (PressControl) view.getPressTool();
        // 120 is the x where the blob is expected under the press; stopWith checks the blob found
        // is within 25 of it.
        WidgetView blob = stopWith(press, Widget.GREEN_BLOB, 120);
        press.performAction();
        assertFalse(press.isActive());
        // After performAction returns, the press must be idle with extent 0, and the stopped blob
        // must be finished.
        assertEquals(0, press.extent());
        assertTrue(blob.isOk(), "the blob is fully pressed");
    }

    @Test
    void paintGunPaintsAMarble() {
        open();
        PaintControl gun = (PaintControl) view.getPaintTool();
        // 280 is the x where the marble is expected under the paint gun.
        WidgetView marble = stopWith(gun, Widget.BLUE_MARBLE, 280);
        gun.performAction();
        assertFalse(gun.isActive());
        assertTrue(marble.isOk(), "the marble is fully painted");
    }

    @Test
    void finishedWidgetsCountAndTenPassesShowTheBenchmark() {
        PrintStream err = System.err;
        ByteArrayOutputStream warnings = new ByteArrayOutputStream();
        // Every byte written to stderr is both captured in warnings and passed on to the original
        // stream, so the output still appears while the test matches against it.
        System.setErr(new PrintStream(new OutputStream() {
            @Override public void write(int b) {
                warnings.write(b);
                err.write(b);
            }
        }, true));
        try {
            // with no tools at work, the first blob or marble fails
            open();
            view.startSimulation();
            // Three up presses speed up this view's simulation, so its first failure comes sooner.
            pressKey(frame, KeyEvent.VK_UP, 3);
            // the example's controller gets ten passes in time
            JFrame example = newFrame("Widget Factory", () -> FactoryExample.main(new String[0]));
            pressKey(example, KeyEvent.VK_UP, 3);
            await("a failure is counted", () -> components(frame, JLabel.class).stream()
                .anyMatch(l -> FAIL_COLOR.equals(l.getBackground())));
            await("the failure is reported", () -> warnings.toString()
                .matches("(?s).*WARNING: a (blob was insufficiently pressed|marble was insufficiently painted).*"));
            await("the benchmark passes", () -> showsLabel(example, "BENCHMARK TEST PASSED"));
            // Besides the passed label, some label must count ten widgets and the time they took.
            assertTrue(onEdt(() -> components(example, JLabel.class).stream()
                .anyMatch(l -> String.valueOf(l.getText()).startsWith("10 widgets in "))));
            // The example's frame is slowed down and disposed here, since close handles only the
            // frame that open created.
            pressKey(example, KeyEvent.VK_DOWN, 6);
            SwingUtilities.invokeLater(example::dispose);
        } finally {
            System.setErr(err);
        }
    }

    @Test
    void rateSliderChangesTheSimulationSpeed() throws InterruptedException {
        open();
        view.startSimulation();
        await("the belt runs", () -> beltPosition() > 50);
        double p0 = beltPosition();
        Thread.sleep(500);
        // Compares the belt distance covered in 500 ms before and after two up presses. The
        // message calls the faster rate 4x, but the test only demands more than 2.5 times the
        // normal distance.
        double normal = beltPosition() - p0;
        pressKey(frame, KeyEvent.VK_UP, 2);
        double p1 = beltPosition();
        Thread.sleep(500);
        double fast = beltPosition() - p1;
        assertTrue(fast > 2.5 * normal, "belt moved " + normal + " at normal rate, " + fast + " at 4x");
    }
}

/*
 * Tests the tool rules on a Simulation without a window. start builds a simulation with a view for
 * each widget kind and a debris factory that makes undrawn fragments, then runs it at rate 4 on a
 * daemon thread. pause sets the rate to 0 after each test. stopAt waits until an item of a kind is
 * under a tool, stops the belt, and returns the tool's current item; the tests then call
 * performAction and check the item, clock rate, splatter and debris.
 */
package factory.control;

import static factory.Windows.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import factory.model.Widget;
import factory.view.widgets.BlueMarbleView;
import factory.view.widgets.GoldenEggView;
import factory.view.widgets.GreenBlobView;
import factory.view.widgets.WidgetView;

import java.awt.Graphics2D;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the tools work by: what pressing and painting do to the items and the belt. */
class ToolRulesTest {
    private Simulation<WidgetView> sim;

    @BeforeEach
    void start() {
        sim = new Simulation<>(
            Map.of(Widget.GREEN_BLOB, GreenBlobView::new, Widget.BLUE_MARBLE, BlueMarbleView::new, Widget.GOLDEN_EGG, GoldenEggView::new),
            speed -> new Debris.Fragment(280, 108, 0, -100, 0, 0) {
                @Override public void draw(Graphics2D g) { }
            });
        sim.setDaemon(true);
        // Rate 4 brings items to the tools sooner. The error checks then expect the rate to be
        // back at 1.
        sim.clock.setRate(4);
        sim.start();
    }

    @AfterEach
    void pause() {
        // The daemon simulation keeps running after the test, so its rate is set to 0.
        sim.clock.setRate(0);
    }

    /** Waits for an item of the given kind under the tool, stops the belt, and returns the item. */
    private ConveyorItem stopAt(ToolControl tool, Widget kind) {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> tool.waitFor(kind));
        sim.conveyor.off();
        // currentItem is read after off(), so it is the item the tool waited for.
        ConveyorItem item = tool.currentItem;
        assertSame(kind, item.kind);
        return item;
    }

    @Test
    void pressingSmashesFragileItemsAndItemsOnARunningBelt() {
        ConveyorItem egg = stopAt(sim.press, Widget.GOLDEN_EGG);
        sim.press.performAction();
        assertTrue(egg.isSmashed());
        // the error brings the simulation back to real time
        assertEquals(1, sim.clock.getRate());

        // Raises the rate again so that the next blob arrives quickly.
        sim.clock.setRate(2);
        sim.conveyor.on();
        ConveyorItem blob = stopAt(sim.press, Widget.GREEN_BLOB);
        sim.press.performAction();
        assertFalse(blob.isSmashed());
        // The belt restarts with the blob already pressed. The next waitFor must therefore return
        // a different item.
        sim.conveyor.on();
        // the pressed blob is not reported again
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> sim.press.waitFor(Widget.GREEN_BLOB));
        ConveyorItem next = sim.press.currentItem;
        assertNotSame(blob, next);
        sim.press.performAction();
        // This blob is pressed while the belt is still running, because the belt was not stopped
        // after waitFor, so it must be smashed.
        assertTrue(next.isSmashed());
    }

    @Test
    void paintingTheBareBeltSplattersItAndDropsFall() {
        await("the belt runs", () -> sim.conveyor.getPosition() > 0);
        sim.conveyor.off();
        // With the belt stopped and no item waited for, the painter has no current item.
        assertNull(sim.painter.currentItem);
        sim.painter.performAction();
        // Painting the bare belt must leave a splatter region, reset the rate to 1, and create
        // debris drops that then fall away on their own.
        Splatter.Region region = sim.splatter.iterator().next();
        assertEquals(1, sim.clock.getRate());
        assertTrue(sim.debris.iterator().hasNext());
        await("the drops have fallen", () -> !sim.debris.iterator().hasNext());
        sim.conveyor.on();
        // The region's start must move 20 past the painter's position, which shows the belt
        // carried it along.
        await("the splatter moves with the belt", () -> region.start() > Simulation.PAINTER_POSITION + 20);
    }
}

/*
 * Checks that the train model refuses a lab program's misuse with an IllegalStateException whose
 * message names the rule, and that a docked shuttle leaves its dock when the rate is raised.
 * thrownIn runs test code in a thread started by Lab and hands back the RuntimeException it threw,
 * and assertThrownIn checks that result's type and message. Each test opens a Lab in
 * try-with-resources, so it is closed even when an assertion fails.
 */
package train.view;

import static factory.Windows.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import examples.TrainExample;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import train.model.OwnableLocation;
import train.model.Route;
import train.model.Segment;
import train.model.autogen.RouteData;

/** The rules a lab program must keep, and the shuttle's docking; each test on a new track. */
@ExtendWith(FreshTrainClasses.class)
class TrainRulesTest {

    /** Runs the code in a new thread and returns what it threw. */
    private static Throwable thrownIn(Lab lab, Lab.TrainCode code) throws InterruptedException {
        // Only a RuntimeException thrown by the code is captured; if the code completes, the
        // reference stays null.
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread t = lab.start("lab", () -> {
            try {
                code.run();
            } catch (RuntimeException e) {
                thrown.set(e);
            }
        });
        // After at most 10 s the result is read whether or not the thread has ended; a thread
        // still running gives null, which fails assertInstanceOf in the caller.
        t.join(10_000);
        return thrown.get();
    }

    private static void assertThrownIn(Lab lab, String message, Lab.TrainCode code) throws InterruptedException {
        Throwable e = thrownIn(lab, code);
        assertInstanceOf(IllegalStateException.class, e);
        // The message is matched as a substring, so wording around it may change; the whole
        // message is the failure text.
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    @Test
    void misuseOfRoutesAndSegmentsIsRefused() throws Exception {
        try (Lab lab = new Lab()) {
            Route[] routes = lab.loadRoutes(3);

            // The field initializer runs next() while the anonymous object is being constructed,
            // which is the case the model must refuse.
            assertThrownIn(lab, "next() called from constructor", () -> new Object() {
                final Segment s = routes[0].next();
            });

            AtomicReference<Segment> passed = new AtomicReference<>();
            // Taking a segment in one lab thread must succeed (null thrown); the next line enters
            // that same segment from a second thread, which must be refused.
            assertEquals(null, thrownIn(lab, () -> passed.set(routes[1].next())));
            assertThrownIn(lab, "called from different threads", () -> passed.get().enter());

            // The thread interrupts itself, so the first enter() throws InterruptedException; the
            // catch swallows it, and the refusal expected is for carrying on with the route
            // afterwards.
            assertThrownIn(lab, "apparently ignored", () -> {
                Thread.currentThread().interrupt();
                try {
                    routes[1].next().enter();
                } catch (InterruptedException e) {
                    // ignored, as it must not be
                }
                routes[1].next().enter();
            });

            // The owner thread enters a segment of route 2 and then blocks on a latch that is
            // never counted down, so the segment stays entered while another thread tries to exit
            // it; the latch entered tells the test when that point is reached.
            CountDownLatch entered = new CountDownLatch(1);
            lab.start("owner", () -> {
                passed.set(routes[2].next());
                passed.get().enter();
                entered.countDown();
                new CountDownLatch(1).await();
            });
            assertTrue(entered.await(10, TimeUnit.SECONDS));
            // The thread takes a segment of its own route first, then exits the segment the owner
            // thread entered, which must be refused as belonging to another thread.
            assertThrownIn(lab, "exited segment owned by other thread", () -> {
                routes[0].next();
                passed.get().exit();
            });
        }
    }

    @Test
    void shuttleRestartedWhileLandedLeavesItsDock() throws Exception {
        // the shuttle comes after 2..4 s, not 15..30 s
        System.setProperty("se.lth.cs.trains.uitest", "true");
        try (Lab lab = new Lab()) {
            TrainExample.Occupied occupied = new TrainExample.Occupied();
            AtomicReference<OwnableLocation<?>> dock = new AtomicReference<>();
            CountDownLatch held = new CountDownLatch(1);
            // One train thread per route in RouteData.ROUTES, all sharing one Occupied.
            for (Route route : lab.loadRoutes(RouteData.ROUTES.length)) {
                lab.start("train", () -> Lab.runTrain(route, occupied, s -> {
                    // the train that reaches the landed shuttle waits in front of it
                    if (s instanceof OwnableLocation<?> l && l.dockedShuttle() != null && dock.compareAndSet(null, l)) {
                        held.countDown();
                        // Blocks for good before entering, so this train stays waiting in front of
                        // the dock.
                        new CountDownLatch(1).await();
                    }
                    s.enter();
                }));
            }
            assertTrue(held.await(60, TimeUnit.SECONDS), "no shuttle landed");
            assertNotNull(dock.get().dockedShuttle());
            // above 4x the shuttle is called off
            lab.pressKey(KeyEvent.VK_UP, 3);
            // Polls until the dock reports no shuttle.
            await("the shuttle is undocked", () -> dock.get().dockedShuttle() == null);
        }
    }
}

/*
 * Drives TrainView through the Lab helper as a lab program would and checks what a user sees:
 * painted pixels of the track and status panels, the error bar's text, how long enter() takes and
 * how that follows the rate slider, and a shuttle landing and being loaded. Results are judged
 * from images painted with paint, count and difference, not from internal fields. Train threads
 * and the test thread are kept in step with latches, semaphores, an exchanger and blocking queues,
 * so each image is taken at a known state of the trains. Each test opens its own Lab in
 * try-with-resources.
 */
package train.view;

import static factory.Windows.await;
import static factory.Windows.components;
import static factory.Windows.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static train.view.Lab.count;
import static train.view.Lab.difference;
import static train.view.Lab.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Exchanger;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.StreamSupport;

import javax.swing.JLabel;
import javax.swing.JSlider;

import examples.TrainExample;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import train.model.OwnableLocation;
import train.model.Route;
import train.model.Segment;
import train.model.ShuttleState;
import train.model.TrackSegment;
import train.model.autogen.RouteData;

import util.ImmutablePoint;
import util.ThreadUtil;
import util.ui.RateSlider;

/** The jobs of the train track, through TrainView as a lab program uses it; each test on a new track. */
@ExtendWith(FreshTrainClasses.class)
class TrainViewTest {

    /** Pixels of the first route's colour (pure red) as its occupied segments show it. */
    private static int redPixels(BufferedImage image) {
        // (p >> 16) is the red byte only when the top byte is zero, as for the masked pixels
        // compared in t1; pure red 0xFF0000 gives red 255, green 0, blue 0 and counts.
        return count(image, p -> (p >> 16) > 200 && ((p >> 8) & 0xFF) < 80 && (p & 0xFF) < 80);
    }

    @Test
    void t1_openShowsEmptyTrackRateSliderAndErrorBar() throws Exception {
        try (Lab lab = new Lab()) {
            assertTrue(onEdt(() -> lab.find(RateSlider.class).isShowing()));
            ErrorIndicator errorBar = lab.find(ErrorIndicator.class);
            assertTrue(onEdt(errorBar::isShowing));
            assertFalse(onEdt(errorBar::isActive));
            // "NO ROUTES LOADED", in light grey on white
            int text = count(paint(lab.find(TrackPanel.class)), p -> p == (Color.LIGHT_GRAY.getRGB() & 0xFFFFFF));
            // Requiring more than 100 pixels tells drawn text apart from a few stray pixels.
            assertTrue(text > 100, "text pixels: " + text);
        }
    }

    @Test
    void t2_eachLoadedRouteIsDrawnAndListedUntilNoneIsLeft() throws Exception {
        try (Lab lab = new Lab()) {
            TrackPanel track = lab.find(TrackPanel.class);
            StatusPanel status = lab.find(StatusPanel.class);
            for (int i = 1; i <= RouteData.ROUTES.length; i++) {
                BufferedImage before = paint(track);
                lab.view.loadRoute();
                // A copy of i that the lambda can capture.
                int routes = i;
                await(i + " route labels shown", () -> components(status, Component.class).stream()
                        .filter(c -> c.getParent() == status && c.isVisible() && !(c instanceof RateSlider)).count() == routes);
                await("route " + i + " drawn", () -> difference(before, paint(track)) > 0);
            }
            // Once every route in RouteData.ROUTES is loaded, a further load must fail with this
            // exact message.
            IllegalStateException e = assertThrows(IllegalStateException.class, lab.view::loadRoute);
            assertEquals("no more routes available", e.getMessage());
        }
    }

    @Test
    void t3_trainThreadMovesItsTrainInItsColour() throws Exception {
        try (Lab lab = new Lab()) {
            Route route = lab.view.loadRoute();
            TrackPanel track = lab.find(TrackPanel.class);
            // labStep and testStep alternate: the train releases labStep after each stage and then
            // waits on testStep, so the test paints the track while the train holds three, then
            // one, then no segments.
            Semaphore labStep = new Semaphore(0);
            Semaphore testStep = new Semaphore(0);
            List<Long> enterMillis = new ArrayList<>();
            lab.start("train", () -> {
                List<Segment> train = new ArrayList<>();
                for (int i = 0; i < 3; i++) {
                    Segment s = route.next();
                    long t0 = System.nanoTime();
                    s.enter();
                    // Nanoseconds divided by 1_000_000 truncate to whole milliseconds.
                    enterMillis.add((System.nanoTime() - t0) / 1_000_000);
                    train.add(s);
                }
                labStep.release();
                testStep.acquire();
                train.get(0).exit();
                labStep.release();
                testStep.acquire();
                train.get(1).exit();
                train.get(2).exit();
                labStep.release();
            });
            // Waits until some pixel has the value 0xDCDCDC, which this test takes as the drawn
            // route.
            await("route drawn", () -> count(paint(track), p -> p == 0xDCDCDC) > 0);
            assertTrue(labStep.tryAcquire(10, TimeUnit.SECONDS));
            int three = redPixels(paint(track));
            testStep.release();
            assertTrue(labStep.tryAcquire(10, TimeUnit.SECONDS));
            int two = redPixels(paint(track));
            testStep.release();
            assertTrue(labStep.tryAcquire(10, TimeUnit.SECONDS));
            int none = redPixels(paint(track));

            // Each exit must remove red pixels, and none may be left once the last segment is
            // exited.
            assertTrue(three > two && two > none && none == 0, three + " > " + two + " > " + none + " = 0");
            // at rate 1, each route waits 32..59 ms when entering a segment
            assertTrue(enterMillis.stream().allMatch(ms -> ms >= 31), "enter() took " + enterMillis + " ms");
        }
    }

    @Test
    void t4_collisionLockingAndMainThreadDrivingLightTheErrorBar() throws Exception {
        try (Lab lab = new Lab()) {
            Route[] routes = lab.loadRoutes(7);
            ErrorIndicator errorBar = lab.find(ErrorIndicator.class);

            // the main thread drives two routes
            Thread main = lab.start("main", () -> {
                Segment s = routes[2].next();
                s.enter();
                Segment t = routes[3].next();
                t.enter();
                t.exit();
                routes[2].next();
                s.exit();
            });
            // Waits up to 10 s for both routes to be driven before checking the report.
            main.join(10_000);
            await("main thread reported", () -> errorBar.isActive() && errorBar.getText().contains("trains appearing sequentially"));

            // a train enters a crossing that another train occupies
            Exchanger<Set<Segment>> laps = new Exchanger<>();
            AtomicReference<Segment> crossing = new AtomicReference<>();
            CountDownLatch occupied = new CountDownLatch(1);
            lab.start("first", () -> {
                Set<Segment> other = laps.exchange(lap(routes[0]));
                Segment s;
                do {
                    s = routes[0].next();
                } while (!other.contains(s));
                s.enter();
                // crossing is set before occupied is counted down, so the second thread reads it
                // only after await returns.
                crossing.set(s);
                occupied.countDown();
                new CountDownLatch(1).await();
            });
            lab.start("second", () -> {
                laps.exchange(lap(routes[1]));
                occupied.await();
                Segment s;
                do {
                    s = routes[1].next();
                } while (!s.equals(crossing.get()));
                s.enter();
            });
            await("collision reported", () -> errorBar.getText().contains("IllegalStateException")
                    && errorBar.getText().contains(" in second: entered segment already occupied by first"));
            JLabel second = lab.label("second");
            // The status entry of the offending thread turns red.
            assertEquals(Color.RED, onEdt(second.getParent()::getBackground));

            // trains enter segments while holding the monitor that the other trains wait for
            TrainExample.Occupied monitor = new TrainExample.Occupied() {
                @Override
                public synchronized void acquire(Segment s) throws InterruptedException {
                    super.acquire(s);
                    s.enter();
                }
            };
            for (int r = 4; r < 7; r++) {
                Route route = routes[r];
                lab.start("locking-" + r, () -> Lab.runTrain(route, monitor, s -> { }));
            }
            await("excessive locking reported", () -> errorBar.getText().contains("excessive locking"));
        }
    }

    /** The segments of a whole lap of the route (in the calling thread). */
    private static Set<Segment> lap(Route route) {
        Set<Segment> lap = new HashSet<>();
        // next() is called 250 times in the calling thread; the set drops repeated segments, and
        // the route is left 250 segments further on.
        for (int i = 0; i < 250; i++) {
            lap.add(route.next());
        }
        return lap;
    }

    @Test
    void t5_statusPanelShowsLoadHighlightsAndInterrupts() throws Exception {
        try (Lab lab = new Lab()) {
            Route[] routes = lab.loadRoutes(2);
            TrainExample.Occupied occupied = new TrainExample.Occupied();
            CountDownLatch parked = new CountDownLatch(2);
            CountDownLatch never = new CountDownLatch(1);
            AtomicBoolean park = new AtomicBoolean();
            Thread busy = lab.start("busy", () -> Lab.runTrain(routes[0], occupied, s -> {
                // About 20 ms of CPU time is burnt before each enter, 20_000_000 ns, while idle
                // does none, so busy's load bar should show more than twice idle's pixels of the
                // load colour.
                long end = ThreadUtil.getCurrentThreadCpuTime() + 20_000_000;
                while (ThreadUtil.getCurrentThreadCpuTime() < end && !park.get()) {
                    // work
                }
                if (park.get()) {
                    parked.countDown();
                    // Parks until interrupted; the interrupt sent by the shift-click later ends
                    // the wait here.
                    never.await();
                }
                s.enter();
            }));
            lab.start("idle", () -> Lab.runTrain(routes[1], occupied, s -> {
                if (park.get()) {
                    parked.countDown();
                    never.await();
                }
                s.enter();
            }));
            JLabel busyLabel = lab.label("busy");
            JLabel idleLabel = lab.label("idle");
            // The fill colour of a load bar, as an RGB value without alpha.
            int loadColour = 0xB41E00;
            await("the busy thread's load bar is the higher", () -> {
                int busyBar = count(paint(busyLabel.getParent()), p -> p == loadColour);
                return busyBar > 2 * count(paint(idleLabel.getParent()), p -> p == loadColour);
            });

            // Parking both trains stops the track from changing, so the later image difference
            // comes from the highlight alone.
            park.set(true);
            assertTrue(parked.await(10, TimeUnit.SECONDS));
            TrackPanel track = lab.find(TrackPanel.class);
            BufferedImage plain = paint(track);
            Component busyEntry = busyLabel.getParent();
            onEdt(() -> {
                // Moving the mouse into the entry with Shift held must turn its label into
                // INTERRUPT and highlight the route.
                busyEntry.dispatchEvent(new MouseEvent(busyEntry, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(),
                        InputEvent.SHIFT_DOWN_MASK, 5, 5, 0, false));
                return null;
            });
            assertEquals("INTERRUPT", onEdt(busyLabel::getText));
            // More than 1000 changed pixels are taken as the route being highlighted.
            await("the route is highlighted", () -> difference(plain, paint(track)) > 1000);

            onEdt(() -> {
                // A shift-click interrupts the thread, which then ends, and its label must show
                // TERMINATED.
                busyEntry.dispatchEvent(new MouseEvent(busyEntry, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                        InputEvent.SHIFT_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
                return null;
            });
            busy.join(10_000);
            assertFalse(busy.isAlive());
            await("the route shows TERMINATED", () -> "TERMINATED".equals(busyLabel.getText()));
        }
    }

    @Test
    void t6_rateSliderSetsSpeedByMouseAndKeys() throws Exception {
        try (Lab lab = new Lab()) {
            Route route = lab.view.loadRoute();
            // Each enter() time in microseconds, queued by the train thread and taken by the test.
            BlockingQueue<Long> enterMicros = new LinkedBlockingQueue<>();
            lab.start("train", () -> Lab.runTrain(route, new TrainExample.Occupied(), s -> {
                long t0 = System.nanoTime();
                s.enter();
                enterMicros.put((System.nanoTime() - t0) / 1000);
            }));

            // a click on the slider below its knob halves the rate
            JSlider slider = components(lab.find(RateSlider.class), JSlider.class).get(0);
            onEdt(() -> {
                // Four pixels above the bottom edge, at the middle of the slider's width.
                int y = slider.getHeight() - 4;
                slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        InputEvent.BUTTON1_DOWN_MASK, slider.getWidth() / 2, y, 1, false, MouseEvent.BUTTON1));
                slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                        0, slider.getWidth() / 2, y, 1, false, MouseEvent.BUTTON1));
                return null;
            });
            // At rate 1 an enter takes at least 31 ms, so at half the rate it takes at least
            // 62_000 µs.
            assertTrue(minimum(enterMicros, 2) >= 2 * 31_000);

            // Each Down key halves the rate again: from 1/2 to 1/8, so an enter takes at least 8 *
            // 31_000 µs.
            lab.pressKey(KeyEvent.VK_DOWN, 2);
            assertTrue(minimum(enterMicros, 2) >= 8 * 31_000);

            // up to the top: no delay at all
            lab.pressKey(KeyEvent.VK_UP, 10);
            List<Long> fast = new ArrayList<>();
            // Times from before the key presses are dropped, and so is the enter already running
            // when the rate changed.
            enterMicros.clear();
            enterMicros.take();
            for (int i = 0; i < 11; i++) {
                fast.add(enterMicros.take());
            }
            // After sorting, index 5 of 11 is the median, so a few slow outliers cannot fail the
            // check.
            fast.sort(null);
            assertTrue(fast.get(5) < 16_000, "enter() took " + fast + " µs");
        }
    }

    /** The shortest of n enter() times, skipping the one in progress. */
    private static long minimum(BlockingQueue<Long> times, int n) throws InterruptedException {
        // Drops times measured before the call, then the enter that may have begun under the old
        // rate, so only the n after it count; with n zero it returns Long.MAX_VALUE.
        times.clear();
        times.take();
        long min = Long.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            min = Math.min(min, times.take());
        }
        return min;
    }

    @Test
    void t7_shuttleLandsIsLoadedByATrainAndTakesOff() throws Exception {
        // the shuttle comes after 2..4 s, not 15..30 s
        System.setProperty("se.lth.cs.trains.uitest", "true");
        try (Lab lab = new Lab()) {
            TrainExample.Occupied occupied = new TrainExample.Occupied();
            // What a train saw when it entered a segment where a shuttle was docked, and how many
            // ms enter() took.
            record Loading(TrackSegment segment, ShuttleState shuttle, long millis) { }
            BlockingQueue<Loading> loadings = new LinkedBlockingQueue<>();
            for (Route route : lab.loadRoutes(RouteData.ROUTES.length)) {
                lab.start("train", () -> Lab.runTrain(route, occupied, s -> {
                    // The shuttle is read before enter(), since once it is loaded the location no
                    // longer has a docked shuttle.
                    ShuttleState shuttle = s instanceof OwnableLocation<?> l ? l.dockedShuttle() : null;
                    long t0 = System.nanoTime();
                    s.enter();
                    if (shuttle != null) {
                        loadings.put(new Loading((TrackSegment) s, shuttle, (System.nanoTime() - t0) / 1_000_000));
                    }
                }));
            }
            // Two Up presses raise the rate from 1 to 4.
            lab.pressKey(KeyEvent.VK_UP, 2);

            // null if no train meets a docked shuttle within 60 s.
            Loading loading = loadings.poll(60, TimeUnit.SECONDS);
            assertNotNull(loading, "no train met a landed shuttle");
            ImmutablePoint dock = loading.segment().point();
            // The dock must lie within 100 of some spaceport's landing site.
            assertTrue(StreamSupport.stream(RouteData.SPACEPORTS.spliterator(), false)
                    .anyMatch(p -> p.landingSite().distanceTo(dock) < 100), "docked at " + dock);
            // loading takes 3.3 s of simulated time, at rate 4
            assertTrue(loading.millis() >= 700, "loaded in " + loading.millis() + " ms");
            assertNull(((OwnableLocation<?>) loading.segment()).dockedShuttle());
            ShuttleState shuttle = loading.shuttle();
            // Polls until the shuttle is no longer visible.
            await("the shuttle has taken off and gone", () -> !shuttle.isVisible());
        }
    }
}

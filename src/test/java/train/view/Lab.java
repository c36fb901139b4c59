package train.view;

import static factory.Windows.await;
import static factory.Windows.components;
import static factory.Windows.newFrame;
import static factory.Windows.onEdt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntPredicate;

import javax.swing.JFrame;
import javax.swing.JLabel;

import examples.TrainExample;
import train.model.Route;
import train.model.Segment;

import util.ui.SwingAccess;

/**
 * A lab program's session with a new {@link TrainView}: it starts train threads as a lab program
 * does, and reads what the window shows. Closing it stops the threads and the window.
 */
class Lab implements AutoCloseable {
    static final String TITLE = "Zorkian Widgetanium Mines";

    final TrainView view;
    final JFrame frame;
    private final List<Thread> threads = new ArrayList<>();

    Lab() {
        AtomicReference<TrainView> created = new AtomicReference<>();
        frame = newFrame(TITLE, () -> created.set(new TrainView()));
        view = created.get();
    }

    /** The code of a train thread. */
    interface TrainCode {
        void run() throws InterruptedException;
    }

    /** How a train thread enters its next segment. */
    interface Entry {
        void enter(Segment s) throws InterruptedException;
    }

    /** Runs a three-segment train on the route until interrupted, entering each segment by entry. */
    static void runTrain(Route route, TrainExample.Occupied occupied, Entry entry) throws InterruptedException {
        Deque<Segment> train = new ArrayDeque<>();
        while (true) {
            Segment head = route.next();
            occupied.acquire(head);
            entry.enter(head);
            train.addFirst(head);
            if (train.size() > 3) {
                Segment tail = train.removeLast();
                tail.exit();
                occupied.release(tail);
            }
        }
    }

    /** Starts a train thread; an interruption ends it quietly. */
    Thread start(String name, TrainCode code) {
        Thread t = new Thread(() -> {
            try {
                code.run();
            } catch (InterruptedException e) {
                // ended by an interruption
            }
        }, name);
        threads.add(t);
        t.start();
        return t;
    }

    /** Loads n routes. */
    Route[] loadRoutes(int n) {
        Route[] routes = new Route[n];
        for (int i = 0; i < n; i++) {
            routes[i] = view.loadRoute();
        }
        return routes;
    }

    <C> C find(Class<C> type) {
        return components(frame, type).get(0);
    }

    /** The status label showing the given text (a thread's name, or its state). */
    JLabel label(String text) {
        await("a status label shows " + text,
                () -> components(find(StatusPanel.class), JLabel.class).stream().anyMatch(l -> text.equals(l.getText())));
        return onEdt(() -> components(find(StatusPanel.class), JLabel.class).stream()
                .filter(l -> text.equals(l.getText())).findFirst().orElseThrow());
    }

    /** Presses a key in the window, as its key listeners get it. */
    void pressKey(int keyCode, int times) {
        onEdt(() -> {
            for (int i = 0; i < times; i++) {
                KeyEvent e = new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode,
                        KeyEvent.CHAR_UNDEFINED);
                for (KeyListener l : frame.getKeyListeners()) {
                    l.keyPressed(e);
                }
            }
            return null;
        });
    }

    /** Paints the component as it shows on screen (also from the event thread). */
    static BufferedImage paint(Component c) {
        return SwingAccess.getConfined(() -> {
            BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, c.getWidth(), c.getHeight());
            c.paint(g);
            g.dispose();
            return image;
        });
    }

    /** Counts the pixels whose RGB value passes the test. */
    static int count(BufferedImage image, IntPredicate rgb) {
        return (int) Arrays.stream(image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()))
                .filter(p -> rgb.test(p & 0xFFFFFF)).count();
    }

    /** Counts the pixels that differ between two images of the same size. */
    static int difference(BufferedImage a, BufferedImage b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    n++;
                }
            }
        }
        return n;
    }

    @Override
    public void close() throws InterruptedException {
        for (Thread t : threads) {
            t.interrupt();
        }
        for (Thread t : threads) {
            t.join(2000);
        }
        onEdt(() -> {
            frame.dispose();
            return null;
        });
    }
}

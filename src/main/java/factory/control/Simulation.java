package factory.control;

import factory.model.Widget;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;

import util.SimulationClock;

/**
 * The thread that runs a single factory: in every time frame taken from its
 * {@link Simulation#clock clock} it advances the press, the painter, the
 * conveyor, the paint splatter and the debris.
 */
public class Simulation<I extends ConveyorItem> extends Thread {

    /**
     * The requested frame length in milliseconds; the clock decides the actual delay.
     */
    private static final long SIM_FRAME_MILLIS = 4;


    //Dimensions of the conveyor system.
    public static final int MARGIN = 8;
    public static final int TOOL_HEIGHT = 72;
    public static final int BELT_CLEARANCE = 36;
    public static final int BELT_THICKNESS = MARGIN / 2;
    //Tool height plus clearance determine the y-coordinate of the top of the belt
    public static final int BELT_TOP = TOOL_HEIGHT + BELT_CLEARANCE;
    public static final int CONVEYOR_LENGTH = 400;
    public static final int CONVEYOR_WHEEL_DIAMETER = 6 * MARGIN;
    public static final int DROPPER_LEEWAY = 30;

    public static final int ENTRY_POSITION  = -45;
    public static final int EXIT_POSITION   = 415;
    /**
     * With the 400-unit conveyor, the press sits at 120 and the painter at 280.
     */
    public static final int PRESS_POSITION  = CONVEYOR_LENGTH * 3 / 10;
    public static final int PAINTER_POSITION = CONVEYOR_LENGTH * 7 / 10;

    public static final int FACTORY_HEIGHT = 164;
    public static final int ITEM_MAX_HEIGHT = 50;
    public static final int ITEM_MINIMUM_DISTANCE = 40;


    public final Debris debris;
    public final Splatter splatter = new Splatter();
    public final PressControl press = new PressControl(this);
    public final PaintControl painter = new PaintControl(this);

    public final ConveyorControl<I> conveyor;

    public final SimulationClock clock = new SimulationClock();
    private final BlockingQueue<Long> seconds = new LinkedBlockingQueue<>();

    //The time spent in the simulation. Seconds are used as the time unit.
    private volatile double t;

    public Simulation( Map<Widget, Function<Simulation<I>,I>> map,
                     Function<Double, Debris.Fragment> f)
    {
        super("factory-simulation");
        // Field initializers have already run, so press and painter are non-null here. The
        // conveyor must be assigned before the debris supplier reads its dynamics.
        conveyor = new ConveyorControl<>(this, x -> map.get(x).apply(this), press, painter, new DynamicState(this));
        // Each fragment receives the conveyor speed at the moment it is created.
        debris = new Debris(() -> f.apply(conveyor.dynamics.getCurrentSpeed()));
    }

    public double getElapsedTime() {
        return t;
    }

    /**
     * Each whole second is queued once and in order, so a slow caller still receives every queued
     * second, oldest first.
     */
    public long awaitNextSecond() throws InterruptedException {
        return seconds.take();
    }

    /**
     * Outputs a warning message in the standard error stream. The message is
     * annotated with the current time.
     *
     * @param format the format string, as in {@link String#format(String, Object...)}
     * @param args the arguments that go into the format string
     */
    public void warning(String format, Object... args) {
        // Converts the time to hundredths of a second. For example, t = 83.456 gives 8345, which
        // prints as "[01:23.45]".
        long t = (long)(100.0 * this.t);
        String msg = String.format(
            "[%02d:%02d.%02d] WARNING: %s\n",
            t/6000,
            (t/100) % 60,
            t % 100,
            format
        );
        // The caller's format is embedded in msg, so args fill only the caller's specifiers. The
        // US locale fixes the decimal point.
        System.err.printf(Locale.US, msg, args);
    }

    final void errorDetected() {
        clock.significantEventDetected();
    }

    @Override
    public void run() {
        conveyor.on();
        // Starting at -1 makes the first frame publish second 0.
        long nSec = -1;
        for ( ; ; ) {
            //the clock selects the length of the time frame, in milliseconds
            double dt = clock.delay(SIM_FRAME_MILLIS) * 0.001;
            // The tools act before the conveyor moves, and the splatter is moved by the same
            // distance d that the conveyor reports.
            press.press(dt, debris);
            painter.paint(dt, debris, splatter);
            double d = conveyor.advance(dt, debris);
            splatter.advance(painter, d);
            debris.disperse(dt);
            // Time advances only after every part has been updated, so all parts see the same time
            // for one frame.
            t += dt;

            // If a single frame spans several seconds, only the last of them is queued.
            long nSec2 = (long) t;
            if (nSec2 != nSec) {
                nSec = nSec2;
                seconds.add(nSec);
            }
        }
    }

}

package factory.control;

import factory.model.Conveyor;
import factory.model.Widget;

import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

/**
 * The conveyor belt. Callers turn it on and off; the simulation thread moves it, loads new items
 * at the entry, hands on the items that reach the exit, and tells the tools what they sense.
 */
public class ConveyorControl<I extends ConveyorItem> implements Conveyor, Iterable<I> {

    /** Full belt speed, in factory units per simulated second. */
    private static final double SPEED = 150;
    /**
     * Starting and stopping both take 12.9 units, so an item that is stopped as soon as a tool
     * senses it comes to rest right under the tool.
     */
    private static final double ACCELERATION = SPEED * SPEED / (2 * 12.9);

    /** The belt's speed and acceleration, as the widgets' inertia sees them. */
    public final DynamicState dynamics;

    private final Simulation<I> sim;
    private final Function<Widget, I> factory;
    private final PressControl press;
    private final PaintControl painter;

    /** The items on the belt, the one nearest the exit first. */
    private final Deque<I> items = new ConcurrentLinkedDeque<>();
    private final BlockingQueue<I> completed = new LinkedBlockingQueue<>();

    private volatile boolean running = false;
    private double speed = 0;
    private volatile double position = 0;
    /** The distance the last loaded item must travel before the next one is loaded. */
    private double gap = 0;

    ConveyorControl(Simulation<I> sim, Function<Widget, I> factory, PressControl press, PaintControl painter, DynamicState dynamics) {
        this.sim = sim;
        this.factory = factory;
        this.press = press;
        this.painter = painter;
        this.dynamics = dynamics;
    }

    @Override
    public void on() {
        running = true;
    }

    @Override
    public void off() {
        running = false;
    }

    /**
     * Moves the belt and its items for a time frame of dt seconds, and returns the distance moved.
     */
    double advance(double dt, Debris debris) {
        double target = running ? SPEED : 0;
        double v = (target > speed) ? Math.min(target, speed + ACCELERATION * dt) : Math.max(target, speed - ACCELERATION * dt);
        double d = 0.5 * (speed + v) * dt;
        dynamics.setSpeed(v, (dt > 0) ? (v - speed) / dt : 0);
        speed = v;
        position += d;
        for (I item : items) {
            item.position += d;
        }
        for (I item = items.peekFirst(); item != null && item.position >= Simulation.EXIT_POSITION; item = items.peekFirst()) {
            completed.add(items.pollFirst());
        }
        I last = items.peekLast();
        if (last == null || last.position >= Simulation.ENTRY_POSITION + gap) {
            var random = ThreadLocalRandom.current();
            Widget[] kinds = Widget.values();
            I item = factory.apply(kinds[random.nextInt(kinds.length)]);
            item.position = Simulation.ENTRY_POSITION;
            items.addLast(item);
            gap = Simulation.ITEM_MINIMUM_DISTANCE + Simulation.DROPPER_LEEWAY * random.nextDouble();
        }
        sense(press);
        sense(painter);
        // an item carried on while the press works on it is smashed
        var pressed = press.currentItem;
        if (running && press.active && pressed != null && !pressed.smashed) {
            pressed.smashed = true;
            sim.errorDetected();
        }
        return d;
    }

    private void sense(ToolControl tool) {
        I found = null;
        for (I item : items) {
            if (item.position >= tool.start && item.position <= tool.end) {
                found = item;
                break;
            }
        }
        if (found != tool.currentItem) {
            tool.notifySensedItem(found);
        }
    }

    /**
     * Returns the distance the belt has moved since the start.
     */
    public double getPosition() {
        return position;
    }

    /**
     * Returns the angle (in radians) the belt's wheels have turned since the start.
     */
    public double getWheelAngle() {
        return position / (Simulation.CONVEYOR_WHEEL_DIAMETER / 2.0);
    }

    /**
     * Blocks until an item has left the belt at its end, and returns it.
     */
    public I awaitNextCompletedItem() throws InterruptedException {
        return completed.take();
    }

    /**
     * Iterates over the items on the belt; safe to use while the belt moves.
     */
    @Override
    public Iterator<I> iterator() {
        return items.iterator();
    }
}

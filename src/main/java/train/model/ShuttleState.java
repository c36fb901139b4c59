package train.model;

import static java.lang.Math.asin;
import static java.lang.Math.atan;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sin;
import static train.model.ShuttleState.ShuttlePhase.*;
import static train.model.ShuttleState.TrainDockingPhase.DOCKED;
import static train.model.ShuttleState.TrainDockingPhase.LEFT;
import static util.Logging.log;

import java.awt.Color;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import javax.swing.Timer;

import train.model.autogen.RouteData;
import train.view.SegmentStore;

import util.ImmutablePoint;
import util.RandomSet;
import util.SimulationClock;

/**
 * The state of a shuttle that lands, is loaded, and takes off, again and again.
 * This class is updated by a {@link Timer} that fires at a constant period.
 */
public class ShuttleState {

    /**
     * SHADOW_DX and SHADOW_DY are derived from WIDTH and HEIGHT, so resizing the shuttle also
     * moves its shadow.
     */
    public static final int WIDTH = 80, HEIGHT = 120, FLAME_LENGTH = 25;
    public static final int SHADOW_DX = WIDTH / 2, SHADOW_DY = 2 * HEIGHT / 3;

    public static final int LANDING_LENGTH = 200;

    /**
     * The length of the diagonal of the space shuttle, including its flame and
     * its shadow.
     */
    public static final int DIAGONAL = (int) Math.hypot(WIDTH + FLAME_LENGTH + Math.abs(SHADOW_DX), HEIGHT + Math.abs(SHADOW_DY)) ;

    /**
     * Whether the UI test mode is enabled through a system property.
     */
    private static final boolean UI_TEST_MODE = System.getProperty("se.lth.cs.trains.uitest", "").length() > 0;

    /**
     * The initial delay, in ms, before a shuttle enters. It is shorter in UI
     * test mode.
     *
     * @see #shuttleTimer
     */
    private static final int SHUTTLE_ENTRY_DELAY = UI_TEST_MODE ? 2000 : 15000;

    /**
     * The shuttle timer period obviously determines the drawing rate. At 16 ms,
     * the rate is about 60 FPS.
     *
     * @see #shuttleTimer
     */
    private static final int SHUTTLE_UPDATE_PERIOD = 16;

    /**
     * The highest simulation rate at which shuttles are shown. Above this
     * limit, no shuttles are shown.
     */
    private static final int MAX_SIMULATION_RATE_FOR_SHUTTLES = 4;

    /**
     * Speeds are in pixels per millisecond, but the time parameter may be
     * scaled depending on the simulation rate.
     */
    private static final double VELOCITY = 0.8, ACCELERATION = 0.0004,
            LOADING_RATE = 3e-4, TURNING_RATE = 0.00015707963267948965, TAKEOFF_RATE = 0.0004,
            SMOKE_DISPERSION_RATE = 7 /* pixels^2 / ms */,
            SMOKE_DISPERSION_THRESHOLD = 110.0;

    /**
     * The circular trajectory of the shuttles is an approximation given by the
     * equation vt/r = tan(alpha), where v is the {@link #VELOCITY}, t is the
     * {@link #SHUTTLE_UPDATE_PERIOD}, r is the turn radius, and alpha is the
     * {@link #TURNING_RATE} times the update period t.
     */
    private static final double TURN_RADIUS = VELOCITY * SHUTTLE_UPDATE_PERIOD / Math.tan(TURNING_RATE * SHUTTLE_UPDATE_PERIOD);

    /**
     * Smoke clouds with an opacity at or below this value are removed from the
     * smoke trail.
     */
    private static final double MINIMUM_VISIBLE_OPACITY = 5.0;

    /**
     * The distance to the top border over which smoke clouds fade out.
     */
    protected static final int FADE_DISTANCE = 200;

    /**
     * The phases of the life cycle of the shuttle.
     */
    public enum ShuttlePhase {

        /**
         * Constants are in life-cycle order; engineOn decides whether update() emits smoke clouds
         * in that phase.
         */
        INITIAL(false),
        ENTERING(true),
        LANDING(false),
        LANDED(false),
        TAKEOFF(true),
        ACCELERATING(true),
        EXITING(true),
        DISPERSE_SMOKETRAIL(false),
        DISABLED(false);

        /**
         * Whether this phase involves the engines.
         */
        public final boolean engineOn;

        private ShuttlePhase(boolean engineOn) {
            this.engineOn = engineOn;
        }
    }

    /**
     * The phases of the train docking.
     */
    protected enum TrainDockingPhase {

        /**
         * Moves to DOCKED when load() is called and to LEFT when load() returns.
         */
        INITIAL,
        DOCKED,
        LEFT,;
    }

    /**
     * This timer controls the updates of the shuttle's state. It starts after
     * an initial delay, which is adjusted when the simulation rate changes.
     *
     * @see #SHUTTLE_ENTRY_DELAY
     * @see #SHUTTLE_UPDATE_PERIOD
     */
    private final Timer shuttleTimer = new Timer(SHUTTLE_UPDATE_PERIOD, this::update);

    /**
     * The movable state of the shuttle.
     */
    protected ShuttlePhase phase = ShuttlePhase.INITIAL;

    /**
     * The docking state of the shuttle, in relation to the trains' events.
     */
    protected TrainDockingPhase trainPhase = TrainDockingPhase.INITIAL;

    /**
     * The smoke trail of the shuttle.
     */
    protected final List<SmokeCloud> smokeTrail = new LinkedList<>();

    /**
     * The coordinates of the shuttle in the track space. The axes are the same as
     * those of Swing graphics contexts (top-left origin, x to the right and y to
     * the bottom).
     */
    protected double x, y;
    /**
     * The current speed of the shuttle.
     */
    private double v = 0;
    /**
     * The direction of the shuttle, in radians.
     */
    protected double direction = Math.PI / 2;
    /**
     * Heading toward a random point on the line y = 0. It is fixed for each run in initialize().
     */
    private double exitDirection;

    protected ImmutablePoint trainStop;
    protected RouteData.Spaceport spaceport;
    protected OwnableLocation<?> trainStopSegment;

    /**
     * The goods load of the shuttle (from empty to 1=full).
     */
    protected double load = 0.;
    /**
     * The color of the carried goods.
     */
    protected Color color = null;
    /**
     * Signed turn rate during ENTERING; its sign tells from which side the direction approaches PI
     * / 2.
     */
    private double entryTurn;
    /**
     * For simulating the altitude (well, from zero to one here).
     */
    protected double altitude = 1.0;
    /**
     * The accumulator of smoke ejection times.
     */
    private double smokeDispersion = 0;
    /**
     * The time of the last update, in nanoseconds, not the time of the last
     * timer event.
     */
    private long lastUpdate;
    /**
     * The three origins of takes off smoke clouds.
     */
    private final RandomSet<Point2D> takeoffSmokepoints = new RandomSet<>(new Point2D.Double(-SHADOW_DX, 0), new Point2D.Double(0, 16.080000000000002), new Point2D.Double(0, -16.080000000000002));
    /**
     * The simulation clock.
     */
    private final SimulationClock clock;
    /**
     * The segments of the track map, used to find the segment where the
     * shuttle docks.
     */
    private final SegmentStore store;

    /**
     * The first update fires after SHUTTLE_ENTRY_DELAY, and the shuttle stays INITIAL until then.
     */
    public ShuttleState(SimulationClock clock, SegmentStore store) {
        this.clock = clock;
        this.store = store;
        initialize();
        shuttleTimer.setInitialDelay(SHUTTLE_ENTRY_DELAY);
        shuttleTimer.start();
    }

    public boolean isVisible() {
        // Rates above MAX_SIMULATION_RATE_FOR_SHUTTLES hide the shuttle even mid-flight, and
        // update() then restarts it.
        return phase != INITIAL && phase != DISABLED && clock.getRate() <= MAX_SIMULATION_RATE_FOR_SHUTTLES;
    }

    /**
     * @return the distance to the top border of the frame, along the direction
     * of the shuttle.
     */
    protected double distanceToTopBorder() {
        // Distance along the heading to the line y = 100. Heading straight up (PI / 2) gives y -
        // 100, and it grows without bound as the heading nears horizontal.
        return (y - 100.0) / Math.sin(direction);
    }

    private static ImmutablePoint findNearestSegment(ImmutablePoint point, RouteData.Route route) {
        // Throws NoSuchElementException if the route has no segments. Among equally near segments
        // the first in array order wins, since sorting is stable.
        return Stream.of(route.segments()).sorted(Comparator.comparing(p -> p.distanceTo(point))).findFirst().get();
    }

    /**
     * Advances the shuttle in its life cycle, scaled by the time elapsed since
     * the last update and by the simulation rate. Above the maximum simulation
     * rate for shuttles, the shuttle is reset instead.
     *
     * @see #shuttleTimer
     */
    private void update(ActionEvent event) {

        double rate = clock.getRate();
        if (rate > MAX_SIMULATION_RATE_FOR_SHUTTLES) {
            // no update of shuttle position
            restart();
            return;
        }
        // dt is real elapsed ms; every phase multiplies it by rate to get simulated ms.
        long time = System.nanoTime();
        double dt = (time - lastUpdate) * 1e-6;
        lastUpdate = time;
        double dx = rate * v * dt * cos(direction);
        double dy = rate * v * dt * sin(direction);
        /*
         * Update the shuttle's state according to its current phase.
         */
        switch (phase) {
            /**
             * A verification that all train threads are live, then we find the
             * segment where the shuttle docks.
             */
            case INITIAL:
                // Shuttles enter only while every route thread shows recent progress; otherwise
                // the entry delay starts over.
                if (rate <= MAX_SIMULATION_RATE_FOR_SHUTTLES && ThreadOwnedRoute.allThreadsLive(clock)) {
                    trainStop = findNearestSegment(spaceport.landingSite(), spaceport.route());
                    trainStopSegment = store.getExistingSegmentAt(trainStop);
                    if (trainStopSegment == null) {
                        log("segment not found: " + spaceport);
                        // Outside UI test mode, a missing docking segment restarts the entry
                        // delay.
                        if (!UI_TEST_MODE) {
                            restart();
                            return;
                        }
                    }
                    // Resets the time base so the first ENTERING step does not count the whole
                    // entry delay as elapsed time.
                    lastUpdate = System.nanoTime();
                    phase = ENTERING;
                } else {
                    restart();
                }
                return;
            case ENTERING:
                x += dx;
                // Screen y grows downward, so a heading of PI / 2 moves the shuttle up.
                y -= dy;
                direction += rate * dt * entryTurn;
                // Snapping to exactly PI / 2 ends the turn straight above the landing site, as
                // arranged by the arc geometry in initialize().
                if (entryTurn > 0 && direction >= Math.PI / 2 || entryTurn < 0 && direction <= Math.PI / 2) {
                    direction = Math.PI / 2;
                    phase = LANDING;
                }
                // DIAGONAL / 2 bounds the half-extent of shuttle, flame and shadow, so above this
                // y nothing of it is drawn.
                if (y < -DIAGONAL / 2) {
                    restart();
                }
                break;
            case LANDING:
                // landingPhase falls from 1 at LANDING_LENGTH above the site to 0 at the site.
                // Resulting altitudes: 1 gives atan(10) / (PI / 2) ≈ 0.94, 0.5 gives ≈ 0.87, and 0
                // gives 0.
                double landingPhase = max(0, min(1, (y - spaceport.landingSite().y()) / LANDING_LENGTH));
                altitude = atan(10 * landingPhase) / (Math.PI / 2);
                direction = Math.PI / 2;
                // The floor of VELOCITY / 100 keeps the shuttle descending near landingPhase 0, so
                // it always reaches the site.
                v = max(VELOCITY / 100, landingPhase * VELOCITY * .95);
                dy = rate * v * dt;
                // Horizontal drift toward the site at 0.3 px per simulated ms, clamped so it never
                // overshoots.
                if (x < spaceport.landingSite().x()) {
                    x = min(spaceport.landingSite().x(), x + rate * dt * 0.3);
                } else if (x > spaceport.landingSite().x()) {
                    x = max(spaceport.landingSite().x(), x - rate * dt * 0.3);
                }
                y -= dy;
                if (y <= spaceport.landingSite().y()) {
                    x = spaceport.landingSite().x();
                    y = spaceport.landingSite().y();
                    v = altitude = 0;
                    phase = LANDED;
                    trainStopSegment.dock(this);
                    // ready to load
                    rate = clock.getRate();
                }
                break;
            case LANDED:
                // Synchronized because load() sets trainPhase on a train thread and waits on this
                // monitor.
                synchronized (this) {
                    switch (trainPhase) {
                        case DOCKED:
                            load += rate * dt * LOADING_RATE;
                            if (load >= 1.0) {
                                load = 1.0;
                            } else {
                                // Until the load is full the shuttle stays LANDED; once full, it
                                // falls through to LEFT and takes off.
                                break;
                            }
                        case LEFT:
                            phase = TAKEOFF;
                            // Wakes the train blocked in load(), now that the phase is no longer
                            // LANDED.
                            notifyAll();
                    }
                }
                break;
            case TAKEOFF:
                // The climb from 0 to 1 takes 2500 simulated ms. v is still 0 here, so the shuttle
                // only rotates.
                altitude += rate * dt * TAKEOFF_RATE;
                // The heading blends linearly from PI / 2 at altitude 0 to exitDirection at
                // altitude 1.
                direction = Math.PI / 2 + (exitDirection - Math.PI / 2) * altitude;
                if (altitude >= 1) {
                    altitude = 1;
                    phase = ACCELERATING;
                }
                break;
            case ACCELERATING:
                x += dx;
                y -= dy;
                // From v = 0 this reaches VELOCITY after 0.8 / 0.0004 = 2000 simulated ms. The dx
                // and dy above still used the old v.
                v += rate * dt * ACCELERATION;
                if (v >= VELOCITY) {
                    v = VELOCITY;
                    phase = EXITING;
                }
                break;
            case EXITING:
                x += dx;
                y -= dy;
                if (y < -DIAGONAL / 2) {
                    // engineOn is false from here on, so no new clouds are made while the old ones
                    // fade.
                    phase = DISPERSE_SMOKETRAIL;
                }
                break;
            case DISPERSE_SMOKETRAIL:
                x += dx;
                y -= dy;
                // The restart waits until the last cloud has disappeared.
                if (smokeTrail.isEmpty()) {
                    restart();
                }
                break;
        }
        // remove disappeared parts of the smoke trail
        for (Iterator<SmokeCloud> smoke = smokeTrail.iterator(); smoke.hasNext();) {
            if (!smoke.next().disperse(dt)) {
                smoke.remove();
            }
        }
        // the shuttle position is updated above, as the smoke cloud constructor reads it
        /**
         * This is where smoke clouds are created, if the engines are ON and they
         * are sufficiently spaced.
         */
        if (phase.engineOn) {
            // At rate 1, one cloud is due every 110 / 7 ≈ 15.7 ms, about one per tick. At higher
            // rates the loop emits several per tick and carries the remainder.
            smokeDispersion += dt * rate * SMOKE_DISPERSION_RATE;
            while (smokeDispersion >= SMOKE_DISPERSION_THRESHOLD) {
                smokeTrail.add(new SmokeCloud());
                smokeDispersion -= SMOKE_DISPERSION_THRESHOLD;
            }
        }
    }

    /**
     * Called by the train when it docks at the shuttle; waits until the
     * shuttle has left the landed phase.
     *
     * @param color The color of the train goods.
     * @throws InterruptedException if interrupted while waiting
     */
    public synchronized void load(Color color) throws InterruptedException {
        // Runs on the train thread. update() and restart() move the phase away from LANDED and
        // notify this monitor.
        this.color = color;
        trainPhase = DOCKED;
        try {
            // Returns at once if the shuttle is not LANDED.
            while (phase == ShuttlePhase.LANDED) {
                wait();
            }
        } finally {
            // Set even on interruption, so a landed shuttle still takes off in update().
            trainPhase = LEFT;
        }
    }

    /**
     * Restarts the timer, clears the smoke trail, and resets the state for a
     * new shuttle sequence.
     */
    private void restart() {
        // Swing's Timer.restart() applies the initial delay again, so the next shuttle waits for
        // it.
        shuttleTimer.restart();
        smokeTrail.clear();
        if (trainStopSegment != null) {
            // a shuttle restarted while landed must not stay docked for the next train
            trainStopSegment.unDock();
        }
        initialize();
        synchronized (this) {
            // Releases a train still waiting in load(), since the phase is now INITIAL.
            notifyAll();
        }
    }

    /**
     * Updates the shuttle timer delay in relation to the new speed factor.
     *
     * @param rate the new speed factor of the simulation
     */
    public void simulationRateChanged(double rate) {
        // Zero, negative, NaN or infinite rates keep this maximal delay.
        int delay = Integer.MAX_VALUE;
        if (rate > 0 && rate < Double.POSITIVE_INFINITY) {
            // rates above 1 do not shorten the delay
            rate = min(rate, 1);
            // Example: rate 0.5 gives 15000 * (1 to 2) / 0.5 = 30 to 60 s. Rate 2 is capped to 1
            // and gives 15 to 30 s.
            delay = (int) (SHUTTLE_ENTRY_DELAY * (1 + Math.random()) / rate);
        }
        shuttleTimer.setInitialDelay(delay);
        // A shuttle in flight keeps flying; a waiting or disabled one picks up the new delay at
        // once.
        if (phase == DISABLED || phase == INITIAL || rate == Double.POSITIVE_INFINITY) {
            restart();
        }
    }

    /**
     * Initialization of a new shuttle run.
     */
    private void initialize() {
        phase = ShuttlePhase.INITIAL;
        trainPhase = TrainDockingPhase.INITIAL;
        // the initial load is zero
        load = 0;
        color = null;
        // start at full altitude
        altitude = 1;
        // pick a random spaceport
        spaceport = RouteData.SPACEPORTS.pick();
        // enter at full speed
        v = VELOCITY;
        // the distance to the landing site in y
        double dy = RouteData.MAP_HEIGHT - (spaceport.landingSite().y() + LANDING_LENGTH) + DIAGONAL / 2;
        // entry angle of the turn
        double entryAngle = asin(dy / TURN_RADIUS);
        // the initial absciss (same thing for the final absciss)
        double dx = TURN_RADIUS * (1 - cos(entryAngle));
        // The turn rises dy and shifts dx along an arc of radius TURN_RADIUS (about 5093 px), so
        // dy must not exceed it, or asin returns NaN. The coin toss picks the side; entryTurn then
        // turns the heading back to PI / 2.
        if (ThreadLocalRandom.current().nextBoolean()) {
            dx = -dx;
            entryTurn = TURNING_RATE;
            direction = Math.PI / 2 - entryAngle;
        } else {
            entryTurn = -TURNING_RATE;
            direction = Math.PI / 2 + entryAngle;
        }
        // the exit site in x after accelerating
        double exitX = DIAGONAL + (RouteData.MAP_WIDTH - 2 * DIAGONAL) * Math.random();
        // Aims from the landing site at (exitX, 0). exitX lies in [DIAGONAL, 1900 - DIAGONAL],
        // with DIAGONAL = hypot(145, 200) ≈ 247.
        exitDirection = atan2(spaceport.landingSite().y(), exitX - spaceport.landingSite().x());
        // set the entry coordinates according to direction
        x = spaceport.landingSite().x() + dx;
        // This works out to 1400 + DIAGONAL / 2 for every spaceport.
        y = spaceport.landingSite().y() + LANDING_LENGTH + dy;
    }

    /**
     * This class represents the dispersing cloud left by the engines.
     */
    public class SmokeCloud {

        /**
         * The size of the cloud, depends on the dispersion over time.
         */
        protected double radiusX = 1, radiusY = 1, opacity;
        /**
         * The color shift.
         */
        protected final int w;
        /**
         * The origin of the cloud, at creation time.
         */
        protected double x, y;

        /**
         * Creates a new smoke cloud.
         *
         */
        public SmokeCloud() {
            double sx, sy, takeoffFade = 1;
            // Engine-on phases other than TAKEOFF, including ENTERING, use the single exhaust
            // point 77 px behind the shuttle.
            if (phase == TAKEOFF) {
                Point2D p = takeoffSmokepoints.pick();
                sx = p.getX();
                sy = p.getY();
                // Gives 0.9 at altitude 0 and 0.7 at altitude 1.
                takeoffFade = .9 - .2 * altitude; // make the opacity go down with altitude
            } else /* EXITING */ {
                sx = -77.0;
                sy = 0;
            } // rotate the source point around the shuttle origin based on the current shuttle direction
            // Screen y points down, hence the minus signs. At heading PI / 2, the point (-77, 0)
            // lands 77 px below the shuttle.
            x = ShuttleState.this.x + sx * cos(direction) - sy * sin(direction);
            y = ShuttleState.this.y - sx * sin(direction) - sy * cos(direction);
            // w in [0, 70) keeps every channel of getColor() at or below 255.
            w = ThreadLocalRandom.current().nextInt(70);
            // Opacity example: 0.9 * 50 at distance 100 gives 45 * 0.5 = 22.5. It never exceeds
            // 60, and it is 0 at or beyond y = 100.
            double distance = distanceToTopBorder();
            // the opacity of all clouds is tempered when they are near the top border of the window
            opacity = takeoffFade * (40 + Math.random() * 20) * max(0, min(1, distance / FADE_DISTANCE));
        }

        /**
         * Updates cloud size and opacity, returns whether the cloud is
         * with enough opacity to be worth keeping.
         *
         * @param dt time elapsed since last update, in ms.
         * @return whether the opacity is high enough
         */
        public boolean disperse(double dt) {
            // the dispersion is proportional to the elapsed simulated time
            double dispersion = dt * clock.getRate() * SMOKE_DISPERSION_RATE / 100;
            // At rate 1 and a 16 ms tick, opacity drops by 1.12, so a cloud starting at 50 lasts
            // about 40 ticks.
            opacity -= dispersion;
            // Each radius grows by 0.5 to 1.5 times the opacity loss.
            radiusX += dispersion * (Math.random() + .5);
            radiusY += dispersion * (Math.random() + .5);
            Random r = ThreadLocalRandom.current();
            // Gaussian jitter with a standard deviation of 3 * rate px per update.
            x += r.nextGaussian() * 3 * clock.getRate();
            y += r.nextGaussian() * 3 * clock.getRate();
            return opacity > MINIMUM_VISIBLE_OPACITY;
        }

        /**
         * @return this cloud's color, as determined by the smoke dispersion
         * process.
         *
         * @see #disperse(double)
         */
        public Color getColor() {
            return new Color(w + 178, w + 178, w + 186, (int) opacity);
        }

        /**
         * @return the Swing shape of this cloud, at its current size.
         *
         * @see #disperse(double)
         */
        public Shape getCloudShape() {
            return new Ellipse2D.Double(x - radiusX, y - radiusY, 2 * radiusX, 2 * radiusY);
        }
    }
}

package train.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import train.model.OwnableLocation;
import train.model.Route;
import train.model.Segment;
import train.model.ThreadOwnedRoute;
import train.model.TrackSegment;
import train.model.autogen.RouteData;

import util.ImmutablePoint;
import util.SimulationClock;
import util.ui.CachedScalableImage;
import util.ui.ColorUtil;
import util.ui.RoundedGradientParams;

/**
 * A drawable route whose next() hands out its segments cyclically and binds the calling thread to
 * the route.
 */
class ViewRoute extends ThreadOwnedRoute implements Route {
    /** Radius of circle for emphasized route. */
    public static final int EMPHASIS_RADIUS = 20;

    /**
     * The route whose next() this thread last called; segment enter()/exit() read it, and it is
     * null on threads that never called next().
     */
    private static final ThreadLocal<ViewRoute> routeForCurrentThread = new ThreadLocal<>();
    /**
     * Outline as wide as a segment image, so it covers the segments along the route.
     */
    private static final Stroke EMPHASIS_OUTLINE_STROKE = new BasicStroke(ViewSegment.TOTAL_SIZE);

    /**
     * Cached image of an active segment in this route's color.
     */
    public final CachedScalableImage segmentActiveImage = new CachedScalableImage(ViewSegment.TOTAL_SIZE,
            ViewSegment.TOTAL_SIZE) {
        @Override
        protected void render(Graphics2D g) {
            ViewSegment.renderActive(g, ViewRoute.this.color);
        }
    };

    private final StatusPanel statusPanel;
    private final ErrorIndicator errorIndicator;
    private final Path2D outline = new Path2D.Double();
    /**
     * Reset by load(), so the constructor check runs on only the first next() after each load.
     */
    private final AtomicBoolean haveCheckedForConstructorCall = new AtomicBoolean(false);
    private SegmentStore.RouteSequence track;
    private int current;

    public ViewRoute(int index, SimulationClock clock, StatusPanel statusPanel, ErrorIndicator errorIndicator) {
        super(clock, index);
        this.statusPanel = statusPanel;
        this.errorIndicator = errorIndicator;

        // Create a single path with which to render subsequent outlines.
        for (Shape shape : RouteData.ROUTES[index].shapes()) {
            // connect=true joins all shapes into one path drawn in a single call.
            outline.append(shape, true);
        }
        outline.closePath();
    }

    public static ViewRoute forCurrentThread() {
        return routeForCurrentThread.get();
    }

    /**
     * Loads this route's segments into the argument store and picks a random
     * starting segment.
     */
    public void load(SegmentStore store) {
        track = store.loadRoute(Arrays.stream(RouteData.ROUTES[index].segments()).map(ViewSegment::new).toArray(ViewSegment[]::new));
        // Start is uniform in [0, track.length); a route with no segments makes nextInt throw.
        current = ThreadLocalRandom.current().nextInt(track.length);

        // Check again for calls to next() from a constructor.
        haveCheckedForConstructorCall.set(false);
    }

    /**
     * Reports an error through the error indicator.
     */
    @Override
    public void indicateError(String description) {
        errorIndicator.activateForProblem(description);
    }

    /**
     * Draws the route outline and a radial gradient circle at each segment the
     * route occupies.
     * 
     * @param emphasis emphasis strength, scaling the opacity of the outline
     *                 and the circles
     */
    public void emphasize(Graphics2D g, float emphasis) {
        // With emphasis 1 the outline alpha is 0.2 and the circles reach 1.0; at 0 the outline
        // vanishes while the circles keep 0.2.
        Color outlineColor = ColorUtil.colorWithAlpha(color, emphasis * 0.2f);

        g.setStroke(EMPHASIS_OUTLINE_STROKE);
        g.setColor(outlineColor);
        g.draw(outline);

        // Route color taken halfway toward black.
        Color gradientColor = ColorUtil.interpolateColor(0.5, color, Color.BLACK);
        RoundedGradientParams params = new RoundedGradientParams(
            ColorUtil.colorWithAlpha(gradientColor, emphasis * 0.8f + 0.2f),
            ColorUtil.transparent(gradientColor),
            3,
            0.4f,
            0.6f
        );

        // Needs load() to have run first, because track is read here without a null check.
        for (TrackSegment trackSegment : track) {
            if (trackSegment.owner() == this) {
                ImmutablePoint p = trackSegment.point();
                g.setPaint(params.createRadialGradientPaint(p.x(), p.y(), EMPHASIS_RADIUS));
                // A 41-pixel box (2*20+1) centered on the segment point.
                g.fillOval((int)p.x() - EMPHASIS_RADIUS, (int)p.y() - EMPHASIS_RADIUS, 2 * EMPHASIS_RADIUS + 1, 2 * EMPHASIS_RADIUS + 1);
            }
        }
    }

    /**
     * Draws the route outline once the route has been loaded.
     */
    public void drawOutline(Graphics2D g) {
        if (track != null) {
            g.draw(outline);
        }
    }

    @Override
    public Segment next() {
        markLive();

        // Matches any "<init>" frame anywhere on the stack, including constructors unrelated to
        // the train.
        if (haveCheckedForConstructorCall.compareAndSet(false, true) &&
            Arrays.stream(Thread.currentThread().getStackTrace())
                .filter(e -> e.getMethodName().equals("<init>"))
                .findAny()
                .isPresent()) {
            System.err.println(
                "** ERROR:\n" +
                        "\n" +
                        "   Your code calls Route method next() from a constructor. The method must\n" +
                        "   be called from the thread code. Move the code for creating a train,\n" +
                        "   including this call, to your thread's run() method (or lambda).\n"
            );
            throw new IllegalStateException("Route.next() called from constructor");
        }

        // Binds the thread on its first call only. The status entry is posted to the EDT, and only
        // when setOwnerThread returns true.
        if (routeForCurrentThread.get() != this) {
            routeForCurrentThread.set(this);
            Thread thread = Thread.currentThread();
            if (setOwnerThread(thread)) {
                SwingUtilities.invokeLater(() -> statusPanel.updateEntry(index, thread));
            }
        }
        TrackSegment trackSegment = track.elementAt(current);
        // Wraps to the start: with 5 segments, index 4 is followed by 0.
        current = (current + 1) % track.length;
        OwnableLocation.segmentLoaded();
        return trackSegment;
    }

    @Override
    public String toString() {
        // Reads track, so it fails before load().
        return String.format("Route #%d (%d segments)", index, track.length);
    }
}

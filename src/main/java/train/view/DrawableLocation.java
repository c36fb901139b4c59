/*
 * Draws track locations in two ways: as idle circles at each point, or as cached per-route images
 * centred on the point while a route owns it. A red error disc can replace the route image when
 * that route has failed. The static drawAll methods walk the store's published locations.
 * renderActive paints the disc that an active image is built from, inside a TOTAL_SIZE square
 * centred at TOTAL_RADIUS.
 */
package train.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;

import train.model.OwnableLocation;

import util.ImmutablePoint;
import util.ui.CachedScalableImage;
import util.ui.RoundedGradientParams;

class DrawableLocation extends OwnableLocation<ViewRoute> {
    /**
     * TOTAL_RADIUS adds half the outline width, rounded up, so the stroke fits: 7 + ceil(1.5) = 9,
     * giving an 18-pixel square.
     */
    public static final int
            COLOR_RADIUS = 7,
            OUTLINE_WIDTH = 3,
            TOTAL_RADIUS = COLOR_RADIUS + (int) Math.ceil(OUTLINE_WIDTH / 2.0),
            TOTAL_SIZE = 2 * TOTAL_RADIUS;
    private static final Stroke STROKE = new BasicStroke(OUTLINE_WIDTH);
    public static final CachedScalableImage errorImage = new CachedScalableImage(TOTAL_SIZE, TOTAL_SIZE) {
        private static final double ERROR_RADIUS = 8.5;
        // A radius of 8.5 matches the outer edge of the outlined circle (7 + 1.5). Around centre 9
        // it spans 0.5 to 17.5, inside the 18-pixel image.
        private static final Shape CIRCLE = new Ellipse2D.Double(TOTAL_RADIUS - ERROR_RADIUS, TOTAL_RADIUS - ERROR_RADIUS,
            2 * ERROR_RADIUS, 2 * ERROR_RADIUS);

        @Override
        protected void render(Graphics2D g) {
            g.setColor(Color.RED);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g.fill(CIRCLE);
        }
    };

    private final Color outline;

    public DrawableLocation(ImmutablePoint point, Color outline) {
        super(point);
        this.outline = outline;
    }

    public static void renderActive(Graphics2D g, Color color) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        // The gradient centre sits 2 pixels up and left of the disc centre, which puts the white
        // highlight off-centre.
        g.setPaint(new RoundedGradientParams(Color.WHITE, color, 5, 0, 0.8f)
            .createRadialGradientPaint(TOTAL_RADIUS - 2, TOTAL_RADIUS - 2, COLOR_RADIUS));
        g.fillOval(TOTAL_RADIUS - COLOR_RADIUS, TOTAL_RADIUS - COLOR_RADIUS, 2 * COLOR_RADIUS, 2 * COLOR_RADIUS);
        g.setStroke(STROKE);
        g.setColor(Color.BLACK);
        g.drawOval(TOTAL_RADIUS - COLOR_RADIUS, TOTAL_RADIUS - COLOR_RADIUS, 2 * COLOR_RADIUS, 2 * COLOR_RADIUS);
    }

    public static void drawAllActive(SegmentStore store, Graphics2D g, double scaleFactor, boolean showErrors) {
        for (DrawableLocation location : store.locations()) {
            ViewRoute route = location.ownerRoute.get();
            // The error disc replaces the route image only when errors are shown, the route has
            // failed and drawIfAvailable reports that it drew; otherwise the route's active image
            // is drawn. Subtracting TOTAL_RADIUS puts the image centre on the point.
            if (route != null && (!showErrors || !route.hasFailed() || !errorImage.drawIfAvailable(g,
                location.point().x() - TOTAL_RADIUS, location.point().y() - TOTAL_RADIUS, scaleFactor))) {
                route.segmentActiveImage.draw(g, location.point().x() - TOTAL_RADIUS, location.point().y() - TOTAL_RADIUS,
                    scaleFactor);
            }
        }
    }

    private void drawIdle(Graphics2D g) {
        // Unlike the cached images, the idle circle is drawn straight around the point in the
        // caller's coordinates.
        Ellipse2D.Double circle = new Ellipse2D.Double(point().x() - COLOR_RADIUS, point().y() - COLOR_RADIUS,
            2 * COLOR_RADIUS, 2 * COLOR_RADIUS);
        g.setColor(Color.WHITE);
        g.fill(circle);
        g.setStroke(STROKE);
        g.setColor(outline);
        g.draw(circle);
    }

    public static void drawAllIdle(SegmentStore store, ViewRoute[] routes, Graphics2D g) {
        // Route outlines are drawn first so each location's circle covers them; drawIdle then sets
        // its own stroke and colour for every location.
        g.setStroke(STROKE);
        g.setColor(ViewSegment.IDLE_COLOR);
        for (ViewRoute route : routes)
            route.drawOutline(g);
        store.locations().forEach(location -> location.drawIdle(g));
    }
}

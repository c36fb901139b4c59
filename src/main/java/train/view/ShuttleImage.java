/*
 * Renders one shuttle's state in layers. First come spaceport rings that fade in on approach, then
 * a drop shadow offset by altitude, then the rotated, altitude-scaled body with a flickering flame
 * in flight, and finally the smoke trail. Position, phase, load and colour come from the inherited
 * state. The body is built from static shapes in shuttle-local coordinates, with the tail at x =
 * -24 and the nose at x = 40. The shadow is a blurred bitmap built once per instance. draw(g,
 * scaleFactor) calls drawSpaceport, then the detailed draw, then drawSmokeCloud for each cloud.
 */
package train.view;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import train.model.ShuttleState;
import train.model.autogen.RouteData;

import util.ImmutablePoint;
import util.SimulationClock;
import util.ui.CachedScalableImage;
import util.ui.ColorUtil;

class ShuttleImage extends ShuttleState {
    private static final Paint ROCKET_FLAME_PAINT = new RadialGradientPaint(
        0, 0, 25f, new float[] { 0, 0.9f, 1 },
        new Color[] { Color.YELLOW, Color.ORANGE, Color.RED.brighter() });
    private static final Color CANOPY_COLOR = new Color(.5f, .95f, 1), WING_COLOR = new Color(.7f, .7f, .7f),
        FIN_COLOR = new Color(.5f, .5f, .5f), OUTLINE_COLOR = WING_COLOR;
    private static final Stroke SHUTTLE_STROKE = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND),
        CANOPY_STROKE = new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND),
        SPACEPORT_OUTER_STROKE = new BasicStroke(6, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND),
        SPACEPORT_INNER_STROKE = new BasicStroke(4, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 10, new float[] {
            11.9f }, 12.23f);
    private static final int SPACEPORT_RADIUS_OUTER = 48, SPACEPORT_RADIUS_INNER = 34, SPACEPORT_DY = 10,
        LANDING_LENGTH = 200;
    /**
     * Any non-empty value of this system property turns on extra markers in drawSpaceport.
     */
    private static final boolean UI_TEST_MODE = System.getProperty("se.lth.cs.trains.uitest", "").length() > 0;

    public ShuttleImage(SimulationClock clock, SegmentStore segmentStore) {
        super(clock, segmentStore);
    }

    public void draw(Graphics2D g, double scaleFactor) {
        // These hints favour speed over quality, with antialiasing off, for everything drawn
        // afterwards on this graphics.
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
        g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        // In the DISPERSE_SMOKETRAIL and DISABLED phases only smoke is drawn. Smoke always comes
        // last, so it lies on top of the shuttle.
        if (phase != ShuttlePhase.DISPERSE_SMOKETRAIL && phase != ShuttlePhase.DISABLED) {
            drawSpaceport(spaceport, g, x, y);
            draw(g, phase, x, y, altitude, direction, load, color, scaleFactor);
        }
        for (SmokeCloud smokeCloud : smokeTrail)
            drawSmokeCloud(smokeCloud, g);
    }

    public void draw(Graphics2D g, ShuttlePhase phase, double x, double y, double altitude, double direction,
                     double load, Color color, double scaleFactor) {
        AffineTransform oldTransform = g.getTransform();
        Composite oldComposite = g.getComposite();
        double distToTopMostBorder = distanceToTopBorder();
        // The shuttle fades out near the top border: at 50 pixels alpha is 50 / 200 = 0.25, and
        // negative distances clamp to 0.
        if (distToTopMostBorder < LANDING_LENGTH)
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                (float) Math.max(0, (distToTopMostBorder / LANDING_LENGTH))));
        g.setStroke(ShuttleImage.SHUTTLE_STROKE);
        // The shadow moves further from the shuttle as altitude grows, along SHADOW_DX and
        // SHADOW_DY.
        g.translate(x + altitude * SHADOW_DX, y + altitude * SHADOW_DY);
        g.rotate(-direction);
        // Offsetting by half the shadow width plus the margin places the shadow bitmap around the
        // rotated origin.
        shadow.draw(g, -ShuttleImage.SHUTTLE_SHADOW_WIDTH / 2 - ShuttleImage.SHUTTLE_SHADOW_MARGIN,
            -ShuttleImage.SHADOW_HEIGHT / 2 - ShuttleImage.SHUTTLE_SHADOW_MARGIN, scaleFactor);
        // Resetting the transform before the second translate keeps the shadow's altitude offset
        // out of the shuttle's own transform.
        g.setTransform(oldTransform);
        g.translate(x, y);
        g.rotate(-direction);
        // Altitude 0 gives 0.65 and altitude 1 gives 1.0, so the shuttle grows as it climbs.
        double shuttleScaleFactor = altitudeScaleFactor(altitude);
        g.scale(shuttleScaleFactor, shuttleScaleFactor);
        // The flame is left out while the shuttle is landed, landing or taking off.
        if (phase != ShuttlePhase.LANDED && phase != ShuttlePhase.LANDING && phase != ShuttlePhase.TAKEOFF) {
            Random random = ThreadLocalRandom.current();
            AffineTransform oldTransform2 = g.getTransform();
            // Moves the flame's base to x = -24, the fuselage's tail edge.
            g.translate(-40 + 16, 0);
            // Fresh random scales each frame make the flame flicker: length from 0.6 to 1.0 and
            // width from 0.15 to 0.25.
            g.scale(0.6 + 0.4 * random.nextDouble(), 0.15 + 0.10 * random.nextDouble());
            g.setPaint(ROCKET_FLAME_PAINT);
            g.fill(ShuttleImage.FLAME);
            g.setTransform(oldTransform2);
        }
        // Wings are filled before the fuselage so it covers their roots; fins and canopy follow on
        // top.
        g.setColor(ShuttleImage.WING_COLOR);
        g.fill(ShuttleImage.LEFT_WING);
        g.fill(ShuttleImage.RIGHT_WING);
        // The colour fills from the tail forward in proportion to load and fades to white. For
        // load 0.5 the stops are 0.0625 and 0.5: solid colour over the first 6.25% of the length,
        // blending to white by the midpoint. The clamps keep the stops strictly increasing, as
        // LinearGradientPaint requires: load 0 gives 0 and 0.01, and load 1 gives 0.99 and 1. A
        // null colour gives plain white.
        g.setPaint(color == null ? Color.WHITE
            : new LinearGradientPaint((float) FUSELAGE_BOUNDS.getMinX(), 0, (float) FUSELAGE_BOUNDS.getMaxX(), 0,
            new float[] {
                (float) Math.max(0, Math.min(load - 0.01, Math.pow(load, 4.0))),
                Math.max(0.01f, (float) load)
            }, new Color[] { color, Color.WHITE }));
        g.fill(ShuttleImage.FUSELAGE);
        g.setColor(ShuttleImage.OUTLINE_COLOR);
        g.draw(ShuttleImage.FUSELAGE);
        g.setColor(ShuttleImage.FIN_COLOR);
        g.fill(ShuttleImage.LEFT_FIN);
        g.fill(ShuttleImage.RIGHT_FIN);
        g.setColor(ShuttleImage.CANOPY_COLOR);
        g.fill(ShuttleImage.CANOPY);
        g.setColor(Color.GRAY);
        g.setStroke(ShuttleImage.CANOPY_STROKE);
        g.draw(ShuttleImage.CANOPY);
        // Only the transform and composite are restored; stroke and paint stay as last set.
        g.setTransform(oldTransform);
        g.setComposite(oldComposite);
    }

    public void drawSmokeCloud(SmokeCloud cloud, Graphics2D g) {
        g.setColor(cloud.getColor());
        g.fill(cloud.getCloudShape());
    }

    public void drawSpaceport(RouteData.Spaceport port, Graphics2D g, double x, double y) {
        if (UI_TEST_MODE && trainStop != null) {
            // Squaring the sine keeps alpha within 0 to 1, and the marker pulses twice per second.
            float alpha = (float) Math.sin(System.currentTimeMillis() * 2 * Math.PI / 1000);
            int r = 5;

            g.setColor(ColorUtil.colorWithAlpha(Color.RED, alpha * alpha));
            g.fillOval(Math.round(trainStop.x() - r), Math.round(trainStop.y() - r), 2 * r, 2 * r);
            g.setColor(Color.BLACK);
            g.setStroke(ShuttleImage.SPACEPORT_OUTER_STROKE);
            // In test mode every spaceport other than this one gets a black outer ring.
            for (RouteData.Spaceport otherPort : RouteData.SPACEPORTS) {
                ImmutablePoint otherPos = otherPort.landingSite();
                if (otherPort != port)
                    g.drawOval(Math.round(otherPos.x() - SPACEPORT_RADIUS_OUTER),
                        Math.round(otherPos.y() + SPACEPORT_DY - SPACEPORT_RADIUS_OUTER), 2 * SPACEPORT_RADIUS_OUTER,
                        2 * SPACEPORT_RADIUS_OUTER);
            }
        }
        ImmutablePoint pos = port.landingSite();
        // Distance is measured in units of LANDING_LENGTH, so rings appear within 400 pixels and
        // fade in as the shuttle nears. At 300 pixels the value is 1.5 and alpha is 0.5; within
        // 200 pixels alpha is 1.
        float relativeDistance = (float) (Math.hypot(x - pos.x(), y - pos.y()) / LANDING_LENGTH);

        if (relativeDistance < 2) {
            float alpha = Math.max(0, Math.min(2 - relativeDistance, 1));

            g.setStroke(ShuttleImage.SPACEPORT_OUTER_STROKE);
            g.setColor(new Color(.9f, .8f, .8f, alpha));
            // Both rings are centred SPACEPORT_DY pixels below the landing site.
            g.drawOval(Math.round(pos.x() - SPACEPORT_RADIUS_OUTER),
                Math.round(pos.y() + SPACEPORT_DY - SPACEPORT_RADIUS_OUTER), 2 * SPACEPORT_RADIUS_OUTER,
                2 * SPACEPORT_RADIUS_OUTER);
            g.setStroke(ShuttleImage.SPACEPORT_INNER_STROKE);
            g.setColor(new Color(.92f, .92f, .92f, alpha));
            g.drawOval(Math.round(pos.x() - SPACEPORT_RADIUS_INNER),
                Math.round(pos.y() + SPACEPORT_DY - SPACEPORT_RADIUS_INNER), 2 * SPACEPORT_RADIUS_INNER,
                2 * SPACEPORT_RADIUS_INNER);
        }
    }

    /**
     * The scale grows linearly with altitude; for example, altitude 0.5 gives 0.825.
     */
    public static double altitudeScaleFactor(double altitude) { return 0.65 + 0.35 * altitude; }

    /**
     * The tail edge runs along x = -24 between y = -12 and 12, and curved sides meet at the nose
     * at x = 40.
     */
    private static Shape createFuselage() {
        Path2D.Double p = new Path2D.Double();

        p.moveTo(40, 0);
        p.quadTo(13, 24, -24, 12);
        p.lineTo(-24, -12);
        p.quadTo(13, -24, 40, 0);
        return p;
    }

    /**
     * The left wing lies at negative y and reaches y = -60. Filling closes the open path
     * implicitly, and the right wing is its mirror.
     */
    private static Shape createLeftWing() {
        Path2D.Double p = new Path2D.Double();

        p.moveTo(-24, -12);
        p.lineTo(-36, -60);
        p.lineTo(-28, -60);
        p.lineTo(0, -16.080000000000002);
        return p;
    }

    private static Shape createLeftFin() {
        Path2D.Double p = new Path2D.Double();

        p.moveTo(-8, -8.4);
        p.lineTo(-37.599999999999994, -30.0);
        p.lineTo(-41.6, -30.0);
        p.lineTo(-24, -8.4);
        p.closePath();
        return p;
    }

    private static Shape createCanopy() {
        Path2D.Double p = new Path2D.Double();

        p.moveTo(28, 3.5999999999999996);
        p.quadTo(20, 7.800000000000001, 16, 8.4);
        p.lineTo(16, -8.4);
        p.quadTo(20, -7.800000000000001, 28, -3.5999999999999996);
        p.closePath();
        return p;
    }

    /**
     * The flame bulges back toward negative x from a base running from y = -24 to 24; draw scales
     * it at the tail.
     */
    private static Shape createFlame() {
        Path2D.Double p = new Path2D.Double();

        p.moveTo(0, -24);
        p.quadTo(-65, 0, 0, 24);
        p.closePath();
        return p;
    }

    /**
     * MIRROR must be declared before the shapes, because static fields initialise in textual order
     * and the mirrored shapes use it.
     */
    private static final AffineTransform MIRROR = AffineTransform.getScaleInstance(1, -1);
    private static final Shape FUSELAGE = createFuselage(), LEFT_WING = createLeftWing(),
        RIGHT_WING = MIRROR.createTransformedShape(ShuttleImage.LEFT_WING), LEFT_FIN = createLeftFin(),
        RIGHT_FIN = MIRROR.createTransformedShape(ShuttleImage.LEFT_FIN), CANOPY = createCanopy(),
        FLAME = createFlame();
    /**
     * The fuselage bounds give the gradient's endpoints, x = -24 to 40.
     */
    private static final Rectangle FUSELAGE_BOUNDS = FUSELAGE.getBounds();
    private static final int SHUTTLE_SHADOW_MARGIN = 5;
    /**
     * The shadow is drawn at ground-level size, a scale of 0.65.
     */
    private static final double SHADOW_SCALE = altitudeScaleFactor(0.0);
    private static final int SHUTTLE_SHADOW_WIDTH = (int) Math.round(WIDTH * SHADOW_SCALE),
        SHADOW_HEIGHT = (int) Math.round(HEIGHT * SHADOW_SCALE);
    /**
     * A 5-pixel margin on each side gives the blur room to spread.
     */
    private static final int SHADOW_BITMAP_WIDTH = SHUTTLE_SHADOW_WIDTH + 2 * SHUTTLE_SHADOW_MARGIN,
        SHADOW_BITMAP_HEIGHT = SHADOW_HEIGHT + 2 * SHUTTLE_SHADOW_MARGIN;
    /**
     * Each instance builds its own shadow bitmap once, at construction; render only copies it.
     */
    private final CachedScalableImage shadow = new CachedScalableImage(ShuttleImage.SHADOW_BITMAP_WIDTH,
        ShuttleImage.SHADOW_BITMAP_HEIGHT) {
        private final Color SHADOW_COLOR = new Color(64, 64, 64, 48);
        private final BufferedImage bitmap = new BufferedImage(ShuttleImage.SHADOW_BITMAP_WIDTH,
            ShuttleImage.SHADOW_BITMAP_HEIGHT, BufferedImage.TYPE_INT_ARGB);

        {
            // This 5x5 Gaussian-like kernel has weights summing to 273/273 = 1, so each pass keeps
            // the overall opacity.
            float[] weights =
                { 1f / 273, 4f / 273, 7f / 273, 4f / 273, 1f / 273, 4f / 273, 16f / 273, 26f / 273, 16f / 273, 4f / 273,
                    7f / 273, 26f / 273, 41f / 273, 26f / 273, 7f / 273, 4f / 273, 16f / 273, 26f / 273, 16f / 273,
                    4f / 273, 1f / 273, 4f / 273, 7f / 273, 4f / 273, 1f / 273 };
            // The shadow shape is the union of fuselage, wings and fins; the canopy lies inside
            // the fuselage and adds nothing.
            Area shadowShape = new Area(ShuttleImage.FUSELAGE) {
                {
                    add(new Area(ShuttleImage.LEFT_WING));
                    add(new Area(ShuttleImage.RIGHT_WING));
                    add(new Area(ShuttleImage.LEFT_FIN));
                    add(new Area(ShuttleImage.RIGHT_FIN));
                }
            };
            RenderingHints hints = new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            BufferedImageOp shadowBlur = new ConvolveOp(new Kernel(5, 5, weights), ConvolveOp.EDGE_NO_OP, hints);
            BufferedImage shadowBitmapTmp = new BufferedImage(ShuttleImage.SHADOW_BITMAP_WIDTH,
                ShuttleImage.SHADOW_BITMAP_HEIGHT, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = shadowBitmapTmp.createGraphics();

            g.translate(ShuttleImage.SHUTTLE_SHADOW_MARGIN, ShuttleImage.SHUTTLE_SHADOW_MARGIN);
            g.scale(ShuttleImage.SHADOW_SCALE, ShuttleImage.SHADOW_SCALE);
            g.setColor(SHADOW_COLOR);
            // Shifts shuttle-local coordinates so the wings, which span y = -60 to 60, start at
            // the top margin. The earlier scale shrinks this offset too.
            g.translate(40, 60);
            g.fill(shadowShape);
            g.dispose();
            // ConvolveOp cannot filter an image into itself, so five passes alternate between two
            // buffers. The odd count leaves the final result in bitmap.
            shadowBlur.filter(shadowBitmapTmp, bitmap);
            shadowBlur.filter(bitmap, shadowBitmapTmp);
            shadowBlur.filter(shadowBitmapTmp, bitmap);
            shadowBlur.filter(bitmap, shadowBitmapTmp);
            shadowBlur.filter(shadowBitmapTmp, bitmap);
        }

        @Override protected void render(Graphics2D g) { g.drawImage(bitmap, 0, 0, null); }
    };
}

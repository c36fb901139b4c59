package factory.view.widgets;

import factory.control.DynamicState;
import factory.control.Simulation;
import factory.model.Widget;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint.CycleMethod;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

import util.ui.ColorUtil;

/**
 * View for round, shiny widgets: an upper and a lower half-ellipse, 30 units wide, on a common
 * centre line.
 */
abstract class RoundWidgetView extends WidgetView
{
    private static final double WIDTH = 30;
    /** Tilt (radians) per unit of belt acceleration, for an inertia of 1. */
    private static final double TILT_PER_ACCELERATION = 0.0003;
    private static final double MAX_TILT = 0.35;

    private final double bottomHeight, topHeight;
    private final Color color, reflection;
    private final double inertia, glossiness, highlightSize;
    private final boolean fragile;

    /**
     * @param inertia        how much the widget tilts when the belt speeds up or slows down
     * @param glossiness     strength of the reflection, 0 to 1
     * @param highlightSize  size of the reflection, relative to the radius
     * @param fragile        true if pressing it at all smashes it
     */
    RoundWidgetView (Widget kind, Simulation<WidgetView> sim, float runningPaintOpacity,
            double bottomHeight, double topHeight, Color color, Color reflection,
            double inertia, double glossiness, double highlightSize, boolean fragile)
    {
        super(kind, sim, runningPaintOpacity);
        this.bottomHeight = bottomHeight;
        this.topHeight = topHeight;
        this.color = color;
        this.reflection = reflection;
        this.inertia = inertia;
        this.glossiness = glossiness;
        this.highlightSize = highlightSize;
        this.fragile = fragile;
    }

    /**
     * Creates the paint of a shiny sphere of radius r, drawn in the square (0, 0, 2r, 2r) and lit
     * from the upper left.
     *
     * @param color          body color
     * @param reflection     color of the reflected light
     * @param r              radius
     * @param focus          x and y of the brightest point
     * @param glossiness     strength of the reflection, 0 to 1
     * @param highlightSize  size of the reflection, relative to the radius (below 0.5)
     */
    protected static Paint createSphereGradient (Color color, Color reflection, double r,
            double focus, double glossiness, double highlightSize)
    {
        return new RadialGradientPaint(
                new Point2D.Double(r, r), (float) r, new Point2D.Double(focus, focus),
                new float[] { 0, (float) highlightSize, 0.5f, 1 },
                new Color[] { reflection, ColorUtil.interpolateColor(glossiness, color, reflection),
                        color, color.darker() },
                CycleMethod.NO_CYCLE);
    }

    @Override
    public void draw (Graphics2D g, DynamicState dynamics, double scale, boolean quality,
            boolean icon)
    {
        // the press flattens the top
        final double top = topHeight * (1 - 0.6 * cutRatio);
        final double height = bottomHeight + top;
        final double tilt = TILT_PER_ACCELERATION * inertia
                * dynamics.getAcceleration(INERTIA_DELAY);
        // standing on the belt, tilting about the bottom, drawn in a 30 by 30 box
        g.translate(position, Simulation.BELT_TOP);
        g.rotate(-Math.max(-MAX_TILT, Math.min(MAX_TILT, tilt)));
        g.translate(-WIDTH / 2, -height);
        g.scale(1, height / WIDTH);
        final double centre = WIDTH * top / height;
        final Path2D shape = new Path2D.Double();
        shape.append(new Arc2D.Double(0, 0, WIDTH, 2 * centre, 0, 180, Arc2D.OPEN), false);
        shape.append(new Arc2D.Double(0, 2 * centre - WIDTH, WIDTH, 2 * (WIDTH - centre),
                180, 180, Arc2D.OPEN), true);
        shape.closePath();
        final Color fill = interpolateFillColor(color);
        g.setPaint(quality ? createSphereGradient(fill, reflection, WIDTH / 2, 0.35 * WIDTH,
                glossiness, highlightSize) : fill);
        g.fill(shape);
        drawRunningPaint(g, (float) (WIDTH / 2), 0, WIDTH, shape);
    }

    @Override
    public boolean isSmashed ()
    {
        return super.isSmashed() || (fragile && cutRatio > 0);
    }
}

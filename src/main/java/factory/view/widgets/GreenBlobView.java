package factory.view.widgets;

import factory.control.DynamicState;
import factory.control.Simulation;
import factory.model.Widget;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;

/**
 * View for green blobs: soft lumps that the press squashes from 50 to 30 units high.
 */
public class GreenBlobView extends WidgetView
{
    private static final Color BLOB_COLOR = new Color(90, 210, 70);
    private static final Color BLOB_SHADOW = new Color(30, 120, 30);
    private static final float RUNNING_PAINT_OPACITY = 0.6f;
    private static final double FULLY_PRESSED = 0.99;
    /** Shear per unit of belt acceleration, so the blob wobbles when the belt starts and stops. */
    private static final double SHEAR_PER_ACCELERATION = 0.0004;
    private static final double MAX_SHEAR = 0.4;

    //------------------------------------------------------------------------

    /** Creates a blob, not yet pressed or painted, for the given simulation. */
    public GreenBlobView (Simulation<WidgetView> simulation)
    {
        super(Widget.GREEN_BLOB, simulation, RUNNING_PAINT_OPACITY);
    }

    @Override
    public void draw (Graphics2D g, DynamicState dynamics, double scale, boolean quality,
            boolean icon)
    {
        // pressing makes it lower and a little wider, with a flat top
        final double h = 50 - 20 * cutRatio;
        final double w = 30 + 6 * cutRatio;
        final double flat = 0.6 * w * cutRatio;
        final double shear = SHEAR_PER_ACCELERATION * dynamics.getAcceleration(INERTIA_DELAY);
        g.translate(position, Simulation.BELT_TOP);
        g.shear(Math.max(-MAX_SHEAR, Math.min(MAX_SHEAR, shear)), 0);
        final Path2D shape = new Path2D.Double();
        shape.moveTo(-w / 2, 0);
        shape.curveTo(-w / 2 - 3, -0.6 * h, -flat / 2 - 0.4 * (w - flat), -h, -flat / 2, -h);
        shape.lineTo(flat / 2, -h);
        shape.curveTo(flat / 2 + 0.4 * (w - flat), -h, w / 2 + 3, -0.6 * h, w / 2, 0);
        shape.closePath();
        final Color fill = interpolateFillColor(BLOB_COLOR);
        g.setPaint(quality ? new GradientPaint(0, (float) -h, fill, 0, 0, interpolateFillColor(BLOB_SHADOW)) : fill);
        g.fill(shape);
        if (quality) {
            g.setColor(interpolateFillColor(Color.WHITE, 0.45));
            g.fill(new Ellipse2D.Double(-w / 4, -0.85 * h, w / 5, h / 5));
        }
        drawRunningPaint(g, 0, (float) -h, h, shape);
    }

    @Override protected String compressionStatus () {
        return cutRatio < FULLY_PRESSED ? "insufficiently pressed" : null;
    }

    @Override protected String paintStatus () {
        return paintRatio > 0 ? "painted" : null;
    }
}

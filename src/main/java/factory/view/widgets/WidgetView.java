package factory.view.widgets;

import factory.control.ConveyorItem;
import factory.control.DynamicState;
import factory.control.Simulation;
import factory.model.Widget;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.util.Deque;
import java.util.LinkedList;

import util.ui.ColorUtil;

public abstract class WidgetView extends ConveyorItem {
    /** Color for painted items */
    public static final Color PAINT_COLOR = new Color(0xFF1400);

    /** Delay before inertia appears */
    protected static final double INERTIA_DELAY = 0.15;

    /** simulation context */
    protected final Simulation<WidgetView> sim;

    /**
     * Multiplied by paintRatio to get the paint alpha.
     */
    private final float runningPaintOpacity;


    /**
     * Constructor
     * @param model game model
     * @param sim simulation context
     * @param runningPaintOpacity starting alpha of running paint
     */
    WidgetView(Widget model, Simulation<WidgetView> sim, float runningPaintOpacity) {
        super(model);
        this.sim = sim;
        this.runningPaintOpacity = runningPaintOpacity;
    }

    /**
     * Draws the item
     * @param g graphics context
     * @param dynamics physics state for computing the draw position
     * @param scale drawing scale
     * @param quality false at minimum quality
     * @param icon true if drawn as a counter icon
     */
    public abstract void draw(Graphics2D g, DynamicState dynamics,
        double scale, boolean quality, boolean icon);

    protected String getDescription() {
        // Uses the last underscore-separated part of the kind name, so BIG_RED_BALL gives "ball".
        // A name made only of underscores splits to an empty array and yields "--".
        final int nbrParts = kind.toString().split("_").length;
        return (nbrParts > 0 ? kind.toString().split("_")[nbrParts - 1].toLowerCase() : "--");
    }

    /**
     * Check for item failure and log failures.
     * The base class just checks for smash and has a callback
     * for additional failure modes. Subclasses should overload
     * the failure checks.
     *
     * @return true if item is OK
     */
    public boolean isOk() {
        final Deque<String> failures = new LinkedList<>();
        // A smashed item skips the compression check, but its paint is still checked.
        if (isSmashed()) {
            failures.add("smashed");
        } else {
            final String compFail = compressionStatus();
            if (compFail != null) {
                failures.add(compFail);
            }
        }
        final String paintFail = paintStatus();
        if (paintFail != null) {
            failures.add(paintFail);
        }

        final boolean ok = failures.isEmpty();
        if (!ok) {
            final String desc = getDescription();
            // Picks "an" only for descriptions starting with a lowercase e.
            final String namedesc = (desc.startsWith("e") ? "an" : "a") + " " + desc;
            switch (failures.size()) {
                case 1:
                    sim.warning("%s was %s", namedesc, failures.removeFirst());
                    break;
                case 2:
                    // Arguments are evaluated left to right, so failures print in the order they
                    // were added.
                    sim.warning("%s was both %s and %s", namedesc, failures.removeFirst(), failures.removeFirst());
                    break;
                default:
                    // The last failure is taken out first so it follows "and", giving "a, b, and
                    // c".
                    final String last = failures.removeLast();
                    sim.warning("%s was %s, and %s", namedesc, String.join(", ", failures), last);
                    break;
            }
        }
        return ok;
    }

    protected String compressionStatus() {
        return null;
    }

    protected abstract String paintStatus();

    /**
     * Interpolates a color depending on the amount of paint.
     * @param color base color
     * @return new computed color
     */
    protected final Color interpolateFillColor (Color color) {
        return ColorUtil.interpolateColor(paintRatio, color, PAINT_COLOR);
    }

    /**
     * Interpolates a color depending on the amount of paint, using a
     * custom curve to interpolate between the two colors.
     * @param color base color
     * @param b shape parameter of the interpolation curve
     * @return new computed color
     */
    protected final Color interpolateFillColor (Color color, double b) {
        return ColorUtil.interpolateColor(paintRatio, color, PAINT_COLOR, b);
    }

    /**
     * Draws paint of an object that's running.
     *
     * @param g       graphics context to use
     * @param cursorX x-coordinate of head of running paint
     * @param cursorY y-coordinate of head of running paint
     * @param maxSize maximum size of the running paint
     * @param s shape of painted object
     */
    protected final void drawRunningPaint(Graphics2D g, float cursorX, float cursorY,
            double maxSize, Shape s) {

        // Uses this item's cutRatio as the fill ratio.
        drawRunningPaint(g, cursorX, cursorY, maxSize, s, runningPaintOpacity, paintRatio, cutRatio);
    }

    /**
     * Draws paint of an object that's running, statically
     *
     * @param g       graphics context to use
     * @param cursorX x-coordinate of head of running paint
     * @param cursorY y-coordinate of head of running paint
     * @param maxSize maximum size of the running paint
     * @param s shape of painted object
     * @param alphaValue  Starting alpha of paint
     * @param paintRatio  0 for no paint, 1 for full paint, other for gradient
     * @param fillRatio   0 for unfilled, 1 for filled
     */
    protected static void drawRunningPaint(Graphics2D g, float cursorX, float cursorY, double maxSize, Shape s,
        float alphaValue,  double paintRatio, double fillRatio) {

        // With no paint, nothing is drawn and g is left unchanged.
        if (paintRatio > 0) {
            if (fillRatio > 0) {
                final double scalar = 0.4;
                // Fill pushes the paint head down and shrinks it by up to 40%. For example,
                // maxSize 10 and fillRatio 1 move cursorY down by 4 and leave maxSize at 6.
                cursorY += scalar * maxSize * fillRatio;
                maxSize = maxSize * (1 - scalar * fillRatio);
            }

            // Alpha scales with the amount of paint, so half paint at opacity 0.8 gives alpha 0.4.
            final Color paint = ColorUtil.colorWithAlpha(PAINT_COLOR, alphaValue * (float) paintRatio);
            if (paintRatio < 1.0) {
                final Color zeroAlpha = ColorUtil.transparent(paint);
                // Fractions stay strictly increasing, as RadialGradientPaint requires, because
                // paintRatio is strictly between 0 and 1 here. Paint is solid out to paintRatio of
                // the radius and then fades to transparent.
                RadialGradientPaint rgp = new RadialGradientPaint(
                        cursorX, cursorY, (float) (paintRatio * Math.hypot(maxSize, cursorX)),
                        new float[] {(float) paintRatio, 1},
                        new Color[] {paint, zeroAlpha});
                g.setPaint(rgp);
            } else {
                g.setColor(paint);
            }
            // The hint stays set on g after this call.
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.fill(s);
        }
    }
}

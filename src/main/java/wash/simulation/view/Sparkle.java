/*
 * Draws small four-pointed star glints at fixed points, each with its own random period, size and
 * near-white colour. The points come from two generated tables, one array per garment. Callers
 * pass the current and previous frame times to draw, which uses them to decide whether to paint
 * each star and at what size.
 */
package wash.simulation.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import util.ImmutablePoint;

import wash.simulation.view.autogen.SparkleData;

class Sparkle {

    public static final Sparkle[] SHIRT_SPARKLE =
        Stream.of(SparkleData.SHIRT_SPARKLE_POINTS).map(Sparkle::new).toArray(Sparkle[]::new);
    public static final Sparkle[] SOCKS_SPARKLE =
        Stream.of(SparkleData.SOCKS_SPARKLE_POINTS).map(Sparkle::new).toArray(Sparkle[]::new);

    /**
     * Solid colour out to a fifth of the radius, then a fade to fully transparent at the edge.
     */
    private static final float[] GRADIENT_FRACTIONS = {0.2f, 1.0f};
    private final ImmutablePoint p;
    /**
     * A random period from 3000 to 5999, in the same units as the times passed to draw.
     */
    private final long period = 3000 + ThreadLocalRandom.current().nextLong(3000);
    private final int xwidth;
    private final int ywidth;
    private final int xdiv;
    private final int ydiv;
    private final Color[] gradientColors;
    /**
     * A star can appear only during the first half of one period in every eight.
     */
    private static final int LONG_PERIOD = 8;

    @SuppressWarnings("SuspiciousNameCombination")
    public Sparkle(ImmutablePoint p) {
        this.p = p;
        // Choice 0 gives divisors 1 and 1, choice 1 gives 1 and 2, and choice 2 gives 2 and 1, so
        // at most one axis is slowed and stretched.
        int choice = ThreadLocalRandom.current().nextInt(3);
        xdiv = 1 + choice / 2;
        ydiv = 1 + choice % 2;
        xwidth = (10 + ThreadLocalRandom.current().nextInt(10)) * xdiv;
        ywidth = (10 + ThreadLocalRandom.current().nextInt(10)) * ydiv;
        int red = 220 + ThreadLocalRandom.current().nextInt(36);
        int green = 220 + ThreadLocalRandom.current().nextInt(36);
        int blue = 220 + ThreadLocalRandom.current().nextInt(36);
        this.gradientColors = new Color[] {
            new Color(red, green, blue),
            new Color(red, green, blue, 0)};
    }

    @SuppressWarnings("IntegerMultiplicationImplicitCastToLong")
    public void draw(Graphics2D g, AffineTransform transform, long now, long lastTime) {
        long lastPeriod = lastTime / period;
        // Paints only when now and lastTime fall in different period-long intervals.
        if (now / period == lastPeriod) {
            return;
        }

        long phase = now % (period * LONG_PERIOD);
        if (phase < period / 2) {
            // The angle runs from 0 to just under pi. With divisor 1, sin cubed peaks at angle
            // pi/2 (phase period/4); with divisor 2 it only rises.
            double angle = 2 * Math.PI * phase / period;
            double dx = xwidth * Math.pow(Math.sin(angle / xdiv), 3);
            double dy = ywidth * Math.pow(Math.sin(angle / ydiv), 3);
            Point2D center = transform.transform(new Point2D.Float(p.x(), p.y()), null);
            Path2D path = new Path2D.Double();
            // Four curves, each using the centre as its control point, join the four tips and
            // pinch the outline into a star.
            path.moveTo(center.getX() - dx, center.getY());
            path.quadTo(center.getX(), center.getY(), center.getX(), center.getY() - dy);
            path.quadTo(center.getX(), center.getY(), center.getX() + dx, center.getY());
            path.quadTo(center.getX(), center.getY(), center.getX(), center.getY() + dy);
            path.quadTo(center.getX(), center.getY(), center.getX() - dx, center.getY());
            g.setPaint(new RadialGradientPaint(
                center,
                0.7f * (float)Math.max(1.0, Math.max(Math.abs(dx), Math.abs(dy))),
                GRADIENT_FRACTIONS,
                gradientColors));
            g.fill(path);
        }
    }
}

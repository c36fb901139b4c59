package util.ui;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.RadialGradientPaint;

/**
 * Gradient stops that shade a rounded surface: from the bright colour at the centre (start) to the
 * dark colour at the edge (end), darkening faster towards the edge as light on a cylinder does.
 */
public class RoundedGradientParams {

    /** Stop positions, increasing, within [0, 1]. */
    public final float[] fractions;
    /** Stop colours, one per fraction. */
    public final Color[] colors;

    /** Gradient of the given number of stops over the whole range [0, 1]. */
    public RoundedGradientParams(Color bright, Color dark, int steps) {
        this(bright, dark, steps, 0, 1);
    }

    /** Gradient of the given number of stops, placed evenly from start to end. */
    public RoundedGradientParams(Color bright, Color dark, int steps, float start, float end) {
        this(new float[steps], new Color[steps]);
        for (int i = 0; i < steps; i++) {
            float t = i / (steps - 1f);
            fractions[i] = start + (end - start) * t;
            // 1 - sqrt(1 - t^2) is how far a circle's surface has turned away at distance t
            colors[i] = ColorUtil.interpolateColor(1 - Math.sqrt(1 - t * t), bright, dark);
        }
    }

    private RoundedGradientParams(float[] fractions, Color[] colors) {
        this.fractions = fractions;
        this.colors = colors;
    }

    /**
     * @return a symmetric gradient across a whole cylinder: dark at both ends, bright in the
     *         middle (for gradients that start at 0)
     */
    public RoundedGradientParams mirrored() {
        int n = fractions.length;
        RoundedGradientParams m = new RoundedGradientParams(new float[2 * n - 1], new Color[2 * n - 1]);
        for (int i = 0; i < n; i++) {
            m.fractions[n - 1 - i] = 0.5f - fractions[i] / 2;
            m.fractions[n - 1 + i] = 0.5f + fractions[i] / 2;
            m.colors[n - 1 - i] = m.colors[n - 1 + i] = colors[i];
        }
        return m;
    }

    /** @return a paint running from the first stop at (x1, y1) to the last at (x2, y2) */
    public LinearGradientPaint createLinearGradientPaint(float x1, float y1, float x2, float y2) {
        return new LinearGradientPaint(x1, y1, x2, y2, fractions, colors);
    }

    /** @return a paint running from the first stop at the centre to the last at radius r */
    public RadialGradientPaint createRadialGradientPaint(float cx, float cy, float r) {
        return new RadialGradientPaint(cx, cy, r, fractions, colors);
    }
}

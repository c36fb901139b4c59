package util.ui;

import java.awt.Color;

public class ColorUtil {

    public static final Color TRANSPARENT = new Color(0,0,0,0);


    /**
     * Interpolates between the source and the destination color and scales the resulting alpha.
     *
     * @param x key value; the value 0.0 will cause only the source Color to be returned,
     *             the value 1.0 only the destination Color
     * @param srcColor takes effect for smaller key values
     * @param destColor takes effect for larger key values
     * @param cutoff factor applied to the interpolated alpha value
     * @return an interpolated translucent Color
     */
    public static Color interpolateColor(double x, Color srcColor, Color destColor, double cutoff) {
        // Near the ends, with an alpha factor of about 1, the input color is returned unchanged: x
        // = 0.002 yields srcColor.
        if (x < 1d/255 && cutoff > 254d/255) {
            return srcColor;
        }
        if (x > 254d/255 && cutoff > 254d/255) {
            return destColor;
        }
        final int src_r = srcColor.getRed();
        final int src_g = srcColor.getGreen();
        final int src_b = srcColor.getBlue();
        final int src_t = srcColor.getAlpha();
        final int dest_r = destColor.getRed();
        final int dest_g = destColor.getGreen();
        final int dest_b = destColor.getBlue();
        final int dest_t = destColor.getAlpha();
        // Channels are truncated: halfway from black to white gives 127. x or cutoff outside 0..1
        // can leave the 0..255 range, which Color rejects with IllegalArgumentException.
        return new Color((int) (src_r * (1d-x) + dest_r * x),
                         (int) (src_g * (1d-x) + dest_g * x),
                         (int) (src_b * (1d-x) + dest_b * x),
                         (int) (cutoff * (src_t * (1d-x) + dest_t * x)));
    }


    /**
     * Interpolates between the source and the destination color.
     *
     * @param x key value; the value 0.0 will cause only the source Color to be returned,
     *             the value 1.0 only the destination Color
     * @param srcColor takes effect for smaller key values
     * @param destColor takes effect for larger key values
     * @return an interpolated Color
     */
    public static Color interpolateColor(double x, Color srcColor, Color destColor) {
        return interpolateColor(x, srcColor, destColor, 1.0);
    }


    /** Calculates a gradient transition between several colors. */
    public static Color interpolateColor(double x, float[] relativeOffsets, Color[] colors) {
        int i = 0;
        // Stops at the first offset not below x, so relativeOffsets[i-1] < x <=
        // relativeOffsets[i]. The divisor below is therefore never zero, even for repeated
        // offsets.
        while (i < relativeOffsets.length && x > relativeOffsets[i]) {
            i++;
        }
        if (i == 0) {
            return colors[0];
        }
        else if (i >= relativeOffsets.length) {
            return colors[colors.length - 1];
        }
        else {
            return ColorUtil.interpolateColor((x - relativeOffsets[i - 1]) /
                                              (relativeOffsets[i] - relativeOffsets[i - 1]),
                                              colors[i - 1], colors[i]);
        }
    }


    /** Creates an entirely transparent color from the given input color. */
    public static Color transparent(Color color) {
        return colorWithAlpha(color, 0f);
    }


    /** Creates a color from an input color with a changed alpha value. */
    public static Color colorWithAlpha(Color color, float alpha) {
        // Uses the float constructor; alpha must lie within 0..1.
        return new Color(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f, alpha);
    }
}

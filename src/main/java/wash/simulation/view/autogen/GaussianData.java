package wash.simulation.view.autogen;

import java.awt.image.Kernel;

/**
 * Symmetric 3×3 weights, heaviest at the centre; SIZE is both width and height.
 */
public class GaussianData {
    public static final int SIZE = 3;
    private static final float[] COEFFICIENTS = {
        0.006117f, 0.00624f, 0.006117f,
        0.00624f, 0.006366f, 0.00624f,
        0.006117f, 0.00624f, 0.006117f,
    };
    public static final Kernel KERNEL = new Kernel(SIZE, SIZE, COEFFICIENTS);
}

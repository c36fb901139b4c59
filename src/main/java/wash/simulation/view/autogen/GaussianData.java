/*
 * Supplies a fixed 3 by 3 blur kernel for java.awt.image convolution.
 */
package wash.simulation.view.autogen;

import java.awt.image.Kernel;

public class GaussianData {
    public static final int SIZE = 3;
    /**
     * The weights are symmetric and sum to about 1, so blurring keeps brightness.
     */
    private static final float[] COEFFICIENTS = {
        0.109636f, 0.11184f, 0.109636f,
        0.11184f, 0.114098f, 0.11184f,
        0.109636f, 0.11184f, 0.109636f,
    };
    public static final Kernel KERNEL = new Kernel(SIZE, SIZE, COEFFICIENTS);
}

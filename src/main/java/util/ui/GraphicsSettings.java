package util.ui;

import java.awt.AWTError;
import java.awt.GraphicsEnvironment;

/**
 * Graphics settings fixed at start-up.
 */
public class GraphicsSettings {

    /**
     * Whether a lowered animation frame rate was asked for, with the system property
     * {@code se.lth.cs.lowered_frame_rate=true}.
     */
    public static final boolean LOWERED_FRAME_RATE_REQUESTED = Boolean.getBoolean("se.lth.cs.lowered_frame_rate");

    /**
     * Whether the default screen draws each user-space pixel as (at least) 2x2 device pixels.
     */
    public static final boolean PIXEL_DOUBLE_DISPLAY_DETECTED = detectPixelDoubling();

    private GraphicsSettings() {
    }

    private static boolean detectPixelDoubling() {
        try {
            return !GraphicsEnvironment.isHeadless() && GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice().getDefaultConfiguration().getDefaultTransform().getScaleX() >= 2;
        } catch (AWTError e) {
            return false;
        }
    }
}

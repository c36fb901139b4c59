package util.ui;

import java.util.Locale;

/**
 * Selects the hardware-accelerated Java2D pipeline of the platform. Call it before any AWT or
 * Swing use; settings given by the user on the command line are kept.
 */
public class GraphicsAcceleration {

    private GraphicsAcceleration() {
    }

    /** Enables the accelerated rendering pipeline, unless the user chose one. */
    public static void enable() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.startsWith("windows")) {
            setIfAbsent("sun.java2d.d3d", "true");
        } else if (os.startsWith("mac")) {
            setIfAbsent("sun.java2d.metal", "true");
        } else {
            setIfAbsent("sun.java2d.xrender", "true");
        }
    }

    private static void setIfAbsent(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }
}

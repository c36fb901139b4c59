package util;

import java.util.Locale;

/**
 * Debug trace of the instrumentation, printed to stderr. Silent unless the
 * system property {@code se.lth.cs.logging} is set to true.
 */
public final class Logging {
    private static final boolean ENABLED = Boolean.getBoolean("se.lth.cs.logging");

    private Logging() {
    }

    /**
     * Prints the printf-style message with the current thread's name, if logging is enabled.
     * Without arguments the format is printed as it is.
     */
    public static void log(String format, Object... args) {
        if (ENABLED) {
            String text = args.length == 0 ? format : String.format(Locale.US, format, args);
            System.err.println("[" + Thread.currentThread().getName() + "] " + text);
        }
    }
}

package util;

import java.io.PrintStream;
import java.util.Locale;

/**
 * Prints helpful informational messages.
 */
public class Hint {
    private static final PrintStream out = System.err;
    private static final String INDENT = "   ";
    private static final int LINE_WIDTH = 60;

    public static void printHeading(String title) {
        out.println(title + "\n");
    }

    /**
     * Prints the formatted text indented and word-wrapped at {@code LINE_WIDTH}.
     */
    public static void printSection(String format, Object... args) {
        // Locale.US keeps number formatting the same across host locales.
        String text = String.format(Locale.US, format, args);

        // Track the current column to decide where to wrap.
        StringBuilder wrapped = new StringBuilder(INDENT);
        int col = INDENT.length();
        // Runs of spaces, CR and LF become single breaks; a leading separator yields an empty
        // first word.
        for (String word : text.split("( |\r|\n)+")) {
            int len = word.length();
            // Wraps before a word that would reach column 60. A word longer than the line is
            // printed unbroken.
            if (col + len >= LINE_WIDTH) {
                wrapped.append(System.lineSeparator()).append(INDENT);
                col = INDENT.length();
            }
            wrapped.append(word).append(' ');
            col += len + 1;
            // Two spaces follow a word ending in a period.
            if (word.endsWith(".")) {
                wrapped.append(' ');
                ++col;
            }
        }
        wrapped.append(System.lineSeparator());

        out.println(wrapped);
    }

    /**
     * Indented to match {@code printSection(String, Object...)} output.
     */
    public static void println(String format, Object... args) {
        out.printf(Locale.US, INDENT + format + "\n", args);
    }

    public static void println() {
        out.println();
    }
}

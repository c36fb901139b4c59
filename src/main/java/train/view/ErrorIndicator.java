/*
 * Shows a red banner label with an HTML message about an uncaught exception or a detected problem,
 * and reports whether it has been raised.
 */
package train.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class ErrorIndicator extends JLabel {
    private boolean active = false;
    private static final Font FONT = new Font("SansSerif", Font.PLAIN, 12)
        .deriveFont(AffineTransform.getScaleInstance(1.1, 1.0))
        .deriveFont(Map.of(TextAttribute.TRACKING, 0.05));

    public ErrorIndicator() {
        // A single space in white text on an opaque white background keeps the label's height
        // while it shows nothing.
        super(" ");
        setBackground(Color.WHITE);
        setForeground(Color.WHITE);
        setOpaque(true);
        setFont(FONT);
    }

    public void activateForException(Thread thread, Throwable e) {
        // If the throwable has no message, string concatenation inserts "null".
        activate("<span style='font-family:monospace;font-weight:700'>" + e.getClass().getName() + "</span> in "
            + thread.getName() + ": " + e.getMessage());
    }

    public void activateForProblem(String problem) {
        activate("<span style='font-weight:700'>Problem detected</span>: " + problem);
    }

    private void activate(String message) {
        // The flag, text and background all change inside the posted task, so isActive turns true
        // only once the Swing thread has run it.
        SwingUtilities.invokeLater(() -> {   // Run on Swing thread, because caller might not be
            active = true;
            setText(String.format("""
                <html>&nbsp;&nbsp;&nbsp;%s&nbsp;&nbsp;<b>[see console]</b>&nbsp;&nbsp;&nbsp;</html>""",
                message));
            setBackground(Color.RED);
        });
    }

    public boolean isActive() { return active; }
}

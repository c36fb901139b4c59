/*
 * Draws an LED colon as two filled dots, centred across a 150-unit-wide item and set symmetrically
 * above and below the middle of the 790-unit height.
 */
package util.ui.led;

import java.awt.Graphics2D;

/**
 * Two dots, as between hours and minutes.
 */
public class LedColon extends LedPanel.Item {
    private static final int WIDTH = 150;
    private static final int DOT = 90;
    private static final int DOT_OFFSET = 160;

    /**
     * Creates a colon.
     */
    public LedColon() {
        super(WIDTH);
    }

    @Override
    protected void paint(Graphics2D g, boolean enabled) {
        int x = (WIDTH - DOT) / 2;
        int middle = LedPanel.UNIT_HEIGHT / 2;
        // With middle 395, the dots' top edges sit at 395 - 160 - 45 = 190 and 395 + 160 - 45 =
        // 510, each starting at x = 30.
        g.fillOval(x, middle - DOT_OFFSET - DOT / 2, DOT, DOT);
        g.fillOval(x, middle + DOT_OFFSET - DOT / 2, DOT, DOT);
    }
}

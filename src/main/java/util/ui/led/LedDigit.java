package util.ui.led;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;

/**
 * A seven-segment digit with a decimal dot at its bottom right.
 */
public class LedDigit extends LedPanel.Item {
    private static final int WIDTH = 530;

    private static final double THICKNESS = 90;
    private static final double HALF = THICKNESS / 2;
    /** Gap between the tips of neighbouring segments. */
    private static final double GAP = 10;

    private static final double LEFT = 30 + HALF, RIGHT = 390 - HALF;
    private static final double TOP = 30 + HALF, MIDDLE = LedPanel.UNIT_HEIGHT / 2.0, BOTTOM = 760 - HALF;

    /**
     * Segments a (top), b (upper right), c (lower right), d (bottom), e (lower left),
     * f (upper left), g (middle); bit i of a code mask lights segment i.
     */
    private static final Shape[] SEGMENTS = {
        horizontal(TOP), vertical(RIGHT, TOP, MIDDLE), vertical(RIGHT, MIDDLE, BOTTOM),
        horizontal(BOTTOM), vertical(LEFT, MIDDLE, BOTTOM), vertical(LEFT, TOP, MIDDLE),
        horizontal(MIDDLE)
    };

    /**
     * Indexed by code: 0-9 the digits, 10 blank, 11 '-', 12 'C', 13 'E', 14 'o', 15 'r', 16 '°'.
     */
    private static final int[] CODE_MASKS = {
        0b0111111, 0b0000110, 0b1011011, 0b1001111, 0b1100110,
        0b1101101, 0b1111101, 0b0000111, 0b1111111, 0b1101111,
        0, 0b1000000, 0b0111001, 0b1111001, 0b1011100, 0b1010000, 0b1100011
    };

    private static final Shape DOT = new Ellipse2D.Double(410, 760 - THICKNESS, THICKNESS, THICKNESS);

    private int code = 10;
    private boolean dotVisible;

    /**
     * Creates a blank digit without dot.
     */
    public LedDigit() {
        super(WIDTH);
    }

    /**
     * Shows the given code: 0-9 the digits, 10 blank, 11 '-', 12 'C', 13 'E', 14 'o', 15 'r',
     * 16 '°'.
     */
    public void setDigit(int code) {
        if (this.code != code) {
            this.code = code;
            repaint();
        }
    }

    /**
     * Lights or clears the decimal dot.
     */
    public void setDotVisible(boolean visible) {
        if (dotVisible != visible) {
            dotVisible = visible;
            repaint();
        }
    }

    @Override
    protected void paint(Graphics2D g, boolean enabled) {
        int mask = CODE_MASKS[code];
        for (int i = 0; i < SEGMENTS.length; i++) {
            if ((mask & (1 << i)) != 0) {
                g.fill(SEGMENTS[i]);
            }
        }
        if (dotVisible) {
            g.fill(DOT);
        }
    }

    /** A pointed horizontal bar between the left and right centre lines. */
    private static Shape horizontal(double y) {
        Path2D.Double p = new Path2D.Double();
        p.moveTo(LEFT + GAP, y);
        p.lineTo(LEFT + GAP + HALF, y - HALF);
        p.lineTo(RIGHT - GAP - HALF, y - HALF);
        p.lineTo(RIGHT - GAP, y);
        p.lineTo(RIGHT - GAP - HALF, y + HALF);
        p.lineTo(LEFT + GAP + HALF, y + HALF);
        p.closePath();
        return p;
    }

    /** A pointed vertical bar at x from y0 to y1. */
    private static Shape vertical(double x, double y0, double y1) {
        Path2D.Double p = new Path2D.Double();
        p.moveTo(x, y0 + GAP);
        p.lineTo(x + HALF, y0 + GAP + HALF);
        p.lineTo(x + HALF, y1 - GAP - HALF);
        p.lineTo(x, y1 - GAP);
        p.lineTo(x - HALF, y1 - GAP - HALF);
        p.lineTo(x - HALF, y0 + GAP + HALF);
        p.closePath();
        return p;
    }
}

package util.ui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

import util.SimulationClock;

/**
 * A vertical slider that sets the rate of a simulation clock, in powers of two. The slider follows
 * the clock when its rate is changed elsewhere. As a key listener (added to a window) it lets the
 * Up and Down arrow keys, and the '+' and '-' keys, move the slider one position.
 */
public class RateSlider extends JPanel implements KeyListener {

    private static final Font LABEL_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 10);

    private final JSlider slider;
    private final int stepsPerDoubling;
    private final boolean extremes;
    private final int minPosition;
    private final int maxPosition;

    /** A slider from 1/8x to 8x, with positions for pause (0x) and unlimited rate at the ends. */
    public RateSlider(SimulationClock clock) {
        this(clock, -3, 3, 1, true);
    }

    /**
     * A slider from rate 2^minExponent to 2^maxExponent.
     *
     * @param stepsPerDoubling the number of slider positions per doubling of the rate
     * @param extremes         whether to add positions for pause (rate 0, at the bottom) and
     *                         unlimited rate (infinity, at the top)
     */
    public RateSlider(SimulationClock clock, int minExponent, int maxExponent, int stepsPerDoubling, boolean extremes) {
        super(new BorderLayout());
        this.stepsPerDoubling = stepsPerDoubling;
        this.extremes = extremes;
        int extra = extremes ? 1 : 0;
        minPosition = minExponent * stepsPerDoubling - extra;
        maxPosition = maxExponent * stepsPerDoubling + extra;
        slider = new JSlider(SwingConstants.VERTICAL, minPosition, maxPosition, positionOf(clock.getRate()));

        Hashtable<Integer, JLabel> labels = new Hashtable<>();
        for (int e = minExponent; e <= maxExponent; e++) {
            labels.put(e * stepsPerDoubling, label(e < 0 ? "1/" + (1 << -e) + "x" : (1 << e) + "x"));
        }
        if (extremes) {
            labels.put(minPosition, label("0x"));
            labels.put(maxPosition, label("\u221e"));
        }
        slider.setLabelTable(labels);
        slider.setPaintLabels(true);
        slider.setOpaque(false);
        // the window, not the slider, keeps the keyboard focus
        slider.setFocusable(false);
        add(slider, BorderLayout.CENTER);

        // setRate only when the position means another rate than the clock's, so that following
        // a rate between two positions does not change it
        slider.addChangeListener(e -> {
            if (slider.getValue() != positionOf(clock.getRate())) {
                clock.setRate(rateOf(slider.getValue()));
            }
        });
        clock.addSwingListener(clock::getRate, rate -> slider.setValue(positionOf(rate)));
    }

    private static JLabel label(String text) {
        JLabel label = new JLabel(text);
        label.setFont(LABEL_FONT);
        return label;
    }

    private double rateOf(int position) {
        if (extremes && position == minPosition) {
            return 0;
        }
        if (extremes && position == maxPosition) {
            return Double.POSITIVE_INFINITY;
        }
        return Math.pow(2, position / (double) stepsPerDoubling);
    }

    /** @return the slider position nearest to the rate */
    private int positionOf(double rate) {
        long position = Math.round(Math.log(rate) / Math.log(2) * stepsPerDoubling);
        return (int) Math.max(minPosition, Math.min(maxPosition, position));
    }

    @Override
    public void keyPressed(KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_UP -> slider.setValue(slider.getValue() + 1);
            case KeyEvent.VK_DOWN -> slider.setValue(slider.getValue() - 1);
            default -> { /* not ours */ }
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
        switch (e.getKeyChar()) {
            case '+' -> slider.setValue(slider.getValue() + 1);
            case '-' -> slider.setValue(slider.getValue() - 1);
            default -> { /* not ours */ }
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // nothing
    }
}

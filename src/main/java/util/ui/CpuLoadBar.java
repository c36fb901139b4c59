/*
 * Swing panel showing overall system CPU load as a vertical bar, with a tick and label for each
 * available core. A Swing Timer polls the platform's OperatingSystemMXBean every 100 ms and
 * repaints only when the reading changes. If the bean is not the com.sun.management variant, load
 * is never read and stays 0.
 */
package util.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import javax.swing.JPanel;
import javax.swing.Timer;

public class CpuLoadBar extends JPanel {

    private static final int UPDATE_PERIOD = 100;   // in ms

    private static final int BAR_WIDTH = 10;
    private static final int MARGIN = 4;

    private static final OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
    private static final Color LOAD_BAR_BACKGROUND = Color.WHITE;

    private final int cores = Runtime.getRuntime().availableProcessors();
    private final Color foreground;
    private final Color internalLineColor;
    private final int top;
    private final int side;
    private final int bottom;

    private double load;


    public CpuLoadBar() {
        this(20, 20, 20, Color.GRAY);
    }


    public CpuLoadBar(int top, int side, int bottom, Color foreground) {
        // Width covers margin, bar, a 4 px tick, 32 px for labels and side padding; the bar itself
        // is 200 px tall plus top and bottom padding.
        Dimension size = new Dimension(MARGIN + BAR_WIDTH + 4 + 32 + 2 * side, 200 + top + bottom);
        setPreferredSize(size);
        setMinimumSize(size);
        setOpaque(true);
        // Glyphs are squeezed to 80% height so labels fit between closely spaced ticks.
        setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10)
            .deriveFont(AffineTransform.getScaleInstance(1, 0.8)));

        this.top = top;
        this.side = side;
        this.bottom = bottom;
        this.foreground = foreground;
        // Halfway between the foreground colour and the white bar background, used for the faint
        // lines inside the bar.
        this.internalLineColor = ColorUtil.interpolateColor(0.5, foreground, LOAD_BAR_BACKGROUND);

        // Swing Timer fires on the event thread, so load is written and painted on the same
        // thread.
        Timer timer = new Timer(UPDATE_PERIOD, e -> periodicUpdate());
        timer.start();
    }


    private void periodicUpdate() {
        if(bean instanceof com.sun.management.OperatingSystemMXBean) {
            double newLoad = ((com.sun.management.OperatingSystemMXBean) bean).getCpuLoad();
            // A negative reading means unavailable and keeps the previous value; an unchanged
            // value skips the repaint.
            if (newLoad >= 0 && newLoad != load) {
                load = newLoad;
                repaint();
            }
        }
    }


    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2D = (Graphics2D) g;
        FontMetrics fontMetrics = g2D.getFontMetrics();

        super.paintComponent(g2D);

        int contentWidth = 2 * MARGIN + BAR_WIDTH + 8 + fontMetrics.stringWidth(Integer.toString(cores));
        int loadBarHeight = getHeight() - top - bottom;

        // Centres the content horizontally and starts below the top padding.
        g2D.translate(0.5 * (getWidth() - contentWidth), top);

        int scale = loadBarHeight - 2 * MARGIN;
        g2D.setColor(LOAD_BAR_BACKGROUND);
        // Example: load 0.25 with a 180 px interior fills 45 px at the bottom.
        int filled = (int) Math.round(load * scale);

        // overall load
        g2D.fillRect(MARGIN, MARGIN, BAR_WIDTH, scale - filled);
        g2D.setColor(foreground);
        g2D.fillRect(MARGIN, MARGIN + scale - filled, BAR_WIDTH, filled);

        // single cores
        for (int i = 0; i < cores; i++) {
            // Ticks run from the top down: with 8 cores and scale 180, tick i=1 sits at
            // round(22.5) = 23 px and is labelled 7, the number of fully busy cores at that level.
            int y = MARGIN + (int) Math.round((double) (scale * i) / cores);
            g2D.setColor(foreground);
            g2D.drawLine(MARGIN + BAR_WIDTH, y, MARGIN + BAR_WIDTH + 4, y);
            g2D.setColor(internalLineColor);
            g2D.drawLine(MARGIN, y, MARGIN + BAR_WIDTH, y);
            float textY = SwingAccess.verticallyAlignedStringY(y, fontMetrics);
            g2D.setColor(Color.DARK_GRAY);
            g2D.drawString(String.format("%d", cores - i), MARGIN + BAR_WIDTH + 8, textY);
        }

        // bar frame
        g2D.setColor(foreground);
        g2D.drawRect(MARGIN, MARGIN, BAR_WIDTH, scale);
    }
}

package util.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A panel that draws animated content of a fixed size (the content size), scaled to fit the panel
 * and centred in it. Once {@link #startTimer()} is called, a {@link FrameTimer} repaints it at the
 * frame rate, and lowers the drawing quality when frames are dropped.
 */
public abstract class ScalableAnimationView extends JPanel {

    private int contentWidth;
    private int contentHeight;
    private double previousScale = 0;
    private FrameTimer frameTimer = null;

    /** A view whose preferred size and content size are both width x height. */
    public ScalableAnimationView(int width, int height) {
        this(width, height, 1.0);
    }

    /**
     * A view with the preferred size width x height, showing content of size (width / scale) x
     * (height / scale).
     */
    public ScalableAnimationView(int width, int height, double scale) {
        setPreferredSize(new Dimension(width, height));
        contentWidth = (int) Math.round(width / scale);
        contentHeight = (int) Math.round(height / scale);
    }

    /**
     * Sets the size of the content, which is then scaled to fit the panel. (The panel's own size
     * is set by its layout.)
     */
    @Override
    public void setSize(int width, int height) {
        contentWidth = width;
        contentHeight = height;
        repaint();
    }

    /** Starts repainting this view at the frame rate. Call it on the event thread. */
    public void startTimer() {
        frameTimer = new FrameTimer(getClass().getSimpleName(), () -> SwingUtilities.invokeLater(this::repaint));
        frameTimer.start();
    }

    /**
     * Draws the content.
     *
     * @param g       graphics in content coordinates
     * @param scale   the factor from content to panel coordinates
     * @param quality the drawing quality the frame rate allows
     */
    protected abstract void paintComponent(Graphics2D g, double scale, FrameTimer.Quality quality);

    /** Fills the content area with the background colour. */
    protected void paintDefaultBackground(Graphics2D g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, contentWidth, contentHeight);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        FrameTimer timer = frameTimer;
        if (timer != null) {
            timer.beginFrame();
        }
        double scale = Math.min(getWidth() / (double) contentWidth, getHeight() / (double) contentHeight);
        if (timer != null && scale != previousScale) {
            // a smaller view may again manage a frame rate lowered for a larger one
            timer.resetStatistics(scale < previousScale);
        }
        previousScale = scale;
        Graphics2D g = (Graphics2D) graphics.create();
        g.translate((getWidth() - scale * contentWidth) / 2, (getHeight() - scale * contentHeight) / 2);
        g.scale(scale, scale);
        paintComponent(g, scale, timer == null ? FrameTimer.Quality.FULL : timer.currentQuality());
        g.dispose();
        if (timer != null) {
            timer.endFrame();
        }
    }
}

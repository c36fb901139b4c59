package util.ui;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleConsumer;

/**
 * One scale factor for a view drawn in unscaled units, plus the components whose bounds follow
 * it. Everything except getScale() is meant for the Swing event thread.
 */
public class ScaleState {
    private volatile double scale = 1.0;
    private final Map<Component, Rectangle> scaledComponents = new LinkedHashMap<>();
    private final List<DoubleConsumer> listeners = new ArrayList<>();

    /**
     * Returns the current scale (1.0 at first).
     */
    public double getScale() {
        return scale;
    }

    /**
     * Sets the scale, then sets the bounds of all automatically scaled components and calls the
     * scale change listeners with the new scale.
     */
    public void setScale(double scale) {
        this.scale = scale;
        scaledComponents.forEach(this::applyBounds);
        for (DoubleConsumer listener : listeners) {
            listener.accept(scale);
        }
    }

    /**
     * Keeps the component's bounds at the given unscaled rectangle times the scale, from now on.
     */
    public void scaleAutomatically(Component c, Rectangle unscaled) {
        Rectangle r = new Rectangle(unscaled);
        scaledComponents.put(c, r);
        applyBounds(c, r);
    }

    /**
     * Keeps the component's bounds at the given unscaled rectangle times the scale, from now on.
     */
    public void scaleAutomatically(Component c, int x, int y, int width, int height) {
        scaleAutomatically(c, new Rectangle(x, y, width, height));
    }

    /**
     * Repaints the part of the component given in unscaled units, with a pixel of margin for
     * rounding.
     */
    public void repaint(Component c, Rectangle unscaled) {
        Rectangle r = scaled(unscaled);
        c.repaint(r.x - 1, r.y - 1, r.width + 2, r.height + 2);
    }

    /**
     * Adds a listener that setScale calls with the new scale.
     */
    public void addScaleChangeListener(DoubleConsumer listener) {
        listeners.add(listener);
    }

    private void applyBounds(Component c, Rectangle unscaled) {
        c.setBounds(scaled(unscaled));
    }

    /**
     * Rounds the edges rather than the size, so neighbouring rectangles stay flush.
     */
    private Rectangle scaled(Rectangle r) {
        double s = scale;
        int x0 = (int) Math.round(r.x * s), y0 = (int) Math.round(r.y * s);
        int x1 = (int) Math.round((r.x + r.width) * s), y1 = (int) Math.round((r.y + r.height) * s);
        return new Rectangle(x0, y0, x1 - x0, y1 - y0);
    }
}

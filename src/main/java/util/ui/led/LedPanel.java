package util.ui.led;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * A row of LED items (digits, colons, icons) in one tone, scaled to the panel's height. The panel
 * itself is transparent; it is meant to sit on a black background.
 */
public class LedPanel extends JComponent {

    /**
     * Item drawings use this height; an item's width is given in the same units.
     */
    static final int UNIT_HEIGHT = 790;

    /**
     * LED colours: active for a lit item, dimmed for a disabled one.
     */
    public enum Tone {
        YELLOW(new Color(255, 204, 0), new Color(100, 76, 0)),
        RED(new Color(255, 48, 32), new Color(160, 24, 16));

        /** Colour of a lit, enabled item. */
        public final Color active;
        /** Colour of a disabled item. */
        public final Color dimmed;

        Tone(Color active, Color dimmed) {
            this.active = active;
            this.dimmed = dimmed;
        }
    }

    /**
     * One element of the panel. A hidden item is not drawn but keeps its place; a disabled item
     * is drawn dimmed. Its methods are meant for the Swing event thread.
     */
    public abstract static class Item {
        private final int width;
        private boolean visible = true;
        private boolean enabled = true;
        private LedPanel panel;

        /**
         * @param width the item's width, in units where the item is 790 high
         */
        protected Item(int width) {
            this.width = width;
        }

        /**
         * Draws the item in its own units (790 high). The panel has set the tone's active or
         * dimmed colour.
         * @param enabled whether both the item and its panel are enabled
         */
        protected abstract void paint(Graphics2D g, boolean enabled);

        /** Shows or hides the item; a hidden item keeps its place. */
        public void setVisible(boolean visible) {
            if (this.visible != visible) {
                this.visible = visible;
                repaint();
            }
        }

        /** Tells whether the item is shown. */
        public boolean isVisible() {
            return visible;
        }

        /** Enables the item, or disables it so that it is drawn dimmed. */
        public void setEnabled(boolean enabled) {
            if (this.enabled != enabled) {
                this.enabled = enabled;
                repaint();
            }
        }

        /** Repaints the panel holding this item, if any. */
        void repaint() {
            if (panel != null) {
                panel.repaint();
            }
        }
    }

    private final Tone tone;
    private final double padding;
    private final double margin;
    private final Item[] items;

    /**
     * @param tone the LED colours
     * @param padding the gap between items, as a fraction of the panel height
     * @param margin the space before the first and after the last item, as a fraction of the
     *               panel height
     * @param items the items, left to right; each can belong to one panel only
     */
    public LedPanel(Tone tone, double padding, double margin, Item... items) {
        this.tone = tone;
        this.padding = padding;
        this.margin = margin;
        this.items = items.clone();
        for (Item item : this.items) {
            item.panel = this;
        }
    }

    /**
     * Returns the width the panel needs at the given height.
     */
    public int calculateWidth(int height) {
        double width = 2 * margin * height + padding * height * (items.length - 1);
        for (Item item : items) {
            width += widthOf(item, height);
        }
        return (int) Math.round(width);
    }

    /**
     * Returns the width of one item, without gaps, at the given panel height.
     */
    public double widthOf(Item item, int height) {
        return item.width * (double) height / UNIT_HEIGHT;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int height = getHeight();
        double scale = height / (double) UNIT_HEIGHT;
        double x = margin * height;
        for (Item item : items) {
            if (item.visible) {
                Graphics2D itemGraphics = (Graphics2D) g2.create();
                itemGraphics.translate(x, 0);
                itemGraphics.scale(scale, scale);
                boolean enabled = item.enabled && isEnabled();
                itemGraphics.setColor(enabled ? tone.active : tone.dimmed);
                item.paint(itemGraphics, enabled);
                itemGraphics.dispose();
            }
            x += widthOf(item, height) + padding * height;
        }
        g2.dispose();
    }
}

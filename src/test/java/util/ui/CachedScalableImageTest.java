/*
 * Checks CachedScalableImage: draw renders the image and paints it, a null background leaves the
 * target's pixels outside what render paints, and after requestUpdate drawIfAvailable shows the
 * new content at the same scale. Square paints only a 2 by 2 quarter, so each test can tell what
 * render painted from what lay below it.
 */
package util.ui;

import static factory.Windows.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class CachedScalableImageTest {
    /** Renders a 4 by 4 square, of the given colour in its top-left quarter. */
    private static class Square extends CachedScalableImage {
        /**
         * volatile, so a render on a thread other than the test's sees a colour set by the test.
         */
        volatile Color color = Color.RED;

        Square(Color background) {
            super(4, 4, background);
        }

        @Override
        protected void render(Graphics2D g) {
            g.setColor(color);
            g.fillRect(0, 0, 2, 2);
        }
    }

    private final BufferedImage target = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
    private final Graphics2D g = target.createGraphics();

    @Test
    void anImageWithoutBackgroundLeavesWhatLiesBelow() {
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, 4, 4);
        // Only the red top-left quarter is painted; pixel (3, 3) keeps the black below.
        new Square(null).draw(g, 0, 0, 1);
        assertEquals(Color.RED.getRGB(), target.getRGB(0, 0));
        assertEquals(Color.BLACK.getRGB(), target.getRGB(3, 3));
    }

    @Test
    void anUpdateReachesDrawIfAvailableAtAnUnchangedScale() {
        Square square = new Square(Color.WHITE);
        square.draw(g, 0, 0, 1);
        assertEquals(Color.RED.getRGB(), target.getRGB(0, 0));

        square.color = Color.BLUE;
        square.requestUpdate();
        await("the new content is drawn", () -> {
            // Draws on each poll until the re-rendered blue content is available.
            square.drawIfAvailable(g, 0, 0, 1);
            return target.getRGB(0, 0) == Color.BLUE.getRGB();
        });
    }
}

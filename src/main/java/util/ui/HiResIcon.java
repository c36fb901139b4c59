package util.ui;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * An image from the class path, drawn through a transform so that it keeps its detail at any
 * scale. Loaded at once; drawing may happen on any thread.
 */
public class HiResIcon {
    private final BufferedImage image;

    /**
     * Loads the PNG image name + ".png" from the class path, e.g. "wash/shirt".
     * @throws UncheckedIOException if the image is missing or unreadable
     */
    public HiResIcon(String name) {
        String resource = name + ".png";
        try (InputStream in = HiResIcon.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("image not found on the class path: " + resource);
            }
            BufferedImage loaded = ImageIO.read(in);
            if (loaded == null) {
                throw new IOException("not a readable image: " + resource);
            }
            image = loaded;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Draws the image with its top left corner at (x, y), rotated by theta and scaled by xScale
     * and yScale about its centre, with the graphics' composite and hints.
     */
    public void paintTransformed(Graphics2D g, double x, double y, double theta, double xScale, double yScale) {
        double cx = image.getWidth() / 2.0, cy = image.getHeight() / 2.0;
        AffineTransform t = AffineTransform.getTranslateInstance(x + cx, y + cy);
        t.rotate(theta);
        t.scale(xScale, yScale);
        t.translate(-cx, -cy);
        g.drawImage(image, t, null);
    }
}

/*
 * Keeps an off-screen VolatileImage of subclass-drawn content at a requested scale, so painting
 * usually costs one image copy instead of a full render. Content is drawn either on the caller's
 * thread (draw) or on one background thread shared by all instances (drawIfAvailable,
 * prepareInBackground), and the result is swapped into rendered atomically. desiredScale holds the
 * latest requested scale; contentVersion is raised by requestUpdate and stamped on each
 * ScaledImage; latestSubmittedVersion records the newest version queued for background rendering.
 * A cached image counts as current when its version matches, or when the current version has
 * already been queued.
 */
package util.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.VolatileImage;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import util.Logging;
import util.ThreadUtil;

public abstract class CachedScalableImage {
    /**
     * Delay in ms before a scale-change render; a newer request made within it cancels the
     * still-waiting older task.
     */
    private static final int RELEASE_DELAY = 500;
    /**
     * One thread for every instance, so background renders run one at a time.
     */
    private static final ScheduledExecutorService renderingService = Executors.newSingleThreadScheduledExecutor();

    public final int unscaledWidth;
    public final int unscaledHeight;

    // constant state
    private final int transparency;
    private final AffineTransform drawingTransform;
    private final String descr;
    private final Color backgroundColor;

    // mutable state
    private volatile double desiredScale = -1d;
    private final AtomicReference<Future<?> > previousTask = new AtomicReference<>();
    private final AtomicReference<ScaledImage> rendered = new AtomicReference<>();
    /**
     * Starts above latestSubmittedVersion (-1), so nothing counts as queued until a task is
     * scheduled.
     */
    private final AtomicInteger contentVersion = new AtomicInteger(1);
    private final AtomicInteger latestSubmittedVersion = new AtomicInteger(-1);


    public CachedScalableImage(int unscaledWidth, int unscaledHeight) {
        this(unscaledWidth, unscaledHeight, (AffineTransform) null);
    }

    public CachedScalableImage(int unscaledWidth, int unscaledHeight, AffineTransform drawingTransform) {
        this(unscaledWidth, unscaledHeight, drawingTransform, null);
    }

    public CachedScalableImage(int unscaledWidth, int unscaledHeight, Color backgroundColor) {
        this(unscaledWidth, unscaledHeight, null, backgroundColor);
    }

    public CachedScalableImage(int unscaledWidth, int unscaledHeight,
                               AffineTransform drawingTransform, Color backgroundColor) {
        this.unscaledWidth = unscaledWidth;
        this.unscaledHeight = unscaledHeight;
        this.drawingTransform = drawingTransform;
        // A background colour makes the image opaque because ScaledImage fills it completely;
        // otherwise it is cleared to alpha 0.
        this.transparency = backgroundColor != null ? Transparency.OPAQUE : Transparency.TRANSLUCENT;
        this.backgroundColor = backgroundColor;
        descr = String.format("%s [%dx%d]", toString(), unscaledWidth, unscaledHeight);
    }


    /**
     * Repeats while the surface lost its contents during drawing; each pass revalidates and, if
     * needed, renders synchronously on this thread.
     */
    public void draw(Graphics2D g, double x, double y, double scale) {
        ScaledImage localCopy;
        do {
            ensureScaledImageAvailable(g, scale);
            localCopy = rendered.get();
            localCopy.draw(g, x, y);
        }
        while (localCopy.image.contentsLost());
    }


    public boolean drawIfAvailable(Graphics2D g, double x, double y, double scale) {
        ScaledImage localCopy = rendered.get();
        final int currentVersion = contentVersion.get();
        // getAndAccumulate returns the value from before it is raised to currentVersion, so the
        // test below compares against the previously recorded version.
        final int latestSubmittedVersion = this.latestSubmittedVersion.getAndAccumulate(currentVersion, Math::max);
        boolean uptodate = localCopy != null && (currentVersion == localCopy.version || currentVersion == latestSubmittedVersion);
        if (uptodate) {
            draw(g, x, y, scale);
            return true;
        }
        else if (desiredScale != scale || latestSubmittedVersion < currentVersion) {
            // A new scale or a version not yet submitted starts a render.
            desiredScale = scale;
            // Delay 0 because nothing is shown until this render finishes.
            scheduleRenderingTask(g.getDeviceConfiguration(), 0);
        }
        return false;
    }


    /**
     * Only a changed scale schedules work; a new content version alone is picked up by a later
     * draw or drawIfAvailable.
     */
    public void prepareInBackground(GraphicsConfiguration gc, double scale) {
        if (gc == null) {
            log("gc == null: job discarded for %s", descr);
            return;
        }
        if (desiredScale != scale) {
            desiredScale = scale;
            scheduleRenderingTask(gc, RELEASE_DELAY);
        }
    }


    /**
     * Nothing is re-rendered here; the higher version makes the cached image stale for the next
     * draw call.
     */
    public void requestUpdate() {
        int newVersion = contentVersion.incrementAndGet();
        log("invalidating image for %s: version is now %d", descr, newVersion);
    }


    /**
     * Leaves rendered null, so a later draw renders a fresh image.
     */
    public void dispose() {
        updateScaledImage(null);
    }


    /**
     * Receives a Graphics already scaled by the target scale, so implementations draw in unscaled
     * coordinates.
     */
    protected abstract void render(Graphics2D g);


    /**
     * Runs on the rendering thread right after a background render has been installed.
     */
    protected void onRescalingCompleted() {}


    private void ensureScaledImageAvailable(Graphics2D graphics, double scale) {
        final ScaledImage snapshot = rendered.get();
        // The previous scale is read before desiredScale is overwritten, because ScaledImage sizes
        // itself from desiredScale.
        final double myPreviousScale = desiredScale;
        desiredScale = scale;
        final int currentVersion = contentVersion.get();
        final int latestSubmittedVersion = this.latestSubmittedVersion.getAndAccumulate(currentVersion, Math::max);
        boolean uptodate = snapshot != null && (currentVersion == snapshot.version || currentVersion == latestSubmittedVersion);
        if (uptodate) {
            final int validity = snapshot.image.validate(graphics.getDeviceConfiguration());
            if (validity != VolatileImage.IMAGE_OK) {
                // Reuses the existing surface: ScaledImage keeps it when only restored and the
                // size still fits, and reallocates it when incompatible.
                updateScaledImage(new ScaledImage(graphics.getDeviceConfiguration(), snapshot.image, validity));
            }
            else if (scale != myPreviousScale) {
                // Scale changed but the image is valid: the old image is still drawn now, and a
                // sharper one is rendered after the delay.
                scheduleRenderingTask(graphics.getDeviceConfiguration(), RELEASE_DELAY);
            }
        }
        else {
            updateScaledImage(new ScaledImage(graphics.getDeviceConfiguration()));
        }
    }


    private void updateScaledImage(ScaledImage newImage) {
        // Atomic swap so the render thread and drawing threads never install images over each
        // other unseen; the replaced surface is flushed to free it.
        ScaledImage previous = rendered.getAndSet(newImage);
        if (previous != null) {
            previous.image.flush();
        }
    }


    //------------------------------------------------
    private class ScaledImage {
        private final VolatileImage image;
        private final double scale;
        private final int version;


        public ScaledImage(GraphicsConfiguration gc) {
            this(gc, null, VolatileImage.IMAGE_INCOMPATIBLE);
        }


        public ScaledImage(GraphicsConfiguration gc, VolatileImage image, int validity) {
            // Captured before rendering, so a requestUpdate during rendering leaves this image
            // stale and causes another render later.
            version = contentVersion.get();
            double myScale;
            do {
                // use a local copy of desiredScale for determining image size and scale graphics
                // otherwise a computed image size might not match actual graphics content
                myScale = desiredScale;
                // Example: unscaledWidth 101 at scale 1.5 gives ceil(151.5) = 152 pixels.
                final int scaledW = (int) Math.ceil(unscaledWidth * myScale);
                final int scaledH = (int) Math.ceil(unscaledHeight * myScale);

                // Reallocates when there is no image, the old one is incompatible or its size no
                // longer matches the scale.
                while (image == null || validity == VolatileImage.IMAGE_INCOMPATIBLE || image.getWidth() != scaledW || image.getHeight() != scaledH) {
                    if (image != null) {
                        image.flush();
                    }
                    image = gc.createCompatibleVolatileImage(scaledW, scaledH, transparency);
                    validity = image.validate(gc);
                }
                Graphics2D g = image.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

                if (backgroundColor != null) {
                    g.setColor(backgroundColor);
                    g.fillRect(0, 0, scaledW, scaledH);
                }
                else {
                    // SRC replaces pixels instead of blending, so a reused surface loses its old
                    // content under the transparent fill.
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
                    g.setColor(new Color(255, 255, 255, 0));
                    g.fillRect(0, 0, scaledW, scaledH);
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
                }
                g.scale(myScale, myScale);
                final long cpu = ThreadUtil.getCurrentThreadCpuTime();
                render(g);
                final long drawingTime = ThreadUtil.getCurrentThreadCpuTime() - cpu;
                log("rendered %dx%d bitmap for %s (version %d, scale %.2f, %.2fms, in %s)",
                    scaledW, scaledH, descr, version, myScale, drawingTime * 1e-6, SwingUtilities.isEventDispatchThread() ? "EDT" : "background");
                g.dispose();
            }
            while (image.contentsLost() || myScale != desiredScale);
            this.image = image;
            this.scale = myScale;
        }


        private void draw(Graphics2D g, double x, double y) {
            final AffineTransform xf = AffineTransform.getTranslateInstance(x, y);
            // Scales by 1/scale so the image covers its unscaled size: at scale 2 a 200 px image
            // maps to 100 units.
            xf.scale(1d / scale, 1d / scale);
            if (drawingTransform != null) {
                xf.concatenate(drawingTransform);
            }
            // draw with nearest neighbor interpolation, then restore the previous hint
            final Object old = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.drawImage(image, xf, null);
            if (old != null) {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, old);
            }
        }
    }


    /**
     * Raises latestSubmittedVersion first, so drawers treat the current version as queued from
     * this point on.
     */
    private void scheduleRenderingTask(GraphicsConfiguration gc, long delay) {
        latestSubmittedVersion.accumulateAndGet(contentVersion.get(), Math::max);
        Runnable renderingTask = () -> {
            updateScaledImage(new ScaledImage(gc));
            onRescalingCompleted();
        };
        ScheduledFuture task = renderingService.schedule(
                renderingTask, delay, TimeUnit.MILLISECONDS);
        Future obsolete = previousTask.getAndSet(task);
        String cancelled;
        if (obsolete == null) {
            cancelled = "";
        }
        else {
            // cancel(false) does not interrupt; a task already running finishes and installs its
            // image.
            cancelled = obsolete.cancel(false) ? "; obsolete task cancelled" : "; unable to cancel obsolete task";
        }
        log("submitted task for %s%s", descr, cancelled);
    }


    private static void log(String format, Object... args) {
        Logging.log(format, args);
    }
}

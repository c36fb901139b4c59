/*
 * A scalable animation view that paints the track map from a cached background image of idle
 * segments, rebuilt after the segment store's bounds change. Each frame it then draws a pulse on
 * the route hovered in the status panel, the active locations and the shuttle. loadRoute activates
 * routes from the shared array in order and notifies the status panel on the event thread. The
 * constructor also installs a process-wide uncaught-exception handler that reports failures to the
 * error indicator and the status panel.
 */
package train.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import train.model.autogen.RouteData;

import util.SimulationClock;
import util.ui.CachedScalableImage;
import util.ui.FrameTimer;
import util.ui.ScalableAnimationView;
import util.ui.SwingAccess;

/**
 * Holds the environment, loaded routes, and interruptable controller.
 */
class TrackPanel extends ScalableAnimationView {
	/**
	 * Blank space kept around the map bounds in the background image.
	 */
	private static final int BORDER_MARGIN = 20;
	
	private static final int MAX_CONTENT_WIDTH = 1940;
	private static final int MAX_CONTENT_HEIGHT = 1440;
	
	private static final int PANEL_WIDTH = 970;
	private static final int PANEL_HEIGHT = 720;
	
	private static final int RESIZE_DELAY = 20;
	
	private static final String EMPTY_MESSAGE = "NO ROUTES LOADED";
	private static final Font EMPTY_MESSAGE_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 30);
	
	/**
	 * Atomic so concurrent loadRoute callers each get a distinct index from getAndIncrement.
	 */
	private final AtomicInteger nbrRoutesLoaded = new AtomicInteger(0);
	
	/**
	 * Painting uses the map only once both mapBounds and background are set by the resize timer;
	 * until then the empty-state view is shown.
	 */
	private Rectangle mapBounds = null;
	private Timer resizeDelayTimer = null;
	private CachedScalableImage background = null;
	private final StatusPanel statusPanel;
	private final ViewRoute[] routes;
	private final SegmentStore store;
	private final ErrorIndicator errorIndicator;
	private final ShuttleImage shuttle;
	
	public TrackPanel(SimulationClock clock, StatusPanel statusPanel, ViewRoute[] routes, SegmentStore store, ErrorIndicator errorIndicator) {
		super(PANEL_WIDTH, PANEL_HEIGHT);

		this.statusPanel = statusPanel;
		this.routes = routes;
		this.store = store;
		this.errorIndicator = errorIndicator;
		
		shuttle = new ShuttleImage(clock, store);
		
		// Each non-null bounds value stops any pending timer and starts a new single-shot one, so
		// a burst of changes rebuilds once with the last bounds.
		store.addSwingListener(store::bounds, r -> {
			if (r != null) {
				if (resizeDelayTimer != null)
					resizeDelayTimer.stop();
				
				resizeDelayTimer = new Timer(RESIZE_DELAY, _ -> {
					// Runs on the Swing event thread, where it swaps the bounds and disposes the
					// old image before building the new one.
					mapBounds = r;
					
					// For example, bounds of 600×400 give a 640×440 image.
					int imageWidth = r.width + (2 * BORDER_MARGIN);
					int imageHeight = r.height + (2 * BORDER_MARGIN);
					
					if (background != null)
						background.dispose();
					
					background = new CachedScalableImage(imageWidth, imageHeight, Color.WHITE) {
						@Override protected void render(Graphics2D g) {
							g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
							
							// Shifts map coordinates so the bounds' corner lands at the margin.
							g.translate(BORDER_MARGIN - r.x, BORDER_MARGIN - r.y);
							
							ViewSegment.drawAllIdle(store, routes, g);
						}
					};
					
					setSize(imageWidth, imageHeight);
				});
				
				resizeDelayTimer.setRepeats(false);
				resizeDelayTimer.start();
			}
		});
		
		// Any thread dying from an uncaught exception activates the error indicator, prints the
		// trace and marks that thread's rows as failed on the event thread.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			errorIndicator.activateForException(t, e);

			System.err.print("Exception in thread " + t.getName() + " " );
			e.printStackTrace();

			SwingUtilities.invokeLater(() -> statusPanel.indicateThreadFailed(t));
		});

		clock.addSwingListener(clock::getRate, shuttle::simulationRateChanged);

		startTimer();
	}

	/**
	 * Adds a new route to the world.
	 * 
	 * @return The newly loaded route.
	 * @throws IllegalStateException If all routes have already been loaded.
	 */
	public ViewRoute loadRoute() {
		// The counter still advances when the limit is exceeded, so every later call also throws.
		int i = nbrRoutesLoaded.getAndIncrement();
		
		if (i >= RouteData.ROUTES.length)
			throw new IllegalStateException("no more routes available");
		
		ViewRoute r = routes[i];
		
		r.load(store);
		
		var b = RouteData.ROUTES[i].bounds();
		// When the store reports changed bounds, the rebuild is left to the bounds listener;
		// otherwise the existing image is asked to update so the new route's segments show.
		boolean boundsChanged = store.makeRoutesVisible(b);
		
		SwingUtilities.invokeLater(() -> {
			statusPanel.routeLoaded(i, r);
			
			if (! boundsChanged && (background != null))
				background.requestUpdate();
		});
		
		return r;
	}
	
	@Override protected void paintComponent(Graphics2D g, double scale, FrameTimer.Quality quality) {
		if (background != null && mapBounds != null) {			
			long systemTime = System.currentTimeMillis();

			// draw stuff
			
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF); // save time
			g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			
			background.draw(g, 0, 0, scale);
			g.translate(BORDER_MARGIN - mapBounds.x, BORDER_MARGIN - mapBounds.y);
	
			ViewRoute hovered = statusPanel.currentlyHoveredRoute();
			
			if (hovered != null) {
				// The step is 0.002π per millisecond, so sine has a 1000 ms period and its square
				// pulses between 0 and 1 every 500 ms.
				double t = 0.01 * Math.PI * 0.2 * systemTime;
				float sine = (float) Math.sin(t);
				float emphasize = sine * sine;

				hovered.emphasize(g, emphasize);
			}

			// Toggles every 500 ms.
			boolean blink = ((systemTime / 500) % 2) == 0;
			
			DrawableLocation.drawAllActive(store, g, scale, blink);
			
			// The shuttle is skipped at minimum quality and while an error is shown.
			if ((quality != FrameTimer.Quality.MINIMUM) && shuttle.isVisible() && !errorIndicator.isActive())
				shuttle.draw(g, scale);
		} else {
			paintDefaultBackground(g);
			
			// display text when no routes loaded
			
			if (nbrRoutesLoaded.get() == 0) {
				g.setColor(Color.LIGHT_GRAY);
				g.setFont(EMPTY_MESSAGE_FONT);
				FontMetrics fm = g.getFontMetrics();
				// Centered on the nominal panel size, not the current component size.
				g.drawString(EMPTY_MESSAGE, 0.5f * (PANEL_WIDTH - fm.stringWidth(EMPTY_MESSAGE)),
						SwingAccess.verticallyAlignedStringY(PANEL_HEIGHT * 0.5f, fm));
			}
		}
	}
}

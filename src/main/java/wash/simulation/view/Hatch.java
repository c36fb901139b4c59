/*
 * Renders a round hatch with a glass window, an inset ring and a handle, and shows it swinging
 * open by squeezing it horizontally by cos(a) and stretching it vertically by 1 + 0.083·sin(a).
 * The closed, fully open and cracked poses are pre-rendered into three CachedScalableImage
 * bitmaps; each one calls drawHatch and repaints the given component when rescaling finishes.
 * Opening positions in between are drawn live. The bitmaps and the live path share one frame,
 * placed at BOUNDS.x and BITMAP_Y. getWindowMask and getTrickleArea return screen-space shapes
 * built on the same geometry, and getTrickleArea also keeps its own animation start time.
 */
package wash.simulation.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;

import util.ui.CachedScalableImage;
import util.ui.ColorUtil;
import util.ui.FrameTimer;

import wash.simulation.view.autogen.GlassCrackData;

public class Hatch
{
	public static final int WINDOW_DIAMETER = 280;
	public static final int WINDOW_RADIUS = WINDOW_DIAMETER / 2;
	public static final int BARREL_DIAMETER = WINDOW_DIAMETER + 2 * 25;
	public static final int HATCH_DIAMETER = BARREL_DIAMETER + 2 * 30;
	public static final int CLOTHES_WIDTH = WINDOW_DIAMETER - 56;
	public static final int CLOTHES_HEIGHT = WINDOW_DIAMETER - 56;

	private static final double MAX_OPEN_RADIANS = 0.55;
	private static final long TRICKLE_INITIAL_TIME = 1000;
	public static final int PERSPECTIVE_DX = 20;
	public static final double PERSPECTIVE_DY_FACTOR = 0.083;
	/**
	 * Half the extra height the hatch gains under the fully open vertical stretch: 390 · 0.083 ·
	 * sin(0.55) / 2 ≈ 8.46 pixels.
	 */
	public static final double WINDOW_PERSPECTIVE_MARGIN_Y = HATCH_DIAMETER * PERSPECTIVE_DY_FACTOR * Math.sin(MAX_OPEN_RADIANS) / 2;

	public static final Rectangle HATCH_WINDOW_RECT = new Rectangle(110, 200, WINDOW_DIAMETER, WINDOW_DIAMETER);
	/**
	 * The hatch disc is centred on the window: 55 is (390 − 280) / 2, so the top edge is y = 200 −
	 * 55 = 145.
	 */
	public static final Rectangle BOUNDS = new Rectangle(55, HATCH_WINDOW_RECT.y - (HATCH_DIAMETER - WINDOW_DIAMETER) / 2,
			HATCH_DIAMETER, HATCH_DIAMETER);
	public static final Ellipse2D BARREL_PERIMETER = new Ellipse2D.Double(85, HATCH_WINDOW_RECT.y - 25, BARREL_DIAMETER, BARREL_DIAMETER);

	/**
	 * The bitmap starts ceil(8.46) = 9 pixels above the hatch and is 18 pixels taller, giving y =
	 * 136 and height 408, so the stretched open pose still fits inside it.
	 */
	public static final int BITMAP_Y = BOUNDS.y - (int) Math.ceil(WINDOW_PERSPECTIVE_MARGIN_Y);
	public static final int BITMAP_HEIGHT = BOUNDS.height + 2 * (int) Math.ceil(WINDOW_PERSPECTIVE_MARGIN_Y);

	/**
	 * Window in hatch-local coordinates, where the hatch's top-left corner is (0, 0): (55, 55,
	 * 280, 280).
	 */
	private static final Ellipse2D HATCH_WINDOW = new Ellipse2D.Double(HATCH_WINDOW_RECT.x - BOUNDS.x, HATCH_WINDOW_RECT.y - BOUNDS.y, WINDOW_DIAMETER, WINDOW_DIAMETER);

	private static final Color TRANSPARENT = new Color(1f, 1f, 1f, 0f);
	private static final Color TRANSPARENT_SHADOW1 = new Color(229, 231, 234, 42);
	private static final Color TRANSPARENT_SHADOW2 = new Color(204, 208, 213, 85);
	private static final Color TRANSPARENT_SHADOW3 = new Color(179, 185, 193, 128);
	private static final Color GLASS_REFLECTION = new Color(0.9f, 0.95f, 1, 0.4f);

	private static final int HATCH_INSET_DIAMETER = BARREL_DIAMETER;
	private static final int HATCH_INSET_RADIUS = HATCH_INSET_DIAMETER / 2;
	private static final int HATCH_INSET_X = (HATCH_DIAMETER - HATCH_INSET_DIAMETER) / 2;
	private static final int HATCH_INSET_Y = HATCH_INSET_X;
	private static final int HATCH_CENTER_X = HATCH_INSET_X + HATCH_INSET_RADIUS;
	private static final int HATCH_CENTER_Y = HATCH_INSET_Y + HATCH_INSET_RADIUS;

	private static final Ellipse2D HATCH_INSET_PERIMETER = new Ellipse2D.Double(
					HATCH_INSET_X,
					HATCH_INSET_Y,
					HATCH_INSET_DIAMETER,
					HATCH_INSET_DIAMETER);

	private static final Area HATCH_INSET = new Area(HATCH_INSET_PERIMETER)
	{{
		subtract(new Area(HATCH_WINDOW));
	}};

	/**
	 * The outer metal ring is the full disc minus the inset circle shrunk by PERSPECTIVE_DX on
	 * each side, and minus a left half-disc of the window shifted 20 pixels left.
	 */
	private static final Area HATCH_OUTER_PERIMETER = new Area(new Ellipse2D.Double(0,0,BOUNDS.width, BOUNDS.height))
	{{
		subtract(new Area(new Ellipse2D.Double(
				HATCH_INSET_PERIMETER.getX() + PERSPECTIVE_DX,
				HATCH_INSET_PERIMETER.getY() + PERSPECTIVE_DX,
				HATCH_INSET_PERIMETER.getWidth() - 2 * PERSPECTIVE_DX,
				HATCH_INSET_PERIMETER.getHeight() - 2 * PERSPECTIVE_DX)));
		subtract(new Area(new Arc2D.Double(HATCH_WINDOW.getMinX() - PERSPECTIVE_DX, HATCH_WINDOW.getMinY(), WINDOW_DIAMETER, WINDOW_DIAMETER, 90, 180, Arc2D.PIE)));
	}};

	/**
	 * With NO_CYCLE, everything inside 0.7299 of the radius (about 142 px) takes
	 * METAL_INTERMEDIATE. From 0.73 outward the colour is transparent, then darkens toward the rim
	 * to give a rounded edge.
	 */
	private static final Paint HATCH_ROUNDING_SHADOW = new RadialGradientPaint(
			BOUNDS.width / 2f,
			BOUNDS.height / 2f,
			BOUNDS.height / 2f,
			new float[]{0.7299f, 0.73f, 0.8f, 0.9f, 0.97f, 1},
			new Color[]{MachineCover.METAL_INTERMEDIATE, TRANSPARENT, TRANSPARENT, TRANSPARENT_SHADOW1, TRANSPARENT_SHADOW2, TRANSPARENT_SHADOW3});

	private static final Stroke OUTLINE_STROKE = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
	private static final Stroke OUTLINE_REFLECTION_STROKE = new BasicStroke(2, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);

	/**
	 * The handle is an open 24° arc on the right side of a 325 px circle, joined to two 20 px
	 * rounding arcs at x = 310. Those arcs sit at y1 ≈ 161.2 and y2 ≈ 228.8, and closePath ends
	 * the outline. The instance fields are declared before the initializer block, so they are set
	 * before append runs.
	 */
	private static final Path2D HATCH_HANDLE = new Path2D.Double()
	{
		private final double HANDLE_OUTER_DIAMETER = HATCH_INSET_PERIMETER.getWidth() - 5;
		private final double HANDLE_EXTENT_DEGREES = 12;
		private final double HANDLE_INNER_ROUNDING_RADIUS = 20;

		private final double y1 = HATCH_CENTER_Y - .5 * HANDLE_OUTER_DIAMETER * Math.sin(Math.toRadians(HANDLE_EXTENT_DEGREES));
		private final double y2 = HATCH_CENTER_Y + .5 * HANDLE_OUTER_DIAMETER * Math.sin(Math.toRadians(HANDLE_EXTENT_DEGREES));

		{
			append(new Arc2D.Double(
					(BOUNDS.width - HANDLE_OUTER_DIAMETER) / 2,
					(BOUNDS.height - HANDLE_OUTER_DIAMETER) / 2,
					HANDLE_OUTER_DIAMETER,
					HANDLE_OUTER_DIAMETER,
					-HANDLE_EXTENT_DEGREES,
					2 * HANDLE_EXTENT_DEGREES,
					Arc2D.OPEN), true);
			append(new Arc2D.Double(HATCH_INSET_X + 280, y1,
					HANDLE_INNER_ROUNDING_RADIUS, HANDLE_INNER_ROUNDING_RADIUS,
					90, 90, Arc2D.OPEN), true);
			append(new Arc2D.Double(HATCH_INSET_X + 280, y2 - HANDLE_INNER_ROUNDING_RADIUS,
					HANDLE_INNER_ROUNDING_RADIUS, HANDLE_INNER_ROUNDING_RADIUS,
					180, 90, Arc2D.OPEN), true);
			closePath();
		}
	};

	/**
	 * The window with the handle cut out. getWindowMask transforms it.
	 */
	private static final Area OPEN_HATCH_WINDOW_MASK = new Area(HATCH_WINDOW)
	{{
		subtract(new Area(HATCH_HANDLE));
	}};

	/**
	 * Stays −1 until the first getTrickleArea call.
	 */
	private long trickleStartTime = -1;
	private final CachedScalableImage closedHatch;
	private final CachedScalableImage openHatch;
	private final CachedScalableImage crackedHatch;

	public Hatch(final Component toBeRepainted)
	{
		closedHatch = new CachedScalableImage(BOUNDS.width, BITMAP_HEIGHT)
		{
			protected void render(Graphics2D g)
			{
				drawHatch(g, 0);
			}

			protected void onRescalingCompleted()
			{
				toBeRepainted.repaint();
			}
		};
		openHatch = new CachedScalableImage(BOUNDS.width, BITMAP_HEIGHT)
		{
			protected void render(Graphics2D g)
			{
				drawHatch(g, MAX_OPEN_RADIANS);
			}

			protected void onRescalingCompleted()
			{
				toBeRepainted.repaint();
			}
		};
		// The crack layer is drawn first. drawHatch then paints the closed hatch over it, but its
		// glass fill is skipped at a = 0, so the cracks stay visible inside the window.
		crackedHatch = new CachedScalableImage(BOUNDS.width, BITMAP_HEIGHT)
		{
			private final Color HATCH_GLASS_COLOR = new Color(.6f, .8f, .85f, .5f);
			private final Color GLASS_CRACK_REFLECTION = new Color(.8f, .95f, 1, .7f);
			private final Paint HATCH_GLASS_PAINT = new RadialGradientPaint(
					HATCH_CENTER_X,
					HATCH_CENTER_Y,
					HATCH_DIAMETER / 2,
					new float[]{0, 1},
					new Color[]{HATCH_GLASS_COLOR, ColorUtil.transparent(HATCH_GLASS_COLOR)});

			protected void render(Graphics2D g)
			{
				Graphics2D window = (Graphics2D) g.create();

				// Uses the same downward shift as drawHatch at a = 0, so the glass and cracks line
				// up with the window outline.
				window.translate(0, Math.ceil(WINDOW_PERSPECTIVE_MARGIN_Y));

				window.setPaint(HATCH_GLASS_PAINT);
				window.fill(HATCH_WINDOW);

				window.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));

				window.setColor(GLASS_CRACK_REFLECTION);
				window.fill(GlassCrackData.MAIN_CRACK);
				window.draw(GlassCrackData.TRANSVERSAL_CRACKS);

				// Drawing the cracks again in dark grey, offset by one pixel, gives each light
				// crack a shadow edge.
				window.translate(1, 1);
				window.setColor(Color.DARK_GRAY);
				window.fill(GlassCrackData.MAIN_CRACK);
				window.draw(GlassCrackData.TRANSVERSAL_CRACKS);

				window.dispose();

				drawHatch(g, 0);
			}

			protected void onRescalingCompleted()
			{
				toBeRepainted.repaint();
			}
		};
	}

	/**
	 * The first call fixes the start time and returns the narrowest stream. Later calls ramp
	 * trickleP from 0 to 1 over 1000 ms and ease it with smooth. The stream runs from the barrel
	 * bottom (250, 505) to a point on the barrel rim at angle initOffset, then curves down to y =
	 * 600. At p = 1 the rim points are about (346, 474) and (154, 474), and the base spans x 200.5
	 * to 299.5. At p = 0 the base collapses to x = 250. The part covered by the outer ring is
	 * removed.
	 */
	public Area getTrickleArea(boolean scaled)
	{
		long now = System.currentTimeMillis();
		double trickleP;
		if (trickleStartTime < 0)
		{
			trickleStartTime = now;
			trickleP = 0;
		}
		else
			trickleP = Math.min(1, (now - trickleStartTime) / (double) TRICKLE_INITIAL_TIME);
		double p = smooth(trickleP);

		Path2D linePath = new Path2D.Double();
		final double initOffset = -0.95 - 0.5 * (1 - p);
		final double r = 0.5 * BARREL_PERIMETER.getWidth();
		linePath.moveTo(BARREL_PERIMETER.getCenterX(), BARREL_PERIMETER.getCenterY() + r);
		linePath.lineTo(BARREL_PERIMETER.getCenterX() + r * Math.cos(initOffset), BARREL_PERIMETER.getCenterY() - r * Math.sin(initOffset));
		linePath.quadTo(BARREL_PERIMETER.getCenterX() + .33 * r * p, 550, BARREL_PERIMETER.getCenterX() + .3 * r * p, 600);
		linePath.lineTo(BARREL_PERIMETER.getCenterX() - .3 * r * p, 600);
		linePath.quadTo(BARREL_PERIMETER.getCenterX() - .33 * r * p, 550, BARREL_PERIMETER.getCenterX() - r * Math.cos(initOffset), BARREL_PERIMETER.getCenterY() - r * Math.sin(initOffset));
		linePath.closePath();
		Area trickle = new Area(linePath);
		// When scaled is true, the ring is placed with the fully open pose's horizontal and
		// vertical factors and raised by the rounded bitmap margin. Otherwise it sits at its
		// unscaled screen position.
		AffineTransform outerTranslation = AffineTransform.getTranslateInstance(BOUNDS.x, scaled ? BOUNDS.y - Math.ceil(WINDOW_PERSPECTIVE_MARGIN_Y) : BOUNDS.y);
		if (scaled)
			outerTranslation.scale(Math.cos(MAX_OPEN_RADIANS), 1 + PERSPECTIVE_DY_FACTOR * Math.sin(MAX_OPEN_RADIANS));
		trickle.subtract(HATCH_OUTER_PERIMETER.createTransformedArea(outerTranslation));
		return trickle;
	}

	/**
	 * crack takes priority over openingPosition. Exactly 0 and anything ≥ 1 use the cached
	 * bitmaps. Any other value is drawn live with the eased angle, and the antialiasing choice
	 * applies only to that live path.
	 */
	public void draw(Graphics2D g, double openingPosition, double scale, boolean crack, FrameTimer.Quality quality)
	{
		Object antialiasingHint = quality == FrameTimer.Quality.FULL ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF;
		if (crack)
			crackedHatch.draw(g, BOUNDS.x, BITMAP_Y, scale);
		else if (openingPosition == 0)
			closedHatch.draw(g, BOUNDS.x, BITMAP_Y, scale);
		else if (openingPosition >= 1)
			openHatch.draw(g, BOUNDS.x, BITMAP_Y, scale);
		else
		{
			Graphics2D clone = (Graphics2D) g.create();
			clone.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasingHint);
			clone.translate(BOUNDS.x, BITMAP_Y);
			drawHatch(clone, smooth(openingPosition) * MAX_OPEN_RADIANS);
			clone.dispose();
		}
	}

	/**
	 * Example: openingPosition 1 gives a = 0.55, a horizontal scale of 0.8525 and a vertical scale
	 * of 1.0434. The shape is then shifted up by about 8.46 px.
	 */
	public Shape getWindowMask(double openingPosition)
	{
		double p = smooth(openingPosition);
		double a = p * MAX_OPEN_RADIANS;

		// Uses the same easing, angle mapping and transform as draw(), in screen coordinates: the
		// scale applies to the hatch, before it is placed, and the bitmap margin nets to zero.
		Area window = OPEN_HATCH_WINDOW_MASK.createTransformedArea(AffineTransform.getScaleInstance(Math.cos(a), 1 + PERSPECTIVE_DY_FACTOR * Math.sin(a)));
		return window.createTransformedArea(AffineTransform.getTranslateInstance(
				BOUNDS.x, BOUNDS.y - PERSPECTIVE_DY_FACTOR * 0.5 * Math.sin(a) * BOUNDS.height));
	}

	/**
	 * Starts background rendering of all three poses at the given scale. Each finished bitmap
	 * repaints the component.
	 */
	public void ensurePreRenderedHatchesAvailable(GraphicsConfiguration configuration, double scale)
	{
		openHatch.prepareInBackground(configuration, scale);
		closedHatch.prepareInBackground(configuration, scale);
		crackedHatch.prepareInBackground(configuration, scale);
	}

	/**
	 * S-curve easing: smooth(0) = 0, smooth(0.5) = 0.5, smooth(1) = 1. Another point: smooth(0.25)
	 * = (atan(−1)/atan(2) + 1) / 2 ≈ 0.145.
	 */
	private static double smooth(double v)
	{
		return (Math.atan(-2 + 4 * v) / Math.atan(2) + 1) / 2;
	}

	private void drawHatch(Graphics2D g, double a)
	{
		// The vertical stretch grows the height by 0.083·sin(a)·390, and shifting up by half of
		// that keeps the hatch centred. The horizontal scale shrinks the hatch toward x = 0.
		g.translate(0, Math.ceil(WINDOW_PERSPECTIVE_MARGIN_Y) - PERSPECTIVE_DY_FACTOR * 0.5 * Math.sin(a) * BOUNDS.height);
		g.scale(Math.cos(a), 1 + PERSPECTIVE_DY_FACTOR * Math.sin(a));
		// The bright stop moves from 0 to sin(a), so the metal brightens as the hatch opens. The
		// fill is painted twice, with the rounding shadow layered over the base gradient.
		g.setPaint(new LinearGradientPaint(0, 0, BOUNDS.width, BOUNDS.height, new float[]{(float) Math.sin(a), 1},
				new Color[]{MachineCover.METAL_BRIGHT, MachineCover.METAL_DARK}));
		g.fill(HATCH_OUTER_PERIMETER);
		g.setPaint(HATCH_ROUNDING_SHADOW);
		g.fill(HATCH_OUTER_PERIMETER);

		// The glass is 0 when closed and 0.385 at a = 0.55.
		final float glassAlpha = (float) Math.min(1, Math.max(0, 0.7 * a));

		if (glassAlpha > 0)
		{
			// This shift is not undone, so the window outline, inset and handle drawn later are
			// also moved left by 20·sin(a).
			g.translate(-PERSPECTIVE_DX * Math.sin(a), 0);
			final Color GLASS_SEGMENT = new Color(.7f, .85f, .95f, glassAlpha);
			// At a = 0.55 the shift is 3700 · (1 − 0.8525) ≈ 546, which moves the reflection band
			// from x −211 to 69. The band slides left across the window as the hatch opens.
			final double X_SHIFT = 3700 * (1 - Math.cos(a));
			g.setPaint(new LinearGradientPaint(
					(float) (HATCH_WINDOW.getMaxX() - X_SHIFT), 0,
					(float) (HATCH_WINDOW.getMaxX() + HATCH_WINDOW.getWidth() - X_SHIFT), 0,
					new float[]{0, 0.5f, 1},
					new Color[]{GLASS_SEGMENT, GLASS_REFLECTION, GLASS_SEGMENT}));
			g.fill(HATCH_WINDOW);
		}

		g.setStroke(OUTLINE_STROKE);
		g.setColor(MachineCover.METAL_DARK);
		g.draw(HATCH_WINDOW);

		// LinearGradientPaint needs strictly increasing fractions, so 1.2·sin(a) must stay below
		// 1. This holds up to MAX_OPEN_RADIANS, where the second stop is about 0.373.
		g.setPaint(new LinearGradientPaint(
				HATCH_CENTER_X - HATCH_INSET_RADIUS,
				HATCH_CENTER_Y - HATCH_INSET_RADIUS,
				HATCH_CENTER_X + HATCH_INSET_RADIUS,
				HATCH_CENTER_Y + HATCH_INSET_RADIUS,
				new float[]{0, (float) (1 - 1.2 * Math.sin(a))},
				new Color[]{MachineCover.METAL_DARK, MachineCover.METAL_BRIGHT}));
		g.fill(HATCH_INSET);

		// The reflection axis starts at 135° and turns by 0.7·a. The far colour's alpha falls from
		// 255 when closed to about 156 when fully open.
		double tiltAngle = 0.75 * Math.PI - 0.7 * a;
		g.setStroke(OUTLINE_REFLECTION_STROKE);
		g.setPaint(new LinearGradientPaint(
				(float) (HATCH_CENTER_X + HATCH_INSET_RADIUS * Math.cos(tiltAngle)),
				(float) (HATCH_CENTER_Y - HATCH_INSET_RADIUS * Math.sin(tiltAngle)),
				(float) (HATCH_CENTER_X + HATCH_INSET_RADIUS * Math.cos(tiltAngle + Math.PI)),
				(float) (HATCH_CENTER_Y - HATCH_INSET_RADIUS * Math.sin(tiltAngle + Math.PI)),
				new float[]{0, 0.30f},
				new Color[]{MachineCover.METAL_BRIGHT, new Color(
						MachineCover.METAL_INTERMEDIATE.getRed(),
						MachineCover.METAL_INTERMEDIATE.getGreen(),
						MachineCover.METAL_INTERMEDIATE.getBlue(),
						(int) (255f - 255f * glassAlpha))}));
		g.draw(HATCH_INSET_PERIMETER);

		g.setColor(MachineCover.METAL_INTERMEDIATE);
		g.fill(HATCH_HANDLE);
		// A white overlay with alpha 0.5·sin(a): nothing when closed, about 0.26 when fully open.
		g.setColor(new Color(1, 1, 1, 0.5f * (float) Math.sin(a)));
		g.fill(HATCH_HANDLE);
		g.setColor(MachineCover.METAL_DARK);
		g.setStroke(OUTLINE_STROKE);
		g.draw(HATCH_HANDLE);
	}
}

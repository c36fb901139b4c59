/*
 * As a CachedScalableImage of 500 by 600 units, paints the fixed front of the machine: a
 * brushed-metal chassis, an upper panel with a soft shadow below it, a detergent slot, a framed
 * display and a ring around the hatch. All shapes are static geometry, and render draws them back
 * to front, so later fills cover earlier ones. The area inside Hatch.BARREL_PERIMETER is cleared
 * with AlphaComposite.CLEAR before its outline is stroked. After a rescale completes, the
 * component given to the constructor is repainted.
 */
package wash.simulation.view;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import util.ui.CachedScalableImage;

class MachineCover extends CachedScalableImage {

	public static final int MACHINE_WIDTH = 500;
	public static final int MACHINE_HEIGHT = 600;

	/**
	 * These are regions in the 500 by 600 machine coordinates. DISPLAY_RECT also sets where the
	 * frame and the reflection below are drawn.
	 */
	public static final Rectangle DISPLAY_RECT = 
			new Rectangle(186, 22, 290, 37);
	public static final Rectangle BUTTONS_RECT =
			new Rectangle(184, 63, 294, 31);

	public static final Color METAL_DARK = new Color(195, 201, 209);
	public static final Color METAL_INTERMEDIATE = new Color(221, 224, 229);
	public static final Color METAL_BRIGHT = new Color(241, 244, 249);
	public static final Color GRAY_SHADOW = new Color(220, 220, 220);

	/**
	 * Vertical gradient across the barrel perimeter. It is gray at the top and bottom edges and
	 * METAL_DARK at mid-height, so the stroked ring looks rounded.
	 */
	private static final Paint BARREL_OUTLINE_PAINT = new LinearGradientPaint(
			0, (float)Hatch.BARREL_PERIMETER.getMinY(),
			0, (float)Hatch.BARREL_PERIMETER.getMaxY(),
			new float[] {0f, 0.5f, 1f},
			new Color[] {Color.GRAY, METAL_DARK, Color.GRAY}
			);

	/**
	 * White with zero alpha, so the shadow gradient fades out without darkening on the way.
	 */
	private static final Color TRANSPARENT = new Color(1f, 1f, 1f, 0f);
	private static final Color TRANSPARENT_SHADOW =
		new Color(0.5f, 0.5f, 0.5f, 0.2f);
	
	/**
	 * DISPLAY_RECT grown by 2 on each side, giving (184, 20) with size 294 by 41.
	 */
	private static final Rectangle DISPLAY_RECT_OUTER = new Rectangle(
			DISPLAY_RECT.x - 2,
			DISPLAY_RECT.y - 2, 
			DISPLAY_RECT.width + 4,
			DISPLAY_RECT.height + 4);
	private static final RoundRectangle2D UPPER_PANEL_OUTLINE = 
			new RoundRectangle2D.Double(1d, 1d, 498d, 112d, 4d, 10d);
	/**
	 * The outer frame is at x 184, y 20, size 294 by 41, and its integer half-height is 20. The
	 * path then runs through (184,61), (204,40), (458,40), (478,20) and (478,61). That covers the
	 * lower half of the frame plus a wedge rising to its top-right corner.
	 */
	private static final Path2D DISPLAY_REFLECTION = new Path2D.Double() {{
		moveTo(DISPLAY_RECT_OUTER.x, DISPLAY_RECT_OUTER.y + DISPLAY_RECT_OUTER.height);
		lineTo(
			DISPLAY_RECT_OUTER.x + DISPLAY_RECT_OUTER.height/2,
			DISPLAY_RECT_OUTER.y + DISPLAY_RECT_OUTER.height/2);
		lineTo(
			DISPLAY_RECT_OUTER.x + DISPLAY_RECT_OUTER.width - DISPLAY_RECT_OUTER.height/2,
			DISPLAY_RECT_OUTER.y + DISPLAY_RECT_OUTER.height/2);
		lineTo(
			DISPLAY_RECT_OUTER.x + DISPLAY_RECT_OUTER.width,
			DISPLAY_RECT_OUTER.y);
		lineTo(
			DISPLAY_RECT_OUTER.x + DISPLAY_RECT_OUTER.width,
			DISPLAY_RECT_OUTER.y + DISPLAY_RECT_OUTER.height);
		closePath();
	}};
	private static final Rectangle2D DETERGENT_SLOT =
			new Rectangle2D.Double(30, 30, 124, 54);
	/**
	 * Rounded-bottom lip from y 74 to 94, between x 40 and 144; each quadTo bends a 10-unit
	 * corner.
	 */
	private static final Path2D DETERGENT_SLOT_CUT = new Path2D.Double() {{
		moveTo(40, 74);
		lineTo(40, 84);
		quadTo(40, 94, 50, 94);
		lineTo(134, 94);
		quadTo(144, 94, 144, 84);
		lineTo(144, 74);
		closePath();
	}};
	
	/**
	 * Starts at y 112, where the 112-high upper panel ends, and runs to y 599.
	 */
	public static final Rectangle MAIN_CHASSIS =
			new Rectangle(1, 112, 498, 487);
	
	private final Component toBeRepainted;

	public MachineCover(Component toBeRepainted) {
		super(MACHINE_WIDTH, MACHINE_HEIGHT);
		this.toBeRepainted = toBeRepainted;
	}

	@Override
	public void render(Graphics2D g) {
		// Gradient from x 1 to x 250, which is half the chassis. REFLECT mirrors it over the right
		// half, so both side edges are dark and the middle is bright.
		g.setPaint(new LinearGradientPaint(
				(float)MAIN_CHASSIS.getX(), 0f, 
				(float)(MAIN_CHASSIS.getX() + MAIN_CHASSIS.getWidth()/2d), 0f,
				new float[] {0f, 0.04f, 0.6f},
				new Color[] {METAL_DARK, METAL_INTERMEDIATE, METAL_BRIGHT},
				MultipleGradientPaint.CycleMethod.REFLECT
				));
		g.fill(MAIN_CHASSIS);

		// Acyclic gradient from y 112 to 119. The chassis top starts in the shadow colour and
		// fades to transparent 7 units lower, shading the seam under the panel.
		g.setPaint(new GradientPaint(
				0,
				(float)UPPER_PANEL_OUTLINE.getHeight(),
				TRANSPARENT_SHADOW,
				0,
				(float)(UPPER_PANEL_OUTLINE.getHeight() + 7),
				TRANSPARENT));
		g.fill(MAIN_CHASSIS);

		// Covers the top 56 units and is mirrored by REFLECT for the lower 56. The 112-high panel
		// is therefore dark at both its top and bottom edges.
		g.setPaint(new LinearGradientPaint(
				0, 0, 
				0, (float)(UPPER_PANEL_OUTLINE.getHeight()/2), 
				new float[] {0f, 0.07f, 0.2f},
				new Color[] {METAL_DARK, METAL_INTERMEDIATE, METAL_BRIGHT},
				MultipleGradientPaint.CycleMethod.REFLECT
				));
		g.fill(UPPER_PANEL_OUTLINE);

		Rectangle bounds = DETERGENT_SLOT_CUT.getBounds();
		g.setPaint(new GradientPaint(
				0, bounds.y,
				Color.LIGHT_GRAY,
				0, bounds.y + bounds.height,
				METAL_BRIGHT));
		g.fill(DETERGENT_SLOT_CUT);

		g.setStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
		g.setColor(METAL_INTERMEDIATE);
		g.draw(DETERGENT_SLOT);

		// The frame is drawn first, then the reflection, then a thin outline on top, so the
		// reflection never covers the frame edge.
		g.setColor(METAL_DARK);
		g.fill(DISPLAY_RECT_OUTER);
		g.setColor(METAL_BRIGHT);
		g.fill(DISPLAY_REFLECTION);
		g.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
		g.setColor(METAL_DARK);
		g.draw(DISPLAY_RECT_OUTER);


		// The radius is half the hatch height. Because the fractions start at 0.92, colour varies
		// only in the outer 8 percent of the radius; everything nearer the centre stays
		// METAL_INTERMEDIATE.
		g.setPaint(new RadialGradientPaint(
				(float)Hatch.BOUNDS.getCenterX(),
				(float)Hatch.BOUNDS.getCenterY(),
				(float)Hatch.BOUNDS.getHeight()/2f,
				new float[] {0.92f, 0.96f, 1f},
				new Color[] {METAL_INTERMEDIATE, METAL_DARK, METAL_BRIGHT}
				));
		g.fill(new Ellipse2D.Double(
				Hatch.BOUNDS.x, Hatch.BOUNDS.y, 
				Hatch.BOUNDS.width, Hatch.BOUNDS.height
				));
		// CLEAR zeroes the colour and alpha of the covered pixels whatever the paint, which cuts
		// the barrel out of the hatch disc. SRC_OVER is restored so the outline blends normally.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));
		g.setColor(new Color(255, 255, 255, 255));
		g.fill(Hatch.BARREL_PERIMETER);
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
		
		// The 4-unit stroke is centred on the perimeter, so 2 units of it fall over the cleared
		// edge.
		g.setStroke(new BasicStroke(4f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
		g.setPaint(BARREL_OUTLINE_PAINT);
		g.draw(Hatch.BARREL_PERIMETER);
	}

	/**
	 * Repaints the owner so the newly scaled image appears on screen.
	 */
	@Override
	protected void onRescalingCompleted() {
		toBeRepainted.repaint();
	}
}

/*
 * Paints the fixed scenery of the factory onto a 400 by 164 image: grey edge lines, the press
 * piston, the two paint-gun nozzle halves, two rounded tool boxes, the belt's top and bottom bars,
 * and half wheels and hubs at both ends. The render override paints these in order and calls
 * drawTool once for each box center, 120 and 280. Shapes and paints that never change are static
 * fields, while the corner and hub gradients are rebuilt on each call.
 */
package factory.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import util.ui.CachedScalableImage;
import util.ui.RoundedGradientParams;

/**
 * The empty factory with pre-rendered background components including the
 * belt.
 */
@SuppressWarnings("serial")
public class FactoryBackground extends CachedScalableImage
{
    public static final Color TOOL_METAL = new Color(160, 160, 180);
    public static final Color TOOL_METAL_BRIGHT = new Color(220, 220, 242);
    public static final Color TOOL_METAL_DARK = new Color(150, 150, 172);
    public static final Color WHEEL_COLOR = TOOL_METAL;
    
    private static final Color LU_WARM_GREY = new Color(0xbf, 0xb8, 0xaf);
    static final int CONVEYOR_WHEEL_HUB_RADIUS = 6;
    static final int CONVEYOR_WHEEL_RIM = 6;
    static final int PRESS_HEAD_HEIGHT = 12;
    static final int PRESS_RETRACTED_PISTON_LENGTH = 25;
    static final int SENSOR_Y = 116;  // vertical position of the sensors
    static final int TOOL_BOX_HEIGHT = 20;
    static final int TOOL_BOX_WIDTH = 60;
    static final int TOOL_BOX_ROUNDING = 4;
    static final int TOOL_INDICATOR_RADIUS = 3;
    static final int TOOL_TOTAL_HEIGHT = 42;
    
    /**
     * Left nozzle half from x 275 to 280.1: its outer edge bows in to about x 276.5 at mid height,
     * and it reaches 0.1 px past the right half's edge at 280 so the halves meet without a seam.
     */
    private static final Path2D PAINTER_SHAPE_LEFT = new Path2D.Double() {{
        moveTo(275, 20);
        quadTo(280-2, 32, 280-5, 42);
        lineTo(280.1, 42);
        lineTo(280.1, 20);
        closePath();
    }};
    private static final Path2D PAINTER_SHAPE_RIGHT = new Path2D.Double() {{
        moveTo(280, 20);
        lineTo(280, 42);
        lineTo(285, 42);
        quadTo(280+2, 32, 280+5, 20);
        closePath();
    }};
    private static final float PAINT_GRADIENT_RADIUS = 50;
    
    // Gradient parameters used for the pneumatic piston:
    static final RoundedGradientParams PISTON_PARAMS = 
        new RoundedGradientParams(TOOL_METAL_BRIGHT, TOOL_METAL_DARK, 3).mirrored();
    /**
     * Gradient spans the piston's 6 px width, x 117 to 123, matching the fillRect in render.
     */
    private static final Paint PRESS_PISTON_PAINT = PISTON_PARAMS.createLinearGradientPaint(117, 0, 123, 0);
    private static final float[] PAINT_GUN_FRACTIONS = { 0, 0.93f, 1 };
    private static final Color[] PAINT_GUN_COLORS = 
        { TOOL_METAL_DARK, TOOL_METAL_DARK, TOOL_METAL_BRIGHT };
    /**
     * Each gun gradient is centered 50 px outside the nozzle with radius 50 and fractions 0, 0.93,
     * 1, so it stays dark up to 46.5 px out and brightens only in the last 3.5 px; for the left
     * half, centered at x 230, x 275 sits at 0.9 (dark) and the seam at x 280 at 1.0 (bright).
     */
    private static final Paint PAINT_GUN_PAINT_LEFT = new RadialGradientPaint(
            280-PAINT_GRADIENT_RADIUS, 30, PAINT_GRADIENT_RADIUS, 
            PAINT_GUN_FRACTIONS, PAINT_GUN_COLORS);
    private static final Paint PAINT_GUN_PAINT_RIGHT = new RadialGradientPaint(
            280+PAINT_GRADIENT_RADIUS, 30, PAINT_GRADIENT_RADIUS, 
            PAINT_GUN_FRACTIONS, PAINT_GUN_COLORS);
    
    
    //------------------------------------------------------------------------------------------
    
    public FactoryBackground ()
    {
        super(400, 164, Color.WHITE);
    }

    /**
     * Draw a drill or painter tool (same size, aligned at top).
     */
    private void drawTool (Graphics2D g, int centerX)
    {
        Color darkColor = Color.DARK_GRAY, brightColor = Color.GRAY;
        double r = TOOL_BOX_ROUNDING * Math.sqrt(2);  // x/y expansion to apply a curvature to the border
        int steps = 8;
        RoundedGradientParams params = new RoundedGradientParams(brightColor, darkColor, steps);
        
        // The same gradient parameters, just rescaled and shifted for the corner pieces
        float radialStart = (float) (Math.sqrt(2)-1-1f/(steps-1));
        float[] fractions = new float[steps+1];
        Color[] colors = new Color[steps+1];
        for(int i=steps;i>0;i--) 
        { 
            colors[i] = params.colors[i-1]; 
            fractions[i] = radialStart + (1-radialStart) * params.fractions[i-1];
        }
        colors[0] = params.colors[0];
        fractions[0] = 0;
        
        g.setPaint(params.createLinearGradientPaint (centerX-30+4, 0, centerX-30, 0));
        // Neighbouring pieces overlap by half a pixel or one pixel so no gap shows between fills;
        // the side strips stop near y 14.8, where the corner arcs of radius r take over.
        g.fill(new Rectangle2D.Double(centerX-30, 0, 57, TOOL_BOX_HEIGHT-r+0.5));
        g.setPaint(params.createLinearGradientPaint (centerX+30-4, 0, centerX+30, 0));
        g.fill(new Rectangle2D.Double(centerX+30-4, 0, 4, TOOL_BOX_HEIGHT-r+0.5));
        g.setPaint(params.createLinearGradientPaint(0, 16, 0, TOOL_BOX_HEIGHT));
        g.fill(new Rectangle2D.Double(centerX-30 + r-0.5, TOOL_BOX_HEIGHT-r-1, TOOL_BOX_WIDTH-2*r+1, r+1));
        
        g.setPaint(new RadialGradientPaint((float)(centerX-30+r), (float)(TOOL_BOX_HEIGHT-r), (float)r, fractions, colors));
        g.fill(new Arc2D.Double(centerX-30, TOOL_BOX_HEIGHT-2*r, 2*r, 2*r, 180, 90, Arc2D.PIE));
        g.setPaint(new RadialGradientPaint((float)(centerX+30-r), (float)(TOOL_BOX_HEIGHT-r), (float)r, fractions, colors));
        g.fill(new Arc2D.Double(centerX+30-2*r, TOOL_BOX_HEIGHT-2*r, 2*r, 2*r, 270, 90, Arc2D.PIE));
        
        // Indicator:
        g.setColor(Color.DARK_GRAY);
        // The 8 px circle runs from centerX-4 to centerX+4, so it is centered on the tool.
        g.fillOval(centerX-TOOL_INDICATOR_RADIUS-1, 4, 8, 8);
    }

    @Override
    protected void render (Graphics2D g)
    {
        g.setColor(LU_WARM_GREY);
        g.drawLine(0, 0, 400, 0);
        g.drawLine(0, 163, 400, 163);
        
        // Draw the pneumatic press's piston:
        g.setPaint(PRESS_PISTON_PAINT);
        // The piston is centered on the press tool at x 120 and hangs 37 px down from the box
        // bottom at y 20.
        g.fillRect(117, 20, 6, 37);
        
        // Draw the two paint guns:
        g.setPaint(PAINT_GUN_PAINT_LEFT);
        g.fill(PAINTER_SHAPE_LEFT);

        g.setPaint(PAINT_GUN_PAINT_RIGHT);
        g.fill(PAINTER_SHAPE_RIGHT);
        
        // Draw the two tool boxes:
        g.setColor(Color.DARK_GRAY);
        drawTool(g, 120);
        drawTool(g, 280);
        
        g.setColor(LU_WARM_GREY);
        g.fillRect(0, 108, 400, 4);
        g.fillRect(0, 152, 400, 4);
        
        // Belt wheels:
        g.setColor(Color.GRAY);
        // Each wheel is a 44 px half disc centered on an image edge (x 0 or 400, y 132) and facing
        // inward; the white 32 px half disc drawn over it leaves a 6 px grey ring between the belt
        // bars.
        g.fillArc(-22, 110,  44, 44,  270, 180);
        g.fillArc(378, 110,  44, 44,   90, 180);
        g.setColor(Color.WHITE);
        g.fillArc(-16, 116,  32, 32,  270, 180);
        g.fillArc(384, 116,  32, 32,   90, 180);
        
        // CONVEYOR_WHEEL_HUB_RADIUS, 6, serves here as the step count and below as the hub radius.
        RoundedGradientParams rgp = 
            new RoundedGradientParams(TOOL_METAL_BRIGHT, TOOL_METAL_DARK, CONVEYOR_WHEEL_HUB_RADIUS);
        
        // Conveyor wheels:
        g.setPaint(new RadialGradientPaint(0, 132, CONVEYOR_WHEEL_HUB_RADIUS, rgp.fractions, rgp.colors));
        g.fillArc(0 - CONVEYOR_WHEEL_HUB_RADIUS, 132 - CONVEYOR_WHEEL_HUB_RADIUS, 
                2*CONVEYOR_WHEEL_HUB_RADIUS, 2*CONVEYOR_WHEEL_HUB_RADIUS,  270, 180);
        
        g.setPaint(new RadialGradientPaint(400, 132, CONVEYOR_WHEEL_HUB_RADIUS, rgp.fractions, rgp.colors));
        g.fillArc(400 - CONVEYOR_WHEEL_HUB_RADIUS, 132 - CONVEYOR_WHEEL_HUB_RADIUS, 
                2*CONVEYOR_WHEEL_HUB_RADIUS, 2*CONVEYOR_WHEEL_HUB_RADIUS,  90, 180);
    }
}

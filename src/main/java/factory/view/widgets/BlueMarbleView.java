package factory.view.widgets;

import factory.control.DynamicState;
import factory.control.Simulation;
import factory.model.Widget;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

import util.ui.CachedScalableImage;

/**
 * View for blue marbles.
 */
@SuppressWarnings("serial")
public class BlueMarbleView extends RoundWidgetView
{
    private static final Color MARBLE_COLOR = new Color(50, 180, 255);
    private static final Color MARBLE_REFLECTION = new Color(200, 255, 255);
    private static final double GLOSSINESS = 0.75;
    
    private static final float RUNNING_PAINT_OPACITY = 0.3f;
    private static final double FULLY_PAINTED = 0.99;

    private static final CachedScalableImage DEFAULT_IMAGE = 
        new CachedScalableImage(30, 30) {
            @Override
            protected void render (Graphics2D g) {
                g.setPaint(createSphereGradient(MARBLE_COLOR, MARBLE_REFLECTION, 
                        15, 10.5f, GLOSSINESS, 0.05));
                g.fillOval(0, 0, 30, 30);
            }
        };
    
    private static final CachedScalableImage PAINTED_IMAGE = 
        new CachedScalableImage(30, 30) {
            @Override
            protected void render (Graphics2D g) {
                g.setPaint(createSphereGradient(PAINT_COLOR, MARBLE_REFLECTION, 
                        15, 10.5f, GLOSSINESS, 0.05));
                g.fillOval(0, 0, 30, 30);
                // Make it look slightly muddy:
                drawRunningPaint (g, 0, -30, 30, new Ellipse2D.Double(0, 0, 30, 30), 
                        RUNNING_PAINT_OPACITY, 1, 0);                
            }
    };
    
    
    //------------------------------------------------------------------------
    
    public BlueMarbleView (Simulation<WidgetView> simulation)
    {
        // Equal bottom and top heights of 15 make it round, matching the 30 by 30 cached images.
        super(Widget.BLUE_MARBLE, simulation, RUNNING_PAINT_OPACITY, 15, 15, MARBLE_COLOR, 
                MARBLE_REFLECTION, 0, GLOSSINESS, 0.05, true);
    }

    /**
     * Use our own cached images (in color) instead to avoid re-rendering it all the time:
     */
    @Override
    public final void draw (Graphics2D g, DynamicState dynamicState, double scale, 
        boolean quality, boolean icon) 
    {
        // The cached images apply only at normal quality, not for the icon, when the widget is
        // uncut and its paint is either none or at least 0.99. Partial paint, cuts, minimum
        // quality and the icon all go through super.draw. Subtracting 15, half the 30 px width,
        // centers the image on position.
        if(quality && !icon && cutRatio == 0 && paintRatio == 0)
            DEFAULT_IMAGE.draw(g, position-15, 78, scale);
        else if(quality && !icon && cutRatio == 0 && paintRatio >= FULLY_PAINTED)
            PAINTED_IMAGE.draw(g, position-15, 78, scale);
        else
            super.draw(g, dynamicState, scale, quality, icon); 
    }
    
    @Override public final String paintStatus () {
        // Any ratio below 0.99 counts as underpainted, the same threshold draw uses to pick
        // PAINTED_IMAGE.
        return paintRatio < FULLY_PAINTED ?  "insufficiently painted" : null;
    }
}

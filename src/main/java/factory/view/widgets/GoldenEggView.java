/*
 * Gives golden eggs their look by passing egg heights, colors and shading values to
 * RoundWidgetView, and reports a paint status whenever any paint is on the egg.
 */
package factory.view.widgets;

import factory.control.Simulation;
import factory.model.Widget;

import java.awt.Color;
import java.util.concurrent.ThreadLocalRandom;

/**
 * View for golden eggs.
 */
@SuppressWarnings("serial")
public class GoldenEggView extends RoundWidgetView
{
    private static final int EGG_BOTTOM_HEIGHT = 18;
    private static final int EGG_TOP_HEIGHT = 32;
    private static final Color EGG_COLOR = new Color(255, 180, 80);
    private static final Color EGG_REFLECTION = new Color(255, 255, 160);
    
    //------------------------------------------------------------------------
    
    public GoldenEggView (Simulation<WidgetView> simulation)
    {
        // The random term gives each egg view its own value in the range 0.5 to just under 1.0.
        super(Widget.GOLDEN_EGG, simulation, 0.5f, EGG_BOTTOM_HEIGHT, EGG_TOP_HEIGHT,
                EGG_COLOR, EGG_REFLECTION, 0.5+0.5*ThreadLocalRandom.current().nextDouble(), 1.0, 0.1, true);
    }
    
    @Override public final String paintStatus () {
        // Any paint at all counts, unlike a marble, which must reach 0.99.
        return paintRatio > 0 ? "painted" : null;
    }
}

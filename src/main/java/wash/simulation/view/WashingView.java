/*
 * Renders an animated washing machine in a Swing frame and keeps it in step with a WashingState
 * and a WashingSupervisor. MachineCanvas paints the drum, clothes, dirt, water, steam, fire and
 * failure effects each frame, then lays the cover and hatch on top, and its frame timer drives the
 * repaints. Listeners registered on the state turn program, water level, progress and failure
 * changes into fields that the painting reads. For overflow failures FloodingMachine takes over:
 * it waits for a background snapshot of the machine, hides the live parts, stops the canvas timer
 * and animates rising water over the whole window, writing the wave height into overflowWaveTop,
 * which the canvas reads while the hatch is open. A shared ScaleState maps the fixed machine
 * rectangle onto whatever size the window is resized to.
 */
package wash.simulation.view;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.color.ColorSpace;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.awt.image.ConvolveOp;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import util.ui.CachedScalableImage;
import util.ui.ColorUtil;
import util.ui.FrameTimer;
import util.ui.GraphicsSettings;
import util.ui.HiResIcon;
import util.ui.NimbusLookAndFeel;
import util.ui.ScaleState;

import wash.simulation.model.FailureMode;
import wash.simulation.model.WashingState;
import wash.simulation.model.WashingSupervisor;
import wash.simulation.view.autogen.GaussianData;

/**
 * A graphical view showing the progress of a simulated wash.
 */
public class WashingView extends JFrame {
  static {
    // Runs when the class is initialised, so the look and feel is in place before any component of
    // this frame is built.
    NimbusLookAndFeel.enableWithBlueGreyColor(MachineCover.METAL_DARK);
  }
  
  //======================================================================
  // Constant declarations that are needed for the declaration of other constants
  private static final boolean HEADLESS = Boolean.getBoolean("se.lth.cs.wash.headless");

  /**
   * Each is multiplied by state.clothesDamage() and subtracted from 1 to shrink the clothes. A
   * damage of 0.5 gives an x scale of 0.8 and a y scale of 0.7, so clothes lose more height than
   * width.
   */
  static final double CLOTHES_SHRINKAGE_X = 0.4;
  static final double CLOTHES_SHRINKAGE_Y = 0.6;

  /**
   * Machine-space rectangle at the origin; all canvas drawing uses these unscaled coordinates, and
   * the scale set on the Graphics maps them to the window.
   */
  private static final Rectangle MACHINE_RECT = new Rectangle(MachineCover.MACHINE_WIDTH, MachineCover.MACHINE_HEIGHT);

  private static final Color BARREL_COLOR = new Color(0.9f, 0.92f, 0.94f);
  /**
   * Inner and outer stops of the fire reflection that the barrel tints toward while the fire fades
   * in.
   */
  private static final Color FIRE_BACKGROUND1 = new Color(0.9f, 0.4f, 0.0f);
  private static final Color FIRE_BACKGROUND2 = new Color(0.5f, 0.15f, 0.0f);

  /**
   * These differ only in brightness and alpha: bright is used at the top of the water gradient,
   * dark at its bottom, and medium in the flood reflection.
   */
  private static final Color WATER_COLOR_BRIGHT = new Color(0.2f, 0.5f, 1.0f, 0.2f); // Transparent
  private static final Color WATER_COLOR_MEDIUM = new Color(0.2f, 0.5f, 1.0f, 0.5f); // Sort of transparent
  private static final Color WATER_COLOR_DARK = new Color(0.1f, 0.4f, 0.8f, 0.7f); // Mostly opaque
  
  private class MachineCanvas extends JPanel {
    /**
     * The timer callback only posts updateAnimation to the event thread, so the repaint requests
     * it makes are issued on Swing's thread.
     */
    private final FrameTimer frameTimer = new FrameTimer("MachineCanvas", () -> SwingUtilities.invokeLater(this::updateAnimation));
    
    private final HiResIcon SHIRT = new HiResIcon("wash/shirt");
    private final HiResIcon SOCKS = new HiResIcon("wash/socks");
    private final HiResIcon SHIRT_DIRT = new HiResIcon("wash/shirtdirt");
    private final HiResIcon SOCKS_DIRT = new HiResIcon("wash/socksdirt");  

    /**
     * Top-left corner where the clothes icons are drawn, which centres a CLOTHES_WIDTH by
     * CLOTHES_HEIGHT box in the hatch window.
     */
    private final int CLOTHES_X = Hatch.HATCH_WINDOW_RECT.x + (Hatch.HATCH_WINDOW_RECT.width-Hatch.CLOTHES_WIDTH)/2;
    private final int CLOTHES_Y = Hatch.HATCH_WINDOW_RECT.y + (Hatch.HATCH_WINDOW_RECT.height-Hatch.CLOTHES_HEIGHT)/2;
    
    /**
     * Reference point 112 units right of and below the clothes origin; sparkles later rotate about
     * the same offset.
     */
    private final int BARREL_CENTER_X = CLOTHES_X + 112;
    private final int BARREL_CENTER_Y = CLOTHES_Y + 112;

    /**
     * Dark radial fill used for the upper half of the drum area after mechanical damage.
     */
    private final Paint MECHANICAL_DAMAGE_PAINT = new RadialGradientPaint(
      BARREL_CENTER_X, BARREL_CENTER_Y, Hatch.HATCH_WINDOW_RECT.height,
      new float[]{0.3f, 0.8f}, new Color[] {
        new Color(120, 100, 90),
        Color.BLACK
      }
    );
    
    /**
     * Region bounded on the left by a curve starting at x 335 and reaching to the right side of
     * the hatch bounds, as tall as the water area; it is filled with moving warning stripes while
     * the user is in danger. It reads WATER_Y and WATER_H, static fields declared further down,
     * which are already set because static initialisation finishes before any instance exists.
     */
    private final Shape USER_DANGER_AREA = new Path2D.Double(){{
      moveTo  (335.0, WATER_Y);
      quadTo  (440.0, WATER_Y + WATER_H/2, 336.0, WATER_Y + WATER_H);
      lineTo  (Hatch.BOUNDS.x+Hatch.BOUNDS.width, WATER_Y + WATER_H);
      lineTo  (Hatch.BOUNDS.x+Hatch.BOUNDS.width, WATER_Y);
      closePath();
    }};

    /**
     * Gear 1 hugs the top-right corner of the hatch window: its centre is one radius in from the
     * right edge and one radius down from the top.
     */
    private final int GEARWHEEL1_RADIUS = 55;
    private final int GEARWHEEL1_X = Hatch.HATCH_WINDOW_RECT.x + Hatch.HATCH_WINDOW_RECT.width - GEARWHEEL1_RADIUS;
    private final int GEARWHEEL1_Y = Hatch.HATCH_WINDOW_RECT.y + GEARWHEEL1_RADIUS;
    
    private final int GEARWHEEL2_RADIUS = 45;
    /**
     * Gear 2 is centred on the top edge of the window, 112 units left of its right edge.
     */
    private final int GEARWHEEL2_X = Hatch.HATCH_WINDOW_RECT.x + Hatch.HATCH_WINDOW_RECT.width - 112;
    private final int GEARWHEEL2_Y = Hatch.HATCH_WINDOW_RECT.y;
    
    private final Paint GEARWHEEL1_PAINT = new LinearGradientPaint(
      GEARWHEEL1_X+GEARWHEEL2_RADIUS, GEARWHEEL1_Y-GEARWHEEL1_RADIUS,
      GEARWHEEL1_X-GEARWHEEL2_RADIUS, GEARWHEEL1_Y+GEARWHEEL2_RADIUS,
      new float[]{0.3f, 0.8f}, new Color[] {
        Color.BLACK,
        MachineCover.METAL_INTERMEDIATE
      }
    );

    /**
     * Prototype gear outline made of 24 trapezoid teeth, 15 degrees apart, each narrowing from 8
     * wide at the base to 4 wide at the tip. Passing true to append joins each tooth to the
     * previous one, so the segments form a single outline around the origin rather than 24
     * separate shapes.
     */
    private final Area GEARWHEEL_PROTOTYPE = new Area(new Path2D.Double(){{
      final int TOOTH_COUNT = 24;
      final double BASE_HEIGHT = 42;
      final double BASE_WIDTH = 8;
      final double ROTATION = Math.PI*2 / TOOTH_COUNT;
      final double TOOTH_HEIGHT = 50;
      final double TOOTH_WIDTH = 4;
      final double PHI1 = 1.6689710972195777;
      final double PHI2 = 1.6362461737446838;

      // One tooth pointing up (negative y). The loop appends it and then rotates the same path one
      // step for the next tooth; append copies the segments it has at that moment, so the later
      // rotation does not move teeth already added.
      Path2D tooth = new Path2D.Double() {{
        moveTo(-BASE_WIDTH/2, -BASE_HEIGHT*Math.sin(PHI1));
        lineTo(-TOOTH_WIDTH/2, -TOOTH_HEIGHT*Math.sin(PHI2));
        lineTo( TOOTH_WIDTH/2, -TOOTH_HEIGHT*Math.sin(PHI2));
        lineTo( BASE_WIDTH/2, -BASE_HEIGHT*Math.sin(PHI1));
      }};
      for (int i = 0; i < TOOTH_COUNT; ++i) {
        append(tooth, true);
        tooth.transform(AffineTransform.getRotateInstance(ROTATION));
      }
    }});
    
    /**
     * The factor radius/50 treats the prototype as having radius 50, its TOOTH_HEIGHT, so gear 1
     * is scaled by 1.1 and gear 2 by 0.9. Scaling comes before the translation so that it acts
     * about the origin, not about the gear centre.
     */
    private final Area GEARWHEEL1 = GEARWHEEL_PROTOTYPE.
      createTransformedArea(AffineTransform.getScaleInstance(GEARWHEEL1_RADIUS/50.0, GEARWHEEL1_RADIUS/50.0)).
      createTransformedArea(AffineTransform.getTranslateInstance(GEARWHEEL1_X, GEARWHEEL1_Y));

    private final Area GEARWHEEL2 = GEARWHEEL_PROTOTYPE.
      createTransformedArea(AffineTransform.getScaleInstance(GEARWHEEL2_RADIUS/50.0, GEARWHEEL2_RADIUS/50.0)).
      createTransformedArea(AffineTransform.getTranslateInstance(GEARWHEEL2_X, GEARWHEEL2_Y));

    private final Paint BARREL_PERIMETER_PAINT = new LinearGradientPaint(
      Hatch.HATCH_WINDOW_RECT.x, Hatch.HATCH_WINDOW_RECT.y, Hatch.HATCH_WINDOW_RECT.x+Hatch.HATCH_WINDOW_RECT.width, Hatch.HATCH_WINDOW_RECT.y+Hatch.HATCH_WINDOW_RECT.height, 
      new float[]{0.0f, 0.5f, 1.0f}, new Color[]{ 
        Color.GRAY,
        MachineCover.METAL_BRIGHT,
        Color.DARK_GRAY 
      }
    );
    
    /**
     * Width of the ring drawn around the shaken drum during mechanical damage.
     */
    private final Stroke BARREL_PERIMETER_STROKE = new BasicStroke(8);
    
    /**
     * Shadowed fill for the drum disk during mechanical damage, centred on the bottom middle of
     * the hatch window.
     */
    private final Paint BARREL_SHADOWED_PAINT = new RadialGradientPaint(
      (float)Hatch.HATCH_WINDOW_RECT.getCenterX(), (float)Hatch.HATCH_WINDOW_RECT.getMaxY(),  Hatch.HATCH_WINDOW_RECT.height*2, 
      new float[]{0.3f, 0.55f}, 
      new Color[]{BARREL_COLOR, Color.GRAY}
    );
    
    private final Bubbles bubbles = new Bubbles(BOILING_MILLIS_BETWEEN_BUBBLES, 1f);

    /**
     * Null until program 1 or 2 is selected; the clothes, dirt and sooting steps are all skipped
     * while it is null.
     */
    private HiResIcon currentClothes = null;
    private HiResIcon currentDirt = null;
    /**
     * Grey soot image built off the event thread by SootingWorker and assigned on the event
     * thread; null until that work finishes.
     */
    private Image sootedClothes = null;
    private final Heat fire = new Heat(Heat.Kind.FIRE);
    private final Heat steam = new Heat(Heat.Kind.STEAM);
    private final Heat smoke = new Heat(Heat.Kind.SMOKE);

    /**
     * Gradient fractions for the fire reflection on the barrel; null until the first fire frame,
     * then re-randomised at random intervals.
     */
    private float[] fireReflectionRadii = null;
    /**
     * Water height in machine pixels, produced by waterHeightForLevel through a state listener.
     */
    private int waterHeight = 0;
    /**
     * 1 means fully dirty and 0 clean; sparkles are drawn only when it is exactly 0.
     */
    private float dirtiness = 1.0f;
    private Sparkle[] sparkles = new Sparkle[0];
    /**
     * Moment the program completed, or -1 before that; it is passed to every sparkle draw.
     */
    private long programFinishTime = -1L;
    
    public MachineCanvas() {
      super(null);
      setOpaque(true);
      
      scaleState.scaleAutomatically(this, MACHINE_RECT);

      // Each addSwing*Listener call pairs a function that reads the state with a handler that
      // receives its result. This one converts the raw water level into a pixel height.
      state.addSwingIntListener(
        () -> waterHeightForLevel(state.getWaterLevel()),
        waterHeight -> this.waterHeight = waterHeight
      );

      // Records the time only when the check yields true for a positive program number; a false
      // result is ignored, so the time of the last completion is kept.
      state.addSwingBooleanListener(
        () -> supervisor.programCompleted() && state.getCurrentProgram() > 0,
        b -> {
          if (b) programFinishTime = System.currentTimeMillis();
        }
      );

      // Washing progress maps to dirtiness: progress 40 gives 0.6. Updates stop once any failure
      // mode is set, so the dirt stays as it was at the failure.
      state.addSwingIntListener(
        supervisor::getWashingProgress,
        i -> {
          if (state.getFailureMode() == null) dirtiness = (100 - i) / 100.0f;
        }
      );

      // Program 1 selects the shirt and 2 the socks; any other number keeps the previous clothes
      // but still repaints.
      state.addSwingIntListener(
        state::getCurrentProgram,
        i -> {
          switch (i) {
            case 1: 
              currentClothes = SHIRT;
              currentDirt = SHIRT_DIRT;
              sparkles = Sparkle.SHIRT_SPARKLE;
              break;
            case 2: 
              currentClothes = SOCKS;
              currentDirt = SOCKS_DIRT;
              sparkles = Sparkle.SOCKS_SPARKLE;
              break;
          }
          repaint();
        }
      );

      // Danger to the user opens the hatch, a concurrency error stops the frame timer and so
      // freezes the animation, and overheating starts a background render of sooted clothes, but
      // only when a program has already chosen clothes.
      state.addErrorSwingListener(FailureMode.USER_IN_DANGER, state::openHatch);
      state.addErrorSwingListener(FailureMode.CONCURRENCY_ERROR, frameTimer::stop);
      state.addErrorSwingListener(FailureMode.OVERHEATING, () -> {
        if (currentClothes != null && currentDirt != null) new SootingWorker(currentClothes, currentDirt).execute();
      });
    }

    /**
     * Maps the level onto the water rectangle's height along an S-curve with x = level/20. Below
     * half it is 0.5·H·(2x)^0.75 and above half the mirror image, so the halves meet at H/2 for
     * level 10. Level 5 gives about 0.30·H, level 15 about 0.70·H, and level 20 or more gives H. A
     * negative level makes pow return NaN, which the int cast turns into 0.
     */
    private int waterHeightForLevel(double level) {
      double x = level / 20.0;
      if (x >= 1.0) return WATER_RECT.height;
      else if (x < 0.5) {
        return (int) (0.5*WATER_RECT.height*Math.pow(2*x, 0.75));
      } else {
        return (int) (WATER_RECT.height - 0.5*WATER_RECT.height*Math.pow(2 - 2*x, 0.75));
      }
    }

    /**
     * Repaints only the part that can change this frame: the whole chassis during the first 210 ms
     * (700 × 0.3) of a mechanical failure, while it shakes; the water area when the hatch is fully
     * open; only the hatch window when it is fully closed; and the whole panel while the hatch is
     * moving.
     */
    private void updateAnimation() {
      double hatchOpenRatio = state.hatchOpenRatio();

      // While the mechanical damage flash is shown, the whole chassis shakes
      if (state.getFailureMode() == FailureMode.MECHANICAL_DAMAGE
          && state.millisecondsSinceFailure() < MECHANICAL_ERROR_BURST_TIME*MECHANICAL_ERROR_FLASH_RATIO) {
        scaleState.repaint(this, MachineCover.MAIN_CHASSIS);
      } else if (hatchOpenRatio >= 1) {
        scaleState.repaint(this, WATER_RECT);
      } else if (hatchOpenRatio <= 0) {
        scaleState.repaint(this, Hatch.HATCH_WINDOW_RECT);
      } else {
        repaint();
      }
    }

    /**
     * Vertical gradient from translucent bright blue at the top edge to mostly opaque dark blue at
     * the bottom edge; x is 0 at both ends, so only y varies.
     */
    private Paint createWaterGradient(int top, int bottom) {
      return new LinearGradientPaint(
        0, top, 0, bottom,
        new float[]{0.0f, 1.0f}, new Color[]{ 
          WATER_COLOR_BRIGHT, 
          WATER_COLOR_DARK 
        }
      );
    }

    /**
     * Draws one frame back to front: drum background, danger stripes, gears and drum, clothes and
     * dirt, soot, damage flash, fire, water and bubbles, steam, then cover, hatch and sparkles.
     * beginFrame and endFrame bracket the work for the FrameTimer, whose currentQuality result
     * selects the cheaper paths used here.
     */
    @Override
    public void paintComponent(Graphics graphics) {
      frameTimer.beginFrame();

      final Graphics2D g = (Graphics2D)graphics;

      final double scale = scaleState.getScale();
      // After this scale, everything below is drawn in machine coordinates.
      g.scale(scale, scale);

      FrameTimer.Quality quality = frameTimer.currentQuality();
      // Lower quality gives up smoothing for speed: nearest neighbour at MINIMUM, bicubic only at
      // FULL, bilinear for anything in between.
      switch (quality) {
        case FULL:
          g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
          break;
        case MINIMUM:
          g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
          break;
        default:
          g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
          break;
      }
      // Speed-oriented hints for the whole frame; antialiasing is switched on only briefly for the
      // gears and bubbles.
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
      g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
      g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
      g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

      double barrelRotationAngle = state.getBarrelRotationAngle();
      double hatchOpenRatio = state.hatchOpenRatio();
      float fadeRatio = fire.fadeRatio();
      boolean hatchIsClosing = state.hatchIsClosing();
      boolean flashing = false;

      Random random = ThreadLocalRandom.current();

      // Set the barrel color
      FailureMode failureMode = state.getFailureMode();
      // After mechanical damage only the top half of the water area gets the dark paint; the rest
      // of the picture comes from the shaken drum drawn later.
      if (failureMode == FailureMode.MECHANICAL_DAMAGE) {
        g.setPaint(MECHANICAL_DAMAGE_PAINT);
        g.fill(WATER_RECT_TOP);
      } else {
        Paint barrelPaint;
        // With the hatch open the drum blends toward metal colours: at an open ratio of 0.5 each
        // stop lies halfway between the barrel colour and the metal colour.
        if (hatchOpenRatio > 0) {
          Color interColor =  ColorUtil.interpolateColor(hatchOpenRatio, BARREL_COLOR, MachineCover.METAL_INTERMEDIATE);
          Color brightColor = ColorUtil.interpolateColor(hatchOpenRatio, BARREL_COLOR, MachineCover.METAL_BRIGHT);
          barrelPaint = new RadialGradientPaint(
            BARREL_CENTER_X, BARREL_CENTER_Y, 165, 
            new float[]{0.55f, 0.65f, 1.0f}, 
            new Color[]{brightColor, interColor, brightColor}
          );
        } else if (fadeRatio > 0 && hatchOpenRatio <= 0) {
          // Re-randomises with probability 2/rate per frame, for example 1 in 15 frames at 30
          // frames per second, which averages about twice per second. The outer stop lands in
          // [0.45, 0.55), so the glow flickers.
          if (fireReflectionRadii == null || (random.nextDouble() < (2.0/frameTimer.getSelectedRate()))) {
            fireReflectionRadii = new float[] {0.0f, 0.45f+0.1f*random.nextFloat()};
          }
          // Squaring the fade ratio softens the start: at a fade of 0.5 the colours are only a
          // quarter of the way to the fire colours.
          barrelPaint = new RadialGradientPaint(
            Hatch.BOUNDS.x+Hatch.BOUNDS.width*0.5f, Hatch.BOUNDS.y+390, 390, 
            fireReflectionRadii, 
            new Color[]{
              ColorUtil.interpolateColor(fadeRatio*fadeRatio, BARREL_COLOR, FIRE_BACKGROUND1),
              ColorUtil.interpolateColor(fadeRatio*fadeRatio, BARREL_COLOR, FIRE_BACKGROUND2)
            }
          );
        } else {
          barrelPaint = BARREL_COLOR;
        }
        g.setPaint(barrelPaint);
        g.fill(WATER_RECT);
      }

      // Display overlay for user in danger event
      if (failureMode == FailureMode.USER_IN_DANGER) {
        // Stripes move one pixel every 20 ms and wrap every 30 pixels, which equals the length of
        // the repeating gradient, so the wrap is seamless; the hue completes a cycle every 5 s.
        final long millis = System.currentTimeMillis();
        final int offset = (int)(millis/20 % 30);
        final Color warningColor = Color.getHSBColor((millis % 5000)/5000.0f, 1, 1);
        g.setPaint(new LinearGradientPaint(
          offset, 0, 30+offset, 0,
          new float[]{0.0f, 0.4f, 0.6f, 1.0f}, new Color[]{
            Color.BLACK, 
            warningColor, warningColor,
            Color.BLACK
          }, MultipleGradientPaint.CycleMethod.REPEAT
        ));
        g.fill(USER_DANGER_AREA);
      }

      // Compute the progress of the mechanical damage handling
      double errorProgress = failureMode == FailureMode.MECHANICAL_DAMAGE ?
        Math.min(state.millisecondsSinceFailure()/(double)MECHANICAL_ERROR_BURST_TIME, 1.0) : 0.0;
      
      // Separate copy so that the shake transforms affect only the drum and clothes, not the
      // overlays drawn later on g. It is created before antialiasing is set on g, so the FULL
      // branch sets the hint on both, and the drum painted on it after the gears covers them.
      Graphics2D barrelGraphics = (Graphics2D)g.create();
      if (failureMode == FailureMode.MECHANICAL_DAMAGE) {
        // Evaluates as (millis % 45000) × 2π / 45000, since the operators apply left to right, so
        // the gears make one full turn every 45 s; gear 1 turns the opposite way to gear 2.
        final double wheelRotation = 
          (System.currentTimeMillis() % 45000*2)*Math.PI/45000.0;
        final Area gear1 = GEARWHEEL1.createTransformedArea(AffineTransform.getRotateInstance(-wheelRotation, GEARWHEEL1_X, GEARWHEEL1_Y));
        final Area gear2 = GEARWHEEL2.createTransformedArea(AffineTransform.getRotateInstance(wheelRotation, GEARWHEEL2_X, GEARWHEEL2_Y));
        if (quality == FrameTimer.Quality.FULL) {
          g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
          barrelGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
          g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        }
        g.setColor(Color.GRAY);
        g.fill(gear2);
        g.setPaint(GEARWHEEL1_PAINT);
        g.fill(gear1);
        g.setColor(Color.BLACK);
        g.draw(gear1);
        // Antialiasing goes back off on g, while barrelGraphics keeps it.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

        // Shaking animation
        final double theta = 1.5*Math.sin(errorProgress*0.5*Math.PI)* -1;
        double yOffset = 2.5*errorProgress*errorProgress - 1.5*errorProgress;
        final double xOffset = 20*(Math.sin(errorProgress*0.5*Math.PI)*-1);
        final double barrelScale = 1 + 0.1*Math.sin(errorProgress*0.5*Math.PI);

        // Passed to hatch.draw; it becomes true 105 ms into the failure.
        flashing = errorProgress >= 0.15;
        
        barrelRotationAngle += theta;
        // After the 700 ms burst, one 200 ms sine bounce adds up to ±0.1 to yOffset, about ±8.25
        // units after the ×82.5 factor, and then the drum rests.
        if (errorProgress >= 1) {
          final double extraBounce = 
            Math.min((state.millisecondsSinceFailure()-MECHANICAL_ERROR_BURST_TIME)/(double)MECHANICAL_BOUNCE_TIME, 1);
          if (extraBounce < 1) {
            final double bounceOffset = 0.1*Math.sin(extraBounce*(Math.PI*2));
            yOffset += bounceOffset;
          }
        }
        
        final double cx = Hatch.HATCH_WINDOW_RECT.getCenterX(), cy = Hatch.HATCH_WINDOW_RECT.getCenterY();
        // Scales about the centre of the hatch window. The shift is appended last, so it acts on
        // coordinates before the scale and is therefore itself multiplied by barrelScale.
        barrelGraphics.translate(cx, cy);
        barrelGraphics.scale(barrelScale, barrelScale);
        barrelGraphics.translate(-cx, -cy);
        barrelGraphics.translate(xOffset, 0.25*yOffset*330);
        // Smoke is skipped at MINIMUM quality and drawn in the shaken drum's coordinates.
        if (failureMode == FailureMode.MECHANICAL_DAMAGE && quality != FrameTimer.Quality.MINIMUM) {
          smoke.addEnergy();
          smoke.disperse();
          smoke.draw(barrelGraphics, Hatch.HATCH_WINDOW_RECT.x, (int)Math.ceil(Hatch.HATCH_WINDOW_RECT.y-280-25.0+Heat.FLIPPED_RADIAL_DY+8.0), 0);
        }

        barrelGraphics.setPaint(BARREL_SHADOWED_PAINT);
        barrelGraphics.fill(Hatch.BARREL_PERIMETER);
        barrelGraphics.setStroke(BARREL_PERIMETER_STROKE);
        barrelGraphics.setPaint(BARREL_PERIMETER_PAINT);
        barrelGraphics.draw(Hatch.BARREL_PERIMETER);
      }

      // Rendering of clothes and dirt
      if (currentClothes != null) {
        // Damage shrinks the clothes, as in the example at CLOTHES_SHRINKAGE_X.
        double xScale = (1-CLOTHES_SHRINKAGE_X*state.clothesDamage());
        double yScale = (1-CLOTHES_SHRINKAGE_Y*state.clothesDamage());
        barrelGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Live clothes are drawn until the soot image exists and the fire has fully faded in;
        // after that only the soot image is visible.
        if (fadeRatio < 1 || sootedClothes == null) {
          // While the hatch is closing, the clothes fade in as (1 − open ratio)², which gives 0.25
          // at half open and full opacity when shut. They are also drawn up to 15% narrower and
          // 20% shorter while the hatch is open.
          final float alpha = 
            hatchIsClosing ? (float)Math.pow(1.0 - hatchOpenRatio, 2) : 1f;
          if (hatchIsClosing) {
            barrelGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            xScale *= 1-0.15*hatchOpenRatio;
            yScale *= 1-0.2*hatchOpenRatio;
          }

          currentClothes.paintTransformed(barrelGraphics, CLOTHES_X, CLOTHES_Y, barrelRotationAngle, xScale, yScale);
          if (currentDirt != null && dirtiness > 0) {
            // Dirt opacity is dirtiness times the clothes' alpha, clamped to the 0 to 1 range that
            // AlphaComposite accepts.
            barrelGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0,Math.min(1, dirtiness*alpha))));
            currentDirt.paintTransformed(barrelGraphics, CLOTHES_X, CLOTHES_Y, barrelRotationAngle, xScale, yScale);
          }
        }

        // Fading of sooted clothes
        if (failureMode == FailureMode.OVERHEATING) {
          barrelGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
          if (fadeRatio < 1) barrelGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fadeRatio));
          barrelGraphics.drawImage(
            sootedClothes, 
            Hatch.HATCH_WINDOW_RECT.x, Hatch.HATCH_WINDOW_RECT.y,
            Hatch.HATCH_WINDOW_RECT.width, Hatch.HATCH_WINDOW_RECT.height,
            null
          );
        }
      }     
      barrelGraphics.dispose();
      
      // Overlay for the mechanical damage error event
      double errorFlashRatio = 
        errorProgress >= 0 && errorProgress < MECHANICAL_ERROR_FLASH_RATIO ? 
          Math.pow(Math.sin(errorProgress*Math.PI/MECHANICAL_ERROR_FLASH_RATIO), 2) : 0; 
      if (errorFlashRatio > 0) {
        g.setColor(new Color((float)(0.7f+errorProgress), 0.8f, 0.6f, (float)errorFlashRatio));
        g.fill(WATER_RECT);
        double cx = Hatch.HATCH_WINDOW_RECT.getCenterX(), cy = Hatch.HATCH_WINDOW_RECT.getCenterY();
        // Magnifies everything drawn after it, that is fire, water, steam, cover and hatch, by up
        // to 10% about the hatch window's centre at the flash peak.
        g.translate(cx, cy);
        g.scale(1+0.1*errorFlashRatio, 1+0.1*errorFlashRatio);
        g.translate(-cx, -cy);
      }

      // Fire
      if (failureMode == FailureMode.OVERHEATING && quality != FrameTimer.Quality.MINIMUM) {
        // The fire's origin moves left and slightly down as the hatch opens; fire is skipped at
        // MINIMUM quality.
        final int fireX = (int)(Hatch.HATCH_WINDOW_RECT.x - 20*hatchOpenRatio*1.2);
        final int fireY = 1 + (int)(Hatch.HATCH_WINDOW_RECT.y + 11.620000000000001*hatchOpenRatio);
        fire.addEnergy();
        fire.disperse();
        fire.draw(g, fireX, fireY, 0);
      }

      // Rendering the water surface
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
      int steamOffset = 0;
      boolean bubbleBurst = false;
      // With the hatch open, the flood overlay's wave top, measured in window pixels up from the
      // content pane's bottom, becomes a height above the bottom of the water rectangle. The code
      // subtracts the scaled machine space below the water rectangle and the window space below
      // the centred pane. After division by scale, the larger of this and the level-based height
      // is used, capped at the rectangle's height.
      double overflowHeight = 
        hatchOpenRatio <= 0 ? 0 : (
          overflowWaveTop - scale*(MachineCover.MACHINE_HEIGHT - WATER_RECT.y - WATER_RECT.height) -
          (getContentPane().getHeight() - centeredPane.getY() - centeredPane.getHeight())
        );
      int waterHeight = Math.min(
        WATER_RECT.height, 
        (int)Math.round(Math.max(this.waterHeight, overflowHeight/scale))
      );
      // With no water there are no bubbles, no water fill and no bubble-driven steam offset.
      if (waterHeight != 0) {
        // Drawing the bubbles
        if (quality != FrameTimer.Quality.MINIMUM) {
          // update reports whether a bubble burst this frame; a burst lifts the water top by 0 to
          // 7 random pixels and adds steam energy.
          bubbleBurst = bubbles.update(
            CLOTHES_X+56, WATER_RECT.y+WATER_RECT.height,
            112, 2,
            (WATER_RECT.y + WATER_RECT.height - waterHeight), 1,
            state.isBoiling(), 1
          );
          if (bubbleBurst) steamOffset = random.nextInt(8);
        }
  
        g.setPaint(createWaterGradient(
          WATER_RECT.y + WATER_RECT.height - waterHeight, 
          WATER_RECT.y + WATER_RECT.height
        ));
        // The rectangle starts steamOffset above the level and is that much taller, so its bottom
        // stays fixed.
        g.fillRect(
          WATER_RECT.x,
          WATER_RECT.y+WATER_RECT.height-waterHeight-steamOffset,
          WATER_RECT.width,
          waterHeight+steamOffset
        );
        if (quality != FrameTimer.Quality.MINIMUM && !bubbles.isEmpty()) {
          // Antialiasing is used only for the bubbles; restoring the saved hints brings back the
          // frame's settings.
          final RenderingHints hints = g.getRenderingHints();
          g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
          bubbles.draw(g, 1f);
          if (bubbleBurst) steam.addEnergy();
          g.setRenderingHints(hints);
        }
      }

      // Rendering the steam
      if (state.isBoiling() || steam.containsEnergy()) {
        // The steam's origin rises one pixel for each pixel of water height.
        final int steamY = Hatch.HATCH_WINDOW_RECT.y - (waterHeight + WATER_RECT.y - Hatch.HATCH_WINDOW_RECT.y);
        steam.disperse();
        steam.draw(g, Hatch.HATCH_WINDOW_RECT.x, steamY, steamOffset);
      }

      // Rendering the machine overlays
      cover.draw(g, 0, 0, scale);
      hatch.draw(g, hatchOpenRatio, scale, flashing, quality);
      // Sparkles appear only for a clean, finished program with no failure. They are clipped to
      // the hatch window and rotated with the drum about the same 112, 112 offset from the clothes
      // origin.
      if (supervisor.programCompleted() && sparkles != null && dirtiness == 0 && failureMode == null) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.clip(hatch.getWindowMask(hatchOpenRatio));
        g.translate(CLOTHES_X, CLOTHES_Y);
              
        final AffineTransform rotation = AffineTransform.getRotateInstance(barrelRotationAngle, 112, 112);
        final long millis = System.currentTimeMillis();
        for (Sparkle s : sparkles) s.draw(g, rotation, millis, programFinishTime);
      }
      
      frameTimer.endFrame();
    }

    /**
     * Renders a burnt copy of the clothes off the event thread. The constructor records the drum
     * angle and damage scaling at the moment of overheating; doInBackground draws the clothes and
     * dirt into img, darkens them with a gradient, converts the result to grey and hands img to
     * the canvas on the event thread.
     */
    private class SootingWorker extends SwingWorker<Void, Void> {
      private final double theta, xscale, yscale;
      private final HiResIcon clothes, dirt;
      private final RenderingHints hints = new RenderingHints(Map.of(
        RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED,
        RenderingHints.KEY_COLOR_RENDERING,     RenderingHints.VALUE_COLOR_RENDER_SPEED,
        RenderingHints.KEY_DITHERING,           RenderingHints.VALUE_DITHER_DISABLE,
        RenderingHints.KEY_INTERPOLATION,       RenderingHints.VALUE_INTERPOLATION_BILINEAR,
        RenderingHints.KEY_RENDERING,           RenderingHints.VALUE_RENDER_SPEED
      ));
      /**
       * Converts linear RGB to grey; it is later applied with img as both source and destination.
       */
      private final BufferedImageOp gray = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB), ColorSpace.getInstance(ColorSpace.CS_GRAY), hints);
      /**
       * Twice the size on pixel-doubling displays, matching the g.scale(2, 2) in doInBackground.
       */
      private final BufferedImage img = 
        GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED ?
          new BufferedImage(Hatch.HATCH_WINDOW_RECT.width*2, Hatch.HATCH_WINDOW_RECT.height*2, BufferedImage.TYPE_INT_ARGB) :
          new BufferedImage(Hatch.HATCH_WINDOW_RECT.width, Hatch.HATCH_WINDOW_RECT.height, BufferedImage.TYPE_INT_ARGB);

      public SootingWorker(HiResIcon clothes, HiResIcon dirt) {
        this.theta = state.getBarrelRotationAngle();
        this.xscale = (1-CLOTHES_SHRINKAGE_X*state.clothesDamage());
        this.yscale = (1-CLOTHES_SHRINKAGE_Y*state.clothesDamage());
        this.clothes = clothes;
        this.dirt = dirt;
      }
      @Override
      protected Void doInBackground() {
        final Graphics2D g = img.createGraphics();
        if (GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED) g.scale(2, 2);
        g.setRenderingHints(hints);

        // The offsets subtract the window origin because img's origin corresponds to the hatch
        // window's top-left corner.
        clothes.paintTransformed(g, CLOTHES_X - Hatch.HATCH_WINDOW_RECT.x, CLOTHES_Y - Hatch.HATCH_WINDOW_RECT.y, theta, xscale, yscale);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, dirtiness));
        dirt.paintTransformed(g, CLOTHES_X - Hatch.HATCH_WINDOW_RECT.x, CLOTHES_Y - Hatch.HATCH_WINDOW_RECT.y, theta, xscale, yscale);
        // SrcAtop paints only where pixels already exist, so the gradient darkens the clothes from
        // clear at the top to black at 80% of the height and leaves the background transparent.
        g.setComposite(AlphaComposite.SrcAtop);
        g.setPaint(new GradientPaint(0, 0, new Color(0,0,0,0), 0, Hatch.HATCH_WINDOW_RECT.height*0.8f, Color.BLACK));
        g.fillRect(0, 0, Hatch.HATCH_WINDOW_RECT.width, Hatch.HATCH_WINDOW_RECT.height);
        g.dispose();
        gray.filter(img, img);
        // Assigned on the event thread, where paintComponent reads it.
        SwingUtilities.invokeLater(() -> sootedClothes = img);
        return null;
      }
    }
  }

  /**
   * Selects the water overlay FloodingMachine draws: both hatch modes add the hatch's trickle
   * shape, the drain mode only raises the water, and NO_EFFECT draws just the snapshot.
   */
  private enum EffectMode {
    NO_EFFECT,
    OVERFLOW_FROM_OPEN_HATCH,
    OVERFLOW_FROM_CLOSED_HATCH,
    OVERFLOW_FROM_DRAIN,
  }

  private final ScaleState scaleState = new ScaleState();
  
  /**
   * Holds the machine's layers; on each resize its bounds become the scaled machine rectangle,
   * centred in the frame.
   */
  private final JLayeredPane centeredPane = new JLayeredPane();

  private final WashingState state;
  private final WashingSupervisor supervisor;
  private final FrameTimer refreshTimer;
  
  private final Hatch hatch = new Hatch(centeredPane);
  private final MachineCover cover = new MachineCover(centeredPane);

  /**
   * Written by FloodingMachine every frame as the flood surface's height above the window's
   * bottom, in window pixels; MachineCanvas reads it while the hatch is open.
   */
  private double overflowWaveTop = 0;
  
  private static final int WATER_X = Hatch.HATCH_WINDOW_RECT.x-20;
  /**
   * Starts the perspective margin, rounded up, above the hatch window; WATER_H adds the same
   * margin again below it.
   */
  private static final int WATER_Y = Hatch.HATCH_WINDOW_RECT.y - (int)Math.ceil(Hatch.WINDOW_PERSPECTIVE_MARGIN_Y);
  
  // The water is at least 20 pixels wide on each side of the hatch
  private static final int WATER_W = Hatch.HATCH_WINDOW_RECT.width + 20 + 25;
  private static final int WATER_H = Hatch.HATCH_WINDOW_RECT.height + 2*(int)Math.ceil(Hatch.WINDOW_PERSPECTIVE_MARGIN_Y);
  
  private static final Rectangle WATER_RECT = new Rectangle(WATER_X, WATER_Y, WATER_W, WATER_H);
  
  /**
   * Upper half of the water area, which receives the dark paint after mechanical damage.
   */
  private static final Rectangle WATER_RECT_TOP = new Rectangle(WATER_X, WATER_Y, WATER_W, WATER_H / 2);
  
  private static final int BOILING_MILLIS_BETWEEN_BUBBLES = 50;
  /**
   * The burst lasts 700 ms, the bounce after it 200 ms, and the flash fills the first 30% of the
   * burst.
   */
  private static final long MECHANICAL_ERROR_BURST_TIME = 700;
  private static final long MECHANICAL_BOUNCE_TIME = 200;
  private static final double MECHANICAL_ERROR_FLASH_RATIO = 0.3;
    
  /**
   * Frame rate of the flood layer, which is also the reference rate for scaling bubble time steps.
   */
  private static final int EFFECT_FRAME_RATE = 30;
  private static final int OVERFLOW_BUBBLE_INTERVAL = 2000;
    
  /**
   * One full back-and-forth swing of the jaws takes 40 s, and they travel up to 2000 units either
   * side of the pane's centre.
   */
  private static final long JAWS_PERIOD = 40000;
  private static final long JAWS_X_RANGE = 2000;
  
  /**
   * Eight evenly spaced stops and matching colours for the flood's reflection gradient.
   */
  private static final float[] REFLECTION_WAVE_FRACTIONS = computeWaveFractions(8);
  private static final Color[] REFLECTION_WAVE_COLORS = computeWaveColors(8, WATER_COLOR_MEDIUM, WATER_COLOR_BRIGHT);
  private static final int REFLECTION_WAVE_PERIOD_X = 20000;
  private static final int REFLECTION_WAVE_PERIOD_Y = 12000;
  private static final int SURFACE_WAVE_PERIOD = 2500;
  private static final int SURFACE_WAVE_PHASE = SURFACE_WAVE_PERIOD / 2;

  /**
   * Evenly spaced from 0 to 1: n = 8 gives 0, 1/7, …, 1. n must be at least 2; with n = 1 every
   * fraction is 0/0, which is NaN.
   */
  private static float[] computeWaveFractions(int n) {
    final float[] fractions = new float[n];
    for (int i = 0; i < n; ++i) fractions[i] = (float)i / (n-1);
    return fractions;
  }

  /**
   * The weight w = 0.5 − 0.5·cos(2πi/(n−1)) runs 0 → 1 → 0, so the colours start and end at c2 and
   * come close to c1 midway; for n = 8, i = 3 gives w ≈ 0.95. Channels, alpha included, are
   * blended as floats between 0 and 1.
   */
  private static Color[] computeWaveColors(int n, Color c1, Color c2) {
    final Color[] colors = new Color[n];
    for (int i = 0; i < n; ++i) {
      final float w = 0.5f + 0.5f * (float)Math.cos(Math.PI + 2*Math.PI*i / (n-1));
      final float r = w*c1.getRed()/255f      + (1-w)*c2.getRed()/255f,
                  g = w*c1.getGreen()/255f    + (1-w)*c2.getGreen()/255f,
                  b = w*c1.getBlue()/255f     + (1-w)*c2.getBlue()/255f,
                  a = w*c1.getAlpha()/255f    + (1-w)*c2.getAlpha()/255f;
      colors[i] = new Color(r, g, b, a);
    }
    return colors;
  }
  //--------------------------------------------------------------------------------
  
  // The overlay that animates the flooding water and the passing jaws.
  private class FloodingMachine extends JPanel {
    /**
     * Quality hints for the one-off render of the jaws image, used for both drawing and blurring.
     */
    private static final RenderingHints JAWS_OFFLINE_RENDERING_HINTS = new RenderingHints(Map.of(
      RenderingHints.KEY_COLOR_RENDERING,     RenderingHints.VALUE_COLOR_RENDER_QUALITY,
      RenderingHints.KEY_DITHERING,           RenderingHints.VALUE_DITHER_ENABLE,
      RenderingHints.KEY_INTERPOLATION,       RenderingHints.VALUE_INTERPOLATION_BICUBIC,
      RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY,
      RenderingHints.KEY_ANTIALIASING,        RenderingHints.VALUE_ANTIALIAS_ON
    ));
    /**
     * The raw shape image is 120 by 110; it is blurred and stretched into a cached image 533 wide
     * and 480 high.
     */
    private static final int JAWS_WIDTH  = 120;
    private static final int JAWS_HEIGHT = 110;
    private static final int JAWS_RENDERING_MARGIN_BOTTOM = 2;
    private static final int JAWS_FULL_HEIGHT = 480;
    private static final int JAWS_FULL_WIDTH  = 533;

    /**
     * The callback posts update to the event thread, targeting 30 frames per second.
     */
    private final FrameTimer effectLayerTimer = new FrameTimer("EffectLayer", EFFECT_FRAME_RATE, () -> SwingUtilities.invokeLater(this::update));

    private final Bubbles bubbles = new Bubbles(OVERFLOW_BUBBLE_INTERVAL, 1f);
    private final CachedScalableImage jaws;
    /**
     * -1 until the first frame with an active effect, which becomes the start of the jaws' swing.
     */
    private long jawsInitialTime = -1;

    /**
     * Closed outline filled in black to make the raw jaws image.
     */
    private static final Path2D JAWS_SHAPE = new Path2D.Float(){{
      moveTo (-6  , 140);
      quadTo (19  , 74 , 19 , 14);
      quadTo (20  , 8  , 23 , 9);
      curveTo(74  , 10, 74  , 106, 168, 140);
      closePath();
    }};
    private final Hatch hatch;
    private EffectMode mode = EffectMode.NO_EFFECT;
    private long startTime = -1L;
    /**
     * Flood depth in window pixels up from the panel's bottom, grown by every update.
     */
    private double overflowWaterHeight = 0;
    private final CachedScalableImage machineSnapshot;
    private final Display display;
    
    public FloodingMachine(MachineCanvas machineCanvas, JLayeredPane pane, ButtonPanel buttonPanel, Display display, Hatch hatch) {
      super(null);

      // The shape is drawn once into a small image here; the blur and upscaling happen when the
      // cache renders.
      final BufferedImage unsmoothed = new BufferedImage(JAWS_WIDTH, JAWS_HEIGHT, BufferedImage.TYPE_INT_ARGB);
      final Graphics2D g = unsmoothed.createGraphics();
      g.setRenderingHints(JAWS_OFFLINE_RENDERING_HINTS);
      g.setColor(Color.BLACK);
      g.fill(JAWS_SHAPE);
      g.dispose();

      jaws = new CachedScalableImage(JAWS_FULL_WIDTH, JAWS_FULL_HEIGHT) {
        // EDGE_NO_OP leaves the pixels near the border, where the kernel doesn't fit, unblurred.
        private final BufferedImageOp gaussian = 
          new ConvolveOp(GaussianData.KERNEL, ConvolveOp.EDGE_NO_OP, JAWS_OFFLINE_RENDERING_HINTS);

        @Override
        protected void render(Graphics2D hg) {
          hg.setRenderingHints(JAWS_OFFLINE_RENDERING_HINTS);
          // filter with a null destination returns a new image, which is stretched to 533 by 488,
          // taller than the 480-high cache, so its lowest rows fall outside the cache.
          hg.drawImage(gaussian.filter(unsmoothed, null), 0, 0, JAWS_FULL_WIDTH, 488, null);
        }
      };

      setOpaque(true);
      // Stays hidden until the snapshot is ready.
      setVisible(false);
      
      scaleState.scaleAutomatically(this, MACHINE_RECT);

      // When the machine is unlocked with water or overflows while filling, the hatch is opened
      // first, and the open-hatch flood starts only once that finishes.
      state.when(
        () -> state.getFailureMode() == FailureMode.UNLOCKED_WITH_WATER || 
              state.getFailureMode() == FailureMode.OVERFLOWING_WHILE_FILLING,
        () -> { 
          state.openHatchAndThen(() -> SwingUtilities.invokeLater(() -> start(EffectMode.OVERFLOW_FROM_OPEN_HATCH))); 
        }
      );

      // Drain overflow and overfilling start the flood at once, each with its own mode.
      state.addErrorSwingListener(FailureMode.DRAIN_OVERFLOWING, () -> start(EffectMode.OVERFLOW_FROM_DRAIN));
      state.addErrorSwingListener(FailureMode.OVERFILLING, () -> start(EffectMode.OVERFLOW_FROM_CLOSED_HATCH));
      
      // Image of the whole machine frozen when the flood starts: the canvas is painted into it,
      // the display area is blacked out because the real display is painted live on top, and the
      // buttons are drawn at their offset.
      this.machineSnapshot = new CachedScalableImage(MACHINE_RECT.width, MACHINE_RECT.height) {
        @Override
        protected void render(Graphics2D g) {
          machineCanvas.paintComponent(g);
          g.setColor(Color.BLACK);
          g.fill(MachineCover.DISPLAY_RECT);
          g.translate(MachineCover.BUTTONS_RECT.x, MachineCover.BUTTONS_RECT.y);
          buttonPanel.paintButtons(g);
        }

        @Override
        protected void onRescalingCompleted() {
          // Runs once the snapshot is ready. The startTime check makes the switch happen only
          // once, even if the snapshot is rendered again at a new scale: the live parts are
          // hidden, this overlay is shown, the canvas timer is stopped and the effect timer is
          // started. startTime is also the origin for the flood's growth.
          SwingUtilities.invokeLater(() -> {
            if (startTime < 0) {
              display.setVisible(false);
              buttonPanel.setVisible(false);
              machineCanvas.setVisible(false);
              FloodingMachine.this.setVisible(true);
              startTime = System.currentTimeMillis();
              
              if (refreshTimer != null) refreshTimer.stop();
              effectLayerTimer.start();
            }
          });
        }
      };

      this.display = display;
      this.hatch = hatch;
    }

    private void prepareJaws() {
      // Starts rendering the blurred jaws in the background at scale 1, ahead of their first use.
      jaws.prepareInBackground(getGraphicsConfiguration(), 1.0);
    }

    private void start(EffectMode mode) {
      // The mode change and the snapshot request are posted to the event thread, so this can be
      // called from any thread.
      SwingUtilities.invokeLater(() -> {
        this.mode = mode;
        machineSnapshot.prepareInBackground(getGraphicsConfiguration(), 1);
      });
    }
    
    @Override
    public void paintComponent(Graphics graphics) {
      // Draws the snapshot and the live display, then the water, jaws and bubbles while an effect
      // runs, bracketed by beginFrame and endFrame of the effect timer.
      effectLayerTimer.beginFrame();
      final Graphics2D g = (Graphics2D)graphics;
      final double scale = scaleState.getScale();

      // The snapshot is placed at the pane's position and scale; the display is then painted at
      // its rectangle with the scale undone, so it draws at window pixel size.
      final Rectangle paneBounds = centeredPane.getBounds();
      final Rectangle displayBounds = MachineCover.DISPLAY_RECT.getBounds();
      Graphics2D g2 = (Graphics2D)g.create();
      g2.translate(paneBounds.x, paneBounds.y);
      g2.scale(scale, scale);
      machineSnapshot.draw(g2, 0, 0, 1);
      g2.translate(displayBounds.x, displayBounds.y);
      g2.scale(1/scale, 1/scale);
      display.paintDisplay(g2);
      g2.dispose();
      
      if (mode != EffectMode.NO_EFFECT) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The gradient's axis swings ±15° over 20 s, and its start moves up and down by 20% of the
        // height over 12 s.
        final double wavyTheta = Math.PI/12*Math.cos(System.currentTimeMillis()*Math.PI*2/REFLECTION_WAVE_PERIOD_X);
        float wavyX = (float)(getHeight()*Math.sin(wavyTheta));
        final float wavyY = 0.5f + (float)(0.2*getHeight()*Math.cos(System.currentTimeMillis()*Math.PI*2/REFLECTION_WAVE_PERIOD_Y));
        g.setPaint(new LinearGradientPaint(
          0, wavyY, wavyX, wavyY+getHeight(),
          REFLECTION_WAVE_FRACTIONS, REFLECTION_WAVE_COLORS
        ));
        // Top of the water in panel pixels, which is 0 once the depth exceeds the panel's height.
        final int wavyOverflowTop = (int)Math.round(Math.max(0, getHeight()-overflowWaterHeight));
        // Below a third of the panel's height the surface is curved, with amplitude (H −
        // 3·depth)/10 shrinking to 0 at a third: H = 900 with depth 0 gives 90, and depth 150
        // gives 45.
        if (overflowWaterHeight < getHeight()/3) {
          final double A = (getHeight()-3*overflowWaterHeight)/10;
          final Path2D wavy = new Path2D.Double();
          // The phase completes a cycle every 2.5 s, offset by half a period from startTime; the
          // control point sweeps 0.8 of the width either side of the centre.
          final double phase = (System.currentTimeMillis()-startTime+SURFACE_WAVE_PHASE)%SURFACE_WAVE_PERIOD*Math.PI*2/SURFACE_WAVE_PERIOD;
          final double cx = 0.5*getWidth()+0.8*getWidth()*Math.cos(phase);
          final double cy = wavyOverflowTop-A*Math.sin(phase);
          wavy.moveTo(0, wavyOverflowTop);
          wavy.quadTo(cx, cy, getWidth(), wavyOverflowTop);
          wavy.lineTo(getWidth(), getHeight());
          wavy.lineTo(0, getHeight());
          wavy.closePath();

          // Height of the wave's crest above the panel's bottom, which the canvas uses for its own
          // water.
          WashingView.this.overflowWaveTop = getHeight()-wavy.getBounds2D().getMinY();
          // Moves the hatch's trickle area from machine coordinates into panel coordinates: scale
          // first, then offset by the pane's position.
          final AffineTransform toPaneTransform = AffineTransform.getTranslateInstance(centeredPane.getX(), centeredPane.getY());
          toPaneTransform.scale(scale, scale);

          final Area waterArea;
          switch (mode) {
            case OVERFLOW_FROM_OPEN_HATCH:
            case OVERFLOW_FROM_CLOSED_HATCH:
              waterArea = 
                new Area(hatch.getTrickleArea(mode == EffectMode.OVERFLOW_FROM_OPEN_HATCH)
                        .createTransformedArea(toPaneTransform));
              break;
            default:
              waterArea = new Area();
          }
          waterArea.add(new Area(wavy));
          g.fill(waterArea);
        } else {
          // From a third of the height upward the water is a flat rectangle, and its depth is
          // reported directly.
          g.fillRect(0, wavyOverflowTop, getWidth(), (int)Math.round(overflowWaterHeight));
          WashingView.this.overflowWaveTop = overflowWaterHeight;
        }
        final long millis = System.currentTimeMillis();
        if (jawsInitialTime < 0) jawsInitialTime = millis;
        // x = −2000·cos θ with a 40 s period, starting at θ = 7π/4, so the first frame is at x ≈
        // −1414. jawsDir has the sign of the velocity, 2000·sin θ, so the mirroring flips exactly
        // when the motion reverses; at the first frame it is −1, moving left.
        final double jawsTheta = 2*Math.PI*(millis-jawsInitialTime) / JAWS_PERIOD + 7*Math.PI/4;
        double jawsX = -1*JAWS_X_RANGE*Math.cos(jawsTheta);
        double jawsDir = Math.signum(Math.sin(jawsTheta));
        final Graphics2D jaws2 = (Graphics2D)g.create();
        jaws2.translate(scale*jawsX + paneBounds.getCenterX(), 0);
        jaws2.scale(jawsDir*scale, scale);
        
        // Drawn from −533 to 0 in local x, so mirroring puts the image on the other side of the
        // anchor; y = height/scale − 480 aligns its bottom with the panel's bottom.
        jaws.drawIfAvailable(jaws2, -JAWS_FULL_WIDTH, getHeight()/scale-JAWS_FULL_HEIGHT, scale);
        jaws2.dispose();
        
        // Bubbles are drawn only once the flood is more than half the panel's height.
        if (overflowWaterHeight > getHeight()/2) {
          g.setStroke(new BasicStroke((float)scale, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
          bubbles.draw(g, (float)scale);
        }
      }
      effectLayerTimer.endFrame();
    }

    /**
     * Each tick adds the seconds since start times scale, so growth speeds up: 2 s after start at
     * scale 1 adds 2 px per tick. Once full, the depth is pinned at Integer.MAX_VALUE / 10000,
     * which integer division makes 214748.
     */
    private void update() {
      if (mode != EffectMode.NO_EFFECT) {
        final double scale = scaleState.getScale();
        if (overflowWaterHeight < getHeight()) {
          final double deltaTime = (System.currentTimeMillis()-startTime)/1000.0;
          final double speed = deltaTime*(scale);
          overflowWaterHeight += speed;
        } else {
          overflowWaterHeight = Integer.MAX_VALUE / 10000;
        }
        final double waterHeight = getHeight()-overflowWaterHeight;
        // dt = 30 / measured rate, for example 2 when only 15 frames per second are reached, so
        // the bubbles move the same distance per second.
        final double dt = (double)EFFECT_FRAME_RATE / effectLayerTimer.getMeasuredRate();
        if (overflowWaterHeight > getHeight()/2) {
          bubbles.update(0, getHeight(), getWidth(), 5, waterHeight, dt, true, (float)scale);
        }
      }
      repaint();
    }
  }
  //--------------------------------------------------------------------------------
  
  /**
   * Creates a new view for showing the progress of the given washing machine.
   * @param state the observable state of the washing machine.
   * @param supervisor the error supervisor for the given machine state.
   */
  public WashingView(WashingState state, WashingSupervisor supervisor) {
    // Null layout; every child is positioned by the resize listener.
    super("Washing Machine");
    setLayout(null);
    this.state = state;
    this.supervisor = supervisor;

    // Create the main view elements
    Display display = new Display(state, supervisor, scaleState);
    ButtonPanel buttons = new ButtonPanel(state, scaleState);
    ManualControls manualControls = new ManualControls(state, supervisor);
    
    // Inside the pane, buttons and display (layer 2) lie above the canvas (layer 1); in the frame,
    // the flood (3) lies above the manual controls (2), which lie above the pane (1).
    centeredPane.add(buttons, Integer.valueOf(2));
    centeredPane.add(display, Integer.valueOf(2));

    final MachineCanvas machineCanvas = new MachineCanvas();
    
    centeredPane.add(machineCanvas, Integer.valueOf(1));

    // The canvas timer doubles as the frame's refresh timer: startRefreshTimer starts it and the
    // flood stops it.
    this.refreshTimer = machineCanvas.frameTimer;
    
    final FloodingMachine flood = new FloodingMachine(machineCanvas, centeredPane, buttons, display, hatch);
    getLayeredPane().add(flood, Integer.valueOf(3));
        
    // The jaws start rendering in the background immediately.
    flood.prepareJaws();

    // Scale the central pane
    centeredPane.setBounds(MACHINE_RECT);
    
    // Add the central pane to the frame
    getLayeredPane().add(centeredPane, Integer.valueOf(1));

    // Add the manual controls to the frame
    getLayeredPane().add(manualControls, Integer.valueOf(2));

    // Preferred size equals the machine rectangle, so pack gives an initial scale of 1.
    getContentPane().setPreferredSize(new Dimension(MACHINE_RECT.width, MACHINE_RECT.height));

    // Configure the state machine and its observers
    state.when(
      () -> supervisor.programCompleted() && state.getCurrentProgram() != 0,
      state::openHatch
    );

    state.addOnIntChangeListener(state::getCurrentProgram, i -> {
      if (i != 0) state.closeHatch();
    });
    
    // Pre-renders the hatch images for each new scale.
    scaleState.addScaleChangeListener(
      newScale -> hatch.ensurePreRenderedHatchesAvailable(getGraphicsConfiguration(), newScale)
    );

    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        // The scale is the tighter of the width and height ratios, never below 0.1: a content pane
        // half the machine's width and at its full height gives 0.5. The pane is centred
        // horizontally and vertically in the space above the manual controls, never above the top;
        // the controls fill the bottom strip and the flood covers the whole content pane.
        final int contentPaneWidth = getContentPane().getWidth(), contentPaneHeight = getContentPane().getHeight();
        final double oldScale = scaleState.getScale();
        final double newScale = Math.max(Math.min(contentPaneWidth / (double)MACHINE_RECT.width, contentPaneHeight / (double)MACHINE_RECT.height), 0.1f);
        scaleState.setScale(newScale);
        final int newWidth = (int)Math.round(newScale*MACHINE_RECT.width), newHeight = (int)Math.round(newScale*MACHINE_RECT.height);
        final int centeredPaneX = (contentPaneWidth - newWidth) / 2;
        final int centeredPaneY =  (Math.max(0, (contentPaneHeight-newHeight-ManualControls.SIZE.height) / 2));
        centeredPane.setBounds(centeredPaneX, centeredPaneY, newWidth, newHeight);
        manualControls.setBounds(0, contentPaneHeight-ManualControls.SIZE.height, contentPaneWidth, ManualControls.SIZE.height);
        manualControls.revalidate();
        
        flood.setBounds(0, 0, contentPaneWidth, contentPaneHeight);
        // Passes whether the scale shrank.
        refreshTimer.resetStatistics(newScale < oldScale);
      }
    });
    // Reapplies the look and feel to the components created in this constructor.
    SwingUtilities.updateComponentTreeUI(this);
    
    // Setup the GUI window
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    pack();
    setLocationRelativeTo(null);
    // The frame is shown unless headless mode is set.
    if (!HEADLESS) setVisible(true);
  }
  
  /**
   * Starts the refresh timer for this view.
   * 
   * @return this object.
   */
  public WashingView startRefreshTimer() {
    // Starts the canvas animation; without this call no frames are driven.
    if (refreshTimer != null) refreshTimer.start();
    return this;
  }
}

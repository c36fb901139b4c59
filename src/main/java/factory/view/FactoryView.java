/*
 * Builds and runs the Swing window for a widget factory simulation: an animated factory scene
 * above a side panel with pass/fail counters per widget kind, benchmark labels, a running clock
 * and a rate slider. Field initializers create the simulation first and then the frame through
 * createFrame, which reads the counter arrays and labels declared before it. startSimulation
 * starts the simulation plus a counting thread and a ticker thread that block on the simulation
 * and post every label change through invokeLater. FactoryAnimation repaints from shared
 * simulation state on each frame: belt position, wheel angle, splatter, debris, press extent and
 * painter activity.
 */
package factory.view;

import factory.control.Debris;
import factory.control.DynamicState;
import factory.control.Simulation;
import factory.model.Conveyor;
import factory.model.Tool;
import factory.model.Widget;
import factory.view.widgets.BlueMarbleView;
import factory.view.widgets.GoldenEggView;
import factory.view.widgets.GreenBlobView;
import factory.view.widgets.WidgetView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import util.ThreadUtil;
import util.ui.CachedScalableImage;
import util.ui.ColorUtil;
import util.ui.FrameTimer.Quality;
import util.ui.NimbusLookAndFeel;
import util.ui.RateSlider;
import util.ui.RoundedGradientParams;
import util.ui.ScalableAnimationView;
import util.ui.SwingAccess;
import util.ui.led.LedPanel;

public class FactoryView {

	/**
	 * Each widget kind maps to the constructor of its view; the simulation uses this map to create
	 * items, and createFrame uses it to build one extra view per kind for the side panel icons.
	 */
	private static final Map<Widget,Function<Simulation<WidgetView>,WidgetView>> widgetFactoryMap =
			Map.of(Widget.BLUE_MARBLE,BlueMarbleView::new,
			       Widget.GREEN_BLOB,GreenBlobView::new,
			       Widget.GOLDEN_EGG,GoldenEggView::new);

	private static final String SIMULATION_MAX_RATE_KEY = "se.lth.cs.simulation_max_rate";
	/**
	 * Integer.getInteger reads the system property and falls back to 3 when it is unset or not an
	 * integer; the minimum below falls back to -3 the same way.
	 */
	private static final int    SIMULATION_MAX_RATE     = Integer.getInteger(SIMULATION_MAX_RATE_KEY,3);
	private static final String SIMULATION_MIN_RATE_KEY = "se.lth.cs.simulation_min_rate";
	private static final int    SIMULATION_MIN_RATE     = Integer.getInteger(SIMULATION_MIN_RATE_KEY,-3);
	/**
	 * True when either property is given on the command line; the rate label in the animation is
	 * drawn only then.
	 */
	private static final boolean SIMULATION_MAX_MIN_RATE_SET = System.getProperty(SIMULATION_MAX_RATE_KEY) != null|| System.getProperty(SIMULATION_MIN_RATE_KEY) != null;

	static {
		// Runs when the class loads, before any component is constructed, so every component in
		// this window is built under the configured look and feel.
		NimbusLookAndFeel.enableWithControlColor(new Color(0.95f,0.95f,0.95f));
	}

	/**
	 * The second argument builds a PaintDrop from a number that PaintDrop's constructor treats as
	 * the belt speed.
	 */
	private final Simulation<WidgetView> sim = new Simulation<>(widgetFactoryMap,value->new PaintDrop(value));
	/**
	 * Indexed by Widget ordinal and filled in createFrame; the counting thread reads and
	 * increments them, so they must be populated before startSimulation.
	 */
	private final CounterLabel[] passCounters = new CounterLabel[Widget.values().length];
	private final CounterLabel[] failCounters = new CounterLabel[Widget.values().length];
	private final JLabel benchmarkPanel  = SwingAccess.getConfined(()->new JLabel(" ",SwingConstants.CENTER));
	private final JLabel benchmarkStatus = SwingAccess.getConfined(()->new JLabel(" ",SwingConstants.CENTER));
	private final JLabel tickerLabel = SwingAccess.getConfined(()->new JLabel("0:00",SwingConstants.CENTER));
	/**
	 * Must stay after sim, the counter arrays and the three labels, because createFrame reads them
	 * all and field initializers run in textual order; createFrame also assigns animationView as a
	 * side effect.
	 */
	private final JFrame frame = SwingAccess.getConfined(this::createFrame);

	private FactoryAnimation animationView;

	private JFrame createFrame() {
		JFrame frame = new JFrame("Widget Factory");
		animationView = new FactoryAnimation(frame);

		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(animationView,BorderLayout.CENTER);
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;

		JPanel sidePanel = new JPanel(new GridBagLayout());
		sidePanel.setBorder(BorderFactory.createEmptyBorder(16,16,16,16));
		JLabel passLabel = new JLabel("PASS",SwingConstants.CENTER);
		JLabel failLabel = new JLabel("FAIL",SwingConstants.CENTER);
		passLabel.setFont(COUNTER_FONT);
		passLabel.setForeground(Color.GRAY);
		failLabel.setFont(COUNTER_FONT);
		failLabel.setForeground(Color.GRAY);

		constraints.insets = new Insets(1,1,1,1);
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.weightx = 0;
		constraints.ipady = 8;
		constraints.anchor = GridBagConstraints.LINE_START;
		sidePanel.add(passLabel,constraints);
		constraints.gridx++;
		sidePanel.add(failLabel,constraints);
		constraints.ipady = 0;


		Widget[] widgets = Widget.values();
		DynamicState stationary = new DynamicState(sim);
		constraints.ipadx = 8;
		constraints.anchor = GridBagConstraints.CENTER;
		// One grid row per widget kind, starting at row 1 below the PASS and FAIL headers: icon in
		// column 0, pass counter in column 1, fail counter in column 2.
		for (int kind = 0; kind < widgets.length; kind++) {
			int descriptionHeight = 50;
			// This view is never put on the conveyor; it exists only to be drawn as a still sample
			// inside the icon below.
			final WidgetView widget = widgetFactoryMap.get(widgets[kind]).apply(sim);
			// GOLDEN_EGG matches no case, so it keeps the view's default state and a description
			// height of 50.
			switch (widgets[kind]) {
				case BLUE_MARBLE -> {
					widget.setState(0.0,1.0);
					descriptionHeight = 30;
				}
				case GREEN_BLOB -> {
					widget.setState(1.0,0.0);
					descriptionHeight = 30;
				}
			}
			final int finalDescriptionHeight = descriptionHeight;
			JLabel descriptionLabel = new JLabel(new Icon() {
				private final int WIDTH = 30;
				private final int HEIGHT = 50;
				@Override public void paintIcon(Component c,Graphics g,int x,int y) {
					Graphics2D g2 = (Graphics2D)g.create(x,y,WIDTH,HEIGHT);
					// The zoom fits the 30x50 drawing box into the label's current size, taking
					// the smaller of the two ratios so the drawing keeps its proportions.
					final double zoom = Math.min((double)c.getWidth()/WIDTH,(double)c.getHeight()/HEIGHT);
					g2.scale(zoom,zoom);
					// Moves the origin so a widget drawn at belt height lands inside the icon:
					// with height 30 the vertical shift is -108+80/2 = -68, with height 50 it is
					// -108+100/2 = -58.
					g2.translate(WIDTH/2,-108+(HEIGHT+finalDescriptionHeight)/2);
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
					widget.draw(g2,stationary,zoom,true,true);
					g2.dispose();
				}
				// The size reported for layout (15x26) is independent of the painted area, which
				// follows the label's size through the zoom.
				@Override public int getIconWidth() { return WIDTH/2; }
				@Override public int getIconHeight() { return 26; }
			},SwingConstants.CENTER);

			constraints.gridx = 0;
			constraints.gridy++;
			sidePanel.add(descriptionLabel,constraints);

			passCounters[kind] = new CounterLabel(SUCCESS_COLOR,Color.BLACK);
			constraints.gridx++;
			sidePanel.add(passCounters[kind],constraints);

			failCounters[kind] = new CounterLabel(ERROR_COLOR,Color.WHITE);
			constraints.gridx++;
			sidePanel.add(failCounters[kind],constraints);
		}
		constraints.ipadx = 0;

		// The loop leaves gridx at 2, so the benchmark labels go into column 3, each spanning two
		// rows (0–1 and 2–3).
		constraints.gridx++;
		constraints.gridy = 0;
		constraints.weightx = 1.0;
		constraints.gridheight = 2;
		constraints.insets = new Insets(1,16,1,16);
		sidePanel.add(benchmarkPanel,constraints);

		constraints.gridy += 2;
		sidePanel.add(benchmarkStatus,constraints);

		// The rate slider takes column 4 across all four rows and is the only component with
		// vertical weight.
		constraints.gridx++;
		constraints.gridy = 0;
		constraints.gridheight = 4;
		constraints.weightx = 0;
		constraints.weighty = 1.0;
		constraints.insets = new Insets(0,0,0,0);
		constraints.anchor = GridBagConstraints.LINE_END;
		RateSlider rateSlider = new RateSlider(sim.clock,SIMULATION_MIN_RATE,SIMULATION_MAX_RATE,1,false);
		rateSlider.setPreferredSize(new Dimension(45,100));
		sidePanel.add(rateSlider,constraints);

		// The ticker spans columns 0–4 from row 1, sharing cells with the counters; runStatistics
		// hides it when the benchmark result appears.
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridheight = 3;
		constraints.gridwidth = 5;
		tickerLabel.setFont(TICKER_FONT);
		tickerLabel.setForeground(Color.LIGHT_GRAY);
		sidePanel.add(tickerLabel,constraints);

		// Key events on the frame are forwarded to the slider, so the rate can be changed from the
		// keyboard.
		frame.addKeyListener(rateSlider);

		frame.add(sidePanel,BorderLayout.SOUTH);

		benchmarkPanel.setForeground(Color.GRAY);
		benchmarkPanel.setFont(COUNTER_FONT);
		benchmarkStatus.setFont(
			new Font(Font.SANS_SERIF,Font.BOLD,16)
			.deriveFont(Map.of(TextAttribute.TRACKING,0.08))
		);

		frame.pack();
		frame.setLocationRelativeTo(null);
		return frame;
	}


	/**
	 * The simulation starts before the threads that wait on it; the frame is shown and the
	 * animation timer started on the Swing event thread.
	 */
	public void startSimulation() {
		sim.start();
		ThreadUtil.startThreadExpectingNoInterruption(this::runStatistics,"widget-counting-thread");
		ThreadUtil.startThreadExpectingNoInterruption(() -> {
			for (;;) {
				// Blocks until the simulation reaches a new whole second; for example 125 is shown
				// as "2:05".
				long seconds = sim.awaitNextSecond();
				SwingUtilities.invokeLater(() -> tickerLabel.setText(String.format("%d:%02d",seconds/60,seconds%60)));
			}
		},"ticker-thread");
		SwingUtilities.invokeLater(() -> {
			frame.setVisible(true);
			animationView.startTimer();
		});
	}


	public Conveyor getConveyor() { return sim.conveyor; }
	public Tool     getPressTool()   { return sim.press; }
	public Tool     getPaintTool()   { return sim.painter; }


	/**
	 * Sums the current counts; each count is volatile, so this thread sees increments without
	 * locking.
	 */
	private int total(CounterLabel[] counters) { return Arrays.stream(counters).mapToInt(CounterLabel::get).sum(); }


	/**
	 * Runs forever on the counting thread, which is the only caller of CounterLabel.increase. Each
	 * completed item increments one counter, chosen by pass or fail and then by its kind's
	 * ordinal.
	 */
	private void runStatistics() throws InterruptedException {
		for (;;) {
			WidgetView widget = sim.conveyor.awaitNextCompletedItem();
			var counters = widget.isOk()? passCounters : failCounters;
			counters[widget.kind.ordinal()].increase();
			int passTotal = total(passCounters);
			int failTotal = total(failCounters);
			final boolean allGreen = failTotal == 0 && passTotal > 0;
			// Totals grow by one per item, so passTotal equals BENCHMARK_COUNT at most once; this
			// branch runs once if the first ten items all pass, and never once any item has
			// failed.
			if (passTotal == BENCHMARK_COUNT && failTotal == 0) {
				double elapsed = sim.getElapsedTime();
				// Passes when the ten widgets finish within BENCHMARK_TIME, for example 14.8 s
				// passes and 15.2 s fails.
				final boolean success = elapsed <= BENCHMARK_TIME;
				SwingUtilities.invokeLater(() -> {
					benchmarkStatus.setVisible(true);
					benchmarkPanel.setVisible(allGreen);
					benchmarkPanel.setText(String.format(Locale.US,"%s widgets in %5.2fs  (requirement: %.2fs)",BENCHMARK_COUNT,elapsed,BENCHMARK_TIME));
					tickerLabel.setVisible(false);
					benchmarkStatus.setOpaque(true);
					if (success) {
						benchmarkStatus.setBackground(SUCCESS_COLOR);
						benchmarkStatus.setForeground(Color.BLACK);
						benchmarkStatus.setText("BENCHMARK TEST PASSED");
					} else {
						benchmarkStatus.setBackground(ERROR_COLOR);
						benchmarkStatus.setForeground(Color.WHITE);
						benchmarkStatus.setText("TOO SLOW");
						// Swaps background and foreground every 500 ms, with no end, so "TOO SLOW"
						// blinks for the rest of the run.
						new Timer(500,ev -> {
							Color temp = benchmarkStatus.getBackground();
							benchmarkStatus.setBackground(benchmarkStatus.getForeground());
							benchmarkStatus.setForeground(temp);
						}).start();
					}
				});

			}
		}
	}


	/**
	 * A counter that stays light gray until its first increment, then switches to the colors given
	 * to the constructor.
	 */
	private class CounterLabel extends JLabel {
		private volatile int count = 0;
		private final Color background;
		private final Color foreground;
		public CounterLabel(Color background,Color foreground) {
			super("0",SwingConstants.CENTER);
			this.background = background;
			this.foreground = foreground;
			setBackground(Color.LIGHT_GRAY);
			setOpaque(true);
			setFont(COUNTER_FONT);
			setPreferredSize(new Dimension(40,26));
			setBorder(BorderFactory.createLoweredSoftBevelBorder());
		}
		public void increase() {
			// The label text is set on the event thread from whatever count holds when the update
			// runs, so several quick increments may show only the latest value.
			count++;
			SwingUtilities.invokeLater(() -> {
				setBackground(background);
				setForeground(foreground);
				setText(Integer.toString(count));
			});
		}
		public int get() { return count; }
	}


	// ============================== animation


	private static final int BELT_MARK_DISTANCE = 20;
	private static final int CONVEYOR_WHEEL_NBR_SPOKES = 6;
	private static final int PRESS_HEAD_WIDTH = 32;
	private static final int BENCHMARK_COUNT = 10;
	private static final double BENCHMARK_TIME = 15.0; // benchmark requirement (seconds)

	private static final Color SUCCESS_COLOR = new Color(0,0.9f,0);
	private static final Color ERROR_COLOR   = LedPanel.Tone.RED.dimmed;

	private static final Font COUNTER_FONT = new Font(Font.SANS_SERIF,Font.BOLD,14);
	private static final Font TICKER_FONT = new Font(Font.MONOSPACED,Font.PLAIN,32).deriveFont(Map.of(TextAttribute.TRACKING,0.2));
	private static final Font RATE_LABEL_FONT = new Font(Font.SANS_SERIF,Font.PLAIN,8);

	private static final int WHEEL_MARK_CENTER_Y = 132;
	private static final double BELT_MARK_MIN_X = Math.sqrt(576.0 - Math.pow(22.0,2.0));
	private static final Color TRANSPARENT = new Color(0,0,0,0);
	private static final Color TRANSPARENT_RED = new Color(1.0f,0.0f,0.0f,0.0f);
	private static final Color FACTORY_BACKGROUND = Color.WHITE;
	/**
	 * atan2(1,6) ≈ 0.165 rad, the angular margin in which a spoke is counted as entering or
	 * leaving the drawn half of the wheel.
	 */
	private static final double SPOKE_APPEAR_ANGLE = Math.atan2(1.0,CONVEYOR_WHEEL_NBR_SPOKES);

	private class FactoryAnimation extends ScalableAnimationView {
		private final CachedScalableImage background = new FactoryBackground();

		private FactoryAnimation(JFrame frame) {
			super(800,328,2.0);
			setBackground(Color.WHITE);
			setOpaque(true);
		}

		private static final double SPOKE_ANGLE = 2*Math.PI/CONVEYOR_WHEEL_NBR_SPOKES;

		/**
		 * Draws for the left wheel and leaves the graphics translated, rotated and with
		 * antialiasing on; callers must save and restore the transform, as paintComponent does.
		 */
		private void drawWheelSpokesAndBeltMarks(Graphics2D g) {
			// Draw the belt marks
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(FACTORY_BACKGROUND);
			// Belt marks repeat every 20 units, so only the position modulo 20 matters; the marks
			// shift right by up to 19 units and then wrap back.
			final double offset = sim.conveyor.getPosition() % BELT_MARK_DISTANCE;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
			g.translate(offset+BELT_MARK_MIN_X,0);
			// With offset 0 this gives (400 − 19.18 − 3)/19 ≈ 19.9, so 19 marks; larger offsets
			// can drop one mark so none are drawn past the right wheel.
			final int nBeltMarks = (int)((400.0-2*BELT_MARK_MIN_X-offset-3)/(BELT_MARK_DISTANCE-1));
			for (int k = 0; k < nBeltMarks; k++)
				g.fillRect(k*BELT_MARK_DISTANCE,111,2,1);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			// Draw the wheel spokes depending on wheel rotation angle
			g.translate(-offset-BELT_MARK_MIN_X,WHEEL_MARK_CENTER_Y);
			// Spokes are evenly spaced, so the angle modulo 60° (for six spokes) is enough to
			// place them all.
			final double angle = sim.conveyor.getWheelAngle() % SPOKE_ANGLE;
			// Only about half a turn of spokes is drawn, starting from straight up: three for six
			// spokes, plus one more while a spoke is within SPOKE_APPEAR_ANGLE of either end of
			// that range.
			int nSpokes = (CONVEYOR_WHEEL_NBR_SPOKES+1)/2;
			if (angle < SPOKE_ANGLE-SPOKE_APPEAR_ANGLE) {
				g.rotate(angle-Math.PI/2);
				if (angle < SPOKE_APPEAR_ANGLE)
					nSpokes++;
			}
			else {
				g.rotate(angle-Math.PI/2-SPOKE_ANGLE);
				nSpokes++;
			}
			final int length = 10;
			g.setColor(FactoryBackground.WHEEL_COLOR);
			for (int k = 0; k < nSpokes; k++) {
				g.fillRect(6,-1,length,2);
				g.rotate(SPOKE_ANGLE);
			}
		}

		private static final int RATE_LABEL_MARGIN = 10;
		private final CachedScalableImage press = new CachedScalableImage(PRESS_HEAD_WIDTH,22) {
			@Override protected void render(Graphics2D g) {
				g.setPaint(PRESS_PISTON_PAINT);
				g.fillRect(13,0,6,10);
				g.setPaint(PRESS_HEAD_PAINT_RADIAL);
				g.fill(PRESS_HEAD_SHAPE);
				g.setPaint(PRESS_HEAD_PAINT_LINEAR);
				g.fillRect(0,18,PRESS_HEAD_WIDTH,4);
				g.setPaint(new RadialGradientPaint(PRESS_HEAD_WIDTH/2f,58f,PRESS_HEAD_WIDTH*1.5f,new float[] {0.92f,1.0f},new Color[] {TRANSPARENT,FactoryBackground.TOOL_METAL_DARK}));
				g.fill(PRESS_HEAD_SHAPE);
			}
		};
		private final CachedScalableImage indicator = new CachedScalableImage(6,6) {
			final Paint PAINT = new RadialGradientPaint(3,3,3,new float[] {0.0f,0.4f,1.0f},new Color[] {Color.WHITE,Color.GREEN,ColorUtil.transparent(Color.GREEN)});
			@Override protected void render(Graphics2D g) {
				g.setPaint(PAINT);
				g.fillOval(0,0,6,6);
			}
		};
		/**
		 * Draws in order: cached background, belt splatter, belt marks and spokes, widgets,
		 * debris, press, painter spray and rate label; MINIMUM quality skips splatter, marks,
		 * spokes, debris and the spray gradient.
		 */
		@Override public void paintComponent(Graphics2D g,double scale,Quality quality) {
			// Background
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
			final Object quickAntiAliasing = quality==Quality.FULL? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF;
			background.draw(g,0,0,scale);
			if (quality != Quality.MINIMUM) {
				// Paint contamination on the belt
				for (var region: sim.splatter) {
					// Each splatter band extends 7.5 units before the region and 22.5 units wider
					// in total; for example start 100 and length 10 give left 82.5 and width 32.5.
					final double left = region.start()-region.length()-7.5;
					final double width = region.length()+22.5;
					final double GRADIENT = 10.0;
					// Limiting the fade to just under half the width keeps smoothRel below
					// invSmoothRel, as LinearGradientPaint requires strictly increasing fractions.
					final double smoothX = Math.min(GRADIENT,(width-1.0)/2);
					final float smoothRel = (float)(smoothX/width);
					final float invSmoothRel = (float)((width-smoothX)/width);
					// Opacity grows with width and is capped at 0.4; width 22.5 gives 0.375, and
					// width 32.5 reaches the cap.
					final Color color = new Color(WidgetView.PAINT_COLOR.getRed()/255.0f,WidgetView.PAINT_COLOR.getGreen()/255.0f,WidgetView.PAINT_COLOR.getBlue()/255.0f,(float)Math.min(0.5*width/30.0,0.4));
					g.setPaint(new LinearGradientPaint((float)left,0f,(float)(left+width),0f,new float[] {0.0f,smoothRel,invSmoothRel,1.0f},new Color[] {ColorUtil.TRANSPARENT,color,color,ColorUtil.TRANSPARENT}));
					g.fillRect((int)left,Simulation.BELT_TOP,(int)width,Simulation.BELT_THICKNESS);
				}
				// Draw belt marks and wheel spokes
				final AffineTransform TRANSFORM = g.getTransform();
				drawWheelSpokesAndBeltMarks(g);
				g.setTransform(TRANSFORM);
				// Draw belt marks and spokes also for the right wheel
				g.rotate(Math.PI,200.0,WHEEL_MARK_CENTER_Y);
				drawWheelSpokesAndBeltMarks(g);
				g.setTransform(TRANSFORM);
			}
			// Widgets
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,quickAntiAliasing);
			final var transform_ = g.getTransform();
			final var renderingHints_ = g.getRenderingHints();
			// Items at position −15 or less are skipped; transform and hints are restored after
			// each item because draw may change them.
			for (var widget: sim.conveyor) if (widget.position > -15) {
				widget.draw(g,sim.conveyor.dynamics,scale,quality!=Quality.MINIMUM,false);
				g.setTransform(transform_);
				g.setRenderingHints(renderingHints_);
			}
			// Debris
			if (quality != Quality.MINIMUM) {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
				for (var debris: sim.debris) {
					debris.draw(g);
					g.setTransform(transform_);
				}
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,quickAntiAliasing);
			}
			// Press
			double PRESS_LOW_Y = 35.0;
			// Press extent 0 puts the head at y 35 and extent 1 at y 56.
			final double pressY = 21.0*sim.press.extent()+PRESS_LOW_Y;
			press.draw(g,104,pressY,scale);
			if (sim.press.isActive())
				indicator.draw(g,117,5,scale);
			// Painter
			if (sim.painter.isActive()) {
				// Opacity oscillates between 0.70 and 1.00 at five cycles per second of simulated
				// time, making the spray flicker.
				final Color color = new Color(WidgetView.PAINT_COLOR.getRed()/255.0f,WidgetView.PAINT_COLOR.getGreen()/255.0f,WidgetView.PAINT_COLOR.getBlue()/255.0f,(float)(0.85+0.15*Math.sin(sim.getElapsedTime()*2*Math.PI*5)));
				g.setPaint(quality==Quality.MINIMUM? color : new RadialGradientPaint(280f,15f,54f,new float[] {0,1.0f},new Color[] {color,TRANSPARENT_RED}));
				g.fill(PAINT_SPRAY_SHAPE);
				indicator.draw(g,277,5,scale);
			}
			// Rate label
			final double rate = sim.clock.getRate();
			// Hidden at normal speed; otherwise a rate of 0.25 shows "1/4x", 2.0 shows "2x" and 0
			// shows "0x", right-aligned 10 units inside the 400-wide scene.
			if (SIMULATION_MAX_MIN_RATE_SET && Math.abs(rate-1.0) > 0.001) {
				String txt;
				g.setColor(Color.GRAY);
				g.setFont(RATE_LABEL_FONT);
				if (rate == 0)
					txt = "0x";
				else if (rate < 1)
					txt = String.format("1/%dx",Math.round(1/rate));
				else
					txt = String.format("%dx",(int)rate);
				Rectangle2D bounds = g.getFontMetrics().getStringBounds(txt,g);
				g.drawString(txt,(float)(400.0-bounds.getWidth()-RATE_LABEL_MARGIN),(float)bounds.getHeight()+RATE_LABEL_MARGIN);
			}
		}
	}

	private static final double COLOR_MIN_ANGLE = Math.PI/8;

	/**
	 * A spray droplet whose alpha is random between 0.1 and 0.3, started near the painter nozzle.
	 */
	private static class PaintDrop extends Debris.Fragment {
		private final Color color = new Color(WidgetView.PAINT_COLOR.getRed()/255.0f,WidgetView.PAINT_COLOR.getGreen()/255.0f,WidgetView.PAINT_COLOR.getBlue()/255.0f,(float)(0.1+0.2*Math.random()));
		/**
		 * A teardrop: a point at (0,−3) joined to a half-ellipse below the origin.
		 */
		private final static Shape PAINT_DROP_SHAPE = new Path2D.Double() {{
			moveTo(0,-3);
			append(new Arc2D.Double(-1,0,2,2.5,180,180,Arc2D.CHORD),true);
			closePath();
		}};

		private PaintDrop(double beltSpeed) {
			// Randomized arguments: the first is 280±15; the third is ±15 minus 0.3 times belt
			// speed; the fourth lies between −150 and 0, more often near 0 because the random
			// number is squared.
			super(280.0+30.0*(Math.random()-0.5),108.0,30.0*(Math.random()-0.5)-0.3*beltSpeed,-150.0*Math.pow(Math.random(),2),0,0);
		}
		@Override public void draw(Graphics2D g) {
			g.translate(x,y);
			final double angle = Math.atan2(vy,50.0);
			// The drop's height is scaled by the sine of its direction angle, so it stretches with
			// vertical speed; vy 50 gives π/4 and a scale of about 0.71, while vy 0 collapses it
			// to zero height.
			final double scale = Math.sin(Math.max(angle,COLOR_MIN_ANGLE*Math.signum(angle)));
			g.scale(1,scale);
			g.setColor(color);
			g.fill(PAINT_DROP_SHAPE);
		}
	}

	private static final Paint PRESS_PISTON_PAINT = new LinearGradientPaint(13,0,13+6,0,FactoryBackground.PISTON_PARAMS.fractions,FactoryBackground.PISTON_PARAMS.colors);

	/**
	 * Two quarter-ellipse arcs form the rounded top of the press head, joined by a flat bottom
	 * edge at y 18.1.
	 */
	private static final Path2D PRESS_HEAD_SHAPE = new Path2D.Double() {{
		append(new Arc2D.Double(0,10,PRESS_HEAD_WIDTH-6,16,90,90,Arc2D.OPEN),false);
		lineTo(0,18.1);
		lineTo(PRESS_HEAD_WIDTH,18.1);
		append(new Arc2D.Double(6,10,PRESS_HEAD_WIDTH-6,16,0,90,Arc2D.OPEN),true);
		closePath();
	}};

	private static final RoundedGradientParams PRESS_HEAD_PARAMS = new RoundedGradientParams(FactoryBackground.TOOL_METAL_BRIGHT,FactoryBackground.TOOL_METAL_DARK,4);
	private static final Paint PRESS_HEAD_PAINT_LINEAR = PRESS_HEAD_PARAMS.mirrored().createLinearGradientPaint(0,0,PRESS_HEAD_WIDTH,0);
	private static final Paint PRESS_HEAD_PAINT_RADIAL = PRESS_HEAD_PARAMS.createRadialGradientPaint(PRESS_HEAD_WIDTH/2f,18f,PRESS_HEAD_WIDTH/2f);

	/**
	 * A downward cone from a 6-unit-wide nozzle at y 42 to a chord of a radius-25 circle centred
	 * at (280,42), covering 250° to 290°.
	 */
	public static final Path2D PAINT_SPRAY_SHAPE = new Path2D.Double() {{
		moveTo(283,42);
		lineTo(277,42);
		append(new Arc2D.Double(255,17,50,50,250,40,Arc2D.CHORD),true);
		closePath();
	}};
}

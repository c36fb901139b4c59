/*
 * Builds the display of a simulated washing machine: a black panel holding a five-digit
 * temperature readout, an elapsed-time clock, four status icons and a temperature bar. Each of
 * these is kept current by listeners registered on the washing state, which feed derived values
 * into LED digits, icon visibility and the bar value. The bar's own paint asks the supervisor for
 * the temperature range to pick its color. Once a failure mode appears, a Swing timer starts
 * toggling the temperature digits and the icons chosen for that failure every half second.
 */
package wash.simulation.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import util.ui.ScaleState;
import util.ui.led.LedColon;
import util.ui.led.LedDigit;
import util.ui.led.LedPanel;

import wash.simulation.model.WashingState;
import wash.simulation.model.WashingSupervisor;

/**
 * Washing machine display panel.
 *
 */
class Display extends JPanel {

	private static final int ERROR_FLASH_PERIOD = 500;

	private static final int MARGIN = 5;

	private static final int BAR_HEIGHT = 3;
	/**
	 * The bar spans the display width less one margin on each side.
	 */
	private static final int BAR_WIDTH = MachineCover.DISPLAY_RECT.width - 2 * MARGIN;

	/**
	 * Digit height leaves three margins (above the digits, between digits and bar, below the bar)
	 * plus the bar's own height.
	 */
	private static final int LED_DIGIT_HEIGHT = MachineCover.DISPLAY_RECT.height - 3 * MARGIN - BAR_HEIGHT;
	private static final double LED_DIGIT_PADDING = 0.2;
	private static final double LED_ICON_PADDING = 0.4;

	private static final Stroke LED_BAR_STROKE = new BasicStroke(0.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
	private static final Color LED_BAR_GREEN = new Color(0.5f, 1f, 0.5f);

	private static final int ICON_WIDTH = 650;
	private static final Stroke ICON_STROKE = new BasicStroke(80f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	/**
	 * Icons are drawn in a coordinate space 650 units wide, so a gradient centre at x 325 sits on
	 * the icon's middle.
	 */
	private static final Paint ICON_PAINT_ACTIVE = new RadialGradientPaint(325, 395, 2800,
	                                                                       new float[]{0f, 1f},
	                                                                       new Color[]{LedPanel.Tone.YELLOW.active, Color.BLACK});
	/**
	 * The dimmed paint reaches black at 0.6 of the radius rather than at the edge, so it fades
	 * faster.
	 */
	private static final Paint ICON_PAINT_DIMMED = new RadialGradientPaint(325, 395, 2800,
	                                                                       new float[]{0f, 0.6f},
	                                                                       new Color[]{LedPanel.Tone.YELLOW.dimmed, Color.BLACK});

	public Display(WashingState state, WashingSupervisor supervisor, ScaleState scaleState) {
		// With a null layout, every child is positioned through the scale state below instead.
		super(null);

		scaleState.scaleAutomatically(this, MachineCover.DISPLAY_RECT);
		setBackground(Color.BLACK);
		setOpaque(true);

		LedDigit[] tempDigits = {new LedDigit(), new LedDigit(), new LedDigit(), new LedDigit(), new LedDigit()};
		// temperature in tenths of a degree, or 100 while boiling
		Supplier<Integer> tempOf = () -> state.isBoiling() ? 100 : Math.min(999, (int) (10 * state.getTemperature()));
		// The dot on the middle digit shows only in normal, non-boiling mode, so 375 tenths reads
		// as 37.5.
		state.addSwingBooleanListener(() -> state.getFailureMode() == null && !state.isBoiling(),
		                              tempDigits[1]::setDotVisible);
		// This is the hundreds digit of the tenths value, and a zero there becomes code 10. For
		// example, 85 tenths gives 85 / 100 = 0 and so code 10, while 375 gives 3. A failure mode
		// overrides all five digits with fixed codes.
		state.addSwingIntListener(() -> state.getFailureMode() != null ? 13 : tempOf.get() / 100 == 0 ? 10 : tempOf.get() / 100,
		                          tempDigits[0]::setDigit);
		state.addSwingIntListener(() -> state.getFailureMode() == null ? (tempOf.get() / 10) % 10 : 15,
		                          tempDigits[1]::setDigit);
		state.addSwingIntListener(() -> state.getFailureMode() == null ? tempOf.get() % 10 : 15,
		                          tempDigits[2]::setDigit);
		state.addSwingIntListener(() -> state.getFailureMode() == null ? 16 : 14,
		                          tempDigits[3]::setDigit);
		state.addSwingIntListener(() -> state.getFailureMode() == null ? 12 : 15,
		                          tempDigits[4]::setDigit);
		LedPanel tempPanel = new LedPanel(LedPanel.Tone.YELLOW, LED_DIGIT_PADDING, 0, tempDigits);
		add(tempPanel);
		int tempPanelWidth = tempPanel.calculateWidth(Display.LED_DIGIT_HEIGHT);
		scaleState.scaleAutomatically(tempPanel, MARGIN, MARGIN, tempPanelWidth, Display.LED_DIGIT_HEIGHT);

		LedDigit hoursTens = new LedDigit();
		LedDigit hoursOnes = new LedDigit();
		LedDigit minutesTens = new LedDigit();
		LedDigit minutesOnes = new LedDigit();
		// Below 600 minutes the hours tens digit shows code 10. For example, 125 minutes shows
		// code 10, then 2 for the hours, then 0 and 5 for the minutes.
		state.addSwingIntListener(() -> state.getElapsedMinutes() < 600 ? 10 : (state.getElapsedMinutes() / 600) % 10,
		                          hoursTens::setDigit);
		// With program 0 selected, the remaining three clock digits all show code 11.
		state.addSwingIntListener(() -> state.getCurrentProgram() == 0 ? 11 : (state.getElapsedMinutes() / 60) % 10,
		                          hoursOnes::setDigit);
		state.addSwingIntListener(() -> state.getCurrentProgram() == 0 ? 11 : (state.getElapsedMinutes() % 60) / 10,
		                          minutesTens::setDigit);
		state.addSwingIntListener(() -> state.getCurrentProgram() == 0 ? 11 : (state.getElapsedMinutes() % 60) % 10,
		                          minutesOnes::setDigit);
		LedPanel timePanel = new LedPanel(LedPanel.Tone.YELLOW, LED_DIGIT_PADDING, 0,
		                                  hoursTens, hoursOnes, new LedColon(), minutesTens, minutesOnes);
		add(timePanel);
		int timePanelWidth = timePanel.calculateWidth(Display.LED_DIGIT_HEIGHT);
		scaleState.scaleAutomatically(timePanel,
		                              MachineCover.DISPLAY_RECT.width - timePanelWidth - MARGIN,
		                              MARGIN,
		                              timePanelWidth,
		                              Display.LED_DIGIT_HEIGHT);

		HeatIcon heatIcon = new HeatIcon();
		FillIcon fillIcon = new FillIcon();
		DrainIcon drainIcon = new DrainIcon();
		LockedIcon lockedIcon = new LockedIcon();
		state.addSwingBooleanListener(state::isHeating, heatIcon::setVisible);
		state.addSwingBooleanListener(state::isFilling, fillIcon::setVisible);
		state.addSwingBooleanListener(state::isDraining, drainIcon::setVisible);
		state.addSwingBooleanListener(state::isLocked, lockedIcon::setVisible);
		LedPanel iconPanel = new LedPanel(LedPanel.Tone.YELLOW, LED_ICON_PADDING, 0, heatIcon, drainIcon, fillIcon, lockedIcon);
		add(iconPanel);
		// The icons get the gap between the temperature panel and the time panel, widened by the
		// time panel's first digit.
		int firstTimeDigitWidth = (int) Math.round(timePanel.widthOf(hoursTens, LED_DIGIT_HEIGHT));
		int displaySpaceForIcon = (MachineCover.DISPLAY_RECT.width - 2 * MARGIN - timePanelWidth - tempPanelWidth + firstTimeDigitWidth);
		int iconPanelWidth = iconPanel.calculateWidth(LED_DIGIT_HEIGHT);
		// The icons are centred in that gap: left edge = MARGIN + temperature width + half of (gap
		// minus icon panel width).
		scaleState.scaleAutomatically(iconPanel,
		                              MARGIN + tempPanelWidth + (displaySpaceForIcon - iconPanelWidth) / 2,
		                              MARGIN,
		                              iconPanelWidth,
		                              LED_DIGIT_HEIGHT);

		JProgressBar progressBar = new JProgressBar(0, 100) {
			@Override
			public void paint(Graphics g) {
				Graphics2D gfx2d = (Graphics2D) g;
				gfx2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				gfx2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

				// Horizontal scaling lets the drawing below work in BAR_WIDTH units whatever the
				// component's scaled width; vertical coordinates stay in pixels.
				gfx2d.scale((double) (getWidth()) / (double) (BAR_WIDTH), 1.0);

				int value = getValue();
				// The value is a percentage of BAR_WIDTH. With value 40, the colored fill covers
				// the first 0.4 * BAR_WIDTH and black covers the rest.
				double filledWidth = value * BAR_WIDTH / 100.0;

				gfx2d.setColor(Color.BLACK);
				gfx2d.fillRect((int) filledWidth, 0, BAR_WIDTH - (int) filledWidth, getHeight());

				Color activeColor;
				// The fill color comes from the supervisor's temperature range at paint time, not
				// from the bar value. Above range, the red is bright or dimmed by the bar's
				// enabled flag.
				switch (supervisor.temperatureRange()) {
					case BELOW:
						activeColor = LedPanel.Tone.YELLOW.active;
						break;
					case IN_RANGE:
						activeColor = LED_BAR_GREEN;
						break;
					case ABOVE:
						activeColor = isEnabled() ? LedPanel.Tone.RED.active : LedPanel.Tone.RED.dimmed;
						break;
					default:
						throw new IncompatibleClassChangeError();
				}

				gfx2d.setColor(activeColor);
				gfx2d.fill(new Rectangle2D.Double(0, 0, filledWidth, getHeight()));

				gfx2d.setStroke(LED_BAR_STROKE);
				gfx2d.setColor(Color.BLACK);
				// Black lines at every percent step up to the value cut the fill into segments.
				// With value 40 that is 41 lines, from x 0 to 0.4 * BAR_WIDTH.
				for (int i = 0; i <= value; i++) {
					double x = i * BAR_WIDTH / 100.0;
					gfx2d.draw(new Line2D.Double(x, 0, x, getHeight()));
				}
			}
		};
		// The bar value is the temperature cast to a whole number and capped at 100.
		state.addSwingIntListener(() -> Math.min(100, (int) state.getTemperature()), progressBar::setValue);
		scaleState.scaleAutomatically(progressBar, MARGIN, LED_DIGIT_HEIGHT + 2 * MARGIN, MachineCover.DISPLAY_RECT.width - 2 * MARGIN, BAR_HEIGHT);
		add(progressBar);

		// The failure listener adds actions here, and each timer tick calls every one with the
		// current on/off flag.
		ArrayList<Consumer<Boolean>> flashActions = new ArrayList<>();
		// This is set only for overheating, so the bar blinks with the digits in that case alone.
		AtomicBoolean barFlashes = new AtomicBoolean(false);

		Timer errorFlashTimer = new Timer(ERROR_FLASH_PERIOD, e -> {
			// Each tick inverts the temperature panel's enabled flag and hands the new value to
			// the bar and all flash actions, so they blink in step.
			boolean visible = !tempPanel.isEnabled();
			tempPanel.setEnabled(visible);
			if (barFlashes.get()) {
				progressBar.setVisible(visible);
			}
			flashActions.forEach(action -> action.accept(visible));
		});

		state.addSwingListener(state::getFailureMode, mode -> {
			// Icons are set up only for the first non-null failure mode; while the timer runs,
			// later changes add no actions.
			if (mode != null && !errorFlashTimer.isRunning()) {
				switch (mode) {
					// There is no break here, so this mode flashes the fill icon and then also
					// runs the lock handling below.
					case OVERFLOWING_WHILE_FILLING:
						fillIcon.setVisible(true);
						flashActions.add(fillIcon::setEnabled);
					case UNLOCKED_WITH_WATER:
					case USER_IN_DANGER:
						// A lock icon that is already shown blinks between bright and dimmed. One
						// that was hidden is forced on, dimmed, and blinks by toggling its
						// visibility.
						if (lockedIcon.isVisible()) {
							flashActions.add(lockedIcon::setEnabled);
						} else {
							lockedIcon.setVisible(true);
							lockedIcon.setEnabled(false);
							flashActions.add(lockedIcon::setVisible);
						}
						break;
					// This falls through, so a drain overflow flashes both the drain and the fill
					// icons.
					case DRAIN_OVERFLOWING:
						drainIcon.setVisible(true);
						flashActions.add(drainIcon::setEnabled);
					case OVERFILLING:
						fillIcon.setVisible(true);
						flashActions.add(fillIcon::setEnabled);
						break;
					// The drain icon is shown dimmed and blinks by toggling visibility rather than
					// brightness.
					case MECHANICAL_DAMAGE:
						drainIcon.setVisible(true);
						drainIcon.setEnabled(false);
						flashActions.add(drainIcon::setVisible);
						break;
					case OVERHEATING:
						heatIcon.setVisible(true);
						flashActions.add(heatIcon::setEnabled);
						barFlashes.set(true);
						break;
					default:
						break;
				}
				errorFlashTimer.start();
			}
		});

	}

	/**
	 * Paints only the child components onto the given graphics, leaving out this panel's own
	 * background.
	 */
	public void paintDisplay(Graphics2D gfx2d) {
		paintChildren(gfx2d);
	}

	/**
	 * Base of the four status icons: it fixes the 650-unit width and, before the subclass draws,
	 * sets the stroke and chooses the bright or dimmed paint from the enabled flag.
	 */
	private static abstract class WashingIcon extends LedPanel.Item {
		protected WashingIcon() {
			super(ICON_WIDTH);
		}

		@Override
		protected void paint(Graphics2D g2d, boolean enabled) {
			g2d.setStroke(ICON_STROKE);
			g2d.setPaint(enabled ? ICON_PAINT_ACTIVE : ICON_PAINT_DIMMED);
			paint(g2d);
		}

		protected abstract void paint(Graphics2D g2d);
	}

	private static class LockedIcon extends WashingIcon {
		@Override
		protected void paint(Graphics2D g2d) {
			g2d.drawRect(70, 290, 510, 430);
			g2d.fillOval(235, 360, 180, 180);
			g2d.drawLine(325, 430, 325, 610);
			g2d.drawArc(150, 70, 350, 430, 0, 180);
		}
	}

	private static class HeatIcon extends WashingIcon {
		/**
		 * Draws three identical curves, each shifted 200 units to the right, running from y 50 to
		 * y 740.
		 */
		private static final Shape WAVE_SHAPE = new Path2D.Double() {{
			for (int i = 0; i < 3; i++) {
				moveTo(125 + i * 200d, 50);
				curveTo(400 + i * 200d, 280, -150 + i * 200d, 510, 125 + i * 200d, 740);
			}
		}};

		@Override
		protected void paint(Graphics2D g2d) {
			g2d.draw(WAVE_SHAPE);
		}
	}

	private static class FillIcon extends WashingIcon {
		@Override
		protected void paint(Graphics2D g2d) {
			// Draws a downward arrow whose head ends above the bottom of an open-topped container
			// outline.
			g2d.drawLine(325, 50, 325, 520);
			g2d.drawLine(325, 520, 185, 380);
			g2d.drawLine(325, 520, 465, 380);

			g2d.drawLine(50, 340, 110, 720);
			g2d.drawLine(110, 720, 540, 720);
			g2d.drawLine(540, 720, 600, 340);
		}
	}

	private static class DrainIcon extends WashingIcon {
		@Override
		protected void paint(Graphics2D g2d) {
			// Draws container sides with a gap in the floor, and an arrow that passes down through
			// that gap.
			g2d.drawLine(50, 50, 110, 430);
			g2d.drawLine(110, 430, 200, 430);

			g2d.drawLine(450, 430, 540, 430);
			g2d.drawLine(540, 430, 600, 50);

			g2d.drawLine(325, 290, 325, 740);
			g2d.drawLine(325, 740, 185, 600);
			g2d.drawLine(325, 740, 465, 600);
		}
	}
}

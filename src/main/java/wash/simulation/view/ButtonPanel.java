package wash.simulation.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPanel;

import util.ui.ScaleState;
import util.ui.led.LedPanel;

import wash.simulation.model.WashingState;

/**
 * The machine's program buttons 0 (stop) to 3, just below the display. Pressing one selects that
 * program; a lit LED marks the current one.
 */
class ButtonPanel extends JPanel {

	private static final String[] CAPTIONS = {"STOP", "40\u00b0C", "60\u00b0C", "DRAIN"};
	private static final int GAP = 6;
	private static final double BUTTON_WIDTH = (MachineCover.BUTTONS_RECT.width - GAP * (CAPTIONS.length - 1)) / (double) CAPTIONS.length;
	private static final int BUTTON_HEIGHT = MachineCover.BUTTONS_RECT.height;

	private static final Font DIGIT_FONT = new Font("SansSerif", Font.BOLD, 15);
	private static final Font CAPTION_FONT = new Font("SansSerif", Font.BOLD, 9);
	private static final Color TEXT_COLOR = new Color(70, 76, 84);

	private final ScaleState scaleState;

	// both confined to the Swing event thread
	private int currentProgram;
	private int pressedButton = -1;

	/**
	 * Places the buttons below the display; a press selects the program on the given state.
	 */
	public ButtonPanel(WashingState state, ScaleState scaleState) {
		super(null);
		this.scaleState = scaleState;
		setOpaque(false);
		scaleState.scaleAutomatically(this, MachineCover.BUTTONS_RECT);

		state.addSwingIntListener(state::getCurrentProgram, program -> {
			currentProgram = program;
			repaint();
		});

		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				double scale = scaleState.getScale();
				int button = buttonAt(e.getX() / scale, e.getY() / scale);
				if (button >= 0) {
					pressedButton = button;
					repaint();
					state.submitButtonPress(button);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				pressedButton = -1;
				repaint();
			}
		});
	}

	/**
	 * @return the button at the given point in unscaled units, or -1 if it is between buttons
	 */
	private static int buttonAt(double x, double y) {
		int button = (int) (x / (BUTTON_WIDTH + GAP));
		boolean onButton = x - button * (BUTTON_WIDTH + GAP) < BUTTON_WIDTH && y >= 0 && y < BUTTON_HEIGHT;
		return onButton && button < CAPTIONS.length ? button : -1;
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.scale(scaleState.getScale(), scaleState.getScale());
		paintButtons(g2);
		g2.dispose();
	}

	/**
	 * Paints the buttons in unscaled units, with the origin at the panel's top left corner.
	 */
	public void paintButtons(Graphics2D g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setStroke(new BasicStroke(1f));
		for (int i = 0; i < CAPTIONS.length; i++) {
			double x = i * (BUTTON_WIDTH + GAP);
			boolean pressed = i == pressedButton;
			RoundRectangle2D shape = new RoundRectangle2D.Double(x + 0.5, 0.5, BUTTON_WIDTH - 1, BUTTON_HEIGHT - 1, 8, 8);
			// A pressed button is lit from below, as if pushed in.
			g2.setPaint(new GradientPaint(0, 0, pressed ? MachineCover.METAL_DARK : MachineCover.METAL_BRIGHT,
					0, BUTTON_HEIGHT, pressed ? MachineCover.METAL_BRIGHT : MachineCover.METAL_DARK));
			g2.fill(shape);
			g2.setColor(Color.GRAY);
			g2.draw(shape);

			g2.setColor(i == currentProgram ? LedPanel.Tone.YELLOW.active : Color.DARK_GRAY);
			g2.fill(new Ellipse2D.Double(x + 6, BUTTON_HEIGHT / 2.0 - 3, 6, 6));

			g2.setColor(TEXT_COLOR);
			g2.setFont(DIGIT_FONT);
			g2.drawString(Integer.toString(i), (float) x + 17, BUTTON_HEIGHT / 2f + 5.5f);
			g2.setFont(CAPTION_FONT);
			g2.drawString(CAPTIONS[i], (float) x + 30, BUTTON_HEIGHT / 2f + 3.5f);
		}
		g2.dispose();
	}
}

/*
 * Builds a strip that shows the running program's steps, the time between heating-relay
 * activations and the speedup. Below that it shows either toggle buttons for manual control or a
 * status notice. All wiring goes through WashingState registrations that pair a getter with a
 * callback, and the callbacks update labels and buttons. A program change rebuilds the step grid
 * and replaces steps, stepLabels and relayLabels; the step, progress, done and relay-interval
 * callbacks then index those with currentStep. The panel starts hidden. Pressing M toggles it, and
 * S prints the supervisor's status report to standard error.
 */
package wash.simulation.view;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

import util.ui.ColorUtil;
import util.ui.GraphicsSettings;
import util.ui.led.LedPanel;

import wash.io.WashingIO;
import wash.simulation.model.ProgramStep;
import wash.simulation.model.WashingState;
import wash.simulation.model.WashingSupervisor;

public class ManualControls extends JPanel {

	public static final Rectangle SIZE = new Rectangle(500, 100);

	private final ButtonGroup buttonGroup = new ButtonGroup();
	private final JPanel programStateBox = new JPanel(new GridBagLayout());
	private final JLabel relayPeriodLabel = new JLabel("between relay activations");
	private final JLabel rateLabel;
	private final JLabel doneLabel = new JLabel("✔", SwingConstants.CENTER);
	/**
	 * Left filler used for programs of at most two steps. It is given DONE_FONT so it is as tall
	 * as the done mark.
	 */
	private final JLabel verticalPaddingLabel = new JLabel(" ");
	/**
	 * One label per heating step, in step order. The list is rebuilt with each program and read by
	 * the current step index.
	 */
	private final List<JLabel> relayLabels = new ArrayList<>();

	private static final Font INFO_FONT =  new Font("SansSerif", Font.BOLD, 11);
	private static final Font DONE_FONT =  new Font("SansSerif", Font.PLAIN, 18);
	private static final Font PROGRESS_FONT = new Font("SansSerif", Font.BOLD, 10).deriveFont(
			AffineTransform.getScaleInstance(1, 1.3)
			);
	private static final Font ERROR_FONT = new Font("SansSerif", Font.BOLD, 15).deriveFont(
			AffineTransform.getScaleInstance(1.3, 1)
			);

	/**
	 * Any non-empty value of the property turns on screenshot mode. In that mode the speedup text
	 * is fixed, the manual buttons are always shown and no relay times are written.
	 */
	private static final boolean SCREENSHOT_REQUESTED = System.getProperty("se.lth.cs.concurrency_course.wash.screenshot", "").length() != 0;

	private final WashingState state;
	private final WashingSupervisor supervisor;
	/**
	 * steps and stepLabels stay null until the first program arrives.
	 */
	private ProgramStep[] steps;
	private ProgressLabel[] stepLabels;
	private int currentStep;

	public ManualControls(WashingState state, WashingSupervisor supervisor) {
		super(new BorderLayout());
		this.state = state;
		this.supervisor = supervisor;

		rateLabel = new JLabel(SCREENSHOT_REQUESTED ? "speedup: 100x" : "speedup: " + state.speed + "x", SwingConstants.RIGHT);

		setBackground(Color.BLACK);
		setBorder(new CompoundBorder(
				new MatteBorder(1, 0, 0, 0, Color.GRAY), 
				new MatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY)));

		programStateBox.setOpaque(false);
		relayPeriodLabel.setFont(INFO_FONT);
		rateLabel.setFont(INFO_FONT);
		doneLabel.setFont(DONE_FONT);
		verticalPaddingLabel.setFont(DONE_FONT);
		doneLabel.setOpaque(true);
		// The done mark is black on green once the supervisor reports completion, and gray on
		// black otherwise.
		state.addSwingBooleanListener(supervisor::programCompleted, (b) -> {
			doneLabel.setForeground(b ? Color.BLACK : Color.GRAY);
			doneLabel.setBackground(b ? Color.GREEN : Color.BLACK);
		});
		rateLabel.setForeground(Color.LIGHT_GRAY);
		
		add(programStateBox, BorderLayout.NORTH);

		JPanel panel = new JPanel(new GridLayout(2, 4));

		AbstractButton button = createOnOffButton("Heat", state::heat, state::isHeating);
		// Heat stays disabled while the relay is damaged.
		state.addSwingBooleanListener(state::isRelayDamaged, (b) -> button.setEnabled(!b));
		panel.add(button);
		panel.add(createOnOffButton("Fill", state::fill, state::isFilling));
		panel.add(createOnOffButton("Drain", state::drain, state::isDraining));
		AbstractButton lockButton = createOnOffButton("Lock", state::lock, state::isLocked);
		// Lock is usable only while the hatch is closed.
		state.addSwingBooleanListener(state::hatchIsClosed, lockButton::setEnabled);
		panel.add(lockButton);
		panel.add(createRadioButton("Spin OFF", WashingIO.Spin.IDLE, true));
		panel.add(createRadioButton("Spin LEFT", WashingIO.Spin.LEFT, false));
		panel.add(createRadioButton("Spin RIGHT", WashingIO.Spin.RIGHT, false));
		panel.add(createRadioButton("Spin FAST", WashingIO.Spin.FAST, false));

		JLabel label = new JLabel("Washing program active: manual controls disabled", SwingConstants.CENTER);
		label.setFont(INFO_FONT);
		label.setForeground(Color.LIGHT_GRAY);
		// A failure mode swaps the notice for the mode's text in a larger reddish font. A null
		// mode leaves the label as it is.
		state.addSwingListener(state::getFailureMode, (mode) -> {
			if (mode != null) {
				label.setFont(ERROR_FONT);
				label.setForeground(ColorUtil.interpolateColor(0.8, Color.BLACK, Color.RED));
				label.setText(mode.toString());
			}
		});

		if (SCREENSHOT_REQUESTED) {
			add(panel, BorderLayout.CENTER);
		} else {
			// BorderLayout tracks only the last component added to CENTER, but an earlier one
			// would remain a child. The view not wanted is therefore removed before the chosen one
			// is added.
			state.addSwingBooleanListener(state::directControlsEnabled, (b) -> {
				remove(b ? label : panel);
				Component component = b ? panel : label;
				add(component, BorderLayout.CENTER);
				component.revalidate();
				component.repaint();
			});
		}

		setVisible(false);
		setOpaque(true);

		// Until a program arrives, the step, progress, done and relay handlers find no labels and
		// do nothing.
		state.addSwingListener(supervisor::getCurrentProgram, this::onCurrentProgramChanged);
		state.addSwingIntListener(supervisor::getCurrentStep, this::onCurrentStepChanged);
		state.addSwingIntListener(supervisor::getProgressWithinStep, this::onProgressWithinStep);
		state.addSwingBooleanListener(supervisor::currentStepIsDone, this::onCurrentStepDone);
		state.addSwingIntListener(state::getRelayInterval, this::onNewRelayInterval);
		

		// Registered with the global focus manager, so key presses reach it whichever component
		// has focus. Returning true consumes M and S.
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
			.addKeyEventDispatcher(new KeyEventDispatcher() {
				@Override
				public boolean dispatchKeyEvent(KeyEvent e) {
					if (e.getID() == KeyEvent.KEY_PRESSED) {
						switch (e.getKeyCode()) {
						case KeyEvent.VK_M:
							setVisible(!isVisible());
							return true;
						case KeyEvent.VK_S:
							System.err.println(supervisor.getStatusReport());
							return true;
						}
					}
					return false;
				}
			});
	}

	/**
	 * Two-way binding. A click passes the new selected state to setter, and the getter listener
	 * keeps the button in step with model changes made elsewhere. The button is disabled while any
	 * failure mode is set.
	 */
	private AbstractButton createOnOffButton(String text,
			Consumer<Boolean> setter,
			BooleanSupplier getter) {
		JToggleButton b = new JToggleButton(text);
		b.setFocusPainted(false);
		b.addActionListener((e) -> setter.accept(b.isSelected()));
		state.addSwingBooleanListener(getter::getAsBoolean, b::setSelected);
		state.addSwingBooleanListener(() -> state.getFailureMode() == null, b::setEnabled);
		return b;
	}

	/**
	 * A click sets the spin mode, and the selection then follows the model's spin mode. The button
	 * group keeps a single one selected.
	 */
	private AbstractButton createRadioButton(String text, WashingIO.Spin mode, boolean selected) {
		JToggleButton b = new JToggleButton(text, selected);
		b.setFocusPainted(false);
		b.addActionListener((e) -> state.setSpinMode(mode));
		state.addSwingBooleanListener(() -> state.getSpinMode() == mode, b::setSelected);
		state.addSwingBooleanListener(() -> state.getFailureMode() == null, b::setEnabled);
		buttonGroup.add(b);
		return b;
	}
	
	/**
	 * Rebuilds the grid. Row 0 holds the step labels, optionally framed by fillers and followed by
	 * the done mark. Row 1 holds the relay labels, the relay caption and the speedup. For example,
	 * a two-step program other than PROGRAMS[0] gets filler at column 0, steps at columns 1 and 2,
	 * the done mark at 3 and filler at 4, so initialGridWidth is 5.
	 */
	private void onCurrentProgramChanged(ProgramStep[] steps) {
		this.steps = steps;

		GridBagConstraints cnstr = new GridBagConstraints();
		cnstr.fill = GridBagConstraints.BOTH;

		programStateBox.removeAll();
		cnstr.weighty = 1.0;
		cnstr.weightx = 1.0;
		cnstr.gridy = 0;
		cnstr.gridx = 0;
		cnstr.insets = new Insets(1, 0, 3, 0);
		// Short programs get weighted fillers on both sides, while the steps get weight 0 plus 10
		// pixels. The steps therefore keep their natural width, centred, instead of stretching.
		if (steps.length <= 2) {
			programStateBox.add(verticalPaddingLabel, cnstr);
			cnstr.gridx++;
			cnstr.weightx = 0;
			cnstr.ipadx = 10;
		} 
		
		int numberOfStepWindowColumns = steps.length;
		stepLabels = new ProgressLabel[numberOfStepWindowColumns];
		for (int i = 0; i < numberOfStepWindowColumns; i++) {
			
			stepLabels[i] = new ProgressLabel(steps[i].toMnemonic());
			programStateBox.add(stepLabels[i], cnstr);
			cnstr.gridx++;
			cnstr.insets.left = 1;
		}
		cnstr.ipadx = 0;
		
		// Compared by identity: only the program at index 0 of PROGRAMS goes without a done mark.
		if (steps != ProgramStep.PROGRAMS[0]) {
			cnstr.weightx = 0;
			cnstr.ipadx = 5;
			programStateBox.add(doneLabel, cnstr);
			cnstr.gridx++;
		}
		if (steps.length <= 2) {
			cnstr.ipadx = 0;
			cnstr.weightx = 1.0;
			programStateBox.add(new JLabel(), cnstr); // empty to take up remaining space
			cnstr.gridx++;
		}
		
		int initialGridWidth = cnstr.gridx;
		
		cnstr.ipadx = 0;
		cnstr.gridx = 0;
		cnstr.gridy++;
		// The caption stays invisible until the first relay interval arrives.
		relayPeriodLabel.setForeground(ColorUtil.TRANSPARENT);
		
		cnstr.insets.right = cnstr.insets.left = 0;
		cnstr.insets.bottom = 1;
		relayLabels.clear();
		boolean relaysFound = false;
		// Relay labels fill consecutive columns from 0, one per heating step, not necessarily
		// under their own step.
		for (ProgramStep step : steps) {
			if (step.usesHeating()) {
				JLabel relayLabel = new JLabel("-----", SwingConstants.CENTER);
				relayLabel.setFont(INFO_FONT);
				relayLabel.setForeground(Color.GRAY);
				relayLabels.add(relayLabel);
				programStateBox.add(relayLabel, cnstr);
				cnstr.gridx++;
				relaysFound = true;
			}
		}
		if (relaysFound) {
			// Spans the rest of the step columns. For example, with 3 steps and 1 heating step,
			// gridx is 1 and the caption takes 2 columns.
			cnstr.gridwidth = steps.length - cnstr.gridx;
			cnstr.insets.left = 0;
			cnstr.ipadx = 0;
			cnstr.weightx = 0;
			cnstr.anchor = GridBagConstraints.LINE_START;
			programStateBox.add(relayPeriodLabel, cnstr);
		}
		
		cnstr.gridx = 0;
		cnstr.gridwidth = initialGridWidth;
		cnstr.insets.left = 0;
		cnstr.ipadx = 0;
		cnstr.insets.right = 5;
		cnstr.insets.bottom = 4;
		cnstr.weightx = 0;
		cnstr.anchor = GridBagConstraints.LINE_END;
		// Shares row 1 with the relay labels but spans every column of row 0 and is anchored at
		// the end, so it sits at the right.
		programStateBox.add(rateLabel, cnstr);
		
		programStateBox.revalidate();
		programStateBox.repaint();
		// Begins the new program at step 0 and fetches that step's progress.
		onCurrentStepChanged(0);
	}
	
	/**
	 * Pulls the new step's progress from the supervisor at once. Indices at or past the last label
	 * are ignored.
	 */
	private void onCurrentStepChanged(int step) {
		currentStep = step;
		if (stepLabels != null && currentStep < stepLabels.length) {
			onProgressWithinStep(supervisor.getProgressWithinStep());
		}
	}
	
	/**
	 * Negative progress marks a failure: the current label turns red and every later label gets
	 * red text.
	 */
	private void onProgressWithinStep(int progress) {
		if (stepLabels != null && currentStep < stepLabels.length) {
			stepLabels[currentStep].setProgress(progress);
			if (progress < 0) {
				for (int i = currentStep + 1; i < stepLabels.length; i++) {
					stepLabels[i].previousStepFailed();
				}
			}
		}
	}

	private void onCurrentStepDone(boolean done) {
		if (done && stepLabels != null && currentStep < stepLabels.length) {
			stepLabels[currentStep].setDone();
		}
	}
	
	private void onNewRelayInterval(int relayInterval) {
		// Negative intervals are ignored. With no program set, relayLabels is empty, so this test
		// fails before steps is read.
		if (relayInterval >= 0 && currentStep < relayLabels.size() && currentStep < steps.length && !SCREENSHOT_REQUESTED) {
			int intervalLimit = steps[currentStep].relayIntervalLimit();
			JLabel relayLabel = relayLabels.get(currentStep);
			// Pads to three digits, so 7 shows as "  7 s". An interval below the step's limit
			// turns the label white on red.
			relayLabel.setText(String.format("%3d s", relayInterval));
			if (relayInterval < intervalLimit) {
				relayLabel.setForeground(Color.WHITE);
				relayLabel.setBackground(Color.RED);
				relayLabel.setOpaque(true);
			} else {
				relayLabel.setForeground(Color.LIGHT_GRAY);
			}
			relayPeriodLabel.setForeground(Color.LIGHT_GRAY);
		}
	}

	/**
	 * Label for one program step. Shows its progress as a bar in inverted colors,
	 * turns green when the step is done and red when the step or an earlier one failed.
	 */
	private class ProgressLabel extends JLabel {
		private int progress = 0;
		private boolean done = false;
		private Rectangle bounds = new Rectangle();
		/**
		 * Cached renderings for the completed and remaining parts. They are rebuilt only when the
		 * size in device pixels changes.
		 */
		private BufferedImage completedBuffer, remainingBuffer;
		
		private ProgressLabel(String text) {
			super(text, SwingConstants.CENTER);
			setFont(PROGRESS_FONT);
			setForeground(Color.GRAY);
			setBackground(Color.BLACK);
		}

		private int progressToX(int progress) {
			// Multiplies before dividing so small values survive the integer division. For
			// example, with width 80, progress 25 gives 20; negative progress clamps to 0.
			return Math.max(progress * bounds.width / 100, 0);
		}

		private void previousStepFailed() {
			setForeground(Color.RED);
		}

		/**
		 * A negative value turns the label white on red even when it is done. Otherwise a done
		 * label is left alone and a repeated non-zero value is skipped. A repeated 0 still passes,
		 * so the text turns yellow when a step begins.
		 */
		private void setProgress(int progress) {
			int oldProgress = this.progress;
			this.progress = progress;
			if (progress < 0) {
				setForeground(Color.WHITE);
				setBackground(Color.RED);
				setOpaque(true);
				repaint();
				return;
			}
			if (done || (progress == oldProgress && progress != 0)) {
				return;
			}
			if (!getForeground().equals(LedPanel.Tone.YELLOW.active)) {
				setForeground(LedPanel.Tone.YELLOW.active);
			}
			getBounds(bounds);
			// Only the strip between the old and new bar ends is repainted. For example, with
			// width 80, going from 25 to 50 repaints x 20 through 40.
			int dx0 = progressToX(oldProgress);
			int dx1 = progressToX(progress);
			if (dx0 != dx1) {
				repaint(Math.min(dx0, dx1), 0, Math.abs(dx1-dx0), bounds.height);
			}
		}

		private void setDone() {
			done = true;
			setForeground(Color.BLACK);
			setBackground(Color.GREEN);
			setOpaque(true);
			repaint();
		}

		/**
		 * While a step is in progress, the label is drawn from two images split at the progress
		 * position by clipping. The completed image goes left of that position and the remaining
		 * image goes right of it.
		 */
		@Override
		public void paintComponent(Graphics g) {
			getBounds(bounds);
			
			if (progress > 0 && !done) {
				// On pixel-doubled displays the buffers are twice the size and drawImage scales
				// them back, keeping the text sharp.
				final int width = GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED ? 2 * bounds.width : bounds.width;
				final int height = GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED ? 2 * bounds.height : bounds.height;
				if (completedBuffer == null || completedBuffer.getWidth() != width || completedBuffer.getHeight() != height) {
					completedBuffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
					remainingBuffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
					
					Graphics2D g2buffer = completedBuffer.createGraphics();
					if (GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED) {
						g2buffer.scale(2.0, 2.0);
					}
					g2buffer.setColor(LedPanel.Tone.YELLOW.active);
					g2buffer.fillRect(0, 0, bounds.width, bounds.height);
					// XOR clears pixels where the yellow fill and the glyphs are both opaque. The
					// text becomes holes that drawImage fills with the background colour, giving
					// inverted text.
					g2buffer.setComposite(AlphaComposite.getInstance(AlphaComposite.XOR));
					g2buffer.setFont(PROGRESS_FONT);
					super.paintComponent(g2buffer);
					g2buffer.dispose();
					
					g2buffer = remainingBuffer.createGraphics();
					if (GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED) {
						g2buffer.scale(2.0, 2.0);
					}
					g2buffer.setFont(PROGRESS_FONT);
					super.paintComponent(g2buffer);
					g2buffer.dispose();
				}
				
				int x = progressToX(progress);
				g.setClip(0, 0, x, bounds.height);
				g.drawImage(completedBuffer, 0, 0, bounds.width, bounds.height, getBackground(), null);
				g.setClip(x, 0, bounds.width - x, bounds.height);
				g.drawImage(remainingBuffer, 0, 0, bounds.width, bounds.height, getBackground(), null);
			} else {
				// Labels at zero progress, failed or done paint as a plain JLabel.
				super.paintComponent(g);
			}
		}
	}
}

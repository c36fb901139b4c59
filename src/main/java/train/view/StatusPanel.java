/*
 * A sidebar stacks a rate slider above one row per route using SpringLayout, and each row stays
 * hidden at zero size until routeLoaded hands it a ViewRoute. A row shows the owning thread's
 * name, a route-colored icon and a load bar fed by a listener registered on the route. updateEntry
 * starts a joiner thread that marks the row terminated once a non-main thread ends, and
 * indicateThreadFailed marks the rows of a failed thread. Holding Shift over a row switches it to
 * an interrupt look, and a Shift-click interrupts its thread. currentlyHoveredRoute exposes that
 * row's route, and Shift changes while the pointer rests on a row arrive only through the key
 * methods, so the panel must receive key events.
 */
package train.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import train.model.autogen.RouteData;

import util.ThreadUtil;
import util.ui.ColorUtil;
import util.ui.RateSlider;

/**
 * Contains "buttons" representing the currently active routes / threads.
 */
class StatusPanel extends JPanel implements KeyListener {
	private static final Color LU_GREEN = new Color(173, 202, 184);
	/**
	 * Blend of LU_GREEN and white with weight 0.5; the load bar background uses weight 0.8 on the
	 * same pair.
	 */
	private static final Color UI_ACCENT_COLOR = ColorUtil.interpolateColor(0.5, LU_GREEN, Color.WHITE);
	private static final Color LOAD_BAR_BACKGROUND = ColorUtil.interpolateColor(0.8, LU_GREEN, Color.WHITE);
	private static final Color LOAD_BAR_FOREGROUND = new Color(180, 30, 0);
	
	private static final double ROUTE_ICON_SCALE = 0.75;
	
	private static final int SIDEBAR_WIDTH = 125;
	private static final int RATESLIDER_HEIGHT = 180;
	
	private static final int LOAD_BAR_PADDING = 1;

	/**
	 * Rounded up so the icon, drawn at 0.75 scale, is never clipped; a TOTAL_SIZE of 20, for
	 * example, gives a height of 15 and an indent of 5.
	 */
	private static final int ROUTE_ICON_DRAW_HEIGHT = (int) Math.ceil(ROUTE_ICON_SCALE * ViewSegment.TOTAL_SIZE);
	private static final int ROUTE_ICON_INDENT = ROUTE_ICON_DRAW_HEIGHT / 3;
	
	private static final Font LABEL_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	private static final Font STATUS_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 10);
	private static final Stroke LABEL_CROSSOUT_STROKE = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);

	private static final Dimension RATESLIDER_SIZE = new Dimension(SIDEBAR_WIDTH, RATESLIDER_HEIGHT);
	/**
	 * The slider may shrink or grow by 50 pixels from its preferred 180, so its height ranges from
	 * 130 to 230.
	 */
	private static final Dimension RATESLIDER_MIN_SIZE = new Dimension(SIDEBAR_WIDTH, RATESLIDER_HEIGHT - 50);
	private static final Dimension RATESLIDER_MAX_SIZE = new Dimension(SIDEBAR_WIDTH, RATESLIDER_HEIGHT + 50);
	
	/**
	 * Indexed like RouteData.ROUTES, and routeLoaded and updateEntry use the same index.
	 */
	private final Label[] routeLabels = new Label[RouteData.ROUTES.length];
	private final Thread mainThread;
	/**
	 * Set and cleared by each row's mouse listener; shiftPressed holds the Shift state from the
	 * latest mouse or key event on the hovered row.
	 */
	private Label currentHoveringLabel = null;
	private boolean shiftPressed = false;

	private static final Dimension LABEL_PREFERRED_SIZE = new Dimension(SIDEBAR_WIDTH, 25);
	/**
	 * Width is unbounded so a row can fill the sidebar, and height is capped at twice the
	 * preferred 25, which is 50.
	 */
	private static final Dimension LABEL_MAX_SIZE = new Dimension(Integer.MAX_VALUE, 2 * LABEL_PREFERRED_SIZE.height);
	private static final Dimension LABEL_MIN_SIZE = new Dimension(20, 10);
	/**
	 * Used for rows whose route is not loaded yet, so they take no space in the layout.
	 */
	private static final Dimension ZERO_SIZE = new Dimension(0, 0);

	/**
	 * Speed over quality, because load bars are plain rectangles.
	 */
	private static final Map<?, ?> RENDERING_HINTS = Map.of(
			RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF,
			RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

	public StatusPanel(Thread mainThread, RateSlider slider) {
		this.mainThread = mainThread;

		SpringLayout layout = new SpringLayout();
		setLayout(layout);
		
		slider.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(UI_ACCENT_COLOR, 1, true), BorderFactory.createEmptyBorder(24, 0, 24, 0)));
		
		slider.setPreferredSize(RATESLIDER_SIZE);
		slider.setMinimumSize(RATESLIDER_MIN_SIZE);
		slider.setMaximumSize(RATESLIDER_MAX_SIZE);
		add(slider);
		
		// The slider is pinned to the top-left corner, and the panel's east edge follows the
		// slider's, so the panel is as wide as the slider (125).
		layout.putConstraint(SpringLayout.WEST, slider, 0, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.EAST, this, 0, SpringLayout.EAST, slider);
		layout.putConstraint(SpringLayout.NORTH, slider, 0, SpringLayout.NORTH, this);
		
		JComponent previous = slider;
		
		for (int i = 0; i < RouteData.ROUTES.length; i++) {
			final Label label = (routeLabels[i] = new Label(RouteData.ROUTES[i].color()));
			
			add(label);
			if (i == 0) {
				// Only the first row gets a stretchable gap below the slider (minimum 0, preferred
				// 25, very large maximum), so spare height can go between the slider and the rows.
				layout.putConstraint(SpringLayout.NORTH, label, Spring.constant(0, 25, Integer.MAX_VALUE / 2), SpringLayout.SOUTH, previous);
			} else
				layout.putConstraint(SpringLayout.NORTH, label, 0, SpringLayout.SOUTH, previous);
			
			previous = label;
		}
		
		// Tying the panel's bottom to the last row makes its height the sum of the slider, the gap
		// and all row heights.
		layout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.SOUTH, previous);
	}
	
	/**
	 * @return True if the given thread is the main application thread.
	 */
	public boolean isMainThread(Thread t) {
		// A thread counts as main if it is the stored thread, is named "main" or has id 1.
		return ((t == mainThread) || t.getName().equals("main") || (t.getId() == 1));
	}
	
	/**
	 * Associates the given route with the label number <code>index</code>.
	 * @param index Label number.
	 * @param route Route that was loaded.
	 */
	public void routeLoaded(int index, ViewRoute route) {
		// The index must be a valid route index, or the array access throws.
		routeLabels[index].makeVisible(route);
	}
	
	/**
	 * Stores the thread name as the row text. For non-main threads, a helper thread blocks in join
	 * and then marks the row TERMINATED, so the main thread's row never reaches that state this
	 * way.
	 */
	public void updateEntry(int index, Thread t) {
		routeLabels[index].contents.setText(t.getName());

		if (!isMainThread(t)) {
			ThreadUtil.startThreadExpectingNoInterruption(() -> {
				t.join();
				// The joiner runs off the event thread, so the Swing update is queued. setState
				// ignores it if the row is already in ERROR.
				SwingUtilities.invokeLater(() -> routeLabels[index].setState(LabelState.TERMINATED));
			}, "joiner-" + t.getName());
		}
	}
	
	public void indicateThreadFailed(Thread t) {
		// Scans all child components and matches by owner-thread identity, so every row whose
		// route belongs to the failed thread is marked.
		for (Component c : getComponents())
			if (c instanceof Label l)
				if ((l.route != null) && (l.route.ownerThread() == t)) {
					l.setState(LabelState.ERROR);
					l.route.setFailed();
				}
	}
	
	/**
	 * @return Route whose thread is being hovered over, or <code>null</code> if
	 *         none.
	 */
	public ViewRoute currentlyHoveredRoute() {
		// A route is returned only while Shift is held over a row that is still running or
		// hovering; terminated and failed rows give null.
		if ((currentHoveringLabel != null) && shiftPressed) {
			return switch (currentHoveringLabel.state) {
				case RUNNING, HOVERING -> currentHoveringLabel.route;
				default -> null;
			};
		} else
			return null;
	}
	
	/**
	 * Lets pressing or releasing Shift change the hovered row's look without moving the mouse.
	 */
	@Override public void keyPressed(KeyEvent e) {
		if (currentHoveringLabel != null)
			currentHoveringLabel.updateHoverStatus(e);
	}

	@Override public void keyReleased(KeyEvent e) {
		if (currentHoveringLabel != null)
			currentHoveringLabel.updateHoverStatus(e);
	}

	@Override public void keyTyped(KeyEvent e) {
		// nothing
	}

	/**
	 * Draws a load meter of the amount of work done by the corresponding route's thread.
	 */
	private class LoadIndicator extends JPanel {
		/**
		 * barHeight is in device pixels. yScaleFactor is negative so the bar grows upward, and it
		 * starts at -1 until setLoad learns the real scale.
		 */
		private int barHeight = 0;
		private double yScaleFactor = -1;
		
		private LoadIndicator() {
			setBackground(LOAD_BAR_BACKGROUND);
			setForeground(LOAD_BAR_FOREGROUND);
			setOpaque(true);
		}
		
		/**
		 * Records a new load level to be displayed (if different from the most recent
		 * value set). Level must be between 0 and 1.
		 */
		private void setLoad(double level) {
			GraphicsConfiguration gc = getGraphicsConfiguration();
			int panelHeight = getHeight();
			
			// Does nothing until the panel is displayed and laid out, because there is no graphics
			// configuration or height before then.
			if ((gc != null) && (panelHeight > 0)) {
				AffineTransform transform = gc.getDefaultTransform();
				
				if (transform != null) {
					double scaleY = transform.getScaleY();
					// For example, level 0.5, scaleY 2 and height 25 give ceil(0.5·2·23) = 23
					// device pixels, which paints as 11.5 logical pixels, half of the 23-pixel
					// inner height. Repaint happens only when this value changes.
					int h = (int) Math.ceil(level * scaleY * (panelHeight - (2 * LOAD_BAR_PADDING)));
					
					if (h != barHeight) {
						barHeight = h;
						yScaleFactor = -1 / scaleY;
						repaint();
					}
				}
			}
		}
		
		@Override protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHints(RENDERING_HINTS);

			// draw load bar in correct direction
			AffineTransform oldTransform = g2.getTransform();
			
			// Puts the origin on the inner bottom edge. The negative scale flips y and divides by
			// the device scale, turning barHeight back into logical pixels.
			g2.translate(0, getHeight() - LOAD_BAR_PADDING);
			g2.scale(1, yScaleFactor);
			g2.fillRect(LOAD_BAR_PADDING, 0, getWidth() - (2 * LOAD_BAR_PADDING), barHeight);

			g2.setTransform(oldTransform);
		}
		
		/**
		 * Hides the bar once the row's thread has ended or failed.
		 */
		private void setState(LabelState s) {
			switch (s) {
				case ERROR, TERMINATED -> setVisible(false);
				default -> { /* nothing */ }
			}
		}
	}
	
	/**
	 * Background, text color and font applied to a row for each state.
	 */
	private enum LabelState {
		RUNNING(UI_ACCENT_COLOR, Color.BLACK, LABEL_FONT),
		HOVERING(LU_GREEN, Color.BLACK, STATUS_FONT),
		TERMINATED(new Color(220, 230, 240), Color.DARK_GRAY, STATUS_FONT),
		ERROR(Color.RED, Color.WHITE, LABEL_FONT);
		
		public final Color background, foreground;
		public final Font font;
		
		private LabelState(Color bg, Color fg, Font f) {
			background = bg;
			foreground = fg;
			font = f;
		}
	}
	
	private class Label extends JPanel {
		private ViewRoute route;
		private LabelState state = LabelState.RUNNING;
		/**
		 * Replaces the displayed text by state while keeping the thread name stored by setText, so
		 * the name reappears when the row returns to RUNNING or ERROR.
		 */
		private final JLabel contents = new JLabel("", SwingConstants.LEFT) {
			@Override public String getText() {
				return switch (state) {
				case HOVERING -> "INTERRUPT";
				case TERMINATED -> "TERMINATED";
				default -> super.getText();
				};
			}
		};
		private final LoadIndicator loadIndicator;
		
		public Label(Color iconColor) {
			super(new GridBagLayout());
			
			loadIndicator = new LoadIndicator();
			
			contents.setIcon(new Icon() {
				@Override public void paintIcon(Component c, Graphics g, int x, int y) {
					// Works on a copy so the translate and scale do not carry over into the rest
					// of the label's painting; the copy is disposed at the end.
					Graphics2D g2 = (Graphics2D) g.create();
					g2.translate(x + ROUTE_ICON_INDENT, y);
					g2.scale(ROUTE_ICON_SCALE, ROUTE_ICON_SCALE);
					
					// The icon turns gray once the thread has terminated.
					ViewSegment.renderActive(g2, (state == LabelState.TERMINATED) ? Color.LIGHT_GRAY : iconColor);

					if (state == LabelState.HOVERING) {
						g2.setStroke(LABEL_CROSSOUT_STROKE);
						g2.setColor(Color.DARK_GRAY);
						
						// Draws an X across the icon while hovering, matching the "INTERRUPT"
						// text.
						g2.drawLine(1, 1, ViewSegment.TOTAL_SIZE - 1, ViewSegment.TOTAL_SIZE - 1);
						g2.drawLine(1, ViewSegment.TOTAL_SIZE - 1, ViewSegment.TOTAL_SIZE - 1, 1);
					}
					
					g2.dispose();
				}

				@Override public int getIconWidth() {
					// The width includes the indent so the left offset applied in paintIcon has
					// room.
					return ROUTE_ICON_DRAW_HEIGHT + ROUTE_ICON_INDENT;
				}

				@Override public int getIconHeight() {
					return ROUTE_ICON_DRAW_HEIGHT;
				}
			});
			
			// branded to be inactive until route is loaded
			setPreferredSize(ZERO_SIZE);
			// Together with setVisible(false) below, an unloaded row is both invisible and
			// zero-sized; makeVisible undoes both.
			setMinimumSize(ZERO_SIZE);
			setMaximumSize(ZERO_SIZE);
			
			addMouseListener(new MouseInputAdapter() {
				// Only a Shift-click interrupts, and only when a route is loaded and has an owner
				// thread.
				@Override public void mouseClicked(MouseEvent e) {
					if (route != null) {
						Thread t = route.ownerThread();
						
						if (e.isShiftDown() && (t != null))
							t.interrupt();
					}
				}

				@Override public void mouseEntered(MouseEvent e) {
					// Entering a row records it as hovered and takes the Shift state from the
					// mouse event.
					currentHoveringLabel = Label.this;
					updateHoverStatus(e);
				}

				@Override public void mouseExited(MouseEvent e) {
					// Clears the hovered row only if no other row has already claimed it.
					if (currentHoveringLabel == Label.this)
						currentHoveringLabel = null;
					
					setHover(false);
				}
			});
			
			GridBagConstraints constraints = new GridBagConstraints();
			
			// The text takes all extra width in column 1, while the load bar in column 2 keeps its
			// own width, with 1-pixel top and bottom insets and the bar padding on the right.
			constraints.anchor = GridBagConstraints.LINE_START;
			constraints.fill = GridBagConstraints.BOTH;
			constraints.weighty = 1;
			constraints.weightx = 1;
			constraints.gridy = 1;
			constraints.gridx = 1;
			add(contents, constraints);
			
			constraints.weightx = 0;
			constraints.gridx++;
			constraints.insets = new Insets(1, 0, 1, LOAD_BAR_PADDING);
			add(loadIndicator, constraints);
			
			// borders to make each label distinguishable
			
			setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.WHITE));
			// Applies the RUNNING colors and font; the field already holds RUNNING, but this call
			// sets the visual properties.
			setState(LabelState.RUNNING);
			setOpaque(true);
			setVisible(false);
		}
		
		/**
		 * Makes this route button active.
		 * @param r Route to activate.
		 */
		public void makeVisible(ViewRoute r) {
			route = r;
			
			// Feeds the route's thread load into this row's load bar through the route's listener.
			r.addSwingListener(r::getThreadLoad, loadIndicator::setLoad);

			setPreferredSize(LABEL_PREFERRED_SIZE);
			setMinimumSize(LABEL_MIN_SIZE);
			setMaximumSize(LABEL_MAX_SIZE);
			
			setVisible(true);
		}

		/**
		 * Transitions to the specified state. No-op if already in the error state.
		 */
		public void setState(LabelState newState) {
			// ERROR is final: later transitions, including TERMINATED from the joiner, are
			// ignored.
			if (state != LabelState.ERROR) {
				state = newState;
				
				setBackground(newState.background);
				contents.setForeground(newState.foreground);
				contents.setFont(newState.font);
				loadIndicator.setState(newState);
			}
		}
		
		/**
		 * Updates the "hover" state if the current state is either "hover" or "running".
		 * Does nothing otherwise.
		 * @param hover Whether this route button is being hovered over.
		 */
		public void setHover(boolean hover) {
			// Only toggles between RUNNING and HOVERING; TERMINATED and ERROR are left alone.
			if ((state == LabelState.RUNNING) && hover)
				setState(LabelState.HOVERING);
			else if ((state == LabelState.HOVERING) && (!hover))
				setState(LabelState.RUNNING);
		}
		
		private void updateHoverStatus(InputEvent e) {
			// Writes the panel-wide Shift flag that currentlyHoveredRoute also reads.
			shiftPressed = e.isShiftDown();
			setHover(shiftPressed);
		}
	}
}

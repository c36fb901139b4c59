/*
 * Shows an optional Swing window of graphics measurements, controlled by a system property read
 * once at class load. When the property is unset nothing is shown; a negative or non-numeric value
 * gives a minimal mode with only a rate readout per timer; a positive value adds a histogram of
 * recent frame CPU times per timer and a per-thread CPU load panel. FrameTimer calls display from
 * its constructor, which builds the shared window on first use, adds one StatisticsPanel per timer
 * and returns a callback that toggles that panel's running state on the event dispatch thread.
 * Swing timers repaint all statistics panels every 50 ms and sample thread load every 200 ms.
 */
package util.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class FrameTimerView {

	private static final String GRAPHICS_INSTRUMENTATION_KEY = "se.lth.cs.instrument_graphics";

	private static final int GRAPHICS_INSTRUMENTATION_NONE = 0;
	private static final int GRAPHICS_INSTRUMENTATION_MINIMAL = -1;

	/**
	 * Unset yields 0 (no instrumentation), a value that is not an integer yields -1 (minimal), and
	 * anything else is used as parsed.
	 */
	private static final int getConfig() {
		String value = System.getProperty(GRAPHICS_INSTRUMENTATION_KEY);
		if (value == null) {
			return GRAPHICS_INSTRUMENTATION_NONE;
		}
		try {
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e) {
			return GRAPHICS_INSTRUMENTATION_MINIMAL;
		}
	}

	/**
	 * A positive value also appears in each panel title as the length of the displayed period in
	 * milliseconds.
	 */
	public static final int GRAPHICS_INSTRUMENTATION_PERIOD = getConfig();

	/**
	 * True for every value above -1, including the unset case.
	 */
	public static final boolean NEEDS_CPU_THREAD_TIME = GRAPHICS_INSTRUMENTATION_PERIOD > GRAPHICS_INSTRUMENTATION_MINIMAL;

	private static final int MAX_MILLIS = 18;
	private static final int BARS_PER_MILLIS = 10;
	private static final int BAR_WIDTH = 3;

	private static final int WINDOW_DEFAULT_WIDTH = 300;
	private static final int WINDOW_DEFAULT_HEIGHT = 500;

	private static final int FRAMETIMES_REFRESH_PERIOD = 50;
	private static final int LOAD_REFRESH_PERIOD = 200;

	/**
	 * The larger size fits the histogram: 18 ms of 10 bins at 3 px each take 540 px.
	 */
	static final Dimension PANEL_SIZE = GRAPHICS_INSTRUMENTATION_PERIOD > GRAPHICS_INSTRUMENTATION_MINIMAL
		? new Dimension(570, 300)
		: new Dimension(200, 100);

	/**
	 * Every panel created by display is kept here so the shared refresh timer can repaint it;
	 * entries are never removed.
	 */
	private static final List<StatisticsPanel> statisticsPanels = new ArrayList<>();

	/**
	 * Built by the first call to display and shared by all later timers; constraints carries the
	 * GridBag row counter between calls.
	 */
	private static Container grid;
	private static final GridBagConstraints constraints = new GridBagConstraints();

	/**
	 * Builds the window once. With full instrumentation the thread load panel takes grid row 1 and
	 * each statistics panel goes on a later row; in minimal mode panels flow left to right.
	 * Closing the window exits the JVM.
	 */
	private static JPanel createFrame() {
		JFrame frame = new JFrame("Graphics measurements");
		JPanel content = new JPanel(GRAPHICS_INSTRUMENTATION_PERIOD > GRAPHICS_INSTRUMENTATION_NONE ? new GridBagLayout() : new FlowLayout(FlowLayout.LEADING));
		frame.add(content, BorderLayout.CENTER);
		constraints.gridy = 1;
		constraints.gridx = 1;
		constraints.weighty = 1.0;
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridwidth = 1;
		if (GRAPHICS_INSTRUMENTATION_PERIOD > GRAPHICS_INSTRUMENTATION_NONE) {
			ThreadLoadPanel threadLoadPanel = new ThreadLoadPanel();
			JPanel threadLoadBox = new JPanel(new BorderLayout());
			threadLoadBox.add(threadLoadPanel);
			threadLoadBox.setBorder(BorderFactory.createTitledBorder("Thread load (100% = one core busy)"));
			content.add(threadLoadBox, constraints);
			// Swing timers fire on the event dispatch thread, so addSample and paintComponent do
			// not run concurrently on the load maps.
			new Timer(LOAD_REFRESH_PERIOD, e -> threadLoadPanel.addSample()).start();
			frame.setPreferredSize(new Dimension(WINDOW_DEFAULT_WIDTH, WINDOW_DEFAULT_HEIGHT));
		}
		new Timer(FRAMETIMES_REFRESH_PERIOD, e -> {
			for (StatisticsPanel panel : statisticsPanels) {
				panel.repaint();
			}
		}).start();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setLocation(0, 0);
		frame.setVisible(true);
		return content;
	}

	/**
	 * With instrumentation off, returns a callback that does nothing and builds no window.
	 * Otherwise the returned callback, called with true by FrameTimer.start and false by stop,
	 * defers its update to the event dispatch thread.
	 */
	static java.util.function.Consumer<Boolean> display(String name, FrameTimer timer) {
		if (GRAPHICS_INSTRUMENTATION_PERIOD == GRAPHICS_INSTRUMENTATION_NONE) {
			return b -> {};
		}
		if (grid == null) {
			grid = createFrame();
		}
		StatisticsPanel panel = new StatisticsPanel(timer);
		statisticsPanels.add(panel);
		JPanel p = new JPanel(new BorderLayout());
		if (GRAPHICS_INSTRUMENTATION_PERIOD > GRAPHICS_INSTRUMENTATION_MINIMAL) {
			constraints.gridwidth = 1;
			constraints.weighty = 1;
			constraints.weightx = 1;
			constraints.anchor = GridBagConstraints.CENTER;
			constraints.ipady = 0;
			// Moves down one row so each timer's panel sits below the previous one.
			constraints.gridy++;
			// The period is shown in seconds when it is a whole number of them: 2000 gives "last
			// 2s", 1500 gives "last 1500ms".
			p.setBorder(
				BorderFactory.createTitledBorder(
					(name == null ? "" : name + ": ") +
					"last " + (
						GRAPHICS_INSTRUMENTATION_PERIOD % 1000 == 0
							? GRAPHICS_INSTRUMENTATION_PERIOD / 1000 + "s"
							: GRAPHICS_INSTRUMENTATION_PERIOD + "ms"
					) + " (black=median, red=top 5%)"
				)
			);
			p.add(panel, BorderLayout.CENTER);
			grid.add(p, constraints);
		}
		else {
			if (name != null) {
				p.setBorder(BorderFactory.createTitledBorder(name));
			}
			p.add(panel, BorderLayout.CENTER);
			grid.add(p);
			// FlowLayout needs the window re-packed so it grows to fit the new panel.
			SwingUtilities.getWindowAncestor(grid).pack();
		}
		return b -> {
			SwingUtilities.invokeLater(() -> {
				panel.isRunning = b;
				panel.button.setEnabled(b);
				panel.repaint();
			});
		};
	}

	private static final Color DISTRIBUTION_COLOR = new Color(0.9f, 0.9f, 0.9f);

	private static final Font fpsFont = new Font(Font.SANS_SERIF, Font.PLAIN, 20);

	/**
	 * Paints in fixed PANEL_SIZE coordinates scaled to the actual size, and uses no layout manager
	 * so the drop-frames button is placed by hand on every resize.
	 */
	static class StatisticsPanel extends JPanel {

		private static final int SCALE_DISPLAY_HEIGHT = 16;

		private static final String IDLE_LABEL = "NOT RUNNING";

		private final List<FrameTimer.Sample> samples = new LinkedList<>();

		final AbstractButton button;
		private final FrameTimer timer;

		double xscale = 1;
		double yscale = 1;

		private boolean isRunning;

		StatisticsPanel(FrameTimer timer) {
			super(null);
			this.setPreferredSize(PANEL_SIZE);
			setBackground(Color.WHITE);
			setOpaque(true);
			this.timer = timer;
			this.button = new JButton("drop frames");
			// The button forces one automatic rate decrease and is enabled only while the timer
			// runs.
			button.addActionListener(e -> timer.simulateFramesDropped());
			button.setEnabled(false);
			add(button);
			this.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					// Maps the logical PANEL_SIZE drawing onto the current size; at 1140 px wide,
					// xscale is 2.
					xscale = (double)getWidth() / PANEL_SIZE.width;
					yscale = (double)getHeight() / PANEL_SIZE.height;
					if (button != null) {
						button.setBounds(getWidth() - 160, 50, 140, 30);
					}
					repaint();
				}
			});
		}

		@Override
		public void paintComponent(Graphics g) {
			long now = System.currentTimeMillis();
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D)g;
			AffineTransform saved = g2.getTransform();
			g2.scale(xscale, yscale);
			samples.removeIf(sample -> sample.t < now - GRAPHICS_INSTRUMENTATION_PERIOD);
			if (timer != null) {
				if (GRAPHICS_INSTRUMENTATION_PERIOD > GRAPHICS_INSTRUMENTATION_NONE && isRunning) {
					// Each repaint rebuilds the histogram from the timer's sample window: 180 bins
					// of 0.1 ms, the last one also holding every longer frame.
					FrameTimer.Statistics statistics = timer.collectFrameStatistics(MAX_MILLIS, BARS_PER_MILLIS);
					g2.setColor(Color.LIGHT_GRAY);
					for (int i = 1; i <= MAX_MILLIS; i++) {
						// A guide at each whole millisecond, which is 10 bins of 3 px, so every 30
						// px.
						g2.drawLine(i * BAR_WIDTH * BARS_PER_MILLIS, 0, i * BAR_WIDTH * BARS_PER_MILLIS, PANEL_SIZE.height - SCALE_DISPLAY_HEIGHT - 1);
					}
					if (statistics.max > 0) {
						for (int i = 0; i < statistics.counts.length; i++) {
							// Heights are scaled so the fullest bin reaches the top of the area
							// above the scale labels.
							int h = (int)Math.round(statistics.counts[i] * (PANEL_SIZE.height - SCALE_DISPLAY_HEIGHT) / (double)statistics.max);
							// The median bin is black and bins from the 95th percentile up are
							// red, except when both percentiles fall in the same bin, where the
							// tail stays gray.
							if (i == statistics.median) {
								g2.setColor(Color.BLACK);
							}
							else if (i >= statistics.percentile95) {
								if (statistics.percentile95 == statistics.median) {
									g2.setColor(DISTRIBUTION_COLOR);
								}
								else {
									g2.setColor(Color.RED);
								}
							}
							else {
								g2.setColor(DISTRIBUTION_COLOR);
							}
							g2.fillRect(BAR_WIDTH * i, PANEL_SIZE.height - SCALE_DISPLAY_HEIGHT - h, BAR_WIDTH - 1, h);
						}
					}
					g2.setColor(Color.BLACK);
					FontMetrics fm = g.getFontMetrics();
					for (int i = 1; i <= MAX_MILLIS; i++) {
						String t = Integer.toString(i);
						g2.drawString(t, i * BAR_WIDTH * BARS_PER_MILLIS - fm.stringWidth(t) / 2, SwingAccess.verticallyAlignedStringY(PANEL_SIZE.height - SCALE_DISPLAY_HEIGHT / 2, fm));
					}
				}
				g2.setFont(fpsFont);
				FontMetrics fm = g.getFontMetrics();
				if (!isRunning) {
					g2.drawString(IDLE_LABEL, PANEL_SIZE.width - fm.stringWidth(IDLE_LABEL) - 20, fm.getHeight());
				}
				else {
					// A measured rate of -1, meaning fewer than two samples, leaves the readout
					// blank.
					int measuredRate = timer.getMeasuredRate();
					if (measuredRate >= 0) {
						int selectedRate = timer.getSelectedRate();
						FrameTimer.Quality quality = timer.currentQuality();
						String desc = String.format(Locale.US, "%d / %d fps [%s]", measuredRate, selectedRate, quality);
						g2.drawString(desc, PANEL_SIZE.width - fm.stringWidth(desc) - 20, fm.getHeight());
					}
				}
			}
			// Restores the transform saved before scaling.
			g2.setTransform(saved);
		}

	}

	/**
	 * Shows the busiest threads as horizontal bars whose width is CPU time relative to one core,
	 * from per-thread CPU time differences taken by addSample.
	 */
	static class ThreadLoadPanel extends JPanel {

		private static final int NBR_THREADS = 5;
		private static final int LABEL_HEIGHT = 30;

		/**
		 * (300 - 30) / 5 = 54 px per thread row, leaving the bottom 30 px for percentage labels.
		 */
		private static final int THREAD_DY = (PANEL_SIZE.height - LABEL_HEIGHT) / NBR_THREADS;

		private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 20);

		double xscale = 1;
		double yscale = 1;

		private long timeOfLastSample = -1;

		private final Map<Long, Long> lastSample = new HashMap<>();
		private final Map<Long, Double> loads = new HashMap<>();
		private final Set<Map.Entry<Long, Double>> entrySet = loads.entrySet();

		private static final ThreadMXBean bean = ManagementFactory.getThreadMXBean();

		@SuppressWarnings("serial")
		public ThreadLoadPanel() {
			this.setPreferredSize(PANEL_SIZE);
			setBackground(Color.WHITE);
			setOpaque(true);
			this.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					xscale = (double)getWidth() / PANEL_SIZE.width;
					yscale = (double)getHeight() / PANEL_SIZE.height;
					repaint();
				}
			});
		}

		/**
		 * The first call only records the time; later calls turn each thread's CPU time increase
		 * into a load. A thread first seen in a call gets a load only from the next call.
		 */
		public void addSample() {
			long now = System.currentTimeMillis();
			if (timeOfLastSample >= 0) {
				long dt = now - timeOfLastSample;
				for (long tid : bean.getAllThreadIds()) {
					long cpu = bean.getThreadCpuTime(tid);
					Long last = lastSample.get(tid);
					if (last != null) {
						long delta = cpu - last;
						// CPU nanoseconds per wall-clock millisecond, scaled to a fraction of one core
						double fraction = delta * 1e-6 / dt;
						// For example, 100 ms of CPU over a 200 ms interval gives 1e8 * 1e-6 / 200
						// = 0.5.
						loads.put(tid, fraction);
					}
					lastSample.put(tid, cpu);
				}
				repaint();
			}
			timeOfLastSample = now;
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);
			Graphics2D g = (Graphics2D)graphics;
			g.scale(xscale, yscale);
			g.setFont(FONT);
			FontMetrics fm = g.getFontMetrics();
			float dy0 = SwingAccess.verticallyAlignedStringY(THREAD_DY / 2, fm);
			// Keeps at most five threads, heaviest first, that used more than 1% of a core.
			List<Map.Entry<Long, Double>> result = entrySet.stream()
				.sorted((a, b) -> Double.compare(b.getValue(), a.getValue()))
				.filter(e -> e.getValue() > 0.01)
				.limit(NBR_THREADS)
				.collect(Collectors.toList());
			for (int i = 0; i < result.size(); i++) {
				ThreadInfo info = bean.getThreadInfo(result.get(i).getKey());
				// A thread that has ended since its last sample yields no info and leaves its row
				// blank.
				if (info != null) {
					int percent = (int)Math.round(100 * result.get(i).getValue());
					g.setColor(Color.LIGHT_GRAY);
					// Bar width is proportional to load and reaches full width at 100%; loads
					// above one core extend past the panel.
					g.fillRect(0, i * THREAD_DY, percent * PANEL_SIZE.width / 100, THREAD_DY);
					g.setColor(Color.BLACK);
					g.drawString(info.getThreadName(), 0, i * THREAD_DY + dy0);
				}
			}
			// Guides with labels at every 10% from 10 to 90.
			for (int percent = 10; percent <= 90; percent += 10) {
				int x = percent * PANEL_SIZE.width / 100;
				g.setColor(Color.LIGHT_GRAY);
				g.drawLine(x, 0, x, PANEL_SIZE.height - LABEL_HEIGHT);
				String label = String.format("%d%%", percent);
				float dy = SwingAccess.verticallyAlignedStringY(LABEL_HEIGHT / 2, fm);
				int w = fm.stringWidth(label);
				g.setColor(Color.BLACK);
				g.drawString(label, x - w / 2f, PANEL_SIZE.height - LABEL_HEIGHT + dy);
			}
		}

	}

}

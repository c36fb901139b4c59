/*
 * Runs a caller-supplied action on a dedicated maximum-priority thread at a target frame rate, and
 * measures the CPU time of each frame that callers bracket with beginFrame and endFrame. endFrame
 * keeps about one second of samples, from which the measured rate and the Statistics histogram are
 * derived, and it steps the rate down when the measured rate stays too low for several seconds in
 * a row. Every rate change goes through setRate, which recomputes the sleep period, notifies
 * state-change listeners and interrupts the timer thread so it picks up the new period. Shared
 * state is guarded by the instance monitor, which the timer thread also takes to read the period
 * and the stop flag.
 */
package util.ui;

import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import util.Logging;
import util.Observable;
import util.ThreadUtil;

public class FrameTimer extends Observable {

	public static interface Probe {

		public void on();
		public void off();

	}

	public static enum Quality {
		FULL, HALF, MINIMUM
	}

	/**
	 * Recorded with each rate change; resetStatistics only undoes decreases of the automatic kind,
	 * and currentQuality reports FULL for any rate set by the user.
	 */
	private static enum CauseForChange {
		RATE_SET_BY_USER,
		RATE_DECREASED_FROM_DROPPED_FRAMES
	}

	static final int DEFAULT_FRAME_RATE = 60;

	private final Runnable action;

	private final int originalRate;

	private int rate;
	private CauseForChange cause;
	private long period;

	/**
	 * Works out to 15 fps; MINIMUM_FRAME_RATE below is 15 * 2 / 3 = 10 fps.
	 */
	private static final int LOWER_FRAME_RATE = DEFAULT_FRAME_RATE / 4;
	private static final int MINIMUM_FRAME_RATE = LOWER_FRAME_RATE * 2 / 3;

	private final Thread thread = new Thread(this::timerThread);

	/**
	 * CPU time read by beginFrame; endFrame subtracts it from a second reading and scales the
	 * difference by 1e-9 to get seconds.
	 */
	private long t0;

	static class Sample {

		public final long t = System.currentTimeMillis();
		public final double duration;

		/**
		 * Shared by all samples, so the warning is logged at most once per run, while every
		 * negative duration is still clamped to zero.
		 */
		private static boolean warned = false;

		public Sample(double duration) {
			if (duration < 0) {
				if (!warned) {
					Logging.log("strange duration detected: %.8f ms", duration);
					warned = true;
				}
				duration = 0;
			}
			this.duration = duration;
		}

		@Override
		public String toString() {
			return String.format(Locale.US, "(%.2f: %.2f)", t * 1e3, duration * 1e3);
		}
	}

	/**
	 * Only samples stamped within SAMPLING_PERIOD ms of the newest one are kept, so this holds
	 * about one second of frames.
	 */
	private final Deque<Sample> samples = new LinkedList<>();
	private static final int SAMPLING_PERIOD = 1000;
	private static final int GRACE_PERIOD = 4000;
	private static final double MAX_FRAME_LOSS_FRACTION = 0.2;
	private static final int MAX_OVERRUNS = 3;
	/**
	 * Wall-clock milliseconds; -1 means no sample since construction or since the last
	 * resetStatistics.
	 */
	private long firstSample = -1;
	private long lastOverrun = -1;
	private int nbrOverruns = 0;

	private boolean logPeriodicStatistics = false;
	private static final int LOG_REPORT_PERIOD = 1000;
	private long lastLogReport = -1;
	private double logSum = 0;
	private int nbrLogSamples = 0;

	private boolean stopped = false;

	private final Consumer<Boolean> displayHandler;

	public FrameTimer(String name, Runnable action) {
		// Starts at 15 fps when a lowered frame rate is requested in GraphicsSettings, otherwise
		// at 60.
		this(name, GraphicsSettings.LOWERED_FRAME_RATE_REQUESTED ? LOWER_FRAME_RATE : DEFAULT_FRAME_RATE, action);
	}

	public FrameTimer(String name, int originalRate, Runnable action) {
		this.action = action;
		this.originalRate = originalRate;
		setRate(originalRate, CauseForChange.RATE_SET_BY_USER);
		this.displayHandler = FrameTimerView.display(name, this);
	}

	/**
	 * Only ever lowers the rate; an equal or higher value, or a call after stop, is ignored.
	 * Marking the change as user-set means resetStatistics will not undo it.
	 */
	public synchronized void dropRate(int newRate) {
		if (newRate < rate && !stopped) {
			setRate(newRate, CauseForChange.RATE_SET_BY_USER);
		}
	}

	public void start() {
		thread.start();
		displayHandler.accept(true);
		Logging.log("starting frame timer");
	}

	/**
	 * The flag makes the timer loop exit at its next check, and the interrupt cuts short any sleep
	 * in progress.
	 */
	public synchronized void stop() {
		stopped = true;
		thread.interrupt();
		displayHandler.accept(false);
		Logging.log("stopping frame timer");
	}

	public synchronized void enableLoggingOfPeriodicStatistics() {
		logPeriodicStatistics = true;
	}

	public synchronized void beginFrame() {
		t0 = ThreadUtil.getCurrentThreadCpuTime();
	}

	public synchronized void endFrame() {
		if (stopped) {
			return;
		}
		long t = System.currentTimeMillis();
		if (firstSample < 0) {
			firstSample = t;
		}
		if (lastLogReport < 0) {
			lastLogReport = t;
		}
		long t1 = ThreadUtil.getCurrentThreadCpuTime();
		Sample sample = new Sample((t1 - t0) * 1e-9);
		samples.add(sample);
		// With a new sample at t=5000, anything stamped before 4000 is dropped.
		samples.removeIf(s -> s.t < sample.t - SAMPLING_PERIOD);
		int measuredRate = getMeasuredRate();
		// Decreases are considered only once GRACE_PERIOD plus a full SAMPLING_PERIOD have passed
		// since the first sample, and only while the measured rate is below 80% of the selected
		// one, e.g. under 48 fps at 60.
		if (t >= firstSample + GRACE_PERIOD + SAMPLING_PERIOD && measuredRate >= 0 && measuredRate < rate * (1 - MAX_FRAME_LOSS_FRACTION)) {
			// an overrun counts towards a rate decrease only if it follows the previous one within one to two sampling periods
			if (lastOverrun < 0 || (lastOverrun > 0 && t >= lastOverrun + SAMPLING_PERIOD * 2)) {
				// A first overrun, or one at least two sampling periods after the previous, starts
				// a new count; overruns less than one sampling period after the previous match
				// neither branch and are ignored.
				Logging.log("overrun detected (%d fps)", measuredRate);
				nbrOverruns = 1;
				lastOverrun = t;
			}
			else if (t >= lastOverrun + SAMPLING_PERIOD && t < lastOverrun + SAMPLING_PERIOD * 2) {
				Logging.log("overrun detected (%d fps, dt=%d)", measuredRate, t - lastOverrun);
				nbrOverruns++;
				lastOverrun = t;
				// Three overruns about a second apart lower the rate one step; the count restarts
				// at zero while lastOverrun is kept, so the next decrease needs three further
				// in-window overruns.
				if (nbrOverruns >= MAX_OVERRUNS) {
					Logging.log("low frame rate detected (%d fps) -- decreasing rate", measuredRate);
					decreaseRateDueToDroppedFrames();
					nbrOverruns = 0;
				}
			}
		}
		if (logPeriodicStatistics) {
			// Accumulates per-frame CPU time independently of the sample window and logs the mean
			// about once per LOG_REPORT_PERIOD ms before starting a new sum.
			logSum += (t1 - t0) * 1e-9;
			nbrLogSamples++;
			if (lastLogReport + LOG_REPORT_PERIOD < t) {
				lastLogReport = t;
				Logging.log("average frame time: %.2f ms", 1e3 * (logSum / nbrLogSamples));
				logSum = 0;
				nbrLogSamples = 0;
			}
		}
	}

	/**
	 * A histogram of the current sample window, built while holding the timer's monitor so
	 * endFrame cannot change the samples during counting.
	 */
	public class Statistics {

		public final int[] counts;

		public final int median;
		public final int percentile95;
		public final int max;

		private Statistics(int msRange, int binsPerMs) {
			synchronized (FrameTimer.this) {
				counts = new int[msRange * binsPerMs];
				int max = 0;
				for (Sample sample : samples) {
					// The bin is the duration in units of 1/binsPerMs ms, clamped to the last bin:
					// 4.2 ms with 10 bins per ms lands in bin 42.
					int x = (int)Math.min(counts.length - 1, sample.duration * binsPerMs * 1e3);
					counts[x]++;
					if (counts[x] > max) {
						max = counts[x];
					}
				}
				this.median = percentile(0.5);
				this.percentile95 = percentile(0.95);
				this.max = max;
			}
		}

		/**
		 * Returns the first bin whose cumulative count exceeds q times the sample count; with 10
		 * samples and q = 0.5 that is the bin of the sixth-shortest sample. With no samples it
		 * returns counts.length.
		 */
		private int percentile(double q) {
			double y = samples.size() * q;
			int prev = 0;
			for (int i = 0; i < counts.length; i++) {
				if (prev + counts[i] > y) {
					return i;
				}
				prev += counts[i];
			}
			return counts.length;
		}

	}

	public Statistics collectFrameStatistics(int maxMillis, int barsPerMillis) {
		return new Statistics(maxMillis, barsPerMillis);
	}

	public synchronized int getSelectedRate() {
		return rate;
	}

	public synchronized int getMeasuredRate() {
		if (samples.size() < 2) {
			return -1;
		}
		else {
			// Divides the span from oldest to newest sample by the number of intervals: 31 samples
			// over 500 ms give 16.67 ms per frame, rounded to 60 fps.
			return (int)Math.round(1e3 / ((double)(samples.peekLast().t - samples.peekFirst().t) / (samples.size() - 1)));
		}
	}

	/**
	 * With restore set, only an automatic decrease is undone, back to the constructor's rate.
	 * Clearing firstSample restarts the grace period; the overrun count and time are left as they
	 * are.
	 */
	public synchronized void resetStatistics(boolean restore) {
		if (restore) {
			if (rate < originalRate && cause == CauseForChange.RATE_DECREASED_FROM_DROPPED_FRAMES) {
				setRate(originalRate, CauseForChange.RATE_SET_BY_USER);
			}
		}
		firstSample = -1;
		samples.clear();
	}

	public synchronized Quality currentQuality() {
		// Rates above 30 fps, or any rate set by the user, count as FULL; automatic steps to 30 or
		// 15 give HALF, and 10 gives MINIMUM.
		if (rate > DEFAULT_FRAME_RATE / 2 || cause == CauseForChange.RATE_SET_BY_USER) {
			return Quality.FULL;
		}
		else if (rate > MINIMUM_FRAME_RATE) {
			return Quality.HALF;
		}
		else {
			return Quality.MINIMUM;
		}
	}

	public synchronized void simulateFramesDropped() {
		Logging.log("simulating frame loss");
		decreaseRateDueToDroppedFrames();
	}

	/**
	 * 60, 45, 30, 15 and 10 fps, in the order automatic decreases step through them.
	 */
	private static final List<Integer> RATES = Arrays.asList(DEFAULT_FRAME_RATE, DEFAULT_FRAME_RATE * 3 / 4, DEFAULT_FRAME_RATE / 2, LOWER_FRAME_RATE, MINIMUM_FRAME_RATE);

	/**
	 * Returns the entry after the current rate; at the last entry, or for a user-set rate not in
	 * the list such as 20, it falls to the minimum of 10.
	 */
	private int lowerRate() {
		int i = RATES.indexOf(rate);
		if (i >= 0 && i < RATES.size() - 1) {
			return RATES.get(i + 1);
		}
		else {
			return MINIMUM_FRAME_RATE;
		}
	}

	/**
	 * The rate must be positive because the period in nanoseconds divides by it; 60 fps gives
	 * 16666666 ns. The interrupt makes the timer thread abandon its current sleep and carry on
	 * under the new period.
	 */
	private void setRate(int rate, CauseForChange cause) {
		Logging.log("setting rate to %d fps", rate);
		synchronized (this) {
			this.rate = rate;
			this.cause = cause;
			this.period = 1000000000 / rate;
		}
		runStateChangeListeners();
		thread.interrupt();
	}

	private void decreaseRateDueToDroppedFrames() {
		if (!stopped) {
			setRate(lowerRate(), CauseForChange.RATE_DECREASED_FROM_DROPPED_FRAMES);
		}
	}

	private void timerThread() {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		// Deadlines advance by whole periods from this starting point, so time spent in action
		// does not shift later frames.
		long next = System.nanoTime();
		while (true) {
			long p;
			synchronized (this) {
				if (stopped) {
					break;
				}
				next += period;
			}
			// When the loop has fallen behind, each pass adds one period without sleeping or
			// running the action until a deadline lies in the future again.
			p = next - System.nanoTime();
			// frames whose deadline has already passed are skipped
			if (p > 0) {
				try {
					// Splits the remaining nanoseconds into the milliseconds and nanoseconds that
					// Thread.sleep takes.
					Thread.sleep(p / 1000000, (int)(p % 1000000));
				}
				catch (InterruptedException e) {
					// a rate change or stop() cut the sleep short: no frame now
					continue;
				}
				action.run();
			}
		}
	}

}

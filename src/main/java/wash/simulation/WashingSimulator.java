/*
 * Builds the simulated washing machine in the constructor: a WashingState model, a
 * WashingSupervisor that watches it, and a WashingView created through SwingAccess.
 * startSimulation then launches a background thread that advances the state in small time steps.
 * It returns a WashingIO whose methods forward to that same shared state object.
 */
package wash.simulation;

import java.util.concurrent.TimeUnit;

import util.ThreadUtil;
import util.ui.GraphicsAcceleration;
import util.ui.SwingAccess;

import wash.io.WashingIO;
import wash.simulation.model.WashingState;
import wash.simulation.model.WashingSupervisor;
import wash.simulation.view.WashingView;

/**
 * A simulator for a washing machine.
 * It creates the GUI upon construction and starts the simulation thread in {@link #startSimulation()}.
 */
public class WashingSimulator {

	static {
		GraphicsAcceleration.enable();
	}

	/**
	 * Only startSimulation starts this thread; calling startSimulation a second time makes
	 * Thread.start throw IllegalThreadStateException.
	 */
	private final Thread simulationThread = new Thread(this::runSimulation, "washing-physics");

	private final WashingState state;
	private final WashingSupervisor supervisor;

	private final WashingView view;

	public WashingSimulator(int speed) {
		state = new WashingState(speed);
		supervisor = new WashingSupervisor(state);
		view = SwingAccess.getConfined(() -> new WashingView(state, supervisor).startRefreshTimer());
	}

	public WashingIO startSimulation() {
		simulationThread.start();
		return io;
	}

	/**
	 * An implementation of the required WashingIO interface, using the WashingSimulator's state object.
	 * The individual methods simply delegate to the underlying WashingState.
	 */
	private final WashingIO io = new WashingIO() {
		@Override
		public void heat(boolean on) {
			state.heat(on);
		}

		@Override
		public void fill(boolean on) {
			state.fill(on);
		}

		@Override
		public void drain(boolean on) {
			state.drain(on);
		}

		@Override
		public void lock(boolean on) {
			// Every lock request, whether locking or unlocking, first calls disableDirectControls.
			state.disableDirectControls();
			state.lock(on);
		}

		@Override
		public void setSpinMode(Spin mode) {
			state.setSpinMode(mode);
		}

		@Override
		public int awaitButton() throws InterruptedException {
			return state.awaitButton();
		}

		@Override
		public double getWaterLevel() {
			return state.getWaterLevel();
		}

		@Override
		public double getTemperature() {
			return state.getTemperature();
		}

		@Override
		public String toString() {
			return supervisor.getStatusReport();
		}
	};

	private void runSimulation() {
		// A nominal 50 ms tick is divided by the speed factor, so speed 10 gives a 5 ms sleep. A
		// speed of 0 throws ArithmeticException here and ends the thread.
		int sleepNanos = 50_000_000 / state.speed;
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		long nanoTime = System.nanoTime();
		while (true) {
			ThreadUtil.sleepUninterruptibly(sleepNanos, TimeUnit.NANOSECONDS);
			long currentNanoTime = System.nanoTime();
			// The measured elapsed time is passed on rather than sleepNanos, so a late wake-up
			// still advances the model by the true interval.
			state.update(currentNanoTime - nanoTime);
			nanoTime = currentNanoTime;
		}
	}

}

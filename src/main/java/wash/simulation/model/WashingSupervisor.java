package wash.simulation.model;

import java.util.Locale;
import java.util.Optional;

/**
 * Follows the current washing program step by step, as ProgramStep describes it: a step starts
 * when its entry conditions hold, must keep its invariants for its expected time, and is done
 * when its exit conditions hold. Broken invariants fail the step; a program whose steps are all
 * done has completed.
 * <p>
 * The view reads the results through the state's notifications; they change only when the state
 * announces a change.
 */
public class WashingSupervisor {

	private final WashingState state;

	// guarded by this
	private int program = -1;
	private ProgramStep[] steps = ProgramStep.PROGRAMS[0];
	private int step;
	private ProgramStep.Status status = ProgramStep.Status.WAITING;
	private double stepStartSeconds;
	private int progressWithinStep;
	private int washingProgress;
	private boolean completed;

	/**
	 * Follows the programs selected on the given machine from now on.
	 */
	public WashingSupervisor(WashingState state) {
		this.state = state;
		// Added before the view adds its listeners, so they see the outcome of each change.
		state.when(this::followProgram, this::markProgramFinished);
	}

	/**
	 * Takes the program one step further where the state allows it.
	 *
	 * @return true if the current program has completed
	 */
	private synchronized boolean followProgram() {
		boolean resetRelay = false;
		boolean warned = false;
		int p = state.getCurrentProgram();
		if (p != program) {
			program = p;
			steps = ProgramStep.PROGRAMS[p];
			step = 0;
			status = ProgramStep.Status.WAITING;
			progressWithinStep = 0;
			completed = false;
			if (washingMillis(steps.length) > 0) {
				washingProgress = 0;
			}
			resetRelay = true;
		}

		// A failed step ends the supervision of the program, so it is reported only once.
		if (state.getFailureMode() == null && !completed && status != ProgramStep.Status.FAILED) {
			ProgramStep current = steps[step];
			if (status == ProgramStep.Status.WAITING) {
				if (current.entryConditionsFulfilled(state)) {
					startStep();
					resetRelay = true;
				} else {
					warned = checkForSleepingProgram(current);
				}
			} else if (status == ProgramStep.Status.DONE) {
				// A done step stays current until the next one can start, so it shows as done.
				ProgramStep next = steps[step + 1];
				if (next.entryConditionsFulfilled(state)) {
					step++;
					current = next;
					startStep();
					resetRelay = true;
				} else {
					warned = checkForSleepingProgram(next);
				}
			}

			if (status == ProgramStep.Status.ACTIVE) {
				double millis = (state.getElapsedSeconds() - stepStartSeconds) * 1000;
				if (millis < current.expectedMillis()) {
					if (current.allInvariantsFulfilled(state)) {
						progressWithinStep = (int) (100 * millis / current.expectedMillis());
					} else {
						status = ProgramStep.Status.FAILED;
						progressWithinStep = -1;
					}
				} else {
					progressWithinStep = 100;
					if (current.exitConditionsFulfilled(state)) {
						status = ProgramStep.Status.DONE;
						completed = step == steps.length - 1;
					}
				}
			}

			long total = washingMillis(steps.length);
			if (total > 0 && status != ProgramStep.Status.FAILED) {
				long washed = washingMillis(step) + current.washingMillis() * Math.max(0, progressWithinStep) / 100;
				washingProgress = (int) (100 * washed / total);
			}
		}

		// Both notify the state's listeners, this one included, so they come last.
		if (resetRelay) {
			state.resetRelay();
		}
		if (warned) {
			state.runStateChangeListeners();
		}
		return completed;
	}

	// must be called with this locked
	private void startStep() {
		status = ProgramStep.Status.ACTIVE;
		stepStartSeconds = state.getElapsedSeconds();
		progressWithinStep = 0;
	}

	/**
	 * Sum of the washing time of the current program's first n steps.
	 */
	private long washingMillis(int n) {
		long sum = 0;
		for (int i = 0; i < n; i++) {
			sum += steps[i].washingMillis();
		}
		return sum;
	}

	/**
	 * A program thread that waits for a step to start with a timeout, rather than for the
	 * controller that brings the state about, is reported as a concurrency error.
	 *
	 * @return true if it was reported
	 */
	private boolean checkForSleepingProgram(ProgramStep waitingFor) {
		synchronized (state) {
			StackTraceElement[] site = state.programSleepSite();
			if (site == null || state.concurrencyError()) {
				return false;
			}
			Optional<ProgramStep.StateWaitedFor> waitedFor = waitingFor.getInvariantBeingWaitedFor(state);
			waitedFor.ifPresent(w -> state.warnAboutSleepingProgram(w, site));
			return waitedFor.isPresent();
		}
	}

	private void markProgramFinished() {
		synchronized (this) {
			synchronized (state) {
				// Not if another program was selected since this one completed.
				if (completed && state.getCurrentProgram() == program) {
					state.markCurrentProgramAsFinished();
				}
			}
		}
	}

	/**
	 * @return true once all steps of the current program are done, until another program is
	 * selected
	 */
	public synchronized boolean programCompleted() {
		return completed;
	}

	/**
	 * @return how much of the washing time of the latest washing program has passed, 0 to 100
	 */
	public synchronized int getWashingProgress() {
		return washingProgress;
	}

	/**
	 * @return the steps of the current program
	 */
	public synchronized ProgramStep[] getCurrentProgram() {
		return steps;
	}

	/**
	 * @return the index of the current step in {@link #getCurrentProgram()}
	 */
	public synchronized int getCurrentStep() {
		return step;
	}

	/**
	 * @return how much of the current step's time has passed, 0 to 100, or negative if the step
	 * failed
	 */
	public synchronized int getProgressWithinStep() {
		return progressWithinStep;
	}

	/**
	 * @return true if the current step is done
	 */
	public synchronized boolean currentStepIsDone() {
		return status == ProgramStep.Status.DONE;
	}

	/**
	 * @return where the water temperature lies compared to the range the step in progress asks
	 * for; BELOW if that step does not heat
	 */
	public synchronized ProgramStep.TemperatureRange temperatureRange() {
		ProgramStep.TemperatureRange range = stepInFocus().temperatureRange(state.getTemperature());
		return range != null ? range : ProgramStep.TemperatureRange.BELOW;
	}

	/**
	 * The step whose conditions matter now: the next one once the current one is done.
	 */
	private ProgramStep stepInFocus() {
		return status == ProgramStep.Status.DONE && !completed ? steps[step + 1] : steps[step];
	}

	/**
	 * @return a text of several lines on the program, its current step and the machine
	 */
	public synchronized String getStatusReport() {
		StringBuilder report = new StringBuilder();
		report.append(String.format(Locale.US, "program %d at %s: step %d of %d, %s: %s",
				program, state.getElapsedTime(), step + 1, steps.length, steps[step], status));
		if (status == ProgramStep.Status.ACTIVE) {
			report.append(" (").append(progressWithinStep).append("%)");
		}
		report.append(String.format(Locale.US, "%n  washing progress %d%%%n", washingProgress));

		String hatch = state.isLocked() ? "LOCKED" : state.hatchIsClosed() ? "CLOSED" : "OPEN";
		report.append("  the hatch was ").append(hatch).append(".\n");
		for (ProgramStep.Controller controller : ProgramStep.Controller.values()) {
			for (String line : controller.statusSupplier.apply(state)) {
				report.append("  ").append(line).append('\n');
			}
		}

		if (completed) {
			report.append("  program completed\n");
		} else {
			ProgramStep focus = stepInFocus();
			String heading;
			String[] unfulfilled;
			if (status == ProgramStep.Status.WAITING || status == ProgramStep.Status.DONE) {
				heading = "to start " + focus.toMnemonic();
				unfulfilled = focus.getCurrentlyUnfulfilledInvariants(state);
			} else if (status == ProgramStep.Status.ACTIVE && progressWithinStep == 100) {
				heading = "to finish " + focus.toMnemonic();
				unfulfilled = focus.getCurrentlyUnfulfilledExitConditions(state);
			} else {
				heading = "broken in " + focus.toMnemonic();
				unfulfilled = focus.getCurrentlyUnfulfilledInvariants(state);
			}
			for (String condition : unfulfilled) {
				report.append("  ").append(heading).append(": ").append(condition).append('\n');
			}
		}
		FailureMode failure = state.getFailureMode();
		if (failure != null) {
			report.append("  FAILURE: ").append(failure).append('\n');
		}
		return report.toString();
	}
}

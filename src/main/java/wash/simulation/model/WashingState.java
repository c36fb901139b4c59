package wash.simulation.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.SwingUtilities;

import util.BusyWaitDetector;
import util.Hint;
import util.Observable;
import util.ThreadUtil;

import wash.io.WashingIO;
import wash.simulation.WashingSimulator;

/**
 * The hidden internal state of the washing machine.
 */
public class WashingState extends Observable {

	public static final double MAX_WATER_LEVEL = 20.0; // litres
	public static final int OVERHEAT_TEMP = 100; // °C

	private static final int BOILING_TEMP = 100; // °C
	private static final double AMBIENT_TEMP = 21.234; // °C
	private static final double COOL_WATER_TEMP = 7.893; // °C

	// water:
	private static final double WATER_HEAT_CAPACITY = 4184; // J / (L * °C)
	private static final double WATER_VAPORIZATION_ENTHALPY = 2.257e6; // J / L

	private static final double FLOW_IN = 0.11345677; // L / s
	private static final double FLOW_OUT = 0.1926345; // L / s
	private static final double FLOW_FROM_CENTRIFUGATION = 0.004; // L / s
	private static final double MIN_WATER_LEVEL = 1.0; // litres
	private static final double FULL_WATER_LEVEL = 14.0; // litres
	private static final double ACTIVE_WATER_LEVEL = 6; // litres

	private static final int SLOW_ALTERNATION_MILLIS = 90_000; // ms

	private static final double RADIATOR_POWER = 2034.5; // W

	private static final double COOLING_FACTOR = 4200.0;

	// time in milliseconds to do a complete turn (for simulation purposes)
	private static final double SPIN_MILLIS_NORMAL = 1500;
	private static final double SPIN_MILLIS_FAST = 500;

	// other mechanical aspects:
	private static final double HATCH_OPEN_RATE = 0.5; // takes 2 seconds
	private static final double HATCH_CLOSE_RATE = 2.0; // takes 0.5 seconds

	// ////////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////// STATE AND STATE CONSTANTS

	private static final long START_TIME_WAITING_FOR_HATCH = -1; // constant

	private static final long CLOTHES_DAMAGE_PERIOD = 3000;
	private static final int MAX_SPEEDUP = 1000;

	public final int speed;

	// water
	private double level; // litres
	private double temp; // celsius, the temperature of the water in the barrel

	// motion
	private WashingIO.Spin rotationMode; // idle or spinning and direction
	private long lastModeSwitch;
	private double angleAtSwitch;

	// program we are currently running
	private long startTime; // System.currentTimeMillis() of when we started running (real time world)
	private long stopTime; // System.currentTimeMillis() of when we stopped running (real time world)
	private Thread threadReportingFailedProgramStep;

	// cleared by disableDirectControls(), set again when a button is pressed
	private boolean directControlsEnabled;
	private RelayState relay;
	private HatchState hatchState;
	private double hatchOpenRatio;
	private Runnable onHatchOpen;
	private boolean isFilling;
	private boolean isDraining;

	// which program we are running
	private int currentProgram;
	private int lastButtonPressed;

	// damage to the laundry
	private long clothesDamageTimestamp;

	// if non-null, why we failed
	private FailureMode failureMode;
	private String errorTimestampSimulated;
	private long errorTimestampReal;

	private final Set<Thread> controllerThreads;
	private final BusyWaitDetector busyWaitDetector;

	private final List<Long> clickTimes;

	private final static ProgramStep.StateWaitedFor stateWaitingForBarrelToStop = new ProgramStep.StateWaitedFor(
			"barrel to stop spinning", ProgramStep.Controller.SPIN);

	// ////////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////// DETECTING SLEEPING CONTROLLERS

	private boolean concurrencyErrorDetected;

	// stack trace elements containing these class names are omitted:
	private static final Set<String> EXCLUDED_CLASS_NAMES = Set.of(Thread.class.getPackage().getName(), // java.lang.*
			WashingSimulator.class.getPackage().getName() // wash.simulation.*
	);

	// to figure out if the controller is sleeping
	private static final ThreadUtil.CallSite RECEIVE_WITH_TIMEOUT_CALL = new ThreadUtil.CallSite("ActorThread.java", "receiveWithTimeout");


	// ////////////////////////////////////////////////////////////////////////////
	// /////////////////////////// FOR TRACKING THE PROGRAM WAITING FOR SOMETHING

	private Thread programThread; // might be null
	private StackTraceElement[] programSleepCallSite;

	// ////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////// CONSTRUCTOR AND SETUP

	public WashingState(int speedup) {
		this.level = 0.0;
		this.temp = AMBIENT_TEMP;
		this.rotationMode = WashingIO.Spin.IDLE;
		this.lastModeSwitch = System.currentTimeMillis();
		this.angleAtSwitch = 0.0;

		this.startTime = START_TIME_WAITING_FOR_HATCH;
		this.stopTime = START_TIME_WAITING_FOR_HATCH;
		this.threadReportingFailedProgramStep = null;

		this.directControlsEnabled = true;
		this.relay = RelayState.WORKING_OFF;
		this.hatchState = HatchState.OPEN;
		this.hatchOpenRatio = 1.0;
		this.onHatchOpen = () -> {};
		this.isFilling = false;
		this.isDraining = false;

		this.currentProgram = 0;
		this.lastButtonPressed = -1;
		this.clothesDamageTimestamp = -1;

		this.failureMode = null;
		this.errorTimestampSimulated = null;
		this.errorTimestampReal = -1;

		this.controllerThreads = new HashSet<>();
		this.busyWaitDetector = new BusyWaitDetector();

		this.clickTimes = new ArrayList<>();

		this.concurrencyErrorDetected = false;

		this.programThread = null;
		this.programSleepCallSite = null;

		// The speedup must be in 1..MAX_SPEEDUP. It is checked before any failure triggers are
		// registered.
		if (speedup < 1 || speedup > MAX_SPEEDUP) {
			throw new IllegalArgumentException("SPEEDUP out of range: " + speedup + " (max: " + MAX_SPEEDUP + ")");
		}

		this.speed = speedup;
		// Registered last, once speed and all state fields are initialised.
		FailureMode.registerTriggers(this);
	}

	// ////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////// INTERFACE

	// control heat:
	public void heat(boolean value) {
		boolean notify = false;
		synchronized (this) {
			registerControllerThread();
			// A stuck relay ignores commands and stays heating.
			if (this.failureMode == null && !this.relay.isStuck) {
				RelayState newRelay = (value) ? RelayState.WORKING_ON : RelayState.WORKING_OFF;
				if (newRelay != this.relay) {
					this.relay = newRelay;
					if (value) {
						// Only off-to-on transitions are timestamped. getRelayInterval() measures
						// the time between these.
						this.clickTimes.add(System.nanoTime());
					}
					notify = true;
				}
			}
		}
		if (notify) {
			runStateChangeListeners();
		}
	}

	// control filling:
	public void fill(boolean value) {
		boolean notify = false;
		synchronized (this) {
			registerControllerThread();
			if (this.failureMode == null && this.isFilling != value) {
				this.isFilling = value;
				notify = true;
			}
		}
		if (notify) {
			runStateChangeListeners();
		}
	}

	// control draining:
	public void drain(boolean value) {
		boolean notify = false;
		synchronized (this) {
			registerControllerThread();
			if (this.failureMode == null && this.isDraining != value) {
				this.isDraining = value;
				notify = true;
			}
		}
		if (notify) {
			runStateChangeListeners();
		}
	}

	// control lock
	public void lock(boolean value) {
		synchronized (this) {
			if (value) {
				// Only lock(true) re-identifies the program thread. Unlocking leaves the recorded
				// thread unchanged.
				resetSleepState(Thread.currentThread());
			}
			if (this.failureMode == null) {
				// Locking only takes effect on a closed hatch, and unlocking only on a locked one.
				// Other hatch states are left as they are.
				if (value && this.hatchState == HatchState.CLOSED_UNLOCKED) {
					this.hatchState = HatchState.CLOSED_LOCKED;
				} else if (!value && this.hatchState == HatchState.CLOSED_LOCKED) {
					this.hatchState = HatchState.CLOSED_UNLOCKED;
				}
			}
		}
		runStateChangeListeners();
	}

	// control spinning:
	public void setSpinMode(WashingIO.Spin mode) {
		// After a failure or a detected concurrency error, spin commands are silently ignored.
		if (this.failureMode != null || this.concurrencyErrorDetected) {
			return;
		}

		if (mode == WashingIO.Spin.IDLE) {
			// The short random pause gives the program thread time to reach whatever call it waits
			// in before its stack is sampled below.
			ThreadUtil.sleepPostponingInterruption(ThreadLocalRandom.current().nextInt(15, 30));
			Thread.yield();
			synchronized (this) {
				StackTraceElement[] trace;
				// This is only checked when leaving FAST mode, and before rotationMode changes, so
				// a program caught sleeping while the barrel still spins fast is reported.
				if (this.rotationMode == WashingIO.Spin.FAST) {
					if ((trace = checkForSleepingWashingProgram()) != null) {
						warnAboutSleepingProgram(WashingState.stateWaitingForBarrelToStop, trace);
					}
				}
			}
		}

		synchronized (this) {
			registerControllerThread();
			if (this.rotationMode != mode) {
				// The current angle must be captured before lastModeSwitch and rotationMode
				// change. Otherwise the barrel would jump, because the angle is computed from the
				// old mode and switch time.
				this.angleAtSwitch = this.getBarrelRotationAngle();
				this.lastModeSwitch = System.currentTimeMillis();
				this.rotationMode = mode;
			}
		}
		runStateChangeListeners();
	}

	// called by the program, returns the last button pressed:
	public synchronized int awaitButton() throws InterruptedException {
		// Keeps waiting while no button is pending, or while a program button (> 0) is pending but
		// the hatch is still open or moving. Button 0 is returned regardless of the hatch.
		while ((this.lastButtonPressed < 0) // no new button pushed
				|| (this.lastButtonPressed > 0 // new button pushed (not stop) AND
						&& this.hatchState != HatchState.CLOSED_LOCKED // hatch not closed
						&& this.hatchState != HatchState.CLOSED_UNLOCKED)) {
			if (this.failureMode != null) {
				break;
			}
			// Woken by submitButtonPress, fail(), and by update() when the hatch finishes closing.
			this.wait(); // can be immediately aborted by submitButtonPress or FailureMode
		}

		if (this.failureMode != null) {
			// A failure turns the wait into an Error carrying the simulated time of the failure.
			throw new Error(this.failureMode.getDescription(this.errorTimestampSimulated));
		}

		int retval = this.lastButtonPressed;
		// The press is consumed, so each button is returned at most once.
		this.lastButtonPressed = -1;
		return retval;
	}

	// controller reads water level
	public synchronized double getWaterLevel() {
		registerControllerThread();
		checkBusyWait("water level");
		return this.level;
	}

	// controller reads temperature
	public synchronized double getTemperature() {
		registerControllerThread();
		checkBusyWait("temperature");
		return this.temp;
	}

	// from GUI, after join with program thread:
	public void disableDirectControls() {
		synchronized (this) {
			this.directControlsEnabled = false;
		}
		runStateChangeListeners();
	}

	public synchronized boolean directControlsEnabled() {
		// Direct controls are always reported disabled once a failure has occurred.
		if (!this.directControlsEnabled || this.failureMode != null) {
			return false;
		}
		return true;
	}

	// open, close hatch:
	public synchronized void openHatch() {
		this.hatchState = HatchState.OPENING;
	}

	public synchronized void openHatchAndThen(Runnable closure) {
		this.onHatchOpen = closure;
		this.openHatch();
	}

	public synchronized void closeHatch() {
		if (this.hatchState == HatchState.CLOSED_LOCKED || this.hatchState == HatchState.CLOSED_UNLOCKED) {
			return; // already closed
		}
		this.hatchState = HatchState.CLOSING;
	}

	public synchronized double hatchOpenRatio() {
		return this.hatchOpenRatio;
	}

	// returns true if we are closing the hatch
	public synchronized boolean hatchIsClosing() {
		if (this.hatchState == HatchState.CLOSING) {
			return true;
		}
		return false;
	}

	// returns true if the hatch is closed
	public synchronized boolean hatchIsClosed() {
		if (this.hatchState == HatchState.CLOSED_LOCKED || this.hatchState == HatchState.CLOSED_UNLOCKED) {
			return true;
		}
		return false;
	}

	// returns true if the hatch is not locked and the level is above the minimum
	public synchronized boolean isUnlockedWithWater() {
		if (this.hatchState != HatchState.CLOSED_LOCKED && this.level > WashingState.MIN_WATER_LEVEL) {
			return true;
		}
		return false;
	}

	// returns true if the hatch is not locked, there is water, and we are filling
	public synchronized boolean isUnlockedWithWaterAndFilling() {
		if (this.isUnlockedWithWater() && this.isFilling) {
			return true;
		}
		return false;
	}

	// returns true if the door is not locked and it is spinning
	public synchronized boolean isUnlockedWithSpinningBarrel() {
		if (this.hatchState != HatchState.CLOSED_LOCKED && this.rotationMode != WashingIO.Spin.IDLE) {
			return true;
		}
		return false;
	}

	// returns if both isDraining true and isFilling true
	public synchronized boolean bothDrainingAndFilling() {
		if (this.isDraining && this.isFilling) {
			return true;
		}
		return false;
	}

	// returns if the water in the barrel is fast spinning
	public synchronized boolean isCentrifugingWithWater() {
		if (this.level > WashingState.MIN_WATER_LEVEL && this.rotationMode == WashingIO.Spin.FAST) {
			return true;
		}
		return false;
	}

	// returns true if there is more than 20 litres of water being filled
	public synchronized boolean isOverfilling() {
		if (this.level > WashingState.MAX_WATER_LEVEL && this.isFilling) {
			return true;
		}
		return false;
	}
	// returns true if the temperature is above 100 °C

	public synchronized boolean isOverHeating() {
		if (this.temp > BOILING_TEMP) {
			return true;
		}
		return false;
	}

	public synchronized boolean concurrencyError() {
		return this.concurrencyErrorDetected;
	}

	// returns true if the water level is below the minimum level
	public synchronized boolean isPracticallyEmpty() {
		if (this.level < MIN_WATER_LEVEL) {
			return true;
		}
		return false;
	}

	// returns true if the water level is at least 6 litres but below 14 litres
	public synchronized boolean isAboutHalfFull() {
		if (this.level >= ACTIVE_WATER_LEVEL && this.level < FULL_WATER_LEVEL) {
			return true;
		}
		return false;
	}

	// returns true if the door hatch is closed
	public synchronized boolean isClosed() {
		if (this.hatchState == HatchState.CLOSED_LOCKED || this.hatchState == HatchState.CLOSED_UNLOCKED) {
			return true;
		}
		return false;
	}

	// returns true if the barrel is not spinning
	public synchronized boolean isNotSpinning() {
		if (this.rotationMode == WashingIO.Spin.IDLE) {
			return true;
		}
		return false;
	}

	// returns true if the barrel is spinning slowly (left or right)
	public synchronized boolean isSpinningSlowly() {
		if (this.rotationMode == WashingIO.Spin.LEFT || this.rotationMode == WashingIO.Spin.RIGHT) {
			return true;
		}
		return false;
	}

	// returns true if the barrel is spin fast
	public synchronized boolean isSpinningFast() {
		if (this.rotationMode == WashingIO.Spin.FAST) {
			return true;
		}
		return false;
	}

	// returns true if the spin mode was changed less than 90 simulated seconds ago
	public synchronized boolean isChangingSpinDirectionEveryMinute() {
		// Real milliseconds are scaled to simulated time. For example, at speed 50 this holds for
		// the first 1800 ms of real time after a switch.
		if ((System.currentTimeMillis() - this.lastModeSwitch) * this.speed < WashingState.SLOW_ALTERNATION_MILLIS) {
			return true;
		}
		return false;
	}

	// returns true if all machine components are idle / off
	public synchronized boolean allActuatorsIdle() {
		if (this.rotationMode != WashingIO.Spin.IDLE || this.relay.isHeating || this.isDraining || this.isFilling) {
			return false;
		}
		return true;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////// DETECTING SLEEPING CONTROLLERS

	// called from synchronized methods, so no need to synchronize here.
	private void registerControllerThread() {
		Thread t = Thread.currentThread();
		// Threads are recognised as controllers only by a class simple name ending in
		// "Controller".
		if (t.getClass().getSimpleName().endsWith("Controller")) {
			this.controllerThreads.add(t);
		}
	}

	// called from update.
	// assumes caller has acquired lock for this object
	private void checkForSleepingControllers() {
		// Stops scanning after the first report, so at most one concurrency error is printed.
		if (this.concurrencyErrorDetected) {
			return;
		}
		for (Thread controller : this.controllerThreads) {
			StackTraceElement[] trace = controller.getStackTrace();
			if (ThreadUtil.printErrorMessageIfThreadSleeping(trace, "A controller")) {
				System.err.println("""

						   When a thread is sleeping, it cannot receive any
						   new messages. This makes the thread unresponsive.

						   This is NOT a robust technique for synchronization,
						   and should not be used in this lab.

						HERE'S HOW TO SOLVE THIS:

						   Use the ActorThread method receiveWithTimeout(). It waits
						   until _either_ a certain time passes, _or_ a message is
						   received. You can use this to make your controller code run
						   periodically: whenever receiveWithTimeout() returns null,
						   run your control code once.

						   You may need to introduce additional thread-confined
						   variables for your control state. In other words, add
						   whatever variables you need for your controller to
						   'remember' what it was doing.
						""");
				this.concurrencyErrorDetected = true;
				return;
			}
		}
	}

	// called when controllers read a sensor
	// assumes caller has acquired lock for this object
	private void checkBusyWait(String controlled) {
		if (this.concurrencyErrorDetected || !this.busyWaitDetector.check()) {
			return;
		}
		// The flag is set before printing, so a busy-wait is reported only once.
		this.concurrencyErrorDetected = true;
		System.err.println("** ERROR:\n\n   a controller thread uses busy-wait for checking the " + controlled + ".");

		// Prints the first stack frame outside java.lang and wash.simulation, if it has a file and
		// line number, and then stops.
		for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
			boolean isExcluded = false;
			for (String excluded : EXCLUDED_CLASS_NAMES) {
				isExcluded |= e.getClassName().startsWith(excluded);
			}
			if (!isExcluded) {
				if (e.getFileName() != null && e.getLineNumber() >= 0) {
					System.err.printf("   (%s:%d)\n", e.getFileName(), e.getLineNumber());
				}
				break;
			}
		}

		String waitHint = "temperature".equals(controlled) //
				? "10 seconds == 10_000 milliseconds"
				: "at least 1 second == 1000 milliseconds";

		// The text is passed through formatted(), so a literal percent sign must be written as %%.
		System.err.println("""

				   Busy-wait is problematic for three reasons:

				   1. It is very inefficent: one processor core will spend
				      all its time checking this single condition.

				   2. As this thread consumes 100%% of a processor core's
				      resources, thread scheduling will be disrupted. Other
				      threads may be delayed and/or starved.

				   3. When a thread is busy-waiting, it cannot receive any
				      new messages. This makes the thread unresponsive.

				   This error can also occur if you use a control period of less
				   than %d ms in your %s controller. Then the argument
				   to ActorThread.receiveWithTimeout() will be rounded down to 0,
				   and your control loop will (in effect) become a busy-wait loop.
				   In that case, use a longer control period for your %s
				   controller (%s).
				   Otherwise, read on.

				HERE'S HOW TO SOLVE THIS:

				   Restructure your controller to only check the %s
				   periodically. The ActorThread method receiveWithTimeout()
				   waits until _either_ a certain time passes, _or_ a message
				   is received. Whenever receiveWithTimeout() returns null,
				   run your %s control code once.

				   You may need to introduce additional thread-confined
				   variables for your control state. In other words, add
				   whatever variables you need for your controller to
				   'remember' what it was doing.
				""".formatted(this.speed, controlled, controlled, waitHint, controlled, controlled));
	} // checkBusyWait


	// ////////////////////////////////////////////////////////////////////////////
	// //////////////////////////// DETECTING WASHING PROGRAM WAITING FOR BARREL

	// records the given thread as the program thread if it looks like one
	// must be called in a synchronized context
	private void resetSleepState(Thread programThread) {
		// Recognised as the program thread only if its class simple name contains "program",
		// ignoring case. Any other caller clears the record.
		if (programThread.getClass().getSimpleName().toLowerCase().contains("program")) {
			this.programThread = programThread;
		} else {
			this.programThread = null;
		}
	}// resetSleepState

	// if the program thread is sleeping, returns the offending call site;
	// otherwise return null.
	// Must be called in a synchronized context.
	private StackTraceElement[] checkForSleepingWashingProgram() {
		if (this.failureMode != null || this.concurrencyErrorDetected) {
			return null;
		}

		// check if program thread exists:
		Thread programThread = this.programThread;
		if (programThread == null) {
			this.programSleepCallSite = null;
			return null;
		}

		// check if program thread is sleeping:
		this.programSleepCallSite = ThreadUtil.checkThreadSleeping(programThread, RECEIVE_WITH_TIMEOUT_CALL);
		return this.programSleepCallSite;
	} // checkForSleepingWashingProgram()

	// synchronized, so that GUI thread sees the latest state
	public synchronized StackTraceElement[] programSleepSite() {
		return this.programSleepCallSite;
	}

	public void warnAboutSleepingProgram(ProgramStep.StateWaitedFor waitedFor, StackTraceElement[] trace) {
		// Expects programThread to be set and trace to hold at least two frames, the waiting call
		// first and the program step second.
		String className = this.programThread.getClass().getSimpleName();
		String message = waitedFor.message();
		String controlledStr = waitedFor.controller().toString().toLowerCase(); 

		// print error message:

		StackTraceElement managerElement = trace[0]; // Actor.receiveX or manager method
		StackTraceElement programElement = trace[1]; // should be current program step

		String qualifiedCalledClassName = managerElement.getClassName();
		int lastDotIndex = qualifiedCalledClassName.lastIndexOf('.');
		String calledClassName = (lastDotIndex >= 0) ? //
				qualifiedCalledClassName.substring(lastDotIndex + 1)
				: qualifiedCalledClassName;
		String calledMethodName = calledClassName + "." + managerElement.getMethodName() + "()";

		this.concurrencyErrorDetected = true;

		Hint.printHeading("** ERROR:");
		Hint.printSection("%s uses %s to wait for the %s:", className, calledMethodName, message);
		ThreadUtil.printStackFrame(programElement);
		Hint.println();
		String[] actualStateLines = waitedFor.controller().statusSupplier.apply(this);
		if (actualStateLines.length != 1) {
			Hint.println("When %s was called,", calledMethodName);
			for (String line : actualStateLines) {
				Hint.println(" - " + line);
			}
			Hint.println();
		} else {
			Hint.printSection("When %s was called, %s", calledMethodName, actualStateLines[0]);
		}
		Hint.printSection("This is NOT a robust technique for synchronization,\n"
				+ "and should not be used in this lab.");

		Hint.printHeading("HERE'S HOW TO SOLVE THIS:");
		Hint.printSection("Re-design your %s controller thread to send\n"
						+ "an ACKNOWLEDGMENT message when an appropriate %s has been %s.\n"
						+ "Ensure %s waits for this message before it proceeds, instead of relying on %s.",
				controlledStr, waitedFor.controller().objective, waitedFor.controller().objectiveSuffix, className, calledMethodName);
		Hint.printSection("That is, ensure %s waits for an appropriate %s\n"
				+ "using ActorThread.receive() rather than %s.", className, waitedFor.controller().objective, calledMethodName);
		Hint.printSection("If you already do use an ACKNOWLEDGMENT as described above,\n" +
				"verify that it is not sent by your %s controller\n" +
				"until the an appropriate %s has actually been %s.", controlledStr, waitedFor.controller().objective, waitedFor.controller().objectiveSuffix);
	}


	// ////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////// FAILURE HANDLING AND UPDATE

	public synchronized WashingIO.Spin getSpinMode() {
		return this.rotationMode;
	}

	public void fail(FailureMode failureMode) {
		boolean notify = false;
		synchronized (this) {
			// Only the first failure is recorded. Later calls do nothing.
			if (this.failureMode != null) {
				return;
			}

			this.failureMode = failureMode;

			this.errorTimestampSimulated = this.getElapsedTime();
			this.errorTimestampReal = System.currentTimeMillis();

			// turn off stuff
			this.isFilling = false;
			this.isDraining = false;
			// heat(false) would ignore the command now that failureMode is set.
			if (!this.relay.isStuck) this.relay = RelayState.WORKING_OFF;
			// With USER_IN_DANGER the barrel keeps its current spin mode.
			if (failureMode != FailureMode.USER_IN_DANGER) {
				this.angleAtSwitch = this.getBarrelRotationAngle();
				this.lastModeSwitch = System.currentTimeMillis();
				this.rotationMode = WashingIO.Spin.IDLE;
			}

			notify = true;
			// Wakes a program blocked in awaitButton() so that it throws.
			this.notifyAll();
		}
		if (notify) {
			runStateChangeListeners();
		}
	}

	public synchronized long millisecondsSinceFailure() {
		// Returns -1 when no failure has occurred. Otherwise returns real milliseconds, not
		// simulated ones.
		return (this.failureMode == null) ? -1 : (System.currentTimeMillis() - this.errorTimestampReal);
	}

	// prints a warning unless a concurrency error or failure has occurred;
	// always returns false
	public synchronized boolean warn(String... lines) {
		if (this.concurrencyErrorDetected || this.failureMode != null) {
			return false; // no warnings after error
		}
		System.err.println("** WARNING [" + this.getElapsedTime() + "]");
		for (String line : lines) {
			System.err.println("**   " + line);
		}
		return false;
	}

	public synchronized void programStepFailed(String... lines) {
		Thread currentThread = Thread.currentThread();
		// Only the first thread to report since the last button press gets its warnings printed.
		// Reports from other threads are dropped.
		if (this.threadReportingFailedProgramStep == null) {
			this.threadReportingFailedProgramStep = currentThread;
		}
		if (this.threadReportingFailedProgramStep == currentThread) {
			warn(lines);
		}
	}

	// returns true if the temperature is below the threshold; otherwise, starts
	// counting clothes damage if there is water in the barrel
	public synchronized boolean temperatureIsBelow(double threshold) {
		if (this.temp < threshold) {
			return true;
		} else {

			// Reaching the threshold with at least 1 L of water starts the damage clock. The clock
			// is only set once until a new wash resets it.
			if (this.level >= MIN_WATER_LEVEL && this.clothesDamageTimestamp < 0) {
				this.clothesDamageTimestamp = System.currentTimeMillis();
			}
			return false;
		}
	}

	// returns true if the temperature is at or above the defined threshold
	public synchronized boolean temperatureIsAbove(double threshold) {
		if (this.temp >= threshold) {
			return true;
		} else {
			return false;
		}
	}

	public synchronized double clothesDamage() {
		if (this.clothesDamageTimestamp < 0) {
			return 0.0;
		}
		// Damage grows linearly in real time from 0 to 1 over CLOTHES_DAMAGE_PERIOD. For example,
		// 1500 ms after the clock starts, damage is 0.5.
		return Math.min(1.0, (System.currentTimeMillis() - this.clothesDamageTimestamp) / ((double) CLOTHES_DAMAGE_PERIOD));
	}

	// Accessors
	public synchronized void setRelayDamaged() {
		this.relay = RelayState.STUCK_ON;
	}

	public synchronized int getCurrentProgram() {
		return this.currentProgram;
	}

	public synchronized boolean isHeating() {
		return this.relay.isHeating;
	}

	public synchronized boolean isFilling() {
		return this.isFilling;
	}

	public synchronized boolean isDraining() {
		return this.isDraining;
	}

	public synchronized boolean isLocked() {
		if (this.hatchState == HatchState.CLOSED_LOCKED) {
			return true;
		}
		return false;
	}

	public synchronized boolean isUnlocked() {
		if (this.hatchState != HatchState.CLOSED_LOCKED) {
			return true;
		}
		return false;
	}

	public synchronized boolean isRelayDamaged() {
		return this.relay.isStuck;
	}

	public synchronized boolean isBoiling() {
		if (this.temp >= BOILING_TEMP && this.level > 0.0) {
			return true;
		}
		return false;
	}

	public synchronized boolean isDrainingAndHeating() {
		if (this.isDraining && this.relay.isHeating) {
			return true;
		}
		return false;
	}

	// continual simulation
	public synchronized double getBarrelRotationAngle() {
		long delta = System.currentTimeMillis() - this.lastModeSwitch;
		switch (this.rotationMode) {
			case IDLE:
				return this.angleAtSwitch;
			case LEFT:
				// Angle grows linearly from the angle at the last mode switch, in real time. For
				// example, RIGHT for 750 ms adds pi. LEFT and FAST turn in the negative direction,
				// and FAST turns three times as fast.
				return this.angleAtSwitch - 2.0 * Math.PI * delta / SPIN_MILLIS_NORMAL;
			case RIGHT:
				return this.angleAtSwitch + 2.0 * Math.PI * delta / SPIN_MILLIS_NORMAL;
			case FAST:
				return this.angleAtSwitch - 2.0 * Math.PI * delta / SPIN_MILLIS_FAST;
			default:
				throw new IllegalStateException("bad spin mode: " + this.rotationMode);
		}
	}

	// for GUI only:
	public void submitButtonPress(int button) {
		boolean notify = false;
		synchronized (this) {
			// Pressing the program that is already selected is ignored, as is any press after a
			// failure.
			if (button == this.currentProgram || this.failureMode != null) {
				return;
			}
			this.lastButtonPressed = button;
			this.currentProgram = button;
			// Program time restarts. update() sets startTime again once it sees the hatch closed.
			this.startTime = START_TIME_WAITING_FOR_HATCH;
			this.stopTime = START_TIME_WAITING_FOR_HATCH;
			// Lets a new thread become the one whose failed-step warnings are printed.
			this.threadReportingFailedProgramStep = null;

			if (this.currentProgram == 1 || this.currentProgram == 2) {
				this.clothesDamageTimestamp = -1; // reset damage for new wash
			}

			this.directControlsEnabled = true;
			if (button == 1 || button == 2) {
				this.lastModeSwitch = System.currentTimeMillis();
				this.angleAtSwitch = 0.0;
			}
			this.relay = RelayState.WORKING_OFF;

			notify = true;
			this.notifyAll(); // program might interrupt itself in awaitButton().
		}
		if (notify) {
			runStateChangeListeners();
		}
	}

	public synchronized void markCurrentProgramAsFinished() {
		this.stopTime = System.currentTimeMillis();
	}

	public synchronized int getElapsedMinutes() {
		if (this.startTime == START_TIME_WAITING_FOR_HATCH) {
			return 0;
		}
		long stopTime = (this.stopTime > 0) ? this.stopTime : System.currentTimeMillis();
		// A positive stopTime means the program finished, so the clock freezes there. For example,
		// at speed 50, 120,000 ms of real time gives 100 minutes.
		return Math.max(0, (int) (this.speed * (stopTime - this.startTime) / (60 * 1000L)));
	}

	public synchronized double getElapsedSeconds() {
		if (this.startTime == START_TIME_WAITING_FOR_HATCH) {
			return 0;
		}
		long stopTime = (this.stopTime > 0) ? this.stopTime : System.currentTimeMillis();
		return Math.max(0.0, this.speed * (stopTime - this.startTime) * 1e-3);
	}

	public synchronized FailureMode getFailureMode() {
		return this.failureMode;
	}

	public synchronized String getElapsedTime() {
		// Simulated milliseconds since the hatch closed, or 0 while still waiting for it.
		long simulationUptime = (this.startTime == START_TIME_WAITING_FOR_HATCH) ? 0 //
				: (System.currentTimeMillis() - this.startTime) * this.speed;
		long totalSeconds = simulationUptime / 1000;
		long hours = totalSeconds / 3600;
		long mins = (totalSeconds / 60) % 60;
		long secs = (totalSeconds % 60);
		// Hundredths of a second. For example, 3,723,456 simulated ms gives "1:02:03.45".
		long millis = (simulationUptime % 1000) / 10;
		return String.format(Locale.US, "%d:%02d:%02d.%02d", hours, mins, secs, millis);
	}

	public synchronized void addErrorSwingListener(FailureMode mode, Runnable repaint) {
		this.when(() -> this.failureMode == mode, () -> {
			// The repaint is handed to the Swing event thread rather than run on the thread that
			// changed the state.
			SwingUtilities.invokeLater(repaint);
		});
	}

	public void resetRelay() {
		synchronized (this) {
			this.clickTimes.clear();
		}
		runStateChangeListeners();
	}

	// in simulated seconds; -1 if fewer than three relay clicks were recorded
	public synchronized int getRelayInterval() {
		// At least three clicks are needed. That gives two intervals, and after dropping the
		// shortest one, at least one remains.
		if (this.clickTimes.size() < 3) {
			return -1;
		}

		long sum = 0;
		long minDiff = Long.MAX_VALUE;
		for (int i = 1; i < this.clickTimes.size(); i++) {
			long diff = this.clickTimes.get(i) - this.clickTimes.get(i - 1);
			sum += diff;
			minDiff = Math.min(minDiff, diff);
		}
		// Mean of the click intervals excluding the shortest, converted from real nanoseconds to
		// simulated seconds. For example, clicks at 0, 1, 3 and 4 s real give intervals 1, 2 and
		// 1. The sum is 4, minus the minimum gives 3, divided by 2 gives 1.5 s, which is 15 s at
		// speed 10.
		return Math.round(this.speed * (sum - minDiff) / (1e9f * (this.clickTimes.size() - 2)));
	}

	// delta: elapsed real time in nanoseconds
	public void update(long delta) {
		// Converts a real-time tick into simulated seconds. For example, with speed 50 a tick of
		// 20 ms (20,000,000 ns) advances the simulation by 1.0 s.
		double deltaVirtual = this.speed * (delta * 1e-9); // virtual (simulation) time
		boolean notify = false;
		synchronized (this) {
			if (this.failureMode == null) {
				if (this.isFilling) {
					double addedVolume = FLOW_IN * deltaVirtual;
					// New water mixes in by volume-weighted average. For example, 10 L at 40 °C
					// plus 1 L at 7.893 °C gives (400 + 7.893) / 11, about 37.08 °C. When the
					// barrel is empty, the result is simply the inflow temperature.
					this.temp = (this.temp * this.level + COOL_WATER_TEMP * addedVolume)
							/ (this.level + addedVolume);
					this.level += addedVolume;
					notify = true;
				}

				if (this.rotationMode == WashingIO.Spin.FAST) {
					// Fast spinning wrings water out of the laundry, so the level rises slowly
					// even with no inflow.
					this.level += FLOW_FROM_CENTRIFUGATION * deltaVirtual;
					notify = true;
				}
				if (this.isDraining) {
					this.level -= FLOW_OUT * deltaVirtual;
					// Draining may overshoot in one tick, so the level is clamped at zero. An
					// empty barrel that is not heating goes back to ambient temperature.
					if (this.level < 0) {
						this.level = 0.0;
						if (!this.isHeating()) {
							this.temp = AMBIENT_TEMP;
						}
					}
					notify = true;
				}
				// This is checked before cooling, so listeners keep being told about the
				// temperature while it is still drifting towards ambient.
				notify |= Math.abs(this.temp - AMBIENT_TEMP) > 0.001;
				// Exponential drift towards ambient. For example, water 40 °C above ambient loses
				// 40 / 4200, about 0.0095 °C, per simulated second.
				this.temp -= deltaVirtual * (this.temp - AMBIENT_TEMP) / COOLING_FACTOR;
				if (this.isHeating()) {
					if (this.level > 0) {
						// RADIATOR_POWER times simulated seconds gives the energy delivered this
						// tick. heatCapacity is the water's heat capacity in J/°C. For example, 10
						// L over 1 s: 2034.5 J / 41840 J/°C is about a 0.049 °C rise.
						double ejoules = deltaVirtual * RADIATOR_POWER;
						double heatCapacity = this.level * WATER_HEAT_CAPACITY;
						// energy beyond what is needed to reach boiling point vaporizes water
						double adjoules = Math.min(ejoules, (BOILING_TEMP - this.temp) * heatCapacity);
						double adtemp = adjoules / heatCapacity;
						this.temp = Math.min(this.temp + adtemp, BOILING_TEMP);
						// Energy beyond what is needed to reach boiling boils water away at
						// 2.257e6 J per litre. The level never goes below zero.
						this.level = Math.max(0, this.level - (ejoules - adjoules) / WATER_VAPORIZATION_ENTHALPY);
					} else {
						// heating without water: the radiator overheats
						this.temp = 232.77 + Math.random() * 50.0;
					}
					notify = true;
				}
			}

			// The hatch moves in wall-clock time, not simulated time, so its animation speed does
			// not depend on speedup.
			double deltaWall = delta * 1e-9; // real world time
			switch (this.hatchState) {
				case CLOSED_LOCKED:
				case CLOSED_UNLOCKED:
					if (this.startTime == START_TIME_WAITING_FOR_HATCH) { // program time starts once the hatch is closed
						this.startTime = System.currentTimeMillis();
					}
					break;
				case CLOSING:
					// At rate 2.0 per second, closing from fully open takes 0.5 s of real time.
					this.hatchOpenRatio -= deltaWall * HATCH_CLOSE_RATE;
					if (this.hatchOpenRatio <= 0.0) {
						this.hatchState = HatchState.CLOSED_UNLOCKED;
						this.hatchOpenRatio = 0.0;
						this.notifyAll(); // resume program after the change
					}
					notify = true;
					break;
				case OPENING:
					this.hatchOpenRatio += deltaWall * HATCH_OPEN_RATE;
					if (this.hatchOpenRatio >= 1.0) {
						this.hatchState = HatchState.OPEN;
						this.hatchOpenRatio = 1.0;
						// The callback runs while this monitor is held. It runs once per completed
						// opening and stays set for later openings.
						this.onHatchOpen.run();
					}
					notify = true;
					break;
				case OPEN:
					break;
			}

			this.checkForSleepingControllers();
			// The sleeping-program check must run on every tick, so it is evaluated before notify
			// is ORed in.
			notify |= this.checkForSleepingWashingProgram() != null || notify;

		}
		// Listeners are run only after the monitor is released, so listener code never runs while
		// this object is locked. The other mutators follow the same pattern.
		if (notify) {
			runStateChangeListeners();
		}
	}

	// helper enum
	private enum RelayState {
		WORKING_OFF(false, false), WORKING_ON(true, false), STUCK_ON(true, true);

		public final boolean isHeating;
		public final boolean isStuck;

		RelayState(boolean isHeating, boolean isStuck) {
			this.isHeating = isHeating;
			this.isStuck = isStuck;
		}
	}

	// helper enum
	private enum HatchState {
		CLOSED_LOCKED, CLOSED_UNLOCKED, OPENING, OPEN, CLOSING
	}

}

/*
 * Describes each step of the washing programs as two ordered lists of WashingState checks.
 * Invariants must hold throughout the step, and exit conditions must hold before the step may end.
 * The private constructor adds the checks shared by washing, waterless and idle steps, and chained
 * keep and leave calls add step-specific checks to the static instances. Callers test a step
 * through the three *Fulfilled methods, and explain what is missing with the unfulfilled-condition
 * and waited-for queries and the Controller status lines.
 */
package wash.simulation.model;

import java.util.Collection;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Starting and finishing conditions and restrictions for all actuators (especially the hatch lock)
 * of all possible program steps.
 */
public class ProgramStep {

	private final String mnemonic;
	/**
	 * Both are NO_HEATING (-1) when the step has no temperature window; otherwise lo is hi minus
	 * TEMPERATURE_INTERVAL.
	 */
	private final int lo, hi; // in °C
	private final boolean isWashing;
	private final int minutes;

	private final static int TEMPERATURE_INTERVAL = 2;
	private final static int NO_HEATING = -1;

	public enum TemperatureRange {BELOW, IN_RANGE, ABOVE}

	;

	public enum Status {WAITING, ACTIVE, DONE, FAILED}

	;

	public record StateWaitedFor(String message, Controller controller) {
	}

	private record StateCheck(Predicate<WashingState> condition, String failureMessage,
	                          StateWaitedFor stateWaitedFor) {
		public StateCheck(Predicate<WashingState> condition, String failureMessage) {
			this(condition, failureMessage, null);
		}

		public StateCheck(Predicate<WashingState> condition, String failureMessage, String waitedForMessage,
		                  Controller controller) {
			this(condition, failureMessage, new StateWaitedFor(waitedForMessage, controller));
		}
	}

	/**
	 * Each constant names an objective for messages and builds status lines from the live state.
	 * For example, WATER gives "the water level was 12.50 l," followed by the valve and pump
	 * lines. Locale.US keeps the decimal separator a dot.
	 */
	public enum Controller {
		WATER("water level", "reached",
				state -> new String[]{
						String.format(Locale.US, "the water level was %.2f l,", state.getWaterLevel()),
						"the inlet valve was " + (state.isFilling() ? "OPEN" : "CLOSED") + ", and",
						"the drain pump was " + (state.isDraining() ? "RUNNING" : "IDLE") + "."
				}),
		TEMPERATURE("temperature", "reached",
				state -> new String[]{
						"the heating element was " + (state.isHeating() ? "ON" : "OFF") + " and",
						String.format(Locale.US, "the water temperature was %.2f degrees.", state.getTemperature())
				}),
		SPIN("spin mode", "set",
				state -> new String[]{
						"the barrel was " + (switch (state.getSpinMode()) {
							case IDLE -> "NOT spinning (IDLE)";
							case LEFT, RIGHT -> "spinning (slowly) " + state.getSpinMode();
							case FAST -> "spinning FAST";
							default -> state.getSpinMode().toString();
						}) + "."
				});

		public final String objective, objectiveSuffix;
		public final Function<WashingState, String[]> statusSupplier;

		Controller(String objective, String objectiveSuffix, Function<WashingState, String[]> statusSupplier) {
			this.objective = objective;
			this.objectiveSuffix = objectiveSuffix;
			this.statusSupplier = statusSupplier;
		}
	}

	/**
	 * These instances are shared, so the same RINSE object appears several times in a program and
	 * its check lists are built only once. PRE and MAIN40 have the same mnemonic and differ only
	 * in minutes. withoutWater adds its empty-barrel exit condition before the chained calls. As a
	 * result, CENTRIFUGE's exit requires, in order: an empty barrel, a stopped barrel, idle
	 * machinery and an unlocked hatch.
	 */
	private static final ProgramStep
			PRE = wash("WASH 40\u00b0C", 20, 40),
			MAIN40 = wash("WASH 40\u00b0C", 30, 40),
			MAIN60 = wash("WASH 60\u00b0C", 30, 60),
			RINSE = wash("RINSE", 2, NO_HEATING),
			CENTRIFUGE = withoutWater("CENTRIFUGE", 5)
					.keep(WashingState::isSpinningFast, "barrel must spin fast", "barrel to spin fast", Controller.SPIN)
					.keep(WashingState::isDraining, "drain pump must run during centrifuge", "drain pump to run", Controller.WATER)
					.leave(WashingState::isNotSpinning, "barrel must stop spinning")
					.leave(WashingState::allActuatorsIdle, "all machinery must be idle")
					.leave(WashingState::isUnlocked, "hatch must be unlocked")
					, DRAIN = withoutWater("DRAIN", 0)
			.keep(WashingState::isClosed, "hatch must be closed")
			.leave(WashingState::allActuatorsIdle, "all machinery must be idle")
			.leave(WashingState::isUnlocked, "hatch must be unlocked")
			, STOPPED = idle("STOPPED")
			.leave(WashingState::allActuatorsIdle, "all machinery must be idle");

	/**
	 * Rows are indexed by position: 0 holds only STOPPED, 1 the 40°C wash, 2 the prewash plus the
	 * 60°C wash, and 3 only DRAIN.
	 */
	public static final ProgramStep[][] PROGRAMS = {
			{STOPPED},
			{MAIN40, RINSE, RINSE, RINSE, RINSE, RINSE, CENTRIFUGE},
			{PRE, MAIN60, RINSE, RINSE, RINSE, RINSE, RINSE, CENTRIFUGE},
			{DRAIN}
	};

	public boolean entryConditionsFulfilled(WashingState state) {
		// Tests the invariants without reporting anything. allMatch stops at the first failure, so
		// later checks such as the relay check may not run.
		return invariants.stream().allMatch(invariant -> invariant.condition.test(state));
	}

	public boolean allInvariantsFulfilled(WashingState state) {
		// Evaluates every invariant and reports each failing one through programStepFailed, so two
		// broken invariants produce two reports.
		boolean fulfilled = true;
		for (StateCheck invariant : invariants) {
			if (!invariant.condition.test(state)) {
				state.programStepFailed("Program failed in step " + mnemonic + ":", invariant.failureMessage + "!");
				fulfilled = false;
			}
		}

		return fulfilled;
	}

	public boolean exitConditionsFulfilled(WashingState state) {
		return exitConditions.stream().allMatch(exitCondition -> exitCondition.condition.test(state));
	}

	public String[] getCurrentlyUnfulfilledInvariants(WashingState state) {
		return getUnfulfilledConditions(state, invariants);
	}

	public String[] getCurrentlyUnfulfilledExitConditions(WashingState state) {
		return getUnfulfilledConditions(state, exitConditions);
	}

	public Optional<StateWaitedFor> getInvariantBeingWaitedFor(WashingState state) {
		// Returns the first unmet invariant, in insertion order, that carries a StateWaitedFor. In
		// a heated wash step the water-level check comes first, so WATER is reported until the
		// barrel is about half full, and TEMPERATURE after that.
		return invariants.stream()
				.filter(invariant -> !invariant.condition.test(state))
				.map(invariant -> invariant.stateWaitedFor)
				.filter(Objects::nonNull)
				.findFirst();
	}

	private static String[] getUnfulfilledConditions(WashingState state, Collection<StateCheck> conditions) {
		// Returns the failure messages of the checks that currently fail, in insertion order; an
		// empty array means all of them hold.
		return conditions.stream().filter(condition -> !condition.condition.test(state))
				.map(condition -> condition.failureMessage).toArray(String[]::new);
	}

	public TemperatureRange temperatureRange(double temperature) {
		// Returns null instead of a range for steps without heating, such as RINSE or DRAIN.
		if (lo < 0 || hi < 0) return null;

		// With hi 40 and lo 38: 37.5 is BELOW, 39 is IN_RANGE, and 40 or above is ABOVE.
		if (temperature < lo) return TemperatureRange.BELOW;
		if (temperature < hi) return TemperatureRange.IN_RANGE;
		return TemperatureRange.ABOVE;
	}

	public long washingMillis() {
		// Non-washing steps such as CENTRIFUGE count no washing time even though they have
		// minutes.
		return isWashing ? expectedMillis() : 0;
	}

	public long expectedMillis() {
		// Computed in int and widened on return; 30 minutes gives 1_800_000.
		return minutes * 60 * 1000;
	}

	public boolean usesHeating() {
		return isWashing && lo > 0 && hi > 0;
	}

	public String toMnemonic() {
		return mnemonic;
	}

	public int relayIntervalLimit() {
		// Zero for unheated steps; otherwise 4000 / (hi - 20), giving 200 at 40°C and 100 at 60°C.
		// The result is compared against state.getRelayInterval, which the warning text reports in
		// seconds.
		return lo < 0 || hi < 0 ? 0 : 2 * 2_000 / (hi - 20);
	}

	@Override
	public String toString() {
		// For example "RINSE (2 minutes)"; DRAIN and STOPPED have 0 minutes and show only the
		// mnemonic.
		return minutes <= 0 ? mnemonic : mnemonic + " (" + minutes + " minutes)";
	}

	/**
	 * These lists are initialized before the constructor body despite their position, so the
	 * constructor's keep and leave calls can add to them. Copy-on-write iteration never throws
	 * ConcurrentModificationException.
	 */
	private final Collection<StateCheck> invariants = new CopyOnWriteArrayList<>();
	private final Collection<StateCheck> exitConditions = new CopyOnWriteArrayList<>();

	private ProgramStep(String mnemonic, int minutes, boolean isWashing, boolean requireEmpty, int hi) {
		this.mnemonic = mnemonic;
		this.minutes = minutes;
		this.isWashing = isWashing;

		if (isWashing) {
			// Added first, so it is the first invariant of every washing step and is the first
			// candidate in getInvariantBeingWaitedFor.
			keep(WashingState::isAboutHalfFull, "machine must be filled to about half with water", "machine to be filled to about half with water", Controller.WATER);

			if (hi > 0) {
				// lo and this.hi must be assigned before the messages below format them; MAIN60
				// gets the window 58 to 60.
				lo = hi - TEMPERATURE_INTERVAL;
				this.hi = hi;
				keep(state -> state.temperatureIsBelow(this.hi),
						String.format(Locale.US, "water too hot, clothes damaged: temperature must be < %d\u00b0C", this.hi));
				keep(state -> state.temperatureIsAbove(lo),
						String.format(Locale.US, "water too cool: temperature must be >= %d\u00b0C", lo), "water to become warm enough for washing", Controller.TEMPERATURE);
				keep(WashingState::isSpinningSlowly, "barrel must spin slowly");
				keep(WashingState::isChangingSpinDirectionEveryMinute, "barrel must change direction every minute");
				// never fails; damages the relay once if it is switched too often
				keep(state -> {
					int relayInterval = state.getRelayInterval();
					int limit = relayIntervalLimit();

					// A negative interval is ignored. The isRelayDamaged guard means the damage is
					// marked and the warning issued only once.
					if (relayInterval >= 0 && relayInterval < limit && !state.isRelayDamaged()) {
						state.setRelayDamaged();
						state.warn("The heating relay has taken physical damage. It was switched on/off too frequently",
								String.format(Locale.US, "(about every %d s, should be >= %d s at %d\u00b0C). The damaged relay is now", relayInterval, limit, this.hi),
								"stuck in the HEATING ON position -- no matter what the control software requests!");
					}
					return true;
				}, "(error message unused)");
			} else {
				this.hi = NO_HEATING;
				lo = NO_HEATING;
			}
		} else {
			this.hi = NO_HEATING;
			lo = NO_HEATING;
			// Waterless and idle steps forbid heating. The attached StateWaitedFor lets
			// TEMPERATURE be reported while the element turns off.
			keep(Predicate.not(WashingState::isHeating), "heating must be off", "heating to turn off", Controller.TEMPERATURE);
		}

		if (requireEmpty) {
			// STOPPED is built through idle, passes false here, and so has no empty-barrel exit
			// condition.
			leave(WashingState::isPracticallyEmpty, "barrel must be empty of water");
		}
	}

	private static ProgramStep wash(String mnemonic, int minutes, int hi) {
		return new ProgramStep(mnemonic, minutes, true, true, hi);
	}

	private static ProgramStep withoutWater(String mnemonic, int minutes) {
		return new ProgramStep(mnemonic, minutes, false, true, NO_HEATING);
	}

	private static ProgramStep idle(String mnemonic) {
		return new ProgramStep(mnemonic, 0, false, false, NO_HEATING);
	}

	/**
	 * keep and leave return this so the static initializers can chain them.
	 */
	private ProgramStep keep(Predicate<WashingState> invariant, String failureMessage) {
		invariants.add(new StateCheck(invariant, failureMessage));
		return this;
	}

	private ProgramStep keep(Predicate<WashingState> invariant, String failureMessage, String waitedForMessage, Controller controller) {
		invariants.add(new StateCheck(invariant, failureMessage, waitedForMessage, controller));
		return this;
	}

	private ProgramStep leave(Predicate<WashingState> exitCondition, String failureMessage) {
		exitConditions.add(new StateCheck(exitCondition, failureMessage));
		return this;
	}


}

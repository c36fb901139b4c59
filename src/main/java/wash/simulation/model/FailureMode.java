/*
 * Lists the ways the simulated machine can fail, each pairing a WashingState predicate with a
 * short explanation. registerTriggers installs one trigger per constant on a given state, so
 * whenever a predicate holds, that state is failed with the matching mode. getDescription and
 * toString format the mode for messages.
 */
package wash.simulation.model;

import java.util.function.Predicate;

/**
 * Various failure modes of the simulated machine.
 * For each failure mode, the {@code condition} which triggers it is given in the enum constants,
 * along with a short {@code explanation}.
 */
public enum FailureMode {
	OVERFLOWING_WHILE_FILLING(WashingState::isUnlockedWithWaterAndFilling,
			"hatch unlocked, water in barrel, valve open"),
	UNLOCKED_WITH_WATER(WashingState::isUnlockedWithWater,
			"hatch unlocked, water in barrel"),
	USER_IN_DANGER(WashingState::isUnlockedWithSpinningBarrel,
			"hatch unlocked, barrel spinning"),
	DRAIN_OVERFLOWING(WashingState::bothDrainingAndFilling,
			"drain and valve both open"),
	MECHANICAL_DAMAGE(WashingState::isCentrifugingWithWater,
			"centrifuge on, water in machine"),
	OVERFILLING(WashingState::isOverfilling,
			"barrel full, valve open"),
	OVERHEATING(WashingState::isOverHeating,
			"temperature > 100\u00b0C"),
	CONCURRENCY_ERROR(WashingState::concurrencyError,
			"see explanation above");


	private final String explanation;
	private final Predicate<WashingState> condition;

	FailureMode(Predicate<WashingState> condition, String explanation) {
		this.explanation = explanation;
		this.condition = condition;
	}

	String getDescription(String time) {
		return this.toString() + " (" + explanation + ", at t=" + time + ")";
	}

	/**
	 * Each lambda captures its own mode and re-tests that mode's predicate against this same state
	 * instance.
	 */
	static void registerTriggers(WashingState state) {
		for (FailureMode mode : values()) {
			state.when(() -> mode.condition.test(state),
					() -> state.fail(mode)
			);
		}
	}

	@Override
	public String toString() {
		// Underscores become spaces. For example, getDescription("5") on USER_IN_DANGER yields
		// "USER IN DANGER (hatch unlocked, barrel spinning, at t=5)".
		return super.toString().replace('_', ' ');
	}
}

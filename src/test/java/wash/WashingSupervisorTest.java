/*
 * Holds a running program to the supervisor's rules. startWashing brings program 1 into its first
 * wash step through direct WashingIO calls. Each test then breaks a rule, by draining during the
 * step, switching the heater relay repeatedly, or sleeping in a program thread, and waits until
 * the report, the step labels or awaitButton show the consequence.
 */
package wash;

import static factory.Windows.onEdt;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wash.Machine.await;

import java.awt.Color;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import wash.io.WashingIO;
import wash.io.WashingIO.Spin;

/** The rules the supervisor holds a washing program to. */
class WashingSupervisorTest {
	private static final int SPEED = 200;

	/** Brings program 1 into its first step: half full, 38-40 °C, barrel turning. */
	private static void startWashing(Machine m) {
		WashingIO io = m.io;
		m.lockAndFill(10);
		io.heat(true);
		await("the water warms", () -> io.getTemperature() >= 38.4);
		io.heat(false);
		io.setSpinMode(Spin.LEFT);
		m.awaitReport("step 1 of 7, WASH 40°C (30 minutes): ACTIVE");
	}

	@Test
	void aStepFailsWhenItBreaksAnInvariant() {
		try (Machine m = new Machine(SPEED)) {
			startWashing(m);
			// Draining during WASH 40°C breaks its half-full invariant, so the step must turn
			// FAILED in the report and its label red.
			m.io.drain(true);
			String report = m.awaitReport("WASH 40°C (30 minutes): FAILED");
			assertTrue(report.contains("broken in WASH 40°C: machine must be filled to about half with water"), report);
			await("the step shows as failed", () -> onEdt(() -> m.components(c -> c instanceof JLabel l && "WASH 40°C".equals(l.getText()))
					.get(0).getBackground().equals(Color.RED)));
		}
	}

	@Test
	void aRelaySwitchedTooOftenSticks() {
		try (Machine m = new Machine(SPEED)) {
			startWashing(m);
			// After three on/off pairs the relay sticks. Inside await, heat(false) is sent on
			// every poll, and the wait ends only when the report still says ON.
			for (int i = 0; i < 3; i++) {
				m.io.heat(true);
				m.io.heat(false);
			}
			await("the relay sticks", () -> {
				m.io.heat(false);
				return m.io.toString().contains("the heating element was ON");
			});
		}
	}

	/** A program thread, by its name. */
	private static class WashingProgram extends Thread {
		private final WashingIO io;

		WashingProgram(WashingIO io) {
			this.io = io;
		}

		@Override
		public void run() {
			// Locks and opens the inlet, then sleeps instead of polling the level. The supervisor
			// must report this as a CONCURRENCY ERROR through awaitButton.
			io.lock(true);
			io.fill(true);
			try {
				Thread.sleep(60_000); // rather than waiting to hear that the barrel is filled
			} catch (InterruptedException e) {
				// the test is over
			}
		}
	}

	@Test
	void aProgramThatSleepsToWaitForAStepIsReported() throws InterruptedException {
		try (Machine m = new Machine(SPEED)) {
			m.select(1);
			WashingProgram program = new WashingProgram(m.io);
			program.start();
			Error failure = assertInstanceOf(Error.class, m.awaitButton());
			assertTrue(failure.getMessage().startsWith("CONCURRENCY ERROR"), failure.getMessage());
			// Interrupting ends the minute-long sleep, so join returns promptly and the thread
			// does not outlive the machine.
			program.interrupt();
			program.join();
		}
	}
}

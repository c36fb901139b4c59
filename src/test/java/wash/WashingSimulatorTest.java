/*
 * Drives a simulated washing machine through a Machine fixture that each test opens in
 * try-with-resources, so it is closed when the test ends. The tests press buttons or keys or call
 * WashingIO directly, then wait with await or awaitReport until the status report, the lit display
 * pixels or the Swing components show the effect. Swing state is read through onEdt so that it is
 * touched on the event dispatch thread. SLOW serves the tests of buttons, display and keys, and
 * FAST serves those that wait on filling, heating or failures. The last two tests check hatch
 * geometry and a blur kernel without any machine.
 */
package wash;

import static factory.Windows.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wash.Machine.await;

import java.awt.Color;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import examples.WashExample;
import wash.io.WashingIO;
import wash.io.WashingIO.Spin;
import wash.simulation.model.FailureMode;
import wash.simulation.view.Hatch;
import wash.simulation.view.autogen.GaussianData;

/** The jobs of the washing machine, as a lab program and a user meet them. */
class WashingSimulatorTest {
	/** Fast enough for the tests that need simulated time, and no faster: a machine never stops. */
	private static final int SLOW = 10, FAST = 200;

	@Test
	void opensWithTheHatchOpenAndTheDisplayOnAndStartsOnce() {
		// The window, the first report and the display all appear with no program running. A
		// second startSimulation on the same simulator must throw IllegalThreadStateException, the
		// exception Thread.start gives for a thread already started.
		try (Machine m = new Machine(SLOW)) {
			assertTrue(onEdt(m.frame::isShowing));
			String report = m.awaitReport("the hatch was OPEN");
			assertTrue(report.contains("the water temperature was 21.23 degrees"), report);
			// the temperature, and " -:--" for the time
			await("the display is lit", () -> m.litPixels(m.displayPanel(0)) > 0 && m.litPixels(m.displayPanel(1)) > 0);
			assertThrows(IllegalThreadStateException.class, m.simulator::startSimulation);
		}
	}

	@Test
	void aProgramButtonClosesTheHatchAndIsReturnedOnce() {
		try (Machine m = new Machine(SLOW)) {
			// Pressing 0 after 2 shows that each press is delivered on its own, rather than the
			// first value being returned again.
			m.press(2);
			assertEquals(2, m.awaitButton());
			m.awaitReport("program 2", "the hatch was CLOSED");
			m.press(0);
			assertEquals(0, m.awaitButton());
		}
	}

	@Test
	void actuatorsShowOnTheMachineAndTheDisplay() {
		try (Machine m = new Machine(FAST)) {
			WashingIO io = m.io;
			m.select(1);
			Component icons = m.displayPanel(2);
			// This is the baseline lit-pixel count of the icon panel before any actuator is on.
			// Each icon check below compares against it or against the locked count, so an icon
			// counts as lit only if it adds pixels.
			int none = m.litPixels(icons);
			io.lock(true);
			m.awaitReport("the hatch was LOCKED");
			await("the lock icon is lit", () -> m.litPixels(icons) > none);
			int locked = m.litPixels(icons);

			io.fill(true);
			m.awaitReport("the inlet valve was OPEN");
			await("the fill icon is lit", () -> m.litPixels(icons) > locked);
			// Filling past 6 before closing the valve gives the drain pump water to remove, so the
			// level reaching 0 later shows the pump works.
			await("the barrel fills", () -> io.getWaterLevel() > 6);
			io.fill(false);
			io.heat(true);
			m.awaitReport("the heating element was ON");
			await("the heat icon is lit", () -> m.litPixels(icons) > locked);
			io.heat(false);
			io.setSpinMode(Spin.LEFT);
			m.awaitReport("spinning (slowly) LEFT");
			io.setSpinMode(Spin.IDLE);
			io.drain(true);
			m.awaitReport("the drain pump was RUNNING");
			await("the drain icon is lit", () -> m.litPixels(icons) > locked);
			await("the barrel empties", () -> io.getWaterLevel() == 0);
		}
	}

	@Test
	void sensorsFollowThePhysicsAndBusyWaitIsReported() {
		try (Machine m = new Machine(FAST)) {
			WashingIO io = m.io;
			// Inlet water is cold, so the temperature should sit near 7.9 until heating starts.
			// The level is kept to show that heating alone does not change it.
			m.lockAndFill(8);
			double level = io.getWaterLevel();
			assertEquals(7.9, io.getTemperature(), 0.5, "cold water comes in");
			io.heat(true);
			await("the water warms", () -> io.getTemperature() > 20);
			io.heat(false);
			assertEquals(level, io.getWaterLevel(), 0.05, "the level holds with the valve closed");

			// Half a second of back-to-back getTemperature calls, with no sleep, is the busy wait
			// under test. The simulator must answer by delivering an Error beginning with
			// CONCURRENCY ERROR through awaitButton instead of a button number.
			long end = System.currentTimeMillis() + 500;
			while (System.currentTimeMillis() < end) {
				io.getTemperature();
			}
			Error failure = assertInstanceOf(Error.class, m.awaitButton());
			assertTrue(failure.getMessage().startsWith("CONCURRENCY ERROR"), failure.getMessage());
		}
	}

	@Test
	void theExampleCompletesProgramsPressedOnTheButtons() throws InterruptedException {
		try (Machine m = new Machine(FAST)) {
			// control() blocks, so the example controller gets its own thread. The test interrupts
			// and joins it at the end so the thread does not outlive the machine.
			Thread controller = new Thread(() -> {
				try {
					new WashExample(m.io, FAST).control();
				} catch (InterruptedException e) {
					// the test is over
				}
			});
			controller.start();
			m.press(1);
			m.awaitReport("program 1", "program completed", "the hatch was OPEN", "washing progress 100%");
			await("the tick is green", () -> onEdt(() -> m.components(c -> c instanceof JLabel l && "✔".equals(l.getText()))
					.get(0).getBackground().equals(Color.GREEN)));

			// a wash stopped half way is drained
			m.press(2);
			await("the barrel fills", () -> m.io.getWaterLevel() > 5);
			// Program 3 is pressed while program 2 still has water above level 5. Before
			// completing, it must get rid of that water, which the 0.00 l in the report confirms.
			m.press(3);
			String report = m.awaitReport("program 3", "program completed", "the hatch was OPEN");
			assertTrue(report.contains("the water level was 0.00 l"), report);
			controller.interrupt();
			controller.join();
		}
	}

	/**
	 * Runs once for each FailureMode except CONCURRENCY_ERROR, which the busy-wait and
	 * sleeping-program tests cover. Each case sets the actuators that trigger its mode, and the
	 * machine must then deliver an Error named after the mode, show the mode on the control strip,
	 * and leave heating off and the inlet closed.
	 */
	@ParameterizedTest
	@EnumSource(value = FailureMode.class, names = "CONCURRENCY_ERROR", mode = EnumSource.Mode.EXCLUDE)
	void eachFailureShowsStopsTheMachineAndEndsTheWait(FailureMode mode) {
		try (Machine m = new Machine(FAST)) {
			WashingIO io = m.io;
			// These three modes are triggered on a locked barrel that already holds water, so
			// level 2 is reached first.
			if (mode == FailureMode.UNLOCKED_WITH_WATER || mode == FailureMode.MECHANICAL_DAMAGE || mode == FailureMode.OVERFILLING) {
				m.lockAndFill(2);
			}
			switch (mode) {
				case OVERFLOWING_WHILE_FILLING -> io.fill(true);
				case UNLOCKED_WITH_WATER -> io.lock(false);
				case USER_IN_DANGER -> io.setSpinMode(Spin.LEFT);
				case DRAIN_OVERFLOWING -> {
					io.drain(true);
					io.fill(true);
				}
				case MECHANICAL_DAMAGE -> io.setSpinMode(Spin.FAST);
				case OVERFILLING -> io.fill(true);
				case OVERHEATING -> io.heat(true);
				// A FailureMode added without a trigger here fails the test instead of passing
				// silently.
				default -> throw new AssertionError(mode);
			}
			Error failure = assertInstanceOf(Error.class, m.awaitButton());
			assertTrue(failure.getMessage().startsWith(mode.toString()), failure.getMessage());
			await("the control strip names the failure", () -> onEdt(() ->
					!m.components(c -> c instanceof JLabel l && mode.toString().equals(l.getText())).isEmpty()));
			String report = io.toString();
			assertTrue(report.contains("the heating element was OFF"), report);
			assertTrue(report.contains("the inlet valve was CLOSED"), report);
		}
	}

	@Test
	void manualControlsWorkUntilAProgramLocksAndStatusIsReported() {
		// Each machine's controls take M and S for themselves, the first machine's first: start
		// afresh, so that the keys reach this machine.
		onEdt(() -> {
			// With null, AWT installs a new DefaultKeyboardFocusManager, which drops whatever key
			// handling earlier machines set up on the old one.
			KeyboardFocusManager.setCurrentKeyboardFocusManager(null);
			return null;
		});
		try (Machine m = new Machine(SLOW)) {
			Component controls = onEdt(() -> m.components(c -> c.getClass().getSimpleName().equals("ManualControls")).get(0));
			m.key(KeyEvent.VK_M);
			await("M shows the manual controls", () -> onEdt(controls::isVisible));
			AbstractButton drain = onEdt(() -> (AbstractButton) m.components(c -> c instanceof AbstractButton b && "Drain".equals(b.getText())).get(0));
			// The Drain button toggles: the first click starts the pump and the second sets it
			// IDLE, each confirmed in the report.
			onEdt(() -> {
				drain.doClick();
				return null;
			});
			m.awaitReport("the drain pump was RUNNING");
			onEdt(() -> {
				drain.doClick();
				return null;
			});
			m.awaitReport("the drain pump was IDLE");

			// A selected and locked program counts as active. The manual controls must then hide
			// and the "Washing program active" label must appear.
			m.select(1);
			m.io.lock(true);
			await("the manual controls give way", () -> onEdt(() -> !drain.isShowing()
					&& !m.components(c -> c instanceof JLabel l && l.getText().startsWith("Washing program active")).isEmpty()));

			// S prints the status to System.err, so the stream is swapped for a buffer only while
			// the key is sent, and restored in finally even if sending fails.
			PrintStream err = System.err;
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			System.setErr(new PrintStream(printed, true));
			try {
				m.key(KeyEvent.VK_S);
			} finally {
				System.setErr(err);
			}
			assertTrue(printed.toString().contains("the hatch was LOCKED"), printed.toString());
			assertTrue(m.io.toString().startsWith("program 1 at "), m.io.toString());
		}
	}

	@Test
	void sparklesAreClippedToTheWindowWhereTheHatchDrawsIt() {
		Hatch hatch = new Hatch(null);
		Rectangle window = Hatch.HATCH_WINDOW_RECT, bounds = Hatch.BOUNDS;
		// Mask 0 is the closed hatch, whose bounds must match HATCH_WINDOW_RECT on the left, top
		// and bottom within half a pixel.
		Rectangle2D closed = hatch.getWindowMask(0).getBounds2D();
		assertEquals(window.x, closed.getMinX(), 0.5);
		assertEquals(window.y, closed.getMinY(), 0.5);
		assertEquals(window.getMaxY(), closed.getMaxY(), 0.5);
		// fully open by 0.55 rad, the hatch narrows towards its left side and stretches about its middle
		double cos = Math.cos(0.55), stretch = Hatch.PERSPECTIVE_DY_FACTOR * Math.sin(0.55);
		Rectangle2D open = hatch.getWindowMask(1).getBounds2D();
		// The window's offset from the hatch's left side shrinks by cos 0.55 (about 0.85). The top
		// edge moves up by stretch times half the hatch height, and its offset from the hatch top
		// grows by the factor 1 + stretch.
		assertEquals(bounds.x + cos * (window.x - bounds.x), open.getMinX(), 0.5);
		assertEquals(bounds.y - stretch * bounds.height / 2 + (1 + stretch) * (window.y - bounds.y), open.getMinY(), 0.5);
	}

	@Test
	void theFloodJawsBlurKeepsAnOpaqueShapeOpaque() {
		// All nine pixels are opaque black. The unsigned shift by 24 extracts the convolved
		// centre's alpha as 0 to 255, which must stay at 255 within 1.
		BufferedImage shape = new BufferedImage(3, 3, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < 9; i++) shape.setRGB(i % 3, i / 3, Color.BLACK.getRGB());
		int centre = new ConvolveOp(GaussianData.KERNEL).filter(shape, null).getRGB(1, 1);
		assertEquals(255, centre >>> 24, 1);
	}
}

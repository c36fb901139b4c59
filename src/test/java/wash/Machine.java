package wash;

import static factory.Windows.newFrame;
import static factory.Windows.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JFrame;

import wash.io.WashingIO;
import wash.simulation.WashingSimulator;

/** A simulated washing machine under test: its window, and the IO a lab program gets. */
class Machine implements AutoCloseable {
	final WashingSimulator simulator;
	final JFrame frame;
	final WashingIO io;

	Machine(int speed) {
		AtomicReference<WashingSimulator> created = new AtomicReference<>();
		frame = newFrame("Washing Machine", () -> created.set(new WashingSimulator(speed)));
		simulator = created.get();
		io = simulator.startSimulation();
	}

	/** Presses a program button as a user does, with the mouse. */
	void press(int button) {
		onEdt(() -> {
			Component panel = components(c -> c.getClass().getSimpleName().equals("ButtonPanel")).get(0);
			int x = (int) ((button + 0.5) * panel.getWidth() / 4), y = panel.getHeight() / 2;
			for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
				panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
			}
			return null;
		});
	}

	/** Presses a program button and waits until a lab program gets it. */
	void select(int button) {
		press(button);
		assertEquals(button, awaitButton());
	}

	/** Selects program 1, then locks the hatch and lets in the given amount of water. */
	void lockAndFill(double litres) {
		select(1);
		io.lock(true);
		io.fill(true);
		await("the barrel fills", () -> io.getWaterLevel() >= litres);
		io.fill(false);
	}

	/** Presses a key as a user does, with the window in focus. */
	void key(int keyCode) {
		onEdt(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(
				new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED)));
	}

	/** The components in the window that match. Call on the event thread. */
	List<Component> components(Predicate<Component> match) {
		List<Component> found = new ArrayList<>();
		collect(frame.getLayeredPane(), match, found);
		return found;
	}

	private static void collect(Container container, Predicate<Component> match, List<Component> found) {
		for (Component c : container.getComponents()) {
			if (match.test(c)) {
				found.add(c);
			}
			if (c instanceof Container inner) {
				collect(inner, match, found);
			}
		}
	}

	/** Waits until the status report contains all the texts, and returns the report. */
	String awaitReport(String... texts) {
		AtomicReference<String> report = new AtomicReference<>();
		await("the status report shows " + List.of(texts), () -> {
			report.set(io.toString());
			return Arrays.stream(texts).allMatch(report.get()::contains);
		});
		return report.get();
	}

	/** The panel of the display whose index is given: 0 temperature, 1 time, 2 icons. */
	Component displayPanel(int index) {
		return onEdt(() -> ((Container) components(c -> c.getClass().getSimpleName().equals("Display")).get(0)).getComponent(index));
	}

	/**
	 * Waits for the program button the user pressed, as a lab program does.
	 *
	 * @return the button, or the Error that awaitButton threw
	 */
	Object awaitButton() {
		AtomicReference<Object> result = new AtomicReference<>();
		Thread t = new Thread(() -> {
			try {
				result.set(io.awaitButton());
			} catch (InterruptedException | Error e) {
				result.set(e);
			}
		});
		t.start();
		await("awaitButton returns", () -> result.get() != null);
		return result.get();
	}

	/** The number of lit LED pixels in the component. */
	int litPixels(Component c) {
		return onEdt(() -> {
			BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			c.paint(g);
			g.dispose();
			int lit = 0;
			for (int y = 0; y < image.getHeight(); y++) {
				for (int x = 0; x < image.getWidth(); x++) {
					Color color = new Color(image.getRGB(x, y));
					if (color.getRed() > 200 && color.getGreen() > 150 && color.getBlue() < 100) {
						lit++;
					}
				}
			}
			return lit;
		});
	}

	/** Polls the condition until it holds, failing after a minute. */
	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting until " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Leaves the machine quiet, so that it does not slow down later tests: unless it has failed,
	 * it is switched off and emptied. Then closes the window.
	 */
	@Override
	public void close() {
		if (!io.toString().contains("FAILURE")) {
			io.heat(false);
			io.fill(false);
			io.setSpinMode(WashingIO.Spin.IDLE);
			io.drain(true);
			await("the barrel empties", () -> io.getWaterLevel() == 0);
			io.drain(false);
		}
		onEdt(() -> {
			frame.dispose();
			return null;
		});
	}
}

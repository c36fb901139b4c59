package examples;

import wash.io.WashingIO;
import wash.io.WashingIO.Spin;
import wash.simulation.WashingSimulator;

/**
 * Opens the washing machine at speed N (first argument, default 50) and waits for its buttons.
 * Each program pressed runs in a thread of its own, replacing the one before, and keeps the rules
 * of ProgramStep, so it completes: 0 stops everything, 1 washes at 40 °C, 2 prewashes at 40 °C
 * and washes at 60 °C, and both then rinse five times and centrifuge; 3 drains.
 */
public class WashExample {
	private final WashingIO io;
	private final int speed;

	/** Opens the machine and runs the programs pressed on it. */
	public static void main(String[] args) throws InterruptedException {
		int speed = args.length > 0 ? Integer.parseInt(args[0]) : 50;
		new WashExample(new WashingSimulator(speed).startSimulation(), speed).control();
	}

	/** A controller for the machine behind io, simulated at the given speed. */
	public WashExample(WashingIO io, int speed) {
		this.io = io;
		this.speed = speed;
	}

	/** Runs the program of each button pressed, until the machine fails. */
	public void control() throws InterruptedException {
		Thread running = null;
		while (true) {
			int button;
			try {
				button = io.awaitButton();
			} catch (Error failure) {
				System.err.println("the machine failed: " + failure.getMessage());
				return;
			}
			if (running != null) {
				running.interrupt();
				running.join();
			}
			running = new Thread(() -> {
				try {
					runProgram(button);
				} catch (InterruptedException e) {
					allOff(); // another button was pressed
				}
			});
			running.start();
		}
	}

	private void runProgram(int program) throws InterruptedException {
		allOff();
		if (program == 0) {
			return;
		}
		io.lock(true);
		if (program == 1) {
			wash(40, 30);
		} else if (program == 2) {
			wash(40, 20);
			wash(60, 30);
		}
		if (program != 3) {
			for (int i = 0; i < 5; i++) {
				fillTo(10);
				sleep(2 * 60);
				drainAll();
			}
			// the barrel must be empty before it spins fast
			io.drain(true);
			io.setSpinMode(Spin.FAST);
			sleep(5 * 60);
			io.setSpinMode(Spin.IDLE);
		}
		drainAll();
		io.lock(false);
	}

	/**
	 * Keeps the water in [hi - 2, hi) for the given time, switching the relay seldom enough and
	 * the spin direction every minute, then drains the barrel.
	 */
	private void wash(int hi, int minutes) throws InterruptedException {
		fillTo(10);
		io.setSpinMode(Spin.LEFT);
		boolean left = true;
		double lastTurn = now();
		double start = Double.NaN; // when the range was reached
		while (Double.isNaN(start) || now() - start < minutes * 60) {
			double t = io.getTemperature();
			if (t < hi - 1.8) {
				io.heat(true);
			} else if (t >= hi - 0.9) {
				io.heat(false);
			}
			if (Double.isNaN(start) && t >= hi - 2) {
				start = now();
			}
			if (now() - lastTurn >= 60) {
				left = !left;
				io.setSpinMode(left ? Spin.LEFT : Spin.RIGHT);
				lastTurn = now();
			}
			sleep(5);
		}
		io.heat(false);
		io.setSpinMode(Spin.IDLE);
		drainAll();
	}

	private void fillTo(double litres) throws InterruptedException {
		io.fill(true);
		while (io.getWaterLevel() < litres) {
			sleep(1);
		}
		io.fill(false);
	}

	private void drainAll() throws InterruptedException {
		io.drain(true);
		while (io.getWaterLevel() > 0) {
			sleep(1);
		}
		io.drain(false);
	}

	private void allOff() {
		io.heat(false);
		io.fill(false);
		io.drain(false);
		io.setSpinMode(Spin.IDLE);
	}

	/** @return the simulated time in seconds */
	private double now() {
		return System.nanoTime() * 1e-9 * speed;
	}

	/** Sleeps the given number of simulated seconds. */
	private void sleep(double seconds) throws InterruptedException {
		Thread.sleep(Math.max(1, Math.round(seconds * 1000 / speed)));
	}
}

package wash.io;

/**
 * The washing machine as a control program sees it: actuators to switch and sensors to read.
 * All methods may be called from any thread.
 */
public interface WashingIO {

	/**
	 * Spin modes of the barrel: IDLE (still), LEFT and RIGHT (slowly, for washing) and FAST
	 * (centrifuge).
	 */
	enum Spin {IDLE, LEFT, RIGHT, FAST}

	/**
	 * Locks or unlocks the hatch. Locking works only once the hatch is closed.
	 */
	void lock(boolean on);

	/**
	 * Opens or closes the water inlet valve.
	 */
	void fill(boolean on);

	/**
	 * Starts or stops the drain pump.
	 */
	void drain(boolean on);

	/**
	 * Switches the heating element on or off.
	 */
	void heat(boolean on);

	/**
	 * Sets the spin mode of the barrel.
	 */
	void setSpinMode(Spin mode);

	/**
	 * Waits for the user to press a program button: 0 to stop, or 1 to 3 to select a program
	 * (returned once the hatch has closed). Each press is returned once.
	 *
	 * @return the number of the button pressed
	 * @throws InterruptedException if the calling thread is interrupted while waiting
	 * @throws Error                if the machine has failed
	 */
	int awaitButton() throws InterruptedException;

	/**
	 * @return the amount of water in the barrel, in litres
	 */
	double getWaterLevel();

	/**
	 * @return the temperature of the water, in degrees Celsius
	 */
	double getTemperature();
}

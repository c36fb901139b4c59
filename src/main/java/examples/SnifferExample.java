package examples;

import java.util.concurrent.CountDownLatch;

import network.Sniffer;

/** Intercepts three messages and prints the modulus and the ciphertext's length of each. */
public class SnifferExample {
	public static void main(String[] args) throws InterruptedException {
		CountDownLatch remaining = new CountDownLatch(3);
		Sniffer sniffer = new Sniffer((ciphertext, n) -> {
			System.out.println("n = " + n + ", ciphertext of " + ciphertext.length() + " characters");
			remaining.countDown();
		});
		// the sniffer runs forever: let the program end without it
		sniffer.setDaemon(true);
		sniffer.start();
		remaining.await();
	}
}

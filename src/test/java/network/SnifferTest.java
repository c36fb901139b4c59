/*
 * Starts a Sniffer on a daemon thread with a callback that queues each message it hands on. The
 * test then checks the first message is one of SnifferData.MESSAGES with an n greater than 1.
 */
package network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import network.autogen.SnifferData;

class SnifferTest {
	@Test
	void startedSnifferHandsOnMessagesOfSnifferData() throws InterruptedException {
		BlockingQueue<Sniffer.Message> received = new LinkedBlockingQueue<>();
		Sniffer sniffer = new Sniffer((ciphertext, n) -> received.add(new Sniffer.Message(ciphertext, n)));
		sniffer.setDaemon(true);
		sniffer.start();
		// poll returns null if nothing is queued within 2 s; contains(null) is then false, so the
		// test fails with its message.
		Sniffer.Message first = received.poll(2, TimeUnit.SECONDS);
		assertTrue(Arrays.asList(SnifferData.MESSAGES).contains(first), "not a message of SnifferData: " + first);
		assertTrue(first.n().compareTo(BigInteger.ONE) > 0);
	}
}

package network;

import java.math.BigInteger;

import network.autogen.SnifferData;
import network.sniffer.SnifferCallback;

import util.RandomSet;
import util.ThreadUtil;

/** Illicitly pilfering RSA messages in an attempt at industrial espionage. */
////////////////////////////////////////////////////////////////////////////////////////////////////
public class Sniffer extends Thread {
	public static record Message (String ciphertext, BigInteger n) {
		/** Creates a message whose modulus is given in base 36. */
		public Message (String ciphertext, String n) {
			// The modulus text is read in base 36, so "z" is 35.
			this(ciphertext, new BigInteger(n, 36));
		}
	}

	private static final long MESSAGE_PERIOD= 5000L;

	/** Sniffs network traffic. */
	public Sniffer (SnifferCallback cb) {
		super(() -> {
			RandomSet<Message> messages= new RandomSet<> (SnifferData.MESSAGES);
			// Runs until the program ends, delivering one picked message every 5s.
			while (true) {
				Message msg= messages.pick();
				cb.onMessageIntercepted(msg.ciphertext(), msg.n());
				ThreadUtil.sleepUninterruptibly(MESSAGE_PERIOD);
			}
		}, "sniffer");
	}
}

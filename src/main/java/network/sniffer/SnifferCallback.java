package network.sniffer;

import java.math.BigInteger;

/** Receives the messages that a {@link network.Sniffer} intercepts. */
@FunctionalInterface
public interface SnifferCallback {
	/** Called on the sniffer thread with an intercepted ciphertext and the modulus of its public key. */
	void onMessageIntercepted(String ciphertext, BigInteger n);
}

package msg.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A client of the chat server on the loopback address. A subclass receives the server's topics,
 * message texts and message counts through its callbacks, which run one at a time on a receiver thread.
 * <p>
 * Protocol: UTF-8 lines. The client sends {@code L<userName>} to log in; the server answers with
 * {@code T\t<topicId>\t<name>\t<info>}, {@code M\t<topicId>\t<index>\t<author>\t<text>} and
 * {@code C\t<topicId>\t<count>}, first for all that exists, then for each new one.
 */
public abstract class AbstractClient {

	/** TCP port of the chat server (the stand-in in stubs/ uses the same). */
	public static final int PORT= 47474;

	private final String userName;
	private Socket socket;
	private Thread receiver;

	/** Creates a client with the given user name; {@link #start()} connects it. */
	protected AbstractClient (String userName) {
		this.userName= userName;
	}

	/**
	 * Connects to the server, logs in, and starts the receiver thread that calls the callbacks.
	 * Returns at once.
	 * @throws UncheckedIOException if the server cannot be reached
	 */
	public void start () {
		try {
			socket= new Socket(InetAddress.getLoopbackAddress(), PORT);
			Writer output= new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			output.write("L" + userName + "\n");
			output.flush();
			BufferedReader input= new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			receiver= new Thread(() -> receive(input), "chat client " + userName);
			receiver.start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Closes the connection and waits for the receiver thread to end (unless called from it). */
	public void logOut () {
		try {
			socket.close();
			if (Thread.currentThread() != receiver) {
				receiver.join();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Reads the server's lines and calls the callback for each, until the connection closes. */
	private void receive (BufferedReader input) {
		try {
			for (String line; (line= input.readLine()) != null; ) {
				String[] f= line.split("\t", 5);
				switch (f[0]) {
					case "T" -> onNewTopic(Integer.parseInt(f[1]), f[2], f[3]);
					case "M" -> onNewMessageText(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3], f[4]);
					case "C" -> onNewMessageCount(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
				}
			}
		} catch (IOException e) {
			// the connection was closed, by logOut or by the server
		}
	}

	/** Called when a topic is created. Topic IDs run from 0. */
	protected abstract void onNewTopic (int topicId, String topicName, String topicInfo);

	/** Called for each message posted in a topic; the index is the message's position in the topic, from 0. */
	protected abstract void onNewMessageText (int topicId, int messageIndex, String author, String text);

	/** Called when a topic's number of messages has changed; the count is the topic's running total. */
	protected abstract void onNewMessageCount (int topicId, int messageCount);
}

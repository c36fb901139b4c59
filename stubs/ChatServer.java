/*
 * Stand-in for the lab's chat server: a small working server on the loopback address, written from
 * its callers in the tree (msg.client.AbstractClient, msg.client.test.ServerControl), not the real one.
 * Start it with `java stubs/ChatServer.java`; it runs until stopped.
 *
 * A connection's first line sets its role (UTF-8 lines):
 *   R<testId>   clears all topics and messages, drops the logged-in clients, starts the test's
 *               traffic, then answers with one byte and closes. Test id <T>x<M>: the server itself
 *               creates T topics and posts M messages among them, 10 ms apart (other ids: 3x30).
 *   L<userName> logs in: the client gets all topics, messages and counts so far, then each new one,
 *               as lines T\t<topicId>\t<name>\t<info>, M\t<topicId>\t<index>\t<author>\t<text>,
 *               C\t<topicId>\t<count> (each topic's count after the first ones, and after each M).
 *               Closing the connection logs out.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatServer {

	/** Same as msg.client.AbstractClient.PORT. */
	static final int PORT= 47474;
	static final long POST_PERIOD= 10L;

	/** A topic and its messages, each as author and text. */
	private record Topic (String name, String info, List<String[]> messages) {}

	/** Indexed by topic ID. */
	private final List<Topic> topics= new ArrayList<>();
	/** Logged-in clients and their output. */
	private final Map<Socket, Writer> clients= new LinkedHashMap<>();
	/** Counts restarts, so the traffic of an earlier test stops. */
	private int generation= 0;

	public static void main (String[] args) throws IOException {
		ChatServer server= new ChatServer();
		try (ServerSocket serverSocket= new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("chat server stand-in listening on " + serverSocket.getLocalSocketAddress());
			while (true) {
				Socket socket= serverSocket.accept();
				new Thread(() -> server.serve(socket)).start();
			}
		}
	}

	/** Serves one connection, according to its first line. */
	private void serve (Socket socket) {
		try (socket) {
			BufferedReader input= new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Writer output= new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			String line= input.readLine();
			if (line != null && line.startsWith("R")) {
				restart(line.substring(1).strip());
				output.write('K');
				output.flush();
			} else if (line != null && line.startsWith("L")) {
				logIn(socket, output);
				while (input.readLine() != null) {}
			}
		} catch (IOException e) {
			// the client went away, or a restart dropped it
		} finally {
			synchronized (this) {
				clients.remove(socket);
			}
		}
	}

	/** Resets the server and starts the traffic of the given test. */
	private synchronized void restart (String testId) throws IOException {
		int nTopics= 3, nMessages= 30;
		if (testId.matches("\\d+x\\d+")) {
			nTopics= Integer.parseInt(testId.substring(0, testId.indexOf('x')));
			nMessages= Integer.parseInt(testId.substring(testId.indexOf('x') + 1));
		} else {
			System.err.println("test id '" + testId + "' is not <topics>x<messages>: running 3x30");
		}
		generation++;
		for (Socket client : clients.keySet()) {
			client.close();
		}
		clients.clear();
		topics.clear();
		for (int t= 0; t < nTopics; t++) {
			topics.add(new Topic("topic " + t, "test " + testId, new ArrayList<>()));
		}
		int gen= generation, nPosts= nTopics == 0 ? 0 : nMessages;
		new Thread(() -> post(gen, nPosts)).start();
	}

	/** Posts the messages of a test round-robin among its topics, while no restart intervenes. */
	private void post (int gen, int nMessages) {
		try {
			for (int m= 0; m < nMessages; m++) {
				Thread.sleep(POST_PERIOD);
				synchronized (this) {
					if (gen != generation) {
						return;
					}
					int t= m % topics.size();
					List<String[]> messages= topics.get(t).messages();
					messages.add(new String[] {"user" + m % 4, "message " + m});
					for (Writer client : clients.values()) {
						sendMessage(client, t, messages.size() - 1);
						send(client, "C\t" + t + "\t" + messages.size());
					}
				}
			}
		} catch (InterruptedException e) {
			throw new Error("unexpected interruption", e);
		}
	}

	/** Sends all that exists to a new client and registers it for what comes. */
	private synchronized void logIn (Socket socket, Writer output) {
		for (int t= 0; t < topics.size(); t++) {
			send(output, "T\t" + t + "\t" + topics.get(t).name() + "\t" + topics.get(t).info());
			for (int i= 0; i < topics.get(t).messages().size(); i++) {
				sendMessage(output, t, i);
			}
		}
		for (int t= 0; t < topics.size(); t++) {
			send(output, "C\t" + t + "\t" + topics.get(t).messages().size());
		}
		clients.put(socket, output);
	}

	private void sendMessage (Writer output, int t, int index) {
		String[] message= topics.get(t).messages().get(index);
		send(output, "M\t" + t + "\t" + index + "\t" + message[0] + "\t" + message[1]);
	}

	/** Writes one line; a client that went away is removed when its connection ends. */
	private void send (Writer output, String line) {
		try {
			output.write(line + "\n");
			output.flush();
		} catch (IOException e) {
			// dropped with its connection
		}
	}
}

/*
 * Tests the lab's chat client against a server run as a separate Java process from
 * stubs/ChatServer.java, started once for the class and destroyed after it. Each test restarts
 * that server with a named test such as 2x6 through ServerControl. It then logs in a Recorder,
 * which collects topics, message texts and counts from the AbstractClient callbacks. logInUntil
 * waits on the recorder's monitor, woken by every count update, until the counts reach the
 * expected total, and then logs out so the test can compare what was recorded.
 */
package msg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import msg.client.AbstractClient;
import msg.client.test.MessagingLog;
import msg.client.test.ServerControl;

/** Runs the lab program's side of the chat tests against the stand-in server in stubs/. */
class ChatTest {
	private static final Duration TIMEOUT = Duration.ofSeconds(30);
	private static Process server;

	@BeforeAll
	static void startServer() throws Exception {
		// Runs the source file with the java launcher of the JVM running the tests, which compiles
		// and runs a single source file in one step.
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// The server's errors go to this process's stderr, while its stdout stays a pipe that is
		// read below.
		server = new ProcessBuilder(java, "stubs/ChatServer.java").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// the server prints one line once its port accepts, or exits (e.g. port in use)
		String listening = assertTimeoutPreemptively(TIMEOUT,
				() -> new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
		// readLine returns null if the server exits without printing, and this turns that case
		// into a failure.
		assertNotNull(listening, "the stand-in server did not start");
	}

	@AfterAll
	static void stopServer() throws InterruptedException {
		// destroy asks the process to end, and waitFor blocks until it has.
		server.destroy();
		server.waitFor();
	}

	/** A lab program's client: records what it receives. */
	static class Recorder extends AbstractClient {
		/**
		 * These fields are written by client callbacks and read by the test thread. The callbacks
		 * synchronize on the recorder, the same lock logInUntil waits on.
		 */
		final List<Integer> topics = new ArrayList<>();
		final Map<Integer, List<String>> messages = new TreeMap<>();
		final Map<Integer, Integer> counts = new TreeMap<>();

		Recorder() {
			super("recorder");
		}

		@Override
		protected synchronized void onNewTopic(int topicId, String topicName, String topicInfo) {
			topics.add(topicId);
		}

		@Override
		protected synchronized void onNewMessageText(int topicId, int messageIndex, String author, String text) {
			messages.computeIfAbsent(topicId, t -> new ArrayList<>()).add(messageIndex + " " + author + ": " + text);
		}

		@Override
		protected synchronized void onNewMessageCount(int topicId, int messageCount) {
			counts.put(topicId, messageCount);
			// Wakes logInUntil so it re-sums the counts after each update.
			notifyAll();
		}

		/** Logs in a recorder and logs it out once the topics' counts add up to the given total. */
		static Recorder logInUntil(int total) {
			Recorder recorder = new Recorder();
			recorder.start();
			assertTimeoutPreemptively(TIMEOUT, () -> {
				synchronized (recorder) {
					// Re-sums the latest count of every topic on each wake. For example, 3 and 3
					// sum to 6 for the 2x6 test.
					while (recorder.counts.values().stream().mapToInt(Integer::intValue).sum() < total) {
						recorder.wait();
					}
				}
			});
			// The recorder is logged out before the test reads its fields.
			recorder.logOut();
			return recorder;
		}
	}

	@Test
	void restartClearsTheServerAndStartsTheNamedTest() throws Exception {
		ServerControl.restartServer("4x8");
		// The second restart must clear the 4x8 state: only two topics of 3 messages each remain,
		// so logInUntil(6) returns with just those.
		ServerControl.restartServer("2x6");
		Recorder recorder = Recorder.logInUntil(6);
		assertEquals(List.of(0, 1), recorder.topics);
		assertEquals(Map.of(0, 3, 1, 3), recorder.counts);
	}

	@Test
	void expectReturnsAfterItsOkLine() throws Exception {
		ServerControl.restartServer("3x30");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			// expect prints to the captured System.out and must return within the timeout.
			assertTimeoutPreemptively(TIMEOUT, () -> MessagingLog.expect(3, 30));
		} finally {
			System.setOut(stdout);
		}
		// The output must show 3/3 and 30/30 and end with ==> OK, followed by nothing but
		// whitespace.
		assertTrue(out.toString().matches("(?s).* 3/3 .* 30/30 .*==> OK\\s*"), out.toString());
	}

	@Test
	void clientReceivesEachTopicMessageAndCount() throws Exception {
		// 40 posts 10 ms apart: some come before the login, the rest while logged in
		ServerControl.restartServer("2x40");
		// 40 messages over 2 topics come to 20 per topic.
		Recorder recorder = Recorder.logInUntil(40);
		assertEquals(List.of(0, 1), recorder.topics);
		assertEquals(Map.of(0, 20, 1, 20), recorder.counts);
		for (List<String> topic : recorder.messages.values()) {
			// The leading number of each recorded line is the message index. Each topic's indexes
			// must run 0 to 19 in order, with none missing or repeated, including messages posted
			// before login.
			assertEquals(IntStream.range(0, 20).boxed().toList(),
					topic.stream().map(m -> Integer.parseInt(m.split(" ")[0])).toList());
		}
		// The first message of topic 0 has index 0, author user0 and text message 0.
		assertEquals("0 user0: message 0", recorder.messages.get(0).get(0));
	}
}

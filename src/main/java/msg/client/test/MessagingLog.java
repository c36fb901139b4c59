package msg.client.test;

import msg.client.AbstractClient;

/** Logs messages in the chat system. */
////////////////////////////////////////////////////////////////////////////////////////////////////
public class MessagingLog extends AbstractClient {
	
	/** Minimal interval at which to report on the progress of the test. */
	private static final long REPORTING_PERIOD= 10000L;  //=10s

	/**
	 * Counts of topics and of messages that must both be reached before awaitResults returns.
	 */
	private final int nbrTopicsExpected, nbrMessagesExpected;
	
	/**
	 * Indexed by topic ID, so valid IDs run from 0 to nbrTopicsExpected - 1.
	 */
	private final int[] messageCounts;
	private final boolean[] topicsOccurred;
	private int nbrMessagesReceived= 0, nbrTopicsReceived= 0;
	private long timeOfLastUpdate= System.currentTimeMillis();
	
	/** Creates a chat logger. */
	private MessagingLog (int nbrTopicsExpected, int nbrMessagesExpected) {
		super("chat_log");
		this.nbrTopicsExpected= nbrTopicsExpected;
		this.nbrMessagesExpected= nbrMessagesExpected;
		messageCounts= new int[nbrTopicsExpected];
		topicsOccurred= new boolean[nbrTopicsExpected];
	}

	/** Expects a given number of topics and a given total number of messages. */
	public static void expect (int nbrTopicsExpected, int nbrMessagesExpected) throws InterruptedException {
		MessagingLog chatLog= new MessagingLog(nbrTopicsExpected, nbrMessagesExpected);
		chatLog.start();
		chatLog.awaitResults();
		chatLog.logOut();
	}
	
	/** Waits until all {@linkplain #expect(int, int) expected} messages have been received. */
	private synchronized void awaitResults() throws InterruptedException {
		long currentTime= System.currentTimeMillis();
		// The condition is checked again after every wait, because a wait can end on timeout or
		// spuriously as well as on notifyAll.
		while (nbrTopicsReceived < nbrTopicsExpected || nbrMessagesReceived < nbrMessagesExpected) {
			long nextReportTime= timeOfLastUpdate + REPORTING_PERIOD;
			if (currentTime < nextReportTime) {
				// Waiting releases the monitor so onNewMessageCount can run; the timeout makes a
				// progress line appear after 10s without updates.
				wait(nextReportTime - currentTime);
			}
			currentTime= System.currentTimeMillis();
			if (currentTime >= timeOfLastUpdate + REPORTING_PERIOD) {
				report("waiting for test to complete...");
				timeOfLastUpdate= currentTime;
			}
		}
		report("OK");
	}

	/** Writes a line of text to the output, indicating the number of messages that have been received. */
	private void report (String status) {
		System.out.printf("  %4d/%-4d topics  |  %6d/%-6d messages  |  ==> %s\n",
				nbrTopicsReceived, nbrTopicsExpected,
				nbrMessagesReceived, nbrMessagesExpected,
				status);
	}

	// -- events --
	
	/** Ignores the new topic. */
	@Override
	protected void onNewTopic (int topicId, String topicName, String topicInfo) {}
	
	/** Ignores the new message. */
	@Override
	protected void onNewMessageText (int topicId, int messageIndex, String author, String text) {}
	
	/** Notifies the main thread, if all messages have been logged. */
	@Override
	protected synchronized void onNewMessageCount (int topicId, int messageCount) {
		// Guards both arrays, which are sized by the expected topic count.
		if (topicId < 0 || topicId >= messageCounts.length) {
			throw new IllegalArgumentException("invalid topic ID: " + topicId + ", valid range is 0.." + (messageCounts.length - 1));
		}
		// The count is a running total per topic, so only the increase is added: totals 3 then 5
		// add 2.
		int addedMessages= messageCount - messageCounts[topicId];
		messageCounts[topicId]= messageCount;
		nbrMessagesReceived+= addedMessages;
		if (!topicsOccurred[topicId]) {
			topicsOccurred[topicId]= true;
			nbrTopicsReceived++;
		}
		timeOfLastUpdate= System.currentTimeMillis();
		// Equality, not at least: if the totals overshoot, no notify is sent, and the waiter
		// leaves its loop only after its next timeout.
		if (nbrMessagesReceived == nbrMessagesExpected && nbrTopicsReceived == nbrTopicsExpected) {
			notifyAll();
		}
	}

}

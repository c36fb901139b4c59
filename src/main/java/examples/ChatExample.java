package examples;

import msg.client.AbstractClient;
import msg.client.test.MessagingLog;
import msg.client.test.ServerControl;

/**
 * With the chat server (or its stand-in, stubs/ChatServer.java) running: restarts it into test 2x6,
 * waits until its 2 topics and 6 messages have arrived, then prints what a client receives.
 */
public class ChatExample {
	/** A chat client that prints each topic, message and count it receives. */
	static class Printer extends AbstractClient {
		Printer() {
			super("printer");
		}

		@Override
		protected void onNewTopic(int topicId, String topicName, String topicInfo) {
			System.out.println("topic " + topicId + ": " + topicName + " (" + topicInfo + ")");
		}

		@Override
		protected void onNewMessageText(int topicId, int messageIndex, String author, String text) {
			System.out.println("  topic " + topicId + " #" + messageIndex + " " + author + ": " + text);
		}

		@Override
		protected void onNewMessageCount(int topicId, int messageCount) {
			System.out.println("topic " + topicId + " has " + messageCount + " messages");
		}
	}

	public static void main(String[] args) throws Exception {
		ServerControl.restartServer("2x6");
		MessagingLog.expect(2, 6);
		Printer printer = new Printer();
		printer.start();
		// let the topics and messages that exist so far arrive
		Thread.sleep(1000);
		printer.logOut();
	}
}

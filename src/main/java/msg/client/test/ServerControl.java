package msg.client.test;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;

import msg.client.AbstractClient;

/** Infrastructure for controlling the server's behaviour from your code. */
////////////////////////////////////////////////////////////////////////////////////////////////////
public abstract class ServerControl {
	
	/** Prefix of the packet sent to the server for indicating that it should (re)start. */
	private static final String PACKET_RESTART= "R";
	/** Time the server takes to restart. */
	private static final long SERVER_RESTART_TIME= 200L;  //=0.2s

	/** Instructs the server to (re)start with the given test ID. */
	public static void restartServer (String testId) throws IOException, InterruptedException {
		try (Socket socket= new Socket(InetAddress.getLoopbackAddress(), AbstractClient.PORT)) {
			InputStream input= socket.getInputStream();
			PrintStream output= new PrintStream(socket.getOutputStream());
			// One line: the restart prefix followed directly by the test ID.
			output.println(PACKET_RESTART + testId);
			// Blocks until the server sends a byte or closes the connection.
			input.read();  // wait for server to confirm that it has accepted the request
		}
		// A fixed pause, since nothing signals when the restart has finished.
		Thread.sleep(SERVER_RESTART_TIME);  // wait for server to restart
	}
	
}

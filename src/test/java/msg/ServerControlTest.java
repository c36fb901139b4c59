/*
 * Checks that restartServer throws ConnectException when no server accepts its connection.
 */
package msg;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ConnectException;

import org.junit.jupiter.api.Test;

import msg.client.test.ServerControl;

class ServerControlTest {
	@Test
	void restartWithNoServerRunningThrows() {
		assertThrows(ConnectException.class, () -> ServerControl.restartServer("3x30"));
	}
}

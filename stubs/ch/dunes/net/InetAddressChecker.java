// Stand-in for the orchestration server's SDK class of the same name (the server is not here).
package ch.dunes.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Checks that a TCP port of a host accepts connections.
 */
public final class InetAddressChecker {

	private static final int TIMEOUT = 3000;

	private InetAddressChecker() {
	}

	public static void isReachable(InetAddress address, int port) throws IOException {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(address, port), TIMEOUT);
		} catch (IOException e) {
			throw new IOException("Cannot connect to " + address.getHostName() + ":" + port + " (" + e.getMessage() + ")", e);
		}
	}
}

package utils.progtools;

import java.net.Socket;

import utils.progtools.collections.TimeoutMap;
import utils.progtools.collections.TimeoutMapListener;

/**
 * Closes sockets that go quiet: each closeSocketIfNoUpdate call restarts the socket's timer, and
 * a socket with no call for its timeout is closed.
 */
public class SocketCloseTimeoutMap implements TimeoutMapListener<Socket, Socket> {
	private final TimeoutMap<Socket, Socket> map = new TimeoutMap<Socket, Socket>("SocketCloseTimeoutMap", 1000);

	public void closeSocketIfNoUpdate(Socket socket, long timeoutMs) {
		map.put(socket, socket, timeoutMs, this);
	}

	@Override
	public void objectTimedOut(Socket key, Socket socket) {
		System.out.println("[SocketCloseTimeoutMap] Closing socket with no activity: " + socket);
		try {
			socket.close();
		} catch (Exception x) {
		}
	}
}

/*
 * Called from SelectPool's thread pool with a readable socket and its attachment.
 */
package utils.stream;

import java.net.Socket;

public interface SelectPoolHandler {
	public void process(Socket socket, Object attach);
}

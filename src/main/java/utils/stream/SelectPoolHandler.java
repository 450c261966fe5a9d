/*
 * Receives each readable socket from SelectPool; newPoolOrNull hands it the new pool.
 */
package utils.stream;

import java.net.Socket;
import java.nio.channels.SelectionKey;

public interface SelectPoolHandler<T> {
	public void process(Socket tsocket, T attach, SelectionKey skey);

	default void setSelectPool(SelectPool<T> sp) {}
}

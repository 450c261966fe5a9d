package utils.transaction;

import java.io.IOException;

/**
 * Reads requests of type T and answers them through its listener.
 */
public interface TransactionServer<T> {

	int getType(T m);

	T readMessage() throws IOException;

	T getPayload(T m);

}

package utils.transaction;

import java.io.IOException;

/**
 * Writes whole messages of type T to one stream.
 */
public interface AbstractTransactionWriter<T> {

	void write(T m) throws IOException;

	/**
	 * Writes a message of the given type whose only element is the payload.
	 */
	void writeTypedPayload(int type, T payload, boolean flush) throws IOException;

}

package utils.transaction;

import java.io.IOException;

/**
 * Reads whole messages of type T, one per call, from one stream.
 */
public interface AbstractTransactionReader<T> {

	/**
	 * Blocks for the next message. The end of the stream gives an IOException.
	 */
	T read() throws IOException;

	void close() throws IOException;

}

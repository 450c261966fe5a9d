package utils.stream;

/**
 * Fills in parameters while a file streams out: each block is changed in place just before it
 * is written.
 */
public interface StreamParameteriser {
	void nextBlockToBeTransferred(byte[] data, int off, int len);
}

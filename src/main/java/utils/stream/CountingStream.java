package utils.stream;

/** 
 * Indicates the class knows and can tell how many bytes it has processed. 
 */
public interface CountingStream {
	/**
	 * Bytes processed so far; the MB variant reports the same count in megabytes.
	 */
	public long getTransferred();
	public long getTransferredMB();
}

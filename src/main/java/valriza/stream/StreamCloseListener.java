package valriza.stream;

/**
 * Told by a StreamCloseDetector when the streams it watches are found closed.
 */
public interface StreamCloseListener {
	void streamClosed(String reason);
}

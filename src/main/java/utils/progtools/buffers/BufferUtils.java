package utils.progtools.buffers;

import java.nio.Buffer;

/**
 * Calls flip through Buffer, so code built on a newer JDK, where ByteBuffer.flip returns
 * ByteBuffer, still runs on Java 8.
 */
public class BufferUtils {
	public static void flip(Buffer buffer) {
		buffer.flip();
	}
}

/*
 * Reads one chunk back from a stream: a plain header of record count, slot length and fixed-size
 * flag, then a GZIP body, optionally decrypted through BCUtilInputStream. The body is decoded at
 * once into one flat array or one array per record, matching the layout MemoryChunk.toStream
 * writes.
 */
package utils.dataservice.gziplist;

import bcutil.BCUtil;
import bcutil.BCUtilInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import utils.stream.StreamUtils;

/**
 * Class that loads a {@link Chunk} compressed on-disk using GZIP. The entire
 * chunk is preloaded, the events are extracted and written to
 * {@link #payloadFixedSize} or {@link #payloadVariableSize}.
 */
public class DiskChunk extends Chunk {
	public static class CorruptChunkException extends IOException {
	}

	private static final byte[] buffer = new byte[102400];

	/**
	 * Loads a chunk from a stream
	 * 
	 * @param inStream
	 * @param chunkIndex
	 * @param encryptUtil
	 */
	public static DiskChunk fromStream(InputStream inStream, long chunkIndex, BCUtil encryptUtil) throws IOException {
		DiskChunk chunk = new DiskChunk();
		chunk.recordCount = StreamUtils.readInt(inStream);
		chunk.maxRecordLength = StreamUtils.readInt(inStream);
		// Rejects negative header values and counts above 100000 before any allocation, so a
		// damaged header cannot request huge arrays.
		if (chunk.recordCount < 0 || chunk.maxRecordLength < 0 || chunk.recordCount > 100000) {
			throw new CorruptChunkException();
		}
		chunk.fixedSize = StreamUtils.readBoolean(inStream);
		// Computed as long so that, for example, 100000 records of 30000 bytes are rejected
		// instead of wrapping to a negative array size.
		if (chunk.fixedSize && (long) chunk.recordCount * chunk.maxRecordLength > Integer.MAX_VALUE) {
			throw new CorruptChunkException();
		}

		// Initialize data stores
		if (chunk.fixedSize)
			chunk.payloadFixedSize = new byte[chunk.recordCount * chunk.maxRecordLength];
		else
			chunk.payloadVariableSize = new byte[chunk.recordCount][];

		chunk.setChunkIndex(chunkIndex);
		InputStream in;
		if (encryptUtil == null) {
			in = new GZIPInputStream(inStream);
		} else {
			in = new GZIPInputStream(new BCUtilInputStream(inStream, encryptUtil));
		}

		if (chunk.fixedSize) { // Fixed size
			int bytesDone = 0;
			int lastBytesRead = 0;
			// read may return fewer bytes than asked, so it loops until the array is full; an
			// early end of stream means a truncated chunk.
			while (bytesDone < chunk.payloadFixedSize.length && lastBytesRead != -1) {
				lastBytesRead = in.read(chunk.payloadFixedSize, bytesDone, chunk.payloadFixedSize.length - bytesDone);
				if (lastBytesRead == -1) {
					throw new CorruptChunkException();
				}
				bytesDone += lastBytesRead;
			}
			chunk.payloadTotalSize = chunk.payloadFixedSize.length;
		} else { // Variable size
			chunk.payloadTotalSize = 0;
			for (int i = 0; i < chunk.recordCount; i++) {
				chunk.payloadVariableSize[i] = StreamUtils.readNBytes(in, chunk.maxRecordLength);
				chunk.payloadTotalSize += (chunk.payloadVariableSize[i].length);
				// The 4 matches the 4 the writer adds to the stored slot length: with a longest
				// record of 10 the header holds 14, so a 6-byte record is followed by 14 - 10 = 4
				// padding bytes to skip.
				int totalLength = 4 + chunk.payloadVariableSize[i].length;
				skip(in, chunk.maxRecordLength - totalLength);
			}
		}
		return chunk;
	}

	private static final byte[] skipBuffer = new byte[100000];

	/**
	 * Discards up to n bytes through the shared buffer and returns how many were consumed; it
	 * stops early at end of stream.
	 */
	public static long skip(InputStream in, long n) throws IOException {
		long remaining = n;
		int nr;
		if (n <= 0) {
			return 0;
		}
		int size = (int) Math.min(skipBuffer.length, remaining);
		while (remaining > 0) {
			nr = in.read(skipBuffer, 0, (int) Math.min(size, remaining));
			if (nr < 0) {
				break;
			}
			remaining -= nr;
		}
		return n - remaining;
	}

	private boolean fixedSize = false;
	/**
	 * The loaded data
	 */
	public byte[] payloadFixedSize;
	public byte[][] payloadVariableSize;

	private long payloadTotalSize;

	public int recordCount = 0;

	@Override
	public int getRecordCount() {
		return recordCount;
	}

	public byte[] getEvent(long eventIndex) {
		// With slot length 8, start index 100 and event 103, the fixed-size record is bytes 24 to
		// 31; an out-of-range variable-size index returns null.
		int eventOffsetIndex = (int) (eventIndex - getStartIndex());
		if (fixedSize == false) { // variable-length
			try {
				return payloadVariableSize[eventOffsetIndex];
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else { // fixed-length
			int eventStartPosition = eventOffsetIndex * maxRecordLength;
			byte[] result = new byte[maxRecordLength];
			System.arraycopy(payloadFixedSize, eventStartPosition, result, 0, maxRecordLength);
			return result;
		}
	}

	public long getSize() {
		return payloadTotalSize;
	}
}

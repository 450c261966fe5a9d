package utils.dataservice.gziplist;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import utils.stream.StreamUtils;

/**
 * A Chunk is a collection of events ranging in size from 1 to Chunk.EVENT_COUNT,
 * where the first event has startIndex, and the last event (while keepings its length)
 * has startIndex+EVENT_COUNT-1. Timestamps are not included.
 */
public class DiskChunk extends Chunk {

	public byte[] payload;

	private boolean fixedSize = false;

	/**
	 * How many events were read into this chunk
	 */
	public int recordCount = 0;

	/**
	 * Reads one chunk in the layout MemoryChunk.toStream writes: record count, per-record slot
	 * length, fixed-size flag, then the gzip data.
	 */
	public static DiskChunk fromStream(InputStream inStream, long chunkIndex) throws IOException {
		DiskChunk chunk = new DiskChunk();

		chunk.recordCount = StreamUtils.readInt(inStream);
		chunk.maxRecordLength = StreamUtils.readInt(inStream);
		chunk.fixedSize = StreamUtils.readBoolean(inStream);
		if (chunk.recordCount < 0 || chunk.recordCount > Chunk.EVENT_COUNT || chunk.maxRecordLength < 0) {
			throw new IOException("Invalid chunk header: recordCount=" + chunk.recordCount + ", maxRecordLength="
					+ chunk.maxRecordLength);
		}
		// Multiplied as long so the product cannot wrap before the size check, e.g. 50,000 ×
		// 50,000 = 2,500,000,000 exceeds Integer.MAX_VALUE.
		long payloadLength = (long) chunk.recordCount * (long) chunk.maxRecordLength;
		if (payloadLength > Integer.MAX_VALUE) {
			throw new IOException("Invalid chunk header: payload length " + payloadLength + " too large");
		}
		// Allocate payload
		chunk.payload = new byte[(int) payloadLength];
		chunk.setChunkIndex(chunkIndex);

		/*
		 * The following will read the rest of the stream and decompress it into
		 * chunk.payload
		 */

		// Read decompressed stream into payload
		GZIPInputStream gzipStream = new GZIPInputStream(inStream);
		int bytesDone = 0;
		int lastBytesRead = 0;
		// A single gzip read may return fewer bytes than asked, so reading repeats until the
		// payload is full or the stream ends.
		while (bytesDone < chunk.payload.length && lastBytesRead != -1) {
			lastBytesRead = gzipStream.read(chunk.payload, bytesDone, chunk.payload.length - bytesDone);
			if (lastBytesRead == -1) {
				throw new IOException("Chunk data ended after " + bytesDone + " of " + chunk.payload.length + " bytes");
			}
			bytesDone += lastBytesRead;
		}

		return chunk;
	}

	public int getRecordCount() {
		return recordCount;
	}

	public byte[] getEvent(long eventIndex) {
		// Each record sits in a slot of maxRecordLength bytes, e.g. startIndex 200, event 203,
		// slot 12 gives offset 36.
		int eventStartPosition = (int) ((eventIndex - getStartIndex()) * maxRecordLength);
		if (!fixedSize) {
			//TODO Right now to be safe (and lazy), I use double the maxRecLength for underlying byte stream bound.
			//	Got to find a better way to use a bounded stream.
			try {
				ByteArrayInputStream inStream = new ByteArrayInputStream(payload, eventStartPosition,
						maxRecordLength);
				byte[] source = StreamUtils.readNBytes(inStream, maxRecordLength * 2);
				inStream.close();
				return source;
			} catch (Exception e) {
				e.printStackTrace();
				// Failures are printed and reported as null, not thrown.
				return null;
			}
		} else {
			byte[] result = new byte[maxRecordLength];
			System.arraycopy(payload, eventStartPosition, result, 0, maxRecordLength);
			return result;
		}
	}

	/**
	 * Decompressed payload bytes, not the number of records.
	 */
	public long getSize() {
		return payload.length;
	}
}

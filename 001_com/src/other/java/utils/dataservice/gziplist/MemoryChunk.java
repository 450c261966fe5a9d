/*
 * Collects up to EVENT_COUNT records in memory, copying each one and tracking the longest and
 * shortest length plus the first and last timestamp. toStream writes them as a header and a GZIP
 * body in the layout DiskChunk.fromStream reads, and loadFrom refills it from a decoded DiskChunk.
 */
package utils.dataservice.gziplist;

import bcutil.BCUtil;
import bcutil.BCUtilOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import utils.encryption.gzip.FlushableGZIPOutputStream;
import utils.stream.StreamUtils;

/**
 * Class that represents the current chunk residing in memory. Used to write
 * data to.
 */
public class MemoryChunk extends Chunk {
	private byte[][] chunkData;

	private int shortestRecordLength = Integer.MAX_VALUE;

	public byte[] getRecord(long eventIndex) {
		return chunkData[(int) (eventIndex - getStartIndex())];
	}

	/**
	 * Zero-filled by the language, so writing from it pads variable-size slots with zeros.
	 */
	byte[] buffer = new byte[1024 * 100];

	public MemoryChunk() {
		chunkData = new byte[EVENT_COUNT][];
		recordCount = 0;
	}

	protected double startTime;
	protected double endTime = -1;

	/**
	 * Copies the first length bytes, so the caller may reuse record; callers must check isFull
	 * first, since the slots run out at EVENT_COUNT.
	 */
	public void addRecord(double timestamp, byte[] record, int length) {
		if (recordCount == 0) {
			startTime = timestamp;
		}
		endTime = timestamp;

		chunkData[recordCount] = new byte[length];
		System.arraycopy(record, 0, chunkData[recordCount], 0, length);
		recordCount++;
		if (length > maxRecordLength) {
			maxRecordLength = length;
		}
		if (length < shortestRecordLength) {
			shortestRecordLength = length;
		}
	}

	public boolean isFull() {
		return EVENT_COUNT == recordCount;
	}

	public boolean isEmpty() {
		return 0 == recordCount;
	}

	public void toStream(OutputStream outStream, BCUtil encryptUtil) throws IOException {
		StreamUtils.writeInt(outStream, recordCount);
		// Records of equal length are stored back to back; otherwise the header stores the longest
		// length plus 4, and each record is padded by its difference to the longest.
		boolean fixedSize = maxRecordLength == shortestRecordLength;
		if (fixedSize == false) {
			StreamUtils.writeInt(outStream, (maxRecordLength + 4));
		} else {
			StreamUtils.writeInt(outStream, maxRecordLength);
		}
		if (fixedSize) {
			StreamUtils.writeBoolean(outStream, true);
		} else {
			StreamUtils.writeBoolean(outStream, false);
		}
		if (fixedSize) {
			FlushableGZIPOutputStream outputStream;
			if (encryptUtil == null) {
				outputStream = new FlushableGZIPOutputStream(outStream);
			} else {
				outputStream = new FlushableGZIPOutputStream(new BCUtilOutputStream(outStream, encryptUtil));
			}
			for (int i = 0; i < recordCount; i++) {
				outputStream.write(chunkData[i]);
			}
			outputStream.finish();
			outputStream.flush();
		} else {
			FlushableGZIPOutputStream gzipStream;
			if (encryptUtil == null) {
				gzipStream = new FlushableGZIPOutputStream(outStream);
			} else {
				gzipStream = new FlushableGZIPOutputStream(new BCUtilOutputStream(outStream, encryptUtil));
			}
			OutputStream bout = new BufferedOutputStream(gzipStream, 1024 * 100);
			for (int i = 0; i < recordCount; i++) {
				int mLength = maxRecordLength - chunkData[i].length;
				StreamUtils.writeBytes(bout, chunkData[i]);
				int addedBytes = 0;
				// Pads in buffer-sized writes: a gap of 250000 bytes becomes two writes of 102400
				// and one of 45200.
				while (addedBytes < mLength) {
					int diff = mLength - addedBytes;
					while (diff > buffer.length) {
						bout.write(buffer);
						addedBytes += buffer.length;
						diff = mLength - addedBytes;
					}
					if (diff > 0) {
						bout.write(buffer, 0, diff);
						addedBytes += diff;
					}
				}
			}
			// Buffered bytes must reach the GZIP stream before finish writes its trailer, or they
			// would be left out; outStream itself stays open.
			bout.flush();
			gzipStream.finish();
			gzipStream.flush();
		}
	}

	/**
	 * Stored arrays and timestamps are left in place; addRecord overwrites the slots and resets
	 * startTime once the count is back at zero.
	 */
	public void resetMemoryChunk() {
		recordCount = 0;
		maxRecordLength = 0;
		shortestRecordLength = Integer.MAX_VALUE;
	}

	public void loadFrom(DiskChunk chunk, long chunkIndex) {
		resetMemoryChunk();
		setChunkIndex(chunkIndex);
		long startIndex = chunk.getStartIndex();
		long recCount = chunk.getRecordCount();
		for (long i = startIndex; i < startIndex + recCount; i++) {
			byte[] event = chunk.getEvent(i);
			// DiskChunk yields no timestamps, so a reloaded chunk reports 0.0 as both start and
			// end time.
			addRecord(0.0, event, event.length);
		}
	}

	@Override
	public boolean containsEvent(long eventIndex) {
		long startIndex = getStartIndex();
		if (eventIndex >= startIndex && eventIndex < startIndex + recordCount)
			return true;
		else
			return false;
	}

	public double getEndTime() {
		return endTime;
	}

	public double getStartTime() {
		return startTime;
	}
}

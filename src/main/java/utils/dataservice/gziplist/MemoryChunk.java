package utils.dataservice.gziplist;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import utils.stream.StreamUtils;

public class MemoryChunk extends Chunk {

	
	/**
	 * This MemoryChunk's records, each as a variable-length byte array.
	 */
	private byte[][] chunkData;

	public MemoryChunk() {
		chunkData = new byte[EVENT_COUNT][];
		recordCount = 0;
	}

	private int shortestRecordLength = Integer.MAX_VALUE;

	public byte[] getRecord(long eventIndex) {
		return chunkData[(int) (eventIndex - getStartIndex())];
	}

	/**
	 * Callers must stop at isFull(), because writing past EVENT_COUNT records overflows chunkData.
	 */
	public void addRecord(double timestamp, byte[] record, int length) {
		// Set start time on first record
		if (recordCount == 0) {
			startTime = timestamp;
		}
		// Always set endTime to most recent addition
		endTime = timestamp;
		// Add data
		chunkData[recordCount] = new byte[length];
		System.arraycopy(record, 0, chunkData[recordCount], 0, length);
		recordCount++;
		// Keep track of max record length I have
		if (length > maxRecordLength) {
			maxRecordLength = length;
		}
		// Keep track of shortest record length I have
		if (length < shortestRecordLength) {
			shortestRecordLength = length;
		}
	}

	/**
	 * Reuses the existing array only when it is exactly length long, and does not change recordCount.
	 */
	public void setRecord(int index, byte[] record, int length) {
		if( chunkData[index] == null || chunkData[index].length != length ){
			chunkData[index] = new byte[length];
		}
		System.arraycopy(record, 0, chunkData[index], 0, length);
		if (length > maxRecordLength) {
			maxRecordLength = length;
		}
		// Keep track of shortest record length I have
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

	private static final int EMPTY_LENGTH = 100;

	private static final byte[] EMPTY = new byte[EMPTY_LENGTH];

	private static final boolean USE_BOUT_FOR_VARIABLE_SIZE_CHUNKS = true;

	/**
	 * Writes the record count, the per-record length and a fixed-size flag,
	 * followed by the gzip-compressed records.
	 * 
	 * @throws IOException
	 */
	public void toStream(OutputStream outStream) throws IOException {
		// Chunk record count
		StreamUtils.writeInt(outStream, recordCount);

		// An empty chunk is never fixed-size, because shortestRecordLength stays at
		// Integer.MAX_VALUE while maxRecordLength is 0.
		boolean fixedSize = this.maxRecordLength == shortestRecordLength;
		// If variable size, write 4 extra bytes per record to store record
		if (!fixedSize) {
			// Each variable slot has 4 more bytes than the longest record, e.g. records of 3 and 5
			// bytes give a slot length of 9.
			StreamUtils.writeInt(outStream, this.maxRecordLength + 4);
		}
		// Else write standard length of all records
		else {
			StreamUtils.writeInt(outStream, this.maxRecordLength);
		}
		// Is this stream of fixed sized records?
		if (fixedSize) {
			StreamUtils.writeBoolean(outStream, true);
		} else {
			StreamUtils.writeBoolean(outStream, false);
		}

		if (fixedSize) {
			// Fixed-size records are written back to back with no prefix, so DiskChunk can cut
			// them out by offset alone.
			GZIPOutputStream gzipStream = new GZIPOutputStream(outStream);
			for (int i = 0; i < recordCount; i++) {
				gzipStream.write(chunkData[i]);
			}
			// finish() rather than close() leaves outStream open for whatever is written after
			// this chunk.
			gzipStream.finish();
		}
		// Variable sized records...
		else {
			// Build this chunk as an array and compress it
			OutputStream bufferedOut;

			GZIPOutputStream gzipStream = new GZIPOutputStream(outStream);
			bufferedOut = new BufferedOutputStream(gzipStream);

			for (int i = 0; i < recordCount; i++) {
				// Padding needed to bring this record up to the max length
				int mLength = maxRecordLength - chunkData[i].length;
				// Write the length of the real record
				StreamUtils.writeBytes(bufferedOut, chunkData[i]);
				// Write the padding
				int addedBytes = 0;
				while (addedBytes < mLength) {
					// Padding goes in 100-byte blocks while more than 100 bytes remain, then one
					// byte at a time, e.g. 250 gives two blocks and 50 single bytes.
					if (mLength - addedBytes > EMPTY_LENGTH) {
						bufferedOut.write(EMPTY);
						addedBytes += EMPTY.length;
					} else {
						bufferedOut.write(0);
						addedBytes += 1;
					}
				}
			}
			// Must precede finish(), or bytes still held in the buffer never reach the compressor.
			bufferedOut.flush();
			gzipStream.finish();
		}
	}

	/**
	 * Old record arrays stay in chunkData; addRecord replaces them as new records arrive.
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
			addRecord(0, event, event.length);
		}

		// The timestamps passed to addRecord are placeholders; the real range is copied from the
		// disk chunk here.
		startTime = chunk.getStartTime();
		endTime = chunk.getEndTime();
	}

	public boolean containsEvent(long eventIndex) {
		long startIndex = getStartIndex();
		if (eventIndex >= startIndex && eventIndex < startIndex + recordCount) {
			return true;
		} else {
			return false;
		}
	}
}

package utils.dataservice.gziplist.index;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import utils.dataservice.gziplist.AggregateChunk;
import utils.dataservice.gziplist.Chunk;
import utils.dataservice.gziplist.DataServiceRAFilePool;
import utils.dataservice.gziplist.IndexHelper;
import utils.dataservice.gziplist.stream.RandomAccessInputStream;
import utils.dataservice.gziplist.stream.RandomAccessOutputStream;
import utils.stream.StreamUtils;

/**
 * Index of chunk locations, stored in linked blocks of INDEX_CHUNK_SIZE bytes. Each block starts
 * with an 8-byte element count and an 8-byte offset of the next block, followed by the elements.
 */
public class IndexList {

	// size of an index list chunk in bytes
	final private static int INDEX_CHUNK_SIZE = 1024;

	public static int getIndexListChunkSize() {
		return INDEX_CHUNK_SIZE;
	}

	/**
	 * Each element in the array list is a data chunk in the file given by first
	 * constructor argument. The order of events / data chunks is the same as on
	 * file but not ensured to be the same as in the buffers. Position 0 is an
	 * unused placeholder, data chunks start at position 1.
	 */
	protected ArrayList<IndexElement> indexElements = new ArrayList<IndexElement>();
	protected long totalPersistedEventcount = 0;
	/**
	 * nextElementPointer is the offset where the next element is written. chunkCountPointer is the
	 * offset of the current block's header.
	 */
	protected long nextElementPointer = -1;
	protected long chunkCountPointer = -1;
	protected long chunkEventCount = 0;
	protected long maxEventCount = 0;
	protected File raFile;
	protected RandomAccessInputStream inStream;
	protected RandomAccessOutputStream outStream;

	protected boolean isFull = false;

	public boolean isFull() {
		return isFull;
	}

	private Object LOCK = null;

	/**
	 * LOCK is supplied by the caller and guards the in-memory and file state.
	 */
	public IndexList(File file, Object LOCK) throws IOException {
		this.LOCK = LOCK;
		initIndexList(file);
	}

	public void initIndexList(File file) {

		raFile = file;
		inStream = new RandomAccessInputStream(raFile);
		outStream = new RandomAccessOutputStream(raFile);
		// Placeholder at position 0, so chunk numbers start at 1.
		indexElements.add(null);

	}

	public void close() throws IOException {
		inStream.close();
		outStream.close();
		DataServiceRAFilePool.getInstance().close(raFile);
	}

	/**
	 * Follows the block chain from startOffset, loading every element. The pointers are left set
	 * so appends continue in the last block. A failed header read ends the walk and keeps what was
	 * loaded.
	 */
	public void readIndex(long startOffset) throws IOException {

		seekFilePointer(startOffset);
		long readNextChunkPointer = startOffset;
		long readChunkEventCount = -1;
		long totalChunkCount = 1;
		boolean chunkHeaderSuccess = false;
		do {
			long tempChunkCounterPointer = startOffset;
			try {
				readChunkEventCount = StreamUtils.readLong(inStream);
				tempChunkCounterPointer = readNextChunkPointer;
				readNextChunkPointer = StreamUtils.readLong(inStream);
				chunkHeaderSuccess = true;
			} catch (IOException ex) {
				chunkHeaderSuccess = false;
				System.err.println("Error while reading index header - skipping index block.");
				ex.printStackTrace();
			}
			if (chunkHeaderSuccess) {
				chunkCountPointer = tempChunkCounterPointer;
				for (int i = 0; i < readChunkEventCount; i++) {
					// Numbers run across all blocks, starting at 1 to match the placeholder.
					IndexElement element = IndexElement.fromStream(this.inStream, totalChunkCount++);
					addToMemory(element);
				}
				// Once a block's elements are read, the file pointer marks where this block's next
				// element goes.
				nextElementPointer = DataServiceRAFilePool.getInstance().getFilePointer(this.raFile);
				chunkEventCount = readChunkEventCount;
				// seek next block
				if (readNextChunkPointer >= 0) {
					seekFilePointer(readNextChunkPointer);
				}
			}
		} while (readNextChunkPointer > 0 && chunkHeaderSuccess);
		// after reading, calculate max event count
		calculateMaxEventCount();
		checkIsFull();
	}

	private void calculateMaxEventCount() {
		// The 16 subtracted bytes are the two-long block header.
		maxEventCount = ((getIndexListChunkSize() - 16) / IndexElement.getIndexElementSize());
	}

	public long getTotalPersistedEventCount() {
		synchronized (LOCK) {
			return totalPersistedEventcount;
		}
	}

	private void addToMemory(IndexElement element) throws IOException {
		synchronized (LOCK) {

			indexElements.add(element);
			// Aggregate chunks carry no events, so only data chunks add to the persisted count.
			if (!IndexHelper.isAggregateChunk(element.chunkIndex)) {
				totalPersistedEventcount += Chunk.EVENT_COUNT;
			}

		}
	}

	public IndexElement removeLastElement() throws IOException {
		synchronized (LOCK) {
			IndexElement element = indexElements.remove(indexElements.size() - 1);
			if (!IndexHelper.isAggregateChunk(element.chunkIndex)) {
				totalPersistedEventcount -= Chunk.EVENT_COUNT;
			}
			// Stepping the write offset back makes the next write overwrite the removed slot.
			nextElementPointer -= IndexElement.getIndexElementSize();
			chunkEventCount--;
			return element;
		}
	}

	private void checkIsFull() {
		synchronized (LOCK) {
			// A full block must be followed by setNextPointer before more elements are written.
			if (chunkEventCount == maxEventCount) {
				isFull = true;
			}
		}
	}

	int count = 0;

	/**
	 * With flush set, the element is written at the next slot without being kept in memory or
	 * advancing the offset, so the next write overwrites it.
	 */
	public void writeNextElement(IndexElement element, boolean flush) throws IOException {
		synchronized (LOCK) {

			if (!flush) {
				addToMemory(element);
			}
			seekFilePointer(nextElementPointer);
			element.toStream(outStream);
			outStream.flush();
			if (!flush) {
				nextElementPointer = DataServiceRAFilePool.getInstance().getFilePointer(this.raFile);
			}
			// next: seek to chunk count pointer, write updated value, then seek to after
			// written chunk.
			seekFilePointer(chunkCountPointer);
			if (flush) {
				StreamUtils.writeLong(outStream, chunkEventCount + 1); // +1 because we assume flush will actually write
																		// one more event
			} else {
				StreamUtils.writeLong(outStream, ++chunkEventCount);
			}
			outStream.flush();
			if (!flush) {
				checkIsFull();
			}
		}
	}

	public long lookUpIndex(long eventIndex) {
		if (indexElements == null) {
			return -1;
		}
		// Adds one aggregate entry per (AGGREGATE_CHUNK_SPANS[0] - 1) data chunks, plus one for
		// the placeholder. Event 0 maps to chunk 1.
		long chunkIndex = eventIndex / Chunk.EVENT_COUNT;
		long numAggregates = chunkIndex / (AggregateChunk.AGGREGATE_CHUNK_SPANS[0] - 1);
		return chunkIndex + numAggregates + 1; // +1 because index 0 is unused
	}

	public IndexElement fetchIndexElement(long chunkIndex) {
		// Out-of-range numbers give null. Number 0 gives the null placeholder.
		if (chunkIndex < 0 || chunkIndex >= indexElements.size()) {
			return null;
		}
		return indexElements.get((int) chunkIndex);
	}

	public void setNextPointer(long newChunkFilePointer) throws IOException {
		// a new index chunk was created.
		// store the filepointer and reset the nextElement and chunkcount pointer.
		synchronized (LOCK) {

			isFull = false;
			// The first block has no predecessor to link from.
			if (nextElementPointer != -1) {
				seekFilePointer(chunkCountPointer + 8);
				StreamUtils.writeLong(outStream, newChunkFilePointer);
				outStream.flush();
			}
			// Elements start after the 16-byte header.
			nextElementPointer = newChunkFilePointer + 16;
			chunkCountPointer = newChunkFilePointer;
			// write empty placeholder for index counter and file pointer.
			seekFilePointer(newChunkFilePointer);
			StreamUtils.writeLong(outStream, 0); // index element count
			StreamUtils.writeLong(outStream, 0); // next file pointer
			outStream.flush();
			chunkEventCount = 0;
			calculateMaxEventCount();
		}
	}

	public long getEndIndexChunkPointer() {
		synchronized (LOCK) {
			// End of the current block: its header offset plus INDEX_CHUNK_SIZE.
			return chunkCountPointer + INDEX_CHUNK_SIZE;
		}
	}

	private void seekFilePointer(long fp) throws IOException {
		seekFilePointer(fp, false);
	}

	private void seekFilePointer(long fp, boolean isHeader) throws IOException {
		synchronized (LOCK) {
			DataServiceRAFilePool.getInstance().seek(raFile, fp);
		}
	}

	public long getChunkCount() {
		synchronized (LOCK) {
			return indexElements.size();
		}
	}

	public long getChunkForTimestamp(double timestamp) {
		// Searches from chunk 1 to skip the placeholder. With no chunks, start 1 exceeds end 0 and
		// 1 is returned.
		return getChunkForTimestamp(timestamp, 1, getChunkCount() - 1);
	}

	private long getChunkForTimestamp(double timestamp, long startChunk, long endChunk) {
		if (startChunk <= endChunk) {
			if (startChunk == endChunk) {
				return startChunk;
			}
			// Small ranges are scanned linearly for the first chunk ending after the timestamp.
			if (endChunk - startChunk <= 20) {
				for (long i = startChunk; i <= endChunk; i++) {
					IndexElement midElement = indexElements.get((int) i);
					double end = midElement.endTime;
					if (end > timestamp) {
						return i;
					}
					// The timestamp lies past every chunk, so the last data chunk is returned.
					if (i == endChunk) {
						// no match found
						// check if this last chunk could be an aggregate chunk
						if (IndexHelper.isAggregateChunk(endChunk)) {
							// if yes, return the last relevant data chunk
							return endChunk - 1;
						} else {
							// otherwise return the last element
							return endChunk;
						}
					}
				}
			} else {
				long midChunk = (endChunk - startChunk) / 2 + startChunk;
				// An aggregate chunk does not hold event times, so the midpoint moves to a
				// neighbouring data chunk.
				if (IndexHelper.isAggregateChunk(midChunk)) {
					if (midChunk == endChunk) {
						// decrement
						midChunk--;
					} else {
						midChunk++;
					}
				}
				IndexElement midElement = indexElements.get((int) midChunk);
				if (timestamp > midElement.endTime) {
					if (midChunk == startChunk) {
						return startChunk;
					}
					return getChunkForTimestamp(timestamp, midChunk, endChunk);
				} else if (timestamp < midElement.startTime) {
					if (midChunk == endChunk) {
						return endChunk;
					}
					return getChunkForTimestamp(timestamp, startChunk, midChunk);
				} else {
					// no further need to check, 'mid' must be the one!
					return midChunk;
				}
			}
		} else {
			// not possible
			return startChunk;
		}
		return -1;
	}

	public double getStartTime() {
		synchronized (LOCK) {
			// Only the placeholder is present, so there is no start time.
			if (indexElements.size() == 1) {
				return Double.NaN;
			} else {
				return indexElements.get(1).getStartTime();
			}
		}
	}

	public double getLastElementEndTime() {
		if (indexElements.size() == 1) {
			return Double.NaN;
		} else {
			return indexElements.get(indexElements.size() - 1).getEndTime();
		}

	}

}

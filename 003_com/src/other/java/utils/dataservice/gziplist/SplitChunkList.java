/*
 * Presents a series of part files as one event list, each part holding a contiguous run of global
 * event indices. Writes always go to the newest part; once its in-memory chunk has been persisted
 * and its on-disk size exceeds the split limit, that part is flushed and closed off, and a new
 * part file is opened, named by iterate. Reads and aggregate queries walk allLists in order and
 * turn a global index into a part-local one by subtracting the part's start event. On
 * construction, part files that already exist on disk are picked up in sequence.
 */
package utils.dataservice.gziplist;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import utils.dataservice.DataList;
import utils.dataservice.gziplist.aggregator.AggregateQueryMetadata;
import utils.dataservice.gziplist.aggregator.Aggregator;
import utils.dataservice.gziplist.policies.CachePolicy;

public class SplitChunkList implements ChunkListAPI {

	private final boolean encrypt;
	private final ChunkList.EncryptionKeyRepository keyRepository;
	/**
	 * Ordered by startEvent, so the parts' ranges follow one another without gaps.
	 */
	private ArrayList<ChunkListIndexer> allLists = new ArrayList<SplitChunkList.ChunkListIndexer>();

	class ChunkListIndexer {

		File chunkListSource;
		ChunkList list;
		long startEvent;
		/**
		 * -1 marks the open, newest part, whose end follows its list's current size.
		 */
		long endEventExclusive;

		public ChunkListIndexer(ChunkList list, long startEvent, long endEventExclusive) {
			this.list = list;
			this.chunkListSource = list.file;
			this.startEvent = startEvent;
			this.endEventExclusive = endEventExclusive;
		}

		@Override
		public String toString() {
			return "ChunkListIndexer [" + startEvent + "->" + endEventExclusive + ")";
		}

		/**
		 * For an open part starting at 1000 whose list holds 250 events this returns 1250.
		 */
		public long getLastEventIndex() {
			if (endEventExclusive == -1) {
				return list.getSize() + startEvent;
			}
			return endEventExclusive;
		}

		/**
		 * Only the upper bound decides, so callers scan allLists from the first part and take the
		 * first match.
		 */
		public boolean containsIndex(long eventIndex) {
			long lastEventIndex = getLastEventIndex();
			return (eventIndex < lastEventIndex && lastEventIndex >= startEvent);
		}

	}

	public SplitChunkList(ChunkList list, long maxSplitSize, ChunkList.EncryptionKeyRepository keyRepository, CachePolicy cachePolicy) throws IOException {
		sourceFile = list.file;
		lastChunkList = list;
		this.maxSplitSize = maxSplitSize;
		this.encrypt = keyRepository != null;
		this.keyRepository = keyRepository;
		if (cachePolicy != null) {
			setReadCachePolicy(cachePolicy);
		}
		// create first chunk list indexer that minds just the
		// first chunk list
		lastChunkListIndexer = new ChunkListIndexer(list, 0, -1);
		allLists.add(lastChunkListIndexer);
		// now check on disk for more chunk lists
		File nextFile;
		// cycleLastChunk advances sourceFile, so each pass tests the next part name; the loop
		// stops at the first name that is missing on disk.
		for (nextFile = iterate(sourceFile); nextFile.exists(); nextFile = iterate(sourceFile)) {
			cycleLastChunk();
		}

	}

	private File sourceFile;
	private ChunkList lastChunkList = null;
	private ChunkListIndexer lastChunkListIndexer = null;

	private ChunkListIndexer getFirstChunkListIndexer() {
		if (allLists.size() == 0) {
			return lastChunkListIndexer;
		} else {
			return allLists.get(0);
		}
	}

	private long maxSplitSize;
	private Object LIST_LOCK = new Object();

	@Override
	public void writeHeader() throws IOException {
		getFirstChunkListIndexer().list.writeHeader();
	}

	@Override
	public void addEvent(double timestamp, byte[] event, int length) throws IOException {
		lastChunkList.addEvent(timestamp, event, length);
		// Splitting only when the memory chunk is empty keeps each part's persisted chunks whole.
		if (lastChunkList.memoryChunk.isEmpty() && lastChunkList.getSizeOnDisk() > maxSplitSize) {
			cycleLastChunk();
		}
	}

	// closes the current part and continues with the next part file
	private void cycleLastChunk() throws IOException {
		// Read before the switch, this total becomes both the old part's exclusive end and the new
		// part's start.
		long size = getSize();
		lastChunkList.flush();
		lastChunkListIndexer.endEventExclusive = size;
		sourceFile = iterate(sourceFile);
		// Later parts reuse the previous part's aggregator types and key repository.
		lastChunkList = new ChunkList(sourceFile, lastChunkList.aggregatorTypes, null, keyRepository, null);
		lastChunkListIndexer = new ChunkListIndexer(lastChunkList, size, -1);
		if (readCachePolicy != null) {
			lastChunkList.setReadCachePolicy(readCachePolicy);
		}
		allLists.add(lastChunkListIndexer);
		System.out.println("[SplitChunkList] Iterated chunk file to " + sourceFile);
	}

	@Override
	public void addAggregateEvent(double timestamp, Object event, double previousTimestamp, Object previousValue) {
		lastChunkList.addAggregateEvent(timestamp, event, previousTimestamp, previousValue);

	}

	@Override
	public byte[] getEvent(long eventIndex) throws IOException {
		for (int i = 0; i < allLists.size(); i++) {
			ChunkListIndexer chunkListIndex = allLists.get(i);
			if (chunkListIndex.containsIndex(eventIndex)) {
				// For parts [0,1000) and [1000,…), index 1200 resolves to local index 200 in the
				// second part.
				return chunkListIndex.list.getEvent(eventIndex - chunkListIndex.startEvent);
			}
		}
		return null;
	}

	@Override
	public long getSize() {
		return lastChunkListIndexer.getLastEventIndex();
	}

	@Override
	public void flush() throws IOException {
		lastChunkList.flush();
	}

	@Override
	public void close() throws IOException {
		lastChunkList.close();
	}

	@Override
	public Object[] getAggregateValue(DataList list, long startEvent, long endEvent, byte[] aggTypes,
			AggregateQueryMetadata metadata) throws IOException {
		Aggregator[] aggregators;
		Object previousEvent = null;
		// The event just before the range seeds each aggregator, so values carry over from before
		// the window.
		if (startEvent > 0) {
			previousEvent = list.getValue(startEvent - 1);
		}
		// Building and filling the aggregators under one lock keeps concurrent queries from
		// sharing this walk.
		synchronized (LIST_LOCK) {
			// construct new aggregators and walk through all known data chunks now.
			aggregators = new Aggregator[aggTypes.length];
			for (int i = 0; i < aggTypes.length; i++) {
				aggregators[i] = Aggregator.getAggregator(aggTypes[i], 0, previousEvent);
			}
			if (startEvent <= endEvent) {
				updateAggregators(list, aggregators, startEvent, endEvent);
			}
			for (int i = 0; i < aggTypes.length; i++) {
				aggregators[i].finished(metadata);
			}
			// generate object values
			Object[] results = new Object[aggregators.length];
			for (int j = 0; j < aggregators.length; j++) {
				results[j] = aggregators[j].getValue();
			}

			return results;
		}
	}

	private void updateAggregators(DataList list, Aggregator[] aggregators, long startEvent, long endEvent) throws IOException {
		// An empty range where startEvent equals endEvent leaves the aggregators with only their
		// seed.
		if (startEvent < endEvent) {
			for (ChunkListIndexer indexer : allLists) {
				long chunkStart = indexer.startEvent;
				long chunkEnd = indexer.getLastEventIndex();
				// For parts [0,1000) and [1000,1600) and a query of 900 to 1300, the first part
				// gets local 900 to 1000, the second gets local 0 to 300 with offset 1000, and the
				// walk then stops.
				if (startEvent > chunkStart) {
					chunkStart = startEvent;
				}
				boolean finished = false;
				if (endEvent <= chunkEnd) {
					finished = true;
					chunkEnd = endEvent;
				}
				if (chunkStart >= chunkEnd) {
					continue;
				}
				indexer.list.updateAggregators(list, aggregators, chunkStart - indexer.startEvent, chunkEnd - indexer.startEvent, indexer.startEvent);
				if (finished) {
					return;
				}

			}
		}
	}

	@Override
	public void readLastAggregate(DataList list) throws IOException {
		lastChunkList.readLastAggregate(list);
	}

	@Override
	public long getChunkForTimestamp(double timestamp) {
		for (ChunkListIndexer indexer : allLists) {
			// The returned chunk index is local to the first part whose list contains the
			// timestamp; -1 means no part does.
			if (indexer.list.containsTimestamp(timestamp)) {
				return indexer.list.getChunkForTimestamp(timestamp);
			}
		}
		return -1;
	}

	@Override
	public long getMemoryChunkStart() {
		return lastChunkList.getMemoryChunkStart();
	}

	/**
	 * data.gz becomes data.p1.gz, data.p1.gz becomes data.p2.gz, data.3.gz becomes data.p4.gz, and
	 * a name without an extension just gains .p1.
	 */
	public static File iterate(File file) {
		String filename = file.getName();
		String extension = "";
		int part = 1;
		// first, cut off the extension
		int lastDot = filename.lastIndexOf('.');
		if (lastDot != -1) {
			extension = filename.substring(lastDot);
			filename = filename.substring(0, lastDot);
		}
		// check if next section appears to be a part
		lastDot = filename.lastIndexOf('.');
		if (lastDot != -1) {
			String partString = filename.substring(lastDot + 1);
			if (partString.startsWith("p")) {
				partString = partString.substring(1);
			}
			// A second dotted section that is not a number, with or without "p", is kept as part of
			// the name.
			if (partString.matches("\\d+")) {
				part = Integer.parseInt(partString) + 1;
				filename = filename.substring(0, lastDot);
			}
		}
		return new File(file.getParentFile(), filename + ".p" + (part) + extension);
	}

	/**
	 * Kept so that parts created later by cycleLastChunk get the same policy.
	 */
	private CachePolicy readCachePolicy;

	@Override
	public void setReadCachePolicy(CachePolicy policy) {
		readCachePolicy = policy;
		for (ChunkListIndexer indexer : allLists) {
			if (indexer != null) {
				indexer.list.setReadCachePolicy(readCachePolicy);
			}
		}
	}

}

package utils.dataservice.gziplist;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import utils.dataservice.DataList;
import utils.dataservice.gziplist.aggregator.AggregateQueryMetadata;
import utils.dataservice.gziplist.aggregator.Aggregator;
import utils.dataservice.gziplist.policies.CachePolicy;
import utils.dataservice.gziplist.util.TypeCoverter;

/**
 * This is a wrapper that is a drop-in replacement for its class {@link ChunkList} that allows {@link ChunkList}s
 * to split up their data among several files once the original file size reaches a constant, specified max size.
 */
public class SplitChunkList implements ChunkListAPI {

	/**
	 * Kept in ascending event order; getEvent and updateAggregators rely on scanning it front to
	 * back.
	 */
	private ArrayList<ChunkListIndexer> allLists = new ArrayList<ChunkListIndexer>();

	/**
	 * Represents the current file being appended to
	 */
	private File sourceFile;

	/**
	 * Index of current write chunk will always correspond to allLists.size()-1
	 */
	private ChunkList lastChunkList = null;

	private ChunkListIndexer lastChunkListIndexer = null;

	/**
	 * Approximate max size of a single chunkList file. This is set in the
	 * constructor.
	 */
	private long maxSplitSize;
	
	private Object LIST_LOCK = new Object();

	/**
	 * Create a split chunk list.
	 * 
	 * @param list
	 * @param maxSplitSize
	 * @throws IOException
	 */
	public SplitChunkList(ChunkList list, long maxSplitSize) throws IOException {

		sourceFile = list.file;
		lastChunkList = list;
		this.maxSplitSize = maxSplitSize;
		// The first file covers events from 0 and stays open-ended (-1) until it is cycled.
		lastChunkListIndexer = new ChunkListIndexer(list, 0, -1);
		allLists.add(lastChunkListIndexer);

		// Initialize any other possible files
		File nextFile = iterate(sourceFile);
		// Every existing successor file, .p1, .p2 and so on, closes the previous range at its
		// current size and becomes the new last list.
		while (nextFile.exists()) {
			// Iterate file
			cycleLastChunk();
			nextFile = iterate(sourceFile);
		}
	}

	class ChunkListIndexer {
		File chunkListSource;
		ChunkList list;
		long startEvent;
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

		public long getLastEventIndex() {
			// -1 marks the open last list, whose end grows with its ChunkList.
			if (endEventExclusive == -1) {
				return list.getSize() + startEvent;
			} else {
				return endEventExclusive;
			}
		}

		public boolean containsIndex(long eventIndex) {
			long lastEventIndex = getLastEventIndex();
			// Only the upper bound is compared, so the first list in order whose end exceeds the
			// index is taken.
			if (eventIndex < lastEventIndex && lastEventIndex >= startEvent) {
				return true;
			} else {
				return false;
			}
		}
	}

	private ChunkListIndexer getFirstChunkListIndexer() {
		if (allLists.size() == 0) {
			return lastChunkListIndexer;
		} else {
			return allLists.get(0);
		}
	}

	@Override
	public void writeHeader() throws IOException {
		// Only the first file's header is written.
		getFirstChunkListIndexer().list.writeHeader();
	}

	@Override
	public void addEvent(double timestamp, byte[] event, int length) throws IOException {
		lastChunkList.addEvent(timestamp, event, length);
		// Check size
		/*
		 * Only cycle to a new last chunk if chunklist is empty to prevent events
		 * not being in chunks
		 */
		if (lastChunkList.memoryChunk.isEmpty()) {
			/*
			 * Cycle to new chunk if data on disk is exceeding max and
			 * memoryChunk is empty
			 */
			if (lastChunkList.getSizeOnDisk() > maxSplitSize) {
				cycleLastChunk();
			}
		}
	}

	/**
	 * getSize() must be read before lastChunkList and lastChunkListIndexer are replaced, since it
	 * reads the current last indexer.
	 */
	private void cycleLastChunk() throws IOException {
		long size = getSize();
		lastChunkList.flush();

		// Set last indexer's max
		lastChunkListIndexer.endEventExclusive = size;

		// Iterate file
		sourceFile = iterate(sourceFile);
		// Initialize new last chunk
		lastChunkList = new ChunkList(sourceFile, lastChunkList.aggregatorTypes, null);

		// The new file's local event 0 corresponds to global index size.
		lastChunkListIndexer = new ChunkListIndexer(lastChunkList, size, -1);

		// Lists created after setReadCachePolicy receive the stored policy here.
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
				// Converts the global index to the file's local one, e.g. a file starting at 2400
				// serves event 2500 as local 100.
				return chunkListIndex.list.getEvent(eventIndex - chunkListIndex.startEvent);
			}
		}
		// If we got here the eventIndex was invalid.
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
	public Object[] getAggregateValue(DataList list, long startEvent, long endEvent, byte[] aggTypes, AggregateQueryMetadata metadata) throws IOException {
		Object previousEvent = null;
		// The event just before the range seeds each aggregator; it is read before LIST_LOCK is
		// taken.
		if (startEvent > 0) {
			previousEvent = list.getValue(startEvent - 1);
		}

		synchronized( LIST_LOCK ){
			
			// Creates aggregators we want
			Aggregator[] aggregators = new Aggregator[aggTypes.length];
			for (int i = 0; i < aggTypes.length; i++) {
				aggregators[i] = Aggregator.getAggregator(aggTypes[i], 0, previousEvent);
			}
	
			// Iterate through each chunkList's aggregator's values
			if (startEvent <= endEvent) {
				updateAggregators(list,aggregators,startEvent,endEvent);
			}
	
			// Register that all aggregators have been fired
			for (int i = 0; i < aggTypes.length; i++) {
				aggregators[i].finished(metadata);
			}
	
			// Package aggregator values into resultant Object array and return
			Object[] results = new Object[aggregators.length];
			for (int j = 0; j < aggregators.length; j++) {
				results[j] = aggregators[j].getValue();
			}
			return results;
		}
	}

	/**
	 * Clamps each file's range to the query and stops at the file holding endEvent, e.g. files
	 * [0,2400),[2400,4800) with query [1000,3000) give [1000,2400) then [2400,3000).
	 */
	private void updateAggregators(DataList list, Aggregator[] aggregators, long startEvent, long endEvent) throws IOException {
		if( startEvent < endEvent ){
			
			for( ChunkListIndexer indexer : allLists ){
				
				long chunkStart = indexer.startEvent;
				long chunkEnd = indexer.getLastEventIndex();
				
				if( startEvent > chunkStart ){
					chunkStart = startEvent;
				}
				boolean finished = false;
				if( endEvent <= chunkEnd ){
					chunkEnd = endEvent;
					// We'll be finished after this chunk is completed
					finished = true;
				}
				if( chunkStart >= chunkEnd ){
					continue;
				}
				
				indexer.list.updateAggregators(list, aggregators, chunkStart - indexer.startEvent, chunkEnd - indexer.startEvent, indexer.startEvent);
				
				// Finish if we reached the end
				if( finished ){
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
		for( ChunkListIndexer indexer : allLists ){
			if( indexer.list.containsTimestamp(timestamp) ){
				// The returned chunk index is local to that file's ChunkList.
				return indexer.list.getChunkForTimestamp(timestamp);
			}
		}
		// We didn't find any chunks that contained the timestamp
		return -1;
	}

	@Override
	public long getMemoryChunkStart() {
		return lastChunkList.getMemoryChunkStart();
	}

	/**
	 * "data.bin" becomes "data.p1.bin", then "data.p2.bin". A dotted segment before the extension
	 * that is not a number, optionally prefixed by p, stays part of the name: "data.x.bin" becomes
	 * "data.x.p1.bin".
	 */
	public static File iterate(File file) {
		String filename = file.getName();
		int lastDot = filename.lastIndexOf('.');
		String extension = "";
		int part = 1;
		if (lastDot != -1) {
			extension = filename.substring(lastDot);
			filename = filename.substring(0, lastDot);
		}

		lastDot = filename.lastIndexOf('.');
		if (lastDot != -1) {
			String partString = filename.substring(lastDot + 1);
			if (partString.startsWith("p")) {
				partString = partString.substring(1);
			}
			if (partString.matches("\\d+")) {
				part = Integer.parseInt(partString);
				part++;
				filename = filename.substring(0, lastDot);
			}
		}
		return new File(file.getParentFile(), filename + ".p" + part + extension);
	}

	/**
	 * Removes leftover test files, writes 10,000 eight-byte events with a 5,000-byte split size,
	 * then reopens the files and checks that each event decodes to its index.
	 */
	public static void main(String[] args) throws IOException {
		File temp = new File("woot.tmp");
		File original = temp;
		if (temp.exists()) {
			temp.delete();
		}
		File t = temp;
		for (int i = 0; i < 20; i++) {
			t = iterate(t);
			if (t.exists()) {
				t.delete();
			} else {
				break;
			}
		}

		ChunkList list = new ChunkList(temp, new byte[] {}, null);
		SplitChunkList splitList = new SplitChunkList(list, 5000);
		int size = 10000;
		byte[] tmp = new byte[8];
		for (int i = 0; i < size; i++) {
			TypeCoverter.doubleToByte(i, tmp, 0);
			splitList.addEvent(i, tmp, tmp.length);
		}
		splitList.close();

		System.out.println("WROTE " + size + " EVENTS!\n");

		list = new ChunkList(original, new byte[] {}, null);
		splitList = new SplitChunkList(list, 5000);
		System.out.println("Reopened. Size = " + splitList.getSize());

		for (int i = 0; i < splitList.getSize(); i++) {
			System.out.println(i);
			if (i == 2400) {
				System.out.println();
			}

			byte[] event = splitList.getEvent(i);
			double d = TypeCoverter.byteToDouble(event);

			if (d != i) {
				System.err.println("ERROR!");
			}
		}
	}

	private CachePolicy readCachePolicy;

	@Override
	public void setReadCachePolicy(CachePolicy policy) {
		// Stored so lists created later by cycleLastChunk get the same policy.
		this.readCachePolicy = policy;
		for( ChunkListIndexer indexer : allLists ){
			if( indexer != null ){
				indexer.list.setReadCachePolicy(readCachePolicy);
			}
		}
	}

}

package utils.dataservice.gziplist;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.dataservice.DataList;
import utils.dataservice.gziplist.policies.CachePolicy;
import utils.dataservice.gziplist.recorder.RecordListener;

/**
 * This class allows a {@link ChunkList} to be split over multiple files if the
 * file gets too large.
 * 
 * A new file is started once the current file exceeds {@link #maxSplitSize}
 * bytes on disk.
 */
public class SplitChunkList {
	/**
	 * This class contains one chunklist indexer, which points to a source list
	 * and contains it's start- and end event index
	 */
	class ChunkListIndexer {
		File chunkListSource;
		ChunkList list;
		long startEvent;
		long endEventExclusive;

		public ChunkListIndexer(ChunkList list, long startEvent, long endEventExclusive) {
			super();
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
			if (endEventExclusive == -1) {
				return list.getSize() + startEvent;
			} else {
				return endEventExclusive;
			}
		}

		/**
		 * This checks only the upper bound. getEvent relies on allLists being in ascending order,
		 * so the first list whose end lies past the index is the one that holds it.
		 */
		public boolean containsIndex(long eventIndex) {
			long lastEventIndex = getLastEventIndex();
			return ((eventIndex < lastEventIndex) && (lastEventIndex >= startEvent));
		}
	}

	private final boolean encrypt;
	private final ChunkList.EncryptionKeyRepository keyRepository;
	private ArrayList<ChunkListIndexer> allLists = new ArrayList<>();
	private File sourceFile;
	private ChunkList lastChunkList;
	private ChunkListIndexer lastChunkListIndexer;
	private long maxSplitSize;
	private final Object LIST_LOCK = new Object();
	private CachePolicy readCachePolicy;
	private final RecordListener recordListener;

	/**
	 * This creates a new {@link SplitChunkList}.
	 * 
	 * @param list
	 *            the first chunk list of the split list
	 * @param maxSplitSize
	 *            the maximum size of one file
	 * @throws IOException
	 */
	public SplitChunkList(ChunkList list, long maxSplitSize, ChunkList.EncryptionKeyRepository keyRepository,
			CachePolicy cachePolicy, RecordListener recordListener) throws IOException {
		this.sourceFile = list.file;
		this.lastChunkList = list;
		this.maxSplitSize = maxSplitSize;
		this.encrypt = keyRepository != null;
		this.keyRepository = keyRepository;
		if (cachePolicy != null)
			setReadCachePolicy(cachePolicy);
		this.recordListener = recordListener;

		lastChunkListIndexer = new ChunkListIndexer(list, 0, -1);
		allLists.add(lastChunkListIndexer);
		File nextFile = iterate(sourceFile);
		while (nextFile.exists()) {
			cycleLastChunk();
			nextFile = iterate(sourceFile);
		}
	}

	private final ArrayList<SplitChunkListListener> listeners = new ArrayList<SplitChunkListListener>();

	public void addSplitChunkListListener(SplitChunkListListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	private ChunkListIndexer getFirstChunkListIndexer() {
		if (allLists.size() == 0)
			return lastChunkListIndexer;
		else
			return allLists.get(0);
	}

	public void writeHeader() throws IOException {
		getFirstChunkListIndexer().list.writeHeader();
	}

	public void addEvent(double timestamp, byte[] event, int length) throws IOException {
		lastChunkList.addEvent(timestamp, event, length);
		// An empty memory chunk right after an add is taken to mean a chunk was just written out.
		// Only then are size and listeners checked, so a split never happens inside a chunk.
		if (lastChunkList.memoryChunk.isEmpty()) {
			//Notify listeners that new data is written
			notifyDataWritten();
			
			//Cycle last chunk if oversized
			if (lastChunkList.getSizeOnDisk() > maxSplitSize) {
				cycleLastChunk();
			}
		}
	}

	private void cycleLastChunk() throws IOException {
		// The size must be read before lastChunkListIndexer is replaced. It fixes the end of the
		// old list and the start of the new one, so event indices stay global across files.
		long size = getSize();
		lastChunkListIndexer.endEventExclusive = size;
		lastChunkList.flush();
		notifyListClosed();

		sourceFile = iterate(sourceFile);
		lastChunkList = new ChunkList(sourceFile, lastChunkList.aggregatorTypes, null, keyRepository, null,
				recordListener);
		lastChunkListIndexer = new ChunkListIndexer(lastChunkList, size, -1);
		notifyNewChunkListFile(sourceFile);

		if (readCachePolicy != null)
			lastChunkList.setReadCachePolicy(readCachePolicy);
		allLists.add(lastChunkListIndexer);
		System.out.println("[SplitChunkList] Iterated chunk file to " + sourceFile);
	}

	private void notifyDataWritten() {
		for (SplitChunkListListener listener : listeners) {
			listener.chunkListFileWrittenTo(sourceFile);
		}
	}

	private void notifyListClosed() {
		for (SplitChunkListListener listener : listeners) {
			listener.chunkListFileClosed(sourceFile);
		}
	}

	private void notifyNewChunkListFile(File sourceFile) {
		for (SplitChunkListListener listener : listeners) {
			listener.newChunkListFile(sourceFile);
		}
	}

	/**
	 * Forwards an aggregate event to the current chunk list.
	 * 
	 * @param timestamp
	 * @param event
	 * @param previousTimestamp
	 * @param previousValue
	 */
	public void addAggregateEvent(double timestamp, Object event, double previousTimestamp, Object previousValue) {
		lastChunkList.addAggregateEvent(timestamp, event, previousTimestamp, previousValue);
	}

	public byte[] getEvent(long eventIndex) throws IOException {
		for (ChunkListIndexer chunkListIndex : allLists) {
			if (chunkListIndex.containsIndex(eventIndex)) {
				// Each list stores events from 0, so the global index is shifted by the list's
				// start.
				return chunkListIndex.list.getEvent(eventIndex - chunkListIndex.startEvent);
			}
		}
		return null;
	}

	/**
	 * Returns the size of the chunklist (total number of events)
	 * 
	 * @return
	 */
	public long getSize() {
		return lastChunkListIndexer.getLastEventIndex();
	}

	public void flush() throws IOException {
		lastChunkList.flush();
	}

	/**
	 * Closes all chunk lists and notifies the listeners
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		lastChunkList.close();
		for (ChunkListIndexer indexer : allLists) {
			indexer.list.close();
		}
		notifyListClosed();
	}

	public void readLastAggregate(DataList list) throws IOException {
		lastChunkList.readLastAggregate(list);
	}

	/**
	 * Returns -1 if no list covers the timestamp.
	 */
	public long getChunkForTimestamp(double timestamp) {
		for (ChunkListIndexer indexer : allLists) {
			if (indexer.list.containsTimestamp(timestamp)) {
				return indexer.list.getChunkForTimestamp(timestamp);
			}
		}
		return -1;
	}

	public long getMemoryChunkStart() {
		return lastChunkList.getMemoryChunkStart();
	}

	/**
	 * Drops the extension and one more dot segment, which is usually an old part number. For
	 * example, "data.p2.gz" with part 5 gives "data.p5.gz".
	 */
	public static File setPart(File file, int requestedPart) {
		String filename = file.getName();
		int lastDot = filename.lastIndexOf('.');
		String extension = "";
		if (lastDot != -1) {
			extension = filename.substring(lastDot); // extension will contain
														// the dot + extension
			filename = filename.substring(0, lastDot); // filename will contain
														// the name without the
														// extension
		}

		lastDot = filename.lastIndexOf('.');
		if (lastDot != -1) {
			filename = filename.substring(0, lastDot);
		}

		return new File(file.getParentFile(), //
				filename + //
						".p" + requestedPart + extension);
	}

	private static final Pattern partMatcher = Pattern.compile("(.*)\\.p(\\d+)(.*)");

	/**
	 * A file with no ".p<n>" in its name counts as part 0.
	 */
	public static int getPart(File file) {
		Matcher matcher = partMatcher.matcher(file.getName());
		if (matcher.matches()) {
			return Integer.parseInt(matcher.group(2));
		} else {
			return 0;
		}
	}

	/**
	 * "log.p3.gz" becomes "log.p4.gz". An unnumbered "log.gz" becomes "log.p1.gz", and
	 * "log.gz.tmp" becomes "log.p1.gz.tmp", so the part number goes before both the extension and
	 * ".tmp".
	 */
	public static File iterate(File file) {
		Matcher matcher = partMatcher.matcher(file.getName());
		if (matcher.matches()) {// Is already a multifile
			int part = Integer.parseInt(matcher.group(2));
			part++;
			return new File(file.getParentFile(), //
					matcher.group(1) + //
							".p" + part + matcher.group(3));
		} else {
			String filename = file.getName();
			int lastDot;
			if (filename.endsWith(".tmp")) {
				lastDot = filename.lastIndexOf('.', filename.lastIndexOf(".tmp") - 1);
			} else {
				lastDot = filename.lastIndexOf('.');
			}
			String extension = "";
			int part = 1;
			if (lastDot != -1) {
				extension = filename.substring(lastDot); // extension will
															// contain the dot +
															// extension
				filename = filename.substring(0, lastDot); // filename will
															// contain the name
															// without the
															// extension
			}

			return new File(file.getParentFile(), //
					filename + //
							".p" + part + //
							extension);
		}
	}

	public void setReadCachePolicy(CachePolicy policy) {
		this.readCachePolicy = policy;
		for (ChunkListIndexer indexer : allLists) {
			if (indexer != null)
				indexer.list.setReadCachePolicy(readCachePolicy);
		}
	}
}

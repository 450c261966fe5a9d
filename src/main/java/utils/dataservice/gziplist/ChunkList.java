package utils.dataservice.gziplist;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import utils.dataservice.DataList;
import utils.dataservice.gziplist.aggregator.AggregateQueryMetadata;
import utils.dataservice.gziplist.aggregator.Aggregator;
import utils.dataservice.gziplist.index.IndexElement;
import utils.dataservice.gziplist.index.IndexList;
import utils.dataservice.gziplist.policies.CachePolicy;
import utils.dataservice.gziplist.stream.RandomAccessInputStream;
import utils.dataservice.gziplist.stream.RandomAccessOutputStream;
import utils.dataservice.gziplist.util.Cache;
import utils.progtools.streams.ClearableBufferedInputStream;

/**
 * Events are appended to an in-memory chunk that is written to disk once full. Each written chunk
 * gets an index element, and aggregate chunks are interleaved at positions chosen by IndexHelper.
 * All mutable state is guarded by LIST_LOCK.
 */
public class ChunkList implements ChunkListAPI {

	/**
	 * Keys for lists whose data is encrypted, by index; the latest is used for new data.
	 */
	public interface EncryptionKeyRepository {
		public int getLatestKeyIndex();
		public byte[] getEncryptionKey(int index);
	}

	protected long									chunkFilePointer	= -1;
	protected IndexList								index;
	protected MemoryChunk							memoryChunk;
	protected AggregateChunk						aggregateChunk;
	
	protected ClearableBufferedInputStream			inStream;
	protected BufferedOutputStream					outStream;
	protected ClearableBufferedInputStream			tempInStream;
	protected BufferedOutputStream					tempOutStream;

	protected File									file;
	protected File									tempFile;
	protected Cache									readChunkCache;
	protected CachePolicy							cacheSizePolicy;
	protected long									readChunkCacheSizeBytes = 0;
	private final Object 							LIST_LOCK = new Object();
	AggregateChunk									previousChunk = null;
	long previousChunkFP = -1;

	long startOffset = 0;

	private boolean USE_AGGREGATE_DATA = true;
	private static final boolean DO_NOT_SAVE_IF_NO_DATA_ADDED = true;

	private boolean saveIsRequired = false;

	private ChunkHeader header;
	
	private boolean useAggregates;
	
	protected byte[] aggregatorTypes;

	public ChunkList( File file, byte[] aggregatorTypes, ChunkHeader header ) throws IOException{
	    readChunkCache = new Cache();
		this.header = header;
		this.aggregatorTypes = aggregatorTypes;
		// A null or empty aggregatorTypes turns off all aggregate handling, including
		// readLastAggregate.
		useAggregates = aggregatorTypes != null && aggregatorTypes.length != 0;

		initChunkList( file );
	}
	
	protected void initChunkList( File file ) throws IOException {
		
		synchronized(LIST_LOCK) {
			
			this.file = file;
			// The temp file holds a copy of the chunk currently being written, so an interrupted
			// write can be recovered on the next open.
			this.tempFile = getTempFile( file );

				synchronized( LIST_LOCK ) {
					inStream = new ClearableBufferedInputStream( new RandomAccessInputStream( file ), 500 );
					outStream = new BufferedOutputStream( new RandomAccessOutputStream( file ));
					tempInStream = new ClearableBufferedInputStream( new RandomAccessInputStream( tempFile ), 500 );
					tempOutStream = new BufferedOutputStream( new RandomAccessOutputStream( tempFile ));

					memoryChunk = new MemoryChunk();
					aggregateChunk = new AggregateChunk();

					if(useAggregates) {
						// add the appropriate aggregators
						aggregateChunk.addAggregators(aggregatorTypes);
					}

					readHeaderAndIndexList();
				}
		}
	}

	/**
	 * Specify the policy to use for determining when to expire items in the {@link DiskChunk} read cache. Using {@link #setReadCachePolicy(CachePolicy)} will cause the read cache to be trimmed.
	 * @param policy
	 */
	@Override
	public void setReadCachePolicy(CachePolicy policy) {
		cacheSizePolicy = policy;
		long bytesBeforeTrim = debugGetCachedMemoryBytes();
		trimOldReadCacheChunks();
		if(cacheSizePolicy != null)
			System.out.println("[ChunkList] Trimming from " + bytesBeforeTrim + " to " + debugGetCachedMemoryBytes() + " (max: " + cacheSizePolicy.getMaximumReadCacheSizeBytes( this ) + ")");
	}

	public ChunkList( File file, byte[] aggregatorTypes ) throws IOException{	
		this (file, aggregatorTypes, null);
	}

	private File getTempFile( File file ){

		String name = file.getName();
		File f = file.getParentFile();
		String tempPath = "";
		if(f != null) {
			tempPath = file.getParentFile().getPath() + File.separator;			
		}
		// For example, /data/list.gz gives /data/.list.gz.tmp. With no parent directory the name
		// stays relative, as .list.gz.tmp.
		tempPath += "." + name + ".tmp";
		return new File( tempPath );
	}

	public long getSizeOnDisk() {
		return file.length();
	}

	@Override
	public void writeHeader() throws IOException {
		if(header != null) {
			seekFilePointer( 0, true );
			header.writeHeader( outStream );
			outStream.flush();
		}
	}

	private void readHeaderAndIndexList() throws IOException {

		// Initialise an index
		index = new IndexList( file, LIST_LOCK );

		try {

			// An empty file only gets the header written. A non-empty file has its write position
			// and memory chunk rebuilt from the last index element.
			if(DataServiceRAFilePool.getInstance().length( file ) > 0 ) {

				// read the header
				if(header != null) {
					seekFilePointer( 0, true );
					header.readHeader( inStream );
					// The index starts right after the header, so every file offset is shifted by
					// the header's total size.
					startOffset = header.getTotalChunkHeaderSize();
				}

				// read the index
				System.out.println("Reading Index List of file " + file.getCanonicalPath());
				index.readIndex( startOffset );

				// fetch the last element of the index
				long finalChunkIndex = index.getChunkCount() - 1;
				IndexElement e = index.fetchIndexElement( finalChunkIndex );

				if(e == null) {
					return;
				}

				// If it is an aggregate chunk
				if( IndexHelper.isAggregateChunk( e.getChunkIndex() )) {

					// Set the chunk file pointer for the next event to be written.
					chunkFilePointer = Math.max( DataServiceRAFilePool.getInstance().length(file), index.getEndIndexChunkPointer() );
					memoryChunk.resetMemoryChunk();
					memoryChunk.setChunkIndex(finalChunkIndex + 1);
				}
				else {

					// If it is a temporary chunk
					DiskChunk chunk;
					// A temporary flag on the last element means the write stopped after the temp
					// copy was saved. The chunk is therefore read from the temp file, not the main
					// file.
					if(e.isTemporary()) {
						
						System.out.println("A previous error occurred when writing the last element to the list - attempting to perform recovery from temporary backup");
						new Exception("Reading from temporary chunk..").printStackTrace();
	
						// Read an element from the temp file (a failed write of the last chunk element)
						seekTempFilePointer( 0 );
						chunk = DiskChunk.fromStream( tempInStream, finalChunkIndex );
					}
					else {

						// read the last chunk from disk
						seekFilePointer(e.getFilePointerPosition());
						chunk = DiskChunk.fromStream(inStream, finalChunkIndex );
					}
	
					// Check to see if the chunk is not complete - if so, load this chunk into memory
					int recordCount = chunk.getRecordCount();
					// A partial last chunk goes back into memory and its index element is dropped.
					// The write position is reset to the chunk's start, so the next write replaces
					// it in place.
					if( recordCount != Chunk.EVENT_COUNT ) {
						memoryChunk.loadFrom(chunk, finalChunkIndex); 

						// Its index element is dropped below, so the chunk is saved again when written
						saveIsRequired = true;
						IndexElement ielem = index.removeLastElement();
						memoryChunk.startTime = ielem.getStartTime();
						memoryChunk.endTime = ielem.getEndTime();
						chunkFilePointer = e.getFilePointerPosition();
					}
					else {

						// The final chunk is correctly written - attempt to continue adding into a new memory chunk
						// If the final chunk is temporary, reload it into memory
						if(e.isTemporary()) {

							System.out.println("Reloading temporary chunk into memory so that it can be rewritten");

							// Load final chunk into memory chunk
							memoryChunk.loadFrom( chunk, finalChunkIndex );
							saveIsRequired = true;
							// remove last chunk element
							index.removeLastElement();
							// update file pointer to ensure that the chunk will be written into the correct position
							chunkFilePointer = e.getFilePointerPosition();
							// force write of memory chunk
							cycleMemoryChunk();
						}
						else {

							// Set the chunk file pointer for the next event to be written.
							chunkFilePointer = Math.max( DataServiceRAFilePool.getInstance().length(file), index.getEndIndexChunkPointer() );
							memoryChunk.resetMemoryChunk();
							memoryChunk.setChunkIndex( finalChunkIndex + 1);
						}
					}
				}
			} else if (header != null) {
				this.startOffset = header.getTotalChunkHeaderSize();
				header.writeHeader( outStream );
				outStream.flush();
			}
		} catch( Exception e ) {
			IOException ex = new IOException("Unable to read index list from file " + file.getName());
			ex.initCause( e );
			throw ex;
			
		}
	}
	
	/**
	 * Nothing is written until the memory chunk is full; the write also includes an aggregate
	 * chunk when one is due.
	 */
	protected void cycleMemoryChunk() throws IOException {
		if(memoryChunk.isFull()) {
			writeMemoryChunk(true, false);
		}
	}
	
	/**
	 * Adds an event to the Chunk list. (Thread safe)
	 * @param timestamp
	 * @param event
	 * @param length
	 * @throws IOException
	 */
	@Override
	public void addEvent( double timestamp, byte[] event, int length) throws IOException {
		
		synchronized( LIST_LOCK ) {
		// Marks the list dirty so writeMemoryChunk will persist the memory chunk.
		saveIsRequired = true;
		memoryChunk.addRecord( timestamp, event, length );
		cycleMemoryChunk();
		}
	}
	
	@Override
	public void addAggregateEvent(double timestamp, Object event, double previousTimestamp, Object previousValue) {
		
		synchronized( LIST_LOCK ) {
		saveIsRequired = true;
		aggregateChunk.addValue( timestamp, event, previousTimestamp, previousValue );
	    }
	}

	private void seekFilePointer( long fp ) throws IOException {
		seekFilePointer(fp, false );
	}

	/**
	 * The buffered input is cleared before every seek, so bytes buffered from the old position are
	 * never returned.
	 */
	private void seekFilePointer( long fp, boolean isHeader ) throws IOException {
		
			inStream.clearBuffer();
			if(DataServiceRAFilePool.getInstance().getFilePointer( file ) != fp) 
				DataServiceRAFilePool.getInstance().seek( file, fp );
	}

	private void seekTempFilePointer( long fp ) throws IOException {

			tempInStream.clearBuffer();
			if(DataServiceRAFilePool.getInstance().getFilePointer( tempFile ) != fp) 
				DataServiceRAFilePool.getInstance().seek( tempFile, fp);
	}

	private long getFilePointer() throws IOException {
			return DataServiceRAFilePool.getInstance().getFilePointer( file );
	}
	
	/** 
	 * Writes information, where possible, to the OutputStream.
	 */
	private void writeMemoryChunk(boolean writeAggregate, boolean flush) throws IOException {

			// The write order is temp copy, temporary index element, main file, then permanent
			// element. If it is interrupted at any point, readHeaderAndIndexList can recover from
			// the temp copy.
			boolean saveMemoryChunk = true;	

			// No memory chunk was loaded in for update, and no events were added, so the chunk can be safely ignored.
			if(!saveIsRequired) {
				saveMemoryChunk = false;
			}

			// No memory chunk present, or no need to save it
			if (saveMemoryChunk && !memoryChunk.isEmpty()) {

				// No chunk has been written yet - start after the first index chunk

				if(chunkFilePointer == -1) {
					// The first chunk goes after the first index chunk, which is reserved at
					// startOffset.
					chunkFilePointer = IndexList.getIndexListChunkSize() + startOffset;
					index.setNextPointer(startOffset);
				}

				// Write the memory chunk to disk, and add the index element
				seekFilePointer( chunkFilePointer );

				// Will add a new index if necessary
				chunkFilePointer = checkIndexFull( chunkFilePointer );

				// Write memory chunk to the temp file
				seekTempFilePointer( 0 );
				memoryChunk.toStream( tempOutStream );
				tempOutStream.flush();

				// Create a temporary index element for it, and write it (uses the temporary flag)
				IndexElement memoryElement = new IndexElement( true, chunkFilePointer, index.getChunkCount(), memoryChunk.getStartTime(), memoryChunk.getEndTime() );
				index.writeNextElement( memoryElement, true );

				// Write memory chunk to the real file
				seekFilePointer( chunkFilePointer );
				memoryChunk.toStream( outStream );
				outStream.flush();

				// Get the new chunk file pointer - the end of the written chunk
				long tempFilePointer = getFilePointer();

				// Update the memory element to be permanent, write it to disk
				memoryElement.setIsTemporary( false );
				index.writeNextElement( memoryElement, flush );

				// On flush the position stays at this chunk's start and the memory chunk is not
				// reset, so the next write overwrites the same chunk with its additional records.
				if(!flush) {
					chunkFilePointer = tempFilePointer;
				}
			}
			else {

				// reuse the memory chunk when starting again
				memoryChunk.setChunkIndex( memoryChunk.chunkIndex + 1 );
			}

			// Write the aggregate chunk if required
			if(!flush && writeAggregate && IndexHelper.isAggregateChunk( index.getChunkCount() )) {

				// write the aggregate chunk and add an index element
				seekFilePointer( chunkFilePointer );
				aggregateChunk.toStream( outStream, index.getChunkCount() );
				outStream.flush();
				// The element takes the chunk's start position, so it is created before the
				// position moves to the end of the aggregate data.
				IndexElement aggregateElement = new IndexElement( false, chunkFilePointer, index.getChunkCount(), aggregateChunk.getStartTime(), aggregateChunk.getEndTime() );
				chunkFilePointer = getFilePointer();

				// If this index is now full
				chunkFilePointer = checkIndexFull( chunkFilePointer );

				// write the aggregated element to disk
				index.writeNextElement( aggregateElement, flush );

				// aggregate chunks will be written within the main chunk list.
			}
			
			if(!flush) {
				// The next memory chunk takes the index position after every element written so
				// far, including any aggregate chunk.
				memoryChunk.setChunkIndex( index.getChunkCount() );
				memoryChunk.resetMemoryChunk();
			}
			
			// Cleared even when nothing was written, so an unchanged memory chunk is not
			// rewritten.
			saveIsRequired = false;
	}
	
	private long checkIndexFull(long fp) throws IOException {
		
		synchronized(LIST_LOCK) {
			if( index.isFull() ) {

				// Start the next index chunk at fp and skip past it
				index.setNextPointer(fp);
				// A new index chunk fills getIndexListChunkSize bytes starting at fp, and data
				// continues after it.
				fp += IndexList.getIndexListChunkSize();

				return fp;
			}
		return fp;
		}
	}
	
	
	
	/**
	 * Returns the event at the specified eventIndex, or null if it is out of range. (Thread safe)
	 * @param eventIndex
	 * @return
	 * @throws IOException
	 */
	@Override
	public byte[] getEvent( long eventIndex ) throws IOException{
		synchronized( LIST_LOCK ) {
		// Negative indices and indices at or beyond getSize return null instead of throwing.
		if( eventIndex >= getSize() || eventIndex < 0 ) {
			return null;	
		}
		
		// Events still in memory are served before any disk lookup.
		if(memoryChunk.containsEvent(eventIndex)){
			return memoryChunk.getRecord(eventIndex);	
		}	
		
		long elementIndex = index.lookUpIndex( eventIndex );
		IndexElement indexElement = index.fetchIndexElement( elementIndex );
		// The read cache is keyed by index element. On a miss the chunk is read, its size is added
		// to the running total, and the cache is trimmed.
		DiskChunk chunk = (DiskChunk)readChunkCache.getFromCache(indexElement);
		if(chunk == null) {
			seekFilePointer( indexElement.getFilePointerPosition() );
			chunk = DiskChunk.fromStream( inStream, elementIndex );
			readChunkCache.addToCache(indexElement, chunk);
			readChunkCacheSizeBytes += chunk.getSize();
			trimOldReadCacheChunks();
		}
		// The local reference keeps this chunk usable even if trimming just evicted it.
		return chunk.getEvent( eventIndex );
		}
	}

	private void trimOldReadCacheChunks() {
		synchronized(LIST_LOCK) {
			if(cacheSizePolicy != null) {
				long readChunkCacheMaximumByteSize = cacheSizePolicy.getMaximumReadCacheSizeBytes( this );
				// A negative maximum turns trimming off.
				if(readChunkCacheMaximumByteSize >= 0) {

					if( cacheSizePolicy.keepAtLeastOneChunk()) {
						// With keepAtLeastOneChunk, a single cached chunk is kept even when it
						// exceeds the limit.
						if(readChunkCache.size() == 1) return;
					}
					
					// Chunks are evicted from the front of the cache until the tracked byte total
					// fits the maximum.
					while(readChunkCacheSizeBytes > readChunkCacheMaximumByteSize && readChunkCache.size() > 0) {
						DiskChunk tmp = (DiskChunk)readChunkCache.removeFirstFromCache();
						if(tmp != null) readChunkCacheSizeBytes -= tmp.getSize();
					}
				}
			}
		}
	}


	/**
	 * Returns the total size of this chunk list (Thread safe)
	 * @return
	 */
	@Override
	public long getSize(){
		synchronized(LIST_LOCK) {
			if(memoryChunk == null) return 0;
			// Total size is the events persisted through the index plus the records still in
			// memory.
			return memoryChunk.getRecordCount() + index.getTotalPersistedEventCount();
		}
	}
	
	/**
	 * Flushes this ChunkList and closes the files. (Thread safe)
	 * @throws IOException
	 */
	@Override
	public void close() throws IOException{
		
		synchronized(LIST_LOCK) {
			// The pending chunk is written without an aggregate chunk. Each resource below is then
			// closed in its own try, so one failure does not stop the rest.
			if(memoryChunk.getRecordCount() > 0) {
				writeMemoryChunk( false, false );
			}

				try {
					index.close();
				} catch( Throwable t ) {
					t.printStackTrace();
				}
				
				try {
					DataServiceRAFilePool.getInstance().close( file );
				} catch( Throwable t ) {
					t.printStackTrace();
				}
				try {
					DataServiceRAFilePool.getInstance().close( tempFile );
				} catch( Throwable t ) {
					t.printStackTrace();
				}
				try {
					tempOutStream.close();
				} catch( Throwable t ) {
					t.printStackTrace();
				}
				try {
					tempInStream.close();
				} catch( Throwable t ) {
					t.printStackTrace();
				}
				try {
					outStream.close();
				} catch( Throwable t ) {
					t.printStackTrace();
				}
				try {
					inStream.close();
				} catch( Throwable t ) {
					t.printStackTrace();
				}

				// The temp file is removed only after all streams are closed. The nulled fields
				// leave the list unusable after close.
				tempFile.delete();
				index = null;
				file = null;
				tempFile = null;
				tempOutStream = null;
				tempInStream = null;
				outStream = null;
				inStream = null;
				chunkFilePointer = -1;
		}
	}

	/**
	 * This will flush the in memory chunks onto disk, but will not call {@link #close()} on 
	 * the file I/O.
	 * @throws IOException
	 */
	@Override
	public void flush() throws IOException {

		synchronized(LIST_LOCK) {
			if(memoryChunk.getRecordCount() > 0) {
				// The chunk stays in memory after the flush, so later events are added to it and
				// it is rewritten in place.
				writeMemoryChunk( false, true );
			}
		}
	}

	/**
	 * Computes the aggregate values of the given types over the events from startEvent to endEvent.
	 * 
	 * @param list
	 * @param startEvent
	 * @param endEvent
	 * @param aggTypes
	 * @param metadata
	 * @return
	 * @throws IOException
	 */
	@Override
	public Object[] getAggregateValue(DataList list, long startEvent, long endEvent, byte[] aggTypes,
			AggregateQueryMetadata metadata) throws IOException {
		
		//need to get the event before (for averaging)
		Object previousEvent = null;
		// The event just before the range seeds the aggregators. It is read outside the lock
		// through the DataList.
		if(startEvent > 0) {
			previousEvent = list.getValue(startEvent - 1); 
		}
		
		Aggregator[] aggregators;
		synchronized(LIST_LOCK) {

		aggregators = new Aggregator[aggTypes.length];

		for(int i = 0; i < aggTypes.length; i++) {
			
			aggregators[i] = Aggregator.getAggregator( aggTypes[i], 0, previousEvent);
		}

		// When startEvent is greater than endEvent, no values are added, but the aggregators are
		// still finished and their values returned.
		if(startEvent <= endEvent) {
			// update the aggregators
			updateAggregators( list, aggregators, startEvent, endEvent );
		}

		for(int i = 0; i < aggTypes.length; i++) {
			aggregators[i].finished( metadata );
		}

		// Pass the calculated aggregate values back

		Object[] results = new Object[aggregators.length];
		for( int i = 0; i < aggregators.length; i++ ) {
			results[i] = aggregators[i].getValue();
		}

		return results;
		}
	}

	/**
	 * Walks the range greedily. Each step uses the largest stored aggregate that starts exactly at
	 * the current event and ends before endEvent, then tries smaller sub-spans, and otherwise adds
	 * one raw event.
	 */
	protected void updateAggregators( DataList list, Aggregator[] aggregators, long startEvent, long endEvent ) throws IOException {
		updateAggregators( list, aggregators, startEvent, endEvent, 0 );
	}

	/**
	 * Events are indexed in this file, and read from list at index + listOffset, where this file
	 * starts inside a larger list (split files).
	 */
	protected void updateAggregators( DataList list, Aggregator[] aggregators, long startEvent, long endEvent, long listOffset ) throws IOException {

		// run through the indices, and check whether the events are summarised within an aggregate chunk

		double previousTime = Double.NaN;
		Object previousObject = null;

		while (startEvent <= endEvent) {

			// Starting from startChunk - see if a next level aggregate can be found.
			long startChunk = index.lookUpIndex( startEvent );
			
			IndexElement aggregateElement = null;
			long aggSpan = 0;
			long nextAggregateChunk = 0;
			long startAggEvent = 0;
			long eventSpan = 0;
			boolean found = false;
			long endAggEvent = 0;

			if( USE_AGGREGATE_DATA ) {

			// loop through all available aggregate levels
			for(int i = AggregateChunk.AGGREGATE_CHUNK_SPANS.length - 1; i >= 0 && !found; i--) {

				aggSpan = AggregateChunk.AGGREGATE_CHUNK_SPANS[i];
				eventSpan =  AggregateChunk.AGGREGATE_EVENT_SPANS[i];
				nextAggregateChunk = IndexHelper.getNextAggregateChunk( startChunk, aggSpan );
				aggregateElement = index.fetchIndexElement( nextAggregateChunk );
				if(aggregateElement != null) {

					// See if this aggregate starts right at startEvent, and does not extend beyond endEvent
					startAggEvent = IndexHelper.getAggregateStartIndex( nextAggregateChunk, eventSpan);
					endAggEvent = IndexHelper.getAggregateEndIndex(nextAggregateChunk);
					// The strict less-than means a stored aggregate never covers endEvent itself;
					// the tail is always added as raw events.
					if ( (startEvent == startAggEvent) && (endAggEvent < endEvent) ) {
						found = true;
					}

					// At the smallest span level, try the sub spans
					else if(!found && i == 0) {

						int levels = AggregateChunk.SUB_EVENT_SPAN.length;
						for(int j = levels - 1; j >= 0 && !found; j--) {
							eventSpan =  AggregateChunk.SUB_EVENT_SPAN[j];
							// Sub-spans apply only at aligned positions. For example, with a
							// sub-span of 100 at event 300, values for 300 to 399 come from the
							// aggregate and the walk resumes at 400.
							if(startEvent % eventSpan == 0) {
								
								// sum eventSpan of the results from startEvent
								endAggEvent = startEvent + eventSpan;

								if(endAggEvent < endEvent) {
									found = true;
								}
							}
						}
						
					}
				}
			}

			}

			if(found) {
				// read it into all aggregates
				long seekFP = aggregateElement.getFilePointerPosition();

				// The last aggregate chunk read is kept by file pointer, so consecutive steps, and
				// later calls, that hit the same chunk skip the disk read.
				if(previousChunk == null || seekFP !=  previousChunkFP) {
					seekFilePointer( seekFP );
					previousChunkFP = seekFP;
					synchronized(LIST_LOCK) {
						previousChunk = AggregateChunk.fromStream( inStream );
					}
				}

				for(int j = 0; j < aggregators.length; j++) {
					 Aggregator agg = aggregators[j];
					 byte type = agg.getAggregatorType();
					// Sub-span values are read from the smallest-level aggregate chunk, using the
					// span picked in the loop above.
					Aggregator chunkAggregator = previousChunk.getAggregator( type, (int) aggSpan );
					aggregators[j].addAggregateValue( chunkAggregator, startEvent, eventSpan );
				}

				// resume searching
				startEvent = endAggEvent;
				previousObject = null;
			}

			if(!found) {

				// the actual time and object value, the previous time and object value should be read from the DataList
				double time = list.getTime(startEvent + listOffset);
				Object val = list.getValue(startEvent + listOffset);

				// Each raw value is passed with the preceding time and value. The first raw event,
				// and the first after an aggregate, fetch these from the list; later ones reuse
				// the last raw event.
				if(previousObject == null && startEvent + listOffset > 0) {

					previousTime = list.getTime( startEvent - 1 + listOffset );
					previousObject = list.getValue( startEvent - 1 + listOffset );
				}
				for(int j = 0; j < aggregators.length; j++) {
					
					aggregators[j].addValue(time, val, previousTime, previousObject);
				}

				previousTime = time;
				previousObject = val;

				startEvent++;
			}
		}
	}

	/**
	 * @param list
	 * @throws IOException
	 */
	@Override
	public void readLastAggregate(DataList list) throws IOException {

		if(!useAggregates) {
			return;
		}

		synchronized( LIST_LOCK ) {

		System.out.println("Reading aggregates from list (list size = " + this.getSize() + ")" );
		// Called after reading the index list
		long startIndex;
		long endIndex;
		


		int[] spans = AggregateChunk.AGGREGATE_CHUNK_SPANS;
		for(int i = spans.length - 1; i >= 0; i--) {

			long previousChunk = IndexHelper.getPreviousAggregateChunk( index.getChunkCount(), spans[i] );

			// For each span, the events after the previous aggregate chunk of that span, up to the
			// end of the list, are replayed into the aggregators.
			startIndex = IndexHelper.getChunkStartIndex( previousChunk + 1 ); // !! +1
			endIndex = list.size();

			if(startIndex != endIndex) {

				ArrayList<Aggregator> listAggregators = aggregateChunk.getAggregators( spans[i] );
				if(listAggregators.size() > 0) {

					Aggregator[] aggs = new Aggregator[ listAggregators.size() ];
					listAggregators.toArray( aggs );
					
					updateAggregators( list, aggs, startIndex, endIndex - 1 );
				}
			}
		}

		// If the next index position is an aggregate slot, the aggregate chunk is written now
		// rather than waiting for the next full memory chunk.
		if( IndexHelper.isAggregateChunk( index.getChunkCount() )) {
			writeMemoryChunk( true, false );
		}
		}
	}

	@Override
	public long getChunkForTimestamp(double timestamp) {

		synchronized(LIST_LOCK) {
			// -1 means the timestamp falls at or after the memory chunk's start, so the caller
			// should search memory instead of disk.
			if(memoryChunk.getRecordCount() == 0 || timestamp < memoryChunk.getStartTime()) {
				long ret = index.getChunkForTimestamp( timestamp );
				return ret;
			}
			else {
				return -1;
			}
		}
	}

	@Override
	public long getMemoryChunkStart() {
		synchronized( LIST_LOCK ) {
			return memoryChunk.getStartIndex();
		}
	}

	public boolean containsTimestamp(double timestamp) {
		synchronized( LIST_LOCK ) {
			double start = index.getStartTime();
			double end = memoryChunk.getEndTime();
			// An end time of -1 means the memory chunk has no end time, so the last persisted
			// element's end time is used.
			if(end == -1) {
				end = index.getLastElementEndTime();
			}
			
			return (start <= timestamp && end >= timestamp); 
		}
	}
	
	public long debugGetCachedMemoryBytes() {
		Object[] o = readChunkCache.getAllCacheObjects();
		long total = 0;
		for(Object oo: o) {
			DiskChunk d = (DiskChunk)oo;
			// This counts payload bytes only, while readChunkCacheSizeBytes is built from getSize.
			total += d.payload.length;
		}
		return total;
	}
	
}

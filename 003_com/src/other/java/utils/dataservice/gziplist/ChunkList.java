package utils.dataservice.gziplist;

import bcutil.BCUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import utils.dataservice.DataList;
import utils.dataservice.gziplist.aggregator.AggregateQueryMetadata;
import utils.dataservice.gziplist.aggregator.Aggregator;
import utils.dataservice.gziplist.index.IndexElement;
import utils.dataservice.gziplist.index.IndexList;
import utils.dataservice.gziplist.policies.CachePolicy;
import utils.dataservice.gziplist.stream.RandomAccessInputStream;
import utils.dataservice.gziplist.stream.RandomAccessOutputStream;
import utils.progtools.Cache;
import utils.progtools.streams.ClearableBufferedInputStream;
import utils.stream.CounterOutputStream;
import utils.stream.StreamUtils;

/**
 * A ChunkList is a repository of events that persists them onto
 * the hard-disk in chunks, to allow many events to be stored.
 * The chunk list stores events (byte arrays), and requires an index (usually
 * the time) to read/write each record.
 *
 */
public class ChunkList implements ChunkListAPI{

	/** The most recent place in the data file we have seeked to.
	 * MUST NOT be accessed outside of a synch block.
	 */
	protected long chunkFilePointer = -1;

	/** The index of the file. */
	protected IndexList index;

	
	/** The current, not-yet saved, chunk that is being accessed. */
	protected MemoryChunk memoryChunk;

	/** The aggregate chunk used to temporarily store aggregates for persisting to disk. */
	protected AggregateChunk aggregateChunk;

	/** The input stream to read the chunk-file from. */
	protected ClearableBufferedInputStream inStream;
	
	/** The output stream to write the chunk-file to. */
	protected CounterOutputStream outStream;
	

	/** The input stream to read temporary chunks. */
	protected ClearableBufferedInputStream tempInStream;
	
	/** The output stream to write temporary chunks to - needs to get flushed quite a lot.*/
	protected BufferedOutputStream tempOutStream;
	

	/** The data file pointed to. */
	protected File file;
	
	/** A file to hold the temporary chunks */
	protected File tempFile;

	

	/** A cache of persisted chunks that have been read from disk. */
	protected Cache<IndexElement, DiskChunk> readChunkCache;
	
	/** The cache policy to use - chunks being read from this list are maintained
	 * in a cache until the policy's maximum is reached, at which point older chunks
	 * get deleted from the cache.
	 */
	protected CachePolicy cacheSizePolicy;
	
	/** The cache size of the read-cache. */
	protected long readChunkCacheSizeBytes = 0;
	
	
	/** The lock for synchronizing access to the list. */
	private final Object LIST_LOCK = new Object();
	
	/** Previously loaded chunk. */
	protected AggregateChunk previousChunk = null;
	/** File pointer for previous chunk. */
	protected long previousChunkFP = -1;
	
	
	/** The starting offset for each additional chunk written to disk. */
	protected long startOffset = 0;
	
	/** If this is set to false, then aggregates will not be checked to see if
	 * potential aggregate values are pre-computed (will always re-compute values).
	 */
	private boolean USE_AGGREGATE_DATA = true;
	
	/** A boolean to determine whether empty records should be saved to the file or
	 * not.  This boolean has nothing to do with periodic "empty" records, but instead
	 * refers to blank records added at the start (i.e. default behaviour when the list
	 * previously doesn't exist).
	 */
	private static final boolean DO_NOT_SAVE_IF_NO_DATA_ADDED = true;
	
	/** If this is set to true, the next save call will cause the memory chunk to be written to disk.
	 */
	private boolean saveIsRequired = false;
	
	
	
	
	/** A header to write to the top of the file - may be null (simply won't be written or read).
	 */
	private ChunkHeader header;
	
	/** A flag to enable the keeping of aggregate values.
	 */
	private boolean useAggregates;
	
	/** A flag to store what data types to aggregate.
	 */
	protected byte[] aggregatorTypes;
	
	
	/** Offset of the header (after the encryption block, if any), and the encryption util for when a list is encrypted. */
	private long offsetOfHeader = 0;
	private final boolean encrypt;
	private BCUtil encryptUtil;
	
	/** Holds the key repository so we can hang onto it for any subsequent use. */
	private EncryptionKeyRepository keyRepository;
	
	
	/** Constructor. Opens the chunk list at the specified location.
	 *
	 * @param file					The data file to store events in.
	 * @param aggregatorTypes		Aggregator types - set to NULL for no aggregates to be stored.
	 * @param header				Optional header to be written to top of the file. Pass NULL to not include a header.
	 * @param keyRepository			An encryption key repository used to (optionally) encrypt the chunk list - null means no encryption.
	 * @param cachePolicy			A cache policy for limiting how much can be cached.
	 * @throws IOException			If there is an IO error reading or writing to the file.
	 */
	public ChunkList(final File file, final byte[] aggregatorTypes, final ChunkHeader header, final EncryptionKeyRepository keyRepository, final CachePolicy cachePolicy)
			throws IOException {

		//Cache deals correctly with object synchronization.
		readChunkCache = new Cache<IndexElement,DiskChunk>("ChunkListCache");
		
		// The header, encryption and aggregate settings must be set before initChunkList, because
		// reading or creating the file uses them.
		this.header = header;
		this.encrypt = keyRepository != null;
		this.keyRepository = keyRepository;
		
		this.aggregatorTypes = aggregatorTypes;
		// An empty array is treated the same as null, and no aggregates are kept.
		useAggregates = aggregatorTypes != null && aggregatorTypes.length != 0;
		
		initChunkList(file);
		
		// The policy is applied after initialisation, and any chunks already cached are trimmed to
		// it.
		setReadCachePolicy(cachePolicy);
		
	}
	
	
	public ChunkList(final File file, final byte[] aggregatorTypes, final EncryptionKeyRepository keyRepository, final CachePolicy cachePolicy)
			throws IOException {
		this(file,aggregatorTypes,null,keyRepository,cachePolicy);
	}
	
	
	
	/** Initialise the list from the specified file. */
	protected void initChunkList(final File file) throws IOException {
		
		synchronized(LIST_LOCK){
			
			this.file = file;
			this.tempFile = getTempFile(file);
			synchronized(LIST_LOCK){

				//Create streams - buffered for better performance.
				inStream = new ClearableBufferedInputStream(new RandomAccessInputStream(file),500);
				// The output stream is buffered and seeking does not flush it. Every write is
				// flushed before the next seek, or the buffered bytes would land at the wrong
				// position.
				outStream = new CounterOutputStream(new BufferedOutputStream(new RandomAccessOutputStream(file)));
				tempInStream = new ClearableBufferedInputStream(new RandomAccessInputStream(tempFile),500);
				tempOutStream = new BufferedOutputStream(new RandomAccessOutputStream(tempFile));

				//Initialise memory chunk
				memoryChunk = new MemoryChunk();
				//Initialise aggregate chunk.
				aggregateChunk = new AggregateChunk();
				if(useAggregates){
					aggregateChunk.addAggregators(aggregatorTypes);
				}

				//Read the header and the index list in.
				readHeaderAndIndexList();

			}
		}
		//No more initialization required.

		
		
	}
	
	
	
	
	/** Resets the cache policy.
	 * @param policy	The cache policy to use.
	 */
	@Override
	public void setReadCachePolicy(final CachePolicy policy){
		cacheSizePolicy = policy;
		// The size before trimming is only used for the log line below.
		final long bytesBeforeTrim = debugGetCachedMemoryBytes();
		trimOldReadCacheChunks();
		if(cacheSizePolicy != null && bytesBeforeTrim != 0){
			final long bytesAfterTrim = debugGetCachedMemoryBytes();
			if(bytesAfterTrim > 0){
				System.out.println("[ChunkList] Trimming from "+bytesBeforeTrim+" to "+debugGetCachedMemoryBytes()+" (max: "+cacheSizePolicy.getMaximumReadCacheSizeBytes(this)+")");
			}
		}
	}
	
	
	
	
	
	
	
	
	
	/** Returns the temporary chunk file for a normal file.
	 * 
	 * @param file
	 * @return
	 */
	private File getTempFile(final File file){
		// The temporary file is a hidden sibling of the data file. For example, data/x.dat becomes
		// data/.x.dat.tmp. With no parent directory it is .x.dat.tmp, relative to the working
		// directory.
		final String name = file.getName();
		File parentFile = file.getParentFile();
		String tempPath = "";
		if(parentFile != null){
			tempPath = file.getParentFile().getPath()+File.separator;
		}
		tempPath = tempPath+"."+name+".tmp";
		final File tmpFile = new File(tempPath);
		return tmpFile;
	}
	

	
	/**
	 * Returns the number of bytes on disk that the file is consuming.
	 *
	 * @return	The number of bytes that the file consumes.
	 */
	public long getSizeOnDisk(){
		return file.length();
	}
	

	

	/** Overwrites the header stored at the top of the ChunkList.
	 */
	@Override
	public void writeHeader() throws IOException {
		if(header != null){
			// The header is rewritten in place. The index list begins right after the bytes it
			// originally took, so a longer header would overwrite the start of the index.
			seekFilePointer(offsetOfHeader,true);
			header.writeHeader(outStream,encryptUtil);
			outStream.flush(); //Do good practice, even if not really required in this instance.
		}
	}
	
	
	
	

	/** Reads or creates the header and index list. */
	private void readHeaderAndIndexList() throws IOException{
		
		//Create new index list to read in.
		index = new IndexList(file,LIST_LOCK);

		try{
			
			//If there is some data in the list, read the index in.
			//If the list is merely empty (i.e. it exists but no data added yet), then initialise the index.
			if(DataServiceRAFilePool.getInstance().length(file) > 0){

				//Read the encryption block if encryption is used.
				if(encrypt){
					//Read the encryption block.
					//TODO: No need for random access file pool to read encrypted data - change this to simple stream.
					seekFilePointer(0,true); //Start from 0!
					// An encrypted list starts with an int marker, the key index and a UTF-8 salt,
					// and the header follows. The marker is read only to skip it and is not
					// checked.
					StreamUtils.readInt(inStream); //1 is written for encrypted lists.
					final int keyIndex = StreamUtils.readInt(inStream);
					final String salt = StreamUtils.readStringUTF8(inStream);

					//Initialize an encryption/decryption util.
					encryptUtil = new BCUtil();
					// The salt and the third argument must match the ones used when the list was
					// created, or the decrypted data will not match.
					encryptUtil.initFromSecret(keyRepository.getEncryptionKey(keyIndex), salt, 100);

					//Offset is assumed.
					offsetOfHeader = inStream.getTotalRead();
				}
				
				
				//Read the header in, if using:
				startOffset = offsetOfHeader;
				if(header != null){
					seekFilePointer(offsetOfHeader,true);
					//Read header first.
					header.readHeader(inStream, encryptUtil);
					startOffset += inStream.getTotalRead();
				}
				
				//Read the index header in to memory.
				System.out.println("[ChunkList] Reading Index List of file "+file.getPath());
				// startOffset is where the first index list chunk is read from, just past the
				// encryption block and header.
				index.readIndex(startOffset);

				// Get the latest index element to do chunk control:
				long finalChunkIndex = index.getChunkCount()-1;
				IndexElement element = index.fetchIndexElement(finalChunkIndex);
				// A null element means the index has no chunks. chunkFilePointer stays at -1, so
				// the first write takes the initialisation path in writeMemoryChunk.
				if(element == null){
					//Element is null, data is not available yet, end.
					return;
				}
				
				// ---- Page most recent page of data into memory chunk
				if(IndexHelper.isAggregateChunk(element.getChunkIndex())){
					// New chunks are appended after whichever is further along, the end of the
					// file or the end of the index chunk. The memory chunk starts empty at the
					// next chunk number.
					chunkFilePointer = Math.max(DataServiceRAFilePool.getInstance().length(file),index.getEndIndexChunkPointer());
					memoryChunk.resetMemoryChunk(); //Reset memory chunk to next available position in list.
					memoryChunk.setChunkIndex(finalChunkIndex+1);
					
				} else {
					//Load the most recent chunk from the file.

					DiskChunk chunk;

					// A temporary last element means the main-file write may be incomplete, so the
					// copy in the temporary file is used instead.
					if(element.isTemporary()){
						//The most recent chunk must have been interrupted whilst being written to disk.
						//Read it back in from temporary memory to restore.
						System.out.println("A previous error occurred when writing the last element to the list - attempting to perform recovery from temporary backup");
						new Exception("Reading from temporary chunk..").printStackTrace();
						seekTempFilePointer(0);
						chunk = DiskChunk.fromStream(tempInStream,finalChunkIndex,encryptUtil);
						//TODO: Check the record count of this temporary chunk.

					} else {
						//Just read the final chunk normally.
						seekFilePointer(element.getFilePointerPosition());
						chunk = DiskChunk.fromStream(inStream,finalChunkIndex,encryptUtil);
					}

					int recordCount = chunk.getRecordCount();
					// The last persisted chunk is only partly filled, so it is moved back into
					// memory and its index element is dropped. chunkFilePointer points at its old
					// position, so the next save rewrites it in place with the extra records.
					if(recordCount != Chunk.EVENT_COUNT){
						//The most recently persisted chunk is not full.
						//Throw it into the memory chunk to allow extra entries to be added.
						memoryChunk.loadFrom(chunk,finalChunkIndex);
						saveIsRequired = true;
						// Remove the chunk from the end of the index and update the start and end time.
						IndexElement ielem = index.removeLastElement();
						memoryChunk.startTime = ielem.getStartTime();
						memoryChunk.endTime = ielem.getEndTime();

						chunkFilePointer = element.getFilePointerPosition();
						
					} else {

						if(element.isTemporary()){
							//Chunk is full, but previously interrupted whilst saving to index file.
							System.out.println("Reloading temporary chunk into memory so that it can be rewritten");
							memoryChunk.loadFrom(chunk,finalChunkIndex);
							saveIsRequired = true;
							// Remove the chunk from the end of the index and update the start and end time.
							IndexElement ielem = index.removeLastElement();
							memoryChunk.startTime = ielem.getStartTime();
							memoryChunk.endTime = ielem.getEndTime();
							chunkFilePointer = element.getFilePointerPosition();
							//Force save to disk, to alleviate the need to recover again.
							cycleMemoryChunk();

						} else {
							//Chunk is full.
							chunkFilePointer = Math.max(DataServiceRAFilePool.getInstance().length(file),index.getEndIndexChunkPointer());
							memoryChunk.resetMemoryChunk(); //Reset memory chunk to next available position in list.
							memoryChunk.setChunkIndex(finalChunkIndex+1);
						}
					}

				}
				
			} else {

				//Initialize an encryption/decryption util.
				if(encrypt){
					//Write the encryption block.
					//TODO: No need for random access file pool to read encrypted data - change this to simple stream.
					seekFilePointer(0,true); //Start from 0!
					// The counter is reset so that the transferred count used for startOffset
					// covers the bytes from the start of the file.
					outStream.reset(); //Reset counter to 0.
					
					//Grab the latest key and use that.
					final int keyIndex = keyRepository.getLatestKeyIndex();		
					// The key index is stored in the file, so this list can still be read with the
					// same key after newer keys are added.
					final byte[] encKey = keyRepository.getEncryptionKey(keyIndex);
					StreamUtils.writeInt(outStream, 1); //1 for encrypted lists.
					StreamUtils.writeInt(outStream, keyIndex);
					// Each new list gets a fresh salt, stored unencrypted so it can be read back
					// before decryption is set up.
					final String salt = BCUtil.generateBase64Salt(32);
					StreamUtils.writeStringUTF8(outStream, salt);
					outStream.flush();
					encryptUtil = new BCUtil();
					encryptUtil.initFromSecret(encKey, salt, 100);
					
					//Offset is assumed.
					offsetOfHeader = getFilePointer();
				}
				
				
				//Write the header to the file.
				if(header != null){
					header.writeHeader(outStream, encryptUtil);
					outStream.flush();
				}
				// startOffset covers the encryption block and header bytes written above. The
				// first index list chunk goes here.
				startOffset = outStream.getTransferred();
				//The chunk file pointer and index are initialised in writeMemoryChunk().
			}

		}catch(Exception e){
			// Every failure, runtime exceptions included, is reported as an IOException naming the
			// file.
			throw new IOException("Unable to read index list from file "+file.getName(), e);
		}

	}
	
	
	/**
	 * The memory chunk is only written once it is full, and then an aggregate chunk may follow and
	 * the memory chunk is reset.
	 */
	protected void cycleMemoryChunk() throws IOException {
		if(memoryChunk.isFull()){
			writeMemoryChunk(true,false);
		}
	}

	

	/**
	 * Add a record to the end of the list, along with a time index.
	 * Note: this function does not write the record to disk, it merely caches
	 * the result in memory (until the memory chunk is full). Use flush() to commit the record to disk.
	 *
	 * @param timestamp		The (double) timestamp of the record.
	 * @param event			The data to encode, represented as an array of bytes.
	 * @param length		The length of the data (may have a zero-length array too if the array has been pre-initialised
	 * 						to have enough records in it to store the records.
	 * @throws IOException	If an error occurs writing the data to disk.
	 */
	@Override
	public void addEvent(final double timestamp, final byte[] event, int length) throws IOException {

		synchronized(LIST_LOCK){

			saveIsRequired = true;

			memoryChunk.addRecord(timestamp, event, length);
			cycleMemoryChunk();
			
		}
	}
	
	
	@Override
	public void addAggregateEvent(final double timestamp, final Object event, final double previousTimestamp, final Object previousValue){
		
		synchronized(LIST_LOCK){
			// Aggregate-only changes also mark the list dirty, so the next save writes the memory
			// chunk.
			saveIsRequired = true;
			
			aggregateChunk.addValue(timestamp, event, previousTimestamp, previousValue);
		}

	}



	

	/** seek to a specific point in a file's random access file. */
	private void seekFilePointer(final long fp) throws IOException{
		seekFilePointer(fp,false);
	}

	
	
	/** seek to a specific point in a file's random access file.
	 * Internally clears the buffer too.
	 */
	private void seekFilePointer(final long fp, boolean isHeader) throws IOException{

		// The read buffer is always cleared, because buffered bytes belong to the old position.
		// The pool seek is skipped only when it is already at fp.
		inStream.clearBuffer();
		//Check whether this is redundant (in which case it will not perform the seek).
		if(DataServiceRAFilePool.getInstance().getFilePointer(file) != fp){
			//Out stream does not need to be cleared out.
			DataServiceRAFilePool.getInstance().seek(file, fp);
		}
		
	}
	
	
	
	/** seek to a specific point in a file's random access file. */
	private void seekTempFilePointer(final long fp) throws IOException{
		tempInStream.clearBuffer(); //No need to flush on input stream.
		//Check whether this is redundant (in which case it will not perform the seek).
		if(DataServiceRAFilePool.getInstance().getFilePointer(tempFile) != fp){
			//tempOutStream is flushed elsewhere.
			DataServiceRAFilePool.getInstance().seek(tempFile,fp);
		}
	}
	


	private long getFilePointer() throws IOException {
		return DataServiceRAFilePool.getInstance().getFilePointer(file);
	}
	
	
	
	/**
	 * Write the memory chunk to disk (into the correct index).
	 * The memory chunk will be re-initialised when this is done, and an aggregate
	 * chunk will possibly be prepared.
	 * 
	 * @param writeAggregate	If true, an aggregate chunk will be written if the time is appropriate.
	 * @param flush				If true, the chunk is written without resetting the memory chunk and no aggregate
	 * 							chunk is written.
	 *
	 * @throws IOException		If there is an error when writing.
	 */
	private void writeMemoryChunk(final boolean writeAggregate, final boolean flush) throws IOException{
		
		boolean saveMemoryChunk = true;

		// Nothing was added since the last save, so writing again would only repeat the same
		// bytes.
		if(!saveIsRequired){
			//No point writing data that is identical to data flushed last time.
			saveMemoryChunk = false;
		}

		
		if(saveMemoryChunk && !memoryChunk.isEmpty()){

			// This is the first chunk ever written. The first index list chunk takes the space at
			// startOffset, and data begins right after it. For example, with startOffset 80 and an
			// index chunk size S, data starts at 80+S.
			if(this.chunkFilePointer == -1){
				//Start writing after the first index list chunk.
				this.chunkFilePointer = IndexList.getIndexListChunkSize()+startOffset;
				index.setNextPointer(startOffset);
			}

			seekFilePointer(chunkFilePointer);
			// If the current index list chunk is full, the next one is placed at this position and
			// the data pointer moves past it.
			chunkFilePointer = checkIndexFull(chunkFilePointer);

			//Write the memory chunk to the temporary file store.
			seekTempFilePointer(0);

			// The temporary file is always written from offset 0, so it only ever holds the most
			// recent chunk, and recovery reads it from offset 0.
			memoryChunk.toStream(tempOutStream,encryptUtil);
			//Must flush after writing at this point.
			tempOutStream.flush();

			//Add an element to the index.
			IndexElement memoryElement = new IndexElement(true, chunkFilePointer, index.getChunkCount(), memoryChunk.getStartTime(), memoryChunk.getEndTime());
			// The chunk is first saved to the temporary file and this index element is marked
			// temporary before the main file is touched. If the process stops during the main
			// write, start-up sees the temporary flag and rebuilds the chunk from the temporary
			// file. Keep this order: temporary copy flushed, then temporary index entry, then main
			// write, then the non-temporary entry.
			index.writeNextElement(memoryElement, true);

			//Write the memory chunk to disk.
			seekFilePointer(chunkFilePointer);
			
			//Stream directly using the CounterOutputStream.
			memoryChunk.toStream(outStream,encryptUtil);
			//Finished writing - flush stream to make sure it is all written to the file.
			outStream.flush();
			
			//Now update the index again to reflect that the chunk has been correctly written:
			final long tempFilePointer = getFilePointer();
				
			// The chunk is now fully flushed to the main file, so the same element is rewritten
			// without the temporary flag. The end position was read before this index update.
			memoryElement.setIsTemporary(false);
			index.writeNextElement(memoryElement, flush);
			
			// When flushing, the memory chunk is kept and chunkFilePointer stays at its start. The
			// next save then overwrites the same chunk in place instead of appending a second
			// copy.
			if(!flush){
				//If next loop is triggered, we want chunkFilePointer to be at correct position.
				this.chunkFilePointer = tempFilePointer;
			}
			
			
		} else {

			//Simply update the chunk index
			//This is important when blank entries are not added to the list (i.e. above).
			memoryChunk.setChunkIndex(memoryChunk.chunkIndex+1);

		}
		
		
		
		//Aggregates are written as their own index element, so that on start-up the last
		//index element can be read and identified as empty/aggregate/memory chunk.
		
		if(!flush && writeAggregate && IndexHelper.isAggregateChunk(index.getChunkCount())){
			
			// When not flushing, chunkFilePointer now points just past the memory chunk, so the
			// aggregate chunk follows it directly.
			seekFilePointer(chunkFilePointer);
			
			aggregateChunk.toStream(outStream,index.getChunkCount());
			
			outStream.flush();
			
			// The element is created before chunkFilePointer moves, so it records where the
			// aggregate chunk starts.
			IndexElement aggregateElement = new IndexElement(false, chunkFilePointer, index.getChunkCount(), aggregateChunk.getStartTime(), aggregateChunk.getEndTime());
			chunkFilePointer = getFilePointer();
				
			//Check to see if the new chunkFP is enough to fill the index.
			chunkFilePointer = checkIndexFull(chunkFilePointer);
			index.writeNextElement(aggregateElement, flush);
		}
		
		

		//Empty information from memory chunk.
		if(!flush){

			// The next chunk number is the index count, which already includes any aggregate
			// element written above.
			memoryChunk.setChunkIndex(index.getChunkCount());

			memoryChunk.resetMemoryChunk(); //Will obliterate all information in chunk.

		}
		
		// This is cleared even when nothing was written, so repeated saves without new events do
		// nothing.
		this.saveIsRequired = false;

	}

	
	
	/** Checks to see whether the index is full. */
	private long checkIndexFull(long fp) throws IOException {
		
		synchronized(LIST_LOCK){
		
			//Check to see if the new chunkFP is enough to fill the index.
			if(index.isFull()){
	
				//IF TIMING ISSUES OCCUR WHEN LOOKING UP ADDRESSES, IT MAY BE DUE TO THIS SECTION BEING SYNCHRONIZED (AS THIS CHECK SHOULD NOT BE NEEDED).
				
				//Is full, so set new pointer.
				index.setNextPointer(fp);
				//The next index list chunk occupies the space at fp, so skip past it.
				fp += IndexList.getIndexListChunkSize();
				
			}	
			return fp;
			
		}		

	}

	

	/**
	 * Find and return the specific value from the list.
	 *
	 * @param	eventIndex	The value to lookup in the index.
	 * @return				The record corresponding to the index, as a byte array.
	 * @throws IOException	If there is an error reading the data.
	 */
	@Override
	public byte[] getEvent(long eventIndex) throws IOException {

		synchronized(LIST_LOCK){

			//Dash out if bigger than the size of the list.
			// - this getSize is SLOW (uses synchronize)
			if(eventIndex >= getSize() || eventIndex < 0){
				// Out-of-range indices, negative ones included, return null rather than throwing.
				return null;
			}
					
			//Check if it is firstly in the memory chunk.
			if(memoryChunk.containsEvent(eventIndex)){
				//No index operation required.
				return memoryChunk.getRecord(eventIndex);
			}
	
			//Lookup the value in the index.
			final long elementIndex = index.lookUpIndex(eventIndex);
			final IndexElement indexElement = index.fetchIndexElement(elementIndex);
	
			//CHECK CACHE
			DiskChunk chunk = readChunkCache.getFromCache(indexElement); //Returns NULL is no chunk can be found.
	
			if(chunk == null){
	
				//Cache miss - load chunk from disk.
				seekFilePointer(indexElement.getFilePointerPosition());
				chunk = DiskChunk.fromStream(inStream,elementIndex,encryptUtil);
				// Cached chunks are keyed by their index element, and their size is counted toward
				// the cache limit.
				readChunkCache.addToCache(indexElement, chunk);

				//Increase cache size.
				readChunkCacheSizeBytes += chunk.getSize();
				// Trimming may evict the chunk just added, but the local reference still returns
				// its event.
				trimOldReadCacheChunks();

			}

			return chunk.getEvent(eventIndex);
		}
	}
	
	
	
	
	
	
	
	
	public void remove(final long[] indices) throws IOException {
		
		// The caller's array is sorted in place. Sorting puts indices of the same chunk next to
		// each other, which the grouping below relies on.
		Arrays.sort(indices);
		final ArrayList<Long> indicesToClear = new ArrayList<Long>();
		Chunk lastChunk = null;
		IndexElement indexElement = null;
		//The index element belonging to lastChunk.
		IndexElement lastIndexElement = null;
		
		synchronized(LIST_LOCK){
			
			int indicesIndex = 0;
			while(indicesIndex < indices.length){
				
				final long eventIndex = indices[indicesIndex++];
				
				//Dash out if bigger than the size of the list.
				// - this getSize is SLOW (uses synchronize)
				if(eventIndex >= getSize() || eventIndex < 0){
					continue;
				}				
					
				//Check if it is firstly in the memory chunk (faster to check this first, no index lookup/synch required).
				Chunk chunk;
				if(memoryChunk.containsEvent(eventIndex)){
					//No index operation required.
					chunk = memoryChunk;
				//Now get disk chunk (may peg against the read-cache).
				} else {
					
					//Lookup the value in the index.
					final long elementIndex = index.lookUpIndex(eventIndex);
					indexElement = index.fetchIndexElement(elementIndex);
					
					//CHECK CACHE
					chunk = readChunkCache.getFromCache(indexElement); //Returns NULL is no chunk can be found.

					if(chunk == null){
						//Re-read chunk from disk (has not been deleted).
						seekFilePointer(indexElement.getFilePointerPosition());
						chunk = DiskChunk.fromStream(inStream,elementIndex,encryptUtil);
					}
				}
				
				if(chunk == null){
					continue;
				}

				if(lastChunk == null){
					//First iteration.
					lastChunk = chunk;
					// indexElement is only used for disk chunks. For the memory chunk it may still
					// hold an element from an earlier lookup, and the helper ignores it then.
					lastIndexElement = indexElement;
					indicesToClear.add(eventIndex);
					continue;
				}

				// A change of chunk closes the current group, and that group's removals are
				// applied before moving on.
				if(lastChunk.equals(chunk)){
					//Index still not got there yet.
					indicesToClear.add(eventIndex);
					
				} else {
					//Found index of new chunk - call remove for lastChunk.
					remove(indicesToClear, lastChunk, lastIndexElement);
					indicesToClear.clear();
					indicesToClear.add(eventIndex);
					lastChunk = chunk;
					lastIndexElement = indexElement;
				}
				
			}

			//Call remove for lastChunk.
			if(indicesToClear.size() > 0){
				remove(indicesToClear,lastChunk,lastIndexElement);
			}
		
		}
		
	}
	
	
	/** A helper method for then the previous chunk is complete, and we want to call the remove method on this chunk.
	 * 
	 * @param sortedIndicesToClear	The indices to clear out of the chunk.
	 * @param lastChunk				The last chunk - this is the chunk referred to by the indices to clear.
	 * @param indexElement			The index element associated to the chunk (only used for disk chunks).
	 */
	private void remove(final ArrayList<Long> sortedIndicesToClear, final Chunk lastChunk, final IndexElement indexElement) throws IOException{
		
		final long[] indices = new long[sortedIndicesToClear.size()];
		for(int i=0; i < sortedIndicesToClear.size(); i++){
			indices[i] = sortedIndicesToClear.get(i);
		}
		
		// For a disk chunk that came from the read cache, this changes the cached object too.
		lastChunk.remove(indices);
		
		if(lastChunk instanceof DiskChunk){
			
			//Seek to correct file location and write the data out to disk.
			seekFilePointer(indexElement.getFilePointerPosition());
			((DiskChunk)lastChunk).toStream(outStream,encryptUtil);
			outStream.flush();
			
			//Are the read caches/memory chunks affected (since we have changed the underlying data)?
			
		}
		
	}
	

	
	

	/**
	 * Removes older chunks from the read chunk cache,
	 * and ensures that the total memory consumed by the cached objects is < requested amount.
	 *
	 * This works by keeping track of how many bytes are consumed in the readChunkCache,
	 * and then removing a chunk from the cache until the condition(s) are met.
	 */
	private void trimOldReadCacheChunks(){

		synchronized(LIST_LOCK){
			//Now, if count total memory consumed gets too high, remove it from the cache
			//(the ChunkList still stores the same list).

			if(cacheSizePolicy == null){
				return;
			}
			
			final long readChunkCacheMaximumByteSize = cacheSizePolicy.getMaximumReadCacheSizeBytes(this);
			// A negative maximum means the cache size is unlimited.
			if(readChunkCacheMaximumByteSize < 0){
				return; //No policy set for the maximum amount of data that can be cached.
			}
			
			// The early return only happens when exactly one chunk is cached. With several cached,
			// the loop below can evict all of them.
			if(cacheSizePolicy.keepAtLeastOneChunk() && readChunkCache.size() == 1){
				return;
			}
	
			// The oldest chunks are evicted first until the total fits. For example, with a
			// maximum of 1000 and cached chunks of 600 then 500, the 600-byte chunk goes and 500
			// bytes remain.
			while(readChunkCacheSizeBytes > readChunkCacheMaximumByteSize && readChunkCache.size() > 0){
				final DiskChunk tmp = readChunkCache.removeFirstFromCache();//Returns null if no first to remove.
				if(tmp != null){
					readChunkCacheSizeBytes -= tmp.getSize();
				}
			}
			return;
		}

	}
	
	

	
	/** Returns the size of the list (i.e. the number of entries in the list).
	 *
	 * @return	The size of the list - i.e. the number of items in the list.
	 */
	@Override
	public long getSize() {
		
		synchronized(LIST_LOCK){
			
			// memoryChunk is only null if initialisation did not complete, and such a list reports
			// as empty.
			if(memoryChunk == null){
				//An issue occurred during initialization.
				return 0;
			}
			return memoryChunk.getRecordCount() + index.getTotalPersistedEventCount();
			
		}
		
	}



	
	/**
	 * Close the random access file (and index).
	 * If there is a chunk remaining, write it out to disk.
	 *
	 * Note that we do not actually delete the object,
	 * merely stop reading/writing to the files.
	 */
	@Override
	public void close() throws IOException{

		synchronized(LIST_LOCK){

			//Flush won't make any difference, so let's call the standard "close method".
			if(memoryChunk.getRecordCount() > 0){
				// On close the chunk is written without an aggregate and without the in-place
				// flush mode.
				writeMemoryChunk(false,false);
			}

			//We have to make sure each of these are
			//completed sequentially, and all
			//throwables get caught.

			try{
				// Each resource is closed in its own try block, so one failure does not stop the
				// rest from closing.
				index.close();
			}catch(Throwable t){
				t.printStackTrace();
			}
			try{
				DataServiceRAFilePool.getInstance().close(file);
			}catch(Throwable t){
				t.printStackTrace();
			}
			try{
				DataServiceRAFilePool.getInstance().close(tempFile);
			}catch(Throwable t){
				t.printStackTrace();
			}
			try{
				tempOutStream.close();
			}catch(Throwable t){
				t.printStackTrace();
			}
			try{
				tempInStream.close();
			}catch(Throwable t){
				t.printStackTrace();
			}
			try{
				outStream.close();
			}catch(Throwable t){
				t.printStackTrace();
			}
			try{
				inStream.close();
			}catch(Throwable t){
				t.printStackTrace();
			}

			//Delete the temporary file to tidy up.
			tempFile.delete();

			index = null;
			file = null;
			tempFile = null;
			tempOutStream = null;
			tempInStream = null;
			outStream = null;
			inStream = null;

			// -1 marks that no data position is known, which is the same state as a list with no
			// chunks.
			chunkFilePointer = -1; //Usually refers to end of data.
		}
	}

	
	
	/** 
	 * Flush the data accumulated in memory to hard-disk.
	 *
	 * @throws IOException
	 * @see IOException
	 */
	@Override
	public void flush() throws IOException {

		synchronized(LIST_LOCK){

			if(memoryChunk.getRecordCount() > 0){
				// flush=true keeps the memory chunk in memory and writes no aggregate. Later
				// events go into the same chunk, which is rewritten in place.
				writeMemoryChunk(false,true);
			}

		}

	}
	

	

	@Override
	public Object[] getAggregateValue(final DataList list, final long startEvent, final long endEvent, final byte[] aggTypes, final AggregateQueryMetadata metadata)
			throws IOException {
		
		// Get previous data point; check aggTypes can be created;
		// update them using updateAggregators, then finally use .getValue to return.

		Object previousEvent = null;
		if(startEvent > 0){
			// The value before startEvent seeds each aggregator. At event 0 there is none and null
			// is passed.
			previousEvent = list.getValue(startEvent-1);
		}

		synchronized(LIST_LOCK){

			Aggregator[] aggregators = new Aggregator[aggTypes.length];
			for(int i=0; i < aggTypes.length; i++){
				aggregators[i] = Aggregator.getAggregator(aggTypes[i], 0, previousEvent);
			}

			// An empty range still finishes the aggregators, so results reflect only the seed and
			// the metadata.
			if(startEvent <= endEvent){
				updateAggregators(list,aggregators,startEvent,endEvent);
			}
			//Clean up the aggregators, so things like sum value know about gaps that occurred between the last entry and the metadata end.
			for(int i=0; i < aggTypes.length; i++){
				aggregators[i].finished(metadata);
			}
			
			Object[] results = new Object[aggregators.length];
			for(int j=0; j < aggregators.length; j++){
				results[j] = aggregators[j].getValue();
			}

			return results;

		}

	}
	
	
	
	
	protected void updateAggregators(final DataList list, final Aggregator[] aggregators, long startEvent, final long endEvent)
			throws IOException{
		updateAggregators(list, aggregators, startEvent, endEvent, 0);
	}

	//Events are indexed in this file, and read from list at index + listOffset (split files).
	protected void updateAggregators(final DataList list, final Aggregator[] aggregators, long startEvent, final long endEvent, final long listOffset)
			throws IOException{

		Object previousObject = null;
		// NaN stands for "no previous event" when the range starts at event 0.
		double previousTime = Double.NaN;
		
		while(startEvent <= endEvent){

			final long startChunk = index.lookUpIndex(startEvent);
			IndexElement aggregateElement = null;
			long aggSpan = 0;
			long nextAggregateChunk = 0;
			long eventSpan = 0;
			boolean found = false;
			long endAggEvent = 0;

			//Check each element for aggregate values:
			if(USE_AGGREGATE_DATA){
				// Spans are tried from the last entry down, and the loop stops at the first usable
				// one.
				for(int i=AggregateChunk.AGGREGATE_CHUNK_SPANS.length-1; i >= 0 && !found; i--){
					aggSpan = AggregateChunk.AGGREGATE_CHUNK_SPANS[i];
					eventSpan = AggregateChunk.AGGREGATE_EVENT_SPANS[i]; //The number of actual events in the list which the aggregate represents.
					nextAggregateChunk = IndexHelper.getNextAggregateChunk(startChunk, aggSpan);
					aggregateElement = index.fetchIndexElement(nextAggregateChunk);
					if(aggregateElement != null){
						final long startAggEvent = IndexHelper.getAggregateStartIndex(nextAggregateChunk,eventSpan);
						endAggEvent = IndexHelper.getAggregateEndIndex(nextAggregateChunk);
						
						// A stored aggregate is only used when the range starts exactly where it
						// starts and the aggregate ends before endEvent. Otherwise smaller spans
						// are tried.
						if(startEvent == startAggEvent && endAggEvent < endEvent){ //THE MAX SPAN OF AN AGGREGATE
							//Found an aggregate at the highest level possible; break out of loop and keep data.
							found = true;
						} else if(!found && i == 0){
							//Cannot find appropriate aggregate on primary level - check lower levels too:
							final int levels = AggregateChunk.SUB_EVENT_SPAN.length;
							for(int j=levels-1; j >= 0 && !found; j--){
								eventSpan = AggregateChunk.SUB_EVENT_SPAN[j];
								// A sub-level aggregate can only start on a multiple of its span.
								// For example, with a span of 100, event 300 can use one and event
								// 305 cannot.
								if(startEvent % eventSpan == 0){
									//We have found a sub-aggregate to use up.
									endAggEvent = startEvent+eventSpan;
									if(endAggEvent < endEvent){ //THE MAX SPAN OF AN AGGREGATE
										//Found an aggregate at the highest level possible; break out of loop and keep data.
										found = true;
									}
								}
							}
						}
					}
				}
			}

			//Now check the record is actually in the right date range:
			if(found){

				//Read the chunk in:
				final long seekFP = aggregateElement.getFilePointerPosition();
				//Seek the chunk if it is not contained in the previous chunk fetch.
				if(previousChunk == null || seekFP != previousChunkFP){
					seekFilePointer(seekFP);
					previousChunkFP = seekFP;
					//Needs to be synched locally since we read from memory chunk.
					synchronized(LIST_LOCK){
						// The aggregate chunk is kept together with its file pointer, so later
						// steps that hit the same chunk skip the disk read.
						previousChunk = AggregateChunk.fromStream(inStream);
					}
				}

				//Update each aggregator accordingly:
				for(int j=0; j < aggregators.length; j++){
					final Aggregator agg = aggregators[j];
					final byte type = agg.getAggregatorType();
					//Use the span that we just found that is usable in this case...
					final Aggregator chunkAggregator = previousChunk.getAggregator(type, (int)aggSpan);
					aggregators[j].addAggregateValue(chunkAggregator, startEvent, eventSpan);
				}
				// The whole span covered by the aggregate is skipped. Events are only walked one
				// by one when no aggregate fits.
				startEvent = endAggEvent;
				previousObject = null;

			}

			//Otherwise, get the data, and add in appropriately.
			if(!found){

				final double time = list.getTime(startEvent + listOffset);
				final Object val = list.getValue(startEvent + listOffset);

				//If we haven't fetched previousTime yet, do it now:
				if(previousObject == null && startEvent + listOffset > 0){
					previousTime = list.getTime(startEvent-1 + listOffset);
					previousObject = list.getValue(startEvent-1 + listOffset);
				}

				//Propagate values through each aggregator, updating them:
				for(int j=0; j < aggregators.length; j++){
					aggregators[j].addValue(time, val, previousTime, previousObject);
				}

				//Save this value for the next call:
				previousTime = time;
				previousObject = val;
				startEvent++;
			}

		}

	}
	

	

	@Override
	public void readLastAggregate(final DataList list) throws IOException {
		
		if(!this.useAggregates){
			return;
		}

		synchronized(LIST_LOCK){

			System.out.println("Reading aggregates from list (list size = "+getSize()+")");

			final int[] spans = AggregateChunk.AGGREGATE_CHUNK_SPANS;
			// Iterate from the highest index to the lowest.
			for(int i=spans.length-1; i >= 0; i--){

				//Find previous aggregate chunk for each level of aggregation:
				final long previousChunk = IndexHelper.getPreviousAggregateChunk(index.getChunkCount(), spans[i]);
				final long startIndex = IndexHelper.getChunkStartIndex(previousChunk+1);
				//Let's just fetch the most recent time in the list for the end (may give bad result):
				final long endIndex = list.size();
				
				// There is nothing to rebuild if no events follow the previous aggregate chunk.
				if(startIndex == endIndex){
					continue;
				}
				final ArrayList<Aggregator> listAggregators = aggregateChunk.getAggregators(spans[i]);
				if(listAggregators.size() == 0){
					continue;
				}
				final Aggregator[] aggs = new Aggregator[listAggregators.size()];
				listAggregators.toArray(aggs);
				
				updateAggregators(list,aggs,startIndex,endIndex-1);
				
				
			} //End for()
			
			// If the current chunk number is an aggregate slot, the memory chunk is saved so the
			// aggregate chunk is written now.
			if(IndexHelper.isAggregateChunk(index.getChunkCount())){
				//Add the chunk in which aggregates were read.
				writeMemoryChunk(true,false);
			}
			
		}
		
	}
	
	
	
	




	/** Returns the chunk number for a given timestamp.
	 *
	 * @param timestamp	The timestamp to convert to a chunk index.
	 * @return			The index of the chunk, or -1 if the timestamp is found in the memory chunk.
	 */
	@Override
	public long getChunkForTimestamp(final double timestamp) {
		synchronized(LIST_LOCK){
			
			//Check to see if timestamp appears before memory chunk starts:
			if(memoryChunk.getRecordCount() != 0 && timestamp >= memoryChunk.getStartTime()){
				//If the memory chunk is empty, then we don't want to say -1 for timestamp.
				return -1;
			}
			
			// An empty memory chunk never claims the timestamp, so the index answers instead.
			final long ret = index.getChunkForTimestamp(timestamp);
			
			return ret;
			
		}
	}

	
	/** Returns the start index of the memory chunk with events for the list (i.e. acts like a gauge for the amount of persisted data). */
	@Override
	public long getMemoryChunkStart(){
		synchronized(LIST_LOCK){
			return memoryChunk.getStartIndex();
		}
	}






	public boolean containsTimestamp(final double timestamp){
		
		synchronized(LIST_LOCK){
			
			//Grab first timestamp for the first event in the index.
			final double start = index.getStartTime();
			//Grab last timestamp for the last event in the list (in the memory chunk or the last element in the index).
			double end = memoryChunk.getEndTime();
			// An end time of -1 means the memory chunk has no records, so the last persisted
			// element's end time is used instead.
			if(end == -1){
				end = index.getLastElementEndTime();
			}
			//Check the timestamp comes between these two values.
			return start <= timestamp && end >= timestamp;
			
		}
	}
	
	
	
	
	/** A simple debug method for requesting the amount of memeory cached in the chunk list. */
	public long debugGetCachedMemoryBytes(){
		
		final Object[] cachedObjects = readChunkCache.getAllCacheObjects();
		long total = 0;
		for(int i=0; i < cachedObjects.length; i++){
			final DiskChunk cachedChunk = (DiskChunk)cachedObjects[i];
			total += cachedChunk.payload.length;
		}
		
		return total;
		
	}
	
	
	/** Interface for getting the key for a key-index at any one time.
	 */
	public static interface EncryptionKeyRepository{
		
		/** Get the encryption key for a key-index. */
		public byte[] getEncryptionKey(int keyIndex);
		
		/** Get the latest key index that can be used for encryption. */
		public int getLatestKeyIndex();
		
	}
	
	
	
	/** Static helper method to read the headers of a ChunkList.
	 * In many cases, reading may rely on a certain structure at the top of the file.
	 * For these cases, this reads in the first few ChunkList structures and returns the in header.
	 * 
	 * @param dataFile			The file to read the header from.
	 * @param repository		Encryption key repository. Pass null to read without encryption (and avoid using encryption!).
	 * @return					The header that was found, or null if the file is missing or empty.
	 */
	public static ChunkHeader readHeader(final File dataFile, final EncryptionKeyRepository repository) throws IOException{

		if(dataFile.exists() && dataFile.length() > 0){
			final BufferedInputStream bin = new BufferedInputStream(new FileInputStream(dataFile));
			BCUtil encryptUtil = null;
			try{
				
				//Check for encryption block:
				final boolean encrypted = repository != null;

				//Read the encryption block if encryption is used.
				if(encrypted){
					// Encryption is decided by whether a repository is passed, not by the file
					// contents. This block must match the layout written when the list was
					// created.
					StreamUtils.readInt(bin); //1 for encrypted lists.
					final int keyIndex = StreamUtils.readInt(bin);
					final String salt = StreamUtils.readStringUTF8(bin);
					encryptUtil = new BCUtil();
					encryptUtil.initFromSecret(repository.getEncryptionKey(keyIndex), salt, 100);
					
				}
				
				
				final ChunkHeader header = new ChunkHeader();
				header.readHeader(bin, encryptUtil);
				return header;

			} finally {
				// The stream is closed even when reading the header fails.
				bin.close();
			}

		}
		return null;
	}
	

	
}

/*
 * Stores timestamped binary records in one file as chunks: new records collect in an in-memory
 * chunk until it is full, an index list maps chunk numbers to file positions and time ranges, and
 * optional aggregate chunks are written at chunk counts chosen by IndexHelper. Opening a non-empty
 * file reads an optional encryption preamble (version, key index, salt), then an optional header,
 * then the index, and reloads a partly filled or temporary last chunk into memory; opening an
 * empty file writes a fresh preamble and header instead. Each chunk write goes first to a hidden
 * temporary file under an index element marked temporary, then to the main file, and the element
 * is then rewritten as final, so an interrupted write can be recovered on the next open. Reads of
 * persisted records go through an index lookup and a byte-capped cache of decoded disk chunks.
 * LIST_LOCK guards this state and is also handed to the IndexList, and close writes the last
 * partial chunk and deletes the temporary file.
 */
package utils.dataservice.gziplist;

import bcutil.BCUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import utils.dataservice.DataList;
import utils.dataservice.gziplist.aggregator.Aggregator;
import utils.dataservice.gziplist.index.IndexElement;
import utils.dataservice.gziplist.index.IndexList;
import utils.dataservice.gziplist.policies.CachePolicy;
import utils.dataservice.gziplist.recorder.RecordListener;
import utils.dataservice.gziplist.stream.RandomAccessInputStream;
import utils.dataservice.gziplist.stream.RandomAccessOutputStream;
import utils.files.rafcache.PooledRAFile;
import utils.progtools.Cache;
import utils.progtools.streams.ClearableBufferedInputStream;
import utils.stream.CounterOutputStream;
import utils.stream.StreamUtils;

/**
 * Records added since the last full chunk stay in memory until the chunk fills, flush is called or
 * close is called. After close the file, index and stream fields are set to null.
 */
public class ChunkList {
    
    /**
     * Supplies keys by index. A new file stores getLatestKeyIndex in its preamble, and reopening a
     * file passes that stored index back to getEncryptionKey, so a key must stay retrievable for
     * as long as files written with it are read.
     */
    public interface EncryptionKeyRepository {
        
        public int getLatestKeyIndex();
        public byte[] getEncryptionKey(int index);
        
    }
    
    /**
     * Position in the main file where the next chunk will be written. The value -1 means no chunk
     * position is set yet, and writeMemoryChunk then places the first chunk one index-list block
     * after startOffset.
     */
    protected long chunkFilePointer = -1;
    
    /**
     * Rebuilt by readHeaderAndIndexList with LIST_LOCK and the record listener, and set to null by
     * close.
     */
    protected IndexList index;
    
    /**
     * Receives new records; its records count toward getSize and are served straight from memory
     * by getEvent until the chunk is written as final.
     */
    protected MemoryChunk memoryChunk;
    
    /**
     * Accumulates values from addAggregateEvent, and is written as its own chunk only when the
     * chunk count lands on an aggregate position.
     */
    protected AggregateChunk aggregateChunk;
    
    /**
     * Reader over the main file whose buffer is cleared on every seek, because the position it
     * reads from is moved through the shared file pool.
     */
    protected ClearableBufferedInputStream inStream;
    
    /**
     * Writer over the main file that counts bytes transferred; for a new file that count becomes
     * startOffset.
     */
    protected CounterOutputStream outStream;
    
    /** An input stream to the temporary file */
    protected ClearableBufferedInputStream tempInStream;
    
    /** A temporary output stream used to write the memory chunk to temporary file each time it is filled */
    protected BufferedOutputStream tempOutStream;
    
    protected File file;
    
    /** Temporary file to prevent memory chunks from being lost during write */
    protected File tempFile;
    
    /** Maps IndexElements to DiskChunks */
    protected Cache<IndexElement, DiskChunk> readChunkCache;
    
    /**
     * When null, the read cache is never trimmed.
     */
    protected CachePolicy cacheSizePolicy;
    
    /**
     * Running total of getSize over cached disk chunks, raised on each cache add and lowered on
     * each eviction, so it has to change together with readChunkCache.
     */
    protected long readChunkCacheSizeBytes = 0;
    
    /**
     * Guards the list state and is also given to IndexList, so index updates and list updates
     * share one lock.
     */
    private final Object LIST_LOCK = new Object();
    /** Last aggregate chunk read */
    protected AggregateChunk previousChunk = null;
    /** File pointer of previousChunk */
    protected long previousChunkFP = -1;
    /** Offset of the index list following the header */
    protected long startOffset = 0;
    /** Controls whether streams should use aggregate data when updating stream aggregates */
    private boolean USE_AGGREGATE_DATA = true;
    /** True if unwritten data exists in memory chunk */
    private boolean saveIsRequired = false;
    /**
     * Optional; when null no header is read or written and the index list follows the preamble
     * directly.
     */
    private ChunkHeader header;
    /** True if aggregator types were given */
    private boolean useAggregates;
    /** Aggregator types to create for the aggregate chunk */
    protected byte[] aggregatorTypes;
    /**
     * Start of the header: 0 without encryption, otherwise the length of the encryption preamble
     * before it.
     */
    private long offsetOfHeader = 0;
    /**
     * Optional; given each non-empty byte range written to either file and told when the temporary
     * file is removed.
     */
    private RecordListener recordListener;
    /** If true, sections are encrypted */
    private final boolean encrypt;
    /**
     * Created only when encryption is on; otherwise it stays null and is passed as null to header
     * and chunk reads and writes.
     */
    private BCUtil encryptUtil;
    private EncryptionKeyRepository keyRepository;
    
    /**
     * Encryption is on exactly when a key repository is given, and aggregates are used only when
     * at least one aggregator type is given. The file is opened and its stored state loaded before
     * the cache policy is applied, because the policy is asked for its maximum with this list as
     * argument.
     */
    public ChunkList(File f, byte[] aggregatorTypes, ChunkHeader header, EncryptionKeyRepository keyRepository, CachePolicy cachePolicy, RecordListener recordListener) throws IOException {
        readChunkCache = new Cache<>("ChunkListCache");
        this.header = header;
        encrypt = keyRepository != null;
        this.keyRepository = keyRepository;
        this.aggregatorTypes = aggregatorTypes;
        this.useAggregates = aggregatorTypes != null && aggregatorTypes.length != 0;
        this.recordListener = recordListener;
        
        initChunkList(f);
        
        setReadCachePolicy(cachePolicy);
        
    }
    
    /**
     * Points the reader and writer at both the main and temporary files, creates empty memory and
     * aggregate chunks, then loads or creates the preamble, header and index. The chunks must
     * exist before readHeaderAndIndexList runs, since it may reload the last stored chunk into
     * memoryChunk.
     */
    protected void initChunkList(File f) throws IOException {
        
        synchronized (LIST_LOCK) {
            
            file = f;
            tempFile = getTempFile(f);
            
            synchronized (LIST_LOCK) {
                
                inStream = new ClearableBufferedInputStream(new RandomAccessInputStream(f), 500);
                outStream = new CounterOutputStream(new BufferedOutputStream(new RandomAccessOutputStream(file)));
                
                tempInStream = new ClearableBufferedInputStream(new RandomAccessInputStream(tempFile), 500);
                tempOutStream = new BufferedOutputStream(new RandomAccessOutputStream(tempFile));
                
                memoryChunk = new MemoryChunk();
                aggregateChunk = new AggregateChunk();
                
                if (this.useAggregates)
                    aggregateChunk.addAggregators(this.aggregatorTypes);
                
                readHeaderAndIndexList();
                
                
            }
        }
        
    }
    
    /**
     * Changes the policy to use for limiting how much data can be pulled into the read cache
     *
     */
    public void setReadCachePolicy(CachePolicy policy) {
        
        this.cacheSizePolicy = policy;
        
        // The cached size is measured beforehand only to report the reduction; the message prints
        // only when a policy is set, the cache held data before and still holds some after
        // trimming.
        long bytesBeforeTrim = debugGetCachedMemoryBytes();
        
        trimOldReadCacheChunks();
        
        if (cacheSizePolicy != null && bytesBeforeTrim != 0) {
            long debugGetCachedMemoryBytes = debugGetCachedMemoryBytes();
            if (debugGetCachedMemoryBytes > 0)
                System.out.println("[ChunkList] Trimming from " + bytesBeforeTrim + " to " + debugGetCachedMemoryBytes() + " (max: " + cacheSizePolicy.getMaximumReadCacheSizeBytes(this) + ")");
        }
        
    }
    
    /**
     * Builds a hidden sibling path by prefixing a dot and adding .tmp, so data/list.bin gives
     * data/.list.bin.tmp; a file with no parent directory gets a path relative to the working
     * directory.
     */
    private File getTempFile(File f) {
        
        String name = f.getName();
        
        File parentFile = f.getParentFile();
        String tempPath = "";
        if (parentFile != null) {
            tempPath = f.getParentFile().getPath() + File.separator;
        }
        tempPath += "." + name + ".tmp";
        return new File(tempPath);
    }
    
    /**
     * Returns the size of the list file on disk
     */
    public long getSizeOnDisk() {
        // Bytes still held in outStream's buffer are not yet in the file and are not counted.
        return file.length();
    }
    
    /**
     * Writes the header to output if header field is not null,
     * positioning the output stream at the header offset;
     * the output stream is flushed to disk if the header is written.
     */
    public void writeHeader() throws IOException {
        if (header != null) {
            // The header is rewritten in place after any preamble. The index starts at
            // startOffset, which was fixed from the header's length when the file was opened, so
            // the rewritten header has to keep that length.
            seekFilePointer(offsetOfHeader, true);
            header.writeHeader(outStream, encryptUtil);
            outStream.flush();
            // The length reported to the listener is the distance the file pointer moved during
            // the flushed write.
            long length = this.getFilePointer() - offsetOfHeader;
            this.recordWrite(this.file, offsetOfHeader, length);
        }
    }

    /**
     * Notifies the record listener, if any, that the file was removed
     */
    private void recordRemoveFile(File file) {
        if (recordListener != null)
            recordListener.removeFile(file);
    }
    
    private void recordWrite(File file, long offset, long length) {
        if (recordListener != null) {
            // Zero-length writes are not reported.
            if (length == 0) return;
            recordListener.record(file, offset, length);
        }
    }
    
    private void readHeaderAndIndexList() throws IOException {
        
        // A new IndexList is built on each load, sharing LIST_LOCK and the record listener.
        index = new IndexList(file, LIST_LOCK, recordListener);
        
        try {
            
            // A missing or empty file is treated as new and receives a fresh preamble and header
            // in the else branch.
            if (file.exists() && DataServiceRAFilePool.getInstance().length(file) > 0) {
                
                if (this.encrypt) {
                    
                    // The preamble is an int version, an int key index and a salt string; the key
                    // stored under that index and the salt rebuild the cipher, and the bytes read
                    // become offsetOfHeader.
                    this.seekFilePointer(0, true);
                    
                    // version
                    StreamUtils.readInt(inStream);
                    
                    int keyIndex = StreamUtils.readInt(inStream);
                    
                    String salt = StreamUtils.readNStringUTF8(inStream, 128);
                    
                    encryptUtil = new BCUtil();
                    encryptUtil.initFromSecret(keyRepository.getEncryptionKey(keyIndex), salt, 100);
                    
                    offsetOfHeader = inStream.getTotalRead();
                    
                }
                
                // startOffset starts at the header position and is moved past the header by the
                // reader's byte count, ending where the index list begins.
                startOffset = offsetOfHeader;
                
                if (header != null) {
                    seekFilePointer(offsetOfHeader, true);
                    header.readHeader(inStream, encryptUtil);
                    startOffset += inStream.getTotalRead();
                }
                
                index.readIndex(startOffset);
                
                // The last index element decides how writing resumes: after an aggregate chunk or
                // a full final chunk a fresh memory chunk starts, while a short or temporary chunk
                // is reloaded into memory.
                long finalChunkIndex = index.getChunkCount()-1;
                IndexElement element = index.fetchIndexElement(finalChunkIndex);
                
                // With no element for that index, the memory chunk and chunkFilePointer keep their
                // initial values.
                if (element == null) return;
                
                if (IndexHelper.isAggregateChunk(element.getChunkIndex())) {
                    
                    // The next chunk goes after whichever is further, the file end or the end
                    // recorded by the index, so nothing already stored is overwritten.
                    chunkFilePointer = Math.max(DataServiceRAFilePool.getInstance().length(file), index.getEndIndexChunkPointer());
                    
                    memoryChunk.resetMemoryChunk();
                    memoryChunk.setChunkIndex(finalChunkIndex+1);
                    
                }
                else {
                    
                    DiskChunk chunk;
                    
                    // A temporary element means the write stopped after the temporary copy and its
                    // index element were written but before the main-file copy was marked final,
                    // so the chunk is read back from the start of the temporary file.
                    if (element.isTemporary()) {
                        
                        System.out.println("A previous error occurred when writing the last element to the list - attempting to perform recovery from temporary backup");
                        new Exception("Reading from temporary chunk..").printStackTrace();
                        
                        seekTempFilePointer(0);

                        chunk = DiskChunk.fromStream(tempInStream, finalChunkIndex, encryptUtil);
                        
                    }
                    else {
                        
                        seekFilePointer(element.getFilePointerPosition());
                        
                        chunk = DiskChunk.fromStream(inStream, finalChunkIndex, encryptUtil);
                        
                    }
                    
                    int recordCount = chunk.getRecordCount();
                    
                    // A chunk holding fewer than EVENT_COUNT records was written partly filled by
                    // flush or close. It is moved back into memory, its index element is removed,
                    // and chunkFilePointer goes back to its position, so later records extend it
                    // and the next write overwrites it in place.
                    if (recordCount != Chunk.EVENT_COUNT) {
                        
                        memoryChunk.loadFrom(chunk, finalChunkIndex);
                        saveIsRequired = true;
                        
                        IndexElement ielem = index.removeLastElement();
                        
                        memoryChunk.startTime = ielem.getStartTime();
                        memoryChunk.endTime = ielem.getEndTime();
                        
                        chunkFilePointer = element.getFilePointerPosition();
                        
                    }
                    else if (element.isTemporary()) {
                        
                        System.out.println("Reloading temporary chunk into memory so that it can be rewritten");
                        
                        memoryChunk.loadFrom(chunk, finalChunkIndex);
                        saveIsRequired = true;
                        
                        IndexElement ielem = index.removeLastElement();
                        
                        memoryChunk.startTime = ielem.getStartTime();
                        memoryChunk.endTime = ielem.getEndTime();
                        
                        chunkFilePointer = element.getFilePointerPosition();
                        
                        cycleMemoryChunk();
                        
                    }
                    else {
                        
                        // A full, final last chunk needs no recovery; the next chunk starts after
                        // the existing data and takes the following chunk index.
                        chunkFilePointer = Math.max(DataServiceRAFilePool.getInstance().length(file), index.getEndIndexChunkPointer());
                        
                        memoryChunk.resetMemoryChunk();
                        memoryChunk.setChunkIndex(finalChunkIndex+1);
                        
                    }
                    
                }
                
            }
            else {
                
                // A new encrypted file gets version 1, the latest key index and a freshly
                // generated salt, and offsetOfHeader becomes the file pointer after that preamble
                // is flushed.
                if (this.encrypt) {
                    
                    this.seekFilePointer(0, true);
                    outStream.reset();
                    
                    int latestKeyIndex = keyRepository.getLatestKeyIndex();
                    
                    byte[] key = keyRepository.getEncryptionKey(latestKeyIndex);
                    
                    StreamUtils.writeInt(outStream, 1);
                    
                    StreamUtils.writeInt(outStream, latestKeyIndex);
                    
                    String salt = BCUtil.generateBase64Salt(32);
                    
                    StreamUtils.writeStringUTF8(outStream, salt);
                    
                    outStream.flush();
                    
                    encryptUtil = new BCUtil();
                    encryptUtil.initFromSecret(key, salt, 100);
                    
                    this.offsetOfHeader = this.getFilePointer();
                    
                }
                
                if (header != null) {
                    header.writeHeader(outStream, encryptUtil);
                    outStream.flush();
                }
                
                // For a new file startOffset is the total bytes written so far, preamble plus
                // header, and that whole range from offset 0 is reported to the listener.
                this.startOffset = outStream.getTransferred();
                this.recordWrite(this.file, 0, startOffset);
                
            }
            
        }
        catch (Exception e) {
            // Any failure here, including key lookup or cipher setup, is rethrown as an
            // IOException naming the file.
            throw new IOException("Unable to read index list from file " + file.getName(), e);
        }
        
    }
    
    /**
     * Writes the memory chunk as final, with the aggregate chunk if due, only when it has reached
     * capacity.
     */
    protected void cycleMemoryChunk() throws IOException {
        if (memoryChunk.isFull())
            writeMemoryChunk(true, false);
    }
    
    /**
     * The record is added before any write, so if writing a full chunk fails the exception reaches
     * the caller with the record already in memory.
     */
    public void addEvent(double timestamp, byte[] event, int length) throws IOException {
        synchronized (LIST_LOCK) {
            saveIsRequired = true;
            memoryChunk.addRecord(timestamp, event, length);
            cycleMemoryChunk();
        }
    }
    
    /**
     * Only memory state changes; the aggregate chunk reaches disk when writeMemoryChunk finds the
     * chunk count at an aggregate position.
     */
    public void addAggregateEvent(double timestamp, Object event, double previousTimestamp, Object previousValue) {
        synchronized (LIST_LOCK) {
            saveIsRequired = true;
            aggregateChunk.addValue(timestamp, event, previousTimestamp, previousValue);
        }
    }
    
    private void seekFilePointer(long fp) throws IOException {
        this.seekFilePointer(fp, false);
    }
    
    private void seekFilePointer(long fp, boolean isHeader) throws IOException {
        
        // Clearing the buffer keeps reads from returning bytes left over from the previous
        // position.
        inStream.clearBuffer();

        DataServiceRAFilePool.getInstance().seek(this.file, fp, PooledRAFile.Mode.READ_WRITE);
    }
    
    private void seekTempFilePointer(long fp) throws IOException {
        
        // Clears the temporary reader's buffer for the same reason before moving its position in
        // the pool.
        tempInStream.clearBuffer();
        
        DataServiceRAFilePool.getInstance().seek(this.tempFile, fp, PooledRAFile.Mode.READ_WRITE);
        
    }
    
    /**
     * Position kept by the shared file pool for the main file, the same position seekFilePointer
     * moves.
     */
    private long getFilePointer() throws IOException {
        return DataServiceRAFilePool.getInstance().getFilePointer(this.file);
    }
    
    private long getTempFilePointer() throws IOException {
        return DataServiceRAFilePool.getInstance().getFilePointer(this.tempFile);
    }
    
    /**
     * With flush false the chunk is written as final, chunkFilePointer moves past it (and past any
     * aggregate chunk) and a new memory chunk starts. With flush true the chunk is written but
     * kept in memory, chunkFilePointer stays at its start, and aggregates are skipped, so later
     * records and the next write overwrite it in place.
     */
    private void writeMemoryChunk(boolean writeAggregate, boolean flush) throws IOException {
        
        boolean saveMemoryChunk = true;
        
        if (!saveIsRequired)
            saveMemoryChunk = false;
        
        if (saveMemoryChunk && !memoryChunk.isEmpty()) {
            
            // The first chunk goes one index-list block after startOffset, and the index is told
            // its first block starts at startOffset; with startOffset 40 and block size S, the
            // chunk lands at 40 + S.
            if (chunkFilePointer==-1) {
                this.chunkFilePointer = IndexList.getIndexListChunkSize() + startOffset;
                index.setNextPointer(startOffset);
            }
            
            this.seekFilePointer(chunkFilePointer);
            
            // If the current index block is full, a new block is reserved at this position and the
            // chunk moves past it.
            chunkFilePointer = checkIndexFull(chunkFilePointer);
            
            // write the memory chunk to the start of the temporary file first
            this.seekTempFilePointer(0);
            
            // The temporary copy and an index element marked temporary are written before the
            // main-file copy, so a write interrupted in between can be recovered from the
            // temporary file on the next open.
            memoryChunk.toStream(tempOutStream, encryptUtil);
            
            tempOutStream.flush();
            
            long tempFilePointer = this.getTempFilePointer();
            
            this.recordWrite(this.tempFile, 0, tempFilePointer);
            
            IndexElement memoryElement = new IndexElement(true, chunkFilePointer, index.getChunkCount(), memoryChunk.getStartTime(), memoryChunk.getEndTime());
            
            index.writeNextElement(memoryElement, true);


            this.seekFilePointer(chunkFilePointer);
            
            memoryChunk.toStream(outStream, encryptUtil);

            outStream.flush();
            
            tempFilePointer = this.getFilePointer();
            
            this.recordWrite(this.file, chunkFilePointer, tempFilePointer-chunkFilePointer);
            
            // After the main copy is flushed, the same element is written again as final.
            memoryElement.setIsTemporary(false);

            index.writeNextElement(memoryElement, flush);
            
            // Only a final write moves the pointer past the chunk; after a flush it stays at the
            // chunk start.
            if (!flush)
                chunkFilePointer = tempFilePointer;
            
        }
        else {
            
            // When nothing is saved the chunk index is still advanced; for a final write it is
            // then set from the index count below.
            memoryChunk.setChunkIndex(memoryChunk.chunkIndex+1);
            
        }
        
        if (!flush && writeAggregate) {
            
            // Aggregate chunks take their own positions in the index, decided by IndexHelper from
            // the chunk count after the data chunk was added.
            if (IndexHelper.isAggregateChunk(index.getChunkCount())) {
                
                this.seekFilePointer(chunkFilePointer);
                
                aggregateChunk.toStream(outStream, index.getChunkCount());

                outStream.flush();
                
                long newChunkFilePointer = getFilePointer();
                this.recordWrite(this.file, chunkFilePointer, newChunkFilePointer-chunkFilePointer);
                
                IndexElement aggregateElement = new IndexElement(false, chunkFilePointer, index.getChunkCount(), aggregateChunk.getStartTime(), aggregateChunk.getEndTime());
                
                chunkFilePointer = newChunkFilePointer;
                
                // The index-full check runs after the aggregate chunk is written, so any new index
                // block is reserved after it.
                chunkFilePointer = checkIndexFull(chunkFilePointer);
                
                index.writeNextElement(aggregateElement, flush);
            }
            
        }
        
        if (!flush) {
            // The next memory chunk takes the index position after every written chunk, aggregate
            // chunks included.
            memoryChunk.setChunkIndex(index.getChunkCount());
            memoryChunk.resetMemoryChunk();
        }
        
        saveIsRequired = false;
    }
    
    /**
     * Returns fp unchanged unless the current index block is full; then the next block is placed
     * at fp and the position past it is returned, so fp 1000 with block size S gives 1000 + S.
     */
    private long checkIndexFull(long fp) throws IOException {
        
        synchronized (LIST_LOCK) {
            
            if (index.isFull()) {

                index.setNextPointer(fp);

                fp += IndexList.getIndexListChunkSize();

                return fp;

            }
            else return fp;
            
        }
        
    }
    
    public byte[] getEvent(long eventIndex) throws IOException {
        
        synchronized (LIST_LOCK) {
            
            // Indices outside 0 to getSize() - 1 give null.
            if (eventIndex >= getSize() || eventIndex < 0) return null;
            
            if (memoryChunk.containsEvent(eventIndex)) {
                
                return memoryChunk.getRecord(eventIndex);
                
            }
            else {
                
                // Persisted records are found by chunk lookup and read through the cache; a miss
                // decodes the whole chunk, adds its size to the running total and trims the cache.
                long elementIndex = index.lookUpIndex(eventIndex);
                IndexElement indexElement = index.fetchIndexElement(elementIndex);
                
                DiskChunk chunk = readChunkCache.get(indexElement);
                
                if (chunk == null) {
                    
                    this.seekFilePointer(indexElement.getFilePointerPosition());
                    
                    chunk = DiskChunk.fromStream(inStream, elementIndex, encryptUtil);
                    
                    readChunkCache.add(indexElement, chunk);
                    readChunkCacheSizeBytes += chunk.getSize();
                    
                    trimOldReadCacheChunks();
                    
                }
                
                return chunk.getEvent(eventIndex);
                
            }
            
        }
        
    }

    /**
     * A negative maximum turns trimming off, and keepAtLeastOneChunk stops it when exactly one
     * chunk is cached; otherwise chunks are removed from the front of the cache until the total
     * fits or the cache is empty.
     */
    private void trimOldReadCacheChunks() {
        
        synchronized (LIST_LOCK) {
            
            if (this.cacheSizePolicy != null) {

                long readChunkCacheMaximumByteSize = cacheSizePolicy.getMaximumReadCacheSizeBytes(this);

                if (readChunkCacheMaximumByteSize < 0) return;
                
                if (cacheSizePolicy.keepAtLeastOneChunk() && readChunkCache.size() == 1)
                    return;
                
                while (readChunkCacheSizeBytes > readChunkCacheMaximumByteSize && readChunkCache.size() > 0) {

                    DiskChunk tmp = readChunkCache.removeFirstFromCache(true);
                    
                    if (tmp != null)
                        readChunkCacheSizeBytes -= tmp.getSize();

                }

            }
            
        }
        
    }
    
    /**
     * Total records are the memory chunk's count plus the count the index holds for persisted
     * chunks; before memoryChunk exists the answer is 0.
     */
    public long getSize() {
        
        synchronized (LIST_LOCK) {
            
            if (memoryChunk == null) return 0;
            
            return memoryChunk.getRecordCount() + index.getTotalPersistedEventCount();
            
        }
        
    }
    
    /**
     * A memory chunk holding records is written as final first. Each later close runs in its own
     * try, so one failure does not skip the rest, and those errors are printed rather than thrown.
     * The temporary file is then deleted, the listener told, and the fields cleared.
     */
    public void close() throws IOException {
        
        synchronized (LIST_LOCK) {
            
            // cycle memory chunk if records present
            if (memoryChunk.getRecordCount() > 0)
                writeMemoryChunk(false, false);
            
            try {
                if (index != null)
                    index.close();
            }
            catch (Throwable t) { t.printStackTrace(); };

            try {
                if (file != null)
                    DataServiceRAFilePool.getInstance().close(this.file);
            }
            catch (Throwable t) { t.printStackTrace(); };
            
            try {
                if (tempFile != null)
                    DataServiceRAFilePool.getInstance().close(this.tempFile);
            }
            catch (Throwable t) { t.printStackTrace(); };
            
            try {
                if (tempOutStream != null)
                    tempOutStream.close();
            }
            catch (Throwable t) { t.printStackTrace(); };

            try {
                if (tempInStream != null)
                    tempInStream.close();
            }
            catch (Throwable t) { t.printStackTrace(); };

            try {
                if (outStream != null)
                    outStream.close();
            }
            catch (Throwable t) { t.printStackTrace(); };

            try {
                if (inStream != null)
                    inStream.close();
            }
            catch (Throwable t) { t.printStackTrace(); };
            
            if (tempFile != null) {
                
                tempFile.delete();
                this.recordRemoveFile(this.tempFile);
            }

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
     * Ensure that all data is flushed to disk
     */
    public void flush() throws IOException {

        // Writes a partly filled memory chunk without ending it, so the chunk stays in memory and
        // later records join it; aggregates are not written here.
        synchronized (LIST_LOCK) {
            
            if (memoryChunk.getRecordCount() > 0)
                writeMemoryChunk(false, true);
            
        }
        
    }
    
    /**
     * Feeds events startEvent to endEvent inclusive into the aggregators. Each step tries to cover
     * a whole range with stored aggregate data and jump to its end; when none fits, one event is
     * read from the list and added with the event before it as context.
     */
    protected void updateAggregators(DataList list, Aggregator[] aggregators, long startEvent, long endEvent) throws IOException {
        
        Object previousObject = null;
        double previousTime = Double.NaN;
        
        while (startEvent <= endEvent) {
            
            long startChunk = index.lookUpIndex(startEvent);
            
            IndexElement aggregateElement = null;

            long aggSpan = 0;
            long nextAggregateChunk = 0;

            long eventSpan = 0;

            boolean found = false;

            long endAggEvent = 0;

            // Spans are tried from largest to smallest, stopping at the first usable one.
            if (USE_AGGREGATE_DATA) {

                for (int i=AggregateChunk.AGGREGATE_CHUNK_SPANS.length-1;i>=0 && !found;i--) {

                    aggSpan = AggregateChunk.AGGREGATE_CHUNK_SPANS[i];
                    eventSpan = AggregateChunk.AGGREGATE_EVENT_SPANS[i];

                    nextAggregateChunk = IndexHelper.getNextAggregateChunk(startChunk, aggSpan);

                    // find the next aggregate chunk (if it exists)
                    aggregateElement = index.fetchIndexElement(nextAggregateChunk);

                    if (aggregateElement != null) {

                        // get the agg chunk's event start and end positions
                        long startAggEvent = IndexHelper.getAggregateStartIndex(nextAggregateChunk, eventSpan);
                        endAggEvent = IndexHelper.getAggregateEndIndex(nextAggregateChunk);

                        // A stored aggregate range is used only when it starts exactly at
                        // startEvent and ends before endEvent.
                        if (startEvent == startAggEvent && endAggEvent < endEvent) {

                            found = true;
                            
                        }

                        else if (!found && i == 0) {

                            // no whole aggregate chunk starts at this event,
                            // so search the sub-event spans at the smallest aggregate span

                            int len = AggregateChunk.SUB_EVENT_SPAN.length;

                            // Only reached when the smallest span's aggregate chunk exists but
                            // does not fit; a sub-span of size n is usable when startEvent is a
                            // multiple of n and startEvent + n is before endEvent.
                            for (int j=len-1;j>=0 && !found;j--) {

                                eventSpan = AggregateChunk.SUB_EVENT_SPAN[j];

                                // only sub-spans aligned with the start event can be used
                                if (startEvent % eventSpan == 0) {

                                    // this is the end of the current aggregate chunk section we need to add up
                                    endAggEvent = startEvent + eventSpan;

                                    if (endAggEvent < endEvent)
                                        found = true;

                                }

                            }

                        }

                    }

                }

            }
            
            if (found) {
                
                long seekFP = aggregateElement.getFilePointerPosition();
                
                // The last aggregate chunk read is kept with its file position, so steps that fall
                // in the same chunk do not read it again.
                if (previousChunk == null || seekFP != previousChunkFP) {
                    
                    this.seekFilePointer(seekFP);

                    previousChunkFP = seekFP;
                    
                    synchronized (LIST_LOCK) {
                        
                        previousChunk = AggregateChunk.fromStream(inStream);

                    }
                    
                }
                
                for (Aggregator agg : aggregators) {
                    
                    byte type = agg.getAggregatorType();
                    // Each aggregator receives the stored aggregator of the same type at this
                    // span, with startEvent and eventSpan.
                    Aggregator chunkAggregator = previousChunk.getAggregator(type, (int)aggSpan);
                    agg.addAggregateValue(chunkAggregator, startEvent, eventSpan);
                    
                }
                
                // previousObject is cleared because events were skipped, so a following
                // single-event step reloads its predecessor from the list.
                startEvent = endAggEvent;
                previousObject = null;
                
            }

            if (!found) {
                
                // no aggregate chunk covers this event, so add it directly

                double time = list.getTime(startEvent);
                Object val = list.getValue(startEvent);
                
                // if start event is > 0, the previous value and previous time must be set
                if (previousObject == null) {
                    // At event 0 there is no predecessor, so previousTime stays NaN and
                    // previousObject stays null.
                    if (startEvent > 0) {
                        previousTime = list.getTime(startEvent - 1);
                        previousObject = list.getValue(startEvent - 1);
                    }
                }

                for (Aggregator aggregator : aggregators) {
                    
                    aggregator.addValue(time, val, previousTime, previousObject);
                    
                }

                previousTime = time;
                previousObject = val;

                startEvent ++;
                
            }
            
        }
        
    }
    
    /**
     * Updates all aggregators to reflect the stored state of the list,
     * using aggregate chunks where available to reduce the time it takes
     * to perform the update.
     *
     * @param list - the list to look up values from, if chunks contain no aggregates
     * @throws IOException
     */
    public void readLastAggregate(DataList list) throws IOException {
        
        // For each span, events after the last aggregate chunk of that span were never saved in a
        // written aggregate chunk and are replayed from the list. If that chunk is p, events from
        // the start of chunk p + 1 to list.size() - 1 are fed in.
        if (!useAggregates) return;
        
        synchronized (LIST_LOCK) {
            
            System.out.println("Reading aggregates from list (list size = " + getSize() + ")");
            
            int[] spans = AggregateChunk.AGGREGATE_CHUNK_SPANS;
            
            for (int i=spans.length-1;i>=0;i--) {
                
                long previousChunk = IndexHelper.getPreviousAggregateChunk(index.getChunkCount(), spans[i]);
                
                long startIndex = IndexHelper.getChunkStartIndex(previousChunk+1);
                long endIndex = list.size();
                
                // do not update if end index equals start index (to avoid acting upon an empty list)
                if (startIndex != endIndex) {

                    ArrayList<Aggregator> listAggregators = aggregateChunk.getAggregators(spans[i]);

                    if (listAggregators.size() > 0) {
                        
                        Aggregator[] aggs = new Aggregator[listAggregators.size()];
                        listAggregators.toArray(aggs);

                        updateAggregators(list, aggs, startIndex, endIndex - 1);

                    }
                    
                }
                
            }
            
            // When the chunk count already sits on an aggregate position, the rebuilt aggregates
            // are written now rather than waiting for the next full chunk.
            if (IndexHelper.isAggregateChunk(index.getChunkCount()))
                writeMemoryChunk(true, false);
            
        }
        
    }
    
    public long getChunkForTimestamp(double timestamp) {
        
        synchronized (LIST_LOCK) {
            
            // -1 means the timestamp is at or after the start of a non-empty memory chunk;
            // otherwise the index decides.
            if (memoryChunk.getRecordCount() != 0 && timestamp >= memoryChunk.getStartTime()) return -1;

            long ret = index.getChunkForTimestamp(timestamp);

            return ret;
            
        }
        
    }
    
    public long getMemoryChunkStart() {
        
        synchronized (LIST_LOCK) {
            return memoryChunk.getStartIndex();
        }
        
    }
    
    public boolean containsTimestamp(double timestamp) {
        
        synchronized (LIST_LOCK) {
            // The range runs from the index's start time to the end time of the newest data,
            // whether in memory or on disk.
            double start = index.getStartTime();
            double end = memoryChunk.getEndTime();
            
            // -1 means the memory chunk has no end time yet
            if (end == -1.0)
                end = index.getLastElementEndTime();
            
            return (start <= timestamp && end >= timestamp);
        }
        
    }
    
    public long debugGetCachedMemoryBytes() {
        
        // Sums getSize over every cached chunk directly, independent of readChunkCacheSizeBytes.
        ArrayList<DiskChunk> allCacheObjects = readChunkCache.getAllCacheObjects();
        
        long total = 0;
        
        for (DiskChunk d : allCacheObjects)
            total += d.getSize();

        return total;
        
    }
    
    /** Opens the specified data file and reads its header, decrypting it if a key repository is given.
     * Returns null if the file does not exist or is empty. */
    public static ChunkHeader readHeader(File dataFile, EncryptionKeyRepository repository) throws IOException {
        
        // Reads the same preamble layout as readHeaderAndIndexList from a separate stream, so no
        // ChunkList has to be open. A repository must be given exactly when the file was written
        // encrypted, because the preamble is only read in that case.
        if (dataFile.exists() && dataFile.length() > 0) {
            
            try (BufferedInputStream bin = new BufferedInputStream(new FileInputStream(dataFile))) {
                
                BCUtil encryptUtil = null;
                
                boolean encrypted = repository != null;
                
                if (encrypted) {
                    
                    // version
                    StreamUtils.readInt(bin);
                    
                    int keyIndex = StreamUtils.readInt(bin);
                    
                    String salt = StreamUtils.readNStringUTF8(bin, 128);
                    
                    encryptUtil = new BCUtil();
                    encryptUtil.initFromSecret(repository.getEncryptionKey(keyIndex), salt, 100);
                    
                }
                
                ChunkHeader header = new ChunkHeader();
                header.readHeader(bin, encryptUtil);

                return header;
                
            }
            
        }
        else return null;
        
    }
    
}

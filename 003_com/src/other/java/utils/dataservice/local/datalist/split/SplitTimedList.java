package utils.dataservice.local.datalist.split;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import utils.dataservice.gziplist.ChunkHeader;
import utils.dataservice.gziplist.ChunkList;
import utils.dataservice.gziplist.IndexHelper;
import utils.dataservice.gziplist.MemoryChunk;
import utils.dataservice.gziplist.SplitChunkList;
import utils.dataservice.gziplist.aggregator.AggregateQueryMetadata;
import utils.dataservice.gziplist.policies.CachePolicy;
import utils.dataservice.gziplist.util.TypeCoverter;
import utils.dataservice.local.ListLock;
import utils.dataservice.local.LocalDataList;

/**
 * A base timed list data list
 */
public abstract class SplitTimedList extends LocalDataList
{
    /** The underlying split gzip chunk list. */
    protected SplitChunkList splitChunklist;

    /** The primary chunk list for the timed list. */
    protected ChunkList sourceList;

    /** The list data container and buffer. */
    protected byte[] byteContainer;
    
    /** The recent timed list event value. */
    protected Object mostRecentValue = null;
    
    /** The most recent timed list event time. */
    protected double mostRecentTime = Double.NaN;

	/** The list's aggregator types. */
	private byte[] listAggregatorTypes;

	/**
	 * Key for the ListLock used in add. Because it is canonical, different spellings of the same
	 * file path map to the same key.
	 */
	private String canPath;

    /**
     * Creates a new timed list.
     * 
     * @param file the timed list file.
     * @param listAggregatorTypes the list aggregator types.
     * @param maxChunkSize the maximum chunk size.
     * @param encryptionKeys the encryption keys for the chunk list.
     * @param cache the timed list cache policy.
     */
    public SplitTimedList(File file, byte[] listAggregatorTypes, long maxChunkSize, ChunkList.EncryptionKeyRepository encryptionKeys, CachePolicy cache) throws IOException
    {
        this(file, listAggregatorTypes, null, maxChunkSize, encryptionKeys, cache);
    }
    
    /**
     * Creates a new timed list.
     * 
     * @param file the timed list file.
     * @param listAggregatorTypes the list aggregator types.
     * @param header the chunk list header.
     * @param maxChunkSize the maximum chunk size.
     * @param encryptionKeys the encryption keys for the chunk list.
     * @param cache the timed list cache policy.
     */
    public SplitTimedList(File file, byte[] listAggregatorTypes, ChunkHeader header, long maxChunkSize, ChunkList.EncryptionKeyRepository encryptionKeys, CachePolicy cache) throws IOException
    {
        super(file);
        this.canPath = file.getCanonicalPath();
        
        // Init source and split chunk lists
        sourceList = new ChunkList(file, listAggregatorTypes, header, encryptionKeys, cache);
        splitChunklist = new SplitChunkList(sourceList, maxChunkSize, encryptionKeys, cache);
        // This runs inside the superclass constructor, before any subclass field initializers or
        // constructor body. Overrides must not depend on subclass instance state.
        initializeByteContainer();

        // Read the starting aggregates
        splitChunklist.readLastAggregate(this);
        this.listAggregatorTypes = listAggregatorTypes;
        
        // if there are values, grab the latest
        if (splitChunklist.getSize()> 0)
        {  
            // Seed mostRecentValue from the last stored event. The first add after reopening then
            // passes that value to addAggregateEvent as the previous value.
            byte result[] = splitChunklist.getEvent(splitChunklist.getSize()-1); 	
            // A parse failure is printed, not thrown; the list still opens, with mostRecentValue
            // left null.
            try { mostRecentValue = parseEventValue(result); } catch (Throwable t) { t.printStackTrace(); }
        }
    }
    
    /**
     * Initialize the event buffer byte container.
     */
    public abstract void initializeByteContainer();
    
    /**
     * Write a timed data event to the list.
     * @param object the event's data.
     * @return the total number of bytes written.
     * @throws Exception if unable to write the event data.
     */
    public abstract int writeEventData(Object object) throws Exception;
    
    /**
     * Parse an event's byte array into its data value.
     * @param bytes the byte array to parse.
     * @return the parsed object data.
     * @throws Exception if unable to parse the data.
     */
    public abstract Object parseEventValue(byte[] bytes) throws Exception;
    
    /**
     * Writes the list's header to the file.
     * 
     * @throws IOException
     */
    public void writeHeader() throws IOException
    {
        splitChunklist.writeHeader();
    }
    
    /**
     * Gets the list of timed list files.
     * 
     * @return the existing list file followed by its existing split files.
     */
    public File[] getTimedListFiles()
    {
        ArrayList<File> list = new ArrayList<File>();

        // Walk the base file and then each split file named by SplitChunkList.iterate, stopping at
        // the first file that does not exist. If the base file is missing, the result is empty.
        File f = file;
        while (f.exists())
        {
            list.add(f);
            f = SplitChunkList.iterate(f);
        }

        return (File[]) list.toArray(new File[0]);
    }
    
    /**
     * {@inheritDoc}
     */
    public long size()
    {
        // Shortcut - get the size of the chunk list
        return splitChunklist.getSize();
    }
    
    /**
     * Checks and potentially increases the size of the byte container.
     * Should be called before writing a byte array entry.
     * 
     * @param requiredLength the required byte array size.
     */
    protected void growByteContainer(int requiredLength)
    {
        // Check if the byte container is smaller than the required length.
        if (byteContainer.length < requiredLength)
        {
            // The container grows to exactly the required length and never shrinks. Stale bytes
            // past the current event's length are bounded by the length writeEventData returns.
            byte[] newContainer = new byte[requiredLength];
            // Copy the existing data into the new array
            System.arraycopy(byteContainer, 0, newContainer, 0, byteContainer.length);
            byteContainer = newContainer;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void add(double timestamp, Object object)
    {
        try
        {
        	// The whole sequence runs under one lock because byteContainer and the mostRecent
        	// fields are shared between calls: timestamp, payload, aggregate update, then
        	// addEvent.
        	synchronized(ListLock.INSTANCE.getListLock(canPath))
        	{
	            // Write the timestamp to the byte stream
	            TypeCoverter.doubleToByte(timestamp, byteContainer, 0);
	            
	            // Write the event data.
	            int length = writeEventData(object);
	
	            // Update the stored aggregated values, using the previous most recent time and values
	            splitChunklist.addAggregateEvent(timestamp, object, mostRecentTime, mostRecentValue);
	            // Aggregates must be updated with the previous time and value before these fields
	            // are overwritten. Swapping the steps would pass the new event as its own
	            // predecessor.
	            mostRecentValue = object;
	            mostRecentTime = timestamp;
	
	            // Add the event to the chunk list
	            splitChunklist.addEvent(timestamp, byteContainer, length);
        	}
        }
        catch (Exception e)
        {
            // add never throws; errors are only printed.
            System.err.println("Unable to add event " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }
    
    
    
    /**
     * {@inheritDoc}
     */
    public double getTime(long index)
    {
        try
        {
            byte[] b = splitChunklist.getEvent(index);
            if (b == null)
                return Double.NaN;
            else
                return TypeCoverter.byteToDouble(b, 0);
        }
        catch (Exception e)
        {
            System.err.println("Unable to get event " + index + ": " + e.getMessage());
            e.printStackTrace();
            // Read errors produce NaN instead of an exception.
            return Double.NaN;
        }
    }

    /**
     * {@inheritDoc}
     */
    public Object getValue(long index)
    {
        try
        {
            byte[] b = splitChunklist.getEvent(index);
            if (b == null)
                return null;
            else
                return parseEventValue(b);
        }
        catch (Exception e)
        {
            System.err.println("Unable to get event " + index + " - " + e.getLocalizedMessage());
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public Double[] getTimes(long min, long max)
    {
        // Clamp the range to [0, size]. With size 10, min -5 and max 100, this gives 10 entries
        // for indices 0..9. If min ends up above max, the range is empty.
        max = Math.min(max, size());
        min = Math.max(min, 0);
        Double[] tmp = new Double[(int) Math.max(0, max - min)];
        for (int i = 0; i < tmp.length; i++)
        {
            tmp[i] = new Double(getTime(min + i));
        }
        return tmp;
    }
    
    /**
     * {@inheritDoc}
     */
    public Object[] getValues(long min, long max)
    {
        // Same clamping as getTimes.
        max = Math.min(max, size());
        min = Math.max(min, 0);
        Object[] tmp = new Object[(int) Math.max(0, max - min)];
        for (int i = 0; i < tmp.length; i++)
        {
            tmp[i] = getValue(min + i);
        }
        return tmp;
    }
    
    /**
     * {@inheritDoc}
     */
    public Object getLastValue()
    {
        // An empty list returns null rather than reading index -1.
        if (size() == 0)
        {
            return null;
        }
        return getValue(size() - 1);
    }

    /**
     * {@inheritDoc}
     */
    public Double getLastTime()
    {
        if (size() == 0)
        {
            return null;
        }
        return new Double(getTime(size() - 1));
    }

    /**
     * {@inheritDoc}
     */
    public Object getFirstValue()
    {
        if (size() == 0)
        {
            return null;
        }
        return getValue(0);
    }

    /**
     * {@inheritDoc}
     */
    public Double getFirstTime()
    {
        if (size() == 0)
        {
            return null;
        }
        return new Double(getTime(0));
    }
    
    static long total = 0;
    
    /**
     * {@inheritDoc}
     */
    public void close() throws IOException
    {
        splitChunklist.close();
    }

    /**
     * {@inheritDoc}
     */
    public void flush() throws IOException
    {
        splitChunklist.flush();
    }
 

    /**
     * {@inheritDoc}
     */
	public Object[] getSpecificAggregateValues(long startEvent, long endEvent, byte[] aggType, AggregateQueryMetadata metadata) throws IOException
	{
		// Both bounds are clamped into [0, size]. With size 50, start -3 and end 80 become 0 and
		// 50.
		startEvent = Math.min(size(), Math.max(startEvent, 0));
        endEvent = Math.min(size(), Math.max(endEvent, 0));
		
        Object[] results = splitChunklist.getAggregateValue(this, startEvent, endEvent, aggType, metadata);
		return results;
	}
	
	long prevStart = 0;
	double prevBlock = 0;
	int prevCount = 0;
	
    /**
     * {@inheritDoc}
     */
	public Object[] getMultipleAggregateValues(double startEvent, double blockMS, int blockCount, byte aggType) throws IOException
	{
		if ( startEvent != prevStart  && blockMS != prevBlock && prevCount != blockCount ) 
		{
			System.out.println("New Request: getMultipleAggregateValues ... " + startEvent + ", blockMS="+blockMS+", count=" + blockCount);
			prevStart = (long)startEvent;
			prevBlock = blockMS;
			prevCount = blockCount;
		}
		byte[] agg = new byte[1];
		agg[0] = aggType;
        // When the list is empty, every slot is left null rather than NaN.
        Object[] tmp = new Object[blockCount];

        if (size() == 0)
        {
            return tmp;
        }

        Double startTime = getFirstTime();
        Double endTime = getLastTime();
        if (startTime == null || endTime == null)
        {
            return tmp;
        }

        for (int  i = 0; i < tmp.length; i++)
        {
        	// Consecutive blocks don't overlap: the end of one block is the start of the next,
        	// and block times increase with i.
        	double startBlock = startEvent + (i*blockMS);
        	// With startEvent 1000 and blockMS 500, block 2 spans 2000 to 2500.
        	double endBlock = startBlock + blockMS;

            // Blocks entirely outside the list's time range have no data.
            if (endBlock < startTime || startBlock > endTime)
            {
                // A NaN Double marks a block with no data.
                tmp[i] =  new Double(Double.NaN);
                continue;
            }

            // go get the index for the start of the block we are computing on and the end of the block
            long startIndex = getIndex(startBlock);
            // The end is searched with includeMatch and after both false. In the linear scan, an
            // event exactly at endBlock resolves to the index before it.
            long endIndex = getIndex(endBlock, false,false);
            boolean haveData = startIndex <= endIndex;

            // A single data point may lie outside the block
            if (startIndex == endIndex)
            {
                // if the time of this data point is out of range for that block then
                // it really contains NO DATA
                double t = getTime(startIndex);
                // Block bounds are inclusive at both ends here.
                if (t < startBlock || t > endBlock)
                {
                    haveData = false;
                }
            }

            if (haveData)
            {
                // Query metadata carries the block's start and end times
                AggregateQueryMetadata metadata = new AggregateQueryMetadata();
                metadata.startTime = startBlock;
                metadata.endTime = endBlock;

                // get the block data now from startIndex to endIndex
                Object[] obj = getSpecificAggregateValues(startIndex, endIndex, agg, metadata);

                // Only a single aggregate type is requested, so only the first result is used.
                tmp[i] = obj[0];
            }
            else
            {
                // no data in the range at all, insert NaN into array.
                tmp[i] =  new Double(Double.NaN);
            }
        }

        return tmp;
    }

    /**
     * {@inheritDoc}
     */
    public long getIndex(double timestamp)
    {
        // By default an exact match is returned; otherwise the first index after the timestamp.
        return getIndex(timestamp, true, true);
    }

    /**
     * {@inheritDoc}
     */
    public long getIndex(double timestamp, boolean includeMatch, boolean after)
    {
        // Find the chunk holding the timestamp
        long chunk = splitChunklist.getChunkForTimestamp(timestamp);
        long startIndex = 0;
        long endIndex = 0;

        if (chunk != -1)
        {
            // We have an index that corresponds to the timestamp.
            startIndex = IndexHelper.getChunkStartIndex(chunk);
            // Clamp to size so the search never reads past the last stored event.
            endIndex = Math.min(size(), IndexHelper.getChunkEndIndex(chunk));
        }
        else
        {
            // We don't have a matching index, look in the memory chunk.
            startIndex = splitChunklist.getMemoryChunkStart();
            // The in-memory chunk holds at most MemoryChunk.EVENT_COUNT events, starting at
            // getMemoryChunkStart.
            endIndex = Math.min(splitChunklist.getSize(), startIndex + MemoryChunk.EVENT_COUNT);
        }
        // Subtract one because getIndexOrNearestAfter takes an inclusive end index. With size 0
        // the range becomes 0..-1, which returns 0.
        return getIndexOrNearestAfter(timestamp, startIndex, endIndex - 1, includeMatch, after);
    }

    /**
     * Get the index or nearest index of the specified timestamp value.
     *
     * @param timestamp the timestamp to search for.
     * @param startIndex the start index to search.
     * @param endIndex the end index to search.
     * @param includeMatch true to include the match.
     * @param after true to search after the timestamp.
     * @return the index or nearest index of the timestamp match, or startIndex if the range is empty.
     */
    private long getIndexOrNearestAfter(double timestamp, long startIndex, long endIndex, boolean includeMatch, boolean after)
    {
        // Binary search, falling back to a linear scan for small ranges.
        if (startIndex <= endIndex)
        {
            // A one-element range returns that index without reading its time, whatever the flags.
            if (startIndex == endIndex)
            {
                return startIndex;
            }
            // Ranges of at most 21 events are scanned linearly. The search assumes event times do
            // not decrease with index.
            if ((endIndex - startIndex) <= 20)
            {
                for (long i = startIndex; i <= endIndex; i++)
                {
                    double time = getTime(i);
                    if (time == timestamp)
                    {
                        if (includeMatch)
                        {
                            return i;
                        }
                        else if (after)
                        {
                            return i;
                        }
                        else
                        {
                            // This can return startIndex - 1 when the match is the first element.
                            return i - 1;
                        }
                    }
                    else if (after)
                    {
                        // Check for the next value
                        if (time > timestamp)
                        {
                            return i;
                        }
                    }
                    // Before
                    else
                    {
                        if (time > timestamp)
                        {
                            // Never goes below startIndex.
                            return Math.max(startIndex, i - 1);
                        }
                    }
                    if (i == endIndex)
                    {
                        if (after)
                        {
                            // Every time in the range is below the timestamp, so the result is one
                            // past the range. For range 10..15, that is 16.
                            return i + 1;
                        }
                        return i;
                    }
                }
            }
            // For ranges wider than 20, mid lies strictly between the ends, so keeping mid as a
            // bound still shrinks the range.
            long midIndex = (((endIndex - startIndex) / 2) + startIndex);
            double midTime = getTime(midIndex);
            if (timestamp < midTime)
            {
                // Process from start to midIndex
                return getIndexOrNearestAfter(timestamp, startIndex, midIndex, includeMatch, after);
            }
            else if (timestamp > midTime)
            {
                // Process from midIndex to end
                return getIndexOrNearestAfter(timestamp, midIndex, endIndex, includeMatch, after);
            }
            else
            {
                // Found mid time match
                return (includeMatch || after) ? midIndex : midIndex - 1;
            }
        }
        // An empty range (start > end) returns startIndex.
        return startIndex;
    }
}

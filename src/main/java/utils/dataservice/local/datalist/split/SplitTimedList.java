/*
 * Keeps timestamped events in a split, compressed chunk list on disk and leaves it to subclasses
 * to turn a value into bytes and back. add writes the time into the first 8 bytes of the reused
 * byteContainer, has the subclass append the value, updates the aggregates and appends the record.
 * Reads fetch a record by index and decode either its time or its value. Index lookup picks the
 * chunk covering a time and searches inside it, and the block query builds per-block aggregates on
 * top of that lookup.
 */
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
import utils.dataservice.gziplist.util.TypeCoverter;
import utils.dataservice.local.ListLock;
import utils.dataservice.local.LocalDataList;

public abstract class SplitTimedList extends LocalDataList
{

    protected SplitChunkList splitChunklist;        //compressed file
    protected ChunkList sourceList;

    /**
     * Holds the record being written: bytes 0-7 are the time and the subclass writes the value
     * from offset 8. It is reused across add calls, which write it under the list lock.
     */
    protected byte byteContainer[];

    /**
     * The last added value and time are handed to the aggregate update along with the next event.
     * The constructor restores only the value, so the time stays NaN until the first add.
     */
    protected Object mostRecentValue = null;
    protected double mostRecentTime = Double.NaN;

    private byte[] listAggregatorTypes;
    /**
     * The canonical path is the lock key, so two path strings naming the same file give the same
     * key.
     */
    private String canPath;

    public SplitTimedList(File file,byte[] aggType,long recordLimit) throws IOException
    {
        this(file,aggType,true,recordLimit);
    }

    public SplitTimedList(File file,byte[] aggType,ChunkHeader header,long recordLimit) throws IOException
    {
        this(file,aggType,true,header,recordLimit);
    }

    public SplitTimedList(File file,byte[] aggType,boolean loadImmediately,long recordLimit) throws IOException
    {
        this(file,aggType,loadImmediately,null,recordLimit);
    }

    public SplitTimedList(File file,byte[] aggType,boolean loadImmediately,ChunkHeader header,long recordLimit) throws IOException {
        super(file);
        canPath = file.getCanonicalPath();
        sourceList = new ChunkList(file,aggType,header);
        splitChunklist = new SplitChunkList(sourceList, recordLimit);
        
        initializeByteContainer();

        //load aggregates
        splitChunklist.readLastAggregate(this);
        this.listAggregatorTypes = aggType;

        //load most recent value only
        if(splitChunklist.getSize() > 0)
        {
            // Only the newest stored event is decoded. A parse failure is printed and leaves
            // mostRecentValue null instead of failing the open.
            byte[] result = splitChunklist.getEvent(splitChunklist.getSize() - 1);
            try {
                mostRecentValue = parseEventValue(result);
            } catch(Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * This is called from the constructor, so an override runs before the subclass's own field
     * initializers and must not rely on them.
     */
    public abstract void initializeByteContainer();

    /**
     * Writes the value into byteContainer from offset 8, growing it if needed, and returns the
     * record length including the 8 time bytes.
     */
    public abstract int writeEventData(Object setValue) throws Exception;

    public abstract Object parseEventValue(byte[] result) throws Exception;

    public void writeHeader() throws IOException
    {
        splitChunklist.writeHeader();
    }

    /* Returns an array contained the list of timed list chunks as File objects
     */
    public File[] getTimedListFiles()
    {
        ArrayList<File> files = new ArrayList<File>();
        File f = file;

        // Follows the chain of chunk files from the base file and stops at the first name from
        // SplitChunkList.iterate that does not exist.
        while(f.exists())
        {
            files.add(f);
            f = SplitChunkList.iterate(f);
        }

        return files.toArray(new File[0]);
    }

    static long total = 0;

    public long size()
    {
        return splitChunklist.getSize();
    }

    protected void growByteContainer(int sizeNeeded)
    {
        // Only grows and keeps the existing bytes, so the time already at offset 0 survives. For
        // example, a length-8 container asked for 13 becomes 13 long with its first 8 bytes
        // copied.
        if(byteContainer.length<sizeNeeded)
        {
            byte[] A2 = new byte[sizeNeeded];
            System.arraycopy(byteContainer,0,A2,0,byteContainer.length);
            byteContainer=A2;
        }
    }

    public void add(double t,Object setValue) {
        try {
            synchronized(ListLock.INSTANCE.getListLock(canPath)) {
                // The time goes in first, because writeEventData may swap in a larger container
                // and growByteContainer copies these 8 bytes across.
                TypeCoverter.doubleToByte(t,byteContainer,0);

                int len = writeEventData(setValue);

                // The aggregate update needs the previous time and value, so it must come before
                // they are replaced.
                splitChunklist.addAggregateEvent(t, setValue, mostRecentTime, mostRecentValue);
                mostRecentValue = setValue;
                mostRecentTime = t;

                // Only the first len bytes form the record; the container may be longer after an
                // earlier, larger value.
                splitChunklist.addEvent(t,byteContainer,len);
            }
        }catch(Exception e) {
            // Failures are printed and swallowed, so callers cannot tell the event was not stored.
            // If writeEventData throws, the aggregates and the most recent value stay unchanged.
            System.err.println("Unable to add event " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    public double getTime(long index)
    {
        try {
            byte[] b = splitChunklist.getEvent(index);
            // A missing record and a read error both come back as NaN.
            if (b == null) {
                return Double.NaN;
            }

            return TypeCoverter.byteToDouble(b, 0);
        } catch(Exception e) {
            System.err.println("Unable to get event " + index + ": " + e.getMessage());
            e.printStackTrace();
            return Double.NaN;
        }
    }

    public Object getValue(long index) {
        try {
            byte[] b = splitChunklist.getEvent(index);
            if (b == null) {
                return null;
            }

            return parseEventValue(b);

        } catch(Exception e) {
            System.err.println("Unable to get event " + index + " - " + e.getLocalizedMessage());
            e.printStackTrace();
            return null;
        }
    }

    // these methods are needed in super class
    public Double[] getTimes(long first,long last)
    {
        // Indices form the half-open range [first, last) clipped to [0, size). For example, first
        // -2 and last 5 with size 3 give indices 0 to 2, and an inverted range gives an empty
        // array.
        last = Math.min(last,size());
        first = Math.max(first,0);

        Double[] tmp = new Double[(int)Math.max(0,last-first)];
        for(int i=0; i<tmp.length; i++)
        {
            tmp[i] = getTime(first+i);
        }
        return tmp;
    }

    public Object[] getValues(long first,long last)
    {
        last = Math.min(last,size());
        first = Math.max(first,0);

        Object[] tmp = new Object[(int)Math.max(0,last-first)];
        for(int i=0; i<tmp.length; i++)
        {
            tmp[i] = getValue(first+i);
        }
        return tmp;
    }

    public Object getLastValue() {
        if(size()==0) {
            return null;
        }

        return getValue(size()-1);
    }

    public Double getLastTime() {
        if(size()==0) {
            return null;
        }

        return new Double(getTime(size()-1));
    }

    public Object getFirstValue() {
        if(size()==0) {
            return null;
        }

        return getValue(0);
    }

    public Double getFirstTime() {
        if(size()==0) {
            return null;
        }

        return new Double(getTime(0));
    }

    public void close() throws IOException
    {
        splitChunklist.close();
    }

    public void flush() throws IOException
    {
        splitChunklist.flush();
    }

    /**
     * Both bounds are clamped into [0, size] before the aggregate query runs. For example, -3 and
     * 50 with size 10 become 0 and 10.
     */
    public Object[] getSpecificAggregateValues(long firstIndex,long lastIndex,byte[] type,AggregateQueryMetadata metadata) throws IOException
    {
        //accept only legal indicies
        firstIndex = Math.min(size(),Math.max(firstIndex,0));
        lastIndex = Math.min(size(),Math.max(lastIndex,0));

        //do aggregate query
        Object[] results = splitChunklist.getAggregateValue(this,firstIndex,lastIndex,type,metadata);

        return results;
    }

    long prevStart = 0;
    double prevBlock = 0;
    int prevCount = 0;
    public Object[] getMultipleAggregateValues(double startEvent,double blockTimeMS,int blockCount,byte type) throws IOException
    {

        if(startEvent!=prevStart && blockTimeMS!=prevBlock && prevCount!=blockCount)
        {
            System.out.println("New Request: getMultipleAggregateValues ... "+startEvent+", blockMS="+blockTimeMS+", count="+blockCount);
            prevStart = (long)startEvent;
            prevBlock = blockTimeMS;
            prevCount = blockCount;
        }

        // The single type is wrapped in an array for the specific query, and only element 0 of
        // each result is kept per block.
        byte[] agg = new byte[1];
        agg[0] = type;

        // An empty list leaves all blockCount entries null, while blocks without data get NaN.
        Object[] tmp = new Object[blockCount];
        if(size()==0)
        {

        }
        else
        {
            Double startTime = getFirstTime();
            Double endTime   = getLastTime();

            if(startTime == null || endTime == null)
            	return tmp;
            
            //generate blocks
            for(int i=0; i<tmp.length; i++)
            {
                // Block i covers startEvent+i*blockTimeMS up to one block later. For example, a
                // start of 1000 with 500 ms blocks puts block 2 at 2000-2500.
                double startBlock = startEvent+i*blockTimeMS;
                double endBlock = startBlock+blockTimeMS;

                //check to see if its out of range
                if(endBlock < startTime || startBlock > endTime)
                {
                    tmp[i] = new Double(Double.NaN);
                    continue;
                }

                //get valid indicies within the block
                long startIndex = getIndex(startBlock);
                // startIndex uses the defaults and lands at or after startBlock. endIndex is
                // searched with equalOK and after false, which moves an exact hit on endBlock back
                // one index.
                long endIndex = getIndex(endBlock,false,false);

                boolean haveData = startIndex <= endIndex;
                if(startIndex==endIndex) {
                    // edge-case: when we query for values outside of the range of the block (due to missing data between blocks), the query range will be set,
                    // but it will be invalid.
                    double t = getTime(startIndex);
                    if(t<startBlock || t>endBlock) {
                        haveData = false;
                    }
                }

                //extract aggregated 
                if(haveData) {
                    
                    AggregateQueryMetadata metadata = new AggregateQueryMetadata();
                    metadata.startTime = startBlock;
                    metadata.endTime = endBlock;
                    Object[] obj = getSpecificAggregateValues(startIndex, endIndex, agg, metadata);
                    tmp[i] = obj[0];

                } else {
                    tmp[i] = new Double(Double.NaN);
                }
            }
        }
        return tmp;
    }

    public long getIndex(double t)
    {
        return getIndex(t,true,true);
    }
    
    public long getIndex(double t,boolean equalOK, boolean after)
    {
        //search within or just after
        long chunk = splitChunklist.getChunkForTimestamp(t);

        //get memory chunk paramters
        long stoIndex = 0;
        long edoIndex = 0;

        // A chunk of -1 means no stored chunk was found for t, so the search covers the in-memory
        // chunk: at most MemoryChunk.EVENT_COUNT events, never past the list size.
        if(chunk!=-1)
        {
            stoIndex = IndexHelper.getChunkStartIndex(chunk);
            // The end index is exclusive and clamped to the list size; the -1 below turns it into
            // the inclusive bound the search expects.
            edoIndex = Math.min(size(), IndexHelper.getChunkEndIndex(chunk));
        }
        else //within memory chunk
        {
            stoIndex = splitChunklist.getMemoryChunkStart();
            edoIndex = Math.min(splitChunklist.getSize(),stoIndex+MemoryChunk.EVENT_COUNT);
        }

        // do common routine
        return getIndexOrNearestAfter(t,stoIndex,edoIndex-1,equalOK, after);
    }

      /* This algorithm find EVENT index for given point in time within a Memory Chunk
         * It finds either the exact index, or the index after
         *
         * Time Complexity: log(n).  (it works by splitting the search space in half)
         */
    private long getIndexOrNearestAfter(double t,long start,long end,boolean equalOK, boolean after)
    {
        // An empty range, such as an empty memory chunk giving end = start-1, returns start.
        if(start>end) {
            return start;
        }

        if(start==end)
        {
            return start;
        }

        // brute force method
        if(end-start<=20) {
            // Ranges of up to 21 events are scanned in order. For example, times 10, 20, 30 from
            // index 0 with t 25 give 2 when after is true and 1 when it is false.
            for(long i=start; i<=end; i++) {
                double time = getTime(i);
                if(time==t) {
                    if(equalOK) {
                        return i;
                    }

                    if(after) {
                        return i;
                    }

                    return i-1;
                }
                
                if(after) {
                    if(time > t) {
                        return i;
                    }
                } else {
                    if(time > t) {
                        return Math.max(start, i-1);
                    }
                }

                // If every time is below t, after gives one past end; otherwise end itself is
                // returned.
                if(i==end) {
                    if(after) {
                        return i+1;
                    }

                    return i;
                }
            }
        }

        // divide and conquor
        long midIndex = (end-start)/2+start;

        // midIndex stays in whichever half is searched next. Since the range holds more than 21
        // events here, each step still shrinks it.
        double midTime = getTime(midIndex);

        if(t<midTime)
        {
            return getIndexOrNearestAfter(t,start,midIndex,equalOK, after);
        }
        else if(t>midTime)
        {
            return getIndexOrNearestAfter(t,midIndex,end,equalOK, after);
        }
        else
        {
            // An exact hit at the midpoint follows equalOK and after as the linear scan does.
            return (equalOK || after) ? midIndex : midIndex - 1;
        }
    }
}

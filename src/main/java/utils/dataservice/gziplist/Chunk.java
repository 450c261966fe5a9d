/*
 * Holds the state that every chunk of the list has in common: a chunk index, a record count, start
 * and end times, and the largest record length seen. The event range comes from IndexHelper
 * applied to the chunk index, and containsEvent checks an event against that range.
 */
package utils.dataservice.gziplist;

public class Chunk {
    
    public static int EVENT_COUNT = 400;
    
    protected double startTime;
    protected double endTime = -1;
    
    protected static final int NON_FIXED_HEADER_SIZE = 4;
    
    /**This is the largest record (byte) length seen so far.*/
    public int maxRecordLength = 0;
    protected long chunkIndex = 1;
    protected int recordCount = 0;
    
    public void setChunkIndex(long chunkIndex) {
        this.chunkIndex = chunkIndex;
    }
    
    public long getEndIndex() {
        return IndexHelper.getChunkEndIndex(chunkIndex);
    }
    
    public long getStartIndex() {
        return IndexHelper.getChunkStartIndex(chunkIndex);
    }
    
    /**
     * Start is inclusive and end exclusive, so an index equal to getEndIndex belongs to the next
     * chunk.
     */
    public boolean containsEvent(long eventIndex) {
        if (eventIndex >= getStartIndex() && eventIndex < getEndIndex())
            return true;
        return false;
    }
    
    /**
     * Returns the number of records held in this chunk.
     */
    public int getRecordCount() {
        return recordCount;
    }
    
    public double getEndTime() {
        return endTime;
    }
    public double getStartTime() {
        return startTime;
    }
}

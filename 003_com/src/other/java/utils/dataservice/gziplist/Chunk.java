package utils.dataservice.gziplist;

/**
 * Records are addressed by a global index. A chunk covers the range from getStartIndex() inclusive
 * to getEndIndex() exclusive, both derived from chunkIndex.
 */
public abstract class Chunk {
    /**
     * This is not final. MemoryChunk sizes its record array from it at construction, so a change
     * only affects chunks created later.
     */
    public static int EVENT_COUNT = 400;
    /**
     * Room for the 4-byte length written before each variable-size record.
     */
    protected static final int NON_FIXED_HEADER_SIZE = 4;

    /**
     * maximum event size in this chunk
     */
    public int maxRecordLength = 0;

    /**
     * index of chunk. <br>
     * The first chunk for each record will have an index of 1.<br>
     * The second chunk for each record will have an index of 2, etc.
     */
    protected long chunkIndex = 1L;
    protected int recordCount = 0;

    /**
     * Removes the records with the given indices from this chunk.
     * 
     * @param eventIndices	indices of the records to remove
     */
    public abstract void remove(long[] eventIndices);

    /**
     * Set the index of this chunk - use with caution!
     *
     * @param chunkIndex
     */
    public void setChunkIndex(long chunkIndex) {
        this.chunkIndex = chunkIndex;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Chunk) {
            final Chunk c = (Chunk) other;
            // Equality depends only on the chunk index, whatever the records or subclass.
            return c.chunkIndex == this.chunkIndex;
        }
        return false;
    }

    /**
     * @return	the end index (exclusive) of the records in this chunk
     */
    public long getEndIndex() {
        return IndexHelper.getChunkEndIndex(chunkIndex);
    }

    /**
     * @return	the index of the first record in this chunk
     */
    public long getStartIndex() {
        return IndexHelper.getChunkStartIndex(chunkIndex);
    }

    /*
     * @return	true if the record with the specified index is in this chunk
     */
    public boolean containsEvent(long eventIndex) {
        // The check uses the whole index range, however many records the chunk actually holds.
        if (eventIndex >= getStartIndex() && eventIndex < getEndIndex()) {
            return true;
        }
        return false;
    }

    /**
     *
     * @return the recordCount
     */
    public int getRecordCount() {
        return recordCount;
    }
}

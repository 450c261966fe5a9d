package utils.dataservice.gziplist;

import bcutil.BCUtil;
import bcutil.BCUtilOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import utils.encryption.gzip.FlushableGZIPOutputStream;
import utils.stream.StreamUtils;

/**
 * Records are kept as separate arrays in insertion order, up to EVENT_COUNT of them. The chunk
 * also tracks the timestamps of the first and last added records.
 */
public class MemoryChunk extends Chunk {

    private byte[][] chunkData;
    private int shortestRecordLength = Integer.MAX_VALUE;

    /**
     * Zero bytes used to pad records in blocks of 100.
     */
    private static final byte[] EMPTY = new byte[100];
    private static final boolean USE_BOUT_FOR_VARIABLE_SIZE_CHUNKS = true;

    protected double startTime;
    /**
     * Stays -1 until the first record is added.
     */
    protected double endTime = -1;

    /**
     * Creates an empty chunk with room for EVENT_COUNT records.
     */
    public MemoryChunk() {
        chunkData = new byte[EVENT_COUNT][];
        recordCount = 0;
    }

    /**
     * There is no check against recordCount. A slot past it may be null or still hold an array
     * from before a reset or remove.
     */
    public byte[] getRecord(long eventIndex) {
        return chunkData[(int) (eventIndex - getStartIndex())];
    }

    /**
     * Callers check isFull() first, because adding to a full chunk throws
     * ArrayIndexOutOfBoundsException. Only the first length bytes are copied.
     */
    public void addRecord(double timestamp, byte[] record, int length) {
        if (recordCount == 0) {
            startTime = timestamp;
        }
        endTime = timestamp;

        chunkData[recordCount] = new byte[length];
        System.arraycopy(record, 0, chunkData[recordCount], 0, length);
        recordCount++;

        if (length > maxRecordLength) {
            maxRecordLength = length;
        }
        if (length < shortestRecordLength) {
            shortestRecordLength = length;
        }
    }

    /**
     * Sets a record inside of this chunk.
     * @param index the index of the record to set
     * @param record data in the record
     * @param length length of the record data
     */
    public void setRecord(int index, byte[] record, int length) {
        // Allocate a new array if there is none or the existing one differs in length
        if (chunkData[index] == null || chunkData[index].length != length) {
            chunkData[index] = new byte[length];
        }
        System.arraycopy(record, 0, chunkData[index], 0, length);

        // Update max/min size as appropriate
        if (length > maxRecordLength) {
            maxRecordLength = length;
        }
        if (length < shortestRecordLength) {
            shortestRecordLength = length;
        }
    }

    /**
     * The caller's array is sorted in place. Indices must be distinct and inside this chunk.
     */
    public void remove(long[] eventIndices) {
        Arrays.sort(eventIndices);

        int[] relativeIndices = new int[eventIndices.length];

        for (int i = 0; i < eventIndices.length; i++) {
            long eventIndex = eventIndices[i];
            relativeIndices[i] = (int) (eventIndex - getStartIndex());
        }


        removeElementsFromChunkData(relativeIndices);

        recordCount -= relativeIndices.length;
    }

    /**
     * Shifts references down over the removed slots. The trailing slots keep their old references.
     * For example, removing {1, 2} from five slots copies slots 3 and 4 into 1 and 2.
     */
    private void removeElementsFromChunkData(final int[] sortedOffsets) {
        int offsetIndex = 0;
        long offsetToWriteTo = -1;

        // Make sure we don't access any values past chunkData.length
        while (offsetIndex < sortedOffsets.length) {
            long offsetToRemove = sortedOffsets[offsetIndex++];
            if (offsetToWriteTo == -1) {
                offsetToWriteTo = offsetToRemove;
            }

            // Start of valid data is the end of the current element being removed (i.e. end1).
            long startOfValidData = offsetToRemove + 1;

            // Find the start of the next element being removed. This might be
            // the start of the valid data and does not end until the loop below
            // terminates.
            while (offsetIndex < sortedOffsets.length && startOfValidData == sortedOffsets[offsetIndex]) {
                // We've matched the start of valid data with the start of the
                // next element, so iterate again.
                offsetIndex++;
                startOfValidData += 1;
            }

            // The end of valid data is one byte position before the next
            // element was removed. If we're at the end of the array, use the
            // length of the array to insure alignment.
            long nextOffsetToRemove;
            if (offsetIndex == sortedOffsets.length) {
                nextOffsetToRemove = chunkData.length;
            } else {
                nextOffsetToRemove = sortedOffsets[offsetIndex];
            }
            long endOfValidData = nextOffsetToRemove;

            // Number of bytes to be copied is the distance between the beginning
            // of valid data and the end of it.
            if (endOfValidData - startOfValidData > 0) {
                System.arraycopy(chunkData, (int) startOfValidData, chunkData, (int) offsetToWriteTo, (int) (endOfValidData - startOfValidData));
                offsetToWriteTo += endOfValidData - startOfValidData;
            }
        }
    }


    public boolean isFull() {
        // Compares against EVENT_COUNT as it is now, not as it was when this chunk was created.
        return EVENT_COUNT == recordCount;
    }

    public boolean isEmpty() {
        return 0 == recordCount;
    }

    /**
     * Writes the record count, record length and fixed size flag, followed by
     * the gzip compressed records of this chunk.
     *
     * @param outStream stream to which to write data
     */
    public void toStream(OutputStream outStream, BCUtil encryptUtil) throws IOException {
        StreamUtils.writeInt(outStream, recordCount);

        // Min and max are not lowered by remove(), so removed records still count toward this
        // test.
        boolean fixedSize = maxRecordLength == shortestRecordLength;

        // Variable size records need room for their length prefix
        if (!fixedSize) {
            // Example: with a longest record of 32 bytes the slot is 36 bytes, matching the
            // prefix, record and padding written below.
            StreamUtils.writeInt(outStream, maxRecordLength + NON_FIXED_HEADER_SIZE);
        } else {
            StreamUtils.writeInt(outStream, maxRecordLength);
        }

        if (fixedSize) {
            StreamUtils.writeBoolean(outStream, true);
        } else {
            StreamUtils.writeBoolean(outStream, false);
        }

        if (fixedSize) {
            final FlushableGZIPOutputStream outputStream;
            if (encryptUtil == null) {
                outputStream = new FlushableGZIPOutputStream(outStream);
            } else {
                outputStream = new FlushableGZIPOutputStream(new BCUtilOutputStream(outStream, encryptUtil));
            }

            for (int i = 0; i < recordCount; i++) {
                outputStream.write(chunkData[i]);
            }
            // finish() ends the gzip stream without closing outStream.
            outputStream.finish();
            outputStream.flush();
        } else {
            final FlushableGZIPOutputStream osign;
            if (encryptUtil == null) {
                osign = new FlushableGZIPOutputStream(outStream);
            } else {
                osign = new FlushableGZIPOutputStream(new BCUtilOutputStream(outStream, encryptUtil));
            }

            final OutputStream bout;

            if (USE_BOUT_FOR_VARIABLE_SIZE_CHUNKS) {
                bout = new BufferedOutputStream(osign);
            } else {
                bout = osign;
            }
            for (int i = 0; i < recordCount; i++) {
                // The padding makes every slot the same size. For example, a 20-byte record with a
                // maximum of 32 gets 12 padding bytes.
                int mLength = maxRecordLength - chunkData[i].length;

                StreamUtils.writeBytes(bout, chunkData[i]);
                int addedBytes = 0;

                while (addedBytes < mLength) {
                    // Padding is written in whole 100-byte blocks while more than 100 bytes
                    // remain, then byte by byte. For example, 250 bytes become 2 blocks plus 50
                    // single bytes.
                    if (mLength - addedBytes > EMPTY.length) {
                        bout.write(EMPTY);
                        addedBytes += EMPTY.length;
                    } else {
                        bout.write(0);
                        addedBytes++;
                    }
                }
            }

            // The buffer must be flushed into the gzip stream before finish(), or its tail would
            // be missing from the output.
            bout.flush();
            osign.finish();
            osign.flush();
        }
    }

    /**
     * The stored arrays and endTime are kept. startTime is reset by the next addRecord().
     */
    public void resetMemoryChunk() {
        recordCount = 0;
        maxRecordLength = 0;
        shortestRecordLength = Integer.MAX_VALUE;
    }

    /**
     * Records are added with timestamp 0, so the start and end times become 0. The disk chunk must
     * hold no more than EVENT_COUNT records.
     */
    public void loadFrom(DiskChunk chunk, long chunkIndex) {
        resetMemoryChunk();

        // Set the chunk index so we know which records we're dealing with
        setChunkIndex(chunkIndex);
        long startIndex = chunk.getStartIndex();
        long recCount = chunk.getRecordCount();
        for (long i = startIndex; i < startIndex + recCount; i++) {
            byte[] event = chunk.getEvent(i);
            addRecord(0, event, event.length);
        }
    }

    /**
     * Only filled slots count here, unlike Chunk, which covers the whole index range.
     */
    public boolean containsEvent(long eventIndex) {
        final long startIndex = getStartIndex();
        if (eventIndex >= startIndex && eventIndex < startIndex + recordCount) {
            return true;
        }
        return false;
    }

    /**
     * @return the endTime
     */
    public double getEndTime() {
        return endTime;
    }

    /**
     * @return the startTime
     */
    public double getStartTime() {
        return startTime;
    }
}

package utils.dataservice.gziplist;

import bcutil.BCUtil;
import bcutil.BCUtilInputStream;
import bcutil.BCUtilOutputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import utils.stream.StreamUtils;

/**
 * A chunk read back from disk. All records sit in one flat payload, with each slot maxRecordLength
 * bytes long.
 */
public class DiskChunk extends Chunk {

    public byte[] payload;
    private boolean fixedSize = false;
    /**
     * This field hides Chunk.recordCount. getRecordCount() is overridden to return this one.
     */
    public int recordCount = 0;

    public static class CorruptChunkException extends IOException {
    }

    /**
     * Reads the layout written by toStream(): int record count, int record length, boolean
     * fixed-size flag, then the gzip payload, optionally inside BCUtil.
     */
    public static DiskChunk fromStream(InputStream inStream, long chunkIndex, BCUtil encryptUtil) throws IOException {
        DiskChunk chunk = new DiskChunk();
        chunk.recordCount = StreamUtils.readInt(inStream);
        chunk.maxRecordLength = StreamUtils.readInt(inStream);
        // Check to make sure we took the values read above as if they are what 
        // we think they are. 
        if (chunk.recordCount < 0
                || chunk.maxRecordLength < 0
                || chunk.recordCount > 100000) {
            // A negative count or length, or more than 100000 records, means these bytes are not a
            // valid chunk header.
            throw new CorruptChunkException();
        }

        chunk.fixedSize = StreamUtils.readBoolean(inStream);
        // The payload size is count times slot length. For example, 400 records of 36 bytes need
        // 14400 bytes.
        chunk.payload = new byte[chunk.recordCount * chunk.maxRecordLength];
        chunk.setChunkIndex(chunkIndex);

        InputStream in;
        if (encryptUtil == null) {
            in = new GZIPInputStream(inStream);
        } else {
            in = new GZIPInputStream(new BCUtilInputStream(inStream, encryptUtil));
        }

        int bytesDone = 0;
        int lastBytesRead = 0;
        // Reading stops when the payload is full. A stream that ends first is a corrupt chunk.
        while (bytesDone < chunk.payload.length && lastBytesRead != -1) {
            lastBytesRead = in.read(chunk.payload, bytesDone, chunk.payload.length - bytesDone);
            if (lastBytesRead == -1) {
                throw new CorruptChunkException();
            }
            bytesDone += lastBytesRead;
        }



        return chunk;
    }

    /**
     * Writes the same layout that fromStream() reads. The outStream is not closed.
     */
    public void toStream(OutputStream outStream, BCUtil encryptUtil) throws IOException {
        StreamUtils.writeInt(outStream, recordCount);
        StreamUtils.writeInt(outStream, maxRecordLength);
        StreamUtils.writeBoolean(outStream, fixedSize);

        OutputStream outputStream;
        GZIPOutputStream gzipStream;
        if (encryptUtil == null) {
            gzipStream = new GZIPOutputStream(outStream);
        } else {
            gzipStream = new GZIPOutputStream(new BCUtilOutputStream(outStream, encryptUtil));
        }
        outputStream = new BufferedOutputStream(gzipStream);

        try {
            outputStream.write(payload);
            outputStream.flush();
            gzipStream.finish();
        } finally {
            outputStream.flush();
        }
    }

    @Override
    public int getRecordCount() {
        return recordCount;
    }

    /**
     * A slot's offset is (eventIndex - start) * maxRecordLength. For example, start 401, index 403
     * and length 36 give offset 72. Variable-size slots are decoded by StreamUtils.readNBytes from
     * a stream limited to that one slot. Any exception returns null.
     */
    public byte[] getEvent(long eventIndex) {
        int eventStartPosition = (int) ((eventIndex - getStartIndex()) * maxRecordLength);

        if (!fixedSize) {
            try {
                ByteArrayInputStream inStream = new ByteArrayInputStream(payload, eventStartPosition, maxRecordLength);
                byte[] source = StreamUtils.readNBytes(inStream, maxRecordLength * 2);
                inStream.close();
                return source;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            byte[] result = new byte[maxRecordLength];
            System.arraycopy(payload, eventStartPosition, result, 0, maxRecordLength);
            return result;
        }
    }

    public long getSize() {
        // This is the uncompressed payload size in bytes.
        return payload.length;
    }

    /**
     * The caller's array is sorted in place. Indices must be distinct and inside this chunk, and
     * each entry lowers recordCount by one.
     */
    public void remove(long[] eventIndices) {
        Arrays.sort(eventIndices);

        int[] relativeIndices = new int[eventIndices.length];

        for (int i = 0; i < eventIndices.length; i++) {
            long eventIndex = eventIndices[i];
            int eventStartPosition = (int) ((eventIndex - getStartIndex()) * maxRecordLength);
            relativeIndices[i] = eventStartPosition;
        }


        removeDataFromByteArrayFast(relativeIndices, maxRecordLength, payload);

        recordCount -= relativeIndices.length;
    }


    /**
     * Shifts the surviving slots down over the removed ones and zeroes the freed tail, while the
     * array length stays the same. For example, with 4-byte slots in 16 bytes and offsets {4, 8},
     * bytes 12 to 15 move to 4, and bytes 8 to 15 are zeroed.
     */
    private static void removeDataFromByteArrayFast(final int[] sortedOffsets, final int lengthOfEachElement, final byte[] data) {
        int offsetIndex = 0;
        long offsetToWriteTo = -1;

        // Make sure we don't access any values past data.length
        while (offsetIndex < sortedOffsets.length) {
            long offsetToRemove = sortedOffsets[offsetIndex++];
            if (offsetToWriteTo == -1) {
                offsetToWriteTo = offsetToRemove;
            }

            // Start of valid data is the end of the current element being removed (i.e. end1).
            long startOfValidData = offsetToRemove + lengthOfEachElement;

            // Find the start of the next element being removed. This might be
            // the start of the valid data and does not end until the loop below
            // terminates.
            while (offsetIndex < sortedOffsets.length && startOfValidData == sortedOffsets[offsetIndex]) {
                // We've matched the start of valid data with the start of the
                // next element, so iterate again.
                offsetIndex++;
                startOfValidData += lengthOfEachElement;
            }

            // The end of valid data is one byte position before the next
            // element was removed. If we're at the end of the array, use the
            // length of the array to insure alignment.
            long nextOffsetToRemove;
            if (offsetIndex == sortedOffsets.length) {
                nextOffsetToRemove = data.length;
            } else {
                nextOffsetToRemove = sortedOffsets[offsetIndex];
            }
            long endOfValidData = nextOffsetToRemove;

            // Number of bytes to be copied is the distance between the beginning
            // of valid data and the end of it.
            if (endOfValidData - startOfValidData > 0) {
                System.arraycopy(data, (int) startOfValidData, data, (int) offsetToWriteTo, (int) (endOfValidData - startOfValidData));
                offsetToWriteTo += endOfValidData - startOfValidData;
            }
        }

        // Fill out the rest of the data with null bytes
        if (offsetToWriteTo < data.length) {
            Arrays.fill(data, (int) offsetToWriteTo, data.length, (byte) 0);
        }
    }
}

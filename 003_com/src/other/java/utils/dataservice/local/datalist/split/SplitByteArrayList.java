package utils.dataservice.local.datalist.split;

import java.io.File;
import java.io.IOException;

import utils.dataservice.gziplist.ChunkHeader;
import utils.dataservice.gziplist.ChunkList;
import utils.dataservice.gziplist.policies.CachePolicy;

/**
 * Stores arrays of bytes as data events with timestamps.
 * 
 */
public class SplitByteArrayList extends SplitTimedList
{

    /**
     * Creates a new byte array list.
     * 
     * @param file the byte array list file.
     * @param maxChunkSize the maximum chunk size in bytes.
     * @param encryptionKeys the encryption keys.
     * @param cache the cache policy object.
     */
    public SplitByteArrayList(File file, long maxChunkSize, ChunkList.EncryptionKeyRepository encryptionKeys, CachePolicy cache) throws IOException
    {
        // Byte arrays are stored with no list aggregator types (null).
        super(file, null, maxChunkSize, encryptionKeys, cache);
    }

    /**
     * Creates a new byte array list.
     * 
     * @param file the byte array list file.
     * @param header the chunk list header.
     * @param maxChunkSize the maximum chunk size in bytes.
     * @param encryptionKeys the encryption keys.
     * @param cache the cache policy object.
     */
    public SplitByteArrayList(File file, ChunkHeader header, long maxChunkSize, ChunkList.EncryptionKeyRepository encryptionKeys, CachePolicy cache) throws IOException
    {
        super(file, null, header, maxChunkSize, encryptionKeys, cache);
    }

    @Override
    public Class getDataClass()
    {
        return byte[].class;
    }

    /**
     * Initialize bytes container.
     */
    public void initializeByteContainer()
    {
        // Room for the 8-byte timestamp; grown as needed for the data
        byteContainer = new byte[8];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int writeEventData(Object object) throws Exception
    {
        // The event object must be a byte[]; any other type throws ClassCastException, which add
        // catches and prints.
        byte[] bytes = (byte[]) object;

        // Write the data to the end of the timestamp
        super.growByteContainer(8 + bytes.length);
        // Bytes 0..7 already hold the timestamp written by add, so the payload starts at offset 8.
        // A 5-byte payload gives a container of at least 13 bytes and a return value of 13.
        System.arraycopy(bytes, 0, byteContainer, 8, bytes.length);
        return bytes.length + 8;
    }

    @Override
    public Object parseEventValue(byte[] bytes) throws Exception
    {
        // This undoes writeEventData by dropping the 8-byte timestamp prefix, so a 13-byte event
        // yields 5 bytes. An event shorter than 8 bytes throws NegativeArraySizeException.
        int newLength = bytes.length - 8;
        byte b[] = new byte[newLength];

        System.arraycopy(bytes, 8, b, 0, newLength);

        return b;
    }

    /**
     * Gets the byte array event at the specified index.
     * 
     * @param index the event's index.
     * @return the byte array data event or null if unable to parse it.
     */
    public byte[] getBytes(long index)
    {
        // Null when the event is missing or cannot be parsed, because getValue returns null on
        // both.
        return (byte[]) getValue(index);
    }

    /**
     * Adds a byte array event to the list.
     * 
     * @param timestamp the event's timestamp.
     * @param data the byte array data.
     */
    public void addBytes(double timestamp, byte[] data)
    {
        add(timestamp, (Object) data);
    }

    /**
     * Sets the maximum read cache size. Currently has no effect.
     * 
     * @param size the maximum read cache size in bytes.
     */
    public void setReadCacheMaximumSizeBytes(long size)
    {
        long readCacheMaxSize = size;
    }
}

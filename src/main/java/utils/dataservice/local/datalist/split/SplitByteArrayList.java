/*
 * Stores raw byte arrays as timestamped events. Each record is the 8-byte time written by the
 * parent's add, followed by the payload, and reading strips those 8 bytes off again.
 */
package utils.dataservice.local.datalist.split;

import java.io.File;
import java.io.IOException;

import utils.dataservice.gziplist.ChunkHeader;

public class SplitByteArrayList extends SplitTimedList {

    public SplitByteArrayList(File file,long recordLimit) throws IOException {
        super(file,null,recordLimit);
    }

    public SplitByteArrayList(File file, ChunkHeader header,long recordLimit) throws IOException {
        super(file,null,header,recordLimit);
    }

    @Override
    public Class getDataClass() {
         return byte[].class;
    }

    public void initializeByteContainer() {
        byteContainer = new byte[8];
    }

    @Override
    public int writeEventData(Object obj) throws Exception {
        byte[] data = (byte[])obj;
        // The container needs room for the time prefix plus the payload. For example, a 5-byte
        // payload needs 13 bytes, and 13 is returned as the record length.
        super.growByteContainer(8+data.length);
        System.arraycopy(data,0,byteContainer,8,data.length);
        return data.length+8;
    }

    @Override
    public Object parseEventValue(byte[] array) throws Exception {
        // A record shorter than 8 bytes gives a negative length, so the allocation throws.
        int len = array.length - 8;
        byte[] ss = new byte[len];
        System.arraycopy(array, 8, ss, 0, len);
        return ss;
    }

    public byte[] getBytes(long index) { return (byte[])getValue(index); }

    public void addBytes(double generation, byte[] data) { add(generation, data); }
    
    public void setReadCacheMaximumSizeBytes(long readCacheMaxSize) {
        readCacheMaxSize = readCacheMaxSize;
    }
}

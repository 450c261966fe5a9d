package utils.dataservice.gziplist;

import bcutil.BCUtil;
import bcutil.BCUtilInputStream;
import bcutil.BCUtilOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The header of an encrypted chunk. It can be set to be null, or to be a set
 * length.
 */
public class ChunkHeader {

    /**
     * The stream layout is a 4-byte size followed by the header bytes, optionally passed through
     * the BCUtil streams.
     */
    private int headerSizeBytes;
    private byte[] headerData;


    public ChunkHeader() {
        this.headerSizeBytes = 0;
    }

    public ChunkHeader(int headerSizeBytes) {
        this.headerSizeBytes = headerSizeBytes;
    }

    public ChunkHeader(byte[] data) {
        // The data is copied into an array of data.length bytes, so later changes to the caller's
        // array do not affect the header.
        this(data.length);
        setHeaderData(data);
    }

    /**
     * Write the header of the chunk
     * @param out
     * @throws IOException 
     */
    public void writeHeader(OutputStream out, BCUtil encryptUtil) throws IOException {
        final DataOutputStream dout;
        
        if (encryptUtil != null) {
            dout = new DataOutputStream( new BCUtilOutputStream(out, encryptUtil) );
        } else {
            dout = new DataOutputStream(out);
        }
        
        // We write the headersize as an int
        dout.writeInt(headerSizeBytes);
        // When no data has been set, the size int is followed by zero-filled bytes.
        if (headerData != null) {
            dout.write(headerData);
        } else {
            dout.write(new byte[headerSizeBytes]);
        }
        // The flush pushes bytes through any BCUtil wrapper into out. The out stream itself is
        // left open.
        dout.flush();
    }

    /**
     * Read the header of an chunk
     * @param in
     * @throws IOException 
     */
    public void readHeader(InputStream in, BCUtil encryptUtil) throws IOException {
        final DataInputStream din;
        
        if (encryptUtil == null) {
            din = new DataInputStream(in);
        } else {
            din = new DataInputStream( new BCUtilInputStream(in, encryptUtil) );
        }
        headerSizeBytes = din.readInt();
        try {
            // An existing array of matching length is reused. A negative size throws
            // NegativeArraySizeException. An OutOfMemoryError is logged with the size and
            // rethrown.
            if (headerData == null || headerData.length != headerSizeBytes) {
                headerData = new byte[headerSizeBytes];
            }
        } catch (OutOfMemoryError err) {
            System.out.println("[ChunkHeader] Attempted to allocated " + headerSizeBytes);
            throw err;
        }
        din.readFully(headerData);
    }

    /**
     * Sets the header data that should be written to disk.
     *
     * @param header The header data
     */
    public void setHeaderData(byte[] header) {
        // The array always has headerSizeBytes bytes. Longer input is truncated, and shorter input
        // leaves the trailing bytes as they were. For example, with a size of 8 and a 5-byte
        // header, bytes 5 to 7 are untouched. Null input only ensures that the array exists.
        if (headerData == null || headerData.length != headerSizeBytes) {
            headerData = new byte[headerSizeBytes];
        }
        if (header != null) {
            System.arraycopy(header, 0, headerData, 0, Math.min(header.length, headerSizeBytes));
        }
    }

    /**
     * Returns the header that was read from disk.
     *
     * @return header data
     */
    public byte[] getHeaderData() {
        // The internal array is returned, so changes to it alter what writeHeader() writes.
        return headerData;
    }
}

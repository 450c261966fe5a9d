/*
 * Reads and writes a length-prefixed block of header bytes: a four-byte big-endian size, then that
 * many bytes. writeHeader writes zeros when no data has been set. readHeader replaces the size and
 * allocates a new buffer only when the length changes. getTotalChunkHeaderSize then tells a caller
 * where the data after the header starts.
 */
package utils.dataservice.gziplist;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ChunkHeader{

    private int headerSizeBytes;
    private byte[] headerData;

    public ChunkHeader() {
        headerSizeBytes = 0;
    }

    public ChunkHeader(int headerSizeBytes) {
        this.headerSizeBytes = headerSizeBytes;
    }

    public ChunkHeader(byte[] data) {
        this(data.length);
        setHeaderData(data);
    }

    public void writeHeader(OutputStream out) throws IOException {
        DataOutputStream dout = new DataOutputStream(out);

        // write the size
        dout.writeInt(headerSizeBytes);

        if(headerData != null) {
            dout.write(headerData);
        }
        else {
            // The zeros keep the stream in step with the declared size, so a later readHeader
            // still finds exactly headerSizeBytes bytes.
            dout.write(new byte[headerSizeBytes]);
        }

        dout.flush();
    }

    public int getTotalChunkHeaderSize() {
        return 4 + headerSizeBytes;
    }

    public void readHeader(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        headerSizeBytes = din.readInt();

        try {
            if(headerData == null || headerData.length != headerSizeBytes) {
                headerData = new byte[headerSizeBytes];
            }
		}
		catch (OutOfMemoryError error) {
			System.out.println("[ChunkHeader] Attempted to allocated " + headerSizeBytes);
 			throw error;
		}

        din.readFully(headerData);
    }

    public void setHeaderData(byte[] header) {
		
		// If the header is a null object, or the header size differs, reset the header data to a new blank byte array
		if(headerData == null || headerData.length != headerSizeBytes) {
			headerData = new byte[headerSizeBytes];
		}

        if(header != null) {
		  // Copies at most headerSizeBytes bytes, so a longer array is cut off. A shorter one
		  // leaves the rest of the buffer as it was, which is zeros for a new buffer.
		  System.arraycopy( header, 0, headerData, 0, Math.min( header.length, headerSizeBytes ) );
        }
    }

    public byte[] getHeaderData() {
        return headerData;
    }
}

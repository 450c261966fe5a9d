/*
 * Decodes a chunked stream and serves the decoded bytes through the InputStream read methods. Each
 * chunk passes through bcu.unwrapHighPerformance into plain, which becomes the current chunk. cptr
 * and clen track the read position in that chunk, and a new chunk is fetched only when the current
 * one is used up.
 */
package bcutil;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import utils.stream.OpenByteArrayOutputStream;

public class BCUtilInputStream extends InputStream {

    private byte[] markerBuffer = null;
    private byte[] marker;
    private long minBytesBetweenMarker;
    private long bytesReadSinceLastMarker;

    private final DataInputStream in;
    private final BCUtil bcu;

    private int cptr = 0;
    private int clen = 0;
    private byte[] chunk = new byte[0];

    public BCUtilInputStream(InputStream in, BCUtil bcu) {
        this.in = new DataInputStream(in);
        this.bcu = bcu;
    }

    @Override
    public int read() throws IOException {
        if (this.readNextChunk() == -1) {
            return -1;
        }
        // The mask returns 0 to 255, so a byte value cannot be confused with -1 at end of stream.
        return 0xff & chunk[cptr++];
    }

    @Override
    public int read(byte b[]) throws IOException {
        return this.read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (this.readNextChunk() == -1) {
            return -1;
        }
        int rem_clen = clen - cptr;
        int minlen = Math.min(len, rem_clen);
        System.arraycopy(chunk, cptr, b, off, minlen);
        cptr += minlen;
        return minlen;
    }

    private final OpenByteArrayOutputStream interim = new OpenByteArrayOutputStream();
    /**
     * Scratch space reused by every unwrap call.
     */
    private final byte[] buffer = new byte[200000];
    private final OpenByteArrayOutputStream plain = new OpenByteArrayOutputStream();

    /**
     * Returns 0 while the current chunk still has bytes, the new chunk's size after a refill, or
     * -1 at end. Chunks that decode to nothing are skipped, and an EOFException also counts as
     * end.
     */
    public int readNextChunk() throws IOException {
        if (cptr < clen) {
            return 0;
        }
        try {
            int n = readChunk();
            if (n == -1) {
                return -1;
            }
            while (true) {
                if (plain.size() != 0) {
                    chunk = plain.getByteArray();
                    cptr = 0;
                    clen = plain.size();
                    return plain.size();
                }

                n = readChunk();
                if (n != -1) {
                    continue;
                }
                return -1;
            }
        } catch (EOFException e) {
            return -1;
        }
    }

    private int readChunk() throws IOException {
        // Both buffers are cleared so each chunk decodes from empty.
        interim.reset();
        plain.reset();

        if (marker != null && bytesReadSinceLastMarker > minBytesBetweenMarker) {
            this.in.read(markerBuffer);
            bytesReadSinceLastMarker = 0;
        }

        int read = bcu.unwrapHighPerformance(in, interim, buffer, plain);
        if (marker != null && read > -1) {
            bytesReadSinceLastMarker += read;
        }
        return read;
    }

    @Override
    public final void close() throws IOException {
        this.in.close();
    }
}

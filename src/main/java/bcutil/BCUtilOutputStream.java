/*
 * Collects written bytes in bout and passes them to bcu.wrap as one chunk once more than 40960
 * bytes are pending, or on flush or close. A single large write is not split, so a 100000-byte
 * write becomes one chunk.
 */
package bcutil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import utils.stream.OpenByteArrayOutputStream;

public class BCUtilOutputStream extends OutputStream {

    private long minBytesBetweenMarker = 0;
    private byte[] marker = null;

    private final BCUtil bcu;
    private final DataOutputStream out;
    private long dataWrittenSinceLastMarker = 0;

    public BCUtilOutputStream(OutputStream out, BCUtil bcu) {
        this.out = new DataOutputStream(out);
        this.bcu = bcu;
    }

    private final OpenByteArrayOutputStream bout = new OpenByteArrayOutputStream();

    @Override
    public final void close() throws IOException {
        // Flushing first wraps any pending bytes before the underlying stream closes.
        this.flush();
        this.out.close();
    }

    @Override
    public final void flush() throws IOException {
        if (bout.size() > 0) {
            writeChunk();
        }
        out.flush();
    }

    @Override
    public final void write(byte b[]) throws IOException {
        bout.write(b);
        // The threshold is checked after appending. For example, 40000 pending bytes plus a
        // 1000-byte write gives one 41000-byte chunk.
        if (bout.size() > 40960) {
            writeChunk();
        }
    }

    @Override
    public final void write(byte b[], int off, int len) throws IOException {
        bout.write(b, off, len);
        if (bout.size() > 40960) {
            writeChunk();
        }
    }

    @Override
    public final void write(int b) throws IOException {
        bout.write(b);
        if (bout.size() > 40960) {
            writeChunk();
        }
    }

    private void writeChunk() throws IOException {
        if (marker != null) {
            // The counter holds unwrapped bytes, so a marker goes before a chunk once more than
            // minBytesBetweenMarker bytes have gone out since the last one.
            if (dataWrittenSinceLastMarker > minBytesBetweenMarker) {
                out.write(marker);
                dataWrittenSinceLastMarker = 0;
            }

            dataWrittenSinceLastMarker += bout.size();
        }

        bcu.wrap(bout.getByteArray(), bout.size(), out);
        bout.reset();
    }

}

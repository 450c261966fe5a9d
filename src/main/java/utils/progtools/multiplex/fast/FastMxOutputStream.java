/*
 * Multiplexes many logical byte streams, each keyed by a short channel number, onto one buffered
 * output stream. Each channel buffers its own writes and emits them as frames: a marker byte 1,
 * the channel number and the payload, or a marker byte 9 followed by one GZIP block holding the
 * channel number and payload. Every frame is written while holding the shared lock, so frames from
 * different channels never interleave. Small writes gather until a channel holds more than 10240
 * bytes or is flushed, while larger writes are framed at once after the pending buffer is drained.
 */
package utils.progtools.multiplex.fast;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import utils.stream.OpenByteArrayOutputStream;

import utils.stream.StreamUtils;

/**
 * Multiplex
 */
public class FastMxOutputStream implements utils.multiplex.MultiplexingOutput {
    private final Object lock = new Object();
    final OutputStream outstream;
    final HashMap<Integer, MultiplexingOutput> streams = new HashMap<Integer, MultiplexingOutput>();
    final HashMap<Integer, Object> locks = new HashMap<Integer, Object>();
    IOException ioexception;
    boolean compressPackets = false;
    double uncompressedB = 0;
    double compressedB = 0;

    public int getCompressionPercent() {
        // Compressed size as a percentage of uncompressed, e.g. 500 of 2000 bytes gives 25; before
        // any frame, 100/0 is Infinity, times 0 is NaN, which casts to 0.
        return (int)((100d/uncompressedB)*compressedB);
    }

    /**
     * Applies to frames emitted after the call, including bytes already buffered but not yet
     * emitted.
     */
    public void compressPackets(boolean b) {
        compressPackets=b;
    }

    private void checkIoException(String err) throws IOException {
        if (ioexception != null) {
            // The stored exception becomes the cause, so each later call reports the original
            // failure.
            IOException tmp = new IOException(err, ioexception);
            throw tmp;
        }
    }

    public FastMxOutputStream(OutputStream out) {
        // Frames reach out only when this buffer fills or a channel flushes.
        this.outstream = new BufferedOutputStream(out);
    }

    public FastMxOutputStream(OutputStream out, String name) {
        this.outstream = new BufferedOutputStream(out);
    }


    @Override
    public OutputStream getOutputStream(short n) {
        // The same channel number always returns the same instance, so each channel has exactly
        // one buffer.
        synchronized (streams) {
            Integer N = (int) n;
            MultiplexingOutput out = streams.get(N);
            if (out == null) {
                out = new MultiplexingOutput(n);
                streams.put(N, out);
            }
            return out;
        }
    }

    class MultiplexingOutput extends FilterOutputStream {
        final short n;
        Object boutlock = new Object();
        /**
         * Reused for every compressed frame and reset before each one.
         */
        final OpenByteArrayOutputStream zipper= new OpenByteArrayOutputStream();
        final OpenByteArrayOutputStream bout = new OpenByteArrayOutputStream();
        public MultiplexingOutput(short n) {
            super(outstream);
            this.n = n;
        }

        private void writeChunk() throws IOException {
            // Shared with every channel so a frame's marker, header and payload go out together.
            synchronized (lock) {
                if(bout.size() > 0) {
                    if(compressPackets) {
                        outstream.write(9);
                        zipper.reset();
                        GZIPOutputStream dout = new GZIPOutputStream(zipper);
                        StreamUtils.writeShort(dout, n);
                        StreamUtils.writeBytes(dout, bout.getByteArray(), 0, bout.size());
                        dout.finish();
                        StreamUtils.writeBytes(outstream, zipper.getByteArray(), 0, zipper.size());
                    } else {
                        outstream.write(1);
                        StreamUtils.writeShort(outstream, n);
                        StreamUtils.writeBytes(outstream, bout.getByteArray(), 0, bout.size());
                    }
                    // Counters add the payload size and the size actually emitted, which for
                    // compressed frames includes the compressed channel number.
                    uncompressedB = uncompressedB + bout.size();
                    compressedB = compressedB + (compressPackets ? zipper.size() : bout.size());
                    bout.reset();
                }
            }
        }

        @Override
        public void flush() throws IOException {
            // Emits this channel's pending bytes first, then flushes the shared buffer, which
            // pushes out buffered frames of every channel.
            FastMxOutputStream.this.checkIoException("Error flushing output stream");
            writeChunk();
            FastMxOutputStream.this.outstream.flush();
        }

        @Override
        public void write(byte b[]) throws IOException {
            write(b, 0, b.length);
        }

        @Override
        public void write(byte b[], int off, int len) throws IOException {
            FastMxOutputStream.this.checkIoException("Error writing to output stream");
            // Bytes already buffered are emitted first so the stream keeps its order; the monitor
            // is reentrant, so writeChunk can take the lock again.
            if(len>10240) {
                synchronized (lock) {
                    if(bout.size() > 0) {
                        writeChunk();
                    }

                    if(compressPackets) {
                        outstream.write(9);
                        zipper.reset();
                        GZIPOutputStream dout = new GZIPOutputStream(zipper);
                        StreamUtils.writeShort(dout, n);
                        StreamUtils.writeBytes(dout, b, off, len);
                        dout.finish();
                        StreamUtils.writeBytes(outstream, zipper.getByteArray(), 0, zipper.size());
                        uncompressedB = uncompressedB + len;
                        compressedB = compressedB + zipper.size();
                    } else {
                        outstream.write(1);
                        StreamUtils.writeShort(outstream, n);
                        StreamUtils.writeBytes(outstream, b, off, len);
                        uncompressedB = uncompressedB + len;
                        compressedB = compressedB + len;
                    }
                }
            } else {
                // The threshold is checked after appending, so a frame can exceed 10240 bytes:
                // 10000 buffered plus a 500-byte write gives one 10500-byte frame.
                bout.write(b, off, len);
                if(bout.size() > 10240) {
                    writeChunk();
                }
            }
        }

        @Override
        public void write(int b) throws IOException {
            FastMxOutputStream.this.checkIoException("Error writing to output stream");
            // Same threshold as the array write, so single bytes are emitted once the buffer
            // passes 10240.
            bout.write(b);
            if(bout.size() > 10240) {
                writeChunk();
            }
        }
    }
}

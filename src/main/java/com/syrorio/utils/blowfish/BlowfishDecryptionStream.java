/*
 * Decrypts a stream of length-prefixed frames, such as those written by BlowfishEncryptionStream.
 * Each frame is a 4-byte big-endian size followed by that many bytes, which are decrypted as one
 * unit with bf.decryptSecure and served from buffer. readBuffer keeps a partial frame in sizpos,
 * sizb, datapos and datab across calls. When the wrapped stream returns 0 bytes, reads return with
 * no data and resume the frame later. Mark and reset are not supported.
 */
package com.syrorio.utils.blowfish;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class BlowfishDecryptionStream extends FilterInputStream {

    private Blowfish bf;
    private InputStream in;
    private boolean stream_closed = false;

    private int END_OF_STREAM = -1;
    private int MAX_BLOCK_SIZE = 4096;
    private byte[] buffer = new byte[MAX_BLOCK_SIZE];
    /**
     * Decrypted data is kept right-aligned in buffer, so pointer at buffer.length means empty, and
     * available() is exactly the undelivered byte count.
     */
    private int pointer = buffer.length;

    public BlowfishDecryptionStream(InputStream in, byte[] key) {
        super(in);
        this.in = in;
        bf = new Blowfish();
        bf.init(key);
    }

    public BlowfishDecryptionStream(InputStream in, String key) {
        super(in);
        this.in = in;
        bf = new Blowfish();
        bf.init(key);
    }

    public BlowfishDecryptionStream(InputStream in, Blowfish bf) {
        super(in);
        this.in = in;
        this.bf = bf;
    }

    public void resetToSupportTestError() {
        bf.test();
    }

    public void reset() {
    }

    public void mark(int readlimit) {
    }

    public boolean markSupported() {
        return false;
    }

    /**
     * Reads at most min(n, 4096) bytes, and returns 0 at end of stream.
     */
    public long skip(long n) throws IOException {
        if (n <= 0)
            return 0;
        byte[] b = new byte[(int) Math.min(n, 4096)];
        int r = read(b);
        return r < 0 ? 0 : r;
    }

    public int available() throws IOException {
        return (buffer.length - pointer);
    }

    public int read() throws IOException {
        // Keeps refilling while the wrapped stream returns 0 bytes, so a single-byte read blocks
        // until it gets data or the stream ends.
        while (available() == 0) {
            readBuffer();
            if (stream_closed)
                return END_OF_STREAM;
        }
        return (buffer[pointer++] & 0xFF);
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        // Makes one refill attempt. It returns 0 when the wrapped stream had nothing yet, and -1
        // only once the stream is closed. A call never spans two frames: with 100 bytes left and
        // len 1024, it returns 100.
        if (available() == 0) readBuffer();
        if (available() == 0) {
            if (stream_closed)
                return END_OF_STREAM;
            else {
                return 0;
            }
        }
        int max = Math.min(len, available());
        System.arraycopy(buffer, pointer, b, off, max);
        pointer += max;
        return max;
    }

    /**
     * Progress through the current frame's size field and body. This state survives an early
     * return so the frame can be resumed.
     */
    int sizpos = 0;
    byte[] sizb = new byte[4];

    int size = 0;

    int datapos = 0;
    byte[] datab = null;

    private void readBuffer() throws IOException {
        if (stream_closed)
            return;
        if (available() != 0)
            return;

        int n = 0;
        while (sizpos < sizb.length) {
            n = in.read(sizb, sizpos, sizb.length - sizpos);
            // The first -1 only sets stream_closed and retries the read; the next -1 returns with
            // no data, so a frame cut short at the end of the stream is dropped.
            if (n == -1) {
                if (stream_closed)
                    return;
                stream_closed = true;
            } else if (n == 0) {
                return;
            } else {
                sizpos += n;
            }
        }

        size = 0;
        // Big-endian decoding: the bytes 00 00 01 04 give 260.
        for (int i = 0; i < 4; i++)
            size = (size << 8) + (sizb[i] & 0xFF);

        // A first byte of 0x80 or more makes the int negative.
        if (size < 0)
            throw new IOException("Invalid block size: " + size);

        // A new frame gets a body array of at most 4096 bytes; the array then grows by doubling,
        // capped at size. For a size of 10000 that is 4096, then 8192, then 10000. When the loop
        // ends, datab is exactly size bytes long.
        if (datab == null || datapos == 0)
            datab = new byte[Math.min(size, MAX_BLOCK_SIZE)];
        n = 0;
        while (datapos < size) {
            if (datapos >= datab.length)
                datab = Arrays.copyOf(datab, (int) Math.min(size, Math.max(2L * datab.length, datapos + 1L)));
            n = in.read(datab, datapos, datab.length - datapos);
            if (n == -1) {
                if (stream_closed)
                    return;
                stream_closed = true;
            } else if (n == 0) {
                return;
            } else {
                datapos += n;
            }
        }

        byte[] decoded = bf.decryptSecure(datab, 0, false);
        int dsiz = decoded.length;
        // buffer only grows, so a large frame keeps the larger buffer for later frames.
        if (dsiz > buffer.length)
            buffer = new byte[dsiz];
        // The decoded bytes are placed at the end of buffer and pointer marks their start: 100
        // bytes in a 4096-byte buffer start at 3996.
        System.arraycopy(decoded, 0, buffer, buffer.length - dsiz, dsiz);
        pointer = buffer.length - dsiz;
        // Clearing both positions makes the next call start a new frame.
        sizpos = 0;
        datapos = 0;
    }
}

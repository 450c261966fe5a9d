/*
 * Encrypts written bytes into length-prefixed frames that BlowfishDecryptionStream can read back.
 * Bytes collect in buffer up to MAX_BLOCK_SIZE, and writeBuffer emits a frame when the buffer is
 * full or on flush and close. A frame has a 4-byte big-endian count of the bytes that follow it,
 * then a 4-byte big-endian plaintext length, then the output of bf.streamSecure. main runs
 * round-trip checks that encrypt seeded random data and read it back through
 * BlowfishDecryptionStream, byte by byte and in 1024-byte chunks.
 */
package com.syrorio.utils.blowfish;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

public class BlowfishEncryptionStream extends FilterOutputStream {

    /**
     * Requested block sizes below 512 are raised to 512, so the test block size of -1 becomes 512.
     */
    public final static int MIN_BLOCK_SIZE = 512;
    public final static int DEFAULT_BLOCK_SIZE = 16 * 1024;

    private Blowfish bf;
    private OutputStream out;

    private int MAX_BLOCK_SIZE = DEFAULT_BLOCK_SIZE;
    private byte[] buffer = null;
    private int buffered = 0;

    public BlowfishEncryptionStream(OutputStream out, byte[] key) {
        this(out, key, DEFAULT_BLOCK_SIZE);
    }

    public BlowfishEncryptionStream(OutputStream out, byte[] key, int blocksiz) {
        super(out);
        this.out = out;
        if (blocksiz < MIN_BLOCK_SIZE)
            blocksiz = MIN_BLOCK_SIZE;
        MAX_BLOCK_SIZE = blocksiz;
        buffer = new byte[blocksiz];
        bf = new Blowfish();
        bf.init(key);
    }

    public BlowfishEncryptionStream(OutputStream out, byte[] key, boolean old) {
        this(out, key);
    }

    public BlowfishEncryptionStream(OutputStream out, String key) {
        this(out, key, DEFAULT_BLOCK_SIZE);
    }

    public BlowfishEncryptionStream(OutputStream out, String key, int blocksiz) {
        super(out);
        this.out = out;
        if (blocksiz < MIN_BLOCK_SIZE)
            blocksiz = MIN_BLOCK_SIZE;
        MAX_BLOCK_SIZE = blocksiz;
        buffer = new byte[blocksiz];
        bf = new Blowfish();
        bf.init(key);
    }

    public BlowfishEncryptionStream(OutputStream out, Blowfish bf) {
        super(out);
        this.out = out;
        int blocksiz = DEFAULT_BLOCK_SIZE;
        if (blocksiz < MIN_BLOCK_SIZE)
            blocksiz = MIN_BLOCK_SIZE;
        MAX_BLOCK_SIZE = blocksiz;
        buffer = new byte[blocksiz];
        this.bf = bf;
    }

    public void resetToSupportTestError() {
        bf.test();
    }

    /**
     * Flushing first frames any partly filled block before the wrapped stream closes; without it,
     * those bytes would be lost.
     */
    public void close() throws IOException {
        flush();
        super.close();
    }

    /**
     * A flush always writes the buffered bytes as a frame, even a short one, so frequent flushes
     * produce many small frames.
     */
    public void flush() throws IOException {
        writeBuffer();
        out.flush();
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        int index = off;
        int max = off + len;
        // The block is written only once the data would go past it. With a 512-byte block, 500
        // bytes buffered and 30 more to write, 12 bytes fill the block and it is written, leaving
        // 18 bytes buffered. Data that exactly fills the block stays buffered until the next write
        // or flush.
        while (buffered + (max - index) > MAX_BLOCK_SIZE) {
            System.arraycopy(b, index, buffer, buffered, MAX_BLOCK_SIZE - buffered);
            index += (MAX_BLOCK_SIZE - buffered);
            buffered = MAX_BLOCK_SIZE;
            writeBuffer();
        }
        System.arraycopy(b, index, buffer, buffered, max - index);
        buffered += (max - index);
    }

    public void write(int b) throws IOException {
        // A full buffer left by the bulk write is emitted here before the new byte is stored.
        if (buffered == MAX_BLOCK_SIZE)
            writeBuffer();
        buffer[buffered++] = (byte) b;
    }

    private void writeBuffer() throws IOException {
        int len = buffered;
        if (len == 0)
            return;

        // Rounds up to a multiple of the 8-byte Blowfish block: 13 bytes gives 16, so the first
        // field is 20, which counts the length field after it as well.
        int rounded_len = (len / 8) * 8;
        if (len % 8 > 0)
            rounded_len += 8;

        int shift = 32;
        // The shifts run 24, 16, 8, 0, which gives big-endian byte order, matching the decoder.
        for (int i = 0; i < 4; i++) {
            shift -= 8;
            out.write((byte) ((rounded_len + 4) >>> shift));
        }

        shift = 32;
        for (int i = 0; i < 4; i++) {
            shift -= 8;
            out.write((byte) (len >>> shift));
        }

        bf.streamSecure(buffer, buffered, out, true);

        // The buffer is emptied only after the frame has been written; if a write throws, the
        // bytes stay buffered.
        buffered = 0;
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("usage BlowfishEncryptionStream <test string size>");
            return;
        }
        int size = Integer.parseInt(args[0]);
        try {
            // Each test runs with a block of -1 (raised to 512), 1024, and twice the data size,
            // which puts all the data into a single frame.
            testOneByteRead(size, -1);
            testBufferRead(size, -1);
            testOneByteRead(size, 1024);
            testBufferRead(size, 1024);
            testOneByteRead(size, size * 2);
            testBufferRead(size, size * 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void testOneByteRead(int size, int block) {
        System.out.println("Testing one byte reading with data size " + size + ", block size " + block);
        try {
            byte data[] = new byte[size];
            byte key[] = new byte[72];

            // Fixed seeds give the same data and the same 72-byte key on every run.
            Random r = new Random(5555);
            Random rr = new Random(6666);
            r.nextBytes(data);
            rr.nextBytes(key);

            // A separate copy is kept so the decrypted bytes can be compared with the data that
            // was written.
            byte orig[] = new byte[size];
            System.arraycopy(data, 0, orig, 0, size);

            ByteArrayOutputStream e_out = new ByteArrayOutputStream();
            BlowfishEncryptionStream f_out = new BlowfishEncryptionStream(e_out, key, block);
            f_out.write(data);
            // flush emits the last partial frame; the output stream is never closed.
            f_out.flush();

            ByteArrayInputStream e_in = new ByteArrayInputStream(e_out.toByteArray());
            BlowfishDecryptionStream f_in = new BlowfishDecryptionStream(e_in, key);
            int n = 0;
            int i = 0;
            while (true) {
                n = f_in.read();
                if (n == -1) {
                    System.out.println("EOF");
                    break;
                }
                // Bytes are compared as signed values because read() returns 0 to 255. The first
                // mismatch ends the process.
                if ((byte) n != orig[i]) {
                    System.out.println("Error - data changed (" + i + ", " + (byte) n + ", " + orig[i] + ")");
                    System.exit(0);
                }
                i++;
            }
            // Fewer bytes than were written before end of stream means data was lost.
            if (i < orig.length)
                System.out.println("EOF premature (" + i + " < " + orig.length + ")");
            else
                System.out.println("data ok");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void testBufferRead(int size, int block) {
        System.out.println("Testing buffer reading with data size " + size + ", block size " + block);
        try {
            byte data[] = new byte[size];
            byte key[] = new byte[72];

            Random r = new Random(5555);
            Random rr = new Random(6666);
            r.nextBytes(data);
            rr.nextBytes(key);

            byte orig[] = new byte[size];
            System.arraycopy(data, 0, orig, 0, size);

            ByteArrayOutputStream e_out = new ByteArrayOutputStream();
            BlowfishEncryptionStream f_out = new BlowfishEncryptionStream(e_out, key, block);
            f_out.write(data);
            f_out.flush();

            ByteArrayInputStream e_in = new ByteArrayInputStream(e_out.toByteArray());
            BlowfishDecryptionStream f_in = new BlowfishDecryptionStream(e_in, key);
            int n = 0;
            int x = 0;
            int i = 0;
            byte buff[] = new byte[1024];
            while (true) {
                // A return of 0 means no data was ready yet; it is reported and the loop reads
                // again.
                n = f_in.read(buff, 0, buff.length);
                if (n == -1) {
                    System.out.println("EOF");
                    break;
                } else if (n > 0) {
                    for (x = 0; x < n; x++) {
                        if (buff[x] != orig[i]) {
                            System.out.println("Error - data changed (" + i + ", " + buff[x] + ", " + orig[i] + ")");
                            System.exit(0);
                        }
                        i++;
                    }
                } else {
                    System.out.println("n = 0");
                }
            }
            if (i < orig.length)
                System.out.println("EOF premature (" + i + " < " + orig.length + ")");
            else
                System.out.println("data ok");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

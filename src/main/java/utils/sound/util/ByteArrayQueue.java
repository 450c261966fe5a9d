package utils.sound.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * A byte queue between a producer that adds chunks and a reader that takes them through an
 * InputStream. Reads block until data arrives; closing a stream ends only that stream.
 */
public class ByteArrayQueue {

    private byte[] buffer = new byte[65536];
    private int start = 0;
    private int length = 0;
    private int capacity = Integer.MAX_VALUE;

    public synchronized int length() {
        return length;
    }

    /**
     * Bytes that would take the queue past its capacity are dropped.
     */
    public synchronized void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public synchronized void clear() {
        start = 0;
        length = 0;
    }

    public synchronized void add(byte[] data) {
        int n = Math.min(data.length, capacity - length);
        if (n <= 0) return;
        if (length + n > buffer.length) {
            byte[] bigger = new byte[Math.max(buffer.length * 2, length + n)];
            for (int i = 0; i < length; i++) bigger[i] = buffer[(start + i) % buffer.length];
            buffer = bigger;
            start = 0;
        }
        for (int i = 0; i < n; i++) buffer[(start + length + i) % buffer.length] = data[i];
        length += n;
        notifyAll();
    }

    private synchronized int take(byte[] b, int off, int len, QueueInputStream reader) throws IOException {
        while (length == 0) {
            if (reader.closed) return -1;
            try {
                wait(100);
            } catch (InterruptedException x) {
                throw new IOException(x);
            }
        }
        int n = Math.min(len, length);
        for (int i = 0; i < n; i++) b[off + i] = buffer[(start + i) % buffer.length];
        start = (start + n) % buffer.length;
        length -= n;
        return n;
    }

    private class QueueInputStream extends InputStream {
        volatile boolean closed = false;

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (closed) return -1;
            if (len == 0) return 0;
            return take(b, off, len, this);
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    public InputStream getInputStream() {
        return new QueueInputStream();
    }
}

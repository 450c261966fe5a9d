/*
 * A blocking byte queue exposed as an InputStream: producers push arrays with addData and readers
 * drain them through read. Queued arrays sit in datas, with lenBytes counting their total, while
 * the array being read is held in curData, with curDataPtr as the position. All of these are
 * guarded by datas_LOCK. addData blocks while the buffered total would exceed maximum_buf, read
 * blocks until data arrives or the stream closes, and the two sides wake each other with
 * notifyAll. After a close, reads drain the remaining bytes and then throw the recorded error or
 * return -1.
 */
package com.syrorio.utils.multiplex;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

public class MultiplexerByteInputStream extends InputStream {

    /**
     * A negative limit disables the space wait, since addData waits only while maximum_buf >= 0.
     */
    public static final int INFINITE_BUF = -1;
    public static final int DEFAULT_BUF = 100000;

    Object datas_LOCK = new Object();
    /**
     * Raw list of byte arrays; lenBytes counts only these, not what remains of curData.
     */
    LinkedList datas = new LinkedList();
    int lenBytes = 0;
    byte[] curData = new byte[0];
    int curDataPtr = 0;
    boolean isClosed = false;
    IOException fatalerror = null;
    /**
     * These flags let each side call notifyAll only when the other is actually waiting.
     */
    boolean waitingForData = false;
    boolean waitingForSpace = false;
    int maximum_buf = 100000;
    String name = "Unknown Stream";

    public void setName(String name) {
        this.name = name;
    }

    boolean verboseMaxouts = false;


    public MultiplexerByteInputStream() {
    }

    public MultiplexerByteInputStream(int maximum_buffer, boolean verboseMaxouts) {
        maximum_buf = maximum_buffer;
        this.verboseMaxouts = verboseMaxouts;
    }

    /**
     * Example: queued arrays of 10 and 5 bytes plus an 8-byte curData read up to position 3 give
     * 15 + 5 = 20.
     */
    public int length() {
        synchronized (datas_LOCK) {
            return lenBytes + (curData.length - curDataPtr);
        }
    }

    /**
     * Must be called holding datas_LOCK; the loop re-checks after spurious wakeups, and interrupts
     * are swallowed.
     */
    private void waitUntilData() {
        while (lenBytes <= 0 && (isClosed == false)) {
            try {
                waitingForData = true;
                datas_LOCK.wait();
                waitingForData = false;
            } catch (InterruptedException ex) {}
        }
    }

    public void setClosed() {
        isClosed = true;
        synchronized (datas_LOCK) {
            if (waitingForData) datas_LOCK.notifyAll();
        }
    }

    /**
     * The error is thrown only after the buffered data has been read out.
     */
    public void setClosed(java.io.IOException t) {
        isClosed = true;
        fatalerror = t;
        synchronized (datas_LOCK) {
            if (waitingForData) datas_LOCK.notifyAll();
        }
    }

    /**
     * A new exception with the same message and the original as cause gives each throw its own
     * stack trace.
     */
    private void throwError() throws java.io.IOException {
        if (fatalerror != null) {
            java.io.IOException e = new java.io.IOException(fatalerror.getMessage());
            e.initCause(fatalerror);
            throw e;
        }
    }

    public int read() throws java.io.IOException {
        byte[] dat = new byte[1];
        int n;
        while ((n = read(dat)) == 0) {
        }
        if (n < 0) return -1;
        // Masking keeps byte 0xFF as 255, so it is not mistaken for the end-of-stream value -1.
        return 0xff & (int) dat[0];
    }

    public int read(byte[] b) throws java.io.IOException {
        return read(b, 0, b.length);
    }

    /**
     * Returns at most the rest of the current array and never spans two queued arrays: with 10
     * bytes in curData, 4 already read and length 100, it returns 6.
     */
    public int read(byte[] b, int off, int length) throws java.io.IOException {
        synchronized (datas_LOCK) {
            // wait for data arrival
            if (isClosed && lenBytes == 0 && curDataPtr >= curData.length) {
                throwError();
                return -1;
            }
            fetchData();
            // The second check catches a close that happened while fetchData was waiting.
            if (isClosed && lenBytes == 0 && curDataPtr >= curData.length) {
                throwError();
                return -1;
            }
            // copy
            int tmplen = curData.length - curDataPtr;
            if (tmplen <= length) {
                System.arraycopy(curData, curDataPtr, b, off, tmplen);
                curDataPtr += tmplen;
                return tmplen;
            } else {
                System.arraycopy(curData, curDataPtr, b, off, length);
                curDataPtr += length;
                return length;
            }
        }
    }

    private void fetchData() {
        // A new array is taken only once the current one is used up.
        if (curDataPtr >= curData.length) {
            waitUntilData();
            if (isClosed && lenBytes <= 0) {
                // closed with no queued data left
            } else {
                // The queue is non-empty here, because waitUntilData returns without a close only
                // when lenBytes > 0.
                curData = (byte[]) datas.removeFirst();
                lenBytes -= curData.length;
                curDataPtr = 0;
            }
            // Removing an array frees space, so a writer blocked in addData may now proceed.
            if (waitingForSpace) datas_LOCK.notifyAll();
        }
    }

    public void addData(byte[] dat) {
        // Empty arrays are ignored, so one can never become curData and give a zero-byte read.
        if (dat.length > 0) {
            synchronized (datas_LOCK) {
                // It waits only while other arrays are queued: with a 100000 limit and 60000
                // queued, adding 50000 waits, but once the queue is empty it is accepted even
                // though curData may still hold unread bytes.
                while ((dat.length + lenBytes + ((curData.length - curDataPtr))) > maximum_buf && (lenBytes > 0) && maximum_buf >= 0) {
                    waitingForSpace = true;
                    try {
                        if (verboseMaxouts)
                            System.out.println("*********** InBuffer waiting for space (" + name + ") ************");
                        datas_LOCK.wait();
                        if (verboseMaxouts)
                            System.out.println("*********** InBuffer started again (" + name + ") ************");
                    } catch (InterruptedException ex) {}
                    waitingForSpace = false;
                }
                // The caller's array is queued by reference, so writing to it afterwards changes
                // unread data.
                datas.addLast(dat);
                lenBytes += dat.length;
                if (waitingForData) datas_LOCK.notifyAll();
            }
        }
    }
}

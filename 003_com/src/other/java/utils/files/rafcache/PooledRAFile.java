/*
 * Gives callers read, write, seek and length operations on files named by File objects, reusing
 * open read-write RandomAccessFile handles kept in a size-bounded RAFileCache instead of opening
 * the file on each call. Every operation except close goes through getRandomAccessFile, which
 * opens a missing handle and registers it. All of this runs under one pool-wide lock, so no other
 * thread can drop or move a handle in the middle of an operation. The file pointer lives in the
 * shared handle, so a seek made by one call sets where the next read or write on that file
 * happens. A static debug switch sends writes through a byte-at-a-time path that counts bytes per
 * file and ends the process past a limit.
 */
package utils.files.rafcache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * This class maintains a pool of open RandomAccessFiles.
 */
public class PooledRAFile {

    public PooledRAFile(int max) {
        // max is passed on as the size of the RAFileCache that holds the open handles.
        cache = new RAFileCache(max);
    }
    
    /**
     * Guards the cache and every handle. Java monitors are reentrant, so public methods can call
     * getRandomAccessFile or seek while they already hold this lock.
     */
    private final Object POOL_LOCK = new Object();
    
    private RAFileCache cache;
    
    /**
     * Returns the cached handle for the file, or opens one in "rw" mode, which creates the file if
     * it is absent, and caches it. If opening throws FileNotFoundException, nothing is added to
     * the cache.
     */
    private RandomAccessFile getRandomAccessFile(File file) throws FileNotFoundException {
        synchronized(POOL_LOCK) {
            RandomAccessFile raFile = cache.getFromCache(file);
            if (raFile == null) {
                raFile = new RandomAccessFile(file, "rw");
                cache.addToCache(file, raFile);
            }
            return raFile;
        }
    }
    
    
    public int available(File file) throws IOException {
        synchronized (POOL_LOCK) {
            RandomAccessFile raFile = getRandomAccessFile(file);
            // Gives the bytes between the current pointer and the end: a length of 100 with the
            // pointer at 40 gives 60, and a pointer seeked past the end gives a negative result.
            return (int)(raFile.length() - raFile.getFilePointer());
        }
    }

    public void setLength(File file, long len) throws IOException {
        synchronized(POOL_LOCK) {
            RandomAccessFile raFile = getRandomAccessFile(file);
            raFile.setLength(len);
        }
    }

    public long length(File file) throws IOException {
        synchronized(POOL_LOCK) {
            RandomAccessFile raFile = getRandomAccessFile(file);
            return raFile.length();
        }
    }

    public void close(File file) throws IOException {
        // Unlike the other operations, this does not open a handle, so a file with no cached
        // handle is left alone.
        synchronized(POOL_LOCK) {
            RandomAccessFile raFile = cache.getFromCache(file);
            if (raFile != null) {
                cache.removeFromCache(file);
                raFile.close();
            }
        }
    }

    public long getFilePointer(File file) throws IOException {
        synchronized(POOL_LOCK) {
            RandomAccessFile raFile = getRandomAccessFile(file);
            return raFile.getFilePointer();
        }
    }

    public void write(File file, byte[] b, int off, int len) throws IOException {
        // With the debug switch on, bytes go one at a time through the counting path, which takes
        // the lock itself.
        if (USE_DEBUG_BREAK) {
            DEBUG_break_write(file, b, off, len);
        } else {
            synchronized(POOL_LOCK) {
                RandomAccessFile raFile = getRandomAccessFile(file);
                raFile.write(b, off, len);
            }
        }
    }

    public void write(File file, long seekto, byte[] b, int off, int len) throws IOException {
        if (USE_DEBUG_BREAK) {
            // The seek and the write are done under one hold of the lock, so no other thread can
            // move this file's pointer between them.
            synchronized(POOL_LOCK) {
                seek(file, seekto);
                DEBUG_break_write(file, b, off, len);
            }
        } else {
            synchronized(POOL_LOCK) {
                RandomAccessFile raFile = getRandomAccessFile(file);
                raFile.seek(seekto);
                raFile.write(b, off, len);
            }
        }
    }
    
    public void write(File file, int b) throws IOException {
        if (USE_DEBUG_BREAK) {
            DEBUG_break_write(file, b);
        } else {
            synchronized(POOL_LOCK) {
                RandomAccessFile raFile = getRandomAccessFile(file);
                raFile.write(b);
            }
        }
    }

    public void write(File file, byte[] b) throws IOException {
        if (USE_DEBUG_BREAK) {
            DEBUG_break_write(file, b);
        } else {
            synchronized(POOL_LOCK) {
                RandomAccessFile raFile = getRandomAccessFile(file);
                raFile.write(b);
            }
        }
    }

    public void seek(File file, long pos) throws IOException {
        synchronized(POOL_LOCK) {
            RandomAccessFile raFile = getRandomAccessFile(file);
            raFile.seek(pos);
        }
    }

    public int read(File file) throws IOException {
        synchronized(POOL_LOCK) {
            RandomAccessFile raFile = getRandomAccessFile(file);
            return raFile.read();
        }
    }

    public int read(File file, byte[] b, int off, int len) throws IOException {
        synchronized(POOL_LOCK) {
            RandomAccessFile raFile = getRandomAccessFile(file);
            return raFile.read(b, off, len);
        }
    }
    
    
    /**
     * Counts the bytes written to each file through the debug path. It is static, so counts add up
     * across every pool instance.
     */
    private static HashMap countMap = new HashMap();
    public static int LIMIT = 1000;
    /**
     * Checked on every write call. When true, every write overload counts its bytes and can end
     * the process.
     */
    public static boolean USE_DEBUG_BREAK = false;
    
    /**
     * Adds one to the file's count and returns the new value. If the new count exceeds LIMIT, the
     * process exits at once: with LIMIT 1000, the 1001st counted byte, which has already been
     * written, triggers exit(1).
     */
    private static int incrementCount(File file) {
        Integer val = (Integer)countMap.get(file);
        if (val == null) val = new Integer(0);
        val = new Integer(val.intValue()+1);
        if (val.intValue() > LIMIT) {
            System.out.println("Exit after " + LIMIT + " bytes written to file " + file.getName());
            System.exit(1);
        }
        countMap.put(file, val);
        return val.intValue();
    }
    
    /**
     * Writes b[off] through b[off+len-1] one byte per call, so the count, and any exit, lands on
     * the exact byte that passes the limit.
     */
    public void DEBUG_break_write(File file, byte[] b, int off, int len) throws IOException {
        synchronized(POOL_LOCK) {
            RandomAccessFile raFile = getRandomAccessFile(file);
            for (int i = off; i < off+len; i++) {
                raFile.write(b[i]);
                incrementCount(file);
            }
        }
    }
    public void DEBUG_break_write(File file, int b) throws IOException {
        synchronized(POOL_LOCK) {
            RandomAccessFile raFile = cache.getFromCache(file);
            if (raFile == null) {
                raFile = new RandomAccessFile(file, "rw");
                cache.addToCache(file, raFile);
            }
            raFile.write(b);
            incrementCount(file);
        }
    }
    public void DEBUG_break_write(File file, byte[] b) throws IOException {
        // Covers the whole array, from index 0 through b.length-1.
        DEBUG_break_write(file, b, 0, b.length);
    }
    
}

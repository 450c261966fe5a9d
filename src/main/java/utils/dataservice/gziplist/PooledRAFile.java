/*
 * Routes every read, write, seek, length and pointer query on a file through one shared
 * RAFileCache of up to 100 RandomAccessFile handles, all under the single POOL_LOCK. Each
 * operation looks up the file's handle and, when the cache has none, opens it in "rw" mode and
 * adds it, so callers never open or hold handles themselves. Because Java monitors are reentrant,
 * code in this package that must seek and then read or write with no other thread moving the
 * pointer in between can wrap both calls in its own synchronized (POOL_LOCK) block.
 */
package utils.dataservice.gziplist;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

import utils.files.rafcache.RAFileCache;

/**
 * This is class exists so that a fixed number of {@link RandomAccessFile}s can be opened at any time.
 * This is so that any given program won't exceed the number of allowable open files in the OS.
 * 
 * This class maintains a number of {@link RandomAccessFile}s indexed on {@link File}s that provides all all the same basic functionalities of the regular class.
 */
public class PooledRAFile {
	/**
	 * Package-visible so callers in this package can hold it across several calls; every method
	 * here locks it, so all files share one lock and operations never run in parallel, even on
	 * different files.
	 */
	static final Object POOL_LOCK = new Object();
	private static final int MAX = 100;
	private static final RAFileCache cache = new RAFileCache(MAX);

	public static int getSize() {
		return cache.size();
	}

	public static void open(File file) throws FileNotFoundException {
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = cache.getFromCache(file);

			if (raFile == null) {
				// Mode "rw" creates the file when it does not exist, so open, and also length or
				// getFilePointer, on a new path leaves an empty file behind.
				raFile = new RandomAccessFile(file, "rw");
				cache.addToCache(file, raFile);
			}
		}
	}

	public static long length(File file) throws FileNotFoundException, IOException {
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = cache.getFromCache(file);

			if (raFile == null) {
				raFile = new RandomAccessFile(file, "rw");
				cache.addToCache(file, raFile);
			}

			return raFile.length();
		}
	}

	/**
	 * Unlike the other operations, close never opens a file; a file with no cached handle is left
	 * alone. The handle leaves the cache before it is closed, so a later lookup cannot return the
	 * closed handle.
	 */
	public static void close(File file) throws FileNotFoundException, IOException {
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = cache.getFromCache(file);

			if (raFile != null) {
				cache.removeFromCache(file);
				raFile.close();
			}
		}
	}

	public static long getFilePointer(File file) throws FileNotFoundException, IOException {
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = cache.getFromCache(file);

			if (raFile == null) {
				raFile = new RandomAccessFile(file, "rw");
				cache.addToCache(file, raFile);
			}

			return raFile.getFilePointer();
		}
	}

	public static void write(File file, byte[] b, int off, int len) throws FileNotFoundException, IOException {
		if( USE_DEBUG_BREAK ){
			DEBUG_break_write(file,b,off,len);
			return;
		}
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = cache.getFromCache(file);
			// Any operation reopens a file the cache no longer holds; the cache gives the new
			// RandomAccessFile the pointer the dropped one had, so an earlier seek still holds.
			if (raFile == null) {
				raFile = new RandomAccessFile(file, "rw");
				cache.addToCache(file, raFile);
			}
			raFile.write(b, off, len);
		}
	}

	public static void write(File file, int b) throws FileNotFoundException, IOException {
		if( USE_DEBUG_BREAK ){
			DEBUG_break_write(file,b);
			return;
		}
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = cache.getFromCache(file);
			if (raFile == null) {
				raFile = new RandomAccessFile(file, "rw");
				cache.addToCache(file, raFile);
			}
			raFile.write(b);
		}
	}

	public static void write(File file, byte[] b) throws FileNotFoundException, IOException {
		if( USE_DEBUG_BREAK ){
			DEBUG_break_write(file,b);
			return;
		}
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = cache.getFromCache(file);
			if (raFile == null) {
				raFile = new RandomAccessFile(file, "rw");
				cache.addToCache(file, raFile);
			}
			raFile.write(b);
		}
	}

	public static void seek(File file, long pos) throws FileNotFoundException, IOException {
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = cache.getFromCache(file);
			if (raFile == null) {
				raFile = new RandomAccessFile(file, "rw");
				cache.addToCache(file, raFile);
			}
			raFile.seek(pos);
		}
	}

	/**
	 * Returns the byte at the current pointer as 0 to 255, or -1 at end of file, as
	 * RandomAccessFile does.
	 */
	public static int read(File file) throws FileNotFoundException, IOException {
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = cache.getFromCache(file);
			if (raFile == null) {
				raFile = new RandomAccessFile(file, "rw");
				cache.addToCache(file, raFile);
			}
			return raFile.read();
		}
	}

	public static int read(File file, byte[] b, int off, int len) throws FileNotFoundException, IOException {
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = cache.getFromCache(file);
			if (raFile == null) {
				raFile = new RandomAccessFile(file, "rw");
				cache.addToCache(file, raFile);
			}
			return raFile.read(b,off,len);
		}
	}

	/**
	 * Writes one byte to each of 10000 files in a "test" directory, far more than the 100 handles
	 * the cache holds, then requests garbage collection and waits ten seconds.
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException, InterruptedException {
		File test = new File("test");
		test.mkdir();
		for (int i = 0; i < 10000; i++) {
			File target = new File(test, "" + i);
			write(target, new byte[] { 0 });
		}

		System.gc();
		System.gc();
		System.gc();
		Thread.sleep(10000);
	}

	// -------------------  DEBUG #1 : break while file writing to test file corruption ---------------------//

	private static HashMap<File,Integer> countMap = new HashMap<File,Integer>();
	/** If USE_DEBUG_BREAK is true, exit() after LIMIT writes have occurred */
	public static int LIMIT = 1000;
	/**
	 * Counts bytes per File for the whole process; counts are never reset, so closing and
	 * reopening a file keeps its total.
	 */
	private static int incrementCount(File file){
		Integer val = countMap.get(file);
		if( val == null ){
			val = new Integer(0);
		}
		val = new Integer( val.intValue()+1 );
		// The check runs after the byte is written: with LIMIT 1000, the 1001st byte reaches the
		// file and then the process exits with status 1.
		if( val.intValue() > LIMIT ){
			System.out.println("Exit after "+LIMIT+" bytes written to file "+file.getName());
			System.exit(1);
		}
		countMap.put(file,val);
		return val;
	}
	public static boolean USE_DEBUG_BREAK = false;
	/**
	 * Writes one byte at a time so the exit in incrementCount can stop a write partway through a
	 * buffer, leaving the file cut at an exact byte count.
	 */
	public static void DEBUG_break_write(File file, byte[] b, int off, int len) throws FileNotFoundException, IOException {
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = cache.getFromCache(file);
			if (raFile == null) {
				raFile = new RandomAccessFile(file, "rw");
				cache.addToCache(file, raFile);
			}
			for( int i=off; i<off+len; i++ ){
				raFile.write(b[i]);
				incrementCount(file);
			}
		}
	}
	public static void DEBUG_break_write(File file, int b) throws FileNotFoundException, IOException {
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = cache.getFromCache(file);
			if (raFile == null) {
				raFile = new RandomAccessFile(file, "rw");
				cache.addToCache(file, raFile);
			}
			raFile.write(b);
			incrementCount(file);
		}
	}
	public static void DEBUG_break_write(File file, byte[] b) throws FileNotFoundException, IOException {
		DEBUG_break_write( file, b, 0, b.length );
	}
	//------------------------ DEBUG No More -------------------------------------//
}

/*
 * Serializes access to RandomAccessFile handles, opened read-write on first use and kept in an
 * RAFileCache sized by the constructor argument, so callers address files by File instead of
 * holding handles. Each public operation takes POOL_LOCK, fetches or opens the handle and makes
 * one RandomAccessFile call. The file pointer lives in the shared handle, so a seek in one call
 * moves the position for the next read or write on that File from any thread. When USE_DEBUG_BREAK
 * is set, writes go byte by byte through a counter that ends the process once a file passes LIMIT
 * bytes.
 */
package utils.files.rafcache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * A Pooling Random Access File Class that keeps the RandomAccessFile object in a pooling cache
 * to reduce the number of open and close operations on the file.
 */
public class PooledRAFile {

	/**
	 * Guards both the cache and each handle's file pointer; getRandomAccessFile takes it again
	 * inside the public methods, which works because Java monitors are reentrant.
	 */
	private final Object POOL_LOCK = new Object();
	private RAFileCache cache;

	public PooledRAFile(int max) {
		cache = new RAFileCache(max);
	}

	private RandomAccessFile getRandomAccessFile(File file) throws FileNotFoundException {
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = cache.getFromCache(file);
			if (raFile==null) {
				raFile = new RandomAccessFile(file,"rw");
				cache.addToCache(file,raFile);
			}
			return raFile;
		}
	}

	public void setLength(File file,long len) throws FileNotFoundException, IOException {
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = getRandomAccessFile(file);
			raFile.setLength(len);
		}
	}

	public long length(File file) throws FileNotFoundException, IOException {
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = getRandomAccessFile(file);
			return raFile.length();
		}
	}

	/**
	 * Closes only a pooled handle; with none pooled the call does nothing, and a later operation
	 * on the same File opens a new handle.
	 */
	public void close(File file) throws FileNotFoundException, IOException {
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = cache.getFromCache(file);
			if (raFile!=null) {
				cache.removeFromCache(file);
				raFile.close();
			}
		}
	}


	public long getFilePointer(File file) throws FileNotFoundException, IOException {
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = getRandomAccessFile(file);
			return raFile.getFilePointer();
		}
	}


	public void write(File file, byte b[], int off, int len) throws FileNotFoundException, IOException {
		if (USE_DEBUG_BREAK) {
			DEBUG_break_write(file,b,off,len);
			return;
		}
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = getRandomAccessFile(file);
			raFile.write(b, off, len);
		}
	}

	/**
	 * Seek and write share one hold of the lock, so no other thread can move the pointer between
	 * them, as it could between separate seek and write calls.
	 */
	public void write(File file, long seekto, byte b[], int off, int len) throws FileNotFoundException, IOException {
		if (USE_DEBUG_BREAK) {
			synchronized (POOL_LOCK) {
				// The seek still happens first in debug mode, and the byte-by-byte write continues
				// from the position it sets.
				getRandomAccessFile(file).seek(seekto);
				DEBUG_break_write(file,b,off,len);
			}
			return;
		}
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = getRandomAccessFile(file);
			raFile.seek(seekto);
			raFile.write(b, off, len);
		}
	}

	public void write(File file, int b) throws FileNotFoundException, IOException {
		if (USE_DEBUG_BREAK) {
			DEBUG_break_write(file,b);
			return;
		}
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = getRandomAccessFile(file);
			raFile.write(b);
		}
	}


	public void write(File file, byte[] b) throws FileNotFoundException, IOException {
		if (USE_DEBUG_BREAK) {
			DEBUG_break_write(file,b);
			return;
		}
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = getRandomAccessFile(file);
			raFile.write(b);
		}
	}

	public void seek(File file, long pos) throws FileNotFoundException, IOException {
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = getRandomAccessFile(file);
			raFile.seek(pos);
		}
	}


	public int read(File file) throws FileNotFoundException, IOException {
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = getRandomAccessFile(file);
			return raFile.read();
		}
	}

	public int read(File file, byte[] b, int off, int len) throws FileNotFoundException, IOException {
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = getRandomAccessFile(file);
			return raFile.read(b, off, len);
		}
	}


	/**
	 * Writes one byte into each of 10000 files under a "test" directory through a pool of size
	 * 100, then requests garbage collection and waits ten seconds.
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException, InterruptedException {
		PooledRAFile file = new PooledRAFile(100);
		File test = new File("test");
		test.mkdir();
		for (int i=0;i<10000;i++) {
			File target = new File(test,""+i);
			file.write(target, new byte[] {0});
		}
		System.gc();
		System.gc();
		System.gc();
		Thread.sleep(10*1000);
	}


	/**
	 * Raw map from File to Integer count; being static, it is shared by every instance, and
	 * entries are never removed.
	 */
	private static HashMap countMap = new HashMap();

	public static int LIMIT = 1000;

	public static boolean USE_DEBUG_BREAK=false;

	// counts bytes written per file and exits the process once LIMIT is exceeded
	private static int incrementCount(File file) {
		Integer val = (Integer)countMap.get(file);
		if (val==null) val = new Integer(0);
		val = new Integer(val.intValue()+1);
		// The byte has already been written when this runs, so with LIMIT 1000 the 1001st byte to
		// a file lands on disk before the process exits with status 1.
		if (val.intValue()>LIMIT) {
			System.out.println("Exit after "+LIMIT+" bytes written to file "+file.getName());
			System.exit(1);
		}
		countMap.put(file,val);
		return val.intValue();
	}



	/**
	 * Writes each byte on its own so the count, and a possible exit, follow every single byte
	 * instead of each call.
	 */
	public void DEBUG_break_write(File file, byte b[], int off, int len) throws FileNotFoundException, IOException {
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = getRandomAccessFile(file);
			for (int i=off;i<(off+len);i++) {
				raFile.write(b[i]);
				incrementCount(file);
			}

		}
	}

	public void DEBUG_break_write(File file, int b) throws FileNotFoundException, IOException {
		synchronized (POOL_LOCK) {
			RandomAccessFile raFile = cache.getFromCache(file);
			if (raFile==null) {
				raFile = new RandomAccessFile(file,"rw");
				cache.addToCache(file,raFile);
			}
			raFile.write(b);
			incrementCount(file);
		}
	}


	public void DEBUG_break_write(File file, byte[] b) throws FileNotFoundException, IOException {
		DEBUG_break_write(file,b,0,b.length);
	}

}

package utils.files;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Exclusive locks on files, held through the OS, so they also keep out other processes. A lock taken
 * stays held until releaseLock (or the end of the process), whether or not the caller keeps its
 * LockResult.
 */
public class FileLockUtil {

	/** The locks taken and not yet released; the reference keeps them from being collected, and so released. */
	private static final Set<LockResult> HELD = Collections.synchronizedSet(new HashSet<LockResult>());

	public static class LockResult {
		/** The file the lock is held on. */
		public final File lockFile;
		final RandomAccessFile raf;
		final FileLock lock;

		LockResult(File lockFile, RandomAccessFile raf, FileLock lock) {
			this.lockFile = lockFile;
			this.raf = raf;
			this.lock = lock;
		}
	}

	/** The lock, or null when the file is locked elsewhere or cannot be opened. */
	public static LockResult tryLockFile(File file) {
		// Held here already: opening and closing the file again would drop the process's lock on it.
		if (heldHere(file)) return null;
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "rw");
			FileLock lock = raf.getChannel().tryLock();
			if (lock != null) {
				LockResult result = new LockResult(file, raf, lock);
				HELD.add(result);
				return result;
			}
		} catch (IOException | OverlappingFileLockException x) {
		}
		close(raf);
		return null;
	}

	/** Retries until the lock is had or timeoutMS has passed; null on timeout. */
	public static LockResult lockFileOrTimeout(File file, long timeoutMS) {
		long end = System.currentTimeMillis() + timeoutMS;
		while (true) {
			LockResult result = tryLockFile(file);
			if (result != null || System.currentTimeMillis() >= end) return result;
			try {
				Thread.sleep(100);
			} catch (InterruptedException x) {
				return null;
			}
		}
	}

	/** Waits as long as it takes. */
	public static LockResult lockFileOrBlock(File file) {
		return lockFileOrTimeout(file, Long.MAX_VALUE / 2);
	}

	/** True when this or another process holds a lock on the file. */
	public static boolean isFileCurrentlyLocked(File file) {
		if (!file.exists()) return false;
		LockResult result = tryLockFile(file);
		if (result == null) return true;
		releaseLock(result);
		return false;
	}

	public static void releaseLock(LockResult result) {
		if (result == null) return;
		HELD.remove(result);
		try {
			result.lock.release();
		} catch (IOException x) {
		}
		close(result.raf);
	}

	private static boolean heldHere(File file) {
		synchronized (HELD) {
			for (LockResult held : HELD) {
				if (held.lockFile.getAbsoluteFile().equals(file.getAbsoluteFile())) return true;
			}
		}
		return false;
	}

	private static void close(RandomAccessFile raf) {
		try {
			if (raf != null) raf.close();
		} catch (IOException x) {
		}
	}
}

/*
 * Deletes files in the background once their last modification is older than a given age. Each
 * request adds a worker to a shared static list that also serves as the lock. A single
 * DeleterThread is created lazily, sleeps until the nearest deadline among the workers, and then
 * lets every worker try its deletion. Workers whose file is gone or whose delete failed are
 * dropped. When the list empties, the thread clears its own reference and exits, so the next
 * request starts a new one.
 */
package utils.files;

import java.io.File;
import java.util.ArrayList;

/**
 * Asynchronously deletes a file when it is more than X milliseconds old, judged by its last
 * modification time.
 */
public class DelayedDeleter {
	private static final ArrayList<DelayedDeleterWorker> workers = new ArrayList<>();
	private static DeleterThread deleterThread = null;

	public static void deleteFile(File targetFile, long maxAge) {
		new DelayedDeleter(targetFile, maxAge);
	}

	class DelayedDeleterWorker {
		File fileToDelete;
		long maxAge;
		boolean deleteFailed;

		public boolean stillToCheck() {
			return !deleteFailed && fileToDelete.exists();
		}

		public long getWaitUntilNextCheck() {
			long currentAge = System.currentTimeMillis() - fileToDelete.lastModified();
			// Example: maxAge 5000 and a file modified 2000 ms ago gives a wait of 3000; a file
			// already older than maxAge gives 0, which doWork treats as due now.
			return Math.max(0, maxAge - currentAge);
		}

		public void doWork() {
			if (getWaitUntilNextCheck() == 0) {
				System.out.println("[DelayedDeleter] Removing " + fileToDelete.getName());
				if (!fileToDelete.delete()) {
					deleteFailed = true;
				}
			}
		}
	}

	public DelayedDeleter(File fileToDelete, long maxChildAge) {
		DelayedDeleterWorker worker = new DelayedDeleterWorker();
		worker.maxAge = maxChildAge;
		worker.fileToDelete = fileToDelete;
		synchronized (workers) {
			workers.add(worker);
			// Wakes the thread out of either its untimed or its timed wait, so it recomputes the
			// nearest deadline including this worker.
			workers.notify();
			if (deleterThread == null) {
				deleterThread = new DeleterThread();
			}
		}

	}

	class DeleterThread extends Thread {

		public DeleterThread() {
			super("DeleterThread");
			start();
		}

		@Override
		public void run() {
			synchronized (workers) {
				while (workers.size() > 0) {
					long wait = getGlobalWait();
					if (workers.size() == 0) {
						continue;
					}
					// Long.MAX_VALUE means the scan removed every worker; the thread then waits
					// for a new worker instead of exiting while still holding the lock.
					while (wait == Long.MAX_VALUE) {
						try {
							workers.wait();
						} catch (InterruptedException x) {
						}
						wait = getGlobalWait();
					}
					if (wait > 0) {
						try {
							workers.wait(wait);
						} catch (InterruptedException x) {
						}
					}

					for (DelayedDeleterWorker worker : workers) {
						worker.doWork();
					}
				}
				deleterThread = null;
			}
		}

		private long getGlobalWait() {
			long wait = Long.MAX_VALUE;
			for (int i = workers.size() - 1; i >= 0; i--) {
				DelayedDeleterWorker worker = workers.get(i);
				if (!worker.stillToCheck()) {
					workers.remove(i);
				} else {
					wait = Math.min(wait, worker.getWaitUntilNextCheck());
				}
			}
			return wait;
		}

	}

}

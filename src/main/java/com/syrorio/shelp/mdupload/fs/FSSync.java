package com.syrorio.shelp.mdupload.fs;

import com.syrorio.shelp.mdupload.fs.journal.FSEvent;
import com.syrorio.shelp.mdupload.fs.journal.FSEventComparator;
import com.syrorio.shelp.mdupload.fs.journal.FSJournalListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps a local and a remote directory in sync by polling both journals;
 * subscribes to the LocalFS journal so new local events trigger an early sync
 */
public class FSSync extends Thread implements FSJournalListener {
	GenericFS locFS;
	GFile locDir;
	GenericFS remFS;
	GFile remDir;
	
	boolean stop = false;
	
	Object sleep_LOCK = new Object();
	/**
	 * Set under sleep_LOCK by newEventsReady and cleared by the wait loop in run.
	 */
	boolean sync_now = false;
	
	public FSSync(GenericFS locFS, GFile locFile, GenericFS remFS, GFile remFile) {
		this.locFS = locFS;
		locDir = locFile;
		this.remFS = remFS;
		this.remDir = remFile;
		if (locFS instanceof LocalFS) {
			((LocalFS)locFS).registerJournalListener(locDir, this);
		}
	}
	
	/**
	 * Called by the LocalFS journal. The notify ends the current 500 ms wait, and the flag makes
	 * the wait loop in run break out early.
	 */
	public void newEventsReady() {
		synchronized(sleep_LOCK) {
			sync_now = true;
			sleep_LOCK.notifyAll();
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symlinks, so a mapped path cannot escape dir.
	 * Path.startsWith compares whole name elements, so "/a/bc" is not inside "/a/b".
	 */
	private static boolean isInside(GFile dir, GFile file) throws IOException {
		File base = new File(dir.path()).getCanonicalFile();
		File target = new File(file.path()).getCanonicalFile();
		return target.toPath().startsWith(base.toPath());
	}
	
	/**
	 * Reads the remote file in FILE_DOWNLOAD_CHUNK steps; with size 10 and chunk 4 it reads at
	 * offsets 0, 4 and 8.
	 */
	void download(File local, GFile remote) throws IOException {
		// Create parent folders if needed
		File dir = local.getParentFile();
		// Parent folders must exist or FileOutputStream fails with FileNotFoundException.
		if (!dir.exists()) {
			dir.mkdirs();
		}

		OutputStream target = new BufferedOutputStream(new FileOutputStream(local));
		for (long offset=0; offset<remote.size; offset+=FSConstants.FILE_DOWNLOAD_CHUNK) {
			byte[] dat = remFS.readFileChunk(remote, offset, FSConstants.FILE_DOWNLOAD_CHUNK);
			System.out.println("[FSPane] Downloading +"+dat.length);
			target.write(dat);
		}
		remFS.closeFile(remote);
		target.close();
		
		// Set only after close, because the last write on close would otherwise update the
		// timestamp again.
		local.setLastModified(remote.lastmodified);
	}
	
	public void run() {
		// Highest event number handled per side, passed as lastEvent on the next poll; -1 before
		// any event.
		long locLatestEvent = -1;
		long remLatestEvent = -1;
		
		while (!stop) {
			try {
				
				List<FSEvent> all = new ArrayList<FSEvent>();
				List<FSEvent> jloc = locFS.getJournalEvents(locDir, locLatestEvent);
				List<FSEvent> jrem = remFS.getJournalEvents(remDir, remLatestEvent);
				
				// The counters advance only after the whole batch has run, so a batch cut short by
				// an IOException is polled again.
				long locNext = locLatestEvent;
				long remNext = remLatestEvent;
				for (FSEvent re : jloc) {
					locNext = Math.max(locNext, re.eventNum);
					System.out.println("[FSSync] Local : "+re);
				}
				for (FSEvent re : jrem) {
					// Marks the direction, which is otherwise lost once both lists are merged.
					re.remote = true;
					remNext = Math.max(remNext, re.eventNum);
					System.out.println("[FSSync] Remote : "+re);
				}
				all.addAll(jloc);
				all.addAll(jrem);
				// Both sides are applied in one combined order set by FSEventComparator.
				Collections.sort(all, new FSEventComparator());
				
				// Event types: 0 and 1 create/update, 2 delete
				for (FSEvent fe : all) {
					// FileNotFoundException skips only this event, for example a file removed
					// before it was handled. Other IOExceptions end the whole batch.
					try {
						if (fe.remote) {
							// Remote action, translate to local
							GFile remote = fe.file;
							// Calc local equivalent
							GFile local = GFile.getFileRelativeTo(remDir, remote, locDir);
							// Only remote-origin paths get this check before being written
							// locally.
							if (!isInside(locDir, local)) {
								System.out.println("[FSSync] Skipping event outside local folder : "+local.path());
								continue;
							}
							
							if ((fe.type == 0) || (fe.type == 1)) {
								if (remote.dir) {
									// If the file is a dir, create it
									System.out.println("[FSSync] Action : create local folder "+local.path());
									locFS.createFolder(local);
									// Recording our own change keeps the local journal from
									// sending it back to the remote side.
									locFS.notifyJournalFileCreated(locDir, local);
								} else {
									// If it's a file, download it
									System.out.println("[FSSync] Action : download to "+local.path()+" from "+remote.path());
									download(new File(local.path()), remote);
									// Notify local journal of our creation to prevent circular actions
									locFS.notifyJournalFileCreated(locDir, local);
								}
							} else if (fe.type == 2) {
								// Delete locally
								System.out.println("[FSSync] Action : locally delete "+local.path());
								locFS.deleteFiles(new GFile[] {local});
								// Recording our own deletion keeps it from being sent back to the
								// remote side.
								locFS.notifyJournalFileDeleted(locDir, local);
							}
						} else {
							// Local action, translate to remote
							GFile local = fe.file;
							// Calc remote equivalent
							GFile remote = GFile.getFileRelativeTo(locDir, local, remDir);
							
							if ((fe.type == 0) || (fe.type == 1)) {
								if (local.dir) {
									// If the file is a dir, create it
									System.out.println("[FSSync] Action : create remote folder "+remote.path());
									remFS.createFolder(remote);
									// Recording our own change keeps the remote journal from
									// sending it back locally.
									remFS.notifyJournalFileCreated(remDir, remote);
								} else {
									// If it's a file, upload it
									System.out.println("[FSSync] Action : upload to "+remote.path()+" from "+local.path());
									FSUtils.upload(remFS, new File(local.path()), remote);
									// Notify remote journal of our creation to prevent circular actions
									remFS.notifyJournalFileCreated(remDir, remote);
								}
							} else if (fe.type == 2) {
								// Delete remotely
								System.out.println("[FSSync] Action : remotely delete "+remote.path());
								remFS.deleteFiles(new GFile[] {remote});
								// Recording our own deletion keeps it from being sent back
								// locally.
								remFS.notifyJournalFileDeleted(remDir, remote);
							}
						}
					} catch (FileNotFoundException x) {
						
					}
						
				}
				locLatestEvent = locNext;
				remLatestEvent = remNext;
			} catch (IOException x) {
				x.printStackTrace();
			}
			
			try {
				// Wait between syncs
				int sleepms = 500;
				// With a SYNC_WAIT of 10000 this gives 20 waits of 500 ms. A SYNC_WAIT below 500
				// gives no pause at all.
				int sleeps = (FSConstants.SYNC_WAIT/sleepms);
				for (int i=0; i<sleeps; i++) {
					if (sync_now) {
						// Break early
						sync_now = false;
						break;
					}
					synchronized(sleep_LOCK) {
						sleep_LOCK.wait(sleepms);
					}
				}
				
			} catch (Exception x) {
				
			}
			
		}
	}

	/**
	 * Demo that syncs two local folders. Both journals are started before the sync thread first
	 * polls them.
	 */
	public static void main(String[] args) throws Exception {
		LocalFS fs1 = new LocalFS();
		LocalFS fs2 = new LocalFS();

		GFile f1 = LocalFS.getFile(new File("/Users/sampleuser/Desktop/FS Testing/FS1"));
		GFile f2 = LocalFS.getFile(new File("/Users/sampleuser/Desktop/FS Testing/FS2"));
		
		fs1.startJournaling(f1);
		fs2.startJournaling(f2);
		
		FSSync sync = new FSSync(fs1, f1, fs2, f2);
		sync.start();
		
	}
	
	
}

/*
 * Keeps a local and a remote GenericFS directory in step on a background thread. Each pass reads
 * new journal events from both sides, merges them into one list sorted by FSEventComparator, and
 * applies each change to the opposite side. Remote creations and changes become local folder
 * creations or downloads, local ones become remote folder creations or uploads, and deletions are
 * repeated on the other side, each followed by a journal notification on the side that was
 * changed. Between passes the thread waits up to FSConstants.SYNC_WAIT, cut short when
 * newEventsReady is called. Passes repeat until stop is set.
 */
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
import java.util.List;

public class FSSync extends Thread implements FSJournalListener {

	/**
	 * Root directories of the two sides; every event path is rebased from one root to the other
	 * with GFile.getFileRelativeTo.
	 */
	GenericFS locFS;
	GFile locDir;
	GenericFS remFS;
	GFile remDir;
	
	/**
	 * Read only at the top of the run loop, so setting it ends the thread after the current pass
	 * and its wait.
	 */
	boolean stop = false;
	
	public FSSync(GenericFS locFS, GFile locFile, GenericFS remFS, GFile remFile) {
		super();
		this.locFS=locFS;
		this.locDir=locFile;
		this.remFS=remFS;
		this.remDir=remFile;
		
		// A listener is registered only when the local side is a LocalFS; otherwise passes start
		// only after the full timed wait.
		if (locFS instanceof LocalFS) {
			((LocalFS)locFS).registerJournalListener(locDir, this);
		}
	}

	// *** SLEEP / CONTINUE HANDLER
	final Object sleep_LOCK = new Object();
	/**
	 * Set by newEventsReady and cleared by run when it cuts a wait short, so one notification
	 * skips the rest of one wait.
	 */
	boolean sync_now = false;
	@Override
	public void newEventsReady() {
		// Locking the object that run waits on lets notifyAll wake that wait at once.
		synchronized (sleep_LOCK) {
			sync_now=true;
			sleep_LOCK.notifyAll();
		}
	}

	// ************ ACTIONS ***************
	
	void download(File local, GFile remote) throws IOException {
		// Missing parent folders are created first, otherwise opening the FileOutputStream would
		// fail.
		File dir = local.getParentFile();
		if (!dir.exists()) {dir.mkdirs();}
		try(OutputStream target = new BufferedOutputStream(new FileOutputStream(local))){
			// Reads in FILE_DOWNLOAD_CHUNK steps up to remote.size as recorded in the GFile; a
			// size of two and a half chunks gives reads at offsets 0, one chunk and two chunks.
			for (long z = 0; z < remote.size; z+=FSConstants.FILE_DOWNLOAD_CHUNK) {
				byte[] dat = remFS.readFileChunk(remote, z, FSConstants.FILE_DOWNLOAD_CHUNK);
				System.out.println("[FSPane] Downloading +"+dat.length);
				target.write(dat);
			}
			remFS.closeFile(remote);
		}
		// Runs after the stream is closed, so the copied remote time is not replaced by the time
		// of the last write.
		local.setLastModified(remote.lastmodified);
	}

	/**
	 * Both paths are made canonical, resolving "..", and the local root itself or anything below
	 * it is accepted; adding the separator stops "/data/sync" from matching "/data/sync2/file".
	 */
	private boolean isInsideLocalDir(GFile local) throws IOException {
		String base = new File(locDir.path()).getCanonicalPath();
		String target = new File(local.path()).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	
	// ************ RUN ***************
	
	@Override
	public void run() {
		// Highest event numbers of the batches fully applied so far; -1 before any event has been read.
		long locLatestEvent = -1;
		long remLatestEvent = -1;
		while (!stop) {
			try {
				List<FSEvent> all = new ArrayList<>();
				// Each side returns only events after the last number it had processed.
				List<FSEvent> jloc = locFS.getJournalEvents(locDir,locLatestEvent);
				List<FSEvent> jrem = remFS.getJournalEvents(remDir,remLatestEvent);
				// The new highs are stored only after the whole batch is applied; an IOException
				// part way through leaves the old values, so the same events are fetched again
				// next pass.
				long newLocLatest = locLatestEvent;
				long newRemLatest = remLatestEvent;
				for (FSEvent re : jloc) {
					newLocLatest = Math.max(newLocLatest, re.eventNum);
					System.out.println("[FSSync] Local : "+re);
				}
				for (FSEvent re : jrem) {
					// Marks origin so the merged, sorted list can still be split back by side.
					re.remote=true;
					newRemLatest = Math.max(newRemLatest, re.eventNum);
					System.out.println("[FSSync] Remote : "+re);
				}
				all.addAll(jloc);
				all.addAll(jrem);
				all.sort(new FSEventComparator());
				
				// Process in order
				for (FSEvent fe : all) {
					// A FileNotFoundException skips just this event; any other IOException
					// abandons the rest of the batch and reaches the outer catch.
					try {
						if (fe.remote) {
							GFile remote = fe.file;
							// Same relative path, placed under the local root.
							GFile local = GFile.getFileRelativeTo(remDir, remote, locDir);
							// A remote path that resolves outside the local root, for example
							// through "..", is not applied locally.
							if (!isInsideLocalDir(local)) {
								System.out.println("[FSSync] Skipping event outside local folder : "+remote.path());
								continue;
							}
							// types 0 and 1 copy the file over, type 2 deletes it
							if (fe.type==0 || fe.type==1) {
								// Folders are created rather than downloaded.
								if (remote.dir) {
									System.out.println("[FSSync] Action : create local folder "+local.path());
									locFS.createFolder(local);
									locFS.notifyJournalFileCreated(locDir,local);
								}else {
									System.out.println("[FSSync] Action : download to "+local.path()+" from "+remote.path());
									download(new File(local.path()), remote);
									locFS.notifyJournalFileCreated(locDir,local);
								}
							}else if (fe.type==2) {
								System.out.println("[FSSync] Action : locally delete "+local.path());
								locFS.deleteFiles(new GFile[] {local});
								locFS.notifyJournalFileDeleted(locDir,local);
							}
						}else {
							GFile local = fe.file;
							// Local events are rebased to the remote root without the containment
							// check used for remote events.
							GFile remote = GFile.getFileRelativeTo(locDir,local,remDir);
							if (fe.type==0 || fe.type==1) {
								if (local.dir) {
									System.out.println("[FSSync] Action : create remote folder "+remote.path());
									remFS.createFolder(remote);
									remFS.notifyJournalFileCreated(remDir, remote);
								}else {
									System.out.println("[FSSync] Action : upload to "+remote.path()+" from "+local.path());
									// Streams the whole local file and sets the remote length to
									// the bytes read.
									FSUtils.upload(remFS, new File(local.path()), remote);
									remFS.notifyJournalFileCreated(remDir, remote);
								}
							}else if (fe.type==2) {
								System.out.println("[FSSync] Action : remotely delete "+remote.path());
								remFS.deleteFiles(new GFile[] {remote});
								remFS.notifyJournalFileDeleted(remDir, remote);
							}
						}
					}catch(FileNotFoundException x) {
						// can be ignored
					}
				}
				locLatestEvent = newLocLatest;
				remLatestEvent = newRemLatest;
			}catch(IOException x) {x.printStackTrace();}
			// sleep
			try {
				int sleepms = 500;
				// A SYNC_WAIT of 5000 gives ten 500 ms waits; a value below 500 gives none, so the
				// next pass starts at once.
				int sleeps = FSConstants.SYNC_WAIT / sleepms;
				for (int i = 0; i < sleeps; i++) {
					// Checked before each wait; a notifyAll during a wait wakes it, and the next
					// check breaks out.
					if (sync_now) {sync_now=false;break;}
					synchronized (sleep_LOCK) {
						sleep_LOCK.wait(sleepms);
					}
				}
			}catch(Exception x) { }
		}
	}
}

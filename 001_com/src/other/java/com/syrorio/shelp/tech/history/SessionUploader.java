/*
 * Keeps a queue of local session files to send to a tech server through TechClientFS, and saves
 * that queue in a shared folder so the private constructor of the singleton INSTANCE can reload
 * it. Items come in through the register, finished and updated hooks, which act only when the
 * client's permissions demand it, or through addFileToUpload. Each added item gets its own
 * SessionUploadThread on a pool once setTechClient has switched the pool on. SessionUploads counts
 * the running jobs of each session so the listener hears of a session's start and end. After the
 * last queued complete file of a session is uploaded, the server is notified.
 */
package com.syrorio.shelp.tech.history;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.mdupload.fs.FSMirror;
import com.syrorio.shelp.mdupload.fs.FSUtils;
import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.mdupload.fs.LocalFS;
import com.syrorio.shelp.mdupload.fs.TechClientFS;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.AbstractSession;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

import dortanix.jwutils.JWSystem;

import utils.dataservice.gziplist.SplitChunkList;
import utils.files.AtomicFileOutputStream;
import utils.files.FileUtil;
import utils.progtools.OnDemandThreadPool;
import utils.progtools.SaverUtil;
import utils.progtools.collections.FixedSizeMap;
import utils.stream.StreamUtils;

public class SessionUploader {
	
	/**
	 * Holds, per file, the size returned by the last whole-file upload, so the next whole-file
	 * upload of a growing file resumes from that position instead of from zero.
	 */
	private final FixedSizeMap<File, Long> fileToLastUploadedIndex = 
			new FixedSizeMap<File, Long>(1, 50);
	
	/**
	 * Prints only when the central verbose flag is on.
	 */
	public void log(String msg) {
		if (CentralDebugging.TECH_UI_SESSION_UPLOADER_VERBOSE)
			System.out.println("[SessionUploader] " + msg);
	}

	//============
	
	public class UploadQueue implements SaverUtil.SaveListener {
		
		/**
		 * Guards uploadItemQueue and is also taken by setTechClient, so each item is dispatched
		 * exactly once: either by addUploadItemToQueue after activation or by setTechClient's loop
		 * before it.
		 */
		private final Object LISTS_LOCK = new Object();
		/**
		 * removeFromQueue goes through this saver's queueSave, which calls back performSave.
		 */
		private final SaverUtil saverUtil = new SaverUtil("UploadQueue", 5000, this, true);

		//============
		
		private final LinkedList<UploadItem> uploadItemQueue = new LinkedList<UploadItem>();
		
		/**
		 * Kept in a folder shared by all app versions, so pending uploads survive a restart or an
		 * update.
		 */
		private final File queueFile = new File(JWSystem.getAllAppVersionsSharedFolder(), "upload.queue");
		
		//============
		
		protected void loadFrom(File queueFile) {
			// If queue file not exists, just return
			if (!queueFile.exists() || queueFile.length()==0)
				return;

			// OK, lets try to read queue file
			synchronized (LISTS_LOCK) {
				uploadItemQueue.clear();
				try {
					// Done before reading because the file is written with AtomicFileOutputStream;
					// the upload thread does the same for source files.
					AtomicFileOutputStream.prepareForReading(queueFile);
					BufferedInputStream bin = new BufferedInputStream(
							new FileInputStream(queueFile));
					try {
						// The first int is either QUEUE_HEADER, marking the versioned layout with
						// a range per record, or, in the older headerless layout, the item count
						// itself.
						int count = StreamUtils.readInt(bin);
						if (count==QUEUE_HEADER) {
							StreamUtils.readInt(bin); // Version
							count = StreamUtils.readInt(bin);
							for (int i=0;i<count;i++) {
								String session = StreamUtils.readNStringUTF8(bin, 1000);
								File file = new File(StreamUtils.readNStringUTF8(bin, 1000));
								long startTime = StreamUtils.readLong(bin);
								long offset = StreamUtils.readLong(bin);
								long length = StreamUtils.readLong(bin);
								// Every restored item without a range is marked complete, and its
								// session finished. Adding it to the queue dispatches an upload right
								// away while the pool is active.
								SessionUploads sessionUploads = getSessionUploads(session, startTime);
								sessionUploads.setSessionIsFinished(true);
								// A negative offset means a whole-file item, which is taken as
								// complete; for example offset 4096 and length 1024 gives an
								// incomplete range item whose file is kept after upload, while
								// offset -1 gives a complete item whose file is deleted.
								UploadItem item = new UploadItem(sessionUploads, file, offset<0);
								item.offset = offset;
								item.length = length;
								addUploadItemToQueue(item);
							}
						} else {
							// Older layout: only session, path and start time per record, so every
							// item is treated as a complete whole file.
							for (int i=0;i<count;i++) {
								String session = StreamUtils.readNStringUTF8(bin, 1000);
								File file = new File(StreamUtils.readNStringUTF8(bin, 1000));
								long startTime = StreamUtils.readLong(bin);
								SessionUploads sessionUploads = getSessionUploads(session, startTime);
								sessionUploads.setSessionIsFinished(true);
								UploadItem item = new UploadItem(sessionUploads, file, true);
								addUploadItemToQueue(item);
							}
						}
						log("Loaded queue of size " + count);
					} catch (IOException e) {
						// An IOException in the middle of the read leaves the items read so far in
						// the queue.
						e.printStackTrace();
					} finally {
						FileUtil.robustClose(bin);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Always returns true; before setTechClient activates the pool, the item only waits in the
		 * list.
		 */
		public boolean addUploadItemToQueue(UploadItem item) {
			synchronized (LISTS_LOCK) {
				uploadItemQueue.add(item);
				if (threadPoolActive)
					uploadThreadPool.runAsync(new SessionUploadThread(item));
			}
			return true;
		}
		
		public void saveTo(File queueFile) {
			synchronized (LISTS_LOCK) {
				log("Saving queue of size " + uploadItemQueue.size());
				// An empty queue deletes the file rather than writing a zero count, and loadFrom
				// returns early on a missing file.
				if (uploadItemQueue.size()==0) {
					if (queueFile.exists())
						queueFile.delete();
					return; 
				}

				try {
					AtomicFileOutputStream fout = new AtomicFileOutputStream(queueFile);
					try {
						// The record layout matches loadFrom's versioned branch: session ID,
						// absolute path, start time, offset, length.
						StreamUtils.writeInt(fout, QUEUE_HEADER);
						StreamUtils.writeInt(fout, 1); // Version
						StreamUtils.writeInt(fout, uploadItemQueue.size());
						for (UploadItem item:uploadItemQueue) {
							StreamUtils.writeStringUTF8(fout, item.sessionUpload.sessionID);
							StreamUtils.writeStringUTF8(fout, item.file.getAbsolutePath());
							StreamUtils.writeLong(fout, item.sessionUpload.startTime);
							StreamUtils.writeLong(fout, item.offset);
							StreamUtils.writeLong(fout, item.length);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						FileUtil.robustClose(fout);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void removeFromQueue(UploadItem itemUploading) {
			synchronized (LISTS_LOCK) {
				// LinkedList.remove uses UploadItem.equals, so it drops the first item with the
				// same session ID and file, which may be a different instance.
				uploadItemQueue.remove(itemUploading);
			}
			saverUtil.queueSave();
		}

		public int getQueuedItemsForSession(SessionUploads sessionUpload) {
			int count = 0;
			synchronized (LISTS_LOCK) {
				// Matches by SessionUploads.equals, that is, by session ID alone.
				for (UploadItem item:uploadItemQueue)
					if (item.sessionUpload.equals(sessionUpload))
						count++;
			}
			return count;
		}
		
		@Override
		public void performSave() {
			saveTo(queueFile);
		}

		public int getSize() {
			synchronized (LISTS_LOCK) {
				return uploadItemQueue.size();
			}
		}
		
	}

	
	//====================
	
	public static class SessionUploads {
		/**
		 * Identity for hashCode and equals is the session ID only; startTime plays no part.
		 */
		final String sessionID;
		final long startTime;
		boolean sessionIsFinished = false;
		/**
		 * Number of SessionUploadThreads currently in run for this session; going from 0 to 1 and
		 * back to 0 drives the listener's start and finish calls.
		 */
		transient int jobCount = 0;
		public SessionUploads(String sessionID, long startTime) {
			super();
			this.sessionID = sessionID;
			this.startTime = startTime;
		}				
		public void setSessionIsFinished(boolean sessionIsFinished) {
			this.sessionIsFinished = sessionIsFinished; 
		}
		@Override
		public int hashCode() {
			return sessionID.hashCode();
		}
		@Override
		public boolean equals(Object o) {
			if (o instanceof SessionUploads) {
				SessionUploads ui = (SessionUploads) o;
				return ui.sessionID.equals(sessionID);
			}
			return false;
		}
		public int incrementJob() {
			jobCount++;
			return jobCount;
		}
		public int decrementJob() {
			jobCount--;
			return jobCount;
		}
	}
	
	//====================
	
	public static class UploadItem {
		
		/**
		 * An offset of -1 marks a whole-file item; otherwise offset and length give the exact
		 * range to send.
		 */
		private long offset = -1;
		private long length = -1;
		
		final SessionUploads sessionUpload;
		final File file;
		boolean fileIsComplete = false;
		/**
		 * Set by the first thread that runs this instance; a later thread on the same instance
		 * aborts and removes the item from the queue.
		 */
		boolean itemIsBeingHandled = false;
		public UploadItem(SessionUploads sessionUpload, File file, boolean fileIsComplete) {
			super();
			this.sessionUpload = sessionUpload;
			this.file = file;
			this.fileIsComplete = fileIsComplete;
		}
		public UploadItem(SessionUploads sessionUpload, File file, boolean fileIsComplete, long offset, long length) {
			this(sessionUpload, file, fileIsComplete);
			this.offset = offset;
			this.length = length;
		}
		
		@Override
		public int hashCode() {
			// Agrees with equals, which compares session ID and file.
			return sessionUpload.hashCode() + file.getAbsolutePath().hashCode();
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof UploadItem) {
				UploadItem ui = (UploadItem) o;
				return (sessionUpload.sessionID.equals((( (UploadItem) o).sessionUpload.sessionID)) && ui.file.equals(file));
			}
			return false;
		}
	}

	//====================
	
	private final UploadQueue uploadQueue = new UploadQueue();
	
	/**
	 * Set from the client's permissions in setTechClient; until then the register, finished and
	 * updated hooks ignore files.
	 */
	private boolean alwaysUpload = false;
	
	private final HashMap<String, SessionUploads> sessionIDToSessionUploadsMap = new HashMap<String, SessionUploads>();

	//===========
	
	public boolean isUploadingOrQueued(String sessionID) {
		// Only running jobs count, so a session whose items sit in the queue with no thread in run
		// gives false.
		synchronized (sessionIDToSessionUploadsMap) {
			for (SessionUploads sessionUploads:sessionIDToSessionUploadsMap.values()) {
				if (sessionUploads.sessionID.equals(sessionID)) 
					return (sessionUploads.jobCount>0);
			}
		}
		return false;
	}
	
	private SessionUploads getSessionUploads(String sessionID, long startTime) {
		SessionUploads uploads;
		synchronized (sessionIDToSessionUploadsMap) {
			// The first call fixes startTime; later calls for the same ID reuse that object even
			// if they pass another start time.
			uploads = sessionIDToSessionUploadsMap.computeIfAbsent(sessionID, s -> new SessionUploads(s, startTime));
		}
		return uploads;
	}
	
	//====================
	
	final static int QUEUE_HEADER = -623242925;
	
	/**
	 * Building the singleton loads the saved queue.
	 */
	public final static SessionUploader INSTANCE = new SessionUploader();
	
	private boolean threadPoolActive = false;
	private final OnDemandThreadPool uploadThreadPool = new OnDemandThreadPool("UploadThreads", 5, 100, 5);
	
	private TechClient techClient; 
	private UploaderListener listener;
	
	//===============
	
	private boolean moreUploadsForThisSession(SessionUploads sessionUpload) {
		// Currently we just base this on the queue - if the queue is empty then we're done...
		if (uploadQueue.getQueuedItemsForSession(sessionUpload)==0) {
			// The entry is dropped once nothing is queued, so a later file for the same session
			// starts a fresh SessionUploads with a job count of 0.
			synchronized (sessionIDToSessionUploadsMap) {
				sessionIDToSessionUploadsMap.remove(sessionUpload.sessionID);
			}
			return false;
		}
		return true;
	}
	
	public void registerFileForUpload(AbstractSession session, File file) {
		if (alwaysUpload) {
			log("File (" + file + ") starting...");
			SessionUploads sessionUploads = getSessionUploads(session.getSessionID(), session.getStartTime());
			// Not complete, so after upload the local file is kept and the server is not notified.
			uploadQueue.addUploadItemToQueue(new UploadItem(sessionUploads, file, false));
		}
	}
	
	public void fileFinished(AbstractSession session, File file) {
		if (alwaysUpload) {
			log("File (" + file + ") finished...");
			SessionUploads sessionUploads = getSessionUploads(session.getSessionID(), session.getStartTime());
			// Complete, so after upload the local file is deleted and the session may be reported
			// to the server.
			uploadQueue.addUploadItemToQueue(new UploadItem(sessionUploads, file, true));
		}
	}
	
	public void fileUpdated(AbstractSession session, File file, long offset, long length) {
		if (alwaysUpload) {
			log("File (" + file + ") updated (offset:"+offset+" length:"+length+")...");
			SessionUploads sessionUploads = getSessionUploads(session.getSessionID(), session.getStartTime());
			// A range item sends exactly offset to offset plus length, written at the same offset
			// in the target.
			uploadQueue.addUploadItemToQueue(new UploadItem(sessionUploads, file, false, offset, length));
		}
	}
	
	public void fileRemoved(AbstractSession session, File file) {
		if (alwaysUpload) {
		}
	}
	
	//================
	
	private SessionUploader() {
		// Restored items are queued here and dispatched once setTechClient provides the client.
		uploadQueue.loadFrom(uploadQueue.queueFile);
	}

	/**
	 * Must be called before any upload runs, because the threads use techClient; the loop
	 * dispatches items loaded from disk or added earlier.
	 */
	public void setTechClient(TechClient techClient) {
		this.techClient = techClient;
		this.alwaysUpload = techClient.getPermissions().mustAlwaysUpload();
		synchronized (uploadQueue.LISTS_LOCK) {
			if (!threadPoolActive) {
				threadPoolActive = true;
				for (UploadItem item:uploadQueue.uploadItemQueue)
					uploadThreadPool.runAsync(new SessionUploadThread(item));
			}
		}
	}
	
	public void setUploaderListener(UploaderListener listener) {
		this.listener = listener;
	}

	//================
	
	class SessionUploadThread implements FSMirror.ProgressListener, Runnable {
		private final UploadItem itemUploading;
		private final String sessionID;
		private long totalToUpload;
		private long totalUploaded;

		public SessionUploadThread(UploadItem itemUploading) {
			this.itemUploading = itemUploading;
			this.sessionID = itemUploading.sessionUpload.sessionID;
		}
		
		@Override
		public void run() {
			log("Queue size is currently " + uploadQueue.getSize());
			log("["+hashCode()+"] Instructed to upload " + itemUploading.file + " [sessionID:" + sessionID + ", finished:" + itemUploading.fileIsComplete + "]");
			if (itemUploading.itemIsBeingHandled) {
				log("["+hashCode()+"] Aborting as item is already being handled.");
				uploadQueue.removeFromQueue(itemUploading);
				return;
			}
			itemUploading.itemIsBeingHandled = true;
			final SessionUploads sessionUpload = itemUploading.sessionUpload;
			final long startTime = itemUploading.sessionUpload.startTime;
			log("["+hashCode()+"] Exists: " + itemUploading.file.exists());
			if (!itemUploading.file.exists()) {
				// Get rid of it from the queue.
				uploadQueue.removeFromQueue(itemUploading);
			} else {
				// Notify the listener when the first job of this session starts
				if (sessionUpload.incrementJob() == 1) {
					try {
						if (listener!=null)
							listener.startingSessionUpload(sessionID);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				try {
					// Get tech details
					File targetFile = new File(techClient.getVideoFileName(startTime, sessionID, ".esvf"));
					// A split chunk keeps its part number in the target name.
					int part = SplitChunkList.getPart(itemUploading.file);
					if (part>0) {
						targetFile = SplitChunkList.setPart(targetFile, part);
					}
					File file = itemUploading.file;
					AtomicFileOutputStream.prepareForReading(file);
					// A local file whose name starts with a dot goes to a hidden target named "."
					// plus the name plus ".tmp".
					if (file.getName().startsWith(".")) {
						targetFile = new File(targetFile.getParentFile(), "." + targetFile.getName() + ".tmp");
					}
					TechClientFS techFS = new TechClientFS(techClient, "SG_Server");
					LocalFS localFS = new LocalFS();
					GFile sourceGFile = LocalFS.getFile(file);
					// The target's modification time, size and hidden flag come from the local
					// file.
					GFile targetGFile = new GFile(targetFile.getPath(), targetFile.getName(), file.lastModified(), file.length(), targetFile.isDirectory(), file.isHidden());
					log("["+hashCode()+"] Sending...");
					if (itemUploading.offset>=0) {
						FSUtils.upload(localFS, sourceGFile, itemUploading.offset, itemUploading.length, techFS, targetGFile, itemUploading.offset, null);
					} else {
						Long lastUploadedOffset = fileToLastUploadedIndex.get(file);
						if (lastUploadedOffset==null)
							lastUploadedOffset = 0L;
						// For example, a first upload returning 10000 stores 10000, so the next
						// whole-file upload of that file starts at 10000; a return of -1 keeps the
						// old position.
						long newFileSize = FSUtils.upload(localFS, sourceGFile, lastUploadedOffset, techFS, targetGFile, lastUploadedOffset, null);
						if (newFileSize!=-1) {
							fileToLastUploadedIndex.put(file, newFileSize);
						}
					}
					// Removed before deleting and checking for more items, so this item no longer
					// counts as queued for its session.
					uploadQueue.removeFromQueue(itemUploading);
					if (itemUploading.fileIsComplete) {
						log("["+hashCode()+"] Upload complete. Deleting local copy.");
						file.delete();
						// Determine if more uploads, if not then finish...
						if (!moreUploadsForThisSession(itemUploading.sessionUpload)) {
							log("["+hashCode()+"] No more uploads for this session...");
							techClient.notifyServerOfUploadedVideo(startTime, sessionID);
						}
					}
				} catch (Exception e) {
					// After a failure the item stays in the queue and its file stays on disk, so
					// it is written out with the next save.
					e.printStackTrace();
					
				} finally {
					// Runs in finally, so a failed upload still lowers the count and can end the
					// session for the listener.
					if (sessionUpload.decrementJob() == 0) {
						try {
							if (listener!=null)
								listener.finishedSessionUpload(sessionID);
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				}
			}
		}

		// Callbacks from the progress listener interface
		@Override
		public void transferred(long bytes) {
			// Adds up bytes across callbacks and reports the running total against the size from
			// totalSize.
			totalUploaded += bytes;
			listener.progress(sessionID, totalUploaded, totalToUpload);;
		}
		@Override
		public void totalSize(long size) {
			totalToUpload = size;
		}
		@Override
		public boolean cancelled() {
			// Never asks the transfer to stop.
			return false;
		}
		
	};

	//=================
	
	public void addFileToUpload(AbstractSession session, File file, boolean fileIsFinished, boolean sessionIsFinished) {
		addFileToUpload(session.getSessionID(), session.getStartTime(), file, fileIsFinished, sessionIsFinished);
	}
	
	private void addFileToUpload(String sessionID, long startTime, File file, boolean fileIsFinished, boolean sessionIsFinished) {
		SessionUploads sessionUploads = getSessionUploads(sessionID, startTime);
		// Overwrites the session's finished flag on each call.
		sessionUploads.sessionIsFinished = sessionIsFinished;
		UploadItem item = new UploadItem(sessionUploads, file, fileIsFinished);
		// Saves at once, unlike the hooks, whose items are written only by the next save after a
		// removal.
		if (uploadQueue.addUploadItemToQueue(item))
			uploadQueue.performSave();
	}

	//=================
	
	public interface UploaderListener {
		/**
		 * Called when a session's running job count goes from 0 to 1; finishedSessionUpload is
		 * called when it drops back to 0.
		 */
		void startingSessionUpload(String sessionID);
		void progress(String sessionID, long totalUploaded, long totalToUpload);
		void finishedSessionUpload(String sessionID);
	}

}

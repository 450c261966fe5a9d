/*
 * Keeps a persistent queue of session recordings to upload through a TechClient, and drains it on
 * one background thread. The constructor restores the queue from a shared queue file, then starts
 * the worker. addFileToUpload appends an item, saves the queue and wakes the worker. The worker
 * takes the head item, mirrors each of its split chunk files to the server, tells the server the
 * video is complete, deletes the local chunks, and then removes the item and saves the queue
 * again. The list is both the lock and the wait/notify condition for every queue access.
 */
package com.syrorio.shelp.tech.history;

import com.syrorio.shelp.mdupload.fs.FSMirror;
import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.mdupload.fs.LocalFS;
import com.syrorio.shelp.mdupload.fs.TechClientFS;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.AbstractSession;
import utils.stream.StreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;

import dortanix.jwutils.JWSystem;

import utils.dataservice.gziplist.SplitChunkList;
import utils.files.AtomicFileOutputStream;
import utils.files.FileUtil;

public class SessionUploader {
	/**
	 * Every read or change of this list, and the wait/notify handshake between adders and the
	 * worker, happens while holding its monitor.
	 */
	private final LinkedList<UploadItem> idsToUpload = new LinkedList<UploadItem>();	
	// we put sessions on a queue to upload
	
	private File queueFile = new File(JWSystem.getAllAppVersionsSharedFolder(), "upload.queue");
	private final SessionUploadThread sessionUploadThreadHandler;
	private TechClient tc;
	private Thread uploadThread;
	private UploadItem currentItem;
		
	public SessionUploader(TechClient tc) {
		// The queue is restored before the worker starts, so the worker's first emptiness check
		// already sees the persisted items.
		loadFrom();
		this.tc = tc;
		sessionUploadThreadHandler = new SessionUploadThread();
		uploadThread = new Thread(sessionUploadThreadHandler, "SessionUploadThread");
		uploadThread.start();
	}
	
	/**
	 * Writes the item count and then, for each item, its session ID, absolute file path and start
	 * time, which is the layout loadFrom reads back. An empty queue deletes the file instead of
	 * writing a count of zero.
	 */
	private void saveTo() {
		synchronized (idsToUpload) {
			System.out.println("[SessionUploader] Saving queue of size " + idsToUpload.size());
			if(idsToUpload.size() == 0) {
				if(queueFile.exists()) {
					queueFile.delete();
				}
				return;
			}
			
			try {
				AtomicFileOutputStream fout = new AtomicFileOutputStream(queueFile);
				
				try {
					StreamUtils.writeInt(fout, idsToUpload.size());
					for(UploadItem item : idsToUpload) {
						StreamUtils.writeStringUTF8(fout, item.sessionID);
						StreamUtils.writeStringUTF8(fout, item.file.getAbsolutePath());
						StreamUtils.writeLong(fout, item.startTime);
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

	/**
	 * A missing or zero-length file leaves the queue as it is. If reading fails partway, the items
	 * read so far stay queued.
	 */
	private void loadFrom() {
		if(!queueFile.exists() || queueFile.length() == 0)
			return;
		
		synchronized (idsToUpload) {
			idsToUpload.clear();
			
			try {
				AtomicFileOutputStream.prepareForReading(queueFile);
				BufferedInputStream bin = new BufferedInputStream(new FileInputStream(queueFile));
				
				try {
					int count = StreamUtils.readInt(bin);
					System.out.println("[SessionUploader] Loading queue of size " + count);
					
					for(int i = 0; i < count; i++) {
						UploadItem item = new UploadItem();
						item.sessionID = StreamUtils.readNStringUTF8(bin, 1000);
						item.file = new File(StreamUtils.readNStringUTF8(bin, 1000));
						item.startTime = StreamUtils.readLong(bin);
						idsToUpload.add(item);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					FileUtil.robustClose(bin);
				}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
	}

	class UploadItem {
		String sessionID;
		File file;
		long startTime;
		
		/**
		 * Two items are equal when their session IDs match, whatever their file or start time.
		 */
		public boolean equals(Object o) {
			return o instanceof UploadItem && ((UploadItem)o).sessionID .equals(sessionID);
		}
	}
		
	class SessionUploadThread implements Runnable, FSMirror.ProgressListener {		
		private boolean die = false;
		private byte[] buffer = new byte[50 * 1024];
		private String id;
		private long totalToUpload;
		private long totalUploaded;
		private int failuresInRow;
		
		public void die() {
			die = true;
		}
		
		public void run() {			
			while(!die) {
				synchronized (idsToUpload) {
					System.out.println("[SessionUploader] About to wait.");
					// Size is checked again after each wake, so a spurious wakeup or an interrupt
					// goes back to waiting while the queue is still empty.
					while(idsToUpload.size() == 0) {
						try {
							idsToUpload.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						System.out.println("[SessionUploader] Woke up! " + idsToUpload.size() + " items in queue for me to deal with.");
					}
					
					// The head is only read, not removed, so the saved queue still holds it if the
					// process stops mid-upload.
					currentItem = idsToUpload.getFirst();
				}
				
				if(currentItem != null) {
					
					id = currentItem.sessionID;
					long startTime = currentItem.startTime;
					System.out.println("[SessionUploader] Instructed to upload " + currentItem.file + " [" + id + "]");

					File sourceFirstFile = currentItem.file;
					boolean uploadFailed = false;
					
					// If the first chunk is missing, nothing is uploaded and uploadFailed stays
					// false, so the item is dropped as handled.
					if(sourceFirstFile.exists()) {
						try {
							listener.starting(id);
						} catch(Throwable t) {t.printStackTrace();}
						
						try {
							
							File targetFile = new File(tc.getVideoFileName(startTime, id, ".svf"));
							
							File sourceFile = sourceFirstFile;
							LinkedList<File> uploadedChunks = new LinkedList<File>();
							
							// upload each split chunk in turn until no further chunk exists
							while(sourceFile.exists()) {
								// Each chunk is uploaded; local copies are deleted once all have
								// uploaded and the server is notified. iterate
								// advances source and target together, so chunk names stay paired.
								AtomicFileOutputStream.prepareForReading(sourceFile);
								
								TechClientFS techFS = new TechClientFS(tc,"SG_Server");				
								LocalFS localFS = new LocalFS();
								
								GFile sourceGFile=LocalFS.getFile(sourceFile);
								GFile targetGFile=new GFile(targetFile.getPath(),targetFile.getName(),sourceFile.lastModified(),sourceFile.length(),targetFile.isDirectory(),sourceFile.isHidden());
								
								new FSMirror().mirror(localFS, sourceGFile, techFS, targetGFile);
								
								System.out.println("[SessionUploader] Upload complete.");
								
								uploadedChunks.add(sourceFile);
								sourceFile = SplitChunkList.iterate(sourceFile);		
								targetFile = SplitChunkList.iterate(targetFile);		
							}							

							
							// This is reached only when every chunk mirrored without an exception.
							// Any earlier failure leaves all chunks on disk, so a retry starts
							// again from the first chunk.
							tc.notifyServerOfUploadedVideo(startTime, id);
							for(File chunk : uploadedChunks) {
								chunk.delete();
							}
							
						} catch(Exception e) {
							e.printStackTrace();
							uploadFailed = true;
						} finally {
							try {
								listener.done(id);
							} catch(Throwable t) {t.printStackTrace();}
						}						
					}

					if(uploadFailed) {
						// The item stays queued, moved to the back so the others still upload. Once
						// every queued item has failed in a row, they are tried again when another
						// item is added or after a restart.
						synchronized (idsToUpload) {
							idsToUpload.removeFirst();
							idsToUpload.addLast(currentItem);
							saveTo();
							// For example, with three queued items that each fail, the third
							// failure in a row brings the counter to 3, which resets it and blocks
							// until addFileToUpload calls notify.
							if(++failuresInRow >= idsToUpload.size()) {
								failuresInRow = 0;
								try {
									idsToUpload.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						currentItem = null;
						continue;
					}
					// One success breaks the run of failures, so the counter starts again from
					// zero.
					failuresInRow = 0;

					// don't need to try again, just continue
					synchronized (idsToUpload) {
						// The item is removed once handled, and the shortened queue is saved.
						idsToUpload.removeFirst();
						saveTo();
					}
					currentItem = null;
				}
								
			}
		}

		public void transferred(long bytes) {
			// Adds up bytes over calls and reports the running total against the size last given
			// to totalSize.
			totalUploaded+=bytes;
			listener.progress(id, totalUploaded, totalToUpload);
		}

		public void totalSize(long size) {
			totalToUpload=size;
		}

		public boolean cancelled() {
			return false;
		}
	}
	private UploaderListener listener;

	public void addFileToUpload(AbstractSession session, File file) {
		synchronized (idsToUpload) {
			UploadItem item = new UploadItem();
			item.file = file;
			item.startTime = session.getStartTime();
			item.sessionID = session.getSessionID();
			idsToUpload.add(item);
			saveTo();
			// This wakes the worker whether it is waiting on an empty queue or after every item
			// has failed.
			idsToUpload.notify();
		}
	}

	public void addFileToUpload(String id, long startTime, File file) {
		// A null file is ignored. A null id deletes the file instead of queuing it.
		if(file == null) return;
		
		synchronized (idsToUpload) {		
			UploadItem item = new UploadItem();
			item.file = file;
			item.startTime = startTime;
			if (id!=null) {
				item.sessionID = id;
				idsToUpload.add(item);
				saveTo();
				idsToUpload.notify();
			} else {
				file.delete();
			}
		}
	}

	public boolean isUploadingOrQueued(String sessionID) {
		synchronized (idsToUpload) {
			// Matches by session ID against the item being worked on and against every queued
			// item.
			if(currentItem != null && currentItem.sessionID.equals(sessionID))
				return true;
			
			for(UploadItem newItem : idsToUpload) {
				if(newItem.sessionID.equals(sessionID))
					return true;
			}
			
			return false;
		}		
	}

	public void setUploaderListener(UploaderListener listener) {
		this.listener = listener;		
	}
	
	interface UploaderListener {
		void starting(String sessionID);
		void progress(String sessionID, long bytesUploaded, long totalBytes);
		void done(String sessionID);
	}
	
}

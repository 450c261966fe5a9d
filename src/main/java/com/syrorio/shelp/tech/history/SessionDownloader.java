/*
 * Downloads a recording stored as videoDetails.parts chunk files from the server into
 * targetDirectory, reporting to a DownloaderListener. run first calls starting. For each part it
 * mirrors the remote chunk into a fresh temp file through FSMirror, renames that file into the
 * target directory under the chunk's name, records it, and moves to the next chunk name with
 * SplitChunkList.iterate. Byte progress arrives through the transferred callback and is summed
 * against the video's total length. The finally block of run calls done once, whether run ends
 * normally, by die or by an exception.
 */
package com.syrorio.shelp.tech.history;

import com.syrorio.shelp.mdupload.fs.FSMirror;
import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.mdupload.fs.LocalFS;
import com.syrorio.shelp.mdupload.fs.TechClientFS;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.AbstractSession;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import utils.dataservice.gziplist.SplitChunkList;

/**
 * Download a recording, piece by piece
 */
public class SessionDownloader implements Runnable,FSMirror.ProgressListener {

	/**
	 * 50 * 1024 = 51200 bytes.
	 */
	public static final int MAX_SIZE_CHUNK=50*1024;
	
	/**
	 * Part files in the order they were moved into the target directory; filled by run and read
	 * through getDownloadedFiles.
	 */
	private ArrayList<File> downloadedFiles = new ArrayList<File>();
	private TechClient tc;
	private AbstractSession session;
	private TechClient.VideoDetails videoDetails;
	private DownloaderListener listener;
	private File targetDirectory;
	/**
	 * Running sum over all parts; it is never reset between parts.
	 */
	private long totalTransferred=0;
	
	public ArrayList<File> getDownloadedFiles() {
		return downloadedFiles;
	}
	
	interface DownloaderListener {
		public void starting(String videoID);
		public void progress(String videoID,long transferred,long totalSize);
		public void done(boolean successful, String videoID, File toDirectory);
	}

	
	public SessionDownloader(TechClient tc,AbstractSession session,TechClient.VideoDetails videoDetails,File targetDirectory,DownloaderListener listener) {
		this.session=session;
		this.videoDetails=videoDetails;
		this.tc=tc;
		this.listener=listener;
		this.targetDirectory=targetDirectory;
	}
	
	/**
	 * Checked only after a part's mirror call returns, so the current part finishes first; when
	 * set, run returns with worked false, and done still reports it.
	 */
	private boolean die=false;
	
	/**
	 * Die as quickly as we can
	 */
	public void die() {
		die=true;
	}
	
	@Override
	public void run() {
		System.out.println("[SessionDownloader] Starting download of "+videoDetails.videoID);
		try {
			// Listener failures are caught here and in the other callbacks so a faulty listener
			// cannot stop the download.
			listener.starting(videoDetails.videoID);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		boolean worked=true;
		
		try {
		
			TechClientFS techFS=new TechClientFS(tc,"SG_Server");
			// Remote name of the first chunk, built from the session's start time, session ID and
			// ".svf"; later chunk names are derived from it at the end of each pass.
			File targetFile=new File(tc.getVideoFileName(session.getStartTime(),session.getSessionID(),".svf"));
			System.out.println("[SessionDownloader] Target file is "+targetFile);
			
			// download each file chunk and store in same named file in temp dir, then move to actual video dir
			for (int i=0; i<videoDetails.parts; i++) {
				
				File tmpFile=File.createTempFile("shvideo","tmp");
				BufferedOutputStream fout=new BufferedOutputStream(new FileOutputStream(tmpFile));
				
				try {
					FSMirror mirror=new FSMirror(this);
					LocalFS localFS=new LocalFS();
					GFile sourceGFile=LocalFS.getFile(tmpFile);
					System.out.println("[SessionDownloader] Source GFile is "+sourceGFile.path()+" - "+sourceGFile.name);
					GFile targetGFile=new GFile(targetFile.getPath(),targetFile.getName(),targetFile.lastModified(),targetFile.length(),targetFile.isDirectory(),targetFile.isHidden());
					System.out.println("[SessionDownloader] Target GFile is "+targetGFile.path()+" - "+targetGFile.name);

					// Despite their names, targetGFile describes the remote chunk, paired with
					// techFS, and sourceGFile describes the local temp file, paired with localFS.
					mirror.mirror(techFS, targetGFile, localFS, sourceGFile);
				} finally {
					fout.close();
				}

				if (die) {
					worked=false;
					return;
				}
				
				File partFile=new File(targetDirectory,targetFile.getName());
				System.out.println("[SessionDownloader] Download complete. Renaming local copy:");
				System.out.println("[SessionDownloader] Rename from "+tmpFile.getAbsolutePath());
				System.out.println("[SessionDownloader] Rename to "+partFile.getAbsolutePath());
				// Once any rename fails, worked stays false, but the loop goes on and the part
				// file is still added to the list.
				worked=worked && tmpFile.renameTo(partFile);
				downloadedFiles.add(partFile);
				
				// Advances to the next chunk's name for the following pass.
				targetFile=SplitChunkList.iterate(targetFile);
				
			}

		} catch (Exception e) {
			// something bad happened
			e.printStackTrace();
			// Any exception abandons the remaining parts and reports failure.
			worked=false;
		} finally {
			// tell listener
			try {
				listener.done(worked, videoDetails.videoID, targetDirectory);
			} catch (Throwable t) {
				t.printStackTrace();
			}			
		}
		
		
	}

	@Override
	public void transferred(long bytes) {
		// Two callbacks of 51200 and 20000 bytes report 71200 against lengthInBytes.
		totalTransferred+=bytes;
		try {
			listener.progress(videoDetails.videoID,totalTransferred,videoDetails.lengthInBytes);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void totalSize(long size) {
		// do nothing. The total size comes from the video details
	}

	@Override
	public boolean cancelled() {
		return false;
	}


}

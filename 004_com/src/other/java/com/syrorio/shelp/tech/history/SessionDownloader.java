/*
 * Downloads a recorded session video from the server, part by part, into a target directory on a
 * background thread. run() mirrors each part from the TechClient file system into a temp file
 * through FSMirror, then renames it into the target directory under the part's server name. It
 * records each part in downloadedFiles and moves on to the next part's name with
 * SplitChunkList.iterate. FSMirror calls transferred() as bytes arrive, and a running total goes
 * to the listener. die() sets a flag that is read between parts, and the listener hears starting
 * first and done last.
 */
package com.syrorio.shelp.tech.history;

import com.syrorio.shelp.common.video.VideoUtils;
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

public class SessionDownloader implements Runnable, FSMirror.ProgressListener
{
	public static final int MAX_SIZE_CHUNK = (50*1024);
	
	/**
	 * Part files moved into targetDirectory, in download order; run() fills it, so read it after
	 * done has fired.
	 */
	private ArrayList<File> downloadedFiles;
	public ArrayList<File> getDownloadedFiles() { return downloadedFiles; }
	
	private TechClient tc;
	private TechClient.VideoDetails videoDetails;
	private DownloaderListener listener;
	/**
	 * Set by die() and read by run() only after a part's mirror call returns, so a stop takes
	 * effect between parts.
	 */
	private boolean die = false;
	/**
	 * Byte count across all parts, so progress is reported for the whole video rather than per
	 * part.
	 */
	private long totalTransferred = 0;	
	private AbstractSession session;
	private File targetDirectory;

	public SessionDownloader(TechClient tc, AbstractSession session, TechClient.VideoDetails videoDetails, File targetDirectory, DownloaderListener listener)
	{
		this.downloadedFiles = new ArrayList<File>();
		this.session = session;
		this.videoDetails = videoDetails;
		this.tc = tc;
		this.listener = listener;
		
		this.targetDirectory = targetDirectory;
	}

	public void die()
	{
		this.die = true;
	}

	@Override
	public void run()
	{				
		System.out.println("[SessionDownloader] Starting download of " + videoDetails.videoID);
		
		// Listener failures are caught and printed so they do not abort the download.
		try { listener.starting(videoDetails.videoID); }
		catch(Throwable t) { t.printStackTrace(); }
		
		// Stays true only while no exception has occurred, die() has not been seen and each rename
		// so far has succeeded.
		boolean worked=true;
		try
		{
			// Download each of the serial "parts" of the video in turn
			// through the TechClient file system.
			
			TechClientFS techFS = new TechClientFS(tc, "SG_Server");
			// Server-side path of the first part; the end of each loop pass derives the next
			// part's path from it.
			File targetFile = VideoUtils.getServerVideoFile(session.getStartTime(), session.getSessionID(), ".svf");
			System.out.println("[SessionDownloader] Target file is " + targetFile);

			for(int i=0; i<videoDetails.parts; i++)
			{
				// Each part goes into its own fresh temp file, which is renamed away once
				// complete.
				final File tmpFile = File.createTempFile("shvideo", "tmp");
				final BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(tmpFile));
				try
				{
					final LocalFS localFS = new LocalFS();
					final GFile sourceGFile = LocalFS.getFile(tmpFile);
					System.out.println("[SessionDownloader] Source GFile is "+sourceGFile.path()+" - " + sourceGFile.name);

					// Wraps the server path as a GFile; its timestamp, length and flags are read
					// from a local File with the same path.
					GFile targetGFile = new GFile(
							targetFile.getPath(), 
							targetFile.getName(),
							targetFile.lastModified(), 
							targetFile.length(), 
							targetFile.isDirectory(), 
							targetFile.isHidden());

					System.out.println("[SessionDownloader] Target GFile is "+targetGFile.path()+" - " + targetGFile.name);

					// Mirrors techFS into localFS with this object as progress listener, so
					// transferred() receives this part's bytes.
					new FSMirror(this).mirror(
							techFS, 
							targetGFile, 
							localFS, 
							sourceGFile);
				}
				finally
				{
					fout.close(); // need to close.
				}

				// Download - complete.
				// if the file operation was aborted (e.g user clicked cancel) then
				// don't carry on mirroring files
				if(die) {
					worked = false;
					break;
				}
				
				// move the file from the temp directory to the dest directory.
				final File partFile = new File(targetDirectory, targetFile.getName());
				System.out.println("[SessionDownloader] Download complete. Renaming local copy:");
				System.out.println("[SessionDownloader] Rename from " + tmpFile.getAbsolutePath());
				System.out.println("[SessionDownloader] Rename to " + partFile.getAbsolutePath());
				worked = worked && tmpFile.renameTo(partFile);
				downloadedFiles.add(partFile);
				
				// iterate to the next chunk.
				targetFile = SplitChunkList.iterate(targetFile);
			}			
		}
		catch(Exception e) {
			e.printStackTrace();
			worked = false;
		}
		finally
		{
			// Runs after success, cancel or exception alike, so the listener hears the final
			// result once.
			try { listener.done(worked, videoDetails.videoID, targetDirectory); }
			catch(Throwable t) { t.printStackTrace(); }
		}		
	}
	
	@Override
	public void transferred(long bytes)
	{
		// Example: transfers of 1000 and then 500 bytes report 1000 and then 1500 against
		// lengthInBytes.
		this.totalTransferred += bytes;
		try { listener.progress(videoDetails.videoID, totalTransferred, videoDetails.lengthInBytes); }
		catch(Throwable t) { t.printStackTrace(); }
	}

	@Override
	public void totalSize(long size) {}

	/**
	 * Always false, so the die flag is not passed to FSMirror through this callback.
	 */
	@Override
	public boolean cancelled() { return false; }

	/**
	 * Callbacks from the download thread: starting once, progress per transfer and done once with
	 * the success flag.
	 */
	interface DownloaderListener
	{
		public void starting(String videoID);
		public void progress(String videoID, long bytesTransferred, long totalBytes);
		public void done(boolean worked, String videoID, File targetDirectory);
	}
}

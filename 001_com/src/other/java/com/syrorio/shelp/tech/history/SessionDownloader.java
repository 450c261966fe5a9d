package com.syrorio.shelp.tech.history;

import com.syrorio.shelp.mdupload.fs.FSMirror;
import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.mdupload.fs.LocalFS;
import com.syrorio.shelp.mdupload.fs.TechClientFS;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.messages.RecordingDetails;
import com.syrorio.shelp.proxy.types.AbstractSession;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import utils.dataservice.gziplist.SplitChunkList;

/**
 * Represents an attempt to download a session's ESVF file parts from the server.
 */
public class SessionDownloader implements FSMirror.ProgressListener, Runnable {

	/** The TechClient that will be doing the transfer. */
	private TechClient tc;
	private RecordingDetails videoDetails;
	/**
	 * Checked only between parts; when true, the loop stops and done reports failure.
	 */
	private boolean die = false;
	private DownloaderListener listener;
	/**
	 * Accumulates across all parts, so progress is measured against the whole recording's
	 * lengthInBytes.
	 */
	private long totalTransferred = 0;
	private File targetDirectory;
	private ArrayList<File> downloadedFiles = new ArrayList<File>();
	private AbstractSession session;

	/**
	 * Constructs a downloader, this must be run manually.
	 * 
	 * @param videoDetails
	 *            The result that we need to download
	 * @param targetDirectory
	 *            Where we're putting the download
	 * @param listener
	 *            So we can notify on download completion
	 */
	public SessionDownloader(final TechClient tc, AbstractSession session, final RecordingDetails videoDetails,
			final File targetDirectory, DownloaderListener listener) {

		this.session = session;
		this.videoDetails = videoDetails;
		this.tc = tc;
		this.listener = listener;
		this.targetDirectory = targetDirectory;
	}

	/**
	 * Listener calls are wrapped so a listener exception cannot stop the download. done is always
	 * called from finally, even after a failure.
	 */
	public void run() {
		System.out.println("[SessionDownloader] Starting download of " + videoDetails.videoID);
		try {
			listener.starting(videoDetails.videoID);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		boolean worked = true;
		try {

			TechClientFS techFS = new TechClientFS(tc, "SG_Server");

			// get the target file
			File targetFile = new File(tc.getVideoFileName(session.getStartTime(), session.getSessionID(), ".esvf"));
			System.out.println("[SessionDownloader] Target file is " + targetFile);

			for (int part = 0; part < videoDetails.parts; part++) {
				// download each part into a tmp location, then move it into the target directory.

				// Let's copy the file.
				File tmpFile = File.createTempFile("shvideo", "tmp");

				try (BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(tmpFile));) {

					LocalFS localFS = new LocalFS();
					GFile sourceGFile = LocalFS.getFile(tmpFile);
					System.out.println("[SessionDownloader] Source GFile is " + sourceGFile.path() + " - "
							+ sourceGFile.name);

					// Metadata is read from the local filesystem at this path; for a missing file,
					// length and lastModified are 0.
					GFile targetGFile = new GFile(targetFile.getPath(), targetFile.getName(), targetFile.lastModified(),
							targetFile.length(), targetFile.isDirectory(), targetFile.isHidden());
					System.out.println("[SessionDownloader] Target GFile is " + targetGFile.path() + " - "
							+ targetGFile.name);
					new FSMirror(this).mirror(techFS, targetGFile, localFS, sourceGFile);

				}
				if (die) {
					worked = false;
					break;
				} else {
					// rename!
					File partFile = new File(targetDirectory, targetFile.getName());
					System.out.println("[SessionDownloader] Download complete. Renaming local copy:");
					System.out.println("[SessionDownloader] Rename from " + tmpFile.getAbsolutePath());
					System.out.println("[SessionDownloader] Rename to " + partFile.getAbsolutePath());
					// Once any rename fails, worked stays false, but the remaining parts are still
					// fetched.
					worked = worked && tmpFile.renameTo(partFile);
					// Added after every rename attempt, whether or not the rename succeeded.
					downloadedFiles.add(partFile);
					// prepare for next chunk
					targetFile = SplitChunkList.iterate(targetFile);

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			worked = false;
		} finally {
			try {
				listener.done(worked, videoDetails.videoID, targetDirectory);
			} catch (Throwable t) {
				t.printStackTrace();
			}

		}
	}

	/**
	 * Returns the live list, which is filled on the download thread.
	 */
	public ArrayList<File> getDownloadedFiles() {
		return downloadedFiles;
	}

	/* ProgressListener Implementation */

	public void transferred(long bytes) {
		totalTransferred += bytes;
		try {
			listener.progress(videoDetails.videoID, totalTransferred, videoDetails.lengthInBytes);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Ignored; the total comes from videoDetails.lengthInBytes.
	 */
	public void totalSize(long size) { // no-op
	}

	/**
	 * Always false, so a part in progress is never cancelled.
	 */
	public boolean cancelled() {
		return false;
	}

	// --- NESTED CLASSES ---

	/**
	 * These callbacks are made on the thread running the downloader. To update the swing system, you'll need to call
	 * {@link java.awt.EventQueue#invokeLater(Runnable)}
	 */
	interface DownloaderListener {
		public void starting(String videoID);

		public void progress(String videoID, long transferred, long total);

		public void done(boolean worked, String videoID, File targetDirectory);
	}

}

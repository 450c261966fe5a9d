/*
 * Declares what a filesystem backend offers: chunked reads and writes keyed by GFile, listing,
 * creating, deleting and renaming, timestamps, and a per-directory event journal. FSUtils closes a
 * target, writes chunks at offsets, then sets its length. FSSync polls getJournalEvents with the
 * highest event number it has handled and reports its own changes through the notify methods, so
 * its own actions are not replayed as new events.
 */
package com.syrorio.shelp.mdupload.fs;

import com.syrorio.shelp.mdupload.fs.journal.FSEvent;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Abstraction of a generic filesystem type
 */
public interface GenericFS {
	
	public void closeFile(GFile f) throws IOException;
	public byte[] readFileChunk(GFile f, long start, int len) throws IOException;
	/**
	 * start is the offset in the file; start2 and len pick the slice of data; lastModified carries
	 * the source's timestamp.
	 */
	public void writeFileChunk(GFile f, long start, byte[] data, int start2, int len, long lastModified) throws IOException;

	public GFile uploadIntoDir(File f, GFile targetDir, FSProgress progress) throws IOException;
	public File downloadIntoDir(File targetDir, GFile remote, FSProgress progress) throws IOException;
	
	public void deleteFiles(GFile[] files) throws IOException;
	public GFile renameFile(GFile source, String name) throws IOException;
	public GFile[] listDir(GFile file) throws IOException;
	/**
	 * The listing from index fromIndex on, for callers that page through long listings.
	 */
	public default GFile[] listDir(GFile file, int fromIndex) throws IOException {
		// Each call builds the full listing and copies the tail: with 5 entries, fromIndex 3 gives
		// entries 3 and 4, fromIndex 9 gives an empty array, and zero or less returns the full
		// array.
		GFile[] all = listDir(file);
		if (fromIndex <= 0) return all;
		return java.util.Arrays.copyOfRange(all, Math.min(fromIndex, all.length), all.length);
	}
	public GVolume[] listRoots() throws IOException;
	public GFile createFolder(GFile f) throws IOException;
	public GFile createFolder(GFile parent, String newName) throws IOException;
	public GFile getParent(GFile of) throws IOException;
	
	public void requestFastTransport() throws IOException;
	
	public long getFileSize(GFile f) throws IOException;
	public int[] getHashes(GFile f, boolean last) throws IOException;
	
	public long getLastModifiedTime(GFile f) throws IOException;
	public void setLastModifiedTime(GFile f, long lastmod) throws IOException;
	
	public long getRemoteTime() throws IOException;

	public void startJournaling(GFile dir) throws IOException;
	public void stopJournaling(GFile dir) throws IOException;
	public void notifyJournalFileCreated(GFile dir, GFile file) throws IOException;
	public void notifyJournalFileDeleted(GFile dir, GFile file) throws IOException;
	/**
	 * FSSync passes -1 on its first poll, then the largest eventNum it has processed.
	 */
	public List<FSEvent> getJournalEvents(GFile dir, long lastEvent) throws IOException;
	
	
	
	public boolean isWindowsFS() throws IOException;

	public void setLength(GFile target, long sourceLength) throws IOException;
}

package com.syrorio.shelp.mdupload.fs;

import com.syrorio.shelp.mdupload.fs.journal.FSEvent;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** Generic file system */
public interface GenericFS {
	
	/**
	 * FSUtils calls this before and after transfers, including on files that may not be open.
	 */
	public void closeFile(GFile file) throws IOException;
	/**
	 * May return fewer than readLen bytes; FSUtils.upload treats an empty array as end of file.
	 */
	public byte[] readFileChunk(GFile file, long from, int readLen) throws IOException;
	/**
	 * The source's modification time travels with every chunk.
	 */
	public void writeFileChunk(GFile file, long pos, byte[] data, int offset, int num, long lastModified) throws IOException;
	
	
	/** Local file, remote directory to upload into*/
	public GFile uploadIntoDir(File loc, GFile rem, FSProgress listener) throws IOException;
	public File downloadIntoDir(File dir, GFile rem, FSProgress listener) throws IOException;
	
	public void deleteFiles(GFile[] files) throws IOException;
	
	public GFile renameFile(GFile file, String newName) throws IOException;
	
	/** returns a listing of all in the specified directory (ie not recursive) */
	public GFile[] listDir(GFile file, int flags) throws IOException;
	/** return all the root devices */
	public GVolume[] listRoots() throws IOException;
	
	public GFile createFolder(GFile folder) throws IOException;
	public GFile createFolder(GFile parent, String name) throws IOException;
	
	public GFile getParent(GFile file) throws IOException;
	/** Blocks until the current directory changes remotely */
	public void blockUntilRemoteDirChange() throws FSException, FSUnsupportedOperationException;
	
	public byte[] createSpaceReport(GFile f) throws IOException;
	public long getFileSize(GFile file) throws IOException;
	public int[] getHashes(GFile file, boolean md5NotSHA) throws IOException;
	public long getLastModifiedTime(GFile file) throws IOException;
	public void setLastModifiedTime(GFile file, long modTime) throws IOException;
	
	
	
	/** Start journaling on a directory */
	public void startJournaling(GFile dir) throws IOException;
	/** Stop journaling on a directory */
	public void stopJournaling(GFile dir) throws IOException;
	public void notifyJournalFileCreated(GFile journaledDir, GFile f) throws IOException;
	public void notifyJournalFileDeleted(GFile journaledDir, GFile f) throws IOException;
	/**
	 * FSSync passes the highest event number it has seen, or -1 on its first poll.
	 */
	public List<FSEvent> getJournalEvents(GFile dir, long lastEventNum) throws IOException;
	
	
	/** sets the length of the file */
	public void setLength(GFile file, long length) throws IOException;
	/** returns true if you are managing files in windows format*/
	public boolean isWindowsFS() throws IOException;
	 
	 
}

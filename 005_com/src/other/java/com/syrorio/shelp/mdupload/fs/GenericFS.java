/*
 * Operations on a file system addressed through GFile paths, covering chunked reads and writes,
 * directory listing, folder and metadata changes, journaling and hashing. Every method may fail
 * with IOException, so callers must handle transport or remote failure on any call.
 */
package com.syrorio.shelp.mdupload.fs;

import com.syrorio.shelp.mdupload.fs.journal.FSEvent;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface GenericFS {
    void closeFile(GFile gf) throws IOException;

    byte[] readFileChunk(GFile path, long start, int len) throws IOException;

    /**
     * Only dat[datstart] through dat[datstart+datlen-1] is written, starting at offset start of
     * the file, and lastmod is passed along with the data.
     */
    void writeFileChunk(GFile path, long start, byte[] dat, int datstart, int datlen, long lastmod) throws IOException;

    /**
     * Upload 'local' into the directory 'remoteDir'.
     * 'local' should be a file on the local file system that presumably already exists.
     * Returns a GFile referencing the top level file/directory we just uploaded in the remote filesystem
     */
    GFile uploadIntoDir(File local, GFile remoteDir, FSProgress progress) throws IOException;

    void deleteFiles(GFile[] paths) throws IOException;

    GFile renameFile(GFile path, String newname) throws IOException;

    /**
     * fromIndex selects where a listing starts; AbstractTechFS sends it only when it is positive.
     */
    GFile[] listDir(GFile path, int fromIndex) throws IOException;

    GVolume[] listRoots() throws IOException;

    GFile createFolder(GFile path) throws IOException;

    GFile createFolder(GFile path, String newname) throws IOException;

    GFile getParent(GFile path) throws IOException;

    long getFileSize(GFile gFile) throws IOException;

    int[] getHashes(GFile gFile, boolean hashEntireFile) throws IOException;

    long getLastModifiedTime(GFile gFile) throws IOException;

    void setLastModifiedTime(GFile gFile, long time) throws IOException;

    void startJournaling(GFile all) throws IOException;

    void stopJournaling(GFile all) throws IOException;

    void notifyJournalFileCreated(GFile journal, GFile localFile) throws IOException;

    void notifyJournalFileDeleted(GFile journal, GFile localFile) throws IOException;

    List<FSEvent> getJournalEvents(GFile all, long latestLogicalEvent) throws IOException;

    /**
     * Decides which separator GFile.toMessage uses when paths are sent to this file system, "\\"
     * when true and "/" otherwise.
     */
    boolean isWindowsFS() throws IOException;

    void setLength(final GFile gFile, final long length) throws IOException;

    byte[] createSpaceReport(GFile target) throws IOException;
}

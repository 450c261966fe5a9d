package com.syrorio.shelp.mdupload.fs;

import com.syrorio.shelp.mdupload.fs.journal.FSEvent;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Operations on a local or remote file system, with files addressed by GFile.
 */
public interface GenericFS {
    byte[] readFileChunk(GFile file, long start, int length) throws IOException;

    /**
     * Writes data[dataStart, dataStart + dataLength) at offset start in the file. lastModified is
     * passed along with the chunk.
     */
    void writeFileChunk(GFile file, long start, byte[] data, int dataStart, int dataLength, long lastModified) throws IOException;

    GFile uploadIntoDir(File local, GFile remoteDir) throws IOException;

    /**
     * Downloads into localDir and returns the local File that was written.
     */
    File downloadIntoDir(File localDir, GFile remoteFileOrDir) throws IOException;

    void deleteFiles(GFile[] files) throws IOException;

    GFile renameFile(GFile file, String newName) throws IOException;

    GFile[] listDir(GFile dir) throws IOException;

    GVolume[] listRoots() throws IOException;

    GFile createFolder(GFile parent) throws IOException;

    GFile createFolder(GFile parent, String name) throws IOException;

    GFile getParent(GFile file) throws IOException;

    void requestFastTransport() throws IOException;

    void startJournaling(GFile all) throws IOException;

    void stopJournaling(GFile all) throws IOException;

    void notifyJournalFileCreated(GFile journal, GFile localFile) throws IOException;

    void notifyJournalFileDeleted(GFile journal, GFile localFile) throws IOException;

    /**
     * Returns the journal events for all, using latestLogicalEvent as the reference point.
     */
    List<FSEvent> getJournalEvents(GFile all, long latestLogicalEvent) throws IOException;

    void closeFile(GFile gf) throws IOException;

    /**
     * The returned value is compared with lastmod by FSMirror to decide whether to copy.
     */
    long getFileSize(GFile gFile) throws IOException;

    /**
     * Returns hashes of a file, used to determine what has changed between both sides.
     *
     * @param file     This is the file that the request is for.
     * @param fullFile Whether to hash the entire file rather than just part of it.
     * @throws IOException If the hashes could not be obtained.
     */
    int[] getHashes(GFile file, boolean fullFile) throws IOException;

    long getLastModifiedTime(GFile file) throws IOException;

    /**
     * Sets the last modified time on a file or folder.
     */
    void setLastModifiedTime(GFile file, long time) throws IOException;

    long getRemoteTime() throws IOException;

    /**
     * Decides the separator style that paths take when sent to this file system.
     */
    boolean isWindowsFS() throws IOException;

    void setLength(GFile gFile, long length) throws IOException;
}

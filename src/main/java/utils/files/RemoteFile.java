/*
 * Pairs a local File with a flag saying whether the remote side is Windows, so a path built
 * locally can be written out with the remote system's separator. getRemotePath swaps the local
 * separator for a backslash or a slash. Equality and hashing depend only on the File, so the same
 * path flagged for different systems counts as equal.
 */
package utils.files;

import java.io.File;

public class RemoteFile {
    
    private File file;
    private char remoteFileSeparator;
    private char localFileSeparator;
    private boolean isWindows;

    
    public String toString() {
        return file + " [" + isWindows + "]";
    }
    
    /**
     * The child takes dir's Windows flag. If dir wraps no file, the path stands alone, as with new
     * File(path).
     */
    public RemoteFile(RemoteFile dir, String path) {
        this(new File(dir.file, path), dir.isWindows);
    }
    
    public RemoteFile(String path, boolean isWindows) {
        this(new File(path), isWindows);
    }
    
    public RemoteFile(File file, boolean isWindows) {
        this.file = file;
        this.localFileSeparator = File.separatorChar;
        this.isWindows = isWindows;
        if (isWindows) {
            remoteFileSeparator = '\\';
        } else {
            remoteFileSeparator =  '/';
        }
    }
    
    /**
     * On a Unix host with isWindows true, a/b/c becomes a\b\c; on a Windows host with isWindows
     * false, a\b becomes a/b. Returns null when no file is wrapped.
     */
    public String getRemotePath() {
        if (file == null) {
            return null;
        } else {
            String path = file.getPath();
            return path.replace(localFileSeparator, remoteFileSeparator);
        }
    }

    public File getFile() {
        return file;
    }
    
    public int hashCode() {
        if (file == null) {
            return 0;
        } else {
            return file.hashCode();
        }
    }
    
    public boolean equals(Object o) {
        if (!(o instanceof RemoteFile)) {
            return false;
        } else {
            RemoteFile rf = (RemoteFile)o;
            if (rf.file == null && this.file == null) {
                return true;
            } else if (rf.file != null && this.file != null) {
                return ((RemoteFile)o).file.equals(this.file);
            } else {
                return false;
            }
        }
    }
    
    public boolean isNull() {
        return file == null;
    }
    
}

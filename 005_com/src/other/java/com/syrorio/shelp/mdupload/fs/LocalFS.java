/*
 * Exposes the local disk through the GenericFS interface, turning each GFile path into a
 * java.io.File before acting on it. Most operations first pass the path through
 * checkFileAccessPermitted, and reads, writes, truncation and close go through one shared
 * PooledRAFile pool so that chunked transfers reuse open handles between calls. Directory listings
 * are paged, and once a listing reaches its end the directory is registered with a DirChangePoller
 * whose change callbacks wake threads waiting on the poller's monitor. Per-path FSJournal objects
 * are kept in a map guarded by journals_LOCK, and uploadFile copies a local tree into any
 * GenericFS through the same chunk-write calls.
 */
package com.syrorio.shelp.mdupload.fs;

import com.syrorio.shelp.mdupload.fs.journal.FSEvent;
import com.syrorio.shelp.mdupload.fs.journal.FSJournal;
import com.syrorio.shelp.util.space.FindSpaceUtil;
import com.syrorio.utils.nativeutils.windows.NativeWinUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.filechooser.FileSystemView;

import valriza.message.Message;
import valriza.message.MessageUtils;
import valriza.string.hashing.FnvHash;

import utils.files.FileUtil;
import utils.files.rafcache.PooledRAFile;
import utils.files.watch.DirChangeListener;
import utils.files.watch.DirChangePoller;
import utils.ostools.OS;
import utils.swing.components.path.elements.OSXVolumeUtil;

public class LocalFS implements GenericFS,DirChangeListener {


	/**
	 * Orders files by lower-cased name, so "b.txt" sorts after "A.txt" whatever the case, giving
	 * listDir a stable order to page through.
	 */
	static class FileNameComparator implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
		}
	}

	/**
	 * When null, checkFileAccessPermitted lets every path through; when set, only these folders
	 * and their descendants are reachable.
	 */
	private File[] ancestorFolders = null;
	private FileNameComparator fileNameComparator = new FileNameComparator();
	/**
	 * Shared pool of open random-access files keyed by File; every read, write, setLength and
	 * close below goes through it, so a seek must be followed by the read or write on the same
	 * File.
	 */
	private PooledRAFile rafiles = new PooledRAFile(100);
	/**
	 * Roots come from OSXVolumeUtil on macOS and from File.listRoots elsewhere, matching how
	 * listRoots builds volumes.
	 */
	private final DirChangePoller dirChangePoller = new DirChangePoller(true) {
		@Override
		protected File[] getRoots() {
			if (OS.isMacOS()) {
				return OSXVolumeUtil.getMacRoots();
			}
			return File.listRoots();
		}

	};

	public LocalFS() {
		dirChangePoller.addListener(this);
	}

	/**
	 * The path is made canonical before comparing, so ".." segments and links resolve to their
	 * real location before the allowed-folder test; a folder itself counts as permitted, not only
	 * what lies below it.
	 */
	public void checkFileAccessPermitted(File file) throws IOException {
		if (ancestorFolders == null) {
			return;
		}
		File child = file.getCanonicalFile();
		for (File f : ancestorFolders) {
			if (FileUtil.isDescendentOf(child, f) || child.equals(f)) {
				return;
			}
		}
		throw new IOException("File " + file.getCanonicalPath() + " access is not permitted.");
	}

	@Override
	public void closeFile(GFile gf) throws IOException {
		File rafile = new File(gf.path());
		checkFileAccessPermitted(rafile);
		rafiles.close(rafile);
	}

	@Override
	public byte[] readFileChunk(GFile gf, long start, int len) throws IOException {
		File rafile = new File(gf.path());
		checkFileAccessPermitted(rafile);
		rafiles.seek(rafile, start, PooledRAFile.Mode.READ_ONLY);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			byte[] dat = new byte[4096];
			int tot = 0;
			int n = 0;
			while (tot < len && n != -1) {
				n = rafiles.read(rafile, dat, 0, Math.min(dat.length, len - tot));
				if (n > 0) {
					bout.write(dat, 0, n);
					tot += n;
				}
			}
		} catch (IOException x) {
			x.printStackTrace();
			throw x;
		}
		return bout.toByteArray();
	}

	@Override
	public void writeFileChunk(GFile gf, long start, byte[] dat, int datstart, int datlen, long lastmod) throws IOException {
		File target = new File(gf.path());
		checkFileAccessPermitted(target);
		File dir = target.getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		rafiles.seek(target, start, PooledRAFile.Mode.READ_WRITE);
		try {
			rafiles.write(target, dat, datstart, datlen);
		} catch (IOException x) {
			x.printStackTrace();
			throw x;
		}
		if (lastmod != -1) {
			target.setLastModified(lastmod);
		}
	}

	/**
	 * Strips one trailing separator unless the whole path is a bare "/" or "\", so a canonical
	 * "C:\" becomes "C:" while "/" stays "/".
	 */
	private static String getPath(File f) throws IOException {
		String path = f.getCanonicalPath();
		if (path.equals("/") || path.equals("\\")) {
			return path;
		}
		if (path.endsWith("/") || path.endsWith("\\")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	public static GFile getFile(File f) throws IOException {
		GFile gf = new GFile(getPath(f), f.getName(), f.lastModified(), f.length(), f.isDirectory(), f.isHidden());
		return gf;
	}

	@Override
	public GVolume[] listRoots() throws IOException {
		if (OS.isMacOS()) {
			File[] roots = OSXVolumeUtil.getMacRoots();
			GVolume[] volumes = new GVolume[roots.length];
			for (int i = 0; i < volumes.length; i++) {
				File root = roots[i];
				boolean isRoot = OSXVolumeUtil.isOSXRootDrive(root);
				String name = root.getName();
				String path = root.getCanonicalPath();
				if (isRoot) {
					name = OSXVolumeUtil.getOSXVolumeName();
				}
				volumes[i] = new GVolume(name, path, isRoot);
			}
			return volumes;
		}
		File[] roots = File.listRoots();
		GVolume[] volumes = new GVolume[roots.length];
		for (int i = 0; i < volumes.length; i++) {
			File root = roots[i];
			String name = root.getName();
			try {
				// Windows drive labels are requested with a trailing backslash; a null or empty
				// label keeps the File name.
				if (OS.isWindows()) {
					String rootName = root.getPath();
					if (!rootName.endsWith("\\")) {
						rootName += "\\";
					}
					String newName = NativeWinUtils.getWindowsInstance().getDriveLabel(rootName);
					System.out.println("[FTPServer] Requesting display name for (" + rootName + ") returned (" + newName + ")");
					if (newName != null && newName.length() > 0) {
						name = newName;
					}
				} else {
					name = FileSystemView.getFileSystemView().getSystemDisplayName(root);
				}
			} catch (Throwable t) {
				name = root.getName();
			}
			String path = root.getCanonicalPath();
			// Roots with no name, such as "/" whose File name is empty, are shown by their
			// canonical path.
			if (name.length() == 0) {
				name = path;
			}
			volumes[i] = new GVolume(name, path, false);
		}
		return volumes;
	}

	@Override
	public void deleteFiles(GFile[] paths) throws IOException {
		// Each entry is checked just before it is deleted, so a refused entry throws and leaves
		// later entries alone while earlier ones are already gone.
		for (GFile path : paths) {
			File f = new File(path.path());
			checkFileAccessPermitted(f);
			System.out.println("[FS] Delete " + path.path());
			FileUtil.deleteDir(f);
		}
	}

	@Override
	public GFile renameFile(GFile path, String newname) throws IOException {
		File orig = new File(path.path());
		checkFileAccessPermitted(orig);
		// The new name is resolved in the same parent folder, and both old and new locations must
		// pass the access check.
		File newfile = new File(orig.getParentFile(), newname);
		checkFileAccessPermitted(newfile);
		System.out.println("[FS] Renaming " + orig + " to " + newfile);
		if (!orig.renameTo(newfile)) {
			throw new IOException("Unable to rename " + orig + " to " + newfile);
		}
		return getFile(newfile);
	}

	@Override
	public boolean isWindowsFS() {
		return File.separator.equals("\\");
	}

	@Override
	public GFile[] listDir(GFile path, int fromIndex) throws IOException {
		File dir = new File(path.path());
		checkFileAccessPermitted(dir);
		File[] tmp = dir.listFiles();
		if (tmp == null) {
			return new GFile[0];
		}
		Arrays.sort(tmp, fileNameComparator);
		if (fromIndex < 0) {
			fromIndex = 0;
		}
		if (fromIndex < tmp.length) {
			int maxToReturn = Math.min(2000, tmp.length - fromIndex);
			GFile[] gfs = new GFile[maxToReturn];
			for (int i = 0; i < maxToReturn; i++) {
				gfs[i] = getFile(tmp[fromIndex + i]);
			}
			// The directory is watched only once the caller has paged through to its last entry.
			if (fromIndex + maxToReturn >= tmp.length) {
			    dirChangePoller.watch(dir);
			}
			return gfs;
		} else {
			return new GFile[0];
		}
	}

	@Override
	public GFile createFolder(GFile path, String newname) throws IOException {
		File parent = new File(path.path());
		File f = new File(parent, newname);
		checkFileAccessPermitted(parent);
		checkFileAccessPermitted(f);
		f.mkdirs();
		return getFile(f);
	}

	@Override
	public GFile createFolder(GFile path) throws IOException {
		File f = new File(path.path());
		checkFileAccessPermitted(f);
		f.mkdirs();
		return getFile(f);
	}

	@Override
	public GFile getParent(GFile path) throws IOException {
		File file = new File(path.path());
		checkFileAccessPermitted(file);
		File parent = file.getParentFile();
		if (parent == null) {
			return new GFile("", "", 0, 0, true, false);
		}
		return getFile(parent);
	}

    /**
     * Guards the journals map; every journal method below holds it, including while calling into
     * the FSJournal.
     */
    final Object journals_LOCK = new Object();
    HashMap<String, FSJournal> journals = new HashMap<String, FSJournal>();

    @Override
    public void startJournaling(GFile file) throws IOException {
        checkFileAccessPermitted(new File(file.path()));
        synchronized (journals_LOCK) {
            FSJournal jj = journals.get(file.path());
            if (jj == null) {
                jj = new FSJournal(this, new File(file.path()));
                journals.put(file.path(), jj);
            }
        }
    }

    @Override
    public void stopJournaling(GFile file) {
        synchronized (journals_LOCK) {
            FSJournal jj = journals.remove(file.path());
            if (jj != null) {
                jj.stopJournaling();
            }
        }
    }

    @Override
    public void notifyJournalFileCreated(GFile journal, GFile localFile) {
        synchronized (journals_LOCK) {
            FSJournal jj = journals.get(journal.path());
            jj.notifyFileCreated(localFile);
        }
    }

    @Override
    public void notifyJournalFileDeleted(GFile journal, GFile localFile) {
        synchronized (journals_LOCK) {
            FSJournal jj = journals.get(journal.path());
            jj.notifyFileDeleted(localFile);
        }
    }

    @Override
    public List<FSEvent> getJournalEvents(GFile file, long latestLogicalEvent) {
        synchronized (journals_LOCK) {
            FSJournal jj = journals.get(file.path());
            return jj.getEvents(latestLogicalEvent);
        }
    }

	@Override
	public long getFileSize(GFile gFile) throws IOException {
		File file = new File(gFile.path());
		checkFileAccessPermitted(file);
		if (file.exists()) {
			return file.length();
		}
		return -1;
	}

	@Override
	public int[] getHashes(GFile gFile, boolean forEntireFile) throws IOException {
		int chunkSize = 50 * 4096;
		byte[] tmp = new byte[chunkSize];
		File file = new File(gFile.path());
		checkFileAccessPermitted(file);
		if (file.exists()) {
			if (forEntireFile) {
				int chunkCount = 0;
				chunkCount = (int) (file.length() / chunkSize);
				if (file.length() % chunkSize > 0) {
					chunkCount++;
				}
				int[] result = new int[chunkCount];
				InputStream in = null;
				try {
					in = new BufferedInputStream(new FileInputStream(file));
					try {
						int chunkIndex = 0;
						int read = 0;
						while (read != -1) {
							int readSoFar = 0;
							// fill the buffer with one whole chunk, or up to end of file
							while (readSoFar < chunkSize && read != -1) {
								read = in.read(tmp, readSoFar, chunkSize - readSoFar);	
								if( read != -1) {
									readSoFar += read;
								}
							}
							// The final pass that only meets end of file reads nothing and adds no
							// hash.
							if(readSoFar > 0) {
								result[chunkIndex++] = FnvHash.hash(tmp, 0, readSoFar , 3);
							}
						}
					} catch (Throwable e) {
						try{in.close();}catch(IOException e1){}
						throw e;
					}
					int[] hashes = null;
					try{hashes = result;in.close();}catch(IOException e){}
					return hashes;
				} catch (Exception ex) {
					ex.printStackTrace();
					return new int[0];
				}
			}
			try {
				return new int[] { FnvHash.hash(FileUtil.readFirst(file, chunkSize), 3), FnvHash.hash(FileUtil.readLast(file, chunkSize), 3) };
			} catch (IOException e) {
				e.printStackTrace();
				return new int[0];
			}
		}
		return new int[0];
	}

	@Override
	public long getLastModifiedTime(GFile gFile) throws IOException {
		File file = new File(gFile.path());
		checkFileAccessPermitted(file);
		if(file.exists()) {
			return file.lastModified();
		}
		return -1;
	}

	@Override
	public void setLength(GFile target, long sourceLength) throws IOException {
		File file = new File(target.path());
		checkFileAccessPermitted(file);
		if(file.exists()) {
			rafiles.setLength(file, sourceLength);
		}
	}
	
	@Override
	public byte[] createSpaceReport(GFile target) {
		File file = new File(target.path());
		if(!file.exists()) {
			return new byte[0];
		}
		if(!file.isDirectory()) {
			return new byte[0];
		}
		Message ret =  FindSpaceUtil.scan(file, null);
		return MessageUtils.messageToBytes(ret);
	}

    @Override
    public void setLastModifiedTime(GFile gFile, long time) throws IOException {
        File file = new File(gFile.path());
        checkFileAccessPermitted(file);
        if(file.exists()) {
            file.setLastModified(time);
        }
    }

    @Override
    public GFile uploadIntoDir(File local, GFile remoteDir, FSProgress progress) throws IOException{
        GFile remote = GFile.getFileRelativeTo(getFile(local.getParentFile()),getFile(local), remoteDir);
        uploadFile(this, local, remote, progress );
        return remote;
    }

    /**
     * Folders are created on the target first and their children uploaded recursively; files are
     * streamed in FILE_DOWNLOAD_CHUNK pieces written at increasing offsets.
     */
    public static void uploadFile(GenericFS fs, File local, GFile remote, FSProgress progress) throws IOException {
        System.out.println("[LocalFS] Asked to upload " + local+" to "+remote.path());
        if(local.isDirectory()) {
            remote = fs.createFolder(remote);
            File[] childs = local.listFiles();
            if(childs != null) {
                for(File child : childs) {
                    GFile remchild = GFile.getFileRelativeTo(getFile(local), getFile(child), remote);
                    uploadFile(fs, child, remchild, progress);
                }
            }
        } else {
            InputStream in = new BufferedInputStream(new FileInputStream(local));
            try {
                // Every chunk write passes the local timestamp, so the target ends up with the
                // source's modification time.
                long locLastModified = local.lastModified();
                byte[] dat = new byte[FSConstants.FILE_DOWNLOAD_CHUNK];
                int n = 0;
                long tot = 0;
                // Dropping any pooled handle first makes the writes below start on a fresh handle.
                fs.closeFile(remote);
                long transferred = 0;
                long nextProgress = 0;
                while (n != -1) {
                    n = in.read(dat);
                    if (n > 0) {
                        fs.writeFileChunk(remote, tot, dat, 0, n, locLastModified);
                        transferred += n;
                        if (progress != null) {
                            // Progress is reported at most once every 100 ms with the bytes moved
                            // since the previous report, and the counter then resets.
                            if (System.currentTimeMillis() > nextProgress) {
                                nextProgress = System.currentTimeMillis() + 100;
                                progress.transferredBytes(transferred);
                                transferred = 0;
                            }
                        }
                        tot += n;
                    }
                }
                if (progress != null) {
                    if (System.currentTimeMillis() > nextProgress) {
                        nextProgress = System.currentTimeMillis() + 100;
                        progress.transferredBytes(transferred);
                        transferred = 0;
                    }
                }
                // Truncating to the bytes written removes leftover data when the target was longer
                // than the source.
                fs.setLength(remote, tot);
                fs.closeFile(remote);
            } finally {
                in.close();
            }
        }
    }

    @Override
    public void dirChanged(File dir) {
        synchronized (dirChangePoller) {
            dirChangePoller.notify();
        }
    }

    @Override
    public void rootsChanged(File[] roots) {
        synchronized (dirChangePoller) {
            dirChangePoller.notify();
        }
    }
}

/*
 * Exposes the local disk through the GenericFS interface. Paths arrive as GFile path strings and
 * are turned into java.io.File objects; most operations first pass them through
 * checkFileAccessPermitted, which enforces an optional set of permitted folders. Chunked reads,
 * writes, setLength and closeFile all share one PooledRAFile, addressing handles by the same File.
 * Journals are kept per path in a map guarded by journals_LOCK, so startJournaling must run before
 * notifications or event queries for that path. The static uploadFile and downloadFile walk
 * directory trees recursively and copy file contents chunk by chunk between a local File and any
 * GenericFS.
 */
package com.syrorio.shelp.mdupload.fs;

import com.syrorio.shelp.mdupload.fs.journal.FSEvent;
import com.syrorio.shelp.mdupload.fs.journal.FSJournal;
import com.syrorio.shelp.mdupload.fs.journal.FSJournalListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.filechooser.FileSystemView;

import utils.files.FileUtil;
import utils.files.rafcache.PooledRAFile;
import utils.ostools.OS;
import utils.string.FnvHash;
import utils.swing.components.path.elements.OSXVolumeUtil;

public class LocalFS implements GenericFS
 {
 /**
  * Orders files by lower-cased name, so "A.txt" sorts before "b.txt" even though uppercase letters
  * would otherwise come first.
  */
 static class FileNameComparator implements Comparator<File>
  {
  public int compare(File f1, File f2)
   {
   return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
   }

  }

 /**
  * Null means no restriction; only the second constructor sets it.
  */
 private File[] ancestorFolders = null;
 private FileNameComparator fileNameComparator = new FileNameComparator();
 /**
  * Shared by readFileChunk, writeFileChunk, setLength and closeFile, which all address handles by
  * a File built from the GFile path.
  */
 private PooledRAFile rafiles = new PooledRAFile(100);

 public LocalFS()
  {
  }

 /**
  * Canonicalizes the given array in place, so the caller's array is changed too; if one entry
  * fails, the loop stops there and the later entries stay as given.
  */
 public LocalFS(File[] permittedFolders)
  {
  this.ancestorFolders = permittedFolders;
  try
   {
   for (int i = 0; i<ancestorFolders.length; i++) ancestorFolders[i]=ancestorFolders[i].getCanonicalFile();
   }
  catch(IOException ex) { System.out.println("[LocalFS] WARNING: unable to compute canonical file of ancestor folder restriction."); ex.printStackTrace(); }
  }

 /**
  * Canonical form resolves ".." and symbolic links, so with permitted folder "/data" a path
  * "/data/x/../../etc" becomes "/etc" and is refused. A path is accepted when it equals a
  * permitted folder or lies beneath one.
  */
 public void checkFileAccessPermitted(File file) throws IOException
  {
  if (ancestorFolders==null) return;
  File child = file.getCanonicalFile();

  for (File f:ancestorFolders)
   {
   if (FileUtil.isDescendentOf(child, f) || child.equals(f) ) return;
   }

  throw new IOException("File "+file.getCanonicalPath()+" access is not permitted.");
  }
 @Override
 public void closeFile(GFile gf) throws IOException
  {
  // Releases the pooled handle for this path.
  File rafile = new File(gf.path());
  checkFileAccessPermitted(rafile);
  rafiles.close(rafile);
  }

 @Override
 public byte[] readFileChunk(GFile gf, long start, int len) throws IOException
  {
  File rafile = new File(gf.path());
  checkFileAccessPermitted(rafile);
  rafiles.seek(rafile, start);
  ByteArrayOutputStream bout = new ByteArrayOutputStream();

  // read
  try
   {
   byte[] dat = new byte[4096];
   int tot = 0;
   int n = 0;
   while (tot<len && n!=-1)
    {
    n = rafiles.read(rafile, dat, 0, Math.min(dat.length, len-tot));
    if (n>0) { bout.write(dat, 0, n); tot+=n; }
    }
   }
  catch(IOException x) { x.printStackTrace(); throw x; }
  return bout.toByteArray();
  }

 @Override
 public void writeFileChunk(GFile gf, long start, byte[] dat, int datstart, int datlen, long lastmod) throws IOException
  {
  File target = new File(gf.path());
  checkFileAccessPermitted(target);
  File dir = target.getParentFile();
  // Creates missing parent folders so the first chunk written into a new subtree succeeds.
  if (!dir.exists()) dir.mkdirs();
  rafiles.seek(target, start);
  try
   {
   rafiles.write(target, dat, datstart, datlen);
   }
  catch(IOException x) { x.printStackTrace(); throw x; }

  // A lastmod of -1 leaves the timestamp alone; otherwise it is reapplied after every chunk,
  // because the write itself updates the modification time.
  if (lastmod!=-1) target.setLastModified(lastmod);
  }

 // ==
 public void deleteFiles(String[] paths) throws IOException
  {
  // Each path is checked just before it is deleted, so a refused path throws after the earlier
  // ones are already gone.
  for (int i = 0; i<paths.length; i++)
   {
   File f = new File(paths[i]);
   checkFileAccessPermitted(f);
   FileUtil.deleteDir(f);
   }
  }

 // ==
 private static String getPath(File f) throws IOException
  {
  // Strips one trailing separator from the canonical path except for a bare "/" or "\"; a
  // canonical "C:\" therefore becomes "C:".
  String path = f.getCanonicalPath();

  // root paths are returned as they are
  if (path.equals("/")||path.equals("\\")) return path;

  // remove any trailing slashes
  if (path.endsWith("/") || path.endsWith("\\"))
   path = path.substring(0, path.length() -1);

  return path;
  }
 public static GFile getFile(File f) throws IOException
  {
  // Captures the metadata at the moment of the call; later changes on disk are not reflected.
  GFile gf = new GFile(getPath(f), f.getName(), f.lastModified(), f.length(), f.isDirectory(), f.isHidden());
  return gf;
  }

 // ==
 @Override
 public GVolume[] listRoots() throws IOException
  {
  // On macOS the boot volume is flagged as root and given the system volume name instead of its
  // folder name.
  if (OS.isMacOS())
   {
   File[] roots = OSXVolumeUtil.getMacRoots();
   GVolume[] volumes = new GVolume[roots.length];

   for (int i = 0; i<volumes.length; i++)
    {
    File root = roots[i];
    boolean isRoot = OSXVolumeUtil.isOSXRootDrive(root);
    String name = root.getName();
    String path = root.getCanonicalPath();

    if (isRoot) name = OSXVolumeUtil.getOSXVolumeName();
    volumes[i] = new GVolume(name, path, isRoot);
    }

   return volumes;
   }

  else
   {
   File[] roots = File.listRoots();
   GVolume[] volumes = new GVolume[roots.length];

   for (int i = 0; i<volumes.length; i++)
    {
    File root = roots[i];
    String name;
    // Any Throwable from FileSystemView falls back to the plain file name.
    try {
     name = FileSystemView.getFileSystemView().getSystemDisplayName(root);
     }
    catch(Throwable t) {
     System.out.println("[LocalFS] Unable to query FileSystemView: "+t.getMessage()+" ("+t.getClass()+")");
     name = root.getName();
     }
    String path = root.getCanonicalPath();
    // Roots such as "/" have an empty name, so the path is used as the label.
    if (name.length()==0) name = path;
    volumes[i] = new GVolume(name, path, false);
    }

   return volumes;
   }
  }

 @Override
 public void deleteFiles(GFile[] paths) throws IOException
  {
  for (int i = 0; i<paths.length; i++)
   {
   File f = new File(paths[i].path());
   checkFileAccessPermitted(f);
   System.out.println("[FS] Delete "+paths[i].path());
   FileUtil.deleteDir(f);
   }
  }

 @Override
 public GFile renameFile(GFile path, String newname) throws IOException
  {
  File orig = new File(path.path());
  checkFileAccessPermitted(orig);
  // The new name is resolved in the same parent, and both source and destination are checked. A
  // false return from renameTo becomes an IOException.
  File newfile = new File(orig.getParentFile(), newname);
  checkFileAccessPermitted(newfile);
  System.out.println("[FS] Renaming "+orig+" to "+newfile);
  if (!orig.renameTo(newfile))
   throw new IOException("Unable to rename "+orig+" to "+newfile);

  return getFile(newfile);
  }

 @Override
 public boolean isWindowsFS()
  {
  return File.separator.equals("\\");
  }

 @Override
 public GFile[] listDir(GFile path) throws IOException
  {
  File dir = new File(path.path());
  checkFileAccessPermitted(dir);
  File[] tmp = dir.listFiles();

  // listFiles returns null when the path is not a readable directory, which is reported as an
  // empty listing.
  if (tmp==null)
   return new GFile[0];

  // sort by name, ignoring case
  Arrays.sort(tmp, fileNameComparator);

  GFile[] gfs = new GFile[tmp.length];
  for (int i = 0; i<tmp.length; i++)
   {
   gfs[i] = getFile(tmp[i]);
   }

  return gfs;
  }

 @Override
 public GFile createFolder(GFile path, String newname) throws IOException
  {
  File parent = new File(path.path());
  File f = new File(parent, newname);
  checkFileAccessPermitted(parent);
  checkFileAccessPermitted(f);
  // The result of mkdirs is not inspected; getFile reports whatever exists afterwards.
  f.mkdirs();
  return getFile(f);
  }

 @Override
 public GFile createFolder(GFile path) throws IOException
  {
  File f = new File(path.path());
  checkFileAccessPermitted(f);
  f.mkdirs();
  return getFile(f);
  }

 @Override
 public GFile getParent(GFile path) throws IOException
  {
  File file = new File(path.path());
  checkFileAccessPermitted(file);
  File parent = file.getParentFile();
  // With no parent, a placeholder directory with an empty path and name is returned.
  if (parent==null)
   return new GFile("", "", 0, 0, true, false);

  return getFile(parent);
  }

 @Override
 public void requestFastTransport() throws IOException
  {
  // nop
  }


 // ==

 Object journals_LOCK = new Object();
 /**
  * Keyed by the GFile path string; every access goes through journals_LOCK.
  */
 HashMap<String, FSJournal> journals = new HashMap<String, FSJournal>();

 public void registerJournalListener(GFile file, FSJournalListener listener)
  {
  synchronized(journals_LOCK)
   {
   // Attaches only to a journal that already exists; without a prior startJournaling, the listener
   // is dropped.
   FSJournal jj = journals.get(file.path());
   if (jj!=null) jj.registerListener(listener);
   }
  }
 @Override
 public void startJournaling(GFile file) throws IOException
  {
  checkFileAccessPermitted(new File(file.path()));
  synchronized(journals_LOCK)
   {
   FSJournal jj = journals.get(file.path());
   // Repeated calls for the same path keep the first journal.
   if (jj==null)
    {
    jj = new FSJournal(this, new File(file.path()));
    journals.put(file.path(), jj);
    }
   }
  }

 @Override
 public void stopJournaling(GFile file)
  {
  synchronized(journals_LOCK)
   {
   // Removed from the map before it is stopped, so later lookups no longer find it.
   FSJournal jj = journals.remove(file.path());
   if (jj!=null) jj.stopJournaling();
   }
  }

 @Override
 public void notifyJournalFileCreated(GFile journal, GFile localFile) throws IOException
  {
  synchronized(journals_LOCK)
   {
   // Requires a prior startJournaling for this path; otherwise get returns null and the call
   // throws a NullPointerException.
   FSJournal jj = journals.get(journal.path());
   jj.notifyFileCreated(localFile);
   }
  }

 @Override
 public void notifyJournalFileDeleted(GFile journal, GFile localFile) throws IOException
  {
  synchronized(journals_LOCK)
   {
   FSJournal jj = journals.get(journal.path());
   jj.notifyFileDeleted(localFile);
   }
  }

 @Override
 public List<FSEvent> getJournalEvents(GFile file, long latestLogicalEvent) throws IOException
  {
  synchronized(journals_LOCK)
   {
   // Same precondition as the notify methods: the journal must have been started.
   FSJournal jj  = journals.get(file.path());
   return jj.getEvents(latestLogicalEvent);
   }
  }


 @Override
 public long getFileSize(GFile gFile) throws IOException
  {
  File file = new File(gFile.path());
  checkFileAccessPermitted(file);
  // Returns -1 for a missing file, unlike length(), which would return 0.
  if (file.exists())
   return file.length();
  else
   return -1;
  }

 @Override
 public int[] getHashes(GFile gFile, boolean forEntireFile) throws IOException
  {
  // Uses 200 KiB chunks, that is 204800 bytes.
  int chunkSize = 200*1024;
  byte[] tmp = new byte[chunkSize];
  File file = new File(gFile.path());
  checkFileAccessPermitted(file);

  if (file.exists())
   {
   if (forEntireFile)
    {
    int chunkCount = 0;
    // Rounds up: a 450000-byte file has two full chunks plus 40400 bytes, giving 3 hashes.
    chunkCount = (int)(file.length()/chunkSize);
    if ((file.length() % chunkSize)>0) chunkCount++;
    int[] result = new int[chunkCount];

    InputStream in = null;
    try
     {
     in = new BufferedInputStream(new FileInputStream(file));
     try {
      int chunkIndex = 0;
      int read =0;
      while (read !=-1)
       {
       // find and read to the end of a single chunk
       int readSoFar = 0;
       // Keeps reading until the buffer is full or the end is reached, so each hash covers exactly
       // one 204800-byte chunk even if read returns short counts.
       while (readSoFar<chunkSize)
        {
        read = in.read(tmp, readSoFar, chunkSize-readSoFar);
        if (read!=-1)
         readSoFar += read;
        else break;
        }

       // compute the hash if we need to
       if (readSoFar>0) result[chunkIndex++] = FnvHash.hash(tmp, 0, readSoFar, 3);
       }
      }
     finally
      { try { in.close(); } catch(IOException x) {} }

     return result;
     }
    catch(Exception ex)
     {
     ex.printStackTrace();
     }

    // Any failure while hashing the whole file yields an empty array rather than an exception.
    return new int[0];
    }
   else
    {
    try
     {
     // Quick mode returns just two hashes, over the first and last 204800 bytes.
     return new int[] {
       FnvHash.hash(FileUtil.readFirst(file, chunkSize), 3),
       FnvHash.hash(FileUtil.readLast(file, chunkSize), 3)
       };
     }
    catch(IOException e)
     {
     e.printStackTrace();
     return new int[0];
     }
    }
   }
  else return new int[0];
  }

 @Override
 public long getRemoteTime() throws IOException
  {
  // For a local file system, the "remote" clock is the local clock.
  return System.currentTimeMillis();
  }

 @Override
 public long getLastModifiedTime(GFile gFile) throws IOException
  {
  File file = new File(gFile.path());
  checkFileAccessPermitted(file);
  if (file.exists())
   return file.lastModified();
  else
   return -1;
  }

 @Override
 public void setLength(GFile target, long sourceLength) throws IOException
  {
  File file = new File(target.path());
  checkFileAccessPermitted(file);
  // A missing file is left alone rather than created.
  if (file.exists())
   rafiles.setLength(file, sourceLength);
  }

 @Override
 public void setLastModifiedTime(GFile gFile, long time) throws IOException
  {
  File file = new File(gFile.path());
  checkFileAccessPermitted(file);
  if (file.exists())
   file.setLastModified(time);
  }

 @Override
 public GFile uploadIntoDir(File local, GFile remoteDir) throws IOException
  {
  // Places the local file under remoteDir using its name relative to its own parent.
  GFile remote = GFile.getFileRelativeTo(getFile(local.getParentFile()), getFile(local), remoteDir);
  uploadFile(this, local, remote);
  return remote;
  }

 @Override
 public File downloadIntoDir(File localDir, GFile remoteFileOrDir) throws IOException
  {
  File localFile =new File(localDir, remoteFileOrDir.name);
  downloadFile(this, localFile, remoteFileOrDir);
  return localFile;
  }

 /** uploads the contents of file to the target path
  */
 public static void uploadFile(GenericFS fs, File local, GFile remote) throws IOException
  {
  System.out.println("[LocalFS] Asked to upload "+local+" to "+remote.path());

  // Directories are created remotely and their children are uploaded recursively, each mapped to a
  // path relative to the current folder.
  if (local.isDirectory())
   {
   remote = fs.createFolder(remote);
   File[] childs = local.listFiles();
   if (childs!=null)
    {
    for (File child:childs)
     {
     GFile remchild = GFile.getFileRelativeTo(getFile(local), getFile(child), remote);
     uploadFile(fs, child, remchild);
     }
    }
   }
  else
   {
   InputStream in = new BufferedInputStream(new FileInputStream(local));

   long locLastModified = local.lastModified();
   byte[] dat = new byte[FSConstants.FILE_DOWNLOAD_CHUNK];
   int n = 0;
   long tot = 0;
   // closeFile is called both before and after the copy, so the copy is bracketed by released
   // handles on the target.
   fs.closeFile(remote);
   while (n!=-1)
    {
    n = in.read(dat);
    if (n>0)
     {
     System.out.println("[AbstractFS] Uploading +"+dat.length);
     fs.writeFileChunk(remote, tot, dat, 0, n, locLastModified);
     tot+=n;
     }
    }
   // Passes the total bytes written to setLength, so the target's length matches the source length
   // just copied.
   fs.setLength(remote, tot);
   fs.closeFile(remote);
   in.close();
   }
  }

 /** downloads a remote file (or directory) to the given local path
  */
 public static void downloadFile(GenericFS fs, File local, GFile remote) throws IOException
  {
  System.out.println("[LocalFS] Asked to download "+remote.path()+" to "+local);
  System.out.println("[AbstractFS] Downloading "+remote.name+" to "+local.getAbsolutePath());
  if (remote.dir)
   {
   // Directories are recreated locally, and each listed child is downloaded under its own name.
   local.mkdirs();
   GFile[] all = fs.listDir(remote);
   for (int i = 0; i<all.length; i++) { File child = new File(local, all[i].name); downloadFile(fs, child, all[i]); }
   }
  else
   {
   OutputStream target = new BufferedOutputStream(new FileOutputStream(local));
   // Offsets advance by FILE_DOWNLOAD_CHUNK while they are below the size recorded in the GFile,
   // so the file is read up to that size.
   for (long z = 0; z<remote.size; z+=FSConstants.FILE_DOWNLOAD_CHUNK)
    {
    byte[] dat = fs.readFileChunk(remote, z, FSConstants.FILE_DOWNLOAD_CHUNK);
    System.out.println("[AbstractFS] "+remote.name+" +"+dat.length);
    target.write(dat);
    }
   target.close();
   fs.closeFile(remote);
   // Copies the source's timestamp after the stream is closed, so the close does not overwrite it.
   local.setLastModified(remote.lastmodified);
   }
  }

 }

/*
 * Downloads an LZMA-compressed archive stream, writes its folders and files under a target
 * directory, and can check an RSA-PSS signature computed over the entry headers and file bytes.
 * Each entry is a type int followed by length-prefixed fields. Pack200 entries are saved as .p2
 * files and queued as P200Thread jobs that run one at a time, each starting the next from the
 * shared unpack200Jobs list. When the stream ends, the caller waits on the queued jobs and then
 * deletes the whole directory and throws if the signature check failed. Download progress goes to
 * the progress display as a fraction.
 */
package dortanix.updater;

import bcutil.BCUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.LinkedList;

import dortanix.HeadlessSwipeLoadUtil;
import dortanix.archive.ArchiveSignature;
import dortanix.jwutils.JWGenericOS;
import dortanix.pack200.Pack200Decompressor;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.tukaani.xz.LZMAInputStream;

import utils.files.FileUtil;
import utils.files.PathUtil;
import utils.files.PermissionsUtil;
import utils.ostools.RunCommandGetOutput;
import utils.progtools.time.TimeSet;
import utils.stream.CFriendlyStreamUtils;

public class Unarchiver implements DownloaderInputStream.ProgressListener
{    
  /**
   * Static, so it is shared by every instance and every worker thread. forceUseNativeUnpack sets
   * it, and a worker sets it to true once a corrupted pack file has been seen, which sends later
   * jobs straight to the native tool.
   */
  private static boolean doNativeUnpack = false;
  /**
   * Canonical path of the last extracted entry whose name ends in unpack200 or unpack200.exe. It
   * stays null until such an entry is seen, and because it is static a later archive can reuse it.
   */
  private static String unpack200Exe;
  
  public static void forceUseNativeUnpack(boolean useNativeUnpack)
  {
    doNativeUnpack = useNativeUnpack;
  }
  
  private final TimeSet times;
  /**
   * Pending pack200 jobs, with the running job at the head. Every access synchronizes on the list
   * itself.
   */
  private final LinkedList<P200Thread> unpack200Jobs = new LinkedList<P200Thread>();
  private final HeadlessSwipeLoadUtil swu;
  private DownloaderInputStream downloadInputStream;
  
  public Unarchiver(TimeSet times, HeadlessSwipeLoadUtil swu)
  {
    this.times = times;
    this.swu = swu;
  }
  
  /**
   * Progress is reported on the raw downloaded bytes, the LZMA layer decodes them, and a
   * 500000-byte buffer sits on top before the entries are parsed. Timing is recorded only when
   * times is non-null.
   */
  public void downloadAndExtract(URL archiveURL, File destinationDir, String signaturePubkey, GenericUpdater.UpdaterInfo updaterInfo, GenericUpdater.CACertsSource cacertsSource) throws IOException
  {
    if (times != null)
      times.start("Archive - Download and Extract");
    
    downloadInputStream = new DownloaderInputStream(archiveURL);
    downloadInputStream.addProgressListener(this);
    
    InputStream in = new BufferedInputStream(new LZMAInputStream(downloadInputStream), 500000); 
    unpackArchive(in, destinationDir, signaturePubkey, updaterInfo, cacertsSource);
    
    if (times != null)
      times.stop("Archive - Download and Extract");
  }
    
  /**
   * Same as the full overload with chmod777 set to false.
   */
  public void unpackArchive(InputStream archiveStream, File appDirectory, String signaturePubkey, GenericUpdater.UpdaterInfo updaterInfo, GenericUpdater.CACertsSource cacertsSource) throws IOException
  {
    unpackArchive(archiveStream, appDirectory, signaturePubkey, updaterInfo, false, cacertsSource);
  }
  
  /**
   * Reads entries until readInt hits end of stream: 1 is a folder, 0 a plain file, 2 a pack200
   * file. Any other type reads nothing more, and the loop reads the next int.
   */
  public void unpackArchive(InputStream archiveStream, File appDirectory, String signaturePubkey, GenericUpdater.UpdaterInfo updaterInfo, boolean chmod777, GenericUpdater.CACertsSource cacertsSource) throws IOException
  {
    System.out.println("[UnArchiver] Extracting archive to "+appDirectory);
    // The marker is created when extraction starts and deleted in the outer finally, so it exists
    // only while extraction runs, whatever the outcome. appDirectory must already exist, or this
    // open throws before any entry is read.
    File copyPrevent = new File(appDirectory, "extracting_nocopy");
    FileOutputStream copyPrevention = new FileOutputStream(copyPrevent);
    
    PSSSigner signer = null;
    if (signaturePubkey != null)
    {  
      // With no hex key, signer stays null and no bytes are hashed.
      RSAKeyParameters pubkey = BCUtil.getPublicKeyFromHex(signaturePubkey);
      signer = BCUtil.initStreamSigner(pubkey);
    }
    
    ArchiveSignature archiveSignature = null;
    // Holds the raw bytes of the header fields read since it was last cleared, so they can be fed
    // to the signer. Clearing it after each use keeps every header byte from being hashed twice.
    CFriendlyStreamUtils.ReadCache readCache = new CFriendlyStreamUtils.ReadCache();
    try {
      try
      {
        byte buf[] = new byte[100000];
        
        while (true) {
          // The end of the archive is found by the EOFException this throws, caught below as
          // normal completion, not by an entry count.
          int t = CFriendlyStreamUtils.readInt(archiveStream, readCache);
          if (t == 1) // folder
          {
            String path = CFriendlyStreamUtils.readString(archiveStream, readCache);
            System.out.println("[Archive] Extracting folder "+path);
            path = PathUtil.makePathNative(path);
            // Rejects folder paths that resolve outside appDirectory.
            File f = resolveInside(appDirectory, path);
            f.mkdirs();
            if (chmod777)
              JWGenericOS.setWritableForAllUsers(f, false);
            // Hashes the type int and the path bytes of this folder entry.
            if (signer != null)
              signer.update(readCache.getByteArray(), 0, readCache.getLength());
            readCache.clear();
          }
          else if (t == 0 || t == 2) // file
          {
            // p2: get path and unpack200 jar/zip to jar/zip
            String path = CFriendlyStreamUtils.readString(archiveStream, readCache);
            // A name with this prefix marks a special block rather than a file to write.
            if (path.startsWith("jwArcSpBlock_"))
            {
              // special blocks are:
              // [long] number of bytes
              // [bytes] data
              
              long asblen = CFriendlyStreamUtils.readLong(archiveStream, readCache);
              
              path = path.substring("jwArcSpBlock_".length());
              System.out.println("[Archive] Archive Special Block "+path);
              
              // The signature block ends the loop, so nothing after it is read, and its own bytes
              // are never hashed.
              if (path.equals("DigitalSignature1"))
              {
                // decode sig
                // data 1: length of signature (int)
                // data 2: signature
                
                int len = CFriendlyStreamUtils.readInt(archiveStream, readCache);
                String sig = CFriendlyStreamUtils.readString(archiveStream, readCache);
                System.out.println("[Archive] Digital Signature (SHA256+SHA3, RSA) "+len+" = "+sig);
                archiveSignature = new ArchiveSignature(len, sig);

                // no more files are coming after signature
                break;
              }
              else
              {
                // Other special blocks are read into buf and discarded without hashing. For
                // example, asblen 250000 is consumed as reads of at most 100000, 100000 and 50000,
                // and a -1 from read ends the loop early.
                long tot = 0;
                int n = 0;
                while (n != -1 && tot < asblen)
                {
                  n = archiveStream.read(buf, 0, Math.min(buf.length, (int)(asblen-tot)));
                  if (n > 0)
                    tot += n;
                }
              }
            }
            else
            {
              System.out.println("[Archive] Extracting file "+path);
              long len = CFriendlyStreamUtils.readLong(archiveStream, readCache);

              // Rejects file paths that resolve outside appDirectory.
              File f = resolveInside(appDirectory, path);
              if (times != null)
                times.start("Archive - Extract");
              OutputStream out;
              // If the open fails, for example because the parent folders are missing, mkdirs
              // builds the path with f itself as a folder, delete removes only that last folder,
              // and the second open then succeeds.
              try {
                out = new BufferedOutputStream(new FileOutputStream(f));
              }
              catch (FileNotFoundException x)
              {
                f.mkdirs();
                f.delete();
                out = new BufferedOutputStream(new FileOutputStream(f));
              }

              // copy the file
              long tot = 0;
              int n = 0;
              // Hashes the header (type, path, length) before the content, so the signature covers
              // both in archive order.
              if (signer != null)
                signer.update(readCache.getByteArray(), 0, readCache.getLength());
              readCache.clear();
              try {
                // Copies exactly len bytes, or fewer if the stream ends. For len 250000, reads of
                // 100000, 100000 and 50000 are made, and the log line shows tot/len so a short
                // copy is visible.
                while (n != -1 && tot < len)
                {
                  n = archiveStream.read(buf, 0, Math.min(buf.length, (int)(len-tot)));
                  if (n > 0)
                  {
                    out.write(buf, 0, n);
                    if (signer != null)
                      signer.update(buf, 0, n);
                    tot += n;
                  }
                }
              }
              finally
              {
                FileUtil.robustClose(out);
              }
              System.out.println("[Archive] Extracted file "+path+" ("+tot+"/"+len+")");
              if (times != null)
                times.stop("Archive - Extract");

              if (t == 2) // p200
              {
                // Replaces the last four characters with .p2, so lib/app.jar becomes lib/app.p2,
                // and the unpacked output later goes back to the original path.
                File p2 = resolveInside(appDirectory, path.substring(0, path.length()-4)+".p2");
                f.renameTo(p2);

                P200Thread p200Thread = new P200Thread(
                    path, p2, appDirectory, updaterInfo, cacertsSource);
                // A job is started here only when it is alone in the list, meaning none is
                // running. Otherwise the running job starts it when it finishes.
                synchronized (unpack200Jobs)
                {
                  unpack200Jobs.add(p200Thread);
                  if (unpack200Jobs.size() == 1)
                    p200Thread.start(); // go!
                }
              }
              else
              {
                // Remembers the native unpacker for later fallback and gives it full permissions
                // so it can be run.
                if (path.endsWith("unpack200") ||
                    path.endsWith("unpack200.exe"))
                {
                  unpack200Exe = f.getCanonicalPath();
                  System.out.println("[Archive] Noted unpack200 executable path: "+unpack200Exe);
                  PermissionsUtil.setRecursiveFullPermissions(unpack200Exe);
                }
              }
              if (chmod777)
                JWGenericOS.setWritableForAllUsers(f, false);
            }
          }
        }
      }
      catch (EOFException x)
      {
        System.out.println("Extraction complete");
      }
      finally
      {
        // The archive stream is closed on every path, including a parse error.
        FileUtil.robustClose(archiveStream);
      }
      
      boolean signatureValid = false;
      
      if (signaturePubkey != null && archiveSignature != null)
      {
        // check signature
        System.out.println("[Archive] Author pubkey provided, checking signature");
        if (times != null)
          times.start("Archive - Signature");
        byte[] signature = BCUtil.getSignatureFromHex(archiveSignature.sig);
        // True only if the signature matches everything fed to the signer during extraction.
        signatureValid = BCUtil.finishStreamSigner(signer, signature);
        if (times != null)
          times.stop("Archive - Signature");
      }
      else
      {
        if (archiveSignature != null)
          System.out.println("[Archive] Author pubkey not provided, ignoring signature");
        else if (signaturePubkey != null)
          System.out.println("[Archive] Author pubkey provided, but archive has no signature");
        else
          System.out.println("[Archive] Author pubkey not provided, archive has no signature");
        // With no key the archive passes. With a key but no signature block it fails, and the
        // directory is deleted below.
        signatureValid = (signaturePubkey == null);
      }
      
      // We might get this far before all of the decompress jobs are complete.
      // Wait for them all to finish
      int unfinishedJobs = 0;
      // Takes the head job out, joins it and rethrows any error it recorded, repeating until the
      // list is empty.
      synchronized (unpack200Jobs)
      {
        unfinishedJobs = unpack200Jobs.size();
      }
      
      if (unfinishedJobs > 0)
      {
      System.out.println("[Archive] Waiting for "+unfinishedJobs+" jobs to complete.");
        while (unfinishedJobs > 0)
        {
          P200Thread job;
          synchronized (unpack200Jobs)
          {
            unfinishedJobs = unpack200Jobs.size();
            // If the list is empty, continue re-tests the while condition with zero and leaves the
            // loop, since job would be unassigned.
            if (unfinishedJobs > 0)
              job = unpack200Jobs.removeFirst();
            else
              continue;
          }
              
          try {
            // An interrupt is ignored, and the error check still runs.
            job.join();
          } catch (InterruptedException ex) {}

          // Reads error under the job's monitor, matching the write in run.
          synchronized (job)
          {
            if (job.error != null)
            {
              IOException ioException = new IOException("Pack200 delegate thread failed");
              ioException.initCause(job.error);
              throw ioException;
            }
          }  

          synchronized (unpack200Jobs)
          {
            unfinishedJobs = unpack200Jobs.size();
          }
              
        }
      }
      
      // The check comes after the jobs have been waited on, so a rejected archive loses all its
      // output, unpacked jars included, when appDirectory is deleted.
      if (!signatureValid)
      {
        System.out.println("[Archive] Archive signature was INVALID, deleting...");
        FileUtil.deleteDir(appDirectory);
        throw new IOException("Archive contained an invalid signature");
      }
      else
      {
        if (signaturePubkey != null)
          System.out.println("[Archive] Archive signature was verified OK");
        else
          System.out.println("[Archive] Archive signature not checked");
      }
    } finally {
      FileUtil.robustClose(copyPrevention);
      copyPrevent.delete();
    }
    
  }
  
  /**
   * Compares canonical paths. With base /app, the path ../x gives /x, which does not start with
   * /app/ and throws. The trailing separator stops /app2 from matching /app, and a path equal to
   * the base is allowed.
   */
  private static File resolveInside(File base, String path) throws IOException
  {
    File f = new File(base, path);
    String basePath = base.getCanonicalPath();
    String filePath = f.getCanonicalPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    if (!filePath.equals(basePath) && !filePath.startsWith(prefix))
      throw new IOException("Archive entry outside target directory: " + path);
    return f;
  }
  
  /**
   * Unpacks one .p2 file back into its original path, then hands off to the next queued job.
   */
  private class P200Thread extends Thread
  {
    private final String path;
    private final File p2;
    private final File appDirectory;
    private final GenericUpdater.UpdaterInfo updaterInfo;
    private final GenericUpdater.CACertsSource cacertsSource;
    private Exception error;
    private boolean complete = false;

    public P200Thread(String path,
        File p2, File appDirectory, GenericUpdater.UpdaterInfo updaterInfo, GenericUpdater.CACertsSource cacertsSource)
    {
      this.appDirectory = appDirectory;
      this.path = path;
      this.p2 = p2;
      this.updaterInfo = updaterInfo;
      this.cacertsSource = cacertsSource;
    }  

    /**
     * The Java decoder runs unless native mode is on. The native tool then runs if native mode is
     * on and the .p2 file still exists. tryJavaUnpack may switch native mode on partway through,
     * and if its native fallback already ran with -r, the .p2 file is gone and this second run is
     * skipped.
     */
    @Override
    public void run()
    {
      try
      {
        System.out.println("[Archive] Unpacking file "+path);
        if (times != null)
          times.start("Archive - Unpack200");

        if (doNativeUnpack == false)
          tryJavaUnpack();

        if (doNativeUnpack == true && p2.exists())
        {
          // A native failure ends the whole process.
          if (tryNativeUnpack() == false)
          {
            // Native unpack failed, cannot continue
            System.exit(1);
          }
        }

        if (times != null)
          times.stop("Archive - Unpack200");

        // This job is done: remove it and start the next one
        synchronized (unpack200Jobs)
        {
          // Runs only on success. On IOException the error is recorded instead, and this job is
          // not removed or the next one started from here.
          unpack200Jobs.remove(this);
          if (unpack200Jobs.size() > 0)
            unpack200Jobs.get(0).start();
        }
      }
      catch (IOException ex)
      {
          ex.printStackTrace();
          synchronized (this)
          {
            this.error = ex;
          }  
      }
    }

    /**
     * Runs unpack200Exe with -r, which removes the pack file after unpacking, taking the .p2 file
     * as input and the original path as the output. A null output counts as failure, and otherwise
     * the first output line is logged.
     */
    private boolean tryNativeUnpack() throws IOException
    {
      String[] output =
          RunCommandGetOutput.runCommandGetOutput(
              new String[]
                  {
                    unpack200Exe,
                    "-r",
                    p2.getCanonicalPath(),
                    new File(appDirectory, path).getCanonicalPath()
                  });
      if (output == null)
      {
        System.out.println("[Archive] Unable to unpack p2 archive");
        return false;
      }
      else
      {
        System.out.println("[Archive] Native unpack OK: "+output[0]);
      }
      return true;
    }

    /**
     * Decodes the .p2 file with Pack200Decompressor. An IOException whose message hints at a
     * corrupted or bad-magic file triggers a native retry. Any other IOException is rethrown.
     */
    private void tryJavaUnpack() throws IOException
    {
      // unpack it
      try
      {
        // Optional method of forcing native on non-JRE systems
        boolean forceNativeUnpack = false;
        
        try
        {
          // Only try this method in DortaNix, not other jar contexts
          if (JWLaunchProperties.isDortaNixSetup())
          {
            // A missing property makes equalsIgnoreCase throw, and the catch below treats that as
            // not forced.
            String upcheck = JWLaunchProperties.getProperty("force_native_unpack200");
            if (upcheck.equalsIgnoreCase("true"))
            {
              System.out.println("[Archive] Forcing native unpack");
              forceNativeUnpack = true;
            }
          }
        }
        catch (Exception ignore) {}

        // The forced case goes through the same handler as a real failure; its message contains
        // "corrupted" and "magic", so the fallback always runs.
        if (forceNativeUnpack)
          throw new IOException("Forcing native unpack (corrupted magic simulation)");


        Pack200Decompressor.initDecompressor().decompressDirectory(p2, false);
      }
      catch (IOException x)
      {
        // Look for signs of a corrupted pack200 file in the message
        String s = x.getMessage();
        // A null message becomes empty, matches no keyword, and is rethrown.
        s = (s == null) ? "" : s.toLowerCase();
        if (s.contains("cafe") ||
            s.contains("corrupted") ||
            s.contains("should be") ||
            s.contains("magic"))
        {
          System.out.println("[Unarchiver] Detected corrupted pack file. Attempting native fallback if this is a JRE");
          if (unpack200Exe != null)
          {
            System.out.println("[Unarchiver] Unpack200 is currently "+unpack200Exe);
            if (tryNativeUnpack())
            {
              // Being static, this sends every later job in this run straight to the native tool.
              doNativeUnpack = true;
              System.out.println("[Unarchiver] Native fallback worked. Returning.");
              return;
            }
          }
          System.out.println("[Unarchiver] Native fallback failed. Updating JRE.");
          doNativeUnpack = true;
          // Reached when no native tool is known or it failed. The flag is set first, so run tries
          // the native tool afterwards if the .p2 file still exists.
          GenericUpdater.mustUpdateJreForPack200(appDirectory, updaterInfo, cacertsSource);
        }
        else
          throw x;
      }
    }
  }
  /**
   * Last whole percentage shown. Starting at -1 makes the first callback always update the
   * display.
   */
  private long previousProgressComplete = -1;

  /**
   * Converts bytes to a fraction and a whole percentage. For 2500 of 10000 the fraction is 0.25
   * and the percentage 25, and the display is updated only when that percentage changes.
   */
  public void progressChanged(long bytesDownloaded, long totalBytes) {
    double progress = bytesDownloaded;
    progress/=totalBytes;

    long newPercentComplete = (long)(progress*100.0);
    
    if (previousProgressComplete != newPercentComplete)
    {
      if (this.swu != null)
        this.swu.setProgress(progress);
    }

    previousProgressComplete = newPercentComplete;
  }
}

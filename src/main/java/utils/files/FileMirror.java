/*
 * Synchronizes a store directory on one side of a stream pair with local files or folders on the
 * other, sending only the 200000-byte chunks whose MD5 hashes differ. A sending instance, built by
 * the merge and put factories, reads the remote version and writes the relative paths it wants
 * compared, then runs two threads. MetaPuller reads the receiver's per-file chunk hashes into a
 * shared verdict map, the skippy set of matching chunks and a remote delete list. Meanwhile
 * DataPusher walks the sources in sorted order, waits for verdicts and writes directory, file,
 * chunk and delete records. A receiving instance, built by getFileIntoDir, first writes its
 * version and reads those paths, then runs MetaPusher to hash the matching store entries and
 * DataPuller to apply the incoming records. Callers join the threads with waitForFinish before
 * reading the totals.
 */
package utils.files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import utils.progtools.Bag2;
import utils.progtools.Bag3;
import utils.progtools.BufferPool;
import utils.progtools.Lock;
import utils.stream.StreamUtils;
import utils.stream.VariableLengthStreamUtils;

/**
    Mirrors files or folders from one end of a stream pair into a store 
    at the other end. The receiving side sends chunk hashes of what it 
    already has, and the sending side only sends the chunks that differ.
    
    @see utils.files.FileMirrorListener
 */
public class FileMirror
    {
    /**
     * The receiving constructor writes this as the first value on the stream, and the sending
     * constructor reads it into rver, which nothing shown uses afterwards.
     */
    static int VER = 0;
    
    /**
     * On the receiving side this stops every change to disk: no directories are made, files are
     * not opened for writing, modification times are not set, and the constructor forces NODELETE.
     */
    public static boolean DRYRUN = false;       
    public static boolean VERBOSE = false;      
    /**
     * When set, readPath rejects any incoming path that PathUtil.containsDotDot flags, before it
     * reaches storeFile's own check.
     */
    public static boolean NODOTDOT = false;     
    public static boolean DEBUG_PATHS = false;  
    
    /**
     * One stream pair is shared by both threads of an instance: on the sending side MetaPuller
     * reads in and DataPusher writes out, and on the receiving side MetaPusher writes out and
     * DataPuller reads in.
     */
    InputStream in;
    OutputStream out;
    
    /**
     * Only MetaPusher takes this lock, around the writing of an M_DIR record.
     */
    Lock OUTLOCK = new Lock();
    
    /**
        The remote version
     */
    int rver = 0;
    
    BufferPool bufferPool = new BufferPool(500);
    
    /**
     * May be null; only DataPuller calls it, once per file it has actually written, or per file
     * seen in a dry run.
     */
    FileMirrorListener listener;
    
    /**
     * Cuts the canonical parent path's length off the front of the child's canonical path, then
     * drops one leading separator. For example, parent "/a/b" and child "/a/b/c/d.txt" give
     * "/c/d.txt" and then "c/d.txt", and a child equal to its parent gives "". The child must lie
     * under the parent, because only the length is used and the prefix itself is never compared.
     */
    private String getRelativePath(String canonicalParentPath, File child) throws IOException
        {
        if(DEBUG_PATHS) System.out.println("Get path of " + child + " relative to " + canonicalParentPath);
        
        String post = child.getCanonicalPath();
        String path = post.substring(canonicalParentPath.length());
        
        // Only one separator is removed, which is enough because canonical paths have no doubled
        // separators.
        if(path.startsWith("/") || path.startsWith("\\")) {
            path = path.substring(1);
            }
            
        if(DEBUG_PATHS) System.out.println("Relative is " + path);
        return path;
        }
    
    /**
     * Sleeps 500 ms so the threads have started, then joins whichever pair this instance created;
     * the other pair's fields are null. Any exception, including an interrupt, is printed and not
     * rethrown.
     */
    public void waitForFinish()
        {
        try {
            Thread.sleep(500);
            if(mpuller != null) mpuller.join();
            if(dpusher != null) dpusher.join();
            if(mpusher != null) mpusher.join();
            if(dpuller != null) dpuller.join();
            }
        catch(Exception x)
            {
            x.printStackTrace();
            }
        }
    
    /**
     * Record types the receiver's MetaPusher sends to the sender's MetaPuller, each as a
     * variable-length int; M_END tells the sender that no more hashes are coming.
     */
    static int M_END = 0;
    static int M_HASH = 1;
    static int M_DIR = 2;          //Directories
    
    /**
     * Record types DataPusher sends to DataPuller. A D_FILE record is followed by any number of
     * D_FILE_CHUNK records, then D_FILE_CHUNKS_END and the file length, and D_END closes the whole
     * stream.
     */
    static int D_END = 0;
    static int D_DIR = 1;
    static int D_FILE = 2;
    static int D_DELETE = 3;
    static int D_FILE_CHUNK = 4;
    static int D_FILE_CHUNKS_END = 5;
    
    /**
     * The data thread sets these when it finishes: the number of delete records queued or
     * received, including any ignored under NODELETE; chunk bytes moved; and, on the sending side
     * only, the total length of the local files reviewed.
     */
    long totalDeleted = 0;
    long totalBytesTransferred = 0;
    long totalBytesProcessed = 0;
    
    /**
     * These return 0 until the data thread has finished, so call them only after waitForFinish.
     */
    public long getTotalDeleted() { return totalDeleted; }
    public long getTotalBytesTransferred() { return totalBytesTransferred; }
    
    /**
     * Shared by MetaPuller and DataPusher: the Lock is both the monitor and an on flag that stays
     * set while hashes are still arriving, the map holds each remote file's "matches ours" verdict
     * keyed by relative path, and the list holds paths the remote must delete.
     */
    Bag3<Lock,HashMap<String,Boolean>,ArrayList<String>> hashy;
    /**
     * Running counts for the sending side: chunk bytes sent, deletions queued, and bytes of local
     * files reviewed.
     */
    Bag3<Long,Long,Long> stats;
    
    MetaPuller mpuller;
    DataPusher dpusher;
    
    /**
     * Canonical base path for each entry of sources, at the same index; relative paths sent on the
     * wire are computed against it.
     */
    String[] sourcePaths;
    File[] sources;
    
    /**
        Chunks (keyed "path@start") that already match remotely and 
        need not be sent. Guarded by skippyLOCK.
     */
    HashMap<String,Boolean> skippy = new HashMap();
    
    /**
     * Guards skippy, which MetaPuller fills and DataPusher drains concurrently.
     */
    Lock skippyLOCK = new Lock();
    
    class DataPusher extends Thread
        {
        /**
         * Times the whole push, copies stats into the instance totals, and prints sizes in units
         * of 1024000 bytes with integer division, so 2048000 bytes shows as 2 and 1023999 as 0.
         */
        public void run()
            {
            try {
                long T = System.currentTimeMillis();
                pushData(out,hashy,stats);
                T = System.currentTimeMillis() - T;
                
                long transferred = stats.first / 1024000;
                long deleted = stats.second;
                long processed = stats.third / 1024000;
                
                FileMirror.this.totalDeleted = deleted;
                FileMirror.this.totalBytesTransferred = stats.first;
                FileMirror.this.totalBytesProcessed = stats.third;
                
                double secs = T / 1000.0;
                // The effective rate is based on bytes reviewed, not bytes sent; with nothing
                // processed and T of 0 the division would give NaN, so the rate is forced to 0.
                secs = processed / secs;
                if(processed == 0) secs = 0;
                System.out.println("[DataPusher] Processed " + processed + " MB, transferred " + transferred + " MB, deleted " + deleted + ", " + df.format(T) + "ms, " + df1.format(secs) + " MB/s (effective)");
                }
            catch(Exception x)
                {
                x.printStackTrace();
                }
            }
        
        DecimalFormat df = new DecimalFormat("###,###,###,##0");
        DecimalFormat df1 = new DecimalFormat("###,###,###,##0.0");
        
        /**
         * Chunk offsets are the keys that tie hashes to data, so this size has to match the
         * 200000-byte buffers used by MetaPusher and MetaPuller.
         */
        byte[] chunk = new byte[200000];
        
        /**
         * Pushes every source, then waits until MetaPuller clears the on flag, because delete
         * requests are only collected while hashes arrive; after that it sends a D_DELETE for each
         * queued path and a final D_END.
         */
        void pushData(OutputStream out,Bag3<Lock,HashMap<String,Boolean>,ArrayList<String>> bag,Bag3<Long,Long,Long> results) throws Exception
            {
            for(int i = 0;i < sources.length;i++)
                {
                pushData(sourcePaths[i],sources[i],out,bag,results);
                }
            
            while(bag.first.on)
                {
                try { Thread.sleep(100); } catch(Exception x) {}
                }
            
            //Tell the remote to delete whatever it has that 
            //does not exist on this side.
            
            String[] deletes = null;
            // The list is copied under the lock so the writing loop below does not hold it while
            // blocked on the stream.
            synchronized(bag.first)
                {
                deletes = bag.third.toArray(new String[0]);
                }
            
            for(String path : deletes)
                {
                VariableLengthStreamUtils.writeInt(out,D_DELETE);
                StreamUtils.writeStringUTF8(out,path);
                }
            
            // D_END is what ends DataPuller's read loop on the receiving side.
            VariableLengthStreamUtils.writeInt(out,D_END);
            out.flush();
            
            try { Thread.sleep(100); } catch(Exception x) {}
            }
        
        /**
         * Walks one source recursively: directories send a D_DIR record before their contents, and
         * regular files send a D_FILE record only when the remote verdict asks for it.
         */
        void pushData(String canonicalParentPath,File f,OutputStream out,Bag3<Lock,HashMap<String,Boolean>,ArrayList<String>> bag,Bag3<Long,Long,Long> results) throws Exception
            {
            // Symbolic links, as judged by FileUtil.isSymlink, are skipped, except for a source
            // whose path is exactly ".".
            if(!f.getPath().equals(".") && FileUtil.isSymlink(f)) 
                {
                System.out.println("[DataPusher] Skipping symlink: " + f);
                return;
                }
            
            if(f.isDirectory())
                {
                // A merge source is its own base, so its relative path is "" and no D_DIR is sent
                // for the store root itself.
                String path = getRelativePath(canonicalParentPath,f);
                
                //Send the dir before its contents
                if(path.length() > 0)
                    {
                    if(VERBOSE) System.out.println("[DataPusher] Processing " + path);
                    VariableLengthStreamUtils.writeInt(out,D_DIR);
                    StreamUtils.writeStringUTF8(out,path);
                    out.flush();
                    }

                // listFiles gives null when the directory cannot be read, which is treated as
                // empty; sorting makes the walk order repeatable and the same as MetaPusher's
                // sorted walk.
                File[] files = f.listFiles();
                if(files == null) files = new File[0];
                Arrays.sort(files);
                for(File file : files)
                    {
                    pushData(canonicalParentPath,file,out,bag,results);
                    }
                out.flush();
                }
            else
                {
                // Counts every regular file's length, whether or not any of it is sent.
                results.third += f.length();
                
                String path = getRelativePath(canonicalParentPath,f);
                
                if(VERBOSE) System.out.println("[DataPusher] Reviewing " + path);
                
                //Wait for the remote's verdict on this file, unless 
                //the remote has finished sending its hashes
                boolean mustSend = true;
                // The loop only waits until the verdict map holds any entry at all, not
                // necessarily this file's entry. Once something is there, an absent path is
                // treated as unknown remotely and the file is sent. If the map is empty and
                // MetaPuller has finished, the default of sending is kept.
                boolean mustWait = true;
                while(mustWait)
                    {
                    boolean pause = false;
                    synchronized(bag.first)
                        {
                        if(bag.second.size() > 0)
                            {
                            mustWait = false;
                            
                            // Removing the verdict means each one is used once, so a second source
                            // with the same relative path finds no entry and is sent in full.
                            Boolean issame = bag.second.remove(path);
                            if(issame == null)
                                {
                                mustSend = true;
                                //Not known remotely, so send it
                                System.out.println("[DataPusher] Must send missing file " + path);
                                }
                            else if(issame.booleanValue())
                                {
                                mustSend = false;
                                }
                            else
                                {
                                mustSend = true;
                                System.out.println("[DataPusher] Must send different file " + path);
                                }
                            }
                        else if(!bag.first.on)
                            {
                            mustWait = false;
                            }
                        else pause = true;
                        }
                        
                    if(pause) 
                        {
                        // The sleep happens outside the synchronized block so MetaPuller can take
                        // the lock and add verdicts meanwhile.
                        try { Thread.sleep(100); } catch(Exception x) {}
                        }
                    }

                // The file record carries the relative path, the last modified time, a
                // D_FILE_CHUNK record with its start offset for each chunk not marked as matching,
                // then D_FILE_CHUNKS_END and the length.
                if(mustSend)
                    {
                    VariableLengthStreamUtils.writeInt(out,D_FILE);
                    StreamUtils.writeStringUTF8(out,path);
                    //Last modified time, then the chunks that differ remotely
                    StreamUtils.writeLong(out,f.lastModified());
                    
                    if(VERBOSE) System.out.println("[DataPusher] Opening " + path + " for sending");
                    long totread = 0;
                    RandomAccessFile fin = new RandomAccessFile(f,"r");
                    try 
                        {
                        long start = 0;
                        int N = readFullyIfPossible(chunk,fin); 
                        while(N > 0)
                            {
                            totread += N;
                            
                            Boolean skip = null;
                            synchronized(skippyLOCK)
                                {
                                // The key is consumed as it is read, so each matching chunk is
                                // skipped once; a null result means no matching remote hash was
                                // recorded and the chunk is sent.
                                skip = skippy.remove(path + "@" + start);
                                }
                            
                            if(skip == null) skip = Boolean.FALSE;
                            if(skip.booleanValue() == true) 
                                {
                                }
                            else
                                {
                                if(VERBOSE) System.out.println("[DataPusher] Sending chunk " + path + "@" + start + " +" + N + " hash " + hashlong(hash(chunk,0,N)));
                                VariableLengthStreamUtils.writeInt(out,D_FILE_CHUNK);
                                VariableLengthStreamUtils.writeLong(out,start);
                                StreamUtils.writeBytes(out,chunk,0,N);
                                
                                // Counts only the bytes actually written to the stream, not the
                                // skipped chunks.
                                results.first += N;
                                }
                            // Offsets advance by the bytes read, so a 450000-byte file gives
                            // chunks at 0, 200000 and 400000, the last one 50000 bytes long.
                            start += N;                
                            N = readFullyIfPossible(chunk,fin); 
                            }
                        }
                    finally
                        {
                        fin.close();
                        }

                    if(VERBOSE) System.out.println("[DataPusher] Closing " + path + " for sending, " + totread + " bytes processed");
                    
                    VariableLengthStreamUtils.writeInt(out,D_FILE_CHUNKS_END);
                    // The length is sent last so the receiver can cut off any tail of an existing
                    // longer file that no chunk overwrote.
                    VariableLengthStreamUtils.writeLong(out,f.length());
                    }

                }
            }
        }
        
    
    
    class MetaPuller extends Thread
        {
        /**
         * The finally block clears the on flag even when pullMeta throws, so DataPusher's wait
         * loops still end.
         */
        public void run()
            {
            try {
                pullMeta(in,hashy,stats);
                }
            catch(Exception x)
                {
                x.printStackTrace();
                }
            finally
                {
                hashy.first.on = false;
                }
            }
            
        /**
         * Must be the same size as the sender's and receiver's chunk buffers so the local hash
         * covers exactly the bytes the remote hashed at that offset.
         */
        byte[] chunk = new byte[200000];
        
        void pullMeta(InputStream in,Bag3<Lock,HashMap<String,Boolean>,ArrayList<String>> bag,Bag3<Long,Long,Long> results) throws Exception
            {
            //Reads the remote's hashes and records, for each file, whether 
            //it matches ours. Remote entries that don't exist here are 
            //queued for deletion. On M_END the data pusher is released.
                
            boolean loop = true;
            while(loop)
                {
                int type = VariableLengthStreamUtils.readInt(in);
                
                if(type == M_END)
                    {
                    loop = false;
                    
                    // Clearing the flag lets DataPusher stop waiting for verdicts and send the
                    // queued deletes.
                    bag.first.on = false;
                    continue;
                    }
                    
                if(type == M_DIR)
                    {
                    String path = readPath(in);
                    
                    //Only with a single source can we tell whether 
                    //a remote dir is missing here
                    if(sources.length == 1)
                        {
                        // Resolves the remote directory against the one source base; a missing
                        // local directory is queued for deletion on the remote side and counted.
                        File myfile = new File(sourcePaths[0],path);
                        System.out.println("Checking for M_DIR exist " + myfile + " " + myfile.exists());
                        
                        if(!myfile.exists()) 
                            {
                            synchronized(bag.first)
                                {
                                System.out.println("Other Must Delete Dir: " + path);
                                bag.third.add(path);//Queue for deletion remotely
                                results.second++;//Count deletions
                                }
                            }
                        }
                        
                    continue;
                    }
                    
                // The record holds the relative path, the remote length, a hash count, and then
                // for each chunk its start offset and a 128-byte hash field.
                if(type == M_HASH)
                    {
                    String path = readPath(in);
                    
                    //Use the first source that has the path
                    File myfile = null;
                    // The first base where the path exists wins; if none has it, myfile is left as
                    // the candidate under the last base, which does not exist.
                    for(String sourcePath : sourcePaths)
                        {
                        myfile = new File(sourcePath,path);
                        System.out.println("[MetaPuller] Provided path " + path + ", checking " + myfile);
                        if(myfile.exists()) break;
                        }

                    //Compare each remote chunk hash against ours. The file 
                    //is the same only if the length and every chunk match.
                    RandomAccessFile fin = null;
                    long mylen = 0;
                    boolean same = false;
                    // The file can only count as the same when it exists locally, and it is opened
                    // for reading here so each remote chunk can be hashed.
                    if(myfile.exists()) 
                        {
                        fin = new RandomAccessFile(myfile,"r");
                        mylen = myfile.length();
                        
                        same = true;
                        }
                    try
                        {
                        long flen = VariableLengthStreamUtils.readLong(in);
                        int size = VariableLengthStreamUtils.readInt(in);
                        
                        // A length mismatch already makes the file different, but its chunks are
                        // still compared so that matching ones can be skipped.
                        if(myfile.length() != flen) same = false;
                        
                        if(VERBOSE) System.out.println("[MetaPuller] Opening " + myfile + " to check " + size + " hashes");
                        
                        // Every offset and hash is read even when there is no local file, to keep
                        // the stream aligned with the next record.
                        for(int i = 0;i < size;i++)
                            {
                            long start = VariableLengthStreamUtils.readLong(in);
                            byte[] hash = StreamUtils.readNBytes(in,128);
                            
                            // A remote chunk starting at or beyond our length cannot match
                            // anything we have.
                            if(start >= mylen) 
                                {
                                if(VERBOSE) System.out.println("[MetaPuller] Our file is too short to hash " + start);
                                same = false;
                                }
                                
                            if(fin != null)
                                {
                                // Reads up to one buffer of our bytes at the remote chunk's
                                // offset, so both sides hash the same byte range whenever both
                                // files have it.
                                fin.seek(start);
                                int N = readFullyIfPossible(chunk,fin);
                                
                                if(start < mylen)
                                    {
                                    byte[] myhash = hash(chunk,0,N);
                                    if(!hequal(hash,myhash))
                                        {
                                        if(VERBOSE) System.out.println("[MetaPuller] File " + path + " different at chunk " + start + " +" + N + " " + hashlong(hash) + " != " + hashlong(myhash));
                                        
                                        same = false;
                                        }
                                    else
                                        {
                                        synchronized(skippyLOCK)
                                            {
                                            // A matching chunk is recorded even when the file as a
                                            // whole differs, so DataPusher sends only the chunks
                                            // that differ.
                                            skippy.put(path + "@" + start,Boolean.TRUE);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    finally
                        {
                        if(fin != null) fin.close();
                        }

                    if(VERBOSE) System.out.println("[MetaPuller] Closing " + myfile + " for hashing");

                    // A path the remote has but we don't is queued for deletion; otherwise its
                    // verdict is published for DataPusher.
                    if(!myfile.exists()) 
                        {
                        synchronized(bag.first)
                            {
                            System.out.println("Other Must Delete File: " + path);
                            bag.third.add(path);//Queue for deletion remotely
                            results.second++;//Count deletions
                            }
                        }
                    else 
                        {
                        synchronized(bag.first)
                            {
                            bag.second.put(path,same);
                            }
                        }
                    }
                }
            }
        }

    /**
     * When set on the receiving side, D_DELETE records are ignored and a file standing where a
     * directory is needed is not removed.
     */
    boolean NODELETE = false;
    MessageDigest digest;
    
    /**
     * Sending constructor. With merge, the source's own canonical path is its base, so its
     * contents land directly in the store. Otherwise the base is the parent folder, so the source
     * keeps its name, e.g. sending /home/u/docs gives base "/home/u" and path "docs". It then does
     * its half of the handshake and starts both sending threads.
     */
    private FileMirror(InputStream in,OutputStream out,File[] send,boolean merge,FileMirrorListener listener) throws IOException
        {
        this.in = in;
        this.out = out;
        this.sources = send;
        this.listener = listener;
        
        sourcePaths = new String[sources.length];
        for(int i = 0;i < sources.length;i++) 
            {
            if(merge)
                {
                sourcePaths[i] = sources[i].getCanonicalPath();
                }
            else
                {
                //Get the folder that it is in instead of itself.
                //Made absolute first so a relative name still has a parent.
                File absFile = sources[i].getAbsoluteFile();
            
                // The path is made absolute first because a relative name such as "docs" has no
                // parent; only a file-system root gives null, which leaves "" as the base.
                File parentFile = absFile.getParentFile();
                
                String canonicalParentPath = "";
                if(parentFile != null)
                    canonicalParentPath = parentFile.getCanonicalPath();
                
                sourcePaths[i] = canonicalParentPath;
                }
            }
        
        //TODO - Version check
        rver = VariableLengthStreamUtils.readInt(in);
        
        // The remote version is read before anything is written, pairing with the receiver, which
        // writes its version first and then reads the path list written here as a fixed-width
        // count and UTF-8 strings.
        if(merge)
            {
            //We are merging the folder's contents into the remote folder itself
            StreamUtils.writeInt(out,1);
            // "." makes the receiver hash its store root as a whole.
            StreamUtils.writeStringUTF8(out,".");
            }
        else
            {
            //We are sending a file or folder, whose store path is relative to its immediate parents
            StreamUtils.writeInt(out,sources.length);
            // Each source is sent as its path relative to its parent folder, which here is just
            // its name.
            for(int i = 0;i < sources.length;i++)
                StreamUtils.writeStringUTF8(out,getRelativePath(sourcePaths[i],sources[i]));
            }

        
        out.flush();
        
        // The shared state is created after the handshake and before either thread starts, since
        // both read it as soon as they run.
        hashy = new Bag3(new Lock(),new HashMap(),new ArrayList());
        stats = new Bag3(new Long(0),new Long(0),new Long(0));
        
        mpuller = new MetaPuller();
        dpusher = new DataPusher();
        
        mpuller.start();
        dpusher.start();
        }

    /**
     * Same as the listener overload with no listener.
     */
    public static FileMirror mergeFolderIntoDir(InputStream in,OutputStream out,File localFile) throws IOException
        {
        return mergeFolderIntoDir(in,out,localFile,null);
        }

        /**
            This copies the contents of the local folder into the 
            remote folder.
         */
    public static FileMirror mergeFolderIntoDir(InputStream in,OutputStream out,File localFile,FileMirrorListener listener) throws IOException
        {
        // A plain file is refused here, because merging uses the source as its own base and a file
        // has no contents to walk.
        if(!localFile.isDirectory()) throw new IOException("Can only merge a folder into the remote folder");
        return new FileMirror(in,out,new File[]{localFile},true,listener);
        }
        
    /**
     * Same as the listener overload with no listener.
     */
    public static FileMirror putFileIntoDir(InputStream in,OutputStream out,File localFile) throws IOException
        {
        return putFileIntoDir(in,out,localFile,null);
        }

        /**
            This copies the file into the remote folder under the same filename
         */
    public static FileMirror putFileIntoDir(InputStream in,OutputStream out,File localFile,FileMirrorListener listener) throws IOException
        {
        // The file or folder is sent relative to its parent, so it lands in the remote store under
        // its own name.
        return new FileMirror(in,out,new File[]{localFile},false,listener);
        }
        
    /**
     * Same as the listener overload with no listener.
     */
    public static FileMirror putFilesIntoDir(InputStream in,OutputStream out,File[] localFiles) throws IOException
        {
        return putFilesIntoDir(in,out,localFiles,null);
        }
        
        /**
            Send these files somewhere to the remote folder
            Work out relative paths for each, then write them out,
            so we can put them in (more or less) the right place
            remotely
         */
    public static FileMirror putFilesIntoDir(InputStream in,OutputStream out,File[] localFiles,FileMirrorListener listener) throws IOException
        {
        // The caller's array is cloned, not changed, and the sources are canonicalized and sorted
        // so their order is repeatable.
        File[] sorted = localFiles.clone();
        
        for(int i = 0;i < sorted.length;i++) sorted[i] = sorted[i].getCanonicalFile();
        Arrays.sort(sorted);
        
        return new FileMirror(in,out,sorted,false,listener);
        }

    String storePath;
    File store;
    
    /**
     * Same as the listener overload with no listener.
     */
    public static FileMirror getFileIntoDir(InputStream in,OutputStream out,File store,boolean acceptDeletes) throws IOException
        {
        return getFileIntoDir(in,out,store,acceptDeletes,null);
        }
        
    /**
     * acceptDeletes is stored inverted as NODELETE for the receiving side.
     */
    public static FileMirror getFileIntoDir(InputStream in,OutputStream out,File store,boolean acceptDeletes,FileMirrorListener listener) throws IOException
        {
        return new FileMirror(in,out,store,acceptDeletes,listener);
        }
        
    /**
     * Receiving constructor: it resolves the store's canonical path, writes its version first,
     * reads the count and paths the sender asked to compare, then starts MetaPusher and
     * DataPuller.
     */
    private FileMirror(InputStream in,OutputStream out,File store,boolean acceptDeletes,FileMirrorListener listener) throws IOException
        {
        this.in = in;
        this.out = out;
        
        this.store = store;
        this.listener = listener;
        
        this.NODELETE = !acceptDeletes;

        // MetaPusher computes every relative path it sends against this canonical store path.
        storePath = store.getCanonicalPath();
        
        if(DRYRUN) NODELETE = true;

        
        VariableLengthStreamUtils.writeInt(out,VER);
        out.flush();
        
        // The count is read with the fixed-width StreamUtils.readInt, matching the sender's
        // StreamUtils.writeInt rather than the variable-length form used elsewhere.
        int c = StreamUtils.readInt(in);
        String[] hashPaths = new String[c];
        for(int i = 0;i < hashPaths.length;i++)
            {
            hashPaths[i] = StreamUtils.readStringUTF8(in);
            }
        
        mpusher = new MetaPusher(hashPaths);
        dpuller = new DataPuller();
        
        mpusher.start();
        dpuller.start();
        }
        
    MetaPusher mpusher;
    DataPuller dpuller;
    
    /**
     * Resolves an incoming relative path inside the store and throws IOException when it
     * normalizes to somewhere outside it; for a store at /s, "a/../../x" normalizes to /x and is
     * rejected. The returned File is built from the path as given, not the normalized form.
     */
    private File storeFile(String path) throws IOException
        {
        try {
            Path base = store.getAbsoluteFile().toPath().normalize();
            Path target = base.resolve(path).normalize();
            if(!target.startsWith(base)) throw new IOException("Bad Path: " + path);
            }
        catch(InvalidPathException x)
            {
            throw new IOException("Bad Path: " + path);
            }
        return new File(store,path);
        }
    
        /**
            Receives file data into the store, notifying the listener 
            as each whole file arrives.
         */
    class DataPuller extends Thread
        {
        /**
         * Runs the receive loop, then copies its counts into the instance totals and prints the
         * effective rate in units of 1024000 bytes, forced to 0 when nothing was transferred.
         */
        public void run()
            {
            try {
                long T = System.currentTimeMillis();
                
                Bag2<Long,Long> stats = pullData(in);
                long transferred = stats.first / 1024000;
                long deleted = stats.second;
                
                totalDeleted = deleted;
                totalBytesTransferred = stats.first;
                
                T = System.currentTimeMillis() - T;
                double secs = T / 1000.0;
                secs = transferred / secs;
                if(transferred == 0) secs = 0;
                System.out.println("[DataPuller] Transferred " + transferred + " MB, deleted " + deleted + ", " + df.format(T) + "ms, " + df1.format(secs) + " MB/s (effective)");
                }
            catch(Exception x)
                {
                x.printStackTrace();
                }
            }
            
        DecimalFormat df = new DecimalFormat("###,###,###,###,##0");
        DecimalFormat df1 = new DecimalFormat("###,###,###,##0.0");
        
        /**
         * Reads records until D_END. Every other record starts with a path that is checked by
         * storeFile, so a path outside the store throws and ends the loop, and run prints the
         * exception.
         */
        Bag2<Long,Long> pullData(InputStream in) throws Exception
            {
            Bag2<Long,Long> results = new Bag2(new Long(0),new Long(0));
            
            int type = 0;
            
            while((type = VariableLengthStreamUtils.readInt(in)) != D_END)
                {
                String path = readPath(in);
                File myfile = storeFile(path);
                
                if(type == D_DELETE)
                    {

                    // The delete is counted below whether or not it was carried out.
                    if(!NODELETE)
                        {
                        System.out.println("[DataPuller] Deleting: " + myfile);
                        // Regular files are deleted directly; anything else is passed to
                        // FileUtil.deleteDir.
                        if(myfile.isFile())
                            myfile.delete();
                        else
                            FileUtil.deleteDir(myfile);
                            
                        System.out.println("[DataPuller] Done");
                        }
                    else 
                        {
                        System.out.println("[DataPuller] Ignoring request to delete: " + myfile);
                        }
                    
                    results.second++;
                    continue;
                    }

                if(type == D_DIR)
                    {
                    //IF it is not a directory, replace any existing file (if it exists) with this directory
                    if(myfile.exists())
                        {
                        // An existing non-directory is removed so mkdirs can create the directory
                        // in its place; under NODELETE it stays and mkdirs does not replace it.
                        if(!myfile.isDirectory() && !NODELETE) myfile.delete();
                        }
                        
                    if(!myfile.exists() && VERBOSE) System.out.println("[DataPuller] Make dir " + myfile);
                    if(!DRYRUN) myfile.mkdirs();
                    
                    continue;
                    }
                    
                if(type == D_FILE)
                    {
                    //Uses previously read path
                    long lmod = StreamUtils.readLong(in);
                    System.out.println("[DataPuller] Pulling " + path + " relative to " + store);
                    
                    RandomAccessFile fout = null;
                    
                    if(VERBOSE) System.out.println("[DataPuller] Opening file to write " + myfile);
                    // In a dry run fout stays null, so the chunks below are read and dropped.
                    if(!DRYRUN) 
                        {
                        try {
                            // Mode "rw" opens an existing file without truncating it, so bytes in
                            // skipped chunks keep their current values.
                            fout = new RandomAccessFile(myfile,"rw");
                            }
                        catch(Exception x)
                            {
                            //Try removing any dirs that are in there 
                            //and/or creating dirs that are required 
                            if(myfile.isDirectory()) FileUtil.deleteDir(myfile);
                            // If opening failed, any directory in the way is removed and missing
                            // parents are made before one retry; if that also fails, fout stays
                            // null and the file's data is read and dropped.
                            try {
                                myfile.getParentFile().mkdirs();
                                fout = new RandomAccessFile(myfile,"rw");
                                }
                            catch(Exception xx)
                                {
                                System.out.println("Error opening file: " + xx);
                                }
                            }
                        }
                    long Tfile = System.currentTimeMillis();
                    
                    long total = 0;
                    try {
                        // Any record code other than D_FILE_CHUNKS_END is taken as a chunk: a
                        // start offset followed by a length-prefixed byte array.
                        int dmtype = VariableLengthStreamUtils.readInt(in);
                        while(dmtype != D_FILE_CHUNKS_END)
                            {
                            long start = VariableLengthStreamUtils.readLong(in);
                            byte[] dat = StreamUtils.readBytes(in);
                            total += dat.length;
                            results.first += dat.length;
        
                            if(fout != null) 
                                {
                                // Seeking to the sent offset leaves the skipped chunks untouched.
                                fout.seek(start);
                                fout.write(dat);
                                }
                                
                            dmtype = VariableLengthStreamUtils.readInt(in);
                            }
                        
                        //The length always follows the chunks, so it must be read even when not writing
                        long flen = VariableLengthStreamUtils.readLong(in);
                        if(fout != null)
                            {
                            if(VERBOSE) System.out.println("[DataPuller] Wrote " + path + " and length to " + flen);
                            // Sets the file to the sender's length, cutting off any stale tail or
                            // extending a shorter file.
                            fout.setLength(flen);
                            }
                        
                        }
                    finally
                        {
                        if(fout != null) fout.close();
                        }
                        
                    if(VERBOSE) System.out.println("[DataPuller] Closed file to write " + myfile);
                    Tfile = System.currentTimeMillis() - Tfile;
                    
                    try {
                        if(fout != null) fout.close();
                    } 
                    catch(Exception ioex) 
                    {
                        
                    }

                    //The file could not be opened, so its data was not stored
                    if(!DRYRUN && fout == null) continue;

                    if(VERBOSE) System.out.println("[DataPuller] Set last modified " + path + " to " + lmod);
                    // The modification time is set after the data is closed, so it ends up
                    // matching the sender's copy.
                    if(!DRYRUN) myfile.setLastModified(lmod);
                    
                    // The elapsed milliseconds are clamped to at least 0.0001 before converting to
                    // seconds, so a file written in 0 ms gives 1e-7 seconds and no division by
                    // zero.
                    double MINsecs = 0.0001;
                    double secs = Tfile;
                    if(secs < MINsecs) secs = MINsecs;
                    secs /= 1000;
                    double megs = (total / 1024000.0);
                    double mpersec = megs / secs;
                    
                    if(mpersec > 100)
                        {
                        System.out.println("[DataPuller] Done: " + df.format(total) + " (" + (long)mpersec + "mb/s)");
                        }
                    else 
                        {
                        mpersec *= 100;
                        mpersec = (int)mpersec;
                        mpersec = mpersec / 100.0;
                        System.out.println("[DataPuller] Done: " + df.format(total) + " (" + (long)mpersec + "mb/s)");
                        }

                    // Listeners hear only about files that were opened and written, or about every
                    // file in a dry run.
                    if(listener != null && (fout != null || DRYRUN)) listener.fileReceived(myfile,path);
                    continue;
                    }
                    
                // An unknown type is printed and the loop goes on to read the next type.
                System.out.println("Unrecognised D_ data type: " + type);
                }
            
            return results;
            }
        }
    
    
    /**
     * Sends the store's chunk hashes for each requested path, then M_END.
     */
    class MetaPusher extends Thread
        {
        String[] hashPaths;
        public MetaPusher(String[] hashPaths)
            {
            this.hashPaths = hashPaths;
            }
        
        public void run()
            {
            try {
                if(VERBOSE) System.out.println("[MetaPusher] hashing " + hashPaths.length + " paths");
                // Each path the sender listed is resolved in the store; one that resolves outside
                // it is skipped rather than ending the thread.
                for(String hashPath : hashPaths)
                    {
                    if(VERBOSE) System.out.println("[MetaPusher] hashing " + hashPath);
                    //Always push metadata relative to the store
                    File hashFile;
                    try {
                        hashFile = storeFile(hashPath);
                        }
                    catch(IOException bad)
                        {
                        System.out.println("[MetaPusher] Skipping path outside store: " + hashPath);
                        continue;
                        }
                    pushMeta(hashFile.getCanonicalFile());
                    }
                
                // M_END is sent after every path, which is how the sender's MetaPuller knows to
                // stop and release DataPusher.
                VariableLengthStreamUtils.writeInt(out,M_END);
                out.flush();
                }
            catch(Exception x)
                {
                //TODO - notify problem
                x.printStackTrace();
                }
            } 
        
        byte[] chunk = new byte[200000];

        /**
         * Missing entries send nothing, which the sender treats as unknown remotely. Symbolic
         * links are skipped. Directories are walked in sorted order with their children's records
         * first and the directory's own M_DIR record last.
         */
        void pushMeta(File f) throws Exception
            {
            if(!f.exists()) return;
            
            if(f != store && FileUtil.isSymlink(f))
                {
                System.out.println("[MetaPusher] Skipping symlink: " + f);
                return;
                }
            
            if(f.isDirectory()) 
                {
                File[] files = f.listFiles();
                if(files == null) files = new File[0];
                Arrays.sort(files);
                
                long T = System.currentTimeMillis();
                for(File file : files)
                    {
                    pushMeta(file);
                    
                    // The stream is flushed about every 500 ms during a long directory walk, so
                    // the sender receives hashes steadily instead of only when a directory ends.
                    if(System.currentTimeMillis() > T + 500) 
                        {
                        //Flush every now and then
                        T = System.currentTimeMillis();
                        out.flush();
                        }
                    }
                    
                //If it is a directory 
                //just push the name and flush
                synchronized(OUTLOCK)
                    {
                    // Paths are relative to the store, so the sender resolves them against its own
                    // base the same way.
                    VariableLengthStreamUtils.writeInt(out,M_DIR);
                    StreamUtils.writeStringUTF8(out,getRelativePath(storePath,f));
                    out.flush();
                    }
                
                return;
                }
            
            // All chunk hashes are gathered before writing, so the M_HASH record goes out as one
            // unbroken sequence.
            ArrayList<Long> starts = new ArrayList();
            ArrayList<byte[]> hashes = new ArrayList();
            
            RandomAccessFile fin = new RandomAccessFile(f,"r");
            long totread = 0;
            try 
                {
                long start = 0;
                int N = readFullyIfPossible(chunk,fin); 
                
                while(N > 0)
                    {
                    totread += N;
                    
                    // Each chunk is hashed by its own MD5, keyed by its start offset.
                    byte[] hash = hash(chunk,0,N);
                    starts.add(start);
                    hashes.add(hash);
                    
                    start += N;                
                    N = readFullyIfPossible(chunk,fin); 
                    }
                }
            finally
                {
                fin.close();
                }

            if(VERBOSE) System.out.println("[MetaPusher] Hashed " + f + ", len " + f.length() + ", read " + totread + " " + starts.size() + " hashes");
            
            //Send the file hashes remotely with their own paths
            VariableLengthStreamUtils.writeInt(out,M_HASH);
            StreamUtils.writeStringUTF8(out,getRelativePath(storePath,f));
            // The length lets the sender detect files that differ only by a truncated or extended
            // tail.
            VariableLengthStreamUtils.writeLong(out,f.length());
            VariableLengthStreamUtils.writeInt(out,starts.size());
            for(int i = 0;i < starts.size();i++)
                {
                VariableLengthStreamUtils.writeLong(out,starts.get(i));
                StreamUtils.writeBytes(out,hashes.get(i));
                }
            }
        }
        
    /**
     * Reads a UTF-8 path and converts both separator styles to the local one, so "a\b/c" becomes
     * "a/b/c" on a system that uses "/".
     */
    String readPath(InputStream in) throws IOException
        {
        String path = StreamUtils.readStringUTF8(in);
        path = path.replace('\\',File.separatorChar);
        path = path.replace('/',File.separatorChar);
        if(NODOTDOT && PathUtil.containsDotDot(path)) throw new IOException("Bad Path: " + path);
        return path;
        }
    
    /**
     * Keeps reading until the buffer is full or end of file, so every chunk except the last is
     * exactly the buffer size; it returns the bytes read and 0 at end of file. A 450000-byte file
     * read into 200000-byte buffers gives 200000, 200000, 50000, then 0.
     */
    public static int readFullyIfPossible(byte[] dat,RandomAccessFile in) throws IOException
        {
        int n = 0;
        int tot = 0;
        
        while((tot < dat.length) && (n != -1))
            {
            n = in.read(dat,tot,dat.length - tot);
            if(n > 0) tot += n;
            }
        
        return tot;
        }

    /**
     * A new MD5 digest is made on each call, so the concurrent threads share no digest state; the
     * result is the 16-byte MD5 of the given range.
     */
    public static byte[] hash(byte[] dat,int off,int len) throws IOException
        {
        MessageDigest digest = null;
        if(digest == null)
        try {
                digest = MessageDigest.getInstance("MD5");
            }
        catch(NoSuchAlgorithmException alg)
            {
            throw new IOException("Unable to get MD5 digest");
            }

        digest.update(dat,off,len);
        byte[] md5 = digest.digest();
        return md5;
        }

    /**
     * Folds the first eight hash bytes into a long that only appears in log output here.
     */
    public static long hashlong(byte[] md5)
        {
        long a = md5[0]*256*md5[1] + 256*256*md5[2] + 256*256*256*md5[3];
        long b = md5[4]*256*md5[5] + 256*256*md5[6] + 256*256*256*md5[7];
        long result = a ^ b;
        return result;
        }

        //TODO replace with java array compare
    public boolean hequal(byte[] a,byte[] b) throws IOException
        {
        if(a.length != b.length) throw new IOException("Hash lengths do not match!");
        
        for(int i = 0;i < a.length;i++)
            {
            if(a[i] != b[i]) return false;
            }
            
        return true;
        }
            
        
    /**
     * Reads the whole file in 200000-byte chunks and returns the total number of bytes read.
     */
    public static long scan(String path) throws IOException
        {
        RandomAccessFile fin = new RandomAccessFile(path,"r");
        byte[] chunk = new byte[200000];
        long TOT = 0;
        
        int N = readFullyIfPossible(chunk,fin); 
        while(N > 0)
            {
            TOT += N;
            N = readFullyIfPossible(chunk,fin); 
            }
        
        return TOT;
        }

        
    /**
     * Prints each chunk's offset, length and hashlong value, using the same chunk boundaries and
     * hash as the sync, so the lines can be set against the verbose "Sending chunk" output.
     */
    public static void deephash(String path) throws IOException
        {
        byte[] chunk = new byte[200000];
        
        RandomAccessFile fin = new RandomAccessFile(path,"r");
        long totread = 0;
        try 
            {
            long start = 0;
            int N = readFullyIfPossible(chunk,fin); 
            
            while(N > 0)
                {
                totread += N;
                
                byte[] hash = hash(chunk,0,N);
                System.out.println("Hashed " + path + ", at " + start + " +" + N + " " + hashlong(hash));
                
                start += N;                
                N = readFullyIfPossible(chunk,fin); 
                }
            }
        finally
            {
            fin.close();
            }
        }
    }

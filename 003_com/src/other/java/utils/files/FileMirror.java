/*
 * Mirrors files over a pair of streams: one side pushes a local folder, file or set of files, and
 * the other side receives them into a store directory. Only files and chunks that differ travel
 * across the link. The receiving side sends a version number, reads the list of root paths, then
 * MetaPusher streams M_ records (per-chunk MD5 hashes of what it already has) while DataPuller
 * applies D_ records. On the pushing side, MetaPuller compares those hashes with local files and
 * records verdicts in the shared hashy and skippy maps, which DataPusher consumes as it walks the
 * sources and writes D_ records. Either side can cancel by writing X_CANCELLED, which the other
 * side's reader turns into its own cancellation.
 */
package utils.files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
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
import utils.string.Normaliser;

/**
 * A utility for synchronising remote file structures, efficient across slow links.
 * This is not generic file synchronisation, it syncs a remote structure (or single file)
 * into a local structure.
 */
public class FileMirror
{
	/**
	 * Version number the receiving side writes first; the pushing constructor reads it into rver.
	 */
	static int VER = 0;

	/**
	 * In dry-run mode the receiver creates no directories or files and treats every delete request
	 * as ignored.
	 */
	public static boolean DRYRUN = false;
	public static boolean VERBOSE = false;
	/**
	 * When set, readPath rejects any incoming path that contains a ".." element.
	 */
	public static boolean NODOTDOT = false;
	public static boolean DEBUG_PATHS = false;

	/**
	 * Record tags the receiving side writes and MetaPuller reads.
	 */
	static int M_END = 0;
	static int M_HASH = 1;
	static int M_DIR = 2;
	
	/**
	 * Record tags the pushing side writes and DataPuller reads; every record except D_END and the
	 * chunk tags is followed by a path.
	 */
	static int D_END = 0;
	static int D_DIR = 1;
	static int D_FILE = 2;
	static int D_DELETE = 3;
	static int D_FILE_CHUNK = 4;
	static int D_FILE_CHUNKS_END = 5;
	
	/**
	 * May arrive wherever readType expects a record tag, on either stream.
	 */
	static int X_CANCELLED = 999;
	
	
	InputStream in;
	OutputStream out;
	Lock OUTLOCK = new Lock();
	int rver = 0;
	BufferPool bufferPool = new BufferPool(500);
	
	FileMirrorListener listener;
	/**
	 * Set by cancelTransfer or by a received X_CANCELLED; every writer checks it through
	 * checkCancelPush before writing.
	 */
	boolean cancelPush = false;
	boolean cancelRequestSent = false;
	
	/**
	 * Reads the next record tag; if it is X_CANCELLED, this side is also marked cancelled, so its
	 * own writers send the cancellation back and stop.
	 */
	private int readType( InputStream in ) throws IOException, MirrorCancelled
	{
		int type = VariableLengthStreamUtils.readInt(in);
		if ( type == X_CANCELLED )
		{
			cancelTransfer();
			throw new MirrorCancelled();
		}
		return type;
	}
	
	/**
	 * Throws on every call once cancelled, but writes X_CANCELLED to the peer only on the first
	 * call; write errors are swallowed because the stream may already be broken.
	 */
	private void checkCancelPush(OutputStream out) throws MirrorCancelled
	{
		if ( cancelPush )
		{
			if ( !cancelRequestSent )
			{
    		        System.out.println("[FileMirror] Sending cancellation request");
				cancelRequestSent = true;
				try
				{
					VariableLengthStreamUtils.writeInt( out, X_CANCELLED );
					out.flush();
				} catch (Exception x) {}
			}
			throw new MirrorCancelled();
		}
	}
	
	/**
	 * Only sets the flag; the running threads notice it at their next checkCancelPush and end with
	 * MirrorCancelled.
	 */
	public void cancelTransfer()
	{
		cancelPush = true;
	}
	
	@SuppressWarnings("serial")
	class MirrorCancelled extends Exception {}

	
	/**
	 * Pushes the contents of a local directory so that its children land directly in the remote
	 * store, rather than under a subfolder named after it.
	 */
	public static FileMirror mergeFolderIntoDir( InputStream in, OutputStream out, File localFile ) throws IOException
	{
		return mergeFolderIntoDir( in, out, localFile, null );
	}
	public static FileMirror mergeFolderIntoDir( InputStream in, OutputStream out, File localFile, FileMirrorListener listener ) throws IOException
	{
		if ( !localFile.isDirectory() )	throw new IOException("Can only merge a folder into the remote folder");

		return new FileMirror(in,out, new File[] { localFile }, true, listener );
	}

	public static FileMirror putFileIntoDir( InputStream in, OutputStream out, File localFile ) throws IOException
	{
		return putFileIntoDir( in, out, localFile, null );
	}
	/**
	 * Pushes a single file or folder, which arrives under its own name inside the remote store.
	 */
	public static FileMirror putFileIntoDir( InputStream in, OutputStream out, File localFile, FileMirrorListener listener ) throws IOException
	{
		return new FileMirror(in,out, new File[] { localFile }, false, listener );
	}

	public static FileMirror putFilesIntoDir( InputStream in, OutputStream out, File[] localFiles ) throws IOException
	{
		return putFilesIntoDir( in, out, localFiles, null );
	}
	/**
	 * Canonicalises the files before sorting, so the push order follows resolved paths; the
	 * caller's array is left unchanged.
	 */
	public static FileMirror putFilesIntoDir( InputStream in, OutputStream out, File[] localFiles, FileMirrorListener listener ) throws IOException
	{
		// Sort files by canonical path alphabetical order...
		File[] sorted = localFiles.clone();
		for ( int i=0; i<sorted.length; i++ ) sorted[i] = sorted[i].getCanonicalFile();
		Arrays.sort(sorted);
		return new FileMirror(in,out, sorted, false, listener );
	}
	
	/**
	 * Pushing-side setup: blocks reading the receiver's version before writing the root list, then
	 * starts MetaPuller and DataPusher, which run until the exchange ends.
	 */
	private FileMirror( InputStream in, OutputStream out, File[] send, boolean merge, FileMirrorListener listener ) throws IOException
	{
		this.in = in;
		this.out = out;
		this.sources = send;
		this.listener = listener;
		
		sourcePaths = new String[sources.length];
		for ( int i=0; i<sources.length; i++ )
		{
			// In merge mode paths are taken relative to the folder itself, so its contents map
			// onto the store root.
			if ( merge ) sourcePaths[i] = sources[i].getCanonicalPath();
			else
			{	// Get the canonical path that we will be storing relative to on the remote File System
				// If the path is relative then assume it is relative to CWD...
				File absFile = sources[i].getAbsoluteFile();
				File parentFile = absFile.getParentFile();
				String canonicalParentPath = "";
				if ( parentFile!=null ) canonicalParentPath = parentFile.getCanonicalPath();
				// For example, the source /home/u/docs gets the parent /home/u, so it is sent as
				// "docs"; a file with no parent keeps an empty base.
				sourcePaths[i] = canonicalParentPath;
			}
		}
		
		// Get version
		rver = VariableLengthStreamUtils.readInt(in);
		// A single "." makes the receiver hash its whole store root.
		if ( merge ) 
		{
			StreamUtils.writeInt( out, 1 );
			StreamUtils.writeStringUTF8(out, ".");
		}
		else
		{	StreamUtils.writeInt( out, sources.length );
			for ( int i=0; i<sources.length; i++ )
				StreamUtils.writeStringUTF8(out, getRelativePath( sourcePaths[i], sources[i] ));
		}
		out.flush();
		
		// Create query/response data between threads
		hashy = new Bag3<Lock,HashMap<String,Boolean>,ArrayList<String>>(new Lock(), new HashMap<String,Boolean>(), new ArrayList<String>());
		// hashy holds the lock whose on flag means hash records are still arriving, the map of
		// path to "identical" verdicts, and the list of paths the receiver should delete; stats
		// counts bytes sent, deletes and bytes examined.
		stats = new Bag3<Long,Long,Long>(new Long(0),new Long(0),new Long(0));
		
		// Go go gadget threads!!!
		{	mpuller = new MetaPuller();
			dpusher = new DataPusher();
			// Both threads share the same streams: MetaPuller only reads in, and DataPusher only
			// writes out.
			mpuller.start();
			dpusher.start();
		}
	}
	
	/**
	 * Strips the canonical parent prefix by length, then one leading separator; for example,
	 * parent /home/u and child /home/u/docs/a.txt give "docs/a.txt", and the parent itself gives
	 * "".
	 */
	private String getRelativePath( String canonicalParentPath, File child ) throws IOException
	{
		if ( DEBUG_PATHS ) System.out.println("Get path of "+child+" relative to "+canonicalParentPath);

		String post = child.getCanonicalPath();
		String path = post.substring( canonicalParentPath.length() );
		if ( path.startsWith("/") || (path.startsWith("\\")) ) path = path.substring(1);
		
		if ( DEBUG_PATHS ) System.out.println("Relative is "+path);

		return path;
	}
	
	/**
	 * True once every thread this instance started has ended; a null thread field counts as
	 * finished, so it covers either side's pair.
	 */
	public boolean isFinished()
	{
		try
		{
			if ( mpuller!=null ) if ( mpuller.isAlive() ) return false;
			if ( dpusher!=null ) if ( dpusher.isAlive() ) return false;
			if ( mpusher!=null ) if ( mpusher.isAlive() ) return false;
			if ( dpuller!=null ) if ( dpuller.isAlive() ) return false;
			return true;
		}
		catch ( Exception x )
		{
			x.printStackTrace();
			return true;
		}
	}
	
	/**
	 * The short sleep comes before the joins; each join waits in turn for a thread that was
	 * started.
	 */
	public void waitForFinish()
	{
		try
		{
			Thread.sleep(500);
			if ( mpuller!=null ) mpuller.join();
			if ( dpusher!=null ) dpusher.join();
			if ( mpusher!=null ) mpusher.join();
			if ( dpuller!=null ) dpuller.join();
		}
		catch ( Exception x )
		{
			x.printStackTrace();
		}
	}
	
	/**
	 * Rethrows the first exception recorded by any worker thread; a cancellation is not recorded
	 * as a failure.
	 */
	public void checkForFailures() throws Exception
	{
		if ( failureException!=null ) throw failureException;
	}
	
	/**
	 * Filled in only when DataPusher or DataPuller completes without an exception.
	 */
	long totalDeleted = 0, totalBytesTransferred = 0, totalBytesProcessed = 0;
	
	public long getTotalDeleted() { return totalDeleted; }
	public long getTotalBytesTransferred() { return totalBytesTransferred; }
	
	/**
	 * Pushing-side writer: sends directories, changed file data and deletes, using the verdicts
	 * MetaPuller leaves in hashy and skippy.
	 */
	class DataPusher extends Thread
	{
		@Override
		public void run()
		{
			try
			{	long T = System.currentTimeMillis();
				pushData( out,hashy,stats );
				T = System.currentTimeMillis() - T;
				// Byte counts are divided by 1024000 to give the megabyte figures for the log.
				long transferred = stats.first/1024000;
				long deleted = stats.second;
				long processed = stats.third/1024000;
				totalDeleted = deleted;
				totalBytesTransferred = stats.first;
				totalBytesProcessed = stats.third;
				double secs = T/1000.0;
				secs = processed/secs;
				// A zero processed count prints zero speed instead of dividing a zero megabyte
				// figure by the elapsed time.
				if ( processed==0 ) secs=0;
				
				System.out.println("[DataPusher] Processed "+processed+" MB, transferred "+transferred+" MB, deleted "+deleted+", "+df.format(T)+"ms, "+df1.format(secs)+" MB/s (effective)");
			}
			catch ( MirrorCancelled x )
			{
				System.out.println("[DataPusher] Mirror cancelled");
			}
			catch ( Exception x )
			{
				x.printStackTrace();
				if ( failureException==null ) failureException = x;
			}
		}
		DecimalFormat df = new DecimalFormat("###,###,###,##0");
		DecimalFormat df1 = new DecimalFormat("###,###,###,##0.0");
		
		byte[] chunk = new byte[200000];
		/**
		 * Walks every source first, then waits for the meta side to end so that the delete list is
		 * complete, then sends the deletes and D_END.
		 */
		void pushData( OutputStream out, Bag3<Lock,HashMap<String,Boolean>,ArrayList<String>> bag, Bag3<Long,Long,Long> results ) throws Exception
		{
			// Dig recursively through the sources
			for ( int i=0; i<sources.length; i++ )
		        pushData( sourcePaths[i], sources[i], out, bag, results );
			
			// Wait until hashy is available
			{
				// Polls every 100 ms while hash records are still arriving, and still honours
				// cancellation.
				boolean mustWait = true;
				while ( mustWait )
				{
					if ( bag.first.on )
					{
						checkCancelPush(out);
						try { Thread.sleep(100); } catch ( Exception x ) { }
					}
					else break;
				}
			}
			
			// Send any deletes
			String[] deletes = null;
			// Copies the list under the lock so that the writes below run without holding it.
			synchronized (bag.first) { deletes = bag.third.toArray(new String[0]); }
			for ( String path : deletes )
			{	checkCancelPush(out);
				VariableLengthStreamUtils.writeInt( out, D_DELETE );
				StreamUtils.writeStringUTF8( out, path );
			}
			
			// Write end meta tag
			VariableLengthStreamUtils.writeInt( out, D_END );
			// The sleep after the flush gives the final bytes time to leave before the thread
			// ends.
			out.flush();
			try { Thread.sleep(100); } catch ( Exception x ) { }
		}
		
		/**
		 * Depth-first walk of one source; each directory record goes out before its children, so
		 * the receiver creates folders before writing files into them.
		 */
		void pushData( String canonicalParentPath, File f, OutputStream out, Bag3<Lock,HashMap<String,Boolean>,ArrayList<String>> bag, Bag3<Long,Long,Long> results ) throws Exception
		{
			// "." is exempt from the symlink test so a source given as the working directory is
			// still walked.
			if ( !f.getPath().equals(".") && FileUtil.isSymlink(f) )
			{   System.out.println("[DataPusher] Skipping symlink: "+f);
			}
			else if ( f.isDirectory() )
			{   String path = getRelativePath( canonicalParentPath, f );
			
				// An empty relative path is the merge root itself, which already exists as the
				// store, so no D_DIR is sent.
				if ( path.length()>0 )
				{	// Say this is a directory
					if ( VERBOSE ) System.out.println("[DataPusher] Processing "+path);
					checkCancelPush(out);
					VariableLengthStreamUtils.writeInt( out, D_DIR );
					StreamUtils.writeStringUTF8( out, path );
					out.flush();
				}
				
				// Recurse and write meta
				File[] files = f.listFiles();
				// listFiles returns null when the directory cannot be read, and that case is
				// treated as empty.
				if ( files==null ) files = new File[0];
				// Sorting keeps the push order deterministic across runs.
				Arrays.sort(files);
				for ( File file : files ) pushData( canonicalParentPath, file, out, bag, results );
				
				out.flush();
			}
			else
			{
				// Every regular file counts toward bytes examined, whether or not it is sent.
				results.third += f.length();
				String path = getRelativePath( canonicalParentPath, f );

				// Await byte data hashes for f from meta puller
				if ( VERBOSE ) System.out.println("[DataPusher] Reviewing "+path);
				// Waiting ends once the map holds any verdict, or once the meta side has finished;
				// a path without a verdict of its own is treated as missing and sent in full.
				boolean mustSend = true, mustWait = true;
				while ( mustWait )
				{
					checkCancelPush(out);
					
					boolean pause = false;
					synchronized(bag.first)
					{	if (bag.second.size()>0)
						{
							mustWait = false;
							// Removing the verdict means each entry is consumed exactly once.
							Boolean issame = bag.second.remove( path ); // remove key from hashmap...
							if ( issame==null )
							{	mustSend = true;
				                				System.out.println("[DataPusher] Must send missing file "+path);
							}
							else if ( issame.booleanValue() ) mustSend = false;
							else
							{
								mustSend = true;
                            						System.out.println("[DataPusher] Must send different file "+path);
							}
						}
						else if ( !bag.first.on ) mustWait=false;
						else pause = true; // spin lock, pause later outside
					}
					// Sleeping outside the synchronized block lets MetaPuller take the lock
					// meanwhile.
					if ( pause ) try { Thread.sleep(100); } catch ( Exception x ) { }
				}
				
				checkCancelPush(out);
				// An identical file is only reported to the listener as processed, not as
				// transferred.
				if ( !mustSend )
				{
					if ( listener!=null ) listener.processedBytes(FileMirror.this, f.length());
				}
				else
				{	// Write to remote if hashes differ
					
					// Say this is a file
					checkCancelPush(out);
					// The header carries the modification time, which the receiver applies after
					// writing the data.
					VariableLengthStreamUtils.writeInt( out, D_FILE );
					StreamUtils.writeStringUTF8( out, path );
					StreamUtils.writeLong( out, f.lastModified() );
					
					// Send the file data chunk by chunk, skipping chunks the remote already has
					if ( VERBOSE ) System.out.println("[DataPusher] Opening "+path+" for sending");
					long totread = 0;							
					// Chunk boundaries must match MetaPusher's: consecutive 200000-byte reads, so
					// a 450000-byte file gives chunks at 0, 200000 and 400000.
					RandomAccessFile fin = new RandomAccessFile(f,"r");
					try
					{	long start = 0;
						for ( int N = readFullyIfPossible(chunk,fin); N>0; N = readFullyIfPossible(chunk,fin) )
						{	
							totread += N;
							// Is this chunk marked to be skipped?
							Boolean skip = null;
							// MetaPuller writes skippy entries before it posts the file's verdict,
							// so they are already present once the wait above ends.
							synchronized( skippyLOCK )
							{
								skip = skippy.remove(path+"@"+start);
							}

							// No entry means the remote chunk was missing or differed, so the
							// chunk is sent.
							if ( skip==null ) skip = false;
							
							if ( !skip )
							{
								if ( VERBOSE ) System.out.println("[DataPusher] Sending chunk "+path+"@"+start+" +"+N+" hash "+hashlong(hash(chunk,0,N)) );
								
								checkCancelPush(out);
								VariableLengthStreamUtils.writeInt( out, D_FILE_CHUNK );
								VariableLengthStreamUtils.writeLong( out, start );
								StreamUtils.writeBytes( out, chunk, 0, N );
								
								if ( listener!=null )
								{	listener.processedBytes(FileMirror.this, N);
									listener.transferredBytes(FileMirror.this, N);
								}
								results.first += N;
							}
							// The offset advances for skipped chunks too, so the later chunk keys
							// and the sent offsets stay aligned with the file.
							start += N;
						}
					}
					finally
					{	fin.close();
					}
					if ( VERBOSE ) System.out.println("[DataPusher] Closing "+path+" for sending, "+totread+" bytes processed");

					checkCancelPush(out);
					// The final length lets the receiver truncate a longer old copy, because
					// skipped chunks keep their old bytes in place.
					VariableLengthStreamUtils.writeInt( out, D_FILE_CHUNKS_END );
					VariableLengthStreamUtils.writeLong( out, f.length() );
				}	
			}
		}
	}
	/**
	 * Keys are "path@offset" for chunks whose remote hash matched a local chunk, guarded by
	 * skippyLOCK.
	 */
	HashMap<String,Boolean> skippy = new HashMap<String,Boolean>();
	Lock skippyLOCK = new Lock();

	/**
	 * Pushing-side reader: consumes the receiver's hash and directory records and turns them into
	 * verdicts and deletes.
	 */
	class MetaPuller extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				pullMeta( in, hashy, stats );
			}
			catch ( MirrorCancelled x )
			{
				System.out.println("[MetaPuller] Mirror cancelled");
			}
			catch ( Exception x )
			{
				x.printStackTrace();
				if ( failureException==null ) failureException = x;
			}
			finally
			{
				// Clearing the flag on any exit stops DataPusher from waiting for verdicts that
				// will never come.
				hashy.first.on = false;
			}
		}
		
		byte[] chunk = new byte[200000];
		/**
		 * Runs until M_END; every path it reads is relative to the receiver's store.
		 */
		void pullMeta( InputStream in, Bag3<Lock,HashMap<String,Boolean>,ArrayList<String>> bag, Bag3<Long,Long,Long> results ) throws Exception 
		{
			// Read meta data sent by the remote end
			boolean loop = true;
			while ( loop )
			{	// Read the record type
				int type = readType(in);
				if ( type == M_END )
				{	loop = false;
					bag.first.on = false;
				}
				else if ( type == M_DIR )
				{
					String path = readPath(in);
					// Directory deletes are only decided with a single source, whose base is the
					// only place the directory could exist.
					if ( sources.length==1 )
					{
						File myfile = new File(sourcePaths[0], path );	
						System.out.println("Checking for M_DIR exist "+myfile+" "+myfile.exists());
						if ( !myfile.exists() ) { synchronized(bag.first) { System.out.println("Other Must Delete Dir: "+path); bag.third.add(path); results.second++; } }
					}
				}
				else if ( type == M_HASH )
				{	String path = readPath( in );
					
					File myfile = null;
					// Takes the first source base where the path exists; if none matches, myfile
					// is left as the last candidate and the file counts as absent.
					for ( String sourcePath : sourcePaths )
					{	myfile = new File(sourcePath, path );	
						System.out.println("[MetaPuller] Provided path "+path+", checking "+myfile);
						if ( myfile.exists() ) break;
					}
					RandomAccessFile fin = null;
					long mylen = 0;
					long flen = 0;
					boolean same = false;
					
					// A file starts as identical only if it exists here; the checks below can only
					// clear that.
					if ( myfile.exists() )
					{	fin = new RandomAccessFile(myfile,"r");
						mylen = myfile.length();
						same = true;
					}
					
					try	
					{
						// Read in meta data
						flen = VariableLengthStreamUtils.readLong( in );
						int size = VariableLengthStreamUtils.readInt( in );
						// Different lengths make the file differ, even when every hashed chunk
						// matches.
						if ( myfile.length()!=flen ) same=false;
						
						if ( VERBOSE ) System.out.println("[MetaPuller] Opening "+myfile+" to check "+size+" hashes");
						
						for ( int i=0; i<size; i++ )
						{	long start = VariableLengthStreamUtils.readLong( in );
							byte[] hash = StreamUtils.readNBytes(in,128);
							
							// A remote chunk beyond the end of our file means the remote copy is
							// longer, so the files differ.
							if ( start >= mylen )
							{
								if ( VERBOSE ) System.out.println("[MetaPuller] Our file is too short to hash "+start);
								same = false;
							}
							if ( fin!=null )
							{
								fin.seek(start);
								int N = readFullyIfPossible(chunk,fin);
								
								if ( start < mylen )
								{
									byte[] myhash = hash( chunk,0,N );
                                                			// Each matching chunk is marked for skipping even
                                                			// when other chunks differ, so only the changed
                                                			// chunks of a partly changed file are sent.
                                                			if ( !hequal(hash,myhash)) 
									{
										if ( VERBOSE ) System.out.println("[MetaPuller] File "+path+" different at chunk "+start+" +"+N+" "+hashlong(hash)+" != "+hashlong(myhash));
										same = false;
									}
                                                        		else { synchronized( skippyLOCK ){ skippy.put(path+"@"+start, true); } }
								}
							}
						}
					}
					finally
					{	if ( fin!=null ) fin.close();
					}
					
					if ( VERBOSE ) System.out.println("[MetaPuller] Closing "+myfile+" for hashing");
					
					// A remote file with no counterpart here goes on the delete list; otherwise
					// its verdict is posted for DataPusher.
					if ( !myfile.exists() ) { synchronized(bag.first) { System.out.println("Other Must Delete File: "+path); bag.third.add(path); results.second++; } }
					else synchronized ( bag.first ) { bag.second.put(path,same); }
				}
			}
		}
	}
	
	/**
	 * Receiving side only: when true, delete requests are logged and counted but not carried out.
	 */
	boolean NODELETE = false;
	/**
	 * Written by whichever worker fails first; the later failures are only printed.
	 */
	Exception failureException;
	Bag3<Lock,HashMap<String,Boolean>,ArrayList<String>> hashy;
	Bag3<Long,Long,Long> stats;
	MetaPuller mpuller;
	DataPusher dpusher;
	String[] sourcePaths;
	File[] sources;
	
	
	
	/**
	 * Receives a mirror into store; acceptDeletes controls whether D_DELETE records remove local
	 * files.
	 */
	public static FileMirror getFileIntoDir( InputStream in, OutputStream out, File store, boolean acceptDeletes ) throws IOException
	{
		return getFileIntoDir( in, out, store, acceptDeletes, null );
	}

	public static FileMirror getFileIntoDir( InputStream in, OutputStream out, File store, boolean acceptDeletes, FileMirrorListener listener ) throws IOException
	{
		return new FileMirror(in,out,store,acceptDeletes,listener);
	}
	
	/**
	 * Receiving-side setup: the order matters, because the pusher's constructor blocks reading the
	 * version before it sends the root list read here.
	 */
	private FileMirror( InputStream in, OutputStream out, File store, boolean acceptDeletes, FileMirrorListener listener ) throws IOException
	{
		this.in = in;
		this.out = out;
		this.store = store;
		this.listener = listener;
		this.NODELETE = !acceptDeletes;
		// Get the canonical path that we will be storing relative to
		storePath = store.getCanonicalPath();

		// A dry run never deletes, whatever acceptDeletes says.
		if ( DRYRUN ) NODELETE=true;
		
		// Send version and receive the paths to hash
		VariableLengthStreamUtils.writeInt(out, VER);
		out.flush();
		// The count and the paths use the fixed-length StreamUtils encoding, while record tags use
		// the variable-length one.
		String[] hashPaths = new String[ StreamUtils.readInt(in) ];
		for ( int i=0; i<hashPaths.length; i++ )
			hashPaths[i] = StreamUtils.readStringUTF8( in );
		
		// Go go gadget threads!!!
		{
			// MetaPusher writes to out while DataPuller reads from in, so hashing and receiving
			// overlap.
			mpusher = new MetaPusher(hashPaths);
			dpuller = new DataPuller();
			mpusher.start();
			dpuller.start();
		}
	}
	
	MetaPusher mpusher;
	DataPuller dpuller;
	String storePath;
	File store;
	
	/**
	 * Receiving-side reader: applies directory, file and delete records under the store until
	 * D_END.
	 */
	class DataPuller extends Thread
	{
		@Override
		public void run()
		{
			try
			{	long T = System.currentTimeMillis();
				Bag2<Long,Long> stats = pullData( in );
				long transferred = stats.first/1024000;
				long deleted = stats.second;
				totalDeleted = deleted;
				totalBytesTransferred = stats.first;
				T = System.currentTimeMillis() - T;
				double secs = T/1000.0;
				secs = transferred/secs;
				if ( transferred==0 ) secs=0;
				System.out.println("[DataPuller] Transferred "+transferred+" MB, deleted "+deleted+", "+df.format(T)+"ms, "+df1.format(secs)+" MB/s (effective)");
			}
			catch ( MirrorCancelled x )
			{
				System.out.println("[DataPuller] Mirror cancelled");
			}
			catch ( Exception x )
			{
				x.printStackTrace();
				if ( failureException==null ) failureException=x;
			}
		}
		
		DecimalFormat df = new DecimalFormat("###,###,###,###,##0");
		DecimalFormat df1 = new DecimalFormat("###,###,###,##0.0");

		/**
		 * Returns bytes received and delete requests seen.
		 */
		Bag2<Long,Long> pullData( InputStream in ) throws Exception
		{
			Bag2<Long,Long> results = new Bag2<Long,Long>(new Long(0), new Long(0));
			
			int type;
			while ( (type = readType(in)) != D_END )
			{	
				String path = readPath(in);
				// Every incoming path must resolve inside the store or the record fails with an
				// IOException.
				File myfile = resolveUnderStore(path);
				
				// A regular file is deleted directly, and anything else goes through
				// FileUtil.deleteDir.
				if ( type == D_DELETE )
				{	if ( !NODELETE )
					{
						System.out.println("[DataPuller] Deleting: "+myfile);
						if ( myfile.isFile() ) myfile.delete();
						else FileUtil.deleteDir( myfile );
						System.out.println("[DataPuller] Done");
					}
					else System.out.println("[DataPuller] Ignoring request to delete: "+myfile);
					
					// Counted even when the delete is ignored.
					results.second++;
				}
				else if ( type == D_DIR )
				{
					// Make sure file is deleted if dir comes along
					if ( myfile.exists() && !myfile.isDirectory() && !NODELETE ) myfile.delete();
					if ( !myfile.exists() && VERBOSE ) System.out.println("[DataPuller] Make dir "+myfile);
					// mkdirs also creates the missing parents.
					if ( !DRYRUN ) myfile.mkdirs();
				}
				else if ( type == D_FILE )
				{	long lmod = StreamUtils.readLong(in);
					// The file is opened with mode "rw", which keeps its existing bytes, so chunks
					// the pusher skipped keep their current content.
					System.out.println("[DataPuller] Pulling "+path+" relative to "+store);
					
					// Open & create the output file for writing
					RandomAccessFile fout = null;
					if ( VERBOSE ) System.out.println("[DataPuller] Opening file to write "+myfile);
					
					if ( !DRYRUN )
					{	try
						{
						fout = new RandomAccessFile(myfile,"rw");
						}
						catch ( Exception x ) 
						{
							// On failure, a directory in the way is removed and the parents are
							// created before retrying; as a last resort the name is reduced to
							// letters and digits.
							if ( myfile.isDirectory() ) FileUtil.deleteDir(myfile);
							try
							{
								myfile.getParentFile().mkdirs();
								fout = new RandomAccessFile(myfile,"rw");
							}
							catch ( Exception xx )
							{
								System.out.println("Error opening file: "+xx+", will try to reduce to alphanumeric chars only...");
								try
								{
									String name = myfile.getName();
									name = Normaliser.normaliseToCharsAndDigits( name, true, true );
									System.out.println("Adjusted file name to: "+name+" and will retry...");
									fout = new RandomAccessFile(new File(myfile.getParentFile(),name),"rw");
								}
								catch ( Exception xxx )
								{
									System.out.println("Error opening file and name normalisation failed: "+xxx);
									xxx.printStackTrace();
								}
							}
						}
					}
					
					long Tfile = System.currentTimeMillis();
					long total = 0;
					
					// Read in each chunk...
					try
					{	for ( int dmtype = readType(in); dmtype != D_FILE_CHUNKS_END; dmtype = readType(in) )
						{
							// Each chunk carries its own offset, so skipped chunks simply leave
							// gaps that the existing data already fills.
							long start = VariableLengthStreamUtils.readLong(in);
							byte[] dat = StreamUtils.readBytes(in);
							total += dat.length;
							
							results.first += dat.length;
							
							if ( listener!=null )
							{	listener.processedBytes(FileMirror.this, dat.length);
								listener.transferredBytes(FileMirror.this, dat.length);
							}
							
							// When the file could not be opened, the chunks are still read and
							// dropped so that the stream stays in step.
							if ( fout!=null )
							{
								fout.seek(start);
								fout.write(dat);
							}
						}
						long flen = VariableLengthStreamUtils.readLong(in);
						if ( fout!=null )
						{	if ( VERBOSE ) System.out.println("[DataPuller] Wrote "+path+" and length to "+flen);
							// setLength truncates or extends to the pusher's length; for example,
							// an old 450000-byte copy updated to 300000 bytes receives only the
							// changed chunk at 200000 and is then cut to 300000.
							fout.setLength( flen );
						}
					}
					finally
					{	if ( fout!=null ) fout.close();
					}
					if ( VERBOSE ) System.out.println("[DataPuller] Closed file to write "+myfile);
					
					// Log timing
					Tfile = System.currentTimeMillis() - Tfile;
			
					// Close the output file
					try { if ( fout!=null ) fout.close(); } catch (Exception x) { }
					
					// Set last modified?
					if ( VERBOSE ) System.out.println("[DataPuller] Set last modified "+path+" to "+lmod );
					// Applied after the close so that the writes do not update the time again.
					if ( fout!=null ) myfile.setLastModified( lmod );
					
					double MINsecs = 0.0001;
					double secs=Tfile;
					// Correct secs for min value
					if ( secs<MINsecs ) secs=MINsecs;
					secs/=1000;
					
					double megs = total/1.024e6;
					double mpersec = megs/secs;
					
					// Trim mpersec
					if ( mpersec>100 ) System.out.println("[DataPuller] Done: "+df.format(total)+" ("+((long)mpersec)+"mb/s)");
					else
					{	mpersec*=100;
						mpersec = (int)mpersec;
						mpersec/=100.0;
						System.out.println("[DataPuller] Done: "+df.format(total)+" ("+((long)mpersec)+"mb/s)");
					}

					// Fires only when data could be written, or in a dry run.
					if ( listener!=null && ( fout!=null || DRYRUN ) ) listener.fileReceived( FileMirror.this, myfile, path );
				}
				else
				{
					System.out.println("Unrecognised D_ data type: "+type);
				}
			}
			return results;
		}
	}
	
	/**
	 * Receiving-side writer: hashes what the store already holds under each requested root and
	 * sends it, ending with M_END.
	 */
	class MetaPusher extends Thread
	{
		String[] hashPaths;
		byte[] chunk = new byte[200000];
		public MetaPusher( String[] hashPaths ) { this.hashPaths = hashPaths; }
		
		@Override
		public void run()
		{
			try
			{	if ( VERBOSE ) System.out.println("[MetaPusher] hashing "+hashPaths.length+" paths");
				for ( String hashPath : hashPaths )
				{	if ( VERBOSE ) System.out.println("[MetaPusher] hashing "+hashPath);
					// Each root is confined to the store before it is canonicalised and hashed.
					pushMeta( resolveUnderStore( hashPath ).getCanonicalFile() );
				}
				VariableLengthStreamUtils.writeInt( out, M_END );
				out.flush();
			}
			catch ( MirrorCancelled x )
			{
				System.out.println("[MetaPusher] Mirror cancelled");
			}
			catch ( Exception x )
			{
				x.printStackTrace();
				if ( failureException==null ) failureException = x;
			}
		}
		
		/**
		 * Missing paths send nothing; a directory sends its children first and then its own M_DIR,
		 * and a file sends one M_HASH record.
		 */
		void pushMeta( File f ) throws Exception
		{
			if ( !f.exists() ) { }
			else if ( f!=store && FileUtil.isSymlink(f) ) { System.out.println("[MetaPusher] Skipping symlink: "+f); }
			else if ( f.isDirectory() )
			{	File[] files = f.listFiles();
				if ( files==null ) files = new File[0];
				Arrays.sort(files);
				
				long T = System.currentTimeMillis();
				for ( File file : files )
				{
					pushMeta( file );
					// Flushes at most about every 500 ms while walking, so the pusher can start
					// comparing before a large tree is fully hashed.
					if ( System.currentTimeMillis() > T+500 )
					{	T = System.currentTimeMillis();
						out.flush();
					}
				}
				synchronized( OUTLOCK )
				{	checkCancelPush(out);
					VariableLengthStreamUtils.writeInt( out, M_DIR );
					StreamUtils.writeStringUTF8( out, getRelativePath( storePath, f ) );
					out.flush();
				}
			}
			else
			{	// Hash fixed-size chunks of data
				// The chunk size and order must match DataPusher's reads, because chunks are
				// matched by their starting offset.
				ArrayList<Long> starts = new ArrayList<Long>();
				ArrayList<byte[]> hashes = new ArrayList<byte[]>();
				RandomAccessFile fin = new RandomAccessFile(f,"r");
				long totread = 0;
				try
				{	long start = 0;
					for ( int N = readFullyIfPossible(chunk,fin); N>0; N = readFullyIfPossible(chunk,fin) )
					{	
						totread += N;
						byte[] hash = hash( chunk,0,N );
						
						// Save result to list
						starts.add( start );
						hashes.add( hash );
						start += N;
					}
				}
				finally
				{	fin.close();
				}
				if ( VERBOSE ) System.out.println("[MetaPusher] Hashed "+f+", len "+f.length()+", read "+totread+" "+starts.size()+" hashes");
				
				// Write to remote
				checkCancelPush(out);
				// The record carries the path, the full length, the chunk count and then one
				// offset and hash per chunk.
				VariableLengthStreamUtils.writeInt( out, M_HASH );
				StreamUtils.writeStringUTF8( out, getRelativePath( storePath, f ) );
				VariableLengthStreamUtils.writeLong( out, f.length() );
				VariableLengthStreamUtils.writeInt( out, starts.size() );
				
				for ( int i=0; i<starts.size(); i++ )
				{	
					VariableLengthStreamUtils.writeLong( out, starts.get(i) );
					StreamUtils.writeBytes( out, hashes.get(i) );
				}
			}
		}
	}
	
	// Stream helper methods
	// ////////////////////////////////////////////
	String readPath(InputStream in) throws IOException
	{
		// Both separator styles are mapped to the local separator, so paths from either platform
		// resolve here.
		String path =  StreamUtils.readStringUTF8(in);
		path = path.replace('\\',File.separatorChar);
		path = path.replace('/',File.separatorChar);
		if ( NODOTDOT && PathUtil.containsDotDot(path) ) throw new IOException("Bad Path: "+path);
		return path;
	}
	
	/**
	 * Compares canonical paths, so ".." and symlinks are resolved before the check; the path must
	 * equal the store or lie under it.
	 */
	private File resolveUnderStore( String path ) throws IOException
	{
		File f = new File( store, path );
		String p = f.getCanonicalPath();
		// The trailing separator stops a sibling sharing a prefix from passing; for example, with
		// store /srv/m, "../m2/f" resolves to /srv/m2/f and is rejected.
		String base = storePath.endsWith(File.separator) ? storePath : storePath + File.separator;
		if ( !p.equals(storePath) && !p.startsWith(base) ) throw new IOException("Bad Path: "+path);
		return f;
	}
	
	/**
	 * Keeps reading until the buffer is full or the end of the file; returns 0 only at the end,
	 * which ends the chunk loops.
	 */
	public static int readFullyIfPossible( byte[] dat, RandomAccessFile in ) throws IOException
	{
		int n=0,tot=0;
		while ( tot<dat.length && n!=-1 )
		{	n = in.read(dat,tot,dat.length-tot);
			if ( n>0 ) tot+=n;
		}
		return tot;
	}
	
	// Hash helper methods
	/////////////////////////////////////////////////
	
	MessageDigest digest;
	/**
	 * Returns the MD5 digest of the given range, using a new MessageDigest for each call.
	 */
	public static byte[] hash( byte[] dat, int off, int len ) throws IOException
	{
		MessageDigest digest = null;
		
		if ( digest==null )
		{	try { digest = MessageDigest.getInstance("MD5"); }
			catch ( NoSuchAlgorithmException alg ) { throw new IOException("Unable to get MD5 digest"); }
		}

		digest.update(dat,off,len);
		byte[] md5 = digest.digest();
		return md5;
	}
	
	/**
	 * Folds the first eight digest bytes into one long, used only in log lines; the bytes are
	 * signed, so the result can be negative.
	 */
	public static long hashlong( byte[] md5 )
	{
		long a = (md5[0]*256 * md5[1]) + (65536*md5[2]) + (16777216*md5[3]); 
		long b = (md5[4]*256 * md5[5]) + (65536*md5[6]) + (16777216*md5[7]);
		long result = a ^ b;
		return result;
	}

	/**
	 * A length mismatch raises an IOException instead of returning false.
	 */
	public boolean hequal( byte[] a, byte[] b ) throws IOException
	{	
		if ( a.length!=b.length ) throw new IOException("Hash lengths do not match!");
		for ( int i=0; i<a.length; i++ )
			if ( a[i]!=b[i] ) return false;
		return true;
	}

	/**
	 * Returns the number of bytes readable from the file, reading it in 200000-byte chunks.
	 */
	public static long scan( String path ) throws IOException
	{
		RandomAccessFile fin = new RandomAccessFile(path,"r");
		byte[] chunk = new byte[200000];
		long TOT = 0;
		
		for ( int N = readFullyIfPossible(chunk,fin); N>0; N = readFullyIfPossible(chunk,fin) )
		{	
			TOT += N;
		}
		return TOT;
	}
	
	/**
	 * Prints each chunk's offset, length and hashlong, using the same chunking as the mirror.
	 */
	public static void deephash( String path ) throws IOException
	{
		byte[] chunk = new byte[200000];
		RandomAccessFile fin = new RandomAccessFile(path,"r");
		long totread = 0;
		try
		{	long start = 0;
			for ( int N = readFullyIfPossible(chunk,fin); N>0; N = readFullyIfPossible(chunk,fin) )
			{	
				totread += N;
				byte[] hash = hash( chunk,0,N );
				
				System.out.println("Hashed "+path+", at "+start+" +"+N+" "+hashlong(hash));
				
				start += N;
			}
		}
		finally
		{	fin.close();
		}
	}
	
}

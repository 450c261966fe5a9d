/*
 * Mirrors local files and directory trees into a directory on the far side of a pair of streams,
 * sending only missing files and the chunks whose MD5 digests differ, plus the deletions needed to
 * make the target match. Each side uses two threads: the sender runs MetaPuller and DataPusher,
 * and the receiver runs MetaPusher and DataPuller. MetaPusher hashes the receiver's tree and
 * streams it to MetaPuller, which compares it with the local files and records identical chunks in
 * skippy, per-file verdicts in hashy.second and pending deletions in hashy.third. DataPusher reads
 * those records while it walks the sources and streams directories, changed chunks and finally the
 * deletions to DataPuller, which writes them into the store. Either side can stop both directions
 * by sending the cancel marker 999.
 */
package utils.files;

import java.io.File;
import java.io.FileNotFoundException;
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

import valriza.progtools.tuples.Pair;

import utils.progtools.Lock;
import utils.progtools.tuples.Bag3;
import utils.stream.StreamUtils;
import utils.stream.VariableLengthStreamUtils;

/**
 *         This class mirrors files into a directory over a pair of streams.
 *         Use it like so:<br>
 * 
 *         Sending side: <code>FileMirror.putFileIntoDir(in, out, file)</code><br>
 * 
 *         Receiving side:
 *         <code>FileMirror.getFileIntoDir(in, out, dir, acceptDeletes)</code><br>
 *         Files are only sent if they are missing at the receiving side, or if
 *         their length or chunk MD5 sums differ. When using getFileIntoDir,
 *         specify acceptDeletes or not.
 */

public class FileMirror
{
	final InputStream in;
	final OutputStream out;
	/**
	 * Guards only the directory message in MetaPusher.pushMeta; the other writes to out are not
	 * made under this lock.
	 */
	final Lock OUTLOCK = new Lock();
	/**
	 * Holds the first integer the receiver sends, which its constructor writes as 0. It is read
	 * and stored but not used by any code here.
	 */
	int rver = 0;

	/**
	 * When set, the receiver reads the whole stream but creates no directories, writes no file
	 * data and sets no timestamps. It also forces NODELETE, so deletions are ignored.
	 */
	public static boolean DRYRUN = false;
	public static boolean VERBOSE = false;
	/**
	 * When set, readPath rejects any incoming path that PathUtil.containsDotDot reports, by
	 * throwing an IOException.
	 */
	public static boolean NODOTDOT = false; // set me to true on a 100%
											// safe box

	final FileMirrorListener listener;

	/**
	 * cancelPush should be set from another thread when we are in pushData.
	 * That thread will finish soon after. Then waitForFinish
	 */
	boolean cancelPush = false;
	/**
	 * Ensures the 999 marker is written at most once, however many times checkCancelPush is
	 * reached after cancelling.
	 */
	boolean cancelRequestSent = false;

	/**
	 * Unwinds a thread's work after a cancel. Each run method catches it and only logs it, so it
	 * is never recorded in failureException.
	 */
	static class MirrorCancelled extends Exception
	{
	}

	/**
	 * Reads a message type, handling 999 as a cancel from the peer. It sets cancelPush, so this
	 * side's writers stop at their next checkCancelPush, and then throws to end the reader.
	 */
	private int readType(InputStream in) throws IOException, MirrorCancelled
	{
		int type = VariableLengthStreamUtils.readInt(in);
		if (type == 999)
		{
			cancelTransfer();
			throw new MirrorCancelled();
		}
		return type;
	}

	/**
	 * Called before each protocol write. Once cancelPush is set, the first call tries to send 999
	 * to the peer, and every call throws, so the writing thread stops at a message boundary.
	 */
	private void checkCancelPush(OutputStream out) throws MirrorCancelled
	{
		if (cancelPush)
		{
			if (!cancelRequestSent)
			{
				System.out.println("[FileMirror] Sending cancellation request");
				cancelRequestSent = true;
				try
				{
					VariableLengthStreamUtils.writeInt(out, 999);
					out.flush();
				}
				catch (Exception x)
				{
					// don't care if this fails
				}
			}
			throw new MirrorCancelled();
		}
	}

	/**
	 * Only sets a flag. The transfer stops when a pushing thread next calls checkCancelPush, so a
	 * caller should still use waitForFinish.
	 */
	public void cancelTransfer()
	{
		cancelPush = true;
	}

	/**
	 * Sender-side thread that walks the sources and streams the data messages: 1 new dir, 2 file
	 * header, 4 chunk, 5 close, then 3 delete and 0 end. It uses the verdicts that MetaPuller
	 * records.
	 */
	class DataPusher extends Thread
	{
		final DecimalFormat df = new DecimalFormat("###,###,###,##0");
		final DecimalFormat df1 = new DecimalFormat("###,###,###,##0.0");

		/**
		 * One read buffer, reused for every file. Its 200000-byte size defines the chunk
		 * boundaries, which match MetaPusher's so that offsets and hashes line up.
		 */
		final byte[] chunk = new byte[200000];

		final ArrayList<String> warnings = new ArrayList<>();

		public void run()
		{
			try
			{
				long T = System.currentTimeMillis();
				pushData(out, hashy, stats);
				T = System.currentTimeMillis() - T;

				// Integer division by 1024*1000 truncates the count, so a total under about 1 MB
				// reports as 0 MB.
				long transferred = stats.first / (1024 * 1000);
				long deleted = stats.second;
				long processed = stats.third / (1024 * 1000);

				totalDeleted = deleted;
				totalBytesTransferred = stats.first;
				totalBytesProcessed = stats.third;

				double secs = T / 1000.0;
				// Rate in MB per second, for example 500 MB over T = 10000 ms gives 50.0. It is
				// forced to 0 when nothing was processed, which also covers a zero elapsed time.
				secs = ((double) processed) / secs;

				if (processed == 0)
					secs = 0;

				System.out.println(
						"[DataPusher] Processed " + processed + " MB, transferred " + transferred + " MB, deleted "
								+ deleted + ", " + df.format(T) + "ms, " + df1.format(secs) + " MB/s (effective)");
			}
			catch (MirrorCancelled x)
			{
				System.out.println("[DataPusher] Mirror cancelled");
			}
			catch (Exception x)
			{
				x.printStackTrace();
				if (failureException == null)
					failureException = x;
			}
		}

		/**
		 * Pushes data only (no meta-data). Also stores results of what is and
		 * isn't sent in the bag
		 */
		void pushData(OutputStream out, Bag3<Lock, HashMap<String, Boolean>, ArrayList<String>> bag,
				Bag3<Long, Long, Long> results)
				throws Exception
		{
			// first, walk the children in the directory, writing out the
			// files and directories
			for (int i = 0; i < sources.length; i++)
			{
				System.out.println("[DataPusher] Pushing entire path of " + sources[i]);
				// sourcePaths[i] is the prefix removed to form relative paths, while the canonical
				// source path bounds the walk.
				pushData(sourcePaths[i], sources[i].getCanonicalPath(), sources[i], out, bag, results);
			}

			// wait for the meta puller to finish before pushing the deletions
			while (bag.first.on)
			{
				// Polls every 100 ms until MetaPuller clears the on flag. Deletions are only
				// complete once the receiver's whole tree has been compared, so they must follow
				// all file data.
				checkCancelPush(out);
				try
				{
					Thread.sleep(100);
				}
				catch (Exception x)
				{
				}
			}
			
			// copy out the deletes, with locking
			String[] deletes;
			synchronized (bag.first)
			{
				// Copies the list under the lock so the deletes can then be written without
				// holding it.
				deletes = bag.third.toArray(new String[0]);
			}
			
			for (String path: deletes)
			{
				checkCancelPush(out);
				
				// A delete for a directory path reaches DataPuller as the same type 3, which
				// removes it with FileUtil.deleteDir.
				VariableLengthStreamUtils.writeInt(out, 3); // delete
				StreamUtils.writeStringUTF8(out, path);
			}

			// End marker. DataPuller's loop stops on 0, which completes its side.
			VariableLengthStreamUtils.writeInt(out, 0); // end

			out.flush();

			// don't know if this helps?
			try
			{
				Thread.sleep(100);
			}
			catch (Exception x)
			{
			}
		}

		/**
		 * Recursive walk of one source. canonicalParentPath is the prefix stripped to form the
		 * relative paths sent, and canonicalSourcePath is the root that children must stay under.
		 */
		void pushData(String canonicalParentPath, String canonicalSourcePath, File f, OutputStream out,
				Bag3<Lock, HashMap<String, Boolean>, ArrayList<String>> bag,
				Bag3<Long, Long, Long> results) throws Exception
		{

			// Symlinks are not followed, except a path written literally as ".".
			if (!f.getPath().equals(".") && FileUtil.isSymlink(f))
			{
				System.out.println("[DataPusher] Skipping symlink: " + f);
				return;
			}

			if (f.isDirectory())
			{
				// Relative path after stripping the prefix, for example "/data" plus
				// "/data/photos/2020" gives "photos/2020".
				String path = getRelativePath(canonicalParentPath, f);

				// The root of a merge walk has an empty relative path, so no directory message is
				// written for it.
				if (path.length() > 0)
				{
					if (VERBOSE)
						System.out.println("[DataPusher] Processing " + path);

					checkCancelPush(out);

					VariableLengthStreamUtils.writeInt(out, 1); // new dir
					StreamUtils.writeStringUTF8(out, path);

					out.flush();
				}

				// This check runs after the directory message is written, so the receiver still
				// creates a skipped directory but gets none of its contents. The match is any
				// substring of the relative path.
				for (String section : skipPaths)
					if (path.contains(section))
					{
						System.out.println("[DataPusher] Skipping path: " + f);
						return;
					}

				File[] files = f.listFiles();
				if (files == null)
					files = new File[0];

				// Sorting gives a stable, name-ordered walk.
				Arrays.sort(files);
				for (File file : files)
				{
					String newcanpath = file.getCanonicalPath();
					// Children whose canonical path falls outside the source root are not walked.
					if (newcanpath.startsWith(canonicalSourcePath))
						pushData(canonicalParentPath, canonicalSourcePath, file, out, bag, results);
					else
					{
						System.out.println("[DataPusher][Warning] Avoiding new transfer root: " + newcanpath
								+ " (vs original " + canonicalSourcePath + ")");
					}
				}

				out.flush();
			}
			else
			{ // FILE
				// Counts every file reached, sent or not, before the skip check, and feeds the
				// "processed" total.
				results.third = results.third + f.length();

				String path = getRelativePath(canonicalParentPath, f);

				// file only (not necessarily dir)
				for (String section : skipPaths)
					if (path.contains(section))
					{
						if (VERBOSE)
							System.out.println("[DataPusher] Skipping path: " + f);
						return;
					}

				if (VERBOSE)
					System.out.println("[DataPusher] Reviewing " + path);

				// Waiting ends as soon as the verdict map holds any entry, or once MetaPuller has
				// finished. A path with no entry at that point is sent in full.
				boolean mustSend = true, mustWait = true;
				while (mustWait)
				{
					checkCancelPush(out);

					boolean pause = false;
					synchronized (bag.first)
					{
						if (bag.second.size() > 0)
						{
							mustWait = false;
							// Removing the entry keeps the map from growing. null means the
							// receiver reported no such file, true means identical, and false
							// means the length or a chunk hash differed.
							Boolean issame = bag.second.remove(path);
							if (issame == null)
							{
								mustSend = true;
								System.out.println("[DataPusher] Must send missing file " + path);
							}
							else if (issame)
							{
								mustSend = false;
							}
							else
							{
								mustSend = true;
								System.out.println("[DataPusher] Must send different file " + path);
							}
						}
						else if (bag.first.on == false)
						{
							mustWait = false;
						}
						else
						{ // we will have to wait
							pause = true;
						}
					}
					if (pause)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (Exception x)
						{
						}
					}
				}

				checkCancelPush(out);

				if (!mustSend)
				{
					// Identical files still count as processed for the listener, but nothing is
					// written for them.
					if (listener != null)
						listener.processedBytes(FileMirror.this, f.length());
				}
				else
				{
					checkCancelPush(out);
					
					// File header: relative path, then the modification time, which DataPuller
					// applies after writing.
					VariableLengthStreamUtils.writeInt(out, 2); // new file
					StreamUtils.writeStringUTF8(out, path);
					// Written with StreamUtils.writeLong, not the variable-length form, to match
					// the StreamUtils.readLong in DataPuller.
					StreamUtils.writeLong(out, f.lastModified());

					if (VERBOSE)
						System.out.println("[DataPusher] Opening " + path + " for sending");

					long totread = 0;
					try (RandomAccessFile fin = new RandomAccessFile(f, "r"))
					{
						long start = 0;
						// Chunk offsets advance by bytes read. For example, a 450000-byte file
						// gives chunks at 0, 200000 and 400000, the last one 50000 bytes long.
						int N = readFullyIfPossible(chunk, fin);
						while (N > 0)
						{
							totread += N;

							Boolean skip;
							synchronized (skippyLOCK)
							{
								// MetaPuller stores "path@offset" only for chunks whose hash
								// matched the receiver's copy. Removing the entry here both reads
								// it and frees it.
								skip = skippy.remove(path + "@" + start);
							}

							if (skip == null)
							{
								skip = Boolean.FALSE;
							}

							if (!skip)
							{ // no need to send identical chunks

								if (VERBOSE)
								{
									System.out.println("[DataPusher] Sending chunk " + path + "@" + start + " +" + N
											+ " hash " + (hashlong(hash(chunk, 0, N))));
								}

								checkCancelPush(out);
								// Chunk message: offset, then the bytes. DataPuller seeks to that
								// offset, so unchanged chunks are left in place in the receiver's
								// copy.
								VariableLengthStreamUtils.writeInt(out, 4); // new datablock
								VariableLengthStreamUtils.writeLong(out, start); // offset
								StreamUtils.writeBytes(out, chunk, 0, N);

								if (listener != null)
								{
									listener.processedBytes(FileMirror.this, N);
									listener.transferredBytes(FileMirror.this, N);
								}

								results.first = results.first + N;
							}

							// The offset advances for skipped chunks too, so later offsets stay
							// aligned with the receiver's hashes.
							start += N;
							N = readFullyIfPossible(chunk, fin);
						}
					}
					catch (FileNotFoundException x)
					{
						// An unreadable file is only logged and listed in warnings. Its header has
						// already been sent, so the close message below still follows.
						System.out.println("[DataPusher] WARNING: Unable to access file " + f);
						warnings.add("Unable to access file " + f);
					}

					if (VERBOSE)
						System.out.println("[DataPusher] Closing " + path + " for sending, " + totread + " bytes processed");
	
					checkCancelPush(out);
					// The close marker carries the sender's length, which DataPuller uses to
					// truncate or extend its copy after the chunks are written.
					VariableLengthStreamUtils.writeInt(out, 5); // close
					VariableLengthStreamUtils.writeLong(out, f.length()); // file
																			// length
				}
				// done pushing the file
			}
		}
	}

	/**
	 * Sender-side thread that reads the receiver's hash stream and turns it into the shared
	 * verdicts, chunk skips and deletions used by DataPusher.
	 */
	class MetaPuller extends Thread
	{
		final byte[] chunk = new byte[200000];

		public void run()
		{
			try
			{
				pullMeta(in, hashy, stats);
			}
			catch (MirrorCancelled x)
			{
				System.out.println("[MetaPuller] Mirror cancelled");
			}
			catch (Exception x)
			{
				x.printStackTrace();
				if (failureException == null)
					failureException = x;
			}
			finally
			{
				// Clearing on in finally also releases DataPusher's waits when this thread fails
				// or is cancelled.
				hashy.first.on = false;
			}
		}

		/**
		 * Pulls the meta data only, and stores results in the incoming bag
		 */
		void pullMeta(InputStream in, Bag3<Lock, HashMap<String, Boolean>, ArrayList<String>> bag,
				Bag3<Long, Long, Long> results)
				throws Exception
		{

			for (boolean loop = true; loop;)
			{
				// Types here come from MetaPusher: 0 is the end, 1 is a file with its hashes, and
				// 2 is a directory that has already been fully reported.
				int type = readType(in);
				if (type == 0)
				{ // end
					loop = false;
					// Clearing on tells DataPusher that all verdicts and deletions are in.
					bag.first.on = false;
				}
				else if (type == 2)
				{
					// delete dir
					String path = readPath(in);
					
					// Directory deletions are only planned for a single source, since the path is
					// resolved against sourcePaths[0] alone.
					if (sources.length == 1)
					{
						
						File myfile = new File(sourcePaths[0], path);
						System.out.println("[FileMirror] Checking for M_DIR exist " + myfile + " " + myfile.exists());
						// A receiver directory with no local counterpart is queued for deletion,
						// which DataPusher sends after all data.
						if (!myfile.exists())
						{ // plan to delete the dir also
							synchronized (bag.first)
							{
								System.out.println("[FileMirror] Other Must Delete Dir: " + path);
								bag.third.add(path);
								results.second++;
							}
						}
					}
				}
				else if (type == 1)
				{ // compare file

					String path = readPath(in);

					// find the file in the source locations
					File myfile = null;
					// The first source directory containing the path wins. If none contains it,
					// myfile is left as the last candidate, which does not exist.
					for (String sourcePath : sourcePaths)
					{
						myfile = new File(sourcePath, path);
						System.out.println("[MetaPuller] Provided path " + path + ", checking " + myfile);
						if (myfile.exists())
							break;
					}
					
					RandomAccessFile fin = null;
					long mylen = 0;
					// A file counts as the same only if it opened, its length matches and every
					// received chunk hash matches. It starts true only after a successful open.
					boolean same = false;
					try
					{
						if (myfile != null && myfile.exists())
						{
							try
							{
								fin = new RandomAccessFile(myfile, "r");
								mylen = myfile.length();
								same = true;
							}
							catch (Throwable t)
							{
								t.printStackTrace();
								fin = null;
								mylen = 0;
							}
						}
	
						// The file's length and hash list are always read, so the stream stays
						// aligned even when no local file can be compared.
						long flen = VariableLengthStreamUtils.readLong(in);
						int size = VariableLengthStreamUtils.readInt(in);

						// With no local file open, the hashes are read and discarded.
						if (fin == null)
						{
							for (int i = 0; i < size; i++)
							{
								VariableLengthStreamUtils.readLong(in);
								StreamUtils.readNBytes(in, 128);
							}
						}
						else
						{
	
							// A length mismatch marks the file different, but chunk comparisons
							// still run so matching chunks can be recorded as skippable.
							if (myfile.length() != flen)
								same = false;
	
							if (VERBOSE)
								System.out.println("[MetaPuller] Opening " + myfile + " to check " + size + " hashes");
	
							for (int i = 0; i < size; i++)
							{
								long start = VariableLengthStreamUtils.readLong(in);
								byte[] hash = StreamUtils.readNBytes(in, 128);
	
								// A chunk that starts beyond the local length cannot match, for
								// example offset 400000 against a 300000-byte local file.
								if (start >= mylen)
								{
									if (VERBOSE)
										System.out.println("[MetaPuller] Our file is too short to hash " + start);
									same = false;
								} // too short
	
								// Re-reads the same 200000-byte window the receiver hashed, so the
								// two digests are computed over the same range.
								fin.seek(start);
								int N = readFullyIfPossible(chunk, fin);
	
								if (start < mylen)
								{
									byte[] myhash = hash(chunk, 0, N);
	
									if (!hequal(hash, myhash))
									{
										if (VERBOSE)
											System.out.println(
													"[MetaPuller] File " + path + " different at chunk " + start + " +"
															+ N + " " + hashlong(hash) + " != " + hashlong(myhash));
	
										same = false;
									}
									else
									{
										synchronized (skippyLOCK)
										{
											// Records a matching chunk by "path@offset", even when
											// the file as a whole differs, so DataPusher sends
											// only the differing chunks.
											skippy.put(path + "@" + start, Boolean.TRUE); // create entry
										}
									}
								}
							}
						}
					}
					finally
					{
						FileUtil.robustClose(fin);
					}

					if (VERBOSE)
						System.out.println("[MetaPuller] Closing " + myfile + " for hashing");
					
					// A file the receiver has but no source has is queued as a delete rather than
					// given a verdict.
					if (myfile.exists() == false)
					{
						synchronized (bag.first)
						{
							System.out.println("[FileMirror] Other Must Delete File: " + path);
							bag.third.add(path);
							results.second++;
						}
					}
					else
					{
						synchronized (bag.first)
						{
							// The verdict is published only after all of the file's hashes have
							// been checked, so DataPusher never sees a premature true.
							bag.second.put(path, same); // add an entry after we
														// have tested for
														// issame=F
						}
					}
				}
			}
		}
	}

	/**
	 * Shared by all instances. Any file or directory whose relative path contains one of these
	 * fragments is not sent.
	 */
	public static ArrayList<String> skipPaths = new ArrayList<>(); // path
																	// fragments
																	// to skip

	public static FileMirror putFileIntoDir(InputStream in, OutputStream out, File localFile)
			throws IOException
	{
		return putFileIntoDir(in, out, localFile, null);

	}

	/**
	 * @param in
	 * @param out
	 * @param localFile
	 * @param listener
	 *            notified of processed and transferred bytes. Returns
	 *            immediately.
	 * @throws IOException
	 */
	public static FileMirror putFileIntoDir(InputStream in, OutputStream out, File localFile,
			FileMirrorListener listener)
			throws IOException
	{
		// Wraps the single file or directory in an array, with merge false, so its own name
		// becomes the top-level path on the receiver. The threads are already running when this
		// returns.
		return new FileMirror(in, out, new File[]{ localFile }, false, listener);
	}
		
	MetaPusher mpusher;
	DataPuller dpuller;
	/**
	 * first is the lock and on flag shared by both sender threads, second maps a relative path to
	 * whether it is identical, and third lists the paths to delete.
	 */
	Bag3<Lock, HashMap<String, Boolean>, ArrayList<String>> hashy;

	/**
	 * first is bytes sent as chunks, second is deletions planned, and third is bytes of every file
	 * reached.
	 */
	Bag3<Long, Long, Long> stats; // this allows us to get the MetaPuller to
									// tell the
									// DataPusher how much it did it send - for
									// rough
									// ETA

	@SuppressWarnings("resource")
	private FileMirror(InputStream in, OutputStream out,
			File[] send,
			boolean merge,
			FileMirrorListener listener) throws IOException
	{
		// SERVER
		this.in = in;
		this.out = out;
		this.sources = send;
		this.listener = listener; // may be null

		// Each entry is the prefix removed from local paths to form the relative paths that both
		// sides use as keys.
		sourcePaths = new String[sources.length];
		
		for (int i = 0; i < sources.length; i++)
		{
			// With merge, paths are relative to the source itself, so its contents land directly
			// in the store.
			if (merge)
			{
				sourcePaths[i] = sources[i].getCanonicalPath();
			}
			else
			{
				// Without merge, paths are relative to the source's parent, for example
				// "/data/photos" gives prefix "/data" and paths starting "photos". A root with no
				// parent uses an empty prefix.
				File absFile = sources[i].getAbsoluteFile();
				File parentFile = absFile.getParentFile();
				
				String canonicalParentPath = "";
				if (parentFile != null)
					canonicalParentPath = parentFile.getCanonicalPath();
				
				sourcePaths[i] = canonicalParentPath;
			}
		}

		// Blocks until the receiver's constructor writes its initial 0. The receiver then waits
		// for the list written below.
		this.rver = VariableLengthStreamUtils.readInt(in); // try and read a version
													// indicator

		if (merge)
		{
			// Sends a fixed-width count and the root paths the receiver should hash. For a merge
			// this is only the store itself.
			StreamUtils.writeInt(out, 1);
			StreamUtils.writeStringUTF8(out, ".");
		}
		else
		{
			final int N = sources.length;
			StreamUtils.writeInt(out, N);
			for (int i = 0; i < sources.length; i++)
			{
				StreamUtils.writeStringUTF8(out, getRelativePath(sourcePaths[i], sources[i]));
			}
		}
		out.flush();

		// The shared state must exist before the threads start, since both use it at once.
		hashy = new Bag3<>(new Lock(), new HashMap<String, Boolean>(), new ArrayList<String>());
		stats = new Bag3<>(0L, 0L, 0L);

		mpuller = new MetaPuller();
		dpusher = new DataPusher();

		// Both threads start before the constructor returns, so the caller must use waitForFinish
		// and checkForFailures to learn the outcome.
		mpuller.start();
		dpusher.start();
	}

	/**
	 * When true, DataPuller logs delete requests instead of acting on them and leaves
	 * non-directories in place where a directory is requested.
	 */
	boolean NODELETE = false;

	/**
	 * Filled by MetaPuller and emptied by DataPusher. The keys are "relativePath@offset", and a
	 * present key means that chunk need not be sent.
	 */
	final HashMap<String, Boolean> skippy = new HashMap<>();
	final Lock skippyLOCK = new Lock();

	/**
	 * Keeps only the first exception recorded by any thread. checkForFailures rethrows it.
	 */
	Exception failureException;

	/**
	 * Receiver-side thread that hashes the store under each requested path and sends file hashes
	 * and directory paths for the sender to compare.
	 */
	class MetaPusher extends Thread
	{
		final String[] hashPaths;
		final byte[] chunk = new byte[200000];

		public MetaPusher(String[] hashPaths)
		{
			this.hashPaths = hashPaths;
		}

		public void run()
		{
			try
			{
				if (VERBOSE)
					System.out.println("[MetaPusher] hashing " + hashPaths.length + " paths");
				
				for (String hashPath : hashPaths)
				{
					if (VERBOSE)
						System.out.println("[MetaPusher] hashing " + hashPath);
					
					// fileInStore rejects a requested path that resolves outside the store.
					File f = fileInStore(hashPath).getCanonicalFile();
					String canonicalSourcePath = f.getCanonicalPath();
					
					pushMeta(canonicalSourcePath, f);
				}
				// termination command
				VariableLengthStreamUtils.writeInt(out, 0); // end
				// The end marker is preceded by every file and directory message, so MetaPuller
				// can then finish its verdicts.
				out.flush();
			}
			catch (MirrorCancelled x)
			{
				System.out.println("[MetaPusher] Mirror cancelled");
			}
			catch (Exception x)
			{
				x.printStackTrace();
				if (failureException == null)
					failureException = x;
			}
		}

		/**
		 * Pushes only the metadata for a complete directory tree. Sends a list
		 * of chunk hashes for each file
		 * 
		 * @param canonicalSourcePath
		 * @param f
		 * @throws Exception
		 */
		void pushMeta(String canonicalSourcePath, File f) throws Exception
		{

			// A missing requested path contributes nothing, and the sender then treats its files
			// as missing.
			if (!f.exists())
			{
				return;
			}

			if (f != store && FileUtil.isSymlink(f))
			{ // never follow symlinks below the storage path
				System.out.println("[MetaPusher] Skipping symlink: " + f);
				return;
			}

			if (f.isDirectory())
			{
				// first, walk the children in the directory, writing out the
				// files and directories
				File[] files = f.listFiles();
				if (files == null)
					files = new File[0];
				// Children are sorted and hashed before the directory's own message is sent, so a
				// directory is always reported after its contents.
				Arrays.sort(files);

				long T = System.currentTimeMillis();
				for (File file : files)
				{
					String newcanpath = file.getCanonicalPath();
					// Children that resolve outside the requested root are not hashed.
					if (newcanpath.startsWith(canonicalSourcePath))
						pushMeta(canonicalSourcePath, file);
					else
					{
						System.out.println("[MetaPusher][Warning] Avoiding new transfer root: " + newcanpath
								+ " (vs original " + canonicalSourcePath + ")");
					}

					// Flushes at most every 500 ms during long walks, so the sender can start
					// comparing before the whole tree is hashed.
					if (System.currentTimeMillis() > T + 500)
					{
						T = System.currentTimeMillis();
						out.flush();
					}
				}

				// After a cancel, checkCancelPush throws here, inside the lock.
				synchronized (OUTLOCK)
				{
					checkCancelPush(out);
					// MetaPuller treats this as a directory that may be planned for deletion.
					VariableLengthStreamUtils.writeInt(out, 2); // write out dir path
					StreamUtils.writeStringUTF8(out, getRelativePath(storePath, f));
					out.flush();
				}
			}
			else
			{
				// file

				ArrayList<Long> starts = new ArrayList<>();
				ArrayList<byte[]> hashes = new ArrayList<>();

				long totread = 0;
				// A file is read in full and hashed before anything is written about it. An empty
				// file sends zero hashes.
				try (RandomAccessFile fin = new RandomAccessFile(f, "r"))
				{
					long start = 0;
					int N = readFullyIfPossible(chunk, fin);

					while (N > 0)
					{
						totread += N;
						byte[] hash = hash(chunk, 0, N);
						starts.add(start);
						hashes.add(hash);
						start += N;
						N = readFullyIfPossible(chunk, fin);
					}
				}
				if (VERBOSE)
					System.out.println("[MetaPusher] Hashed " + f + ", len " + f.length() + ", read "
						+ totread + " " + starts.size() + " hashes");

				checkCancelPush(out);
				
				// File message: relative path, length, hash count, then each offset with its MD5
				// digest.
				VariableLengthStreamUtils.writeInt(out, 1); // get file
				
				StreamUtils.writeStringUTF8(out, getRelativePath(storePath, f));
				VariableLengthStreamUtils.writeLong(out, f.length());
				VariableLengthStreamUtils.writeInt(out, starts.size());
				for (int i = 0; i < starts.size(); i++)
				{
					VariableLengthStreamUtils.writeLong(out, starts.get(i));
					StreamUtils.writeBytes(out, hashes.get(i));
				}
			}
		}
	}

	/**
	 * Receiver-side thread that applies the data stream to the store: directories, file chunks,
	 * deletions, lengths and timestamps.
	 */
	class DataPuller extends Thread
	{
		final DecimalFormat df = new DecimalFormat("###,###,###,###,##0");
		final DecimalFormat df1 = new DecimalFormat("###,###,###,##0.0");

		public void run()
		{
			try
			{
				long T = System.currentTimeMillis();
				// first is bytes received as chunks and last is delete requests seen, whether or
				// not they were acted on.
				Pair<Long, Long> stats = pullData(in);
				long transferred = stats.first / (1024 * 1000);
				long deleted = stats.last;

				totalDeleted = deleted;
				totalBytesTransferred = stats.first;

				T = System.currentTimeMillis() - T;

				double secs = T / 1000.0;
				secs = ((double) transferred) / secs;

				if (transferred == 0)
					secs = 0;

				System.out.println("[DataPuller] Transferred " + transferred + " MB, deleted " + deleted + ", "
						+ df.format(T) + "ms, " + df1.format(secs) + " MB/s (effective)");
			}
			catch (MirrorCancelled x)
			{
				System.out.println("[DataPuller] Mirror cancelled");
			}
			catch (Exception x)
			{
				x.printStackTrace();

				if (failureException == null)
					failureException = x;
			}
		}

		/**
		 * Processes messages until type 0. Types 1, 2 and 3 all begin with a relative path, so the
		 * path is read before the type is dispatched.
		 */
		Pair<Long, Long> pullData(InputStream in) throws Exception
		{

			Pair<Long, Long> results = new Pair<>(0L, 0L);

			int type;
			while ((type = readType(in)) != 0)
			{

				String path = readPath(in);
				// The path is checked to resolve inside the store before any type-specific action.
				File myfile = fileInStore(path);

				if (type == 3)
				{
					// delete the file path, if it does not exist then just
					// ignore
					if (!NODELETE)
					{
						System.out.println("[DataPuller] Deleting: " + myfile);
						// Files are deleted directly, and anything else goes through
						// FileUtil.deleteDir.
						if (myfile.isFile())
						{
							myfile.delete();
						}
						else
						{
							FileUtil.deleteDir(myfile);
						}
						System.out.println("[DataPuller] Done");
					}
					else
					{
						System.out.println("[DataPuller] Ignoring request to delete: " + myfile);
					}
					results.last = results.last + 1;
				}
				else if (type == 1)
				{
					// make a directory
					if (myfile.exists() && !myfile.isDirectory() && !NODELETE)
					{ // just delete it - plain unix mirror, never keep old
						// files
						myfile.delete();
					}
					// The log line is printed only when the directory is missing and VERBOSE is
					// set. mkdirs is still attempted for an existing directory, unless DRYRUN is
					// set.
					if (myfile.exists() == false && VERBOSE)
						System.out.println("[DataPuller] Make dir " + myfile);
					if (!DRYRUN)
						myfile.mkdirs();
				}
				else if (type == 2)
				{

					// Read with StreamUtils.readLong to match DataPusher's StreamUtils.writeLong.
					long lmod = StreamUtils.readLong(in);

					System.out.println("[DataPuller] Pulling " + path + " relative to " + store);

					if (VERBOSE)
						System.out.println("[DataPuller] Opening file to write " + myfile);

					RandomAccessFile fout = null;
					boolean openFailed = false;

					long Tfile = System.currentTimeMillis();
					long total = 0;
					try
					{

						if (!DRYRUN)
						{

							try
							{

								// A directory in the file's place is removed first, and a missing
								// file gets its parent directories created.
								if (myfile.exists())
								{
									if (myfile.isDirectory())
									{
										FileUtil.deleteDir(myfile);
									}
								}
								else
								{
									// Opening with "rw" keeps existing bytes, so unchanged chunks
									// that are never sent keep their old contents.
									myfile.getParentFile().mkdirs();
								}

								fout = new RandomAccessFile(myfile, "rw");
							}
							catch (Exception x)
							{
								System.out.println("[FileMirror] Error opening file and name normalisation failed: " + x);
								// A failed open is logged, not thrown. The chunks below are still
								// read and discarded to keep the stream aligned.
								openFailed = true;
								x.printStackTrace();
							}
						}

						// read changed chunks until the close marker
						int dmtype = readType(in);
						// Chunk messages repeat until the close type 5. The type of each message
						// is not otherwise checked.
						while (dmtype != 5)
						{
							long start = VariableLengthStreamUtils.readLong(in);
							// 200000 is the same as the sender's chunk buffer size.
							byte[] dat = StreamUtils.readNBytes(in, 200000);
							total += dat.length;

							results.first = results.first + dat.length;

							if (listener != null)
							{
								listener.processedBytes(FileMirror.this, dat.length);
								listener.transferredBytes(FileMirror.this, dat.length);
							}

							if (fout != null)
							{
								// Seeks to the sender's offset, since skipped chunks leave gaps
								// between the chunks received.
								fout.seek(start);
								fout.write(dat);
							}
							
							dmtype = readType(in);
						}

						long flen = VariableLengthStreamUtils.readLong(in);
						if (fout != null)
						{
							if (VERBOSE)
								System.out.println("[DataPuller] Wrote " + path + " and length to " + flen);
							// Truncates or extends to the sender's length, which removes leftover
							// bytes when the source has shrunk.
							fout.setLength(flen);
						}
					}
					finally
					{
						FileUtil.robustClose(fout);
					}

					if (VERBOSE)
						System.out.println("[DataPuller] Closed file to write " + myfile);

					Tfile = System.currentTimeMillis() - Tfile;

					if (VERBOSE)
						System.out.println("[DataPuller] Set last modified " + path + " to " + lmod);
					// The timestamp is applied after the file is closed.
					if (!DRYRUN && !openFailed)
						myfile.setLastModified(lmod);

					// The elapsed milliseconds are clamped to a small minimum so the rate never
					// divides by zero.
					double MINsecs = 0.0001;
					double secs = Tfile;
					if (secs < MINsecs)
						secs = MINsecs;

					secs /= 1000.0; // ms, s

					double megs = total / (1024.0 * 1000.0);
					double mpersec = megs / secs;

					// For example 2,048,000 bytes in 100 ms gives 2.0 MB over 0.1 s, which is 20
					// MB/s.
					if (mpersec > 100)
					{
						System.out.println("[DataPuller] Done: " + df.format(total) + " (" + ((long) mpersec) + "mb/s)");
					}
					else
					{
						// Truncates to two decimals. The value is then printed as a whole number.
						mpersec *= 100;
						mpersec = ((int) mpersec);
						mpersec /= 100.0;

						System.out
								.println("[DataPuller] Done: " + df.format(total) + " (" + ((long) mpersec) + "mb/s)");
					}

					// The listener is not told about files that could not be opened.
					if (listener != null && !openFailed)
					{
						listener.fileReceived(FileMirror.this, myfile, path);
					}
				}
				else
				{
					// Unknown types are only logged. The path has already been read, so any
					// remaining fields of that message are left in the stream.
					System.out.println("[FileMirror] Unrecognised D_ data type: " + type);
				}
			}
			return results;
		}
	}

	File store;
	String storePath;
	File[] sources;
	String[] sourcePaths;

	MetaPuller mpuller;
	DataPusher dpusher;
	long totalDeleted = 0;
	long totalBytesTransferred = 0;
	long totalBytesProcessed = 0;

	/**
	 * Receives into store without a listener. The threads are already running when this returns.
	 */
	public static FileMirror getFileIntoDir(InputStream in, OutputStream out, File store, boolean acceptDeletes)
			throws IOException
	{
		return getFileIntoDir(in, out, store, acceptDeletes, null);
	}

	/**
	 * @param listener
	 *            this is called for each file that is successfully placed in
	 *            the directory, using the relative path as the 'path'. Returns
	 *            immediately.
	 */
	@SuppressWarnings("resource")
	public static FileMirror getFileIntoDir(InputStream in, OutputStream out, File store, boolean acceptDeletes,
			FileMirrorListener listener) throws IOException
	{
		return new FileMirror(in, out, store, acceptDeletes, listener);
	}

	/**
	 * Receiver constructor. It answers the sender's initial read, learns which roots to hash, and
	 * starts MetaPusher and DataPuller.
	 */
	private FileMirror(InputStream in, OutputStream out, File store, boolean acceptDeletes,
			FileMirrorListener listener) throws IOException
	{
		this.in = in;
		this.out = out;
		this.store = store;
		this.listener = listener; // may be null

		// acceptDeletes false means deletions and file-over-directory replacements are only
		// logged.
		this.NODELETE = !acceptDeletes;

		// storePath is the canonical base that fileInStore checks every incoming path against.
		this.storePath = store.getCanonicalPath();

		if (DRYRUN)
			this.NODELETE = true;

		// termination point dummy response
		VariableLengthStreamUtils.writeInt(out, 0);
		out.flush();

		// Reading the root list after writing the 0 avoids both constructors blocking on reads at
		// once. The sender writes this count in fixed width.
		final int N = StreamUtils.readInt(in);
		final String[] hashPaths = new String[N];
		for (int i = 0; i < hashPaths.length; i++)
		{
			hashPaths[i] = StreamUtils.readNStringUTF8(in, 2048);
		}

		// MetaPusher is the only writer to out on this side, except for the 999 cancel marker.
		mpusher = new MetaPusher(hashPaths);
		dpuller = new DataPuller();

		mpusher.start();
		dpuller.start();
	}

	/**
	 * Reads a path of up to 2048 characters and converts both slash kinds to the local separator,
	 * so paths from either platform resolve here.
	 */
	String readPath(InputStream in) throws IOException
	{
		String path = StreamUtils.readNStringUTF8(in, 2048);

		path = path.replace('\\', File.separatorChar);
		path = path.replace('/', File.separatorChar);

		// Only when NODOTDOT is set is a ".." component refused at this point. Store containment
		// is checked separately by fileInStore.
		if (NODOTDOT)
			if (PathUtil.containsDotDot(path))
				throw new IOException("Bad Path: " + path);

		return path;
	}

	/**
	 * Resolves a relative path in the store and requires its canonical form to be the store itself
	 * or below it. For example, with store /srv/m, "../x" resolves to /srv/x and throws.
	 */
	private File fileInStore(String path) throws IOException
	{
		File f = new File(store, path);
		String canonical = f.getCanonicalPath();
		String base = storePath.endsWith(File.separator) ? storePath : storePath + File.separator;
		// Comparing with the store path plus a separator stops a sibling such as /srv/m2 from
		// passing as inside /srv/m.
		if (!canonical.equals(storePath) && !canonical.startsWith(base))
			throw new IOException("Bad Path: " + path);
		return f;
	}

	/**
	 * Reads until the buffer is full or the end of the file is reached.
	 * 
	 * @return the number of bytes read
	 */
	public static int readFullyIfPossible(byte[] dat, RandomAccessFile in) throws IOException
	{
		// Loops because a single read may return fewer bytes. It returns less than the buffer size
		// only at end of file, and 0 for an empty file or at end of file.
		int n = 0, tot = 0;
		while (tot < dat.length && n != -1)
		{
			n = in.read(dat, tot, dat.length - tot);
			if (n > 0)
				tot += n;
		}
		return tot;
	}

	/**
	 * @return the MD5 digest of the given range
	 */
	public static byte[] hash(byte[] dat, int off, int len) throws IOException
	{
		MessageDigest digest;

		try
		{
			// A new digest is obtained on each call, so calls from different threads do not share
			// state. MD5 gives a 16-byte result.
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException alg)
		{
			throw new IOException("Unable to get MD5 digest");
		}

		digest.update(dat, off, len);

		return digest.digest();
	}

	/**
	 * Used only in verbose logging, as a short label for a digest.
	 */
	public static long hashlong(byte[] md5)
	{
		long a = md5[0] * 256 * md5[1] + 256 * 256 * md5[2] + 256 * 256 * 256 * md5[3];
		long b = md5[4] * 256 * md5[5] + 256 * 256 * md5[6] + 256 * 256 * 256 * md5[7];

		return (a ^ b);
	}

	/**
	 * Differing lengths throw rather than return false. Equal lengths are compared byte by byte.
	 */
	public boolean hequal(byte[] a, byte[] b) throws IOException
	{
		if (a.length != b.length)
			throw new IOException("Hash lengths do not match!"); // perhaps some
																	// other hash

		for (int i = 0; i < a.length; i++)
		{
			if (a[i] != b[i])
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Joins only the threads this side started, since the others remain null. The first 500 ms
	 * sleep comes before any join.
	 */
	public void waitForFinish()
	{
		try
		{
			Thread.sleep(500);

			if (mpuller != null)
				mpuller.join();
			if (dpusher != null)
				dpusher.join();
			if (mpusher != null)
				mpusher.join();
			if (dpuller != null)
				dpuller.join();
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
	}

	/**
	 * Call after waitForFinish. It rethrows the first exception any thread recorded, while
	 * cancellations leave nothing to throw.
	 */
	public void checkForFailures() throws Exception
	{
		if (failureException != null)
			throw failureException;
	}

	/**
	 * @param child
	 * @return the path of the child relative to canonicalParentPath
	 */
	private String getRelativePath(String canonicalParentPath, File child) throws IOException
	{
		String post = child.getCanonicalPath();
		// Assumes the child lies under the parent prefix. For example, "/home/a" with
		// "/home/a/b/c.txt" gives "b/c.txt" once the leading separator is dropped.
		String path = post.substring(canonicalParentPath.length());
		if (path.startsWith("/") || path.startsWith("\\"))
			path = path.substring(1);
		return path;
	}
}

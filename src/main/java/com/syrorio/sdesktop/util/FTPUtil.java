/*
 * Sends files and folder trees over a message stream and rebuilds them on the receiving side. The
 * sending side, putFile, frames a session as FTP_BASEDIR then FTP_ENDSESSION. Between them it
 * walks folders depth first, emitting FTP_INTODIR and FTP_EXITDIR around each folder's contents,
 * and FTP_FILENAME, data chunks and FTP_FILEEND for each file. receiveFile reads that same
 * sequence, tracking the current folder and writing each file at its resume offset. If anything
 * fails, it drains messages to FTP_ENDSESSION so the stream stays aligned. Shared static state is
 * the slow-mode deadline that both send paths read on every chunk.
 */
package com.syrorio.sdesktop.util;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.server.controller.ImmediateFileTransferListener;
import com.syrorio.sdesktop.server.controller.InputServer;
import com.syrorio.shelp.common.Language;
import com.syrorio.utils.crc.CRC64;
import com.syrorio.utils.zip.GZIPer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import utils.files.FileUtil;
import valriza.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;

/**
 * Message type constants such as FTP_FILENAME, FTP_FILEDAT and FTP_ENDSESSION are reached through
 * the MSG interface, so sender and receiver share one set of codes.
 */
public class FTPUtil implements MSG {

	/**
	 * Bytes read from the file per chunk while slow mode is on.
	 */
	private static final int BUF_SLOW = 2000;
	
	/**
	 * Bytes read per chunk once slow mode is off; the send buffer is always allocated at this size
	 * so both limits fit.
	 */
	private static final int BUF_FAST = 80000;
	
	/**
	 * Time in epoch milliseconds until which sends use BUF_SLOW; the default of Long.MAX_VALUE
	 * keeps every send slow until SPEED_UP_FOREVER is called.
	 */
	public static long BE_SLOW_UNTIL = Long.MAX_VALUE;
	
	/**
	 * Setting the deadline to 0 makes System.currentTimeMillis() always exceed it, so every later
	 * chunk uses BUF_FAST.
	 */
	public static void SPEED_UP_FOREVER() {
		BE_SLOW_UNTIL = 0;
	}

	public static void SLOW_DOWN_FOREVER() {
		BE_SLOW_UNTIL = Long.MAX_VALUE;
	}

	/**
	 * Deletes children before the folder itself because File.delete fails on a non-empty
	 * directory; the result reflects only whether f itself was removed, so a failed child delete
	 * shows up as false here.
	 */
	public static boolean deleteFiles(File f) {
		
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (int i = 0; i< files.length; i++) {
				deleteFiles(files[i]);
			}
		}
		
		return f.delete();
	}
	
	/**
	 * Returns an empty array for a missing file, otherwise the CRC64 of at most the first length
	 * bytes, so a partial local copy can be compared against the same prefix elsewhere.
	 */
	public static byte[] getCRC64(File file, long length) throws IOException {
	
		if (!file.exists()) return new byte[0];
		
		InputStream fin = new BufferedInputStream(new FileInputStream(file));
		
		CRC64 crc = new CRC64();
		crc.reset();
		
		long total = 0;
		
		int n = 0;
    	byte[] buf = new byte[4096];
    	// Each read is capped at what remains, e.g. length 5000 reads 4096 then 904; a file
    	// shorter than length ends the loop when read returns -1, so total can stay below length.
    	while ((n!=-1) && (total < length)) {
			long rest = (length - total);
        	if (rest < buf.length) {
        		n = fin.read(buf, 0, (int)rest);
        	} else {
        		n = fin.read(buf, 0, buf.length);
        	}
			if (n > 0) {
				for (int i = 0; i < n; i++) {
					crc.add(buf[i]);
				}
				total += n;
			}
    	}
    	
    	if (CentralDebugging.FILE_TRANSFER) {
			System.out.println("[ReceiveFile] computed CRC for " + file.getName() + " based on bytes 0 to " + total + " (max " + length + ")");
		}
    	
    	fin.close();
    	
		return crc.getDigest();
	}
	
	/**
	 * Compares byte by byte after a length check; two empty digests count as matching.
	 */
	public static boolean crcsMatch(byte[] crc1, byte[] crc2) {
		if (crc1.length != crc2.length) return false;
		for (int i = 0; i < crc1.length; i++) {
			if (crc1[i] != crc2[i]) {
				return false;
			}
		}
		return true;
	}
	
	// doesn't support establishing a callback
	public static void putFile(int jobID, int version, FTPUtilServer utilserver, MessageWriter mout, String localdir, String remotedir, String localfile, long maxAllowedFileSize) throws IOException {
		
		// Passes a fresh uncancelled flag and no progress interface, so this transfer always runs
		// to completion or error.
		putFile(jobID, version, utilserver, mout, localdir, remotedir, localfile, new boolean[] {false}, null, maxAllowedFileSize);
		
	}
	
	/**
	 * Computes the total size of a file or folder on its own low-priority thread, started from the
	 * constructor. totalSize stays -1 until the result is ready, and putFile polls it between
	 * chunks.
	 */
	static class SizeReporter extends Thread {
		private File fileOrDir;
		private boolean die = false;
		public long totalSize = -1;
		public SizeReporter(File fileOrDir) {
			super("SizeReporter");
			setPriority(Thread.MIN_PRIORITY);
			this.fileOrDir = fileOrDir;
			start();
		}
		
		public long recursiveSize(File fileOrDir) {
			if (die) return -1;
			
			if (fileOrDir.isDirectory()) {
				File f[] = fileOrDir.listFiles();
				long total = 0;
				for (File file : f) {
					long result = recursiveSize(file);
					if (result == -1) {
						return -1;
					}
					total += result;
				}
				return total;
			} else {
				return fileOrDir.length();
			}
		}
		
		@Override
		public void run() {
			
			// The result lands in a public field that the send loop reads and resets to -1 once it
			// has been reported.
			totalSize = FileUtil.recursiveSize(fileOrDir);
		}
		
		public void die() {
			die = true;
		}
	}
	
	// supports establishing a callback
	public static void putFile(int jobID, int version, FTPUtilServer utilserver, MessageWriter mout, String localdir, String remotedir, String localfile, final boolean cancel[], ClientUserInterface gui, long maxAllowedFileSize) throws IOException {

		// Brackets the whole recursive transfer with FTP_BASEDIR and FTP_ENDSESSION, which
		// receiveFile requires as its first and last session messages.
		File toput = new File(localdir + File.separatorChar + localfile);
		
    	Message m = new Message(FTP_BASEDIR);
    	m.append(remotedir);
    	mout.write(m);
    	
		// Size counting runs alongside the transfer, so the total reaches the receiver as soon as
		// it is known rather than delaying the first byte.
		SizeReporter sizeReporter = new SizeReporter(new File(localdir, localfile));
		
		if (CentralDebugging.FILE_TRANSFER) {
			System.out.println("[PutFile] basedir " + remotedir);
		}
		
		// A start point of -1 makes the recursive send ask utilserver how much of a top-level file
		// already exists remotely, so the transfer resumes from there.
		putFile(jobID, version, utilserver, mout, remotedir, toput, cancel, gui, -1, sizeReporter, maxAllowedFileSize);

		if (CentralDebugging.FILE_TRANSFER) {
			System.out.println("[PutFile] end session");
		}
    	
    	// Sent even after a cancel or a per-file error, so the receiver always sees the session
    	// close.
    	m = new Message(FTP_ENDSESSION);
    	m.append(remotedir);
    	mout.write(m);
	}
		
	// supports establishing a callback - but no file restart
	public static void putFileNoRestart(int jobID, int version, FTPUtilServer utilserver, MessageWriter mout, String localdir, String remotedir, String localfile, final boolean cancel[], ClientUserInterface gui, long maxAllowedFileSize) throws IOException {

		// Same framing as putFile, but a top-level file is always sent from byte 0; files inside a
		// folder still take their start points from utilserver.getStartPoints.
		File toput = new File(localdir + File.separatorChar + localfile);
		
    	Message m = new Message(FTP_BASEDIR);
    	m.append(remotedir);
    	mout.write(m);
		
		SizeReporter sizeReporter = new SizeReporter(new File(localdir, localfile));
		
		if (CentralDebugging.FILE_TRANSFER) {
			System.out.println("[PutFile] basedir " + remotedir);
		}
		
		putFile(jobID, version, utilserver, mout, remotedir, toput, cancel, gui, 0, sizeReporter, maxAllowedFileSize);

		if (CentralDebugging.FILE_TRANSFER) {
			System.out.println("[PutFile] end session");
		}
    	
    	m = new Message(FTP_ENDSESSION);
    	m.append(remotedir);
    	mout.write(m);
	}
	
	/**
	 * Sends one file or recurses through one folder. The shared cancel array and sizeReporter are
	 * passed unchanged down the whole tree, so one flag stops every level and the size is reported
	 * once per session.
	 */
	private static void putFile(int jobID,
								int version,
								FTPUtilServer utilserver,
								MessageWriter mout,
								String remotedir,
								File file,
								final boolean cancel[],
								ClientUserInterface gui,
								long startPoint, 					// (-1 == using serverutil to get start point)
																	// (0 == don't actually get start point)
								SizeReporter sizeReporter,
								long maxAllowedFileSize) throws IOException {
		
		
		// Local to each call, so gzip switched off for one file starts on again for the next.
		boolean GZIP_DATA = false;
		
		// Checked before any message is sent, so a cancelled entry produces nothing on the stream.
		if (cancel[0]) {
			sizeReporter.die();
			return;
		}
		
		if (file.isDirectory()) {
			
			if (CentralDebugging.FILE_TRANSFER) {
				System.out.println("[PutFile] into folder " + file);
			}
			
			File[] files = file.listFiles();
			
			// When listFiles returns null, the folder is skipped entirely, with no INTODIR or
			// EXITDIR, so the receiver's folder depth stays balanced.
			if (files != null) {
					Message m = new Message(FTP_INTODIR);
					m.append(file.getName());
					mout.write(m);
				// Builds the remote child path with a forward slash after removing one trailing
				// separator, e.g. remotedir "C:\in\" and folder "docs" give "C:\in/docs".
				String path = remotedir;
				if (path.endsWith("\\") || path.endsWith("/")) {
					path = path.substring(0, path.length() -1);
				}
				path += "/" + file.getName();
				// Start points are fetched for all children in one call and indexed in step with
				// files, so the array must hold one entry per child.
				long startPoints[] = utilserver.getStartPoints(files, path);
				
				for (int i = 0 ; (i < files.length) && !cancel[0]; i++) {
					putFile(jobID, version, utilserver, mout, path, files[i], cancel, gui, startPoints[i], sizeReporter, maxAllowedFileSize);
				}
				


				if (CentralDebugging.FILE_TRANSFER) {
					System.out.println("[PutFile] exit folder " + file);
				}

					m = new Message(FTP_EXITDIR);
					m.append(file.getName());
					mout.write(m);
			}
		} else {
			String dir = file.getParent();

			String fname = file.getName();
			
			// only compress on versions >= 200200
			int gzip_strike = 0;
			// Compression is used only when the peer's version is at least 200200, since older
			// peers would not handle FTP_FILEDAT_GZ.
			if (version < 200200) {
				GZIP_DATA = false;
			} else {
				GZIP_DATA = true;
			}
			
			long start = startPoint;
			// A FileNotFoundException from the lookup reports an error and skips this file with
			// nothing sent; any other failure falls back to resending the whole file from 0.
			if ((startPoint == -1) && (utilserver != null)) {
				try {
					start = utilserver.getStartPoint(file, remotedir, file.getName());
				} catch (FileNotFoundException e) {
					if (gui != null) {
						gui.updateFTPProgressError(jobID, e.getMessage());
					}
					return;
				} catch (Exception e) {
					System.out.println("(Ignored) Error getting start point for " + file.getName() + " - " + e);
					start = 0;
				}
			}
			
			if (CentralDebugging.FILE_TRANSFER) {
				System.out.println("[PutFile] got start point for " + fname + " " + start);
			}
			
			long max = file.length();
			long total = start;
			
			int n = 0;
			
			int bufLimit = BUF_FAST;
			byte buffer[] = new byte[bufLimit];
			boolean begun = false;
			
			try {

				// check to see if FTPutilserver has actually found that there is nothing to
				// transfer for this file. if so, don't send anything for it.
				
					if (CentralDebugging.FILE_TRANSFER) {
						System.out.println("[PutFile] beginning transfer of " + fname + " " + start);
					}
					
					// A limit of -1 or lower disables the check; an oversized file sends only
					// FTP_EXCEEDS_FILE_LIMIT with the limit, and no data.
					boolean fileTransferExceedsLimit = (maxAllowedFileSize > -1) && (max > maxAllowedFileSize);
					
					if (fileTransferExceedsLimit) {
						System.out.println("[FTPUtil] File transfer of " + file.getName() + " exceeds file transfer size limit (" + max + " > " + maxAllowedFileSize + ")");
						
						if (gui != null) {
							gui.updateFTPProgressError(jobID, getFileSizeError(maxAllowedFileSize));
						}
						
						Message m = new Message(FTP_EXCEEDS_FILE_LIMIT);
						m.append(maxAllowedFileSize);
						mout.write(m);
					} else 
						if (start != file.length()) {
						
						// Fields are name, parent folder, full length, resume offset and
						// last-modified time; receiveFile reads the last two only when the message
						// is long enough. A file whose start already equals its length sends
						// nothing at all.
						Message m = new Message(FTP_FILENAME);
						m.append(fname);
						m.append(dir);
						m.append(max);
						m.append(start);
						m.append(file.lastModified());
						mout.write(m);
						begun = true;
						
						if (gui != null) {
							gui.updateFTPProgress(jobID, true, dir, fname, total, max, total);
						}
						
						RandomAccessFile fin = new RandomAccessFile(file, "r");
						// Reading starts at the resume offset, so only the missing tail is sent
						// and the receiver appends it at the same offset.
						fin.seek(start);
						
						try {
							while ((n!=-1) && !cancel[0]) {
								
								bufLimit=BUF_FAST;
								// The deadline is re-read on every chunk, so a SPEED_UP_FOREVER
								// call from another thread takes effect mid-file.
								if (System.currentTimeMillis() < BE_SLOW_UNTIL) {
									bufLimit=BUF_SLOW;
								}
								n = fin.read(buffer, 0, bufLimit);
								
								
								if (n>0) {
									// The pending total is sent once, just before the next data
									// chunk, then cleared so it is never repeated.
									if (sizeReporter.totalSize != -1) {
										m = new Message(FTP_REPORT_SIZE);
										m.append(sizeReporter.totalSize);
										sizeReporter.totalSize = -1;
										mout.write(m);
									}

									if (CentralDebugging.FILE_TRANSFER) {
										System.out.println("[PutFile] sending data " + n);
									}
									
									if (gui != null) {
										gui.updateFTPProgress(jobID, true, dir, fname, total, max, n);
									}
									
									total += n;
									
									// Chunks of 1024 bytes or less always go uncompressed, since
									// compressing them gains little.
									if ((GZIP_DATA) && (n > 1024)) {
										
										m = new Message(FTP_FILEDAT_GZ);
										int orig_size = n;
										
										byte tmp[] = GZIPer.s_compress(buffer, 0, n);
										
										int new_size = tmp.length;
										
										// E.g. 2000 bytes compressing to 1800 gives 0.9, above
										// 0.85, which counts as a poor result; any better ratio
										// resets the count.
										double comp_rat = (double)new_size / (double)orig_size;
										
										if (comp_rat > 0.85) {
											gzip_strike++;
										} else {
											gzip_strike = 0;
										}
										
										// Four poor results in a row turn compression off for the
										// rest of this file, sparing the cost on data that does
										// not shrink.
										if (gzip_strike >= 4) {
											GZIP_DATA = false;
										}
										
										if (CentralDebugging.FILE_TRANSFER) {
											System.out.println("[PutFile] compressed data " + n + " (" + tmp.length + ")");
										}
										
										m.append(tmp);
									} else {
										if (CentralDebugging.FILE_TRANSFER) {
											System.out.println("[PutFile] uncompressed data " + n);
										}

										m = new Message(FTP_FILEDAT);
										// TODO: this is possibly not safe (if the catch block below were executed, m would still have offending reference)
										// it would be safer to put the m.append(buffer...) outside the try-catch, but then we have extra loop iterations
										m.appendRef_WARNING_NO_GETS(buffer, 0, n);
									}
									
									// Measures how long a single write blocks and logs any write
									// over 50 ms.
									long taken = System.currentTimeMillis();
									mout.write(m);
									taken = System.currentTimeMillis() - taken;
									if (taken > 50) {
										System.out.println("FTP write took " + taken + "ms");
									}
								}
							}
						} catch (Exception tt) {
							// Closes the file before rethrowing, so the outer handler can report
							// the error and still end the file on the stream.
							try {
								fin.close();
							} catch (Exception e) {
							}
							throw tt;
						}
						
						try {
							fin.close();
						} catch (Exception e) {
						}
						
						if (CentralDebugging.FILE_TRANSFER) {
							System.out.println("[PutFile] file end " + fname);
						}
						
						// Cleared once FTP_FILEEND is written, so the error path never sends a
						// second end marker for the same file.
						begun = false;
						m = new Message(FTP_FILEEND);
						mout.write(m);
					} else {
						if (CentralDebugging.FILE_TRANSFER) {
							System.out.println("[PutFile] no data transfer required for " + fname);
						}
					}
				
				if (gui != null) {
					gui.updateFTPProgress(jobID, true, dir, fname, total, max, 0);
				}
			} catch (Exception e) {
				System.out.println("Failed to transfer file " + fname);
				if (gui != null) {
					gui.updateFTPProgressError(jobID, e.getMessage());
				}
				// A file begun is always ended, so the receiver stays in step for the next file.
				if (begun) {
					mout.write(new Message(FTP_FILEEND));
				}
			}
		}
	}
	
	/**
	 * Picks the largest unit that divides the limit exactly, e.g. 10485760 gives "10" megabytes,
	 * 2048 gives "2" kilobytes and 1536 stays in bytes.
	 */
	private static String getFileSizeError(long maxAllowedFileSize) {
		
		String sizeString;
		if (maxAllowedFileSize % (1024*1024) == 0) {
			sizeString = (maxAllowedFileSize / (1024*1024)) + " " + Language.get("MEGABYTES");
		} else if (maxAllowedFileSize % 1024 == 0) {
			sizeString = (maxAllowedFileSize / 1024) + " " + Language.get("KILOBYTES");
		} else {
			sizeString = maxAllowedFileSize + " " + Language.get("BYTES");
		}
		
		return Language.get("FILE_SIZE_EXCEEDED_ERROR", new Object[] {sizeString});
		
	}
	
	/**
	 * Compares canonical paths, so ".." parts and links are resolved first; the added separator
	 * stops a root of /data/in from matching /data/inbox.
	 */
	private static boolean isWithin(File root, File f) throws IOException {
		String rootPath = root.getCanonicalPath();
		if (!rootPath.endsWith(File.separator)) {
			rootPath += File.separator;
		}
		return f.getCanonicalPath().startsWith(rootPath);
	}
	
	public static void receiveFile(int jobID, MessageReader min) throws IOException {
		receiveFile(jobID, min, null, null, null);
	}

	public static void receiveFile(int jobID, MessageReader min, InputServer pasty) throws IOException {
		receiveFile(jobID, min, null, pasty, null);
	}

	public static void receiveFile(int jobID, MessageReader min, ClientUserInterface gui) throws IOException {
		receiveFile(jobID, min, gui, null, null);
	}

	public static void receiveFile(int jobID, MessageReader min, ClientUserInterface gui, ImmediateFileTransferListener listener) throws IOException {
		receiveFile(jobID, min, gui, null, listener);
	}
	
	/**
	 * Reads one session from min. A paste or clipboard message, or a finish notification, is
	 * handled alone and returns. Otherwise the session must begin with FTP_BASEDIR, and each file
	 * is written to disk, through pasty's write calls, or to the listener.
	 */
	public static void receiveFile(int jobID, MessageReader min, ClientUserInterface gui, InputServer pasty, ImmediateFileTransferListener listener) throws IOException {
		
		Message m = min.read();
		
		boolean useMMove = false;
		
		// With no InputServer, files are always written with RandomAccessFile.
		if (pasty != null) {
			useMMove = pasty.isVistaFileTransferRequired();
		}
		
		if (CentralDebugging.FILE_TRANSFER) {
			System.out.println("[ReceiveFile] use mmove " + useMMove);
		}
		
		// the clipboard data is a set of filenames
		
		if ((m.getType() == FTP_PASTE) || (m.getType() == FTP_CLIPBOARD_FILES)) {
			// Each message field is a full path, and the list becomes the clipboard contents; any
			// failure is ignored, and no further session messages are read.
			ArrayList<File> list = new ArrayList<File>();
			for (int i = 0; i < m.length(); i++) {
				File f = new File((String)m.get(i));
				list.add(f);
				if (CentralDebugging.FILE_TRANSFER) {
					System.out.println("[ReceiveFile] clipboard file " + f.getName());
				}
			}
			
			try {
				
				ClipboardUtil.setClipboardAsFiles(list);
				
				if (m.getType() == FTP_PASTE) {
					if (CentralDebugging.FILE_TRANSFER) {
						System.out.println("[ReceiveFile] sending paste");
					}

					// Only FTP_PASTE goes on to send paste keys after the clipboard is set, which
					// needs a non-null pasty.
					pasty.sendPasteKeys();
				}
			} catch (Exception e) {
			}
			
			return;
		}
		
		// ignore transfer end-error - just reset stream
		if (m.getType() == FTP_NOTIFY_ME_WHEN_FINISHED) {
			// nothing else we can do.
			pasty.notifyJobFinished(m);
			
			return;
		}
		
		// read first message
		if (m.getType() != FTP_BASEDIR) {
			// Thrown before the recovery handler below, so this mismatch reaches the caller
			// without draining the stream.
			throw new IOException("Out of sync - expected FTP_BASEDIR(" + FTP_BASEDIR + ") but got " + m.getType());
		}
		
		// rootdir stays fixed as the boundary every file and folder must stay inside, while
		// basedir moves with INTODIR and EXITDIR.
		File basedir = new File((String)m.get(0));
		File rootdir = basedir;
		

		if (CentralDebugging.FILE_TRANSFER) {
			System.out.println("[ReceiveFile] basedir " + basedir);
		}
		
		try {
			// The loop exits once FTP_ENDSESSION has been read.
			while (m.getType() != FTP_ENDSESSION) {
				m = min.read();
				
				// kludge for callbacks	
				if ((listener != null) && ((m.getType() != FTP_FILENAME) && (m.getType() != FTP_EXCEEDS_FILE_LIMIT))) {
					// With a listener, folder moves and stray messages are skipped, so every
					// file's data reaches the listener regardless of folder.
					continue;
				}
				
				if (m.getType() == FTP_EXCEEDS_FILE_LIMIT) {
					System.out.println("[FTPUtil] File transfer exceeded file limit.");
					// Only the limit is carried, so the error names the size but not the file.
					long max = m.getNextLong();
					
					if (gui != null) {
						gui.updateFTPProgressError(jobID, getFileSizeError(max));
					}
					
				} else
					
				if (m.getType() == FTP_FILENAME) {
					String name = m.getNextString();
					String dir = m.getNextString();
					long max = m.getNextLong();
					int total = 0;
					
					if (CentralDebugging.FILE_TRANSFER) {
						System.out.println("[ReceiveFile] file name " + name);
					}

					if (CentralDebugging.FILE_TRANSFER) {
						System.out.println("[ReceiveFile] file dir " + dir);
					}

					long start = 0;
					
					// Resume offset, modified time and the too-big flag are optional trailing
					// fields, so shorter messages fall back to start 0, no time and not too big.
					if (m.length() > 3) {
						start = m.getNextLong();
					}
					
					long lastmod = -1;
					
					if (m.length() > 4) {
						lastmod = m.getNextLong();
					}
					
					boolean doesTransferExceedFileSizeLimit = false;
					
					if (m.length() > 5) {
						doesTransferExceedFileSizeLimit = m.getNextBoolean();
					}
					
					if (doesTransferExceedFileSizeLimit) {
						System.out.println("-------------- TOO BIG!");
						// Skipping here leaves this file's data and FTP_FILEEND to the outer loop,
						// where they match no branch and are dropped.
						continue;
					}
					
					if (CentralDebugging.FILE_TRANSFER) {
						System.out.println("[ReceiveFile] start point " + start);
					}
					
					String path = null;
					RandomAccessFile fout = null;
					long fp = 0;
					String filename = null;
					
					if (listener != null) {
						listener.setFileLength(max);
					} else {
						path = basedir.getCanonicalPath();
						if (!path.endsWith(File.separator)) {
							path += File.separator;
						}
						// The name is appended under the current folder's canonical path, so any
						// folder parts inside it are resolved by the isWithin check that follows.
						filename = path + name;
						
						if (!isWithin(rootdir, new File(filename))) {
							System.out.println("[ReceiveFile] skipping file outside base folder " + name);
							// A file that would land outside rootdir is skipped, and its data is
							// consumed and dropped by the outer loop.
							continue;
						}
						
						try {
							if (useMMove) {
								if (CentralDebugging.FILE_TRANSFER) {
									System.out.println("[ReceiveFile] vista set file length " + start);
								}

								// This path keeps its own write offset fp, starting at the resume
								// point, because writes go through pasty by path rather than
								// through an open file.
								pasty.vistaSetFileLength(filename, start);
								fp = start;
							} else {
								if (start > 0) {
									if (new File(path + name).length() != start) {
										System.out.println("Appending to file (before end)");
									}
									
									fout = new RandomAccessFile(path + name, "rw");
									fout.seek(start);
								} else {
									// set length to startpoint - since we didnt use the startpoint to seek
									fout = new RandomAccessFile(path + name, "rw");
								}
								
								// Truncates any bytes past the resume offset, so a longer stale
								// copy cannot leave old data after the new end.
								fout.setLength(start);
								
								if (CentralDebugging.FILE_TRANSFER) {
									System.out.println("[ReceiveFile] nonvista set file length " + start);
								}
							}
						} catch (Exception e) {
							System.out.println("Failed to open file for writing " + e);
							// With fout null, the data below is still read and dropped, so the
							// stream stays in step with the sender.
							fout = null;
						}
					}
					
					try {
						
						// Reads data chunks and size reports until the first other message, which
						// must be FTP_FILEEND.
						m = min.read();
					
						while ((m.getType() == FTP_FILEDAT) || (m.getType() == FTP_FILEDAT_GZ) || (m.getType() == FTP_REPORT_SIZE)) {
							
							if (m.getType() == FTP_REPORT_SIZE) {
								long size = m.getNextLong();
								
								System.out.println("[FTPUtil] Remote size reported total size of " + size);
								
								// The size is reported to the progress interface only when the
								// file is actually being written.
								if ((gui != null) && ((useMMove) || (fout != null))) {
									gui.updateFTPProgress(jobID, size);
								}
							} else {
								
								byte dat[] = (byte[])m.get(0);
								
								// decompress data if needed
								
								if (m.getType() == FTP_FILEDAT_GZ) {
									if (CentralDebugging.FILE_TRANSFER) {
										System.out.println("[ReceiveFile] compressed file data " + dat.length);
									}
									// Gzip chunks are expanded before writing, so the sender can
									// mix compressed and plain chunks freely within one file.
									dat = GZIPer.s_decompress(dat);
								}
								
								if (CentralDebugging.FILE_TRANSFER) {
									System.out.println("[ReceiveFile] file data " + dat.length);
								}
								
								try {
									if (listener != null) {
										listener.fileDataReceived(dat);
									} else {
										if (useMMove) {
											if (CentralDebugging.FILE_TRANSFER) {
												System.out.println("[ReceiveFile] vista write file data " + dat.length + "@" + fp);
											}
											pasty.vistaWriteFilePath(filename, fp, dat);
											// The offset advances by decompressed length, matching
											// the bytes the sender read.
											fp += dat.length;
										} else {
											if (fout != null) {
												fout.write(dat);
											}
											if (CentralDebugging.FILE_TRANSFER) {
												System.out.println("[ReceiveFile] nonvista write file data " + dat.length);
											}
										}
									}
									
									if (gui != null) {
										gui.updateFTPProgress(jobID, false, dir, name, total, max, dat.length);
									}
									
									total += dat.length;
									
								} catch (Exception e) {
									System.out.println("Problem writing to file " + e);
									// After a write failure, later chunks are read but no longer
									// written.
									fout = null;
								}
							}
							
							m = min.read();
						}
						
						if (gui != null) {
							if (useMMove || (fout != null))
								gui.updateFTPProgress(jobID, false, dir, name, total, max, 0);
						}
						
						if (m.getType() != FTP_FILEEND) {
							// Any other message means this file's data ended out of step, and the
							// session is abandoned through the recovery handler.
							throw new IOException("Out of sync - expected FTP_FILEEND(" + FTP_FILEEND + ") but got " + m.getType());
						}
						
						if (CentralDebugging.FILE_TRANSFER) {
							System.out.println("[ReceiveFile] file end " + name);
						}
					} catch (IOException e) {
						try {
							// Both handles are closed before rethrowing; failures here are
							// ignored, since neither handle may have been opened.
							pasty.vistaCloseFile(filename);
						} catch (Exception e2) {
						}
						try {
							fout.close();
						} catch (Exception e2) {
						}
						throw e;
					}
					
					// The listener is told the file is complete only after FTP_FILEEND has been
					// read.
					if (listener != null) {
						listener.finished();
					} else {
						if (useMMove) {
							pasty.vistaCloseFile(filename);
						} else if (fout != null) {
							fout.close();
						}
					}
					
					// need to set last modified
					
					if ((listener == null) && (lastmod != -1)) {
						// Applied after the file is closed, so the last write does not change the
						// modified time again.
						if (useMMove) {
							pasty.vistaSetLastMod(filename, lastmod);
						} else {
							new File(filename).setLastModified(lastmod);
						}
					}
				} else if (m.getType() == FTP_INTODIR) {
					String name = (String)m.get(0);
				
					if (CentralDebugging.FILE_TRANSFER) {
						System.out.println("[ReceiveFile] into folder " + name);
					}
					
					// Each INTODIR descends one level from the current folder, and EXITDIR undoes
					// it.
					String path = basedir.getCanonicalPath();
					if (!path.endsWith(File.separator)) {
						path += File.separator;
					}
					basedir = new File(path + name);
					
					if (!isWithin(rootdir, basedir)) {
						// A folder escaping rootdir aborts the rest of the session through the
						// recovery handler rather than skipping just that folder.
						throw new IOException("Folder outside base folder " + name);
					}
					
					// A folder that cannot be created is fatal only for plain file writes; when
					// pasty writes the files, the failure is ignored.
					if (!basedir.exists() && !basedir.mkdirs()) {
						if (!useMMove) {
							throw new IOException("Could not make directory " + basedir);
						}
					}
					
				} else if (m.getType() == FTP_EXITDIR) {
					// Moves up one level, mirroring the sender's EXITDIR after a folder's
					// contents.
					basedir = basedir.getParentFile();
					if (CentralDebugging.FILE_TRANSFER) {
						System.out.println("[ReceiveFile] exit folder");
					}
				} else if (m.getType() != FTP_ENDSESSION) {
				}
			}
						
			if (CentralDebugging.FILE_TRANSFER) {
				System.out.println("[ReceiveFile] end session");
			}
		} catch (Throwable e) {
			// Any failure mid-session is logged, then messages are read and dropped up to
			// FTP_ENDSESSION so the next session starts in step; only a read error here reaches
			// the caller.
			e.printStackTrace();
			System.out.println("Error in FTP session - reading until end of session");
			while (m.getType() != FTP_ENDSESSION) {
				m = min.read();
			}
		}
	}

	
	
}

/*
 * Copies file data either between two GenericFS instances or from a java.io.File into a GenericFS,
 * one chunk at a time. The GenericFS copy can start at offsets on both sides, reports each chunk
 * to an FSListener and stops when the listener says it is cancelled. Both copies close the target
 * file before writing and close their files again in finally.
 */
package com.syrorio.shelp.mdupload.fs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FSUtils {
	
	public static interface FSListener {
		public void transferProgress(double percentageDone, long lastTransfer, long totalTransfer);
		public boolean cancelled();
	}

	// *** UPLOAD ***
	public static long upload(GenericFS sourceFS, GFile source, long sourceStart, GenericFS targetFS, GFile target, long targetStart, FSListener listener) throws IOException {
		// The length defaults to the rest of the source after sourceStart: a 1000-byte file read
		// from 200 copies 800 bytes.
		return upload(sourceFS,source, sourceStart, sourceFS.getFileSize(source) - sourceStart, targetFS, target, targetStart, listener);
	}

	/** returns the end position written in the target, or -1 if cancelled*/
	public static long upload(GenericFS sourceFS, GFile source, long sourceOffset, long sourceLength, GenericFS targetFS, GFile target, long targetOffset, FSListener listener) throws IOException {
		try {
			long locLastModified = sourceFS.getLastModifiedTime(source);
			targetFS.closeFile(target);
			long tot = 0;
			System.out.println("[FSUtils] ("+source.name+") Uploading "+sourceLength+" bytes");
			while (tot<sourceLength) {
				byte[] readFileChunk = sourceFS.readFileChunk(source, sourceOffset+tot, FSConstants.FILE_DOWNLOAD_CHUNK);
				// An empty chunk ends the copy early, so a source shorter than sourceLength cannot
				// loop forever.
				if (readFileChunk.length==0){break;}
				targetFS.writeFileChunk(target, targetOffset+tot, readFileChunk, 0, readFileChunk.length, locLastModified);
				tot+=readFileChunk.length;
				System.out.println("[FSUtils] ("+source.name+") Processed "+tot+"/"+sourceLength);
				if (listener!=null) {
					// Fraction from 0 to 1: 300 of 1200 bytes gives 0.25. A zero sourceLength
					// never enters the loop.
					double progress = ((double)tot / (double)sourceLength);
					listener.transferProgress(progress,readFileChunk.length, tot);
					if (listener.cancelled()){
						System.out.println("[FSUtils] ("+source.name+") Upload cancelled");
						return -1;
					}
				}
			}
			// The target is cut to the copied end only when it is larger than the whole source;
			// the end position is returned even if an empty chunk stopped the copy early.
			if (targetFS.getFileSize(target) > sourceFS.getFileSize(source)){targetFS.setLength(target, targetOffset+sourceLength);}
			return targetOffset+sourceLength;
		}finally {
			// Close errors are swallowed so they cannot replace an exception thrown by the copy.
			try {sourceFS.closeFile(source);}catch(Throwable e) {}
			try {targetFS.closeFile(target);}catch(Throwable e) {}
		}
	}

	public static void upload(GenericFS remoteFS, File local, GFile remote) throws IOException {
		try(InputStream in = new BufferedInputStream(new FileInputStream(local))){
			long locLastModified = local.lastModified();
			byte[] dat = new byte[FSConstants.FILE_DOWNLOAD_CHUNK];
			int n = 0;
			long tot = 0;
			remoteFS.closeFile(remote);
			// The loop ends when read returns -1; a read of zero bytes writes nothing.
			while (n != -1) {
				n = in.read(dat);
				if (n > 0) {
					remoteFS.writeFileChunk(remote, tot, dat, 0, n, locLastModified);
					tot += n;
				}
			}
			// Cuts the remote file to exactly the bytes read, dropping any tail left from a longer
			// earlier file.
			remoteFS.setLength(remote, tot);
			remoteFS.closeFile(remote);
		}finally {
			try {remoteFS.closeFile(remote);}catch(Throwable e) {}
		}
	}
}

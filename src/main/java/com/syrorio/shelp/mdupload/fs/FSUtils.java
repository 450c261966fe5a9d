/*
 * Copies file contents in chunks of FSConstants.FILE_DOWNLOAD_CHUNK bytes into a GenericFS target,
 * either from a GFile on another GenericFS or from a local java.io.File. The shorter GFile
 * overloads pass a null listener and the whole source size, then delegate to the seven-argument
 * form. Each copy closes the target, writes chunks at rising offsets stamped with the source's
 * modification time, then calls setLength with the total.
 */
package com.syrorio.shelp.mdupload.fs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FSUtils {
	/**
	 * transferProgress receives the fraction done, the byte count of the chunk just written and
	 * the running total; cancelled is checked after each chunk.
	 */
	public interface FSListener {
		public void transferProgress(double fraction, long last_size, long total_size);
		public boolean cancelled();
	}

	public static void upload(GenericFS sourceFS, GFile source, GenericFS targetFS, GFile target) throws IOException {
		upload(sourceFS, source, targetFS, target, null);
	}
	
	public static void upload(GenericFS sourceFS, GFile source, GenericFS targetFS, GFile target, FSListener listener) throws IOException {
		upload(sourceFS, source, 0, sourceFS.getFileSize(source), targetFS, target, listener);
	}
	
	public static void upload(GenericFS sourceFS, GFile source, long sourceOffset, long sourceLength, GenericFS targetFS, GFile target, FSListener listener) throws IOException {
		try {
			long locLastModified = sourceFS.getLastModifiedTime(source);
			
			targetFS.closeFile(target);
			
			long tot = 0;
			
			System.out.println("[FSUtils] Uploading "+sourceLength+" bytes");
			
			// Source reads start at sourceOffset but target writes start at 0, so with
			// sourceOffset 100 the first chunk is read from 100 and written at 0.
			while (tot < sourceLength) {
				byte[] readFileChunk = sourceFS.readFileChunk(source, sourceOffset+tot, FSConstants.FILE_DOWNLOAD_CHUNK);
				// An empty chunk ends the loop, so a source shorter than sourceLength cannot make
				// it spin forever.
				if (readFileChunk.length == 0) break;

				
				targetFS.writeFileChunk(target, tot, readFileChunk, 0, readFileChunk.length, locLastModified);
				tot += readFileChunk.length;
				System.out.println("[FSUtils] Processed "+tot+"/"+sourceLength);
				
				if (listener != null) {
					// A sourceLength of zero skips the loop, so this division never sees a zero
					// divisor.
					double progress = (double)tot/(double)sourceLength;
					listener.transferProgress(progress, readFileChunk.length, tot);
					if (listener.cancelled()) {
						System.out.println("[FSUtils] Upload cancelled");
						// Returning here skips setLength, while the finally block still closes
						// both files.
						return;
					}
				}
				
			}
			targetFS.setLength(target, sourceLength);
			
		} finally {
			// Close failures are swallowed so they cannot replace an exception thrown by the copy.
			try {
				sourceFS.closeFile(source);
			} catch (Throwable x) {}
			try {
				targetFS.closeFile(target);
			} catch (Throwable x) {}
		}
	}
	
	/**
	 * Reads the local file until end of stream instead of a known size, so the length set
	 * afterwards is the byte count actually read.
	 */
	public static void upload(GenericFS remoteFS, File local, GFile remote) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(local));
		try {
			long locLastModified = local.lastModified();
			byte[] dat = new byte[FSConstants.FILE_DOWNLOAD_CHUNK];
			int n = 0;
			long tot = 0;
			remoteFS.closeFile(remote);
			
			while (n != -1) {
				n = in.read(dat);
				if (n > 0) {
					remoteFS.writeFileChunk(remote, tot, dat, 0, n, locLastModified);
					tot += n;
				}
			}
			remoteFS.setLength(remote, tot);
			remoteFS.closeFile(remote);

		} finally {
			try {
				remoteFS.closeFile(remote);
			} catch (Throwable x) {}
			try {
				in.close();
			} catch (Throwable x) {}
		}
	}
	
}

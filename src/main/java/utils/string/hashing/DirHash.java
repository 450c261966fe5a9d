/*
 * Computes a SHA-256 fingerprint of a file or directory tree from entry names, contents and,
 * optionally, modification times. Children are walked in sorted order, so the result does not
 * depend on listing order. hashLong shortens the digest to its first eight bytes.
 */
package utils.string.hashing;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import utils.progtools.buffers.BufferUtils;

public class DirHash {
	
	public static long hashLong(File f, boolean includeLastmod) throws IOException {
		// SHA-256 yields 32 bytes, and getLong reads bytes 0 to 7 big-endian from the start of the
		// flipped buffer.
		ByteBuffer buffer = ByteBuffer.allocate(32);

		buffer.put(hash(f, includeLastmod));
		BufferUtils.flip(buffer);
		return buffer.getLong();
	}
	
	public static byte[] hash(File f, boolean includeLastmod) throws IOException {
		try {
			MessageDigest dig = MessageDigest.getInstance("SHA-256");
			// For a directory the top-level name is left out, so renaming the root does not change
			// the hash; a null listing hashes as empty.
			if (f.isDirectory()) {
				File[] files = f.listFiles();
				if (files!=null) {
					Arrays.sort(files);
					for (File ff : files) {
						hash(dig, ff, includeLastmod, true);
					}
				}
			} else {				
				hash(dig, f, includeLastmod, true);
			}
			return dig.digest();
		} catch (NoSuchAlgorithmException x) {
			throw new IOException("Failed to load hash function", x);
		}
	}
	
	/**
	 * Feeds the name first, then either each sorted child recursively or, for a file, the 8-byte
	 * big-endian modification time followed by the content.
	 */
	private static void hash(MessageDigest dig, File f, boolean includeLastmod, boolean includeData) throws IOException {
		dig.update(f.getName().getBytes(StandardCharsets.UTF_8));
		if (f.isDirectory()) {

			File[] files = f.listFiles();
			if (files!=null) {
				Arrays.sort(files);
				for (File ff : files) {
					hash(dig, ff, includeLastmod, includeData);
				}
			}
		} else {			
			if (includeLastmod) {
				long lastmod = f.lastModified();
				ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
				buffer.putLong(lastmod);

				dig.update(buffer.array());
			}			
			if (includeData) {
				// A symlinked file still adds its name and time but no content. Symlinked
				// directories are followed, because isDirectory resolves the link.
				if (isSymlink(f)) {
					System.out.println("Skipping symlink: "+f);
				} else {
					try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
						byte[] buf = new byte[1024*1000];
						int n = 0;
						while(n!=-1) {
							n = in.read(buf);
							if (n>0)
								dig.update(buf, 0, n);
						}
					} catch (Exception x) {
						// Bytes read before the failure stay in the digest, and hashing goes on.
						System.out.println("Warning: unable to include data from "+f+" in hash: "+x);
					}
				}
			}
		}
	}
	/**
	 * Detects a symbolic link by comparing the canonical path with the absolute path.
	 */
    public static boolean isSymlink(File file) throws IOException {
        if (file == null)
            throw new NullPointerException("File must not be null");
        File canon;
        // Only the parent is canonicalized, so only the last element can differ. For example, for
        // /a/b with /a linking to /x, canon is /x/b, and the result is true only when b itself
        // resolves elsewhere.
        if (file.getParent() == null) {
            canon = file;
        } else {
            File canonDir = file.getParentFile().getCanonicalFile();
            canon = new File(canonDir, file.getName());
        }
        return !canon.getCanonicalFile().equals(canon.getAbsoluteFile());
    }

}

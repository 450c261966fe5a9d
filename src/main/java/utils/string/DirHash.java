/*
 * Computes SHA-256 digests over files and directory trees, optionally covering last-modified times
 * and file contents. Each public entry point creates one digest and passes it to the private
 * recursive hash, which feeds in each entry's name and recurses into sorted directory listings.
 * For regular files it then adds the modification time and streams the bytes. The long variants
 * shrink the 32-byte digest to its first 8 bytes.
 */
package utils.string;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class DirHash
{
	public static void main(String args[]) throws Exception
	{
		long start=System.currentTimeMillis();
		
		System.out.println(hashLong(new File("/tmp/test"),false));
		
		System.out.println(System.currentTimeMillis()-start);
	}
	
	public static long hashNoDataLong(File[] fileList, boolean includeLastmod) throws IOException
	{
		// The buffer holds the whole 32-byte digest; after flip, getLong reads its first 8 bytes
		// in big-endian order, the ByteBuffer default.
		ByteBuffer buffer = ByteBuffer.allocate(32);
		buffer.put(hashNoData(fileList,includeLastmod));
		buffer.flip();
		return buffer.getLong();
	}
	
	public static long hashLong(File[] fileList, boolean includeLastmod) throws IOException
	{
		ByteBuffer buffer = ByteBuffer.allocate(32);
		buffer.put(hash(fileList,includeLastmod));
		buffer.flip();
		return buffer.getLong();
	}
	
	public static long hashLong(File f, boolean includeLastmod) throws IOException
	{
		ByteBuffer buffer = ByteBuffer.allocate(32);
		buffer.put(hash(f,includeLastmod));
		buffer.flip();
		return buffer.getLong();
	}
		
	/**
	 * Entries are fed in array order, so the same files given in a different order produce a
	 * different digest.
	 */
	public static byte[] hash(File[] files, boolean includeLastmod) throws IOException
	{
		try
		{
			MessageDigest dig = MessageDigest.getInstance("SHA-256");
			for (File f : files)
				hash(dig,f,includeLastmod,true);
			byte[] dat = dig.digest();
			return dat;
		}
		catch (NoSuchAlgorithmException x)
		{
			IOException xx=new IOException("Failed to load hash function");
			xx.initCause(x);
			throw xx;
		}
	}
	
	/**
	 * Contents are never read, so only names and, if requested, modification times count.
	 */
	public static byte[] hashNoData(File[] files, boolean includeLastmod) throws IOException
	{
		try
		{
			MessageDigest dig = MessageDigest.getInstance("SHA-256");
			for (File f : files)
				hash(dig,f,includeLastmod,false);
			byte[] dat = dig.digest();
			return dat;
		}
		catch (NoSuchAlgorithmException x)
		{
			IOException xx=new IOException("Failed to load hash function");
			xx.initCause(x);
			throw xx;
		}
	}
	
	/**
	 * For a directory only its children are fed in, so the top directory's own name does not
	 * affect the result.
	 */
	public static byte[] hash(File f, boolean includeLastmod) throws IOException
	{
		try
		{
			MessageDigest dig = MessageDigest.getInstance("SHA-256");
			
			if (f.isDirectory())
			{
				File[] files=f.listFiles();
				// Sorting by pathname makes the listing order, and so the digest, repeatable.
				Arrays.sort(files);
				
				for (File ff : files)
					hash(dig,ff,includeLastmod,true);
			}
			else
				hash(dig,f,includeLastmod,true);
			
			byte[] dat = dig.digest();
			return dat;
		}
		catch (NoSuchAlgorithmException x)
		{
			IOException xx=new IOException("Failed to load hash function");
			xx.initCause(x);
			throw xx;
		}
	}
	
	private static void hash(MessageDigest dig, File f, boolean includeLastmod, boolean includeData) throws IOException
	{
		// The name goes in first, so renaming any file or directory in the tree changes the
		// digest.
		dig.update(f.getName().getBytes("UTF8"));
		
		if (f.isDirectory())
		{
			File[] files=f.listFiles();
			Arrays.sort(files);
			
			for (File ff : files)
				hash(dig,ff,includeLastmod,includeData);
		}
		else
		{
			if (includeLastmod)
			{
				long lastmod=f.lastModified();
				// The timestamp is added as 8 big-endian bytes.
				ByteBuffer buffer = ByteBuffer.allocate(8);
				buffer.putLong(lastmod);
				dig.update(buffer.array());
			}
			
			if (includeData)
			{
				// For a symlink the name and timestamp are already in the digest; only its
				// contents are left out.
				if (isSymlink(f))
				{
					System.out.println("Skipping symlink: "+f);
				}
				else
				{
					try
					{
						InputStream in = new BufferedInputStream(new FileInputStream(f));
						try
						{
							// read returns -1 at end of stream, which ends the loop; only counts
							// above zero update the digest.
							byte[] buf = new byte[1024000];
							int n = 0;
							while (n != -1)
							{
								n = in.read(buf);
								if (n > 0)
									dig.update(buf,0,n);
							}
						}
						finally
						{
							in.close();
						}
					} catch (Exception x) { System.out.println("Warning: unable to include data from "+f+" in hash: "+x); }
				}
			}		
		}
	}
	
	/**
	 * Canonicalises only the parent directory, then compares the entry's canonical and absolute
	 * forms; they differ when the last path component is a link.
	 */
	public static boolean isSymlink(File file) throws IOException {
  if (file == null)
    throw new NullPointerException("File must not be null");
 
  File canon;
  if (file.getParent() == null) {
    canon = file;
  } else {
    File canonDir = file.getParentFile().getCanonicalFile();
    canon = new File(canonDir, file.getName());
  }
  return ! canon.getCanonicalFile().equals(canon.getAbsoluteFile());
}
}

package utils.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** 
 * Used to calculate and return a MD5 checksum
 */
public class FileMD5
{	/** 
	 * Returns the MD5 sum for the file 
	 * @param file The file to inspect
	 * @return The MD5 checksum for the file
	 * @throws IOException If file not found, could not be read, or MD5 algorithm
	 * not found
	*/
	public static byte[] getMD5Sum(File file) throws IOException
	{	FileInputStream fin = new FileInputStream(file);
		// The file stream is closed here even if hashing throws. The stream overload never closes
		// what it reads.
		try
		{	return getMD5Sum(fin);
		}
		finally
		{	fin.close();
		}
	}
	
	/** 
	 * Returns the MD5 sum for the input stream.  The MD5 sum is calculated by
	 * reading in all bytes from the stream.  The stream is not closed.
	 * @param in The stream to inspect
	 * @return The MD5 checksum for the stream
	 * @throws IOException If stream could not be read, or MD5 algorithm
	 * not found
	*/
	public static byte[] getMD5Sum(InputStream in) throws IOException
	{	try
		{	MessageDigest md = MessageDigest.getInstance("MD5");
			
			int n = 0;
			// The buffer size affects only read chunking, never the 16-byte digest.
			byte[] buf = new byte[30000];
			// Only -1 ends the loop. A read of zero bytes just loops again.
			while(n!=-1)
			{	n = in.read(buf);
				if (n>0) md.update(buf,0,n);
			}
			
			return md.digest();
		}
		catch(IOException e) {throw e;}
		catch(NoSuchAlgorithmException e) 
		{	IOException io = new IOException("Failed to load MD5 algorithm");
			// The algorithm failure is wrapped so callers handle only IOException, with the
			// original kept as its cause.
			io.initCause(e);
			throw io;
		}				
	}
	
	/** 
	 * Returns the MD5 sum for the byte array 
	 * @param dat The array to inspect
	 * @return The MD5 checksum for the byte array
	 * @throws IOException If MD5 algorithm not found
	*/
	public static byte[] getMD5Sum(byte[] dat) throws IOException
	{	try
		{	MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(dat);	
			return md.digest();
		}
		catch(NoSuchAlgorithmException e) 
		{	IOException io = new IOException("Failed to load MD5 algorithm");
			io.initCause(e);
			throw io;
		}				
	}
}

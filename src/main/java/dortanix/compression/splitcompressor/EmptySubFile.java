/*
 * A SubFile whose content is 1 MiB of zero bytes, returned from one shared static array instead of
 * being read from disk.
 */
package dortanix.compression.splitcompressor;

import java.io.IOException;

public class EmptySubFile extends SubFile {
	private static byte[] EMPTY=new byte[1024*1024];


	public byte[] readFile() throws IOException
	{
		return EMPTY;
	}
	public long getFileLength()
	{
	    return EMPTY.length;
	}
}

/*
 * Exposes a file opened read-only through RandomAccessFile as an InputStream, so stream consumers
 * can read it while seek moves the read position to any byte offset; each read and close goes
 * straight to the file.
 */
package utils.progtools.streams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RandomAccessFileInputStream extends InputStream {
	private final RandomAccessFile raFile;
	
	public RandomAccessFileInputStream(File file) throws FileNotFoundException {
		raFile = new RandomAccessFile(file, "r");
	}
	
	/**
	 * Later reads continue from pos; reading at or past the end returns -1.
	 */
	public void seek(long pos) throws IOException {
		raFile.seek(pos);
	}
	
	@SuppressWarnings("resource") @Override
	public int read() throws IOException {
		return raFile.read();
	}
	
	@SuppressWarnings("resource") @Override
	public int read(byte[] b, int off, int len) throws IOException {
		return raFile.read(b, off, len);
	}
	
	@SuppressWarnings("resource") @Override
	public int read(byte[] b) throws IOException {
		return raFile.read(b);
	}
	
	@SuppressWarnings("resource") @Override
	public void close() throws IOException {
		raFile.close();
	}
}

package utils.dataservice.gziplist.stream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import utils.dataservice.gziplist.DataServiceRAFilePool;

/**
 * Writes a file of the DataService pool at wherever its pointer was last seeked to. The pool
 * keeps the file open; close leaves it to the pool.
 */
public class RandomAccessOutputStream extends OutputStream {

	private final File file;

	public RandomAccessOutputStream(File file) {
		this.file = file;
	}

	@Override
	public void write(int b) throws IOException {
		DataServiceRAFilePool.getInstance().write(file, b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		DataServiceRAFilePool.getInstance().write(file, b, off, len);
	}

}

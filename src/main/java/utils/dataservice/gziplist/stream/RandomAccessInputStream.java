package utils.dataservice.gziplist.stream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import utils.dataservice.gziplist.DataServiceRAFilePool;

/**
 * Reads a file of the DataService pool from wherever its pointer was last seeked to. The pool
 * keeps the file open; close leaves it to the pool.
 */
public class RandomAccessInputStream extends InputStream {

	private final File file;

	public RandomAccessInputStream(File file) {
		this.file = file;
	}

	@Override
	public int read() throws IOException {
		return DataServiceRAFilePool.getInstance().read(file);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return DataServiceRAFilePool.getInstance().read(file, b, off, len);
	}

}

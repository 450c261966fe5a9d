package utils.progtools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Cleaner;

/**
 * Opens files for reading. A stream that is dropped without being closed has its file closed
 * once it is garbage collected, so file handles do not leak.
 */
public class FileCleanup {
	private static final Cleaner CLEANER = Cleaner.create();

	public InputStream get(File file) throws FileNotFoundException {
		final FileInputStream fin = new FileInputStream(file);
		InputStream in = new FilterInputStream(fin) {
		};
		CLEANER.register(in, () -> {
			try {
				fin.close();
			} catch (IOException x) {
			}
		});
		return in;
	}
}

package utils.lucene;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Places a Lucene index in a folder: the index lives in "index" inside it. A first full index is
 * built in "index.tmp" and renamed into place when complete, so a build cut short leaves no index
 * and is made again.
 */
public class LuceneIndexer {

	private final File indexFolder;
	private final File tempFolder;

	public LuceneIndexer(File folder) {
		this.indexFolder = new File(folder, "index");
		this.tempFolder = new File(folder, "index.tmp");
	}

	/**
	 * True while there is no complete index.
	 */
	public boolean isInitialIndexRequired() throws IOException {
		if (!indexFolder.isDirectory())
			return true;
		try (Directory dir = FSDirectory.open(indexFolder.toPath())) {
			return !DirectoryReader.indexExists(dir);
		}
	}

	/**
	 * An empty temporary folder, opened as a Directory to build the first index in.
	 */
	public Directory initTempDirectory() throws IOException {
		deleteFolder(tempFolder);
		Files.createDirectories(tempFolder.toPath());
		return FSDirectory.open(tempFolder.toPath());
	}

	/**
	 * Moves the built index into place. The Directory on the temporary folder must be closed.
	 */
	public void renameTempDirectory() throws IOException {
		deleteFolder(indexFolder);
		Files.move(tempFolder.toPath(), indexFolder.toPath(), StandardCopyOption.ATOMIC_MOVE);
	}

	public Directory initDirectory() throws IOException {
		Files.createDirectories(indexFolder.toPath());
		return FSDirectory.open(indexFolder.toPath());
	}

	/**
	 * Deletes the index and any temporary one, so that the next start builds it again.
	 */
	public void deleteAllIndexes() {
		deleteFolder(indexFolder);
		deleteFolder(tempFolder);
	}

	private static void deleteFolder(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteFolder(c);
		f.delete();
	}

}

/*
 * Receives SplitChunkList's file notices: new split file, data written, file closed.
 */
package utils.dataservice.gziplist;

import java.io.File;

public interface SplitChunkListListener {
	public void newChunkListFile(File sourceFile);
	public void chunkListFileWrittenTo(File sourceFile);
	public void chunkListFileClosed(File sourceFile);

}

package utils.files;

import java.io.File;

/**
 * Informs listeners when an updated file is found 
 *
 */
public interface FileMirrorListener
{	/**
	 * Notifies listener when a new file (representing the updated or newly
	 * arrived file) is found
	 * @param newFile The new file
	 * @param userName The user that triggered this change
	 */
	public void fileReceived(File newFile, String userName);
}

/*
 * Callback for a file pane: it gets failed transfers with their path and reason, and directory
 * changes.
 */
package com.syrorio.shelp.mdupload.fs;

public interface FSPaneListener {
	public boolean transferFailed ( String filePath, String reason );
	public void changedDirectory ( GFile dir );
}

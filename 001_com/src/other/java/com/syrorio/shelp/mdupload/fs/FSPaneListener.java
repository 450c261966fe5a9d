/*
 * Callbacks for failed transfers, directory changes and file systems needing a reset.
 */
package com.syrorio.shelp.mdupload.fs;

public interface FSPaneListener {
	public boolean transferFailed(String msgHeader, String msgInfo);
	public void changedDirectory(GFile file);
	public void fsBrokenResetRequired();
}

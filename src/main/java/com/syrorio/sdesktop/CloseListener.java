package com.syrorio.sdesktop;

/**
 * Told by the session window when the technician asks to close it, and when it has closed.
 */
public interface CloseListener {

	/**
	 * Returns true when the window may close now; sessionActive says whether the link is up.
	 */
	public boolean closeRequested(boolean sessionActive);

	public void doClose();
}

/*
 * Declares the callbacks a client UI gets for file-transfer progress and errors, keyed by transfer
 * ID, and it also inherits the keyboard hook callback.
 */
package com.syrorio.sdesktop.interfaces;

import com.syrorio.utils.nativeutils.windows.NativeWinKeyboardControl;

public interface ClientUserInterface extends NativeWinKeyboardControl.KeybookHookCallback
{
	void updateFTPProgress(int fileTransID, boolean isUp, String fileName, String directory, long totalBytes, long sent, long startTime );
	void updateFTPProgressError(int fileTransID, String errorDetails );
	void updateFTPProgress(int fileTransID, long bytes);
}

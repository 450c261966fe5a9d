/*
 * Holds static helpers that open a directory, reveal a file, or open a URL, choosing a command or
 * browser class by what utils.ostools.OS reports. Errors are printed rather than thrown, so
 * callers never see a failure.
 */
package utils.swing.browser;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;

import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;

public class Browser {
	
	public static void openFileExplorer(File dir) {
		// Without Desktop support the call does nothing.
		if (Desktop.isDesktopSupported()) {
			try {
				Desktop.getDesktop().open(dir);
			}catch(IOException x) {
				x.printStackTrace();
			}
		}
	}
	
	public static void openFileExplorerAndSelectFile(File file) {
		try {
			if(OS.isMacOS()) {
				// The "open -R" flag on macOS and "/select," on Windows reveal the file in its
				// folder; other systems only open the parent directory, without selecting the
				// file.
				RunCommandGetOutput.runCommand(
						new String[] {
								"open", "-R", file.getAbsolutePath() 
						}, null, false ,false);
			} else if(OS.isWindows()){
				RunCommandGetOutput.runCommand(
						new String[] {
								"explorer.exe", "/select,\"" + file.getAbsolutePath() + "\"" 
						}, null, false ,false);
			} else {
				openFileExplorer(file.getParentFile());
			}
		} catch(Exception x) {
			x.printStackTrace();
		}
	}
	
	public static void openURL(URL url) {
		
		try {
			// The checks are independent ifs. The reflective Desktop fallback runs only when one
			// of these per-OS calls throws, and an OS matching none of them opens nothing.
			if (OS.isWindows()) WinBrowser.openURL(url);
			if (OS.isMacOS())   MacBrowser.openURL(url);
			if (OS.isLinux())   LinuxBrowser.openURL(url);
		} catch (Throwable t) {
			t.printStackTrace();
			try {

				// Desktop is reached by reflection, and a missing class, an unsupported desktop or
				// a URL that fails toURI all end in the catch below.
				Class desktopClass = Class.forName("java.awt.Desktop");
				Method isDesktopSupported = desktopClass.getMethod("isDesktopSupported");
				Method getDesktop = desktopClass.getMethod("getDesktop");
				Method browse = desktopClass.getMethod("browse", URI.class);

				boolean isSupported = (Boolean) isDesktopSupported.invoke(null);
				if (isSupported) {
					Object desktop = getDesktop.invoke(null);
					browse.invoke(desktop, url.toURI());
				}

			} catch (Throwable tt) {
				tt.printStackTrace();
			}
		}
	}

	/**
	 * Opens a fixed public URL to try the routine by hand.
	 */
	public static void main(String[] args) throws Exception {
		URL url = new URL("http://www.google.co.uk");
		openURL(url);
	}
}

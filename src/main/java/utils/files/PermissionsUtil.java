/*
 * Changes file permissions by running the platform's command-line tools: chmod on macOS and Linux,
 * icacls on Windows Vista and later, and cacls on older Windows. Each method starts the process,
 * passes it to ProcessPrinter along with output streams, and waits for it to end before returning.
 * Most methods print and swallow any Throwable, while removeEveryonePermissions passes IO and
 * interrupt failures to its caller. On any other platform the calls do nothing.
 */
package utils.files;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import utils.progtools.ProcessPrinter;
import valriza.stream.NullOutputStream;

import utils.ostools.OS;
import utils.ostools.win32.OSWin;

public class PermissionsUtil {

	public static void setExecutableForMe(File targetFile) {
		if (OS.isMacOS() || OS.isLinux()) {
			try {
				Process p = Runtime.getRuntime().exec(new String[] { "chmod", "u+x", targetFile.getCanonicalPath() });
				new ProcessPrinter(p, System.out, System.err);
				p.waitFor();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public static void setExecutableForAll(File targetFile) {
		if (OS.isMacOS() || OS.isLinux()) {
			try {
				Process p = Runtime.getRuntime().exec(new String[] { "chmod", "a+x", targetFile.getCanonicalPath() });
				new ProcessPrinter(p, System.out, System.err);
				p.waitFor();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing on Linux & MacOS
	 */
	public static void removeEveryonePermissions(String path, boolean recursive) throws IOException,
			InterruptedException {
		if (OSWin.isWindowsVistaOrAbove()) {
			Process p = Runtime.getRuntime()
					.exec("icacls \"" + path + "\" " + (recursive ? "/t " : "") + " /remove *S-1-1-0");
			new ProcessPrinter(p, new NullOutputStream(), System.out);
			p.waitFor();
		}
	}

	/**
	 * Recursively grants full access to everyone, on Windows, MacOS and Linux
	 */
	public static void setRecursiveFullPermissions(String absolutePath) {
		if (OS.isWindows()) {
			try {
				Process p;
				if (OSWin.isWindowsVistaOrAbove()) {
					// (OI)(CI) makes the grant inherited by files and subfolders, F is full
					// control, and /c keeps going past errors on individual files.
					p = Runtime.getRuntime().exec("icacls \"" + absolutePath + "\" /t /c /grant *S-1-1-0:(OI)(CI)F");
					// this grants a blanket permission to everyone
				} else {
					p = Runtime.getRuntime().exec("cacls \"" + absolutePath + "\" /t /e /g \"Users\":f");
					try {
						OutputStream out = p.getOutputStream();
						// Answers a possible confirmation prompt with Y and closes stdin, so the
						// process is not left waiting for input.
						out.write(("Y\r\n").getBytes());
						out.flush();
						out.close();
					} catch (IOException ex) {
						System.out.println("[PermissionsUtil] Warning: unable to flush output stream. (" + ex.getMessage()
								+ ")");
					}
				}
				new ProcessPrinter(p, new NullOutputStream(), System.out);
				p.waitFor();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else {
			if (OS.isMacOS()) {
				try {
					Process p = Runtime.getRuntime().exec(new String[] { "chmod", "-R", "a+rwx", absolutePath });
					new ProcessPrinter(p, System.out, System.err);
					p.waitFor();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			} else {
				if (OS.isLinux()) {
					try {
						Process p = Runtime.getRuntime().exec(new String[] { "chmod", "-R", "a+rwx", absolutePath });
						new ProcessPrinter(p, System.out, System.err);
						p.waitFor();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		}
	}

}

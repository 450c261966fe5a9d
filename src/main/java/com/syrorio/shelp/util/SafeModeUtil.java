package com.syrorio.shelp.util;

import utils.stream.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.ostools.OS;
import utils.progtools.ProcessPrinter;
import utils.string.CharStack;

/**
 * Switches Windows between a safe mode (with networking) boot and a normal boot,
 * using bcdedit on Vista and above, or by editing boot.ini on older versions.
 */
public class SafeModeUtil
{

	private File bootIni;
	private File backupIni;

	/**
	 * Boot.ini is located only on Windows older than Vista; on Vista and above both file fields
	 * stay null and bcdedit is used instead. Throws if no drive from C to Z has a boot.ini.
	 */
	public SafeModeUtil() throws Throwable
	{
		if (OS.isWindows() && !OS.isWindowsVistaOrAbove())
		{
			this.bootIni = locateBootIni();
			if (this.bootIni ==  null)
			{
				System.err.println("[SafeModeUtil] Error locating boot.ini");
				throw new Throwable("[SafeModeUtil] Error locating boot.ini");
			}
			// The backup sits beside boot.ini with every "boot" in the lower-cased path replaced,
			// e.g. "C:\boot.ini" becomes "c:\boot_old.ini".
			this.backupIni = new File(this.bootIni.getCanonicalPath().toLowerCase().replaceAll("boot", "boot_old"));
		}
	}

	/**
	 * Returns true on success or if a SAFEBOOT switch is already present; any exception is logged
	 * and reported as false.
	 */
	public boolean setBootIntoSafeMode()
	{
		try
		{
			if (OS.isWindowsVistaOrAbove())
			{
				Process process;
				// If bcdedit cannot be launched directly, the same command is retried through
				// cmd.exe.
				try
				{
					process = Runtime.getRuntime().exec(new String[] {"bcdedit", "/set", "safeboot", "network" });
				}
				catch (IOException ex)
				{
					process = Runtime.getRuntime().exec(new String[] {"cmd.exe", "/c", "bcdedit", "/set", "safeboot", "network" });
				}
				new ProcessPrinter(process, System.out, System.err);
				int ret = process.waitFor();
				if (ret == 0)
				{
					return true;
				}
				// A non-zero exit is retried once as a single cmd.exe command line, then once more
				// by absolute path.
				process = Runtime.getRuntime().exec("cmd.exe /c bcdedit /set safeboot network");
				new ProcessPrinter(process, System.out, System.err);
				ret = process.waitFor();
				if (ret == 0)
				{
					return true;
				}
				String windir = WEnv.getEnv("WINDIR").trim();
				System.out.println("[SafeModeUtil] Windir is '" + windir + "'");
				// The trailing backslash lets the subpaths be appended, e.g. "C:\Windows" gives
				// "C:\Windows\System32\bcdedit.exe".
				if (!windir.endsWith("\\"))
				{
					windir = windir + "\\";
				}
				File queryexe = new File(windir + "System32\\bcdedit.exe");
				if (!queryexe.exists())
				{
					// A 32-bit process on 64-bit Windows reaches the real System32 through
					// sysnative.
					queryexe = new File(windir + "sysnative\\bcdedit.exe");
				}
				if (!queryexe.exists())
				{
					queryexe = new File(windir + "SysWOW64\\bcdedit.exe");
				}
				// The path is quoted because WINDIR may contain spaces. If none of the three files
				// exists, the SysWOW64 path is still tried.
				String command = "\"" + queryexe.getAbsolutePath() + "\" /set safeboot network";
				process = Runtime.getRuntime().exec(command);
				new ProcessPrinter(process, System.out, System.err);
				ret = process.waitFor();
				if (ret == 0)
				{
					return true;
				}
				else
				{
					throw new Throwable("bcdedit returned " + ret);
				}
			}
			else
			{
				String bootIni = readBootINI();

				//[boot loader]
				//timeout=1
				//default=multi(0)disk(0)rdisk(1)partition(1)\WINDOWS
				//[operating systems]
				//multi(0)disk(0)rdisk(0)partition(1)\WINDOWS="Microsoft Windows XP Professional"/NOEXECUTE=OPTIN /fastdetect
				//multi(0)disk(0)rdisk(1)partition(1)\WINDOWS="Microsoft Windows XP Professional"/NOEXECUTE=OPTIN /fastdetect /SAFEBOOT:NETWORK

				String defOs = getDefaultOS(bootIni);
				// The first match is the default= value itself; the second is the entry under
				// [operating systems]. A null default or a missing entry makes a later call throw,
				// so the method returns false.
				int firstIndex = bootIni.indexOf(defOs);
				int nextIndex = bootIni.indexOf(defOs, firstIndex + 1);
				// Math.min gives -1 if either '\n' or '\r' is missing after the entry, so only
				// text containing CR reaches the else branch.
				int newLine = Math.min(bootIni.indexOf('\n', nextIndex + 1), bootIni.indexOf('\r', nextIndex + 1));
				if (newLine == -1)
				{
					String bootLine = bootIni.substring(nextIndex);
					// The match ignores case, so any existing /SAFEBOOT option counts as already
					// set and nothing is written.
					if (bootLine.toLowerCase().contains("/SAFEBOOT".toLowerCase()))
					{
						System.out.println("SAFEBOOT Already set.");
						return true;
					}
					// The switch is appended to the end of the whole content.
					bootIni = bootIni + " /SAFEBOOT:NETWORK ";
				}
				else
				{
					String bootLine = bootIni.substring(nextIndex, newLine);
					if (bootLine.toLowerCase().contains("/SAFEBOOT".toLowerCase()))
					{
						System.out.println("SAFEBOOT Already set.");
						return true;
					}
					String str1 = bootIni.substring(0, newLine).trim();
					String str2 = "";
					if (newLine < bootIni.length())
					{
						str2 = bootIni.substring(newLine, bootIni.length());
					}
					str1		= str1.trim();
					str2		= str2.trim();
					// E.g. "...\WINDOWS=\"XP\" /fastdetect\r\nX" becomes "...\WINDOWS=\"XP\"
					// /fastdetect /SAFEBOOT:NETWORK\r\nX".
					bootIni		= str1 + " /SAFEBOOT:NETWORK\r\n" + str2;
				}
				writeBootINI(bootIni);
				return true;
			}
		}
		catch (Throwable t)
		{
			System.out.println("[SafeModeUtil] Requesting safe mode reboot failed: " + t.getMessage());
			t.printStackTrace();
		}
		return false;
	}

	/**
	 * Mirrors setBootIntoSafeMode and returns false on any failure.
	 */
	public boolean setBootIntoNormalMode()
	{
		try
		{
			if (OS.isWindowsVistaOrAbove())
			{
				Process process;
				try
				{
					process = Runtime.getRuntime().exec(new String[] {"bcdedit", "/deletevalue", "safeboot" });
				}
				catch (IOException ex)
				{
					process = Runtime.getRuntime().exec(new String[] {"cmd.exe", "/c", "bcdedit", "/deletevalue", "safeboot" });
				}
				new ProcessPrinter(process, System.out, System.err);
				int ret = process.waitFor();
				if (ret == 0)
				{
					return true;
				}
				process = Runtime.getRuntime().exec("cmd.exe /c bcdedit /deletevalue safeboot");
				new ProcessPrinter(process, System.out, System.err);
				ret = process.waitFor();
				if (ret == 0)
				{
					return true;
				}

				String windir = WEnv.getEnv("WINDIR").trim();
				System.out.println("[SafeModeUtil] Windir is '" + windir + "'");
				if (!windir.endsWith("\\"))
				{
					windir = windir + "\\";
				}

				File queryexe = new File(windir + "System32\\bcdedit.exe");
				if (!queryexe.exists())
				{
					queryexe = new File(windir + "sysnative\\bcdedit.exe");
				}
				if (!queryexe.exists())
				{
					queryexe = new File(windir + "SysWOW64\\bcdedit.exe");
				}

				String command =
						"\"" + queryexe.getAbsolutePath() + "\" /deletevalue safeboot";
				process = Runtime.getRuntime().exec(command);
				new ProcessPrinter(process, System.out, System.err);
				ret = process.waitFor();
				if (ret == 0)
				{
					return true;
				}
				else
				{
					throw new Throwable("bcdedit returned " + ret);
				}
			}
			else
			{
				String bootIni = readBootINI();
				// Only the exact upper-case "/SAFEBOOT:NETWORK" is removed. The file is rewritten
				// even if it had no such switch.
				bootIni = bootIni.replaceAll("/SAFEBOOT:NETWORK", "");
				writeBootINI(bootIni);
				return true;
			}
		}
		catch (Throwable t)
		{
			System.out.println("[SafeModeUtil] Resetting normal mode reboot failed: " + t.getMessage());
			t.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the trimmed text after "default=" up to the next '\n'. A null result is passed on
	 * untrimmed.
	 */
	private static String getDefaultOS(String bootIniContent)
	{
		CharStack stack = new CharStack(bootIniContent.toCharArray());
		stack.popUntil("default=", false);
		String def = stack.popUntil('\n', true);
		if (def != null)
		{
			def = def.trim();
		}
		return def;
	}

	private String readBootINI() throws Throwable
	{
		// Hidden, read-only and system flags are cleared before reading and set again afterwards.
		this.setAttributes(bootIni, true);
		FileInputStream fin = new FileInputStream(bootIni);
		String ret = StreamUtils.readAllAsStringISO88951(fin);
		fin.close();
		this.setAttributes(bootIni, false);
		return ret;
	}

	/**
	 * Order: unlock boot.ini, replace the previous backup, copy the current file, relock the
	 * backup, write, then relock. Only one backup generation is kept.
	 */
	private void writeBootINI(String content) throws Throwable
	{
		this.setAttributes(bootIni, true);
		if (backupIni.exists())
		{
			this.setAttributes(backupIni, true);
			backupIni.delete();
		}
		copy(bootIni, backupIni);
		this.setAttributes(backupIni, false);
		// Trimming drops the trailing space added in the end-of-file branch.
		content = content.trim();
		FileOutputStream fout = new FileOutputStream(bootIni);
		fout.write(content.getBytes("ISO-8859-1"));
		fout.close();
		this.setAttributes(bootIni, false);
	}

	private static void copy(File src, File dst) throws IOException
	{
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);
		byte[] buf = new byte[1024];
		int len;
		// Stops when read returns -1 at end of file.
		while ((len = in.read(buf)) > 0)
		{
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * enableReadWrite - true if we have to remove hidden/read-only/system flags, or false if we need to add
	 */
	private boolean setAttributes(File file, boolean enableReadWrite) throws Throwable
	{
		Process process;
		if (enableReadWrite)
		{
			process = Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", "attrib", "-h", "-r", "-s", file.getCanonicalPath() });
		}
		else
		{
			process = Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", "attrib", "+h", "+r", "+s", file.getCanonicalPath() });
		}
		new ProcessPrinter(process, System.out, System.err);
		int ret = process.waitFor();
		if (ret == 0)
		{
			return true;
		}
		else
		{
			throw new Throwable("Setting attributes returned " + ret);
		}
	}

	private static File locateBootIni()
	{
		// Drives A and B are skipped, and the first drive found is used.
		for (char drive = 'C'; drive <= 'Z'; drive++)
		{
			File file = new File(drive + ":\\boot.ini");
			if (file.exists())
			{
				return file;
			}
		}
		return null;
	}

	/**
	 * Exits with status 1 on failure. A missing or unknown argument prints usage and returns
	 * normally.
	 */
	public static void main(String[] args)
	{
		System.out.println("[SafeModeUtil] Executing SafeModeUtil");
		System.out.flush();
		try
		{
			boolean result = false;
			if (args.length == 0)
			{
				System.out.println("Please supply an argument. 'on' to enable safe mode. 'off' to disable.");
				return;
			}
			if (args[0].equalsIgnoreCase("on"))
			{
				SafeModeUtil util = new SafeModeUtil();
				result = util.setBootIntoSafeMode();
			}
			else if (args[0].equalsIgnoreCase("off"))
			{
				SafeModeUtil util = new SafeModeUtil();
				result = util.setBootIntoNormalMode();
			}
			else
			{
				System.out.println("Please supply an argument. 'on' to enable safe mode. 'off' to disable.");
				return;
			}
			if (result)
			{
				System.out.println("[SafeModeUtil] Complete: Success");
			}
			else
			{
				System.out.println("[SafeModeUtil] Complete: Failed");
				System.exit(1);
			}
		}
		catch (Throwable t)
		{
			System.out.println("[SafeModeUtil] Complete: Failed [" + t.getMessage() + "]");
			t.printStackTrace();
			System.exit(1);
		}
	}

}

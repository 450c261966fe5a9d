/*
 * Chooses a native library file name from the os.arch, os.name and os.version system properties
 * and loads it with System.load from a library directory, recording the result in static flags. On
 * Windows it first tries two helper DLLs of the same bitness; their failures are only logged and
 * do not affect the result. The no-argument loadLibrary uses the first of two relative directories
 * that exists, or the working directory. The native wrappers check isNativeLibraryLoadedOK before
 * they create instances, so loading must come first.
 */
package com.syrorio.utils;

import java.io.File;

import utils.ostools.OS;

public class NativeLibraryLoader 
{		
	
	/**
	 * These flags are plain statics with no locking.
	 */
	private static boolean load_attempted = false;
	private static boolean load_success = false;

	private static final String SHWINPTY_WINDOWS_32 = "shpty.dll";
	private static final String SHWINPTY_WINDOWS_64 = "shpty64.dll";
	private static final String WINPTY_WINDOWS_32 = "winpty.dll";
	private static final String WINPTY_WINDOWS_64 = "winpty64.dll";
	private static final String LIB_WINDOWS_32 = "utils_wnative.dll";
	private static final String LIB_WINDOWS_64 = "utils_wnative64.dll";
	private static final String LIB_LION_MACOS_32 = "libutils_m_lion_native.jnilib";
	private static final String LIB_LION_MACOS_64 = "libutils_m_lion_native64.jnilib";
	private static final String LIB_LEOPARD_MACOS_32 = "libutils_mnative.jnilib";
	private static final String LIB_LEOPARD_MACOS_64 = "libutils_mnative64.jnilib";
	private static final String LIB_LINUX_32 = "libutils_lnative.so";
	private static final String LIB_LINUX_64 = "libutils_lnative64.so";
	private static final String LIB_LINUX_ARM_32 = "libutils_lnative32arm.so";
	private static final String LIB_LINUX_ARM_64 = "libutils_lnative64arm.so";
	
	private static String getAppropriateLibName()
	{
		boolean x86_64;
		// Any os.arch that contains "64" counts as 64-bit: "amd64", "x86_64" and "aarch64" do,
		// "x86" does not.
		x86_64 = System.getProperty("os.arch").contains("64");
		String osname = System.getProperty("os.name").toLowerCase();
		
		if(x86_64)
			System.out.println("[NativeLibraryLoader] Detected 64-bit architecture");
		else
			System.out.println("[NativeLibraryLoader] Detected 32-bit architecture");
		
		if(osname.contains("win"))
		{
			System.out.println("[NativeLibraryLoader] Detected Windows OS");
			if(x86_64)
				return LIB_WINDOWS_64;
			else
				return LIB_WINDOWS_32;
		}
		else if(osname.contains("mac")||osname.contains("darwin"))
		{
			// Only versions that start with "10.5" or "10.6" get the older file names: "10.6.8"
			// gives LIB_LEOPARD_MACOS_*, and every other version gives LIB_LION_MACOS_*.
			if(System.getProperty("os.version").startsWith("10.5")||System.getProperty("os.version").startsWith("10.6"))
			{
				System.out.println("[NativeLibraryLoader] Detected Mac OS - 10.6 or before");
				if(x86_64)
					return LIB_LEOPARD_MACOS_64;
				else
					return LIB_LEOPARD_MACOS_32;
			}
			else
			{
				System.out.println("[NativeLibraryLoader] Detected Mac OS - 10.7 or later");
				if(x86_64)
					return LIB_LION_MACOS_64;
				else
					return LIB_LION_MACOS_32;
			}
			
		}
		else if(osname.contains("lin"))
		{
			System.out.println("[NativeLibraryLoader] Detected Linux OS ("+System.getProperty("os.arch")+")");
			// ARM is checked before the plain Linux names, so "aarch64" gives LIB_LINUX_ARM_64.
			if(utils.ostools.OS.isARM()) {
				if(x86_64)
					return LIB_LINUX_ARM_64;
				else return LIB_LINUX_ARM_32;
			}
			if(x86_64)
				return LIB_LINUX_64;
			else
				return LIB_LINUX_32;
		}
		else
		{
			System.out.println("[NativeLibraryLoader] Unknown OS");
			// Null means the system is unsupported; loadLibrary checks for it and stops.
			return null;
		}
		
	}
	
	public static boolean isNativeLibraryLoadedOK()
	{
		return load_success;
	}

	public static void loadLibrary() {
		// Both paths are relative to the process working directory.
		File sh = new File("../QuaneVik/lib");
		if(!sh.exists())
			sh = new File("QuaneVik/lib");
		
		if(sh.exists())
			loadLibrary(sh);
		else
			loadLibrary(new File("."));
	}
	
	public static void loadLibrary(File libraryDirectory) {
		// Returns early only after a successful load, so a failed attempt can be retried with
		// another directory.
		if(load_attempted&&load_success)
			return;
		
		load_attempted = true;
				
			System.out.println("[NativeLibraryLoader] Attempting load in "+libraryDirectory);
			String library = getAppropriateLibName();
			if(library==null)
			{
				System.out.println("[NativeLibraryLoader] No native library exists for this system.");
				return;
			}

			
			if(OS.isWindows()) {
				File winptyDLL = null;
				File shwintptyDLL = null;
				// These literals must match LIB_WINDOWS_32 and LIB_WINDOWS_64; if neither matches,
				// both helper files stay null and are skipped.
				if(library.equals("utils_wnative.dll")) {
					winptyDLL = new File(libraryDirectory, WINPTY_WINDOWS_32);
					shwintptyDLL = new File(libraryDirectory, SHWINPTY_WINDOWS_32);
				} else if(library.equals("utils_wnative64.dll")) {
					winptyDLL = new File(libraryDirectory, WINPTY_WINDOWS_64);
					shwintptyDLL = new File(libraryDirectory, SHWINPTY_WINDOWS_64);
				}
				if(winptyDLL!=null) {
					try
					{
						String absolutePathToLibrary = winptyDLL.getCanonicalPath();
						
						System.out.println("[NativeLibraryLoader] Trying to load winPTY library "+absolutePathToLibrary +" [exists: "+winptyDLL.exists()+"]");
						
						// System.load needs an absolute path, which the canonical path supplies.
						System.load(absolutePathToLibrary);
						
						System.out.println("[NativeLibraryLoader] winPTY library loaded.");
					}
					catch(Throwable t)
					{
						t.printStackTrace();
						System.out.println("[NativeLibraryLoader] Warning - unable to load winPTY library ("+t.getMessage()+")");
					}
				}
				if(shwintptyDLL!=null) {
					try
					{
						String absolutePathToLibrary = shwintptyDLL.getCanonicalPath();
						
						System.out.println("[NativeLibraryLoader] Trying to load shPTY library "+absolutePathToLibrary +" [exists: "+shwintptyDLL.exists()+"]");
						
						System.load(absolutePathToLibrary);
						
						System.out.println("[NativeLibraryLoader] shPTY library loaded.");
					}
					catch(Throwable t)
					{
						t.printStackTrace();
						System.out.println("[NativeLibraryLoader] Warning - unable to load shPTY library ("+t.getMessage()+")");
					}
				}
			}
			
			// Only this main library sets load_success.
			File targetLibrary = new File(libraryDirectory, library);
			try
			{
				String absolutePathToLibrary = targetLibrary.getCanonicalPath();
				
				System.out.println("[NativeLibraryLoader] Trying to load native library "+absolutePathToLibrary +" [exists: "+targetLibrary.exists()+"]");
				
				System.load(absolutePathToLibrary);
				
				System.out.println("[NativeLibraryLoader] Library loaded.");
				
				load_success = true;
			}
			catch(Throwable t)
			{
				t.printStackTrace();
				System.out.println("[NativeLibraryLoader] Warning - unable to load native library ("+t.getMessage()+")");
				
				// A failed load clears any earlier success flag.
				load_success = false;
			}
	}

	
}

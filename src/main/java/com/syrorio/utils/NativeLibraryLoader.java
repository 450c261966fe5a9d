/*
 * Picks and loads the native helper library that matches the running OS and architecture, and
 * records whether it loaded. The file name comes from os.name, os.arch and, on macOS, os.version;
 * loadLibrary resolves it to an absolute path in a chosen directory and calls System.load, loading
 * a winpty DLL first on Windows. load_attempted and load_success are static, so the outcome is
 * shared across the process and isNativeLibraryLoadedOK reports it.
 */
package com.syrorio.utils;

import java.io.File;

import utils.ostools.OS;

public class NativeLibraryLoader {
	
	static boolean load_attempted	= false;
	static boolean load_success		= false;
	
	public static final String WINPTY_WINDOWS_32		= "winpty.dll";
	public static final String WINPTY_WINDOWS_64		= "winpty64.dll";
	public static final String LIB_WINDOWS_32			= "utils_wnative.dll";
	public static final String LIB_WINDOWS_64 			= "utils_wnative64.dll";
	public static final String LIB_LION_MACOS_32		= "libutils_m_lion_native.jnilib";
	public static final String LIB_LION_MACOS_64		= "libutils_m_lion_native64.jnilib";
	public static final String LIB_LEOPARD_MACOS_32 	= "libutils_mnative.jnilib";
	public static final String LIB_LEOPARD_MACOS_64 	= "libutils_mnative64.jnilib";
	public static final String LIB_LINUX_32 			= "libutils_lnative.so";
	public static final String LIB_LINUX_64 			= "libutils_lnative64.so";
	public static final String LIB_LINUX_ARM_32 		= "libutils_lnative32arm.so";
	public static final String LIB_LINUX_ARM_64 		= "libutils_lnative64arm.so";

	private static String getAppropriateLibName(){
		
		// Any "64" in os.arch counts as 64-bit, for example "amd64", "x86_64" or "aarch64"; "x86"
		// or "i386" counts as 32-bit.
		boolean x86_64 = System.getProperty("os.arch").toLowerCase().indexOf("64") != -1;
		String osname = System.getProperty("os.name").toLowerCase();
		
		if (x86_64) {
			System.out.println("[NativeLibraryLoader] Detected 64-bit architecture");
		} else {
			System.out.println("[NativeLibraryLoader] Detected 32-bit architecture");
		}
		
		if( osname.indexOf("win") != -1 ){
			System.out.println("[NativeLibraryLoader] Detected Windows OS");
			if (x86_64) {
				return LIB_WINDOWS_64;
			} else {
				return LIB_WINDOWS_32;
			}
		} 
		
		if( osname.indexOf("mac")!=-1 || osname.indexOf("darwin")!=-1 ){
			// Only version strings starting with 10.5 or 10.6 get the older library; every other
			// version, 10.10 and above included, gets the later one.
			if(System.getProperty("os.version").startsWith("10.5") || System.getProperty("os.version").startsWith("10.6") ){
				System.out.println("[NativeLibraryLoader] Detected Mac OS - 10.6 or before");
				if (x86_64) {
					return LIB_LEOPARD_MACOS_64;
				} else {
					return LIB_LEOPARD_MACOS_32;
				}
			} else {
				System.out.println("[NativeLibraryLoader] Detected Mac OS - 10.7 or later");
				if (x86_64) {
					return LIB_LION_MACOS_64;
				} else {
					return LIB_LION_MACOS_32;
				}
			}
		} 
		
		if( osname.indexOf("lin" )!=-1 ){
			System.out.println("[NativeLibraryLoader] Detected Linux OS ("+System.getProperty("os.arch")+")");
			// When OS.isARM() is true the ARM names are used, still split by the same "64" test.
			if (OS.isARM()) {
				if( x86_64 ){
					return LIB_LINUX_ARM_64;
				}
				return LIB_LINUX_ARM_32;
			}
			if (x86_64) {
				return LIB_LINUX_64;
			} else {
				return LIB_LINUX_32;
			}
		} 
		
		System.out.println("[NativeLibraryLoader] Unknown OS");
		// null makes loadLibrary log and load nothing.
		return null;
	}
	
	public static boolean isNativeLibraryLoadedOK() {
		return load_success;
	}
	
	/**
	 * Relative paths resolve against the working directory; "." is the fallback when neither lib
	 * directory exists.
	 */
	public static void loadLibrary(){
		// look for the lib directory one level up first, then below the working directory
		File sh = new File("../QuaneVik/lib");
		if( !sh.exists() ){
			sh = new File("QuaneVik/lib");
		}
		if( sh.exists() ){
			loadLibrary(sh);
		} else {
			loadLibrary(new File("."));
		}
	}
	
	public static void loadLibrary(File libraryDirectory){
		
		// Runs unless an earlier call already succeeded, so a failed load can be retried, for
		// example with another directory, while calls after a success do nothing.
		if( !load_attempted || !load_success ){
			load_attempted=true;
			
			System.out.println("[NativeLibraryLoader] Attempting load in "+libraryDirectory);
			
			String library = getAppropriateLibName();
			
			if( library == null ){
				System.out.println("[NativeLibraryLoader] No native library exists for this system.");
			} else {
				
				//first, try loading winPTY dll
				File winptyDLL = null;
				if(library.equals(LIB_WINDOWS_32)){
					winptyDLL = new File(libraryDirectory, WINPTY_WINDOWS_32);
				} else if(library.equals(LIB_WINDOWS_64)){
					winptyDLL = new File(libraryDirectory, WINPTY_WINDOWS_64);
				}
				
				if(winptyDLL != null){
					try{
						// System.load needs an absolute path, hence the canonical path; any
						// failure here is only logged and leaves load_success untouched.
						String absolutePathToLibrary = winptyDLL.getCanonicalPath();
						System.out.println("[NativeLibraryLoader] Trying to load winPTY library "+absolutePathToLibrary+" [exists: "+winptyDLL.exists()+"]");
						System.load(absolutePathToLibrary);
		
						System.out.println("[NativeLibraryLoader] winPTY library loaded.");
					} catch(Throwable t) {
						t.printStackTrace();
						System.out.println("[NativeLibraryLoader] Warning - unable to load winPTY library ("+t.getMessage()+")");
					}
				}
				
				//now, load utils_native library
				
				File targetLibrary = new File( libraryDirectory, library);
				
				try{
					String absolutePathToLibrary = targetLibrary.getCanonicalPath();
					System.out.println("[NativeLibraryLoader] Trying to load native library "+absolutePathToLibrary+" [exists: "+targetLibrary.exists()+"]");
					System.load(absolutePathToLibrary);
	
					System.out.println("[NativeLibraryLoader] Library loaded.");
					// Set only after System.load returns, so load_success is true only when the
					// main library is in.
					load_success=true;
				} catch(Throwable t) {
					t.printStackTrace();
					System.out.println("[NativeLibraryLoader] Warning - unable to load native library ("+t.getMessage()+")");
					load_success=false;
				}
			}
			
		}
		
	}
	
}

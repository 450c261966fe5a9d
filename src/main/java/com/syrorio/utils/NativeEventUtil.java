/*
 * Passes session and power events on to registered Java listeners. The private constructor
 * registers the native listener, except on Windows before XP, and each public event method logs
 * and then calls the matching method on every listener in the order they were added. getInstance
 * creates the single instance only after a successful native load; if construction throws, it logs
 * this and returns null. main loads from the working directory and prints events for ten seconds.
 */
package com.syrorio.utils;

import java.io.File;
import java.util.ArrayList;

import utils.ostools.OS;

public class NativeEventUtil {
	
	public static interface NativeEventListener {
		void sessionDeactivated();
		void sessionActivated();
		void powerOrLogoff();
		void willSleep();
		void didWake();
	}

	static String libdir;


	static NativeEventUtil nutils;
	private NativeEventUtil() {
		if(!OS.isWindowsPreXp()) {
			System.out.println("[NativeEventUtil] Setting global native event listener...");
			setNativeEventListener();
			System.out.println("[NativeEventUtil] Done setting global native event listener.");
		}
	}
	
	/**
	 * Field initializers run before the constructor body, so this list exists before
	 * setNativeEventListener is called. It is a raw list with no locking, and each dispatch casts
	 * its elements back.
	 */
	private ArrayList eventListeners = new ArrayList();

	private native void setNativeEventListener();

	private native void removeNativeEventListener();

	public static String getLibDir() {
		return libdir;
	}
	
	public void addEventListener(NativeEventListener eventListener) {
		eventListeners.add(eventListener);
	}

	public static NativeEventUtil getInstance() {
		if(NativeLibraryLoader.isNativeLibraryLoadedOK())
			if(nutils==null) {
				try {
					nutils = new NativeEventUtil();
				} catch (Throwable t) {
					System.out.println("[NativeEventUtil] No event utility found. ("+t.getMessage()+")");
				}
			}
		return nutils;
	}

	public void sessionDeactivated() {
		System.out.println("[NativeEventUtil] Session deactivated");
		// The loop reads size() on every pass, so a listener added during dispatch is still
		// called.
		for(int i=0;i<eventListeners.size();i++) {
			((NativeEventListener)eventListeners.get(i)).sessionDeactivated();
		}
	}
	public void sessionActivated() {
		System.out.println("[NativeEventUtil] Session activated");
		for(int i=0;i<eventListeners.size();i++) {
			((NativeEventListener)eventListeners.get(i)).sessionActivated();
		}
	}
	public void powerOrLogoff() {
		System.out.println("[NativeEventUtil] Session power or logoff");
		for(int i=0;i<eventListeners.size();i++) {
			((NativeEventListener)eventListeners.get(i)).powerOrLogoff();
		}
	}
	public void willSleep() {
		System.out.println("[NativeEventUtil] Session sleep");
		for(int i=0;i<eventListeners.size();i++) {
			((NativeEventListener)eventListeners.get(i)).willSleep();
		}
	}
	public void didWake() {
		System.out.println("[NativeEventUtil] Session wake");
		for(int i=0;i<eventListeners.size();i++) {
			((NativeEventListener)eventListeners.get(i)).didWake();
		}
	}
	public static void main(String[] args) throws InterruptedException {
		NativeLibraryLoader.loadLibrary(new File("."));
		NativeEventUtil.getInstance().addEventListener(new NativeEventListener() {
			@Override public void sessionDeactivated() {
				System.out.println("sessionDeactivated");
			}
			@Override public void sessionActivated() {
				System.out.println("sessionActivated");
			}
			@Override public void powerOrLogoff() {
				System.out.println("powerOrLogoff");
			}
			@Override public void willSleep() {
				System.out.println("willSleep");
			}
			@Override public void didWake() {
				System.out.println("didWake");
			}
		});
		// Keeps the process alive so that events can arrive.
		Thread.sleep(10000);
	}
}

/*
 * Keeps a central time reading and extrapolates it from the local SafeClock. print records a
 * supplied time together with the SafeClock time at which it arrived, and getCentralTimeNow adds
 * the SafeClock time elapsed since then. getCheapTime formats that time for the
 * CheapTimingPrintStream built by getCheapTimingStream, or the plain SafeClock time on a server
 * JVM. On other JVMs each accepted reading is also written to a shared "oneclock" file.
 * ClockThread, started once by startClockThread, reads back fresh values that this process did not
 * write and passes them to print. All state is held in static fields.
 */
package com.syrorio.shelp.util;

import com.syrorio.ServerManagement;
import com.syrorio.nodelink.utils.SafeClock;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Date;

import dortanix.jwutils.JWSystem;

import utils.files.FileUtil;
import utils.progtools.CheapTimingPrintStream;
import utils.progtools.CheapTimingProvider;
import utils.progtools.EnElapsedTimeFormatter;
import utils.switches.Switches;

public class OneClock implements CheapTimingProvider{
  
  public static long DELAY = 60000;
  public static long lastWrite = 0;
  public static Object LOCK = new Object();
  
	public static ClockThread thread;
	
	private static boolean setStdout = false;
	
	static EnElapsedTimeFormatter etf = new EnElapsedTimeFormatter();
	static long centralTimeAtLastPrint = SafeClock.currentTimeMillis();
	static long safeTimeAtLastPrint = SafeClock.currentTimeMillis();
	private static boolean acceptedReading = false;
	
	/**
	 * Example: if central time 1000000 was recorded when SafeClock read 400000, and SafeClock now
	 * reads 430000, the result is 1030000. Before any reading, both fields hold the SafeClock time
	 * at class load, so the result is close to SafeClock time.
	 */
	public static long getCentralTimeNow(){
		long delta = SafeClock.currentTimeMillis() - safeTimeAtLastPrint;
		return centralTimeAtLastPrint + delta;
	}
	
	
	@Override
	public String getCheapTime() {	
		if (ServerManagement.isServerJVM()) 
			return etf.getCompressedFormattedTime(SafeClock.currentTimeMillis(),true);
		
		return etf.getCompressedFormattedTime(getCentralTimeNow(),true);	
	}
	
	public static CheapTimingPrintStream getCheapTimingStream(OutputStream out) {
		CheapTimingPrintStream ctp = new CheapTimingPrintStream(out);
		ctp.setProvider(new OneClock());
		return ctp;		
	}
	
	public static void print(long time) {
		print(time, true);
	}
	
	public static String translate(long time) {
		return etf.getCompressedFormattedTime(time,false) + " vs " + new Date();
	}
	
	private static void print(long time, boolean write) {
		// Runs on the first call only, because the flag is set before the attempt, so a failed
		// lookup is not retried.
		if (!setStdout) {
			setStdout = true;
			
			if (Switches.SH_1559_centralClockStdout) {
				try {
					// The logging class is found by reflection, and any failure is ignored.
					Method method = Class.forName("dortanix.logging.StdLogging").getDeclaredMethod("setCheapTimingProvider", utils.progtools.CheapTimingProvider.class);
					method.invoke(null, new OneClock());
					System.out.println("[CentralisedTime] Set stdout provider");
				} catch (Exception e) {
					// ignore
				}
			}
			
		}
		
		
		long T = SafeClock.currentTimeMillis();
		
		// After the first reading, readings are accepted at most once per DELAY-5000 (55 s by
		// default). Earlier calls are dropped without being stored.
		if (acceptedReading && T - safeTimeAtLastPrint < DELAY - 5000) {
			return;
		}
		acceptedReading = true;
		centralTimeAtLastPrint = time;
		safeTimeAtLastPrint = T;
		System.out.println("[CentralisedTime] " + etf.getCompressedFormattedTime(time,false) + " vs " + new Date());
		
		if (write && !ServerManagement.isServerJVM()) {
			// write the file
			File clock = getSharedClockFile();
			// A missing file has lastModified 0, so it is written. Otherwise the file is rewritten
			// only if it is more than 55 s old by wall clock, which limits how often processes
			// sharing it rewrite it.
			if (System.currentTimeMillis() - clock.lastModified() > DELAY - 5000) {
				try {
					// lastWrite is set before the write, so ClockThread also holds off reading if
					// the write fails.
					lastWrite = SafeClock.currentTimeMillis();
					FileUtil.writeFileAsString(clock, time+"");
				} catch (IOException e) {	}
			}
		}
	}
	
	private static File getSharedClockFile() {
		File shared = JWSystem.getAllAppVersionsSharedFolder();
		File clock = new File(shared, "oneclock");
		return clock;
	}
	
	public static void startClockThread() {
		try {
			// Server JVMs never start the thread, and the null check under LOCK allows at most one
			// thread.
			if (!ServerManagement.isServerJVM()) {
				synchronized(LOCK) {
					if (thread == null) {		
						thread = new ClockThread();
						thread.setName("OneClockThread");
						thread.start();				
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	static class ClockThread extends Thread {
		@Override
		public void run() {
			while (true) {
				try { Thread.sleep(1000); } catch (Exception e) {}
				
				try {
					// pick up the central time written by another process
					if (SafeClock.currentTimeMillis() - lastWrite > DELAY + 5000) {
						File clock = getSharedClockFile();
						if (System.currentTimeMillis() - clock.lastModified() < 5000) {
							long T = Long.parseLong(FileUtil.readFileAsString(clock));
							// write is false, so a value read from the file is not written back to
							// it.
							print(T, false);
							Thread.sleep(DELAY-5000);
						}
					}						
				} catch (Exception e) {}
			}
		}
	}
}

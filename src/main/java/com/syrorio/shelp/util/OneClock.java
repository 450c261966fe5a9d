/*
 * Keeps an estimate of a central clock by pairing the last accepted central time with the local
 * SafeClock reading taken when it was accepted, then adding local elapsed time on demand. print
 * accepts new readings, logs them and, outside a server JVM, writes them to a shared file named
 * oneclock. A ClockThread started by startClockThread lets a process that has not written lately
 * adopt a fresh value from that file instead. Server JVMs timestamp with SafeClock directly and
 * neither write the file nor run the thread. All state is in static fields, so every instance
 * shares it.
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
import valriza.progtools.CheapTimingPrintStream;
import valriza.progtools.CheapTimingProvider;
import utils.progtools.EnElapsedTimeFormatter;
import utils.switches.Switches;

public class OneClock implements CheapTimingProvider {
	public static long DELAY = 60000L;
	public static long lastWrite = 0;
	public static Object LOCK = new Object();
	public static ClockThread thread = null;

	private static boolean setStdout = false;

	static EnElapsedTimeFormatter etf = new EnElapsedTimeFormatter();

	/**
	 * Both start from SafeClock at class load, so the estimate tracks local time until the first
	 * accepted print.
	 */
	static long centralTimeAtLastPrint = SafeClock.currentTimeMillis();
	static long safeTimeAtLastPrint = SafeClock.currentTimeMillis();
	private static boolean acceptedReading = false;

	/**
	 * Example: a central time of 1,000,000 accepted at local 400,000, with local now 430,000,
	 * gives 1,030,000.
	 */
	public static long getCentralTimeNow() {
		long delta = SafeClock.currentTimeMillis() - safeTimeAtLastPrint;
		return centralTimeAtLastPrint + delta;
	}

	@Override
	public String getCheapTime() {
		if (ServerManagement.isServerJVM())
			return etf.getCompressedFormattedTime(SafeClock.currentTimeMillis(),
					true);
		else
			return etf.getCompressedFormattedTime(getCentralTimeNow(), true);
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
		return etf.getCompressedFormattedTime(time, false) + " vs " + new Date();
	}
	
	private static void print(long time, boolean write) {
		// On the first call only, and only when Switches.SH_1559_centralClockStdout is set,
		// registers a OneClock with the stdout logger by reflection; failures are ignored and the
		// flag stays set, so it is never retried.
		if (!setStdout) {
			setStdout = true;
			if (Switches.SH_1559_centralClockStdout) {
				try {
					Method method = Class.forName("dortanix.logging.StdLogging").getDeclaredMethod("setCheapTimingProvider", CheapTimingProvider.class);
					method.invoke(null, new OneClock());
					System.out.println("[CentralisedTime] Set stdout provider");
				} catch (Exception e) {

				}
			}
		}
		long T = SafeClock.currentTimeMillis();

		// After the first reading, accepts at most one update per DELAY - 5000 ms, which is 55 s
		// by default. Earlier calls are dropped.
		if (acceptedReading && T - safeTimeAtLastPrint < DELAY - 5000)
			return;

		acceptedReading = true;
		centralTimeAtLastPrint = time;
		safeTimeAtLastPrint = T;

		
		System.out.println("[CentralisedTime] " + etf.getCompressedFormattedTime(time, false) + " vs " + new Date());

		if (!write)
			return;

		if (ServerManagement.isServerJVM())
			return;

		File clock = getSharedClockFile();
		// The file is rewritten only when it is older than DELAY - 5000 ms, so with several
		// processes sharing the folder it changes at most about once per 55 s by default.
		if (System.currentTimeMillis() - clock.lastModified() > DELAY - 5000) {
			try {
				lastWrite = SafeClock.currentTimeMillis();
				FileUtil.writeFileAsString(clock, "" + time);
			} catch (IOException e) {

			}
		}
	}

	private static File getSharedClockFile() {
		File shared = JWSystem.getAllAppVersionsSharedFolder();
		File clock = new File(shared, "oneclock");
		return clock;
	}

	/**
	 * Starts the thread at most once per JVM, guarded by LOCK; later calls and server JVMs do
	 * nothing.
	 */
	public static void startClockThread() {
		try {
			if (ServerManagement.isServerJVM())
				return;
			synchronized (LOCK) {
				if (thread == null) {
					thread = new ClockThread();
					thread.setName("OneClockThread");
					thread.start();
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
				try {
					Thread.sleep(1000);
				} catch (Exception e) {

				}
				try {
					// Reads the file only when this process has not written it for more than DELAY
					// + 5000 ms (65 s by default) and the file changed within the last 5 s, so the
					// adopted value is at most about 5 s old; print(T, false) records it without
					// rewriting the file.
					if (SafeClock.currentTimeMillis() - lastWrite > DELAY + 5000) {
						File clock = getSharedClockFile();
						if (System.currentTimeMillis() - clock.lastModified() < 5000) {
							long T = Long.parseLong(FileUtil
									.readFileAsString(clock));
							print(T, false);

							// Matches the DELAY - 5000 ms window in which print would drop another
							// reading anyway.
							Thread.sleep(DELAY - 5000);
						}
					}
				} catch (Exception e) {

				}
			}
		}

	}

}

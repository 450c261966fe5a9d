package com.syrorio.sgateway;

import com.syrorio.tests.TestConfig;

import java.io.PrintStream;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Logging of remote access services run many to one JVM (multi-tenanting, P_raMultiTenanting, as a
 * load test runs them): each line the threads of a service print is tagged with that service's ID,
 * so one log tells them apart. A service registers its thread group, and that of its monitoring,
 * under its ID.
 */
public class RaLoggingMT {

	/**
	 * The monitoring of a multi-tenant service talks to it over an in-JVM channel rather than a
	 * loopback socket.
	 */
	public static boolean USE_LOCAL_IPC = true;

	private static final Map<ThreadGroup, String> SGIDS = new WeakHashMap<ThreadGroup, String>();
	private static boolean installed = false;

	public static boolean amLoggingPerSGID() {
		return TestConfig.getBoolean("P_raMultiTenanting");
	}

	/**
	 * Tags what the calling thread's group prints.
	 */
	public static void registerSgid(String sgid) {
		registerSgid(Thread.currentThread().getThreadGroup(), sgid);
	}

	public static synchronized void registerSgid(ThreadGroup group, String sgid) {
		SGIDS.put(group, sgid);
		if (!installed) {
			installed = true;
			System.setOut(new TaggingStream(System.out));
		}
	}

	/**
	 * The ID registered for the thread's group or the nearest group above it, or null.
	 */
	private static synchronized String sgidOf(Thread thread) {
		for (ThreadGroup g = thread.getThreadGroup(); g != null; g = g.getParent()) {
			String sgid = SGIDS.get(g);
			if (sgid != null) {
				return sgid;
			}
		}
		return null;
	}

	private static class TaggingStream extends PrintStream {
		TaggingStream(PrintStream out) {
			super(out, true);
		}

		@Override
		public void println(String x) {
			String sgid = sgidOf(Thread.currentThread());
			super.println(sgid == null ? x : "[" + sgid + "] " + x);
		}

		@Override
		public void println(Object x) {
			println(String.valueOf(x));
		}
	}
}

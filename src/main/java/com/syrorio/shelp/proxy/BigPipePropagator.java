/*
 * Pushes changed configuration from the master server's config directory to every connected aux
 * server. A background thread, and each new registration, scans the top-level entries; entries
 * allowed by the configs table are sent to each handler whose recorded modtime for that entry
 * differs from the entry's newest modtime. Per-handler modtimes live in BpcRef, refs is guarded by
 * LOCK, and CHECK keeps whole scans from overlapping so the same file is not written twice. A
 * handler found not operational is dropped from refs.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.CentralDebugging;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import utils.progtools.Cache;

/**
 * class for propagating changes in configuration from the "master" server to
 * the aux servers.
 */
public class BigPipePropagator {
	File configDir;

	/**
	 * Remembers unrecognised names so each is logged once while it stays in the cache.
	 */
	static Cache seen = new Cache("BigPipeSeen", 5000);

	/**
	 * Keyed by top-level entry name; the same flag answers both mustTransfer and mustRestart, so
	 * "sslconfig" is neither sent nor needs a restart.
	 */
	static HashMap<String, Boolean> configs = new HashMap<String, Boolean>();
	static {
		configs.put("branding", true);
		configs.put("html", true);
		configs.put("invitations", true);
		configs.put("profiles", true);
		configs.put("sslconfig", false);
		configs.put("techprefs", true);
		configs.put("translations", true);
		configs.put("serverconfig.xml", true);
		configs.put("simplehelpdisclaimer.txt", true);
		configs.put("serverkeys.dat", true);
		configs.put("accessdb", false);
		configs.put("alertsdb", false);
		configs.put("history", false);
		configs.put("notifications", false);
		configs.put("recordings", false);
		configs.put("secmsg", false);
		configs.put("shlicense.txt", false);
		configs.put("templates", false);
		configs.put("toolbox", false);
		configs.put("toolbox-resources", false);
		configs.put("trx", false);
	}
	
	static HashMap<String, Boolean> restarts = new HashMap<String, Boolean>();
	
	/**
	 * Names missing from configs return true.
	 */
	public static boolean mustRestart(String name) {
		Boolean result = configs.get(name);
		if (result == null)
			return true;
		else
			return result;
	}
	
	public static boolean mustTransfer(String name) {
		Boolean result = configs.get(name);
		// Unknown names are transferred by default, and only logged the first time.
		if (result == null) {			
			if (!seen.containsKey(name)) {
				seen.addToCache(name, name);
				System.out.println("[Clustering] Unrecognised config entry "+name);
			}
			return true;
		} else
			return result;
	}
	
	public BigPipePropagator(File configDir) {
		this.configDir = configDir;
		new CheckThread().start();
	}

	class BpcRef {		
		BigPipeHandler bph;
		HashMap<String, Long> modtimes;

		BpcRef() {
			modtimes = new HashMap<String, Long>();
		}
	}

	Object CHECK = new Object();
	Object LOCK = new Object();
	ArrayList<BpcRef> refs = new ArrayList<BpcRef>();

	/**
	 * Dead handlers are pruned first; i-- revisits the index that removal shifted down.
	 */
	public void register(BigPipeHandler handler) {
		synchronized (LOCK) {
			for (int i = 0; i < refs.size(); i++) {
				BpcRef ref = refs.get(i);
				BigPipeHandler bp = ref.bph;
				if (!bp.isOperational()) {
					refs.remove(i--);
				}
			}
			BpcRef ref = new BpcRef();
			ref.bph = handler;
			// An empty map makes every entry look unsent, since a missing modtime counts as 0.
			ref.modtimes = new HashMap<String, Long>();
			refs.add(ref);
			System.out.println("[Clustering] New Auxiliary server connection: " + handler + " (" + refs.size()
					+ " aux servers connected)");
		}
		
		System.out.println("[Clustering] Sending config to Auxiliary server "+handler+" now");
		// Called outside LOCK because propagate takes LOCK itself; the full scan finishes before
		// the config-ready notice below.
		doCheckNow();

		try {
			System.out.println("[Clustering] Notifying Auxiliary server "+handler+" config ready");
			handler.notifyConfigReady();
		} catch (IOException x) {
			x.printStackTrace();
		}
	}

	public void propagate(File f, long latestModtime) {
		Object[] array;
		synchronized (LOCK) {
			// just cache out onto an array so we never get locking problems
			array = refs.toArray();
		}

		if (CentralDebugging.CLUSTERING_DETAILS)
			System.out.println("[Clustering] "+array.length+" Aux servers connected");
		for (Object obj : array) {
			BpcRef container = (BpcRef) obj;
			BigPipeHandler bp = container.bph;

			if (!bp.isOperational()) {
				synchronized (LOCK) {
					refs.remove(container);

					try {
						System.out.println("[Clustering] Closed Auxiliary server connection: " + bp + " ("
								+ refs.size() + " aux servers connected)");
					} catch (Exception x) {
						x.printStackTrace();
					}
				}
			}

			try {
				// Builds the prefix to strip: with configDir "/srv/config" and f
				// "/srv/config/html", fpath becomes "html".
				String dirpath = configDir.getCanonicalPath();
				if (!dirpath.endsWith(File.separator))
					dirpath += File.separator;
				int dirpathlen = dirpath.length();

				String key = f.getCanonicalPath();
				Long storedModtime = container.modtimes.get(key);
				if (storedModtime == null)
					storedModtime = new Long(0);

				if (CentralDebugging.CLUSTERING_DETAILS)
					System.out.println("[Clustering] " + key + " modtime is " + storedModtime + " vs " + latestModtime);

				// A new handler holds 0, so any entry with a nonzero modtime is resent; an empty
				// directory yields 0 and is skipped.
				if (latestModtime != storedModtime) {
					// Modtime of this file differs from what the aux server
					// was last sent - re-send
					if (latestModtime < (System.currentTimeMillis() - (10000))) { // don't
																					// send
																					// anything
																					// that's
																					// saved
																					// in
																					// the
																					// last
																					// 10s
						System.currentTimeMillis();
						System.out.println("[Clustering] Sending " + f.getName() + " to aux server " + bp);
						String fpath = f.getCanonicalPath().substring(dirpathlen);
						bp.propagateConfig(fpath, f);

						// Recorded only after propagateConfig returns, so a failed send is retried
						// on the next scan.
						container.modtimes.put(key, latestModtime);
						System.out.println("[Clustering] Sent " + f.getName() + " to aux server " + bp);
					}
				}
			} catch (IOException x) {
				x.printStackTrace();
				// An IOException shuts the handler down, and the next scan or registration removes
				// it from refs.
				bp.shutdown("IOException in BP propagation, " + x);
			}
		}
	}

	class CheckThread extends Thread {
		/**
		 * Checks the config directory for changes every 15 seconds and
		 * propagates them to the aux servers.
		 */
		public void run() {
			setName("BigPipePropagator");
			boolean firstRun = true;
			try {
				// Interrupted sleeps are ignored and the loop continues; any Throwable from a
				// check is printed and ends the thread.
				while (true) {
					doCheckNow();
					try {
						Thread.sleep(15000);
					} catch (Exception x) {
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * CHECK is held for the entire scan, so a registration that arrives mid-scan waits for it to
	 * finish.
	 */
	private void doCheckNow() {
		synchronized (CHECK) { // prevent simultaneous checks so the same
								// stuff isn't written out twice

			File[] list = configDir.listFiles();
			for (File file : list) {
				if (mustTransfer(file.getName())) {
					long latestModtime = getLatestModtime(file);

					propagate(file, latestModtime);
				}
			}
		}
	}

	/**
	 * Returns the newest modtime anywhere under f; a directory holding files saved at 100 and 250
	 * yields 250, and an empty or unlistable directory yields 0.
	 */
	long getLatestModtime(File f) {
		if (f.isFile())
			return f.lastModified();
		else {
			File[] files = f.listFiles();
			if (files == null)
				return 0;
			long max = 0;
			for (File file : files) {
				long latest = getLatestModtime(file);
				if (latest > max)
					max = latest;
			}
			return max;
		}
	}
}

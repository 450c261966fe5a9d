/*
 * Keeps two in-memory maps under separate locks: `clients`, from messenger ID to routing ID, and a
 * size-bounded cache, from routing ID to SecureMessenger. It also stores each messenger on disk as
 * a `.secmsg` record plus a `.bcutil` file. `setDatabaseFolder` must run first, because it sets
 * the folder and creates the cache; when given a provider, it also loads every stored pair and
 * drops the stale ones. Lookups go from messenger ID to routing ID through `clients`, then from
 * routing ID to messenger through the cache. When the cache evicts an entry, its listener removes
 * the client mapping and both files, so memory and disk stay in step.
 */
package com.syrorio.shelp.mdupload;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import utils.ddebug.DDLog;
import utils.files.AtomicFileOutputStream;
import utils.progtools.Cache;
import utils.progtools.CacheListener;
import utils.string.Normaliser;
import utils.switches.Switches;

/**
 * SecureMessengerDB keeps track of the mapping between clients and
 * SecureMessengers.
 * 
 * This class is also responsible for persisting SecureMessengers.
 */

@SuppressWarnings({ "rawtypes", "unchecked" })
public class SecureMessengerDB {

	// Messenger ID to routing ID, read and written only under `clients_LOCK`; the cache below is
	// keyed by these routing IDs.
	static HashMap<String, Long> clients = new HashMap();
	static final Object clients_LOCK = new Object();

	// Null until the first `setDatabaseFolder` call, so every method that touches it needs that
	// call first; guarded by `routing_LOCK`.
	static Cache routmap = null;
	static final Object routing_LOCK = new Object();

	static File DB;

	// One shared listener is registered with every cache entry added by this class, so any
	// eviction runs the same cleanup.
	static CacheListener deleteListener = new SecMsgDeleteListener();

	// When false, `replaceBCUtilForRemoteInstance` changes nothing, and `secureMessengerCreated`
	// leaves a messenger's previous route in the cache.
	static boolean mergeDuplicateTargets = true;

	static SecureMessengerTransportProvider stdTprov;

	// One-way switch; nothing in this class sets the flag back to true.
	static public void noMergeDuplicateTargets() {
		mergeDuplicateTargets = false;
	}

	// Passes `ignoreCache` as true because the cache is already reporting this entry as removed;
	// only the client mapping and the two files remain to be dropped.
	static class SecMsgDeleteListener implements CacheListener {

		@Override
		public void removedFromCache(Object key, Object value) {
			SecureMessenger sm = (SecureMessenger) value;
			if (sm != null)
				clearSecureMessenger(sm.myMessengerID, true, "cached maxed, fell off end");
		}

	}

	// Deletes every file in the folder, not only the `.secmsg` and `.bcutil` pairs; `listFiles`
	// returns null when the folder is missing or unreadable, and then only the maps are cleared.
	public static void clearAllSecureMessengers() {
		File[] files = DB.listFiles();
		if (files != null)
			for (File file : files)
				file.delete();

		synchronized (clients_LOCK) {
			clients.clear();
		}
		synchronized (routing_LOCK) {
			routmap.clear();
		}

	}

	public static void clearSecureMessenger(String messengerID, String reason) {
		clearSecureMessenger(messengerID, false, reason);
	}

	// Asks the cache to remove the entry only when a routing ID was actually mapped and the caller
	// is not the eviction listener.
	private static void clearSecureMessenger(String messengerID, boolean ignoreCache, String reason) {
		System.out.println("[SecureMessengerDB] Clearing secmsg " + messengerID + " (" + reason + ")");

		Long routingID;
		synchronized (clients_LOCK) {
			routingID = clients.remove(messengerID);
		}
		if (routingID != null && !ignoreCache) {
			synchronized (routing_LOCK) {
				routmap.removeFromCache(routingID);
			}
		}

		System.out.println("[SecureMessengerDB] Cleared secmsg " + messengerID + " (id " + routingID + ") (" + reason + ")");

		// Both files are deleted even when no mapping existed, so a messenger known only on disk
		// is still wiped.
		getSecureMessengerFile(messengerID, ".secmsg").delete();
		getSecureMessengerFile(messengerID, ".bcutil").delete();
	}

	/*
	 * Sets the storage folder and, if a transport provider is given, loads
	 * all stored SecureMessengers from it.
	 */
	public static void setDatabaseFolder(File folder, SecureMessengerTransportProvider tprov, int maximumSize) {
		System.out.println("[SecureMessengerDB] initialising secure messenger DB with size " + maximumSize);
		DB = folder;
		DB.mkdirs();
		// The cache is built only on the first call; later calls keep the existing cache, its
		// contents and its original `maximumSize`.
		if (routmap == null)
			routmap = new Cache("SecureMessengerDB", maximumSize);
		stdTprov = tprov;
		if (tprov != null)
			loadAll(tprov);
	}

	// Both files of one messenger share this name and differ only in `ext`, which is how `loadAll`
	// pairs a `.secmsg` with its `.bcutil`.
	private static File getSecureMessengerFile(String clientID, String ext) {
		File f = new File(DB, "secmsg-" + Normaliser.safeWithoutNormalising(clientID) + ext);
		return f;
	}

	public void saveAll() {
		// The routing IDs are copied under clients_LOCK and the cache is then read under
		// routing_LOCK alone, so the two locks are never held together here.
		ArrayList<Long> routes;
		synchronized (clients_LOCK) {
			routes = new ArrayList(clients.values());
		}
		// Routes whose messenger has left the cache since the copy was taken come back as null and
		// are skipped.
		for (Iterator it = routes.iterator(); it.hasNext();) {
			Long routingID = (Long) it.next();

			SecureMessenger sm;
			synchronized (routing_LOCK) {
				sm = (SecureMessenger) routmap.getFromCache(routingID);
			}
			if (sm != null)
				saveSecureMessenger(sm);
		}
	}

	// Finds each cached messenger, other than `source`, whose `serverInstanceID` equals
	// `remoteInstanceID`, gives it `source`'s BCUtil and routing ID, and saves it. Neither
	// `clients` nor the cache is rekeyed here, so that messenger stays filed under its previous
	// routing ID.
	public static void replaceBCUtilForRemoteInstance(long remoteInstanceID, SecureMessenger source) {
		ArrayList<Long> routes;
		synchronized (clients_LOCK) {
			routes = new ArrayList(clients.values());
		}
		for (Iterator it = routes.iterator(); it.hasNext();) {
			Long routingID = (Long) it.next();

			SecureMessenger sm;
			synchronized (routing_LOCK) {
				sm = (SecureMessenger) routmap.getFromCache(routingID);
			}
			if (sm != null && mergeDuplicateTargets) {
				System.out.println("[SecureMessengerDB] Checking for duplicate targets: " + sm);
				if (source != sm && sm.serverInstanceID == remoteInstanceID) {
					// we check the instance IDs of any SM's we lookup,
					// to see if there's a duplicate target.
					sm.bcutil = source.bcutil;
					sm.myRoutingID = source.myRoutingID;
					System.out.println("[SecureMessengerDB] Replacing BCU and RouteID for SecureMessenger " + sm);

					saveSecureMessenger(sm);
				}
			}
		}
	}

	// Serialises whole saves only when `Switches.SH_syncedSecmsgSaves` is on; otherwise saves of
	// different messengers may run concurrently.
	static Object secmsgSave_LOCK = new Object();

	// Writes, in order: an int version, a UTF messenger ID, a long routing ID, a UTF name, an int
	// password length, the password bytes and a long `lastUsed`. The loader reads in this same
	// order. A fresh 64-byte random password is made on every save and passed to `saveBCUtil`, so
	// a `.secmsg` only opens the `.bcutil` written in the same save.
	public static void saveSecureMessenger(SecureMessenger sm) {
		System.out.println("[SecureMessengerDB] saving secmsg for " + sm.myMessengerID + "/" + sm.myRoutingID);
		// Stamped before writing, so it is updated even when the write below fails.
		sm.lastSaved = System.currentTimeMillis();
		byte[] bcupass = new byte[64];
		BCUtil.getSecureRandom().nextBytes(bcupass);
		try {
			File target = getSecureMessengerFile(sm.myMessengerID, ".secmsg");
			System.out.println("[SecureMessengerDB] " + sm.myMessengerID + "/" + sm.myRoutingID + " ->> " + target.getPath());
			if (Switches.SH_syncedSecmsgSaves) {
				synchronized (secmsgSave_LOCK) {
					// Written through `AtomicFileOutputStream`; the loader calls
					// `AtomicFileOutputStream.prepareForReading` before opening the file.
					DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(new AtomicFileOutputStream(target)));
					dout.writeInt(SecureMessenger.VER);
					dout.writeUTF(sm.myMessengerID);
					dout.writeLong(sm.myRoutingID);
					dout.writeUTF(sm.myName);
					dout.writeInt(bcupass.length);
					dout.write(bcupass);
					dout.writeLong(sm.lastUsed);
					dout.close();

					try {
						// store the BCUtil in a separate file
						File bcufile = getSecureMessengerFile(sm.myMessengerID, ".bcutil");
						sm.bcutil.saveBCUtil(bcufile, bcupass);

					} catch (IOException x) {
						System.out.println("[SecureMessengerDB] unable to store BCU for " + sm.myMessengerID + " : " + x);
					}
				}
			} else {
				// Same record and `.bcutil` write as the synchronised branch, without taking
				// `secmsgSave_LOCK`.
				DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(new AtomicFileOutputStream(target)));
				dout.writeInt(SecureMessenger.VER);
				dout.writeUTF(sm.myMessengerID);
				dout.writeLong(sm.myRoutingID);
				dout.writeUTF(sm.myName);
				dout.writeInt(bcupass.length);
				dout.write(bcupass);
				dout.writeLong(sm.lastUsed);
				dout.close();

				try {
					// store the BCUtil in a separate file
					File bcufile = getSecureMessengerFile(sm.myMessengerID, ".bcutil");
					sm.bcutil.saveBCUtil(bcufile, bcupass);

				} catch (IOException x) {
					System.out.println("[SecureMessengerDB] unable to store BCU for " + sm.myMessengerID + " : " + x);
				}

			}
		} catch (IOException x) {
			System.out.println("[SecureMessengerDB] unable to store client-routing mapping for " + sm.myMessengerID + " : " + x);
		}
	}

	// Scans the folder once. Each `.secmsg` is loaded together with its `.bcutil`, and each
	// `.bcutil` lacking a `.secmsg` is deleted. Messengers unused for over three days are then
	// cleared, measured against the newest `lastUsed` among those loaded rather than the current
	// time, so a folder left idle is not wiped wholesale. Example: with the newest at T, one last
	// used at T−4 days gives a diff of 345,600,000 ms, which is over 259,200,000, so it is
	// cleared; one at T−2 days is kept.
	private static void loadAll(SecureMessengerTransportProvider tprov) {
		System.out.println("[SecureMessengerDB] Loading all SecMsgs from " + DB);
		long mostRecent = 0;
		ArrayList<SecureMessenger> loaded = new ArrayList();
		File[] files = DB.listFiles();
		if (files != null)
			for (File smfile : files) {
				String name = smfile.getName();
				if (name.endsWith(".secmsg")) {
					// Both `.secmsg` and `.bcutil` are seven characters long, so stripping seven
					// characters leaves the shared `secmsg-<id>` stem.
					File bcufile = new File(DB, name.substring(0, name.length() - 7) + ".bcutil");
					SecureMessenger sm = loadSecureMessenger(smfile, bcufile, tprov);
					if (sm != null) {
						loaded.add(sm);
						if (sm.lastUsed > mostRecent)
							mostRecent = sm.lastUsed;
					}
				} else if (name.endsWith(".bcutil")) {
					// delete bcutil files that have no matching secmsg file
					File secmsgfile = new File(DB, name.substring(0, name.length() - 7) + ".secmsg");
					if (!secmsgfile.exists()) {
						System.out.println("[SecureMessengerDB] Deleting orphan bcutil file " + smfile.getName());
						smfile.delete();
					}
				}
			}
		System.out.println("[SecureMessengerDB] Most recent contact was " + new Date(mostRecent));
		for (SecureMessenger sm : loaded) {
			long diff = mostRecent - sm.lastUsed;
			long oneday = 24L * 60L * 60L * 1000L;
			if (diff > (3 * oneday)) {
				System.out.println("[SecureMessengerDB] Clearing " + sm.myMessengerID + " (" + sm.getName() + "), last used on " + new Date(sm.lastUsed) + " diff= (" + diff + ")");
				clearSecureMessenger(sm.myMessengerID, "very old SecMsg, unused for days");
			}
		}
	}

	// Hands out one fixed client, transport and listener, returning the same transport whatever
	// client ID is asked for.
	static private class SingleTransportProvider implements SecureMessengerTransportProvider {

		LossyClient lclient;
		LossyTransport ltransport;
		SecureMessengerListener listener;

		SingleTransportProvider(LossyClient client, LossyTransport transport, SecureMessengerListener listener) {
			this.lclient = client;
			this.ltransport = transport;
			this.listener = listener;
		}

		@Override
		public LossyClient getLossyClient() {
			return lclient;
		}

		@Override
		public LossyTransport getLossyTransportFor(String clientID) {
			return ltransport;
		}

		@Override
		public SecureMessengerListener getListener() {
			return listener;
		}

	}

	public static SecureMessenger loadSecureMessenger(String messengerID, LossyClient client, LossyTransport transport, SecureMessengerListener listener) {
		File smfile = getSecureMessengerFile(messengerID, ".secmsg");
		File bcufile = getSecureMessengerFile(messengerID, ".bcutil");
		return loadSecureMessenger(smfile, bcufile, new SingleTransportProvider(client, transport, listener));
	}

	public static SecureMessenger loadSecureMessenger(String messengerID, SecureMessengerTransportProvider tprov) {
		File smfile = getSecureMessengerFile(messengerID, ".secmsg");
		File bcufile = getSecureMessengerFile(messengerID, ".bcutil");
		return loadSecureMessenger(smfile, bcufile, tprov);
	}

	// Reads the record in save order and opens the `.bcutil` with the stored password. It
	// registers the messenger in the cache and in `clients` only when the provider supplies both a
	// lossy client and a transport; otherwise it returns null and leaves the files in place. A
	// missing file also returns null without deleting anything. Any other failure deletes the
	// `.secmsg`, leaving its `.bcutil` as an orphan that the next `loadAll` removes.
	public static SecureMessenger loadSecureMessenger(File smfile, File bcufile, SecureMessengerTransportProvider tprov) {
		try {
			System.out.println("[SecureMessengerDB] Loading secmsg from " + smfile.getPath());
			if (!smfile.exists())
				throw new FileNotFoundException("[SecureMessengerDB] Secmsg not found for " + smfile.getPath());
			AtomicFileOutputStream.prepareForReading(smfile);
			DataInputStream din = new DataInputStream(new BufferedInputStream(new FileInputStream(smfile)));
			int MYVER = din.readInt();
			SecureMessenger sm = new SecureMessenger();
			sm.myMessengerID = din.readUTF();
			sm.myRoutingID = new Long(din.readLong());
			sm.myName = din.readUTF();
			// The length comes from the file; saves always write 64.
			byte[] bcupass = new byte[din.readInt()];
			din.readFully(bcupass);
			// Version-1 records end after the password, so `lastUsed` keeps whatever value the new
			// SecureMessenger starts with.
			if (MYVER >= 2) {
				// read the new field
				sm.lastUsed = din.readLong();
			}
			sm.bcutil = new BCUtil();
			sm.bcutil.loadBCUtil(bcufile, bcupass);
			din.close();

			sm.lossy = tprov.getLossyClient();
			sm.transport = tprov.getLossyTransportFor(sm.myMessengerID);
			sm.listener = tprov.getListener();

			if (sm.lossy == null) {
				System.out.println("[SecureMessengerDB] no L-Client for secmsg " + smfile.getName() + " (unable to load " + sm + ")");
				return null;
			}
			if (sm.transport == null) {
				System.out.println("[SecureMessengerDB] no L-Transport for secmsg " + smfile.getName() + " (unable to load " + sm + ")");
				return null;
			}

			if (sm != null) {
				synchronized (routing_LOCK) {
					// Same order as `secureMessengerCreated`: cache entry first, then client
					// mapping, each under its own lock and never both at once.
					routmap.addToCache(sm.myRoutingID, sm, deleteListener);
				}
				synchronized (clients_LOCK) {
					clients.put(sm.myMessengerID, sm.myRoutingID);
				}
			}
			System.out.println("[SecureMessengerDB] Loaded " + sm + " OK");
			return sm;
		} catch (FileNotFoundException x) {
			System.out.println("[SecureMessengerDB] Secmsg file not found for " + smfile.getName());
		} catch (Throwable x) {
			System.out.println("[SecureMessengerDB] Unable to load secmsg for " + smfile.getName() + " : " + x);
			x.printStackTrace();
			smfile.delete();
		}
		return null;
	}

	private static Long getRoutingID(String clientID) {
		synchronized (clients_LOCK) {
			Long l = clients.get(clientID);
			return l;
		}
	}

	// Files the new messenger under its own `myRoutingID` and records whatever route its messenger
	// ID had before. When merging is on, it then drops that earlier route from the cache, so a
	// messenger ID keeps a single live route.
	static void secureMessengerCreated(Long routingID, SecureMessenger sm) {
		synchronized (routing_LOCK) {
			System.out.println("[SecureMsg] Adding new SecureMessenger " + sm.myMessengerID + " under route " + sm.myRoutingID + " (routes: " + routmap.size() + " +1)");
			routmap.addToCache(sm.myRoutingID, sm, deleteListener);
		}

		Long oldRoute;
		synchronized (clients_LOCK) {
			oldRoute = clients.get(sm.myMessengerID);
			clients.put(sm.myMessengerID, sm.myRoutingID);
		}

		if (!mergeDuplicateTargets)
			return;
		if (oldRoute != null) {
			synchronized (routing_LOCK) {
				routmap.removeFromCache(oldRoute);
			}
			System.out.println("[SecureMsg] Deleted replaced SecureMessenger (route " + oldRoute + ") (routes: " + routmap.size() + ")");
		}
	}

	// Returns whatever the cache holds, without the readiness check that `fetchSecureMessenger`
	// applies.
	static SecureMessenger fetchSecureMessengerForRoutingID(Long routingID) {
		SecureMessenger sm;
		synchronized (routing_LOCK) {
			sm = (SecureMessenger) routmap.getFromCache(routingID);
		}
		return sm;
	}

	// Waits up to `LossyClient.STD_TIMEOUT` for a mapped messenger to become ready.
	public static SecureMessenger waitForAnyExistingSetup(String messengerID) {
		return fetchSecureMessenger(messengerID, LossyClient.STD_TIMEOUT);
	}

	// Does not wait: returns null when the messenger is not ready yet.
	public static SecureMessenger fetchSecureMessenger(String messengerID) {
		return fetchSecureMessenger(messengerID, 0L);
	}

	// Returns null when the ID has no routing ID, when the cache no longer holds the route, or
	// when the messenger is not ready in time. Any positive `waitForSetup` gives the same
	// deadline, `STD_TIMEOUT` from now, polled every 50 ms.
	private static SecureMessenger fetchSecureMessenger(String messengerID, long waitForSetup) {
		Long routingID = getRoutingID(messengerID);
		if (routingID == null) {
			if (CentralDebugging.SECMSG_LOOKUPS)
				System.out.println("[SecureMessengerDB] secmsg " + messengerID + " has no routing ID...");
			if (CentralDebugging.DDEBUG_PROXYSERVER_MESSAGING)
				DDLog.log(routingID, "[SecureMessengerDB] No routing ID found for secmsg " + messengerID);
			return null;
		}
		if (CentralDebugging.SECMSG_LOOKUPS)
			System.out.println("[SecureMessengerDB] Looking up secmsg " + messengerID + " under routing ID " + routingID);
		SecureMessenger sm;
		synchronized (routing_LOCK) {
			sm = (SecureMessenger) routmap.getFromCache(routingID);
		}
		if (sm != null) {
			if (waitForSetup > 0L) {
				long T_giveup = System.currentTimeMillis() + LossyClient.STD_TIMEOUT;
				if (!sm.isReady())
					System.out.println("[SecureMessengerDB] secmsg " + messengerID + " is not yet ready, will wait...");
				while (!sm.isReady()) {
					if (System.currentTimeMillis() > T_giveup)
						return null;
					try {
						// An interrupt during the sleep is ignored, and polling continues until
						// ready or past the deadline.
						Thread.sleep(50);
					} catch (Exception x) {
					}
				}
				System.out.println("[SecureMessengerDB] secmsg " + messengerID + " is ready now");
			} else {
				if (!sm.isReady()) {
					System.out.println("[SecureMessengerDB] secmsg " + messengerID + " is not yet ready");
					return null;
				}
			}
		}
		return sm;

	}

}

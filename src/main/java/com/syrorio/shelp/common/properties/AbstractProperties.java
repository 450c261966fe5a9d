/*
 * Keeps one prefixed group of string properties in a DirtyProperties map. The map is created
 * lazily under LOCK and is filled from an optional local file on first use. Reads and writes go
 * through init(), so the map is reloaded after logout() discards it. save() writes the local file
 * and then starts a RemoteUpdate thread that uploads gzipped properties whose keys are prefixed
 * "prefix_". That upload holds either the whole map or only the dirty keys. reinitFrom() takes
 * data in that same prefixed form and strips the prefix back off. The server JVM never sets a
 * remote store and never saves.
 */
package com.syrorio.shelp.common.properties;

import com.syrorio.ServerManagement;
import com.syrorio.shelp.tech.TechHelpUIIPCHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import utils.files.AtomicFileOutputStream;
import utils.files.FileUtil;
import utils.progtools.DirtyProperties;
import utils.progtools.time.Time;
import utils.switches.Switches;

/**
 * A set of properties stored under a prefix, kept in an optional local file and
 * optionally sent (gzipped) to a remote store on save.
 */
public abstract class AbstractProperties {

	/**
	 * Null means the local-file load and save both do nothing.
	 */
	private final File localFile;

	@SuppressWarnings("javadoc")
	public AbstractProperties() { localFile = null; }
	public AbstractProperties(File localFile) {
		this.localFile = localFile;
	}

	/**
	 * Null means save() writes only the local file; logout() sets it back to null.
	 */
	private PropertiesSaver server;
	private DirtyProperties props;

	/**
	 * Guards props, server and saveScheduled for callers, the timer task and RemoteUpdate threads.
	 */
	private final Object LOCK = new Object();
	protected abstract String getPrefix();

	/**
	 * Load failures are only printed, so the map can be empty or partly filled, but it is never
	 * left null.
	 */
	private void init() {
		synchronized (LOCK) {
			if (props != null) return;
			props = new DirtyProperties();
			try {
				loadFromLocalFile();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void loadFromLocalFile() throws FileNotFoundException {
		if (localFile != null) {
			// A missing file leaves the map empty rather than failing.
			if (!localFile.exists()) return;
			AtomicFileOutputStream.prepareForReading(localFile);
			FileInputStream fin = new FileInputStream(localFile);
			BufferedInputStream bin = new BufferedInputStream(fin);
			try {
				props.load(bin);
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				FileUtil.robustClose(bin);
			}
		}
	}

	/**
	 * Writes the whole map with unprefixed keys, unlike the remote upload.
	 */
	protected void saveToLocalFile() throws IOException {
		if (localFile != null) {
			AtomicFileOutputStream fout = new AtomicFileOutputStream(localFile);
			try {
				props.store(fout, "Local technican properties");
			} finally {
				fout.close();
			}
		}
	}

	/**
	 * Unlike setRemoteStore, this only swaps an existing store; if none is set, as after logout,
	 * it does nothing.
	 */
	public void overrideRemoteStoreIfItIsSet(PropertiesSaver client) {
		if (ServerManagement.isServerJVM()) return;
		synchronized(LOCK) {
			if (server == null) return;
			server = client;
		}
	}

	/**
	 * Forgets the properties loaded for the technician who logged out and stops uploading them;
	 * the next read loads the local file again.
	 */
	public void logout() {
		synchronized(LOCK) {
			server = null;
			props = null;
		}
	}

	public void setRemoteStore(PropertiesSaver client) {
		if (ServerManagement.isServerJVM()) return;
		synchronized(LOCK) {
			server = client;
		}
	}

	/**
	 * load() adds to the current map, and postProcess then keeps only prefixed keys, so current
	 * unprefixed entries are dropped. markClean() stops the loaded values from being sent back as
	 * changes. Errors are printed and can leave the map partly loaded.
	 */
	public void reinitFrom(byte[] dat) {
		synchronized (LOCK) {
			try {
				GZIPInputStream gzin = new GZIPInputStream(new ByteArrayInputStream(dat));
				if (props == null) {
					props = new DirtyProperties();
				}
				props.load(gzin);
				gzin.close();
				postProcess();
				props.markClean();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	/**
	 * The prefix length plus one also removes the separator, for example "session_width" becomes
	 * "width" for prefix "session". Each resulting entry is printed.
	 */
	private void postProcess() {
		synchronized (LOCK) {
			Properties newProps = (Properties) props.clone();
			props.clear();

			String prefix = getPrefix();
			for (Object key : newProps.keySet()) {
				String keyString = (String) key;
				String value = (String) newProps.get(keyString);
				if (keyString.startsWith(prefix))
					props.setProperty(keyString.substring(prefix.length() + 1), value);
			}
			for (Object key : props.keySet()) {
				Object value = props.get(key);
				System.out.println("[AbstractProperties:" + getPrefix() + "] " + key + " = " + value );
			}
		}
	}

	/**
	 * Returns a copy, so a caller's edits do not touch the map or its dirty state.
	 */
	public Properties getMyProperties() {
		init();
		synchronized(LOCK) {
			return (Properties)props.clone();
		}
	}

	/**
	 * myPrefix is not used; keys are stored as given, and keys absent from mine keep their values.
	 */
	private void setMyProperties(String myPrefix, Properties mine) {
		init();
		synchronized(LOCK) {
			Object keys[] = mine.keySet().toArray();
			for (Object key1 : keys) {
				String key = (String) key1;
				props.setProperty(key, mine.getProperty(key));
			}
		}
	}
	public void setMyPropertiesAndSave(Properties myProperties) {
		setMyProperties(getPrefix(), myProperties);
		save();
	}

	/**
	 * Example: "150" with min 0 and max 100 returns 100; "abc" returns def.
	 */
	public int getIntProp(String key, int def, int min, int max) {
		String s = getProp(key);
		if (s == null)
			return def;
		try {
			int n = Integer.parseInt(s);
			if (n < min) n = min;
			if (n > max) n = max;
			return n;
		} catch (Exception e) {}
		return def;
	}

	/**
	 * A missing or non-numeric value gives def.
	 */
	public int getIntProp(String key, int def) {
		return getIntProp(key, def, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	public boolean getBooleanProp(String key, boolean def) {
		// The default is passed as text, so a missing key yields def; any other text than "true"
		// yields false.
		String s = getProp(key, ""+def);
		try {
			return s.equalsIgnoreCase("true");
		} catch (Exception e) {}
		return def;
	}

	public boolean getBooleanProp(String key) {
		// A missing key makes s null, and the caught exception turns that into false.
		String s = getProp(key);
		try {
			return s.equalsIgnoreCase("true");
		} catch (Exception e) {}
		return false;
	}

	public String getProp(String key) {
		init();
		synchronized(LOCK) {
			String ret = props.getProperty(key);
			return ret;
		}
	}

	public String getProp(String key, String def) {
		init();
		synchronized(LOCK) {
			String ret = props.getProperty(key);
			if (ret == null) return def;
			return ret;
		}
	}

	public void setPropNoSave(String key, String value) {
		init();
		synchronized(LOCK) {
			if (value == null)
				props.remove(key);
			else
				props.setProperty(key, value);
		}
	}
	public void setPropAndSave(String key, String value) {
		setPropNoSave(key, value);
		save();
	}

	/**
	 * At most one timed save is pending; calls made in the meantime only change the map and ride
	 * along with that save.
	 */
	private boolean saveScheduled = false;
	/**
	 * Static, so every instance shares one timer thread.
	 */
	private static Timer propertiesSaveTimer = new Timer();
	/**
	 * Example: calls at 0 ms and 200 ms with 1000 ms give a single save near 1000 ms that holds
	 * both values.
	 */
	public void setPropAndSaveIn(String key, String value, int millisecondsTillSave) {
		setPropNoSave(key, value);
		synchronized(LOCK) {
			if (saveScheduled) return;
			System.out.println("[AbstractProperties] Scheduling save in "+millisecondsTillSave+"ms");
			propertiesSaveTimer.schedule(new TimerTask() {
				public void run() {
					synchronized(LOCK) {
						save();
						saveScheduled = false;
					}
				}
				}, millisecondsTillSave);
			saveScheduled = true;
		}
	}

	/**
	 * Creates a new properties object containing the changed properties, if any.
	 */
	private Properties getChangedPropertiesForMerging() {
		// Marks the map clean before the upload runs; RemoteUpdate re-dirties the keys if the
		// merge fails. Example: dirty key "width" under prefix "session" is sent as
		// "session_width".
		Properties merge;
		synchronized (LOCK) {
			init();
			merge = new Properties();
			for (Iterator dirty = props.getDirtyKeys(); dirty.hasNext();) {
				String key = (String) dirty.next();
				String value = (String) props.get(key);
				merge.put(getPrefix() + "_" + key, value);
			}
			props.markClean();
		}
		return merge;
	}

	/**
	 * Copies every entry whatever its dirty state and does not mark anything clean.
	 */
	private Properties getAllPropertiesForSaving() {
		Properties result;
		synchronized (LOCK) {
			init();
			result = new Properties();
			for (Object key : props.keySet()) {
				String sKey = (String) key;
				String value = props.getProperty(sKey);
				sKey = getPrefix() + "_" + sKey;
				result.setProperty(sKey, value);
			}
		}
		return result;
	}

	/**
	 * Returns null if compressing or storing fails.
	 */
	public byte[] saveAllPropertiesToBytes() {
		Properties prefixedProperties = getAllPropertiesForSaving();

		synchronized (LOCK) {
			try {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				GZIPOutputStream gout = new GZIPOutputStream(bout);
				prefixedProperties.store(gout, "SimpleSuite Properties");
				gout.finish();
				gout.close();
				return bout.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	private boolean amWritable = false;
	/**
	 * When read-only property maps are switched on, save() does nothing unless
	 * this method has been called on the map.
	 */
	public void makeWritable() { amWritable = true; }

	/**
	 * The server JVM never saves. The local file is written first, then the upload runs on its own
	 * thread. Failures are only printed; a failed merge upload leaves its keys to the next save.
	 */
	public void save() {
		if (ServerManagement.isServerJVM()) return;
		if (!amWritable && Switches.SH_readOnlyPropertyMaps) {
			System.out.println("[StaticProperties] Not allowed to save these properties (have not been made writable)");
			return;
		}
		init();
		System.out.println("[StaticProperties] Saving properties locally");

		try {
			saveToLocalFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (server != null) {
			System.out.println("[StaticProperties] Saving properties to remote server");

			Properties prefixedProperties;
			// Both helpers take LOCK themselves, so the map is snapshotted before the compressing
			// block below.
			if (Switches.SH_uploadDirtyPropertiesOnly)
				prefixedProperties = getChangedPropertiesForMerging();
			else
				prefixedProperties = getAllPropertiesForSaving();

			synchronized (LOCK) {
				try {
					if (Switches.SH_uploadDirtyPropertiesOnly) {
						RemoteUpdate ru = new RemoteUpdate(server, true);

						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						GZIPOutputStream gout = new GZIPOutputStream(bout);
						prefixedProperties.store(gout, "SimpleSuite Properties for Merging");
						gout.finish();
						gout.close();

						ru.data = bout.toByteArray();
						ru.merged = prefixedProperties;
						// The thread keeps the store it was given, so a later logout does not stop
						// an upload already started.
						ru.start();

					} else {
						RemoteUpdate ru = new RemoteUpdate(server, false);

						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						GZIPOutputStream gout = new GZIPOutputStream(bout);
						prefixedProperties.store(gout, "SimpleSuite Properties");
						gout.finish();
						gout.close();

						ru.data = bout.toByteArray();
						ru.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * One-shot thread that sends the saved properties to the remote store, and session
	 * properties also to the TechUI over IPC.
	 */
	class RemoteUpdate extends Thread {
		/**
		 * The gzipped, prefixed properties exactly as sent to the store.
		 */
		byte[] data;
		/**
		 * The prefixed keys a merge sends; they are marked dirty again if it fails.
		 */
		Properties merged;
		PropertiesSaver server;
		boolean isPartial;
		public RemoteUpdate(PropertiesSaver server, boolean isPartial) {
			this.server = server;
			this.isPartial = isPartial;
		}
		public void run() {
			try {
				System.out.println("[StaticProperties] Sending Tech Properties");
				Time t = new Time();
				if (isPartial)
					server.mergeTechProperties(getPrefix(), data);
				else
					server.setTechProperties(getPrefix(), data);
				System.out.println("[StaticProperties] Sending Tech Properties took "+t.lap()+"ms");
				// Only runs for the "session" instance, only after the store call succeeds, and
				// sends the same bytes and partial flag.
				if (getPrefix().equals("session") && TechHelpUIIPCHandler.INSTANCE != null) {
					System.out.println("[StaticProperties] Sending Tech Properties to TechUI over IPC");
					TechHelpUIIPCHandler.INSTANCE.sendNewSessionProperties(data, isPartial);
					System.out.println("[StaticProperties] Sending Tech Properties to TechUI over IPC took "+t.lap()+"ms");
				}
			} catch (Throwable t) {
				t.printStackTrace();
				// The next save sends the keys of a failed merge again.
				if (isPartial) {
					synchronized (LOCK) {
						for (Object key : merged.keySet()) {
							// Keys removed since, or a map dropped by logout, are skipped by the
							// null and containsKey checks.
							String unprefixed = ((String) key).substring(getPrefix().length() + 1);
							if (props != null && props.containsKey(unprefixed))
								props.put(unprefixed, props.get(unprefixed));
						}
					}
				}
			}
		}
	}

	/**
	 * The propertiesURI argument receives getPrefix().
	 */
	public interface PropertiesSaver {
		public void mergeTechProperties(String propertiesURI, byte[] data) throws Exception;
		public void setTechProperties(String propertiesURI, byte[] data) throws Exception;
	}
}

/*
 * Keeps an in-memory map from machine ID to its MachineInfo and its pinned app tunnel
 * specifications, and persists the whole map to one encrypted file. loadAllFromDisk fills the map,
 * either from that file or from legacy "SG_" files. A lookup of an unknown ID creates a blank
 * entry. Every change sets a flag that a daemon thread checks every 10 or 20 seconds, so bursts of
 * changes become a single full save. map_LOCK guards the map, and each specification list is
 * locked on its own. The saver never holds the map lock while it writes.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.apptunnel.AppTunnelSpecification;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import utils.encryption.aes.RijndaelDecryptionStream;
import utils.encryption.aes.RijndaelEncryptionStream;
import utils.files.AtomicFileOutputStream;
import valriza.message.Message;
import utils.message.MessageUtils;
import utils.stream.StreamUtils;
import utils.switches.Switches;

public class MachineDB {
	
	// Passphrase used to encrypt the machine database file
	private static final String DATA_SALT = "REPLACE_WITH_MACHINE_DB_KEY";
	
	/**
	 * Entry stored per machine ID; the specification list object doubles as its own lock.
	 */
	private class MachineDetails {
		private MachineInfo machineInfo;
		private final ArrayList<AppTunnelSpecification> specifications = new ArrayList<AppTunnelSpecification>();
		
		public MachineDetails(MachineInfo info) {
			this.machineInfo = info;
		}
		
	}
	
	/**
	 * Directory and database file share the name, giving configuration/accessdb/accessdb.
	 */
	private final File DB = new File("configuration", "accessdb");
	private final File MACHINESDB = new File(DB, "accessdb") ;

	/**
	 * Guards both the map reference and its contents.
	 */
	private final Object map_LOCK = new Object();
	 // permanent list of all machines/information available
	private HashMap<String, MachineDetails> map = new HashMap<String, MachineDetails>();
	
	/**
	 * Ensures at most one save thread is ever started, even when several callers request their
	 * first save at once.
	 */
	private final Object THREAD_LOCK = new Object();
	private SaveThread saveThread;
	
	private void initSaveThread() {
		synchronized(THREAD_LOCK) {
			if (saveThread == null) {
				saveThread = new SaveThread();
				saveThread.start();
			}
		}
	}
	
	/**
	 * Coalesces save requests: any number of requests made during one sleep produce a single save.
	 */
	private class SaveThread extends Thread {
		private boolean requestSave = false;
		
		public SaveThread() {
			super("MachineDB - Save Thread");
			this.setDaemon(true);
		}
		
		public void requestSave() {
			requestSave = true;
		}

		@Override
		public void run() {
			// The loop never ends; an interrupt is only printed, and the loop sleeps again on the
			// next pass.
			while(true) {
				try {
					if (Switches.SH_1839_machineDbSaveLessOften) {
						Thread.sleep(20 * 1000L);
					} else {
						Thread.sleep(10 * 1000L);
					}
				}catch(InterruptedException e) {
					e.printStackTrace();
				}
				// The flag is cleared before saving, so a request made during the save triggers
				// another save on the next pass.
				if (requestSave) {
					requestSave = false;
					saveAllToDisk();
				}
			}
		}
	}
	
	/**
	 * File layout is an int count, then per entry a UTF-8 ID, the MachineInfo, and an int
	 * specification count followed by that many messages. Keys are snapshotted under the lock, and
	 * each entry is then fetched separately, so the map stays usable during I/O.
	 */
	private void saveAllToDisk() {
		long startMillis = System.currentTimeMillis();
		int mapSize = 0;
		ArrayList<String> keys;
		
		synchronized(map_LOCK) {
			if (map == null)
				return;
			keys = new ArrayList<>(map.keySet());
			mapSize = keys.size();
		}
		
		long snapshotMillis = System.currentTimeMillis() - startMillis;
		long openedMillis = -1;
		long savedMillis = -1;
		
		try {
			if (!DB.exists())
				DB.mkdirs();
			
			RijndaelEncryptionStream fout = new RijndaelEncryptionStream(
					new BufferedOutputStream(new AtomicFileOutputStream(MACHINESDB)),DATA_SALT);
			
			openedMillis = System.currentTimeMillis() - startMillis;
			try {
				// The count is written from the snapshot and governs the reader's loop, so every
				// snapshot key must produce a record.
				StreamUtils.writeInt(fout, mapSize);
	
				for (String id : keys) {
					MachineDetails machineDetails;
					
					synchronized(map_LOCK) {
						machineDetails = map.get(id);
					}

					// An entry removed after the snapshot is written as an empty ID only. The
					// loader skips empty IDs without reading further, so the stream stays aligned.
					if (machineDetails == null || machineDetails.machineInfo == null) {
						System.out.println("[MachineDB] Unable to write " + id + ", so will write blank");
						StreamUtils.writeStringUTF8(fout, "");
					} else {
						StreamUtils.writeStringUTF8(fout, id);
						machineDetails.machineInfo.save(fout);
	
						// The list is locked while it is written, so concurrent pin or remove
						// calls cannot change it mid-iteration.
						synchronized(machineDetails.specifications) {
							StreamUtils.writeInt(fout, machineDetails.specifications.size());
							for(AppTunnelSpecification spec : machineDetails.specifications ) {
								MessageUtils.writeMessageNoFlush(fout, spec.toMessage());
							}
						}
					}
				}
			} finally {
				// Close errors are swallowed, so an exception from the write itself is the one
				// that propagates.
				try {
					fout.close();
				} catch (Throwable t) {
				}
			}
			
			
		} catch (IOException ex) {
			// Returns before the legacy cleanup, so "SG_" files are only removed after a
			// successful save.
			System.out.println("[MachineDB] WARNING: Unable to save machine database to file.");
			ex.printStackTrace();
			return;
		}
		
		savedMillis = System.currentTimeMillis() - startMillis;
		// All three timings are measured from the start: snapshot, stream opened, and total. For
		// example, "1ms, 4ms, 37ms".
		System.out.println("[MachineDB] Saved " + snapshotMillis + "ms, " + openedMillis + "ms, " + savedMillis + "ms");

		// Remove any left over SimpleGuide machine files 
		File [] files = DB.listFiles();
		if (files != null && files.length > 0) {
			System.out.println("[MachineDB] Clearing legacy machine info files.");
			for (File f : files) {
				if (f.getName().startsWith("SG_"))
					f.delete();
			}
		}
	}
	
	public String[] getAllMachineIDs() {
		synchronized(map_LOCK) {
			if (map == null) 
				return new String[0];
			
			Set<String> set = map.keySet();
			return set.toArray(new String[0]);
		}
	}
	
	/**
	 * Replaces the current contents rather than merging. clear() keeps the same map object.
	 */
	public void loadAllFromDisk() {
		synchronized(map_LOCK) {

			if (map == null)
				map = new HashMap<String,MachineDetails>();
			else
				map.clear();

			if (DB.exists()) {
				if (MACHINESDB.exists()) {
					try {
						long start = System.currentTimeMillis();
						// Called before opening the file, matching the AtomicFileOutputStream used
						// when saving.
						AtomicFileOutputStream.prepareForReading(MACHINESDB);
						RijndaelDecryptionStream fin = new RijndaelDecryptionStream(
								new BufferedInputStream(new FileInputStream(MACHINESDB)),
								DATA_SALT);
						try {
							int size = StreamUtils.readInt(fin);
							for (int i = 0; i < size; i++) {
								String id = StreamUtils.readStringUTF8(fin);
								// Skips the empty-ID placeholder that saveAllToDisk writes for
								// vanished entries.
								if (id.length() == 0) {
									System.out.println("[MachineDB] Unable to read '" + id + "' at index " + i);
									continue;
								}
								
								MachineDetails details = new MachineDetails(MachineInfo.load(fin));
								// Entries with unreadable MachineInfo are skipped and not added to
								// the map.
								if (details.machineInfo == null) {
									System.out.println("[MachineDB] Machine " + id + " information was not valid");
									continue;
								}
								
								int version = details.machineInfo.getSerialisationVersion();
								// App tunnel specifications are only stored from serialisation version 19
								if (version >= 19) {
									// A specification that can't be parsed is skipped; its message has been read
									// whole, so the stream stays aligned. A failed read ends the load.
									int specs = StreamUtils.readInt(fin);
									for(int ii=0; ii<specs; ii++) {
										Message m = MessageUtils.readMessage(fin);
										try {
											details.specifications.add(AppTunnelSpecification.fromMessage(m));
										}catch(Throwable t) {
											t.printStackTrace();
										}
									}
								}
								// If an ID appears twice, the later record replaces the earlier
								// one.
								map.put(id, details);
								
								System.out.println("[MachineDB] Loaded machine " + id +
										" (" + details.machineInfo.getMachineName() + ")");
							}
							// The count printed is from the file header and includes skipped
							// records.
							System.out.println("[MachineDB] Loaded " + size + " machine metadatas. Took " + (System.currentTimeMillis() - start) + "ms");

						} finally {
							try {
								fin.close();
							} catch(Throwable t) {
							}
						}
						
					} catch(Throwable ex) {
						// Any exception ends the load; the entries read before it remain in the
						// map.
						System.out.println("[MachineDB] WARNING: Unable to process machine database file, even though it exists (" + MACHINESDB.getAbsolutePath() + ")");
						ex.printStackTrace();
					}
				} else {
					// The legacy format is used only when the directory exists without the
					// database file. Each "SG_" file is an entry whose ID is the full file name,
					// prefix included.
					long start = System.currentTimeMillis();
					File[] idFiles = DB.listFiles();
					if (idFiles != null) {
						for(File idFile : idFiles) {
							String id = idFile.getName();
							if (id.startsWith("SG_")) {
								MachineInfo info = MachineInfo.legacy_load(idFile);
								if (info != null)
									map.put(id,new MachineDetails(info));
							}
						}
					}
					System.out.println("[MachineDB] Loaded " + map.size() + " legacy machine metadatas. Took " + (System.currentTimeMillis() - start) + "ms");
				}
			}
		}
	}
	
	/**
	 * Creates and stores a blank MachineInfo for an unknown ID and schedules a save, so lookups of
	 * new IDs also grow the saved database.
	 */
	private MachineDetails getMachineDetailsFor(String machineID) {
		MachineDetails machineDetails;
		
		synchronized(map_LOCK) {
			machineDetails = map.get(machineID);
		}
		
		if (machineDetails == null) {
			machineDetails = new MachineDetails(new MachineInfo(machineID));
			synchronized(map_LOCK) {
				map.put(machineID, machineDetails);
			}
			scheduleSaveInTenSeconds();
		}
		return machineDetails;
	}
	
	/**
	 * Falls back to the ID itself when there is no info, no MachineName, or no name string.
	 */
	public String getShortName(String machineID) {
		MachineInfo info = this.getInfoFor(machineID);
		if (info == null)
			return machineID;
		MachineName name = info.getMachineName();
		if (name == null)
			return machineID;
		if (name.getName() == null)
			return machineID;
		return name.getName();
	}
	
	public MachineInfo getInfoFor(String machineID) {
		MachineDetails details = getMachineDetailsFor(machineID);
		return details.machineInfo;
	}	
	
	/**
	 * A save is scheduled even when nothing was removed. Returns null in that case.
	 */
	public MachineInfo removeInfoFor(String machineID) {
		MachineDetails removedMachineInfo = null;
		synchronized(map_LOCK) {
			removedMachineInfo = map.remove(machineID);
		}
		scheduleSaveInTenSeconds();

		if (removedMachineInfo == null)
			return null;
		return removedMachineInfo.machineInfo;
	}
	
	/**
	 * Returns a copy made under the list lock, so callers can iterate while the list changes.
	 */
	public AppTunnelSpecification[] getAllSpecifications(String machineID) {
		MachineDetails details = getMachineDetailsFor(machineID);
		synchronized(details.specifications) {
			AppTunnelSpecification[] specifications = details.specifications.toArray(new AppTunnelSpecification[0]);
			return specifications;
		}
	}
	
	/**
	 * The list allows duplicates; pinning the same specification twice stores it twice.
	 */
	public void pinSpecificationToMachine(String machineID, AppTunnelSpecification specification) {
		MachineDetails details = getMachineDetailsFor(machineID);
		
		synchronized(details.specifications) {
			details.specifications.add(specification);
		}
		
		scheduleSaveInTenSeconds();
	}
	
	/**
	 * ArrayList.remove uses equals and removes only the first match.
	 */
	public void removeSpecificationFromMachine(String machineID,AppTunnelSpecification specification) {
		MachineDetails details = getMachineDetailsFor(machineID);

		synchronized(details.specifications) {
			details.specifications.remove(specification);
		}
		
		scheduleSaveInTenSeconds();
	}

	/**
	 * Starts the save thread on first use, so nothing is ever saved until some change occurs.
	 */
	private void scheduleSaveInTenSeconds() {
		initSaveThread();
		saveThread.requestSave();
	}
	
	/**
	 * Schedules a save of the whole map rather than of the given machine alone.
	 */
	public void notifyInfoChanged(MachineInfo machineInfo) {
		scheduleSaveInTenSeconds();
	}
	
	
	// For debugging
	public void debug_addMachineInfo(String machineID, MachineInfo machineInfo) {
		// Does not schedule a save; the entry is written to disk only when some other change
		// triggers one.
		map.put(machineID, new MachineDetails(machineInfo));
	}
}

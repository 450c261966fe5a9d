/*
 * Holds alerts and server events in one map keyed by ID, saves that map to an encrypted file, and
 * works out which alerts each machine still needs. add, update, updateState and remove change the
 * map under map_LOCK. For ServerEvents they also keep the log mapping repository and a sorted list
 * of extended offline timeouts in step, and every one of them schedules a save. runAllocations
 * takes a sorted snapshot from getAll, finds the target machines of each active alert, and builds
 * a hash and an update list per machine. It then sends updates, structure resets or empty lists
 * through the listener. loadAllFromDisk refills the map from the file, and a background thread
 * writes the file whenever the serialised bytes change.
 */
package com.syrorio.shelp.proxy.alerts;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.proxy.common.AlertClock;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.AlertLocation;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.ServerEvent;
import com.syrorio.shelp.proxy.types.alertlocs.AllMachinesAloc;
import com.syrorio.shelp.proxy.types.alerts.BasicAlert;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;
import com.syrorio.shelp.proxy.types.alerts.threshold.CPUThreshold;
import com.syrorio.shelp.util.ResourceContainerComparator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import utils.encryption.aes.RijndaelDecryptionStream;
import utils.encryption.aes.RijndaelEncryptionStream;
import utils.files.AtomicFileOutputStream;
import utils.loggingframework.LoggingFramework;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.stream.StreamUtils;
import utils.switches.LocalSwitches;
import utils.switches.Switches;
import utils.udp.Acculog;

public class AlertRegistry implements AlertRegistryAPI {

	/**
	 * When true, loadAllFromDisk throws away whatever it loaded and adds three sample alerts that
	 * target all machines; each add schedules a save, so the samples also reach the file.
	 */
	static boolean TESTING = false;

		/**
		 * Clock sent with the empty list pushed to machines that no active alert targets; a
		 * machine that reports this value back from getAlertModtimeForMachine is treated as
		 * already up to date.
		 */
		static public int CLOCK_EMPTY = -99;
		static public int CLOCK_RESET = 0;


	/**
	 * Logical clock for the registry; its globalClock is read and written under clock_LOCK, stored
	 * as the first long of the saved file and restored first on load.
	 */
	private AlertClock clock = new AlertClock();


	/**
	 * Both fields are set only by setAlertDbDir; ALERTSDB is always the file named "alertsdb"
	 * inside DBDIR.
	 */
	private File DBDIR;
	private File ALERTSDB;


	/**
	 * Guards all and remoteMachineAlertExtendedTimeouts; getMapLOCK exposes it so a caller can
	 * hold it across several calls to this registry.
	 */
	private final Object map_LOCK = new Object();
	/**
	 * Keyed by ResourceContainer.getID(), so storing a second container with the same ID replaces
	 * the first.
	 */
	private HashMap<String, ResourceContainer> all = new HashMap<String, ResourceContainer>();


	/**
	 * One entry per stored ServerEvent that includes a remote-access offline extended event;
	 * duplicate values are allowed, the list is re-sorted ascending after every add, and
	 * remove(Object) drops only the first equal value.
	 */
	private final LinkedList<Long> remoteMachineAlertExtendedTimeouts = new LinkedList<Long>();


	/**
	 * Resolves relative to the working directory, so the data file ends up at
	 * configuration/alertsdb/alertsdb.
	 */
	public AlertRegistry() {
		setAlertDbDir(new File("configuration", "alertsdb"));
	}

	public AlertRegistry(File debugAlternativeAccessDBDirectory) {
		setAlertDbDir(debugAlternativeAccessDBDirectory);
	}



	/**
	 * Marks the alert as modified through updateModifiedClock, the value that getAll and
	 * runAllocations compare against a machine's clock, and then queues a save.
	 */
	public void saveChanges(LocatedAlert la) {
		la.getAlert().updateModifiedClock(this);
		scheduleSaveInTenSeconds();
	}


	/**
	 * Gets the sorted list of remote machine extended timeouts.
	 * @return the timeouts, or null if there are none
	 */
	public long[] getReducedRemoteMachineAlertTimeouts() {
		// Returns null rather than an empty array when there are no timeouts; otherwise the array
		// is a copy of the list, so it is ascending and later changes to the list do not affect
		// it.
		if (remoteMachineAlertExtendedTimeouts.size() == 0)
			return null;

		long[] result = new long[remoteMachineAlertExtendedTimeouts.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = remoteMachineAlertExtendedTimeouts.get(i);

		return result;
	}



	@Override
	public AlertClock getClock() {
		return clock;
	}




	public Object getMapLOCK() {
		return map_LOCK;
	}





	/**
	 * Also empties the log mapping repository and the timeout list, so the map and those two stay
	 * consistent. It does not itself schedule a save; the save thread still writes the change on
	 * its next pass, because the serialised bytes differ.
	 */
	public void clearAll()
	{
		synchronized(map_LOCK)
		{
			all.clear();
			LoggingFramework.INSTANCE.getLogMappingRepository().clear();
			remoteMachineAlertExtendedTimeouts.clear();
		}
	}


	/**
	 * Creates the directory if needed. A directory sitting at the data file's path is deleted,
	 * which File.delete only manages when it is empty, and an empty file is created in its place.
	 * A failure to create the file is printed and otherwise ignored.
	 */
	public void setAlertDbDir(File dbDir)
	{
		DBDIR = dbDir;
		ALERTSDB = new File(DBDIR, "alertsdb");

		DBDIR.mkdirs();
		if (ALERTSDB.isDirectory())
			ALERTSDB.delete();

		if (!ALERTSDB.exists())
		{
			try {
				ALERTSDB.createNewFile();
			} catch (IOException e) {
				System.out.println("[AlertRegistry] Unable to create alert registry: " + ALERTSDB);
				e.printStackTrace();
			}
		}
	}





	/**
	 * Removes by ID, whatever object is stored under that ID. For a ServerEvent it also drops its
	 * log mapping and one matching timeout value, so the timeout list keeps one entry per stored
	 * event.
	 */
	public void remove(ResourceContainer la)
	{
		synchronized(map_LOCK)
		{
			if (CentralDebugging.ALERT_REGISTRY)
				System.out.println("[AlertRegistry] Removing " + la.getName());

			all.remove(la.getID());

			if (la instanceof ServerEvent)
			{
				ServerEvent se = (ServerEvent) la;
				LoggingFramework.INSTANCE.getLogMappingRepository().removeMapping((ServerEvent)la);

				if (se.includesRemoteAccessOfflineExtendedEvent())
				{
					remoteMachineAlertExtendedTimeouts.remove(se.getRemoteAccessMachineExtendedTimeout());
				}
			}



			scheduleSaveInTenSeconds();
		}
	}



	/**
	 * Replaces the stored container with rc. isTriggerOrReset is false for ordinary edits, which
	 * bump the alert's modified clock so allocation sends the edit to machines; trigger and reset
	 * changes do not bump it.
	 */
	public void update(ResourceContainer rc, boolean isTriggerOrReset)
	{
		synchronized(map_LOCK)
		{
			if (CentralDebugging.ALERT_REGISTRY)
				System.out.println("[AlertRegistry] Updating " + rc.getName());


			if (rc instanceof LocatedAlert) {
				LocatedAlert la = (LocatedAlert) rc;


				if (!isTriggerOrReset)
					la.getAlert().updateModifiedClock(this);


					// The incoming copy takes over the stored copy's triggered-machine list, so an
					// edit does not overwrite trigger state that allocation keeps in the registry.
					LocatedAlert mine = (LocatedAlert)all.get(la.getID());
					if (mine != null) {
						la.setTriggeredMachines(mine.getTriggeredMachines());
					}
				}


			// The previous entry is needed to take out its timeout before the new one is added.
			// For example, list [300,600], previous timeout 600 and new timeout 900 gives [300]
			// and then, after add and sort, [300,900].
			ResourceContainer previous = all.get(rc.getID());
			all.put(rc.getID(), rc);


			if (rc instanceof ServerEvent)
			{
				if (previous instanceof ServerEvent)
				{
					if (((ServerEvent)previous).includesRemoteAccessOfflineExtendedEvent())
					{
						remoteMachineAlertExtendedTimeouts.remove(((ServerEvent)previous).getRemoteAccessMachineExtendedTimeout());
					}
				}


				LoggingFramework.INSTANCE.getLogMappingRepository().update((ServerEvent)rc);

				ServerEvent se = (ServerEvent) rc;

				if (se.includesRemoteAccessOfflineExtendedEvent())
				{
					remoteMachineAlertExtendedTimeouts.add(se.getRemoteAccessMachineExtendedTimeout());
					Collections.sort(remoteMachineAlertExtendedTimeouts);
				}
			}


			scheduleSaveInTenSeconds();
		}
	}



	/**
	 * Stores la as it is, without bumping its modified clock or merging triggered machines;
	 * runAllocations uses it after resetting unmatched triggers.
	 */
	public void updateState(LocatedAlert la)
	{
		synchronized(map_LOCK)
		{
			if (CentralDebugging.ALERT_REGISTRY)
				System.out.println("[AlertRegistry] Updating " + la.getName());


			all.put(la.getID(), la);
			scheduleSaveInTenSeconds();
		}
	}



	/**
	 * Alerts get a modified clock only when alerts are not read-only; an existing entry with the
	 * same ID is replaced.
	 */
	@Override
	public void add(ResourceContainer la) {
		synchronized(map_LOCK)
		{
			if (CentralDebugging.ALERT_REGISTRY)
				System.out.println("[AlertRegistry] Adding " + la.getName());


			if ((la instanceof LocatedAlert) && (!Alert.isReadOnly()))
				((LocatedAlert)la).getAlert().updateModifiedClock(this);

			all.put(la.getID(), la);




			if (la instanceof ServerEvent)
			{
				ServerEvent se = (ServerEvent) la;
				addServerEvent(se);
			}



			scheduleSaveInTenSeconds();
		}
	}






	/**
	 * Shared by add and loadAllFromDisk, and both call it while holding map_LOCK.
	 */
	private void addServerEvent(ServerEvent se)
	{
		LoggingFramework.INSTANCE.getLogMappingRepository().addMapping(se);

		if (se.includesRemoteAccessOfflineExtendedEvent())
		{
			remoteMachineAlertExtendedTimeouts.add(se.getRemoteAccessMachineExtendedTimeout());
			Collections.sort(remoteMachineAlertExtendedTimeouts);
		}
	}






	public ResourceContainer get(String id) {
		synchronized(map_LOCK)
		{
			return all.get(id);
		}
	}


	/**
	 * Passes 0, which selects every LocatedAlert whose modified clock is 0 or more, but returns an
	 * empty list while the registry clock itself is still 0 (see the equality check below).
	 */
	public ArrayList<ResourceContainer> getAll()
	{
		return getAll(0);
	}


	public int size()
	{
		return all.size();
	}



	/**
	 * Returns the containers changed at or after modificationClock. A request later than the
	 * registry clock, or equal to it, gives an empty list. Otherwise a LocatedAlert is included
	 * when its modified clock is at least the requested one, and every other container is always
	 * included. For example, with registry clock 50 and a request for 40, an alert at 40 is
	 * included and one at 39 is not.
	 */
	public ArrayList<ResourceContainer> getAll(long modificationClock) {

		if (modificationClock > clock.getCurrentClock()) {
			if (CentralDebugging.PX_ALERT_ALLOCATIONS)
				System.out.println("[AlertsDB] ***Warning: clock requested was later than ours");

			return new ArrayList<ResourceContainer>();
		}

		if (modificationClock == clock.getCurrentClock())
			return new ArrayList<ResourceContainer>();


		if (CentralDebugging.PX_ALERT_LIST)
			System.out.println("[AlertsList] Total " + all.size());


		Object[] alerts = null;

		synchronized(map_LOCK)
		{
			// Copies the values under the lock so that filtering can run without holding it; edits
			// made after the copy are not seen by this call.
			alerts = all.values().toArray();
		}

		ArrayList<ResourceContainer> list = new ArrayList<ResourceContainer>();
		for (Object o : alerts)
		{
			ResourceContainer rc = (ResourceContainer) o;


			if (CentralDebugging.PX_ALERT_LIST)
				System.out.println("[AlertsList] Checking " + rc + "...");

			if (rc instanceof LocatedAlert)
			{
				LocatedAlert la = (LocatedAlert)rc;
				if (la.getAlert().getModifiedClock() >= modificationClock)
				{
					if (CentralDebugging.PX_ALERT_LIST)
						System.out.println("[AlertsList] Adding");

					list.add(la);
				}
			}
			else {
				list.add(rc);
			}
		}


		return list;
	}




	/**
	 * Collects one machine's data for one allocation round: the machine's reported clock, the
	 * alerts it needs, every alert that targets it, and the sum of their hashes.
	 */
	class MachineAlerts {
		long machineModtime = 0;
		ArrayList<Alert> alertsToUpdate = new ArrayList<Alert>();
		ArrayList<Alert> allAlerts = new ArrayList<Alert>();
		/**
		 * A sum of per-alert partial hashes, so alert order does not change it, and long addition
		 * wraps on overflow. It is compared with the hash the machine reports for its own
		 * registry.
		 */
		long allhash;

		Machine machine;

		public MachineAlerts(Machine machine) {
			this.machine = machine;
		}
	}



	/**
	 * Incremented once per runAllocations call and passed to getTargetMachines.
	 */
	long allocationRound = 0;



	/**
	 * Guards alertedMachineCount, which runAllocations overwrites near the end of each run.
	 */
	private Object machineCount_LOCK = new Object();
	private int alertedMachineCount = 0;

	/**
	 * The last calculated count of how many machines are alerted.
	 * Needed for licensing.
	 */
	public int getAlertedMachineCount() {
		synchronized(machineCount_LOCK) {
			return alertedMachineCount;
		}
	}




	/**
	 * Runs allocation in dump mode: every machine counts as online and the named machine's state
	 * is printed in detail. The pushes to machines and the resets of unmatched alert triggers are
	 * skipped.
	 */
	public void dumpAlertState(AlertAllocationListener listener, String machineID) {
		runAllocations(listener, true, machineID);
	}




	/**
	 * Returns alert ID mapped to target machine count, for each active alert that is not server
	 * located.
	 */
	public HashMap<String, Integer> runAllocations(AlertAllocationListener listener) {
		return runAllocations(listener, false, null);
	}






	/**
	 * Works in three passes. The first classifies every container and, for active alerts, fills
	 * one MachineAlerts per target machine. The second decides, per targeted machine, between
	 * sending an update, a structure reset or nothing. The third handles online machines that no
	 * active alert targets.
	 */
	private HashMap<String, Integer> runAllocations(AlertAllocationListener listener, boolean dumpOnly, String dumpMachineID) {


		String prefix = "AlertsDB";


		if (dumpOnly) {
			prefix = "StateDump";
		}





		if (LocalSwitches.DEV_acculogAlertPropagation)
			Acculog.log("[Alert Propagation] ProxyServer is running alert allocations to see if there are alert updates to be sent to machines");

		if (CentralDebugging.PX_ALERT_ALLOCATIONS)
			System.out.println("[" + prefix + "] Checking for Alert updates to be sent out to machines");



		// Read once, so every comparison in this round uses the same registry clock even if alerts
		// are edited during the round.
		long modClock = clock.getCurrentClock();
		allocationRound++;




		Machine[] allMachines = listener.getMachineRegistry().getMachineNamesAdvanced();


		ArrayList<Machine> online = new ArrayList<Machine>();
		for (Machine machine : allMachines) {
			// Outside dump mode, only available machines that support alerts can be targets.
			if (dumpOnly || (machine.isAvailable() && machine.supportsAlerts())) {
				online.add(machine);

				if (LocalSwitches.DEV_acculogAlertPropagation)
					Acculog.log("[Alert Propagation] Machine " + machine.getName() + " is online");
			}
		}




		if (CentralDebugging.PX_ALERT_ALLOCATIONS)
			System.out.println("[" + prefix + "] Allocation round " + allocationRound + ", " + online.size() + " online machines have alerts");


		HashMap<String, String> licensingMap = new HashMap<String, String>();
		HashMap<String, MachineAlerts> machineAlertsMap = new HashMap<String, MachineAlerts>();



		// The sort fixes the order in which alerts are added to each machine's allAlerts and
		// alertsToUpdate lists.
		ArrayList<ResourceContainer> big = getAll();
		Collections.sort(big, new ResourceContainerComparator());


		HashMap<String, Integer> targetCounts = new HashMap<String, Integer>();

		int total = big.size();
		int inactive = 0;
		int serverside = 0;
		int active = 0;

		if (dumpOnly || CentralDebugging.PX_ALERT_ALLOCATIONS)
			System.out.println("[" + prefix + "] " + total + " alerts or events present in total");



		for (ResourceContainer rc : big) {

				// Server-located alerts and any container that is not a LocatedAlert are counted
				// as server side and are never sent to machines.
				if (rc instanceof LocatedAlert)
				{
					LocatedAlert alert = (LocatedAlert)rc;
					AlertLocation aloc = alert.getLocation();

					if (aloc.isServerLocated()) {
						if (CentralDebugging.PX_ALERT_ALLOCATIONS_ADDS) {
							System.out.println("[" + prefix + "] " + alert + " is server located");
						}


						serverside++;


					} else if (!alert.isActive()) {
						if (CentralDebugging.PX_ALERT_ALLOCATIONS_ADDS) {
							System.out.println("[" + prefix + "] " + alert + " is inactive");
						}




						inactive++;


						// Inactive alerts get no targets, but their trigger state is still
						// checked.
						AlertStateManager.verifyState(listener, alert, false);
					} else
					{


						String[] machines = alert.getLocation().getTargetMachines(listener.getMachineRegistry(), online, allocationRound);
						targetCounts.put(alert.getID(), machines.length);


						if (dumpOnly)
							System.out.println("[" + prefix + "] " + alert + " (" + alert.getID() + ") targets " + machines.length + " machines - " + alert.getAlert());
						else if (CentralDebugging.PX_ALERT_ALLOCATIONS)
							System.out.println("[" + prefix + "] " + alert + " (" + alert.getID() + ") targets " + machines.length + " machines");


						active++;


						// Alert is active
						long newsha = 0;
						long oldsha = 0;
						// Hashes are computed only when there is at least one target; otherwise
						// both stay 0 and are never used.
						if (machines.length > 0) {

							if (CentralDebugging.PX_ALERT_HASHES)
								System.out.println("[AlertsHash] Hashing: id=" + alert.getAlert().getID() + " clock=" + alert.getAlert().getModifiedClock());



							// The new hash covers the whole serialised alert, so any change of
							// content changes the machine's sum; the old hash covers the ID only.
							Message hashy = new Message();
							alert.getAlert().toMessage(hashy);

							if (CentralDebugging.PX_ALERT_HASHES)
								System.out.println("[AlertsHash] Hash message: " + hashy);


							// This is the NEW way: hash of the whole alert message
							newsha	= BCUtil.getPartialSha256of(MessageUtils.messageToBytes(hashy));


							// This is the OLD way: hash of the alert ID only, for older machine builds
							oldsha	= BCUtil.getPartialSha256of(alert.getAlert().getID().getBytes(StandardCharsets.US_ASCII));


							if (CentralDebugging.PX_ALERT_HASHES)
								System.out.println("[AlertsHash] " + alert + " hash (+ID:" + alert.getAlert().getID() + ") is new=" + newsha + " old=" + oldsha);
						}



						// Starts with every machine the alert lists as triggered and loses each
						// one that is still a target. For example, triggered {A,B} and targets
						// [B,C] leave {A}, whose trigger is then reset.
						HashMap<String, String> unmatchedTriggers = new HashMap<String, String>();
						for (String id : alert.getTriggeredMachines())
							unmatchedTriggers.put(id, id);


						for (String machineID : machines)
						{
							unmatchedTriggers.remove(machineID); // Still matches, so its trigger state is kept

							// Keyed by machine ID, so a machine targeted by several alerts is
							// counted once.
							if (alert.isActive())
								licensingMap.put(machineID, machineID);


							MachineAlerts maclerts = machineAlertsMap.get(machineID);
							if (maclerts == null) {
								maclerts = new MachineAlerts(listener.getMachineRegistry().getMachineByID(machineID));
								machineAlertsMap.put(machineID, maclerts);
							}

							if (LocalSwitches.DEV_acculogAlertPropagation)
								Acculog.log("[Alert Propagation] Alert " + rc.getName() + " matches machine ID " + machineID);


							// A machine with no known build gets the old hash.
							String machineBuild = maclerts.machine.getBuild();

							// Machines with a newer build use the new hash
							boolean useNewHash = false;
							if (machineBuild != null)
							{
								if (Version.isBuildNewer(Version.BUILD_USES_NEW_ALERTS_HASHING, machineBuild))
									useNewHash = true;
							}



							if (useNewHash)
								maclerts.allhash += newsha;
							else
								maclerts.allhash += oldsha;


							if (CentralDebugging.PX_ALERT_HASHES)
								System.out.println("[" + prefix + "] Machine " + maclerts.machine.getName().getName() + " (" + machineID + ") hash is now " + maclerts.allhash);



							long machineModtime = listener.getAlertModtimeForMachine(machineID);

							// A machine clock ahead of the registry, for example 700 against a
							// registry at 500, is treated as 0 and reset through the listener. The
							// machine then gets every alert, and later a full list.
							if (machineModtime > modClock) {
								System.out.println("[" + prefix + "] Resetting alert clock for " + machineID);

								machineModtime = 0;
								listener.resetAlertModtimeForMachine(machineID);
							}

							long alertModtime = alert.getAlert().getModifiedClock();


							maclerts.machineModtime = machineModtime;
							maclerts.allAlerts.add(alert.getAlert());


								// An alert is skipped only when it is older than the machine's
								// clock and that clock is not ahead of the registry. With a
								// machine at 100, an alert at 99 is skipped while an alert at 100
								// is sent; with a machine at 0, every alert is sent.
								if ((alertModtime < machineModtime) && (machineModtime <= modClock)) {
									if (CentralDebugging.PX_ALERT_ALLOCATIONS_ADDS) {
										System.out.println("[" + prefix + "] Not adding " + alert + " to " + machineID + " (AlertMod=" + alertModtime + ", MachineMod=" + machineModtime + ", RegistryClock=" + modClock + ")");
									}
								} else {
									maclerts.alertsToUpdate.add(alert.getAlert());

									if (CentralDebugging.PX_ALERT_ALLOCATIONS_ADDS) {
										System.out.println("[" + prefix + "] Adding " + alert + " to machine ID " + machineID);
									}
								}
							}


							// Each leftover trigger is reset. updateState then stores the alert
							// without bumping its modified clock, and the new trigger state is
							// pushed.
							if (!dumpOnly && unmatchedTriggers.size() > 0) {
								Iterator<String> mustRemove = unmatchedTriggers.values().iterator();
								while(mustRemove.hasNext()) {
									String idRemove = mustRemove.next();
									AlertStateManager.setAlertReset(
											alert.getID(),
											idRemove,
											listener,
											"alert lists machine as triggered but alert does not match machine");
								}

								updateState(alert);
								listener.pushUpdatedAlertState(alert);
							}
						}
				}
				else {
					serverside++;
				}
		}



		if (dumpOnly || CentralDebugging.PX_ALERT_ALLOCATIONS)
			System.out.println("[" + prefix + "] " + active + "/" + total + " alerts are active (see above)");

		if (dumpOnly || CentralDebugging.PX_ALERT_ALLOCATIONS)
			System.out.println("[" + prefix + "] " + inactive + "/" + total + " alerts are inactive");

		if (dumpOnly || CentralDebugging.PX_ALERT_ALLOCATIONS)
			System.out.println("[" + prefix + "] " + serverside + "/" + total + " alerts are server side");


		synchronized(machineCount_LOCK) {
			// The number of distinct machines targeted by at least one active alert in this round.
			alertedMachineCount = licensingMap.size();
		}



		// Machines sent a structure reset in this round; every other online machine has its
		// transientAlertStructureCount cleared in the last pass.
		HashMap<String, Machine> sentStructuralReset = new HashMap<String, Machine>();





			Iterator<String> each = machineAlertsMap.keySet().iterator();
			while (each.hasNext())
			{
				String machineID = each.next();
				MachineAlerts maclerts = machineAlertsMap.get(machineID);
				MachineInfo macinfo = maclerts.machine.getMachineInfo();



				// A machine clock of 0 means the push is flagged as a full list rather than a
				// delta.
				boolean fullList = maclerts.machineModtime == 0;


				if ((dumpOnly && machineID.equalsIgnoreCase(dumpMachineID)) || CentralDebugging.PX_ALERT_ALLOCATIONS)
				{



					System.out.println("[" + prefix + "] Machine " + maclerts.machine.getName() + " " + machineID + " (aclock=" + maclerts.machineModtime + ") has " + maclerts.allAlerts.size() + " alerts total, " + maclerts.alertsToUpdate.size() + " to be updated");



					System.out.println("    Registry Clock =" + modClock);
					System.out.println("    Machine Clock =" + maclerts.machineModtime);
					System.out.println("    Our Machine Reg Hash =" + maclerts.allhash);


					ArrayList<String> triggered = macinfo.getTriggeredAlertIDs();

					System.out.println("    Triggered Alerts (n=" + triggered.size() + ")");
					for (String id : triggered) {
						ResourceContainer rc = get(id);
						if (rc instanceof LocatedAlert) {
							LocatedAlert la = (LocatedAlert) rc;

							ArrayList<String> alMachines = la.getTriggeredMachines();

							boolean machineTriggered = false;
							for (String alMachineID : alMachines) {
								if (alMachineID.equals(machineID)) {
									machineTriggered = true;
								}
							}

							System.out.println("      " + la.getAlert().getName() + " (" + id + ") (" + (machineTriggered ? "alert agrees" : "WARNING alert does NOT show this machine as triggered") + ")");

							if (!machineTriggered)
								for (String alMachineID : alMachines) {
									Machine triggeredMachine = listener.getMachineRegistry().getMachineByID(alMachineID);
									System.out.println("        Triggered Machine: " + triggeredMachine.getName().getName() + " (" + alMachineID + ")");
								}

						}
						else {
							System.out.println("      " + id + " " + rc);
						}
					}




					if (macinfo.haveAlertRegistryHash())
						System.out.println("    Remote Machine Reg Hash =" + macinfo.getAlertRegistryHash());
					else
						System.out.println("    Remote Machine Reg Hash =(none,0)");






					for (Alert alert : maclerts.alertsToUpdate) {
						System.out.println(alert.toString(4));
					}
				}



				// If updates are pending, they are pushed with the registry clock and the hash
				// sum. If none are pending but the hash the machine reports differs from ours, a
				// structure reset is sent instead. When the hash matches, or the machine reports
				// none, nothing is sent.
				if (maclerts.alertsToUpdate.size() > 0)
				{
					if (!dumpOnly)
						listener.pushAlertsToMachine(machineID, fullList, modClock, maclerts.allhash, maclerts.alertsToUpdate);
				}
				else
				{
					if (macinfo.haveAlertRegistryHash())
					{
						if (maclerts.allhash != macinfo.getAlertRegistryHash())
						{

								if (dumpOnly || CentralDebugging.PX_ALERT_ALLOCATIONS)
									System.out.println("[" + prefix + "] " + active + "/" + total + " alerts are active (see above)");

								if (!dumpOnly)
								{
									// Counts consecutive rounds with a structure reset. After 12
									// in a row, the registry stops sending them and calls
									// resetAlertModtimeForMachine for the machine instead.
									if (macinfo.transientAlertStructureCount < 12)
									{
										listener.pushAlertStructureReset(machineID, maclerts.allAlerts);

										if (dumpOnly || CentralDebugging.PX_ALERT_ALLOCATIONS)
											System.out.println("[" + prefix + "] Sending full alert structure to " + maclerts.machine.getName() + " n=" + macinfo.transientAlertStructureCount);

										sentStructuralReset.put(machineID, maclerts.machine);

										macinfo.transientAlertStructureCount++;
									}
									else
									{
										if (dumpOnly || CentralDebugging.PX_ALERT_ALLOCATIONS)
											System.out.println("[" + prefix + "] Requesting full alert registry reset for " + maclerts.machine.getName());

										listener.resetAlertModtimeForMachine(machineID);
									}
								}
						}
					}
				}
			}


		ArrayList<Alert> empty = new ArrayList<Alert>();
			// Covers online machines that no active alert targets; in dump mode only the requested
			// machine is handled.
			for (Machine machine : online) {
				String machineID = machine.getID();

				if (dumpOnly && !machineID.equalsIgnoreCase(dumpMachineID))
					continue;


				// Any machine not sent a structure reset this round starts counting again from
				// zero.
				if (!sentStructuralReset.containsKey(machineID))
					machine.getMachineInfo().transientAlertStructureCount = 0;

				if (!machineAlertsMap.containsKey(machineID)) {
					long machineModtime = listener.getAlertModtimeForMachine(machineID);


					// Machine shows as triggered but we KNOW it is NOT.
					// We also need to update the alerts in this case.
					try {

						// Exceptions from the lookup or the resets are ignored so that one machine
						// cannot stop the loop for the rest.
						MachineInfo info = listener.getMachineRegistry().getMachineInfo(machineID);
						if (info.hasTriggeredAlerts()) {

								ArrayList<String> alertIDs = info.getTriggeredAlertIDs();

								for (String alertID : alertIDs)
									AlertStateManager.setAlertReset(
											alertID,
											machineID,
											listener,
											"machine lists alert as triggered but no alerts match this machine");

								if (!dumpOnly)
									listener.pushUpdatedMachineAlertState(machineID);
						}

					}
					catch(Exception x) {}




					// Any clock other than CLOCK_EMPTY, including 0, causes another empty
					// full-list push in every round until the machine reports CLOCK_EMPTY.
					if (machineModtime != CLOCK_EMPTY) {

						if (dumpOnly || CentralDebugging.PX_ALERT_ALLOCATIONS)
							System.out.println("[" + prefix + "] Machine " + machine.getName() + " (" + machineID + ") (clock=" + machineModtime + ") has no alerts and needs to be updated");

						if (!dumpOnly)
							listener.pushAlertsToMachine(machineID, true, CLOCK_EMPTY, 0, empty);




					}
					else {
						if (dumpOnly || CentralDebugging.PX_ALERT_ALLOCATIONS)
							System.out.println("[" + prefix + "] Machine " + machine.getName() + " (" + machineID + ") (clock=" + machineModtime + ") has no alerts, is up to date");
					}
				}
			}


		return targetCounts;
	}

	/**
	 * Makes the lazy creation in initSaveThread start only one save thread.
	 */
	private final Object THREAD_LOCK = new Object();
	private SaveThread saveThread;

	/**
	 * Starts the save thread on first use. The write happens on that thread's next pass, up to ten
	 * seconds later, and only if the serialised registry has changed.
	 */
	@Override
	public void scheduleSaveInTenSeconds() {
		initSaveThread();
		saveThread.requestSave();
	}

	private void initSaveThread() {
		synchronized(THREAD_LOCK) {
			if (saveThread == null) {
				saveThread = new SaveThread();
				saveThread.start();
			}
		}
	}




	/**
	 * A daemon thread, so it does not keep the JVM running.
	 */
	private class SaveThread extends Thread {

		private boolean requestSave = false;

		public SaveThread() {
			super("AlertsDB - Save Thread");
			setDaemon(true);
		}

		public void requestSave() {
			requestSave = true;
		}

		/**
		 * Every ten seconds the whole registry is serialised in memory and compared with the last
		 * bytes written, so any change is written on the next pass.
		 */
		@Override
		public void run() {

			// No snapshot is held when the thread starts, so the first pass always writes the
			// state to disk.
			byte[] currentData = null;

			for (;;)
			{
				try {Thread.sleep(10000);} catch (InterruptedException e)	{e.printStackTrace();}

				byte[] latestData = saveToBytes();


				// Serialises repeatedly for half a second and doubles the count to get a rate per
				// second; 300 runs are reported as 600 saves per second.
				if (CentralDebugging.PX_ALERT_TEST_SAVING)
				{

					long T = System.currentTimeMillis() + 500;
					long N = 0;
					while (System.currentTimeMillis() < T)
					{
						saveToBytes();
						N++;
					}

					System.out.println("[AlertsDB] " + (N*2) + " alert registry saves per second");
				}


				// Only write to disk when the serialised registry has changed
				if (!Arrays.equals(currentData, latestData)) {
					currentData = latestData;

					requestSave = false;
					saveAllToDisk();
				}
			}
		}
	}




	/**
	 * Uses the same format as the file, but without encryption and without closing the stream, so
	 * the save thread compares plain serialised bytes.
	 */
	private byte[] saveToBytes() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		saveAllToDisk(bout, false);

		return bout.toByteArray();
	}

	private void saveAllToDisk() {
		synchronized(map_LOCK)
		{
			if (all == null)
			{
				return;
			}



			// A directory at the file path is deleted before writing, as in setAlertDbDir.
			if (ALERTSDB.isDirectory())
				ALERTSDB.delete();

			if (!DBDIR.exists())
				DBDIR.mkdirs();

			try {

				// The encryption stream wraps a buffered AtomicFileOutputStream, and the inner
				// saveAllToDisk closes it because closeOnFinish is true. map_LOCK is held for the
				// whole file write.
				RijndaelEncryptionStream fout = new RijndaelEncryptionStream(new BufferedOutputStream(new AtomicFileOutputStream(ALERTSDB)),
						"ALERTS_DB_KEY_PLACEHOLDER");

				saveAllToDisk(fout, true);

			}
			catch (IOException ex)
			{
				System.out.println("[AlertsDB] WARNING: Unable to save alerts database to file.");

				System.out.println("[AlertsDB] DB: " + ALERTSDB + " (dir:" + ALERTSDB.isDirectory() + ", exists:" + ALERTSDB.exists() + ")");
				System.out.println("[AlertsDB] Dir: " + DBDIR + " (dir:" + DBDIR.isDirectory() + ", exists:" + DBDIR.exists() + ")");

				ex.printStackTrace();
			}
		}
	}

	/**
	 * Format: one long clock, one int count, then one message per container, in HashMap key order.
	 * loadAllFromDisk reads the same sequence back.
	 */
	private void saveAllToDisk(OutputStream out, boolean closeOnFinish)
	{
		long T = System.currentTimeMillis();

		synchronized(map_LOCK) {

			// A is the time spent waiting for map_LOCK, B the time until writing starts, and C the
			// total; they are printed only when one of them exceeds 500 ms and save testing is
			// off.
			long A = System.currentTimeMillis() - T;
			long B = -1;
			long C = -1;

			if (all == null)
			{
				return;
			}



			try
			{
				B = System.currentTimeMillis() - T;

				try
				{
					synchronized(clock.clock_LOCK) {

						// With the switch on and alerts writable, the stored clock is 100000 above
						// the live one. A registry reloaded from this file therefore resumes from
						// the higher value, while the live clock is left unchanged.
						if (Switches.SH_bumpAlertRegistryClockOnSave && (!Alert.isReadOnly())) {
							StreamUtils.writeLong(out, clock.globalClock + 100000L);
						}
						else
							StreamUtils.writeLong(out, clock.globalClock);
					}

					StreamUtils.writeInt(out, all.size());
					for (String id : all.keySet())
					{
						ResourceContainer ra = all.get(id);
						if (ra != null) {

							Message m = ra.toMessage();

							if (CentralDebugging.PX_ALERT_SAVING_LOADING)
								System.out.println("[Alerts] Saved alert:\n" + m.toPretty(PC.REFS));

							MessageUtils.writeMessageNoFlush(out, m);
						}
					}
				}
				finally
				{
					// The stream is closed even when writing fails, and errors from close are
					// ignored.
					if (closeOnFinish)
						try{out.close();} catch(Throwable t) {}
				}
			}
			catch (IOException ex)
			{
				System.out.println("[AlertsDB] WARNING: Unable to save alerts database to file.");
				ex.printStackTrace();
				return;
			}

			C =  System.currentTimeMillis() - T;

			if (!CentralDebugging.PX_ALERT_TEST_SAVING && ((A > 500) || (B > 500) || (C > 500)))
				System.out.println("[AlertsDB] Saved " + A + "ms, " + B + "ms, " + C + "ms");
		}
	}








	private int debug_loadFailures = 0;

	/**
	 * Clears the map first, which also empties the log mappings and timeouts; addServerEvent
	 * rebuilds them for each event read. An entry that fails to convert is skipped and counted. A
	 * failure to read the file adds 1000000, so a count of 1000000 or more means the file itself
	 * could not be processed.
	 */
	public void loadAllFromDisk()
	{
		debug_loadFailures = 0;


		synchronized(map_LOCK)
		{
			boolean resaveRequired = false;

			if (all == null)
				all = new HashMap<String, ResourceContainer>();
			else
				clearAll();


			if (DBDIR.exists())
			{
				if (ALERTSDB.exists())
				{
					try
					{
						long start = System.currentTimeMillis();


						// clean input stream
						AtomicFileOutputStream.prepareForReading(ALERTSDB);

						RijndaelDecryptionStream fin = new RijndaelDecryptionStream(new BufferedInputStream(new FileInputStream(ALERTSDB)),
								"ALERTS_DB_KEY_PLACEHOLDER");

						try
						{
							synchronized(clock.clock_LOCK) {
								clock.globalClock = StreamUtils.readLong(fin);
								System.out.println("[AlertsDB] Logical Clock " + clock.globalClock);
							}


							int size = StreamUtils.readInt(fin);
							for (int i = 0; i < size; i++)
							{
								Message m = MessageUtils.readMessage(fin);
								try {
									ResourceContainer rc = ResourceSerialiser.resourceContainerFromMessage(m);

									if (CentralDebugging.PX_ALERT_SAVING_LOADING)
										System.out.println("[Alerts] Loaded alert:\n" + m.toPretty(PC.REFS));


									// When a duplicate ID is renamed, the file is rewritten at
									// once at the end of the load rather than waiting for the save
									// thread.
									if (Switches.SH_1531_ALERT_ID_DUPLICATES_FIX) {

										if (rc instanceof LocatedAlert) {
											LocatedAlert la = (LocatedAlert) rc;

											boolean saveRequired = sh1531_ensureAlertHasUniqueIDs(la);

											resaveRequired = resaveRequired || saveRequired;
										}
									}


									// A null result is skipped without being counted as a failure.
									if (rc != null)
									{
										all.put(rc.getID(), rc);

										if (rc instanceof ServerEvent)
											addServerEvent((ServerEvent)rc);
									}
								} catch (Exception x) {
									System.out.println("[Alerts] ***Warning, failed to load alert " + m);
									debug_loadFailures++;
								}
							}

							// Prints the count stored in the file, failures included; the later
							// line prints the real map size. A file of 10 entries with 2 failures
							// prints "Loaded 10" and then "8 alerts loaded".
							System.out.println("[AlertsDB] Loaded " + size + " alerts. Took " + (System.currentTimeMillis()-start) + "ms");

						}
						finally
						{
							try {fin.close();} catch(Throwable t) {}
						}
					}
					catch (IOException ex)
					{
						System.out.println("[AlertsDB] WARNING: Unable to process alerts database file, even though it exists (" + ALERTSDB.getAbsolutePath() + ")");
						ex.printStackTrace();

						debug_loadFailures += 1000000;
					}
				}
			}



			// Saves synchronously while still holding map_LOCK, which saveAllToDisk takes again;
			// Java monitors are reentrant.
			if (resaveRequired) {
				System.out.println("[AlertRegistry] A resave has been requested. Perfoming the save now.");
				saveAllToDisk();
			}

		}


		System.out.println("[AlertsDB] " + all.size() + " alerts loaded.");


		if (TESTING) {
			all.clear();


			CPUThreshold cpuHigh = new CPUThreshold();
				cpuHigh.setName("CPU High");
				cpuHigh.setTriggerPercent(75);
				cpuHigh.setTriggerOnOver(true);

			CPUThreshold cpuLow = new CPUThreshold();
				cpuLow.setName("CPU Low");
				cpuLow.setTriggerOnOver(false);
				cpuLow.setTriggerPercent(50);


			BasicAlert simple = new BasicAlert();
				simple.setName("CPU Alert");


			add(new LocatedAlert(cpuHigh, new AllMachinesAloc()));
			add(new LocatedAlert(cpuLow, new AllMachinesAloc()));
			add(new LocatedAlert(simple, new AllMachinesAloc()));
		}
	}



	/**
	 * Ensures that alert IDs are unique in this alert
	 * @return true if changes have been made to the alert
	 */
	public static boolean sh1531_ensureAlertHasUniqueIDs(LocatedAlert la) {

		boolean changed = false;

		// Seeded with the container's own ID. Trigger lists and then reset lists are walked in
		// order: the first use of an ID keeps it, and each later duplicate is replaced in its list
		// by cloneWithNewID, with the new ID recorded too. For example, container X, triggers [X,
		// Y] and resets [Y] lead to cloning the first trigger and the reset. Only BasicAlert is
		// checked; any other alert returns false.
		ArrayList<String> ids = new ArrayList<String>();
			ids.add(la.getID());

		if (la.getAlert() instanceof BasicAlert) {
			BasicAlert ba = (BasicAlert) la.getAlert();

			// ======================= TRIGGERS ===========================
			ArrayList<ArrayList<Alert>> triggers = ba.getTriggers();

			for (ArrayList<Alert> alertList : triggers) {
				for (int i = 0; i < alertList.size(); i++) {
					Alert a = alertList.get(i);

					if (ids.contains(a.getID())) {
						System.out.println("[AlertRegistry] [SH1531] Warning: duplicate IDs found");
						a = a.cloneWithNewID();
						alertList.set(i, a);

						changed = true;
					}

					ids.add(a.getID());
				}
			}

			// ======================= RESETS =============================
			ArrayList<ArrayList<Alert>> resets = ba.getResets();

			for (ArrayList<Alert> alertList : resets) {
				for (int i = 0; i < alertList.size(); i++) {
					Alert a = alertList.get(i);

					if (ids.contains(a.getID())) {
						System.out.println("[AlertRegistry] [SH1531] Warning: duplicate IDs found");
						a = a.cloneWithNewID();
						alertList.set(i, a);

						changed = true;
					}

					ids.add(a.getID());
				}
			}
		}


		return changed;
	}





	/**
	 * Reset to 0 at the start of each loadAllFromDisk.
	 */
	public int sh_debug_getLoadFailureCount() {
		return debug_loadFailures;
	}

}

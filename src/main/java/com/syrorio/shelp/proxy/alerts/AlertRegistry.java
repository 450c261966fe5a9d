/*
 * Holds every alert and event in one ID-keyed map guarded by a single lock, works out which client
 * machines each alert must reach, and persists the map to an encrypted file. Mutators put into the
 * map, mirror ServerEvent entries into the logging framework's mapping repository, stamp located
 * alerts with the shared logical clock, and ask a lazily started daemon thread to save. That
 * thread wakes every ten seconds and serialises the map to bytes. It writes the encrypted file
 * only when those bytes differ from its last write. runAllocations walks the registry, builds
 * per-machine hashes and update lists, and pushes deltas, structure resets or empty lists through
 * the listener; loadAllFromDisk restores the clock and the entries.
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
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import utils.encryption.aes.RijndaelDecryptionStream;
import utils.encryption.aes.RijndaelEncryptionStream;
import utils.files.AtomicFileOutputStream;
import utils.loggingframework.LoggingFramework;
import valriza.message.Message;
import utils.message.MessageUtils;
import utils.stream.StreamUtils;
import utils.switches.Switches;

/**
 * Four locks are in play: map_LOCK guards the map, clock.clock_LOCK guards the global clock while
 * it is written or read back, machineCount_LOCK guards the alerted machine count, and THREAD_LOCK
 * guards creation of the save thread.
 */
public class AlertRegistry implements AlertRegistryAPI
{

    /**
     * When true, loadAllFromDisk discards whatever it loaded and seeds the registry with three
     * sample alerts located on all machines.
     */
    static boolean TESTING = false;

    /**
     * Machine modtime sentinel. runAllocations pushes an empty full list stamped with this value
     * to a machine that no alert targets, and it treats a machine whose stored modtime already
     * equals this value as up to date.
     */
    public static int CLOCK_EMPTY = -99;
    /**
     * A machine modtime of zero makes runAllocations send that machine a full list rather than a
     * delta, and it filters out no alert with a non-negative modified clock.
     */
    public static int CLOCK_RESET = 0;

    /**
     * Logical clock shared with the alerts: updateModifiedClock is passed this registry, getAll
     * compares requests against its current value, and the save and load paths write and read its
     * globalClock field directly under clock_LOCK.
     */
    AlertClock clock = new AlertClock();

    /**
     * Default relative location. setAlertDbDir replaces both paths together, and the database is a
     * file named alertsdb inside this directory.
     */
    private File DBDIR = new File("configuration", "alertsdb");
    private File ALERTSDB = new File(DBDIR, "alertsdb");
    /**
     * Exposed through getMapLOCK so callers can hold it across several registry calls; the methods
     * here synchronize on it again, which Java monitors allow for the thread that already owns it.
     */
    private final Object map_LOCK = new Object();
    /**
     * Keyed by getID of each container. It holds LocatedAlert entries and other ResourceContainer
     * kinds such as ServerEvent, which are also mirrored in the logging framework's mapping
     * repository.
     */
    HashMap<String, ResourceContainer> all = new HashMap<String, ResourceContainer>();

    /**
     * Stamps the alert's modified clock so allocation treats it as changed and sends it to
     * machines whose clock is older, then schedules a save. The map itself is not touched, so the
     * alert must already be the stored instance for the change to be saved.
     */
    public void saveChanges(LocatedAlert la)
    {
        la.getAlert().updateModifiedClock(this);
        scheduleSaveInTenSeconds();
    }

    @Override
    public AlertClock getClock()
    {
        return clock;
    }
    
    public Object getMapLOCK()
    {
        return map_LOCK;
    }

    /**
     * Also clears the log mapping repository, which keeps it in step with the map because every
     * ServerEvent stored here is mirrored there.
     */
    public void clearAll()
    {
        synchronized (map_LOCK)
        {
            all.clear();
            LoggingFramework.INSTANCE.getLogMappingRepository().clear();
        }
    }

    /**
     * Points both paths at a new directory and creates it. Call this before loadAllFromDisk or the
     * first save so that the new location is used.
     */
    public void setAlertDbDir(File dbDir)
    {
        DBDIR = dbDir;
        ALERTSDB = new File(DBDIR, "alertsdb");
        
        // Initialise the alertsdb directory if it doesn't exist
        DBDIR.mkdirs();
        
        // A directory sitting where the database file belongs would block writing the file;
        // File.delete succeeds only on an empty directory.
        if (ALERTSDB.isDirectory()) ALERTSDB.delete();
    }

    /**
     * Removal is by getID, so any instance with the same ID removes the stored entry. The mapping
     * repository is updated only for a ServerEvent.
     */
    public void remove(ResourceContainer la)
    {
        synchronized (map_LOCK)
        {
            if (CentralDebugging.ALERT_REGISTRY)
            {
                System.out.println("[AlertRegistry] Removing " + la.getName());
            }
            all.remove(la.getID());
            if (la instanceof ServerEvent)
            {
                LoggingFramework.INSTANCE.getLogMappingRepository().removeMapping((ServerEvent)la);
            }
            scheduleSaveInTenSeconds();
        }
    }

    /**
     * Replaces the stored entry with rc. For a located alert, a normal edit advances its modified
     * clock so machines receive it, while a trigger or reset change leaves the clock alone.
     */
    public void update(ResourceContainer rc, boolean isTriggerOrReset)
    {
        synchronized (map_LOCK)
        {
            if (CentralDebugging.ALERT_REGISTRY)
            {
                System.out.println("[AlertRegistry] Updating " + rc.getName());
            }
            if (rc instanceof LocatedAlert)
            {
                LocatedAlert la = (LocatedAlert) rc;
                if (!isTriggerOrReset)
                {
                    la.getAlert().updateModifiedClock(this);
                }
                // Make sure we don't dump trigger state for this alert
                LocatedAlert mine = (LocatedAlert)all.get(la.getID());
                if (mine != null)
                {
                    // Putting the incoming copy as it is would replace the triggered machines
                    // recorded on the stored instance; with no stored entry, the copy keeps its
                    // own list.
                    la.setTriggeredMachines(mine.getTriggeredMachines());
                }
            }
            all.put(rc.getID(), rc);
            if (rc instanceof ServerEvent)
            {
                LoggingFramework.INSTANCE.getLogMappingRepository().update((ServerEvent)rc);
            }
            scheduleSaveInTenSeconds();
        }
    }

    /**
     * Stores the alert without advancing its modified clock or touching the mapping repository.
     * runAllocations uses this after resetting stale triggers, so the new trigger state is saved
     * without making the alert look edited to machines.
     */
    public void updateState(LocatedAlert la)
    {
        synchronized (map_LOCK)
        {
            if (CentralDebugging.ALERT_REGISTRY)
            {
                System.out.println("[AlertRegistry] Updating " + la.getName());
            }
            all.put(la.getID(), la);
            scheduleSaveInTenSeconds();
        }
    }



    /**
     * The modified clock is stamped only when alerts are not read-only; otherwise the alert keeps
     * the clock it arrived with. An existing entry with the same ID is replaced.
     */
    @Override
    public void add(ResourceContainer la)
    {
        synchronized (map_LOCK)
        {
            if (CentralDebugging.ALERT_REGISTRY)
            {
                System.out.println("[AlertRegistry] Adding " + la.getName());
            }
            if (la instanceof LocatedAlert)
            {
                if (!Alert.isReadOnly())
                {
                    ((LocatedAlert) la).getAlert().updateModifiedClock(this);
                }
            }
            all.put(la.getID(), la);
            if (la instanceof ServerEvent)
            {
                LoggingFramework.INSTANCE.getLogMappingRepository().addMapping((ServerEvent)la);
            }
            scheduleSaveInTenSeconds();
        }
    }

    /**
     * Returns null when no entry has this ID.
     */
    public ResourceContainer get(String id)
    {
        synchronized (map_LOCK)
        {
            return all.get(id);
        }
    }

    /**
     * Passes clock 0, so every entry is returned whenever the current clock is above zero. With a
     * current clock of 0 or below, this overload returns an empty list.
     */
    public ArrayList<ResourceContainer> getAll()
    {
        return getAll(0L);
    }

    /**
     * Reads the map size without taking map_LOCK.
     */
    public int size()
    {
        return all.size();
    }

    /**
     * Returns located alerts whose modified clock is at or after logicalClock, plus every
     * non-alert container regardless of clock. Example: with a current clock of 50, a request of
     * 40 returns an alert modified at 40 but not one modified at 39. A request of 50 returns
     * nothing because nothing can be newer, and a request of 60 returns nothing with a warning.
     */
    public ArrayList<ResourceContainer> getAll(long logicalClock)
    {
        if (logicalClock > clock.getCurrentClock())
        {
            if (CentralDebugging.PX_ALERT_ALLOCATIONS)
            {
                System.out.println("[" + "AlertsDB" + "]" + " ***Warning: clock requested was later than ours");
            }
            return new ArrayList<ResourceContainer>();
        }

        if (logicalClock == clock.getCurrentClock())
        {
            return new ArrayList<ResourceContainer>();
        }

        if (CentralDebugging.PX_ALERT_LIST)
        {
            System.out.println("[AlertsList] Total " + all.size());
        }
        // Values are copied under the lock and filtered outside it, so the returned list is a
        // snapshot that does not reflect later adds or removes.
        Object[] alerts;
        synchronized (map_LOCK)
        {
            alerts = all.values().toArray();
        }
        ArrayList<ResourceContainer> list = new ArrayList<ResourceContainer>();
        for (Object o : alerts)
        {
            ResourceContainer rc = (ResourceContainer) o;
            if (CentralDebugging.PX_ALERT_LIST)
            {
                System.out.println("[AlertsList] Checking " + rc + "...");
            }
            if (rc instanceof LocatedAlert)
            {
                LocatedAlert la = (LocatedAlert) rc;
                if (la.getAlert().getModifiedClock() >= logicalClock)
                {
                    if (CentralDebugging.PX_ALERT_LIST)
                    {
                        System.out.println("[AlertsList] Adding");
                    }
                    list.add(la);
                }
            } else
            {
                list.add(rc);
            }
        }

        return list;
    }

    /**
     * Per-machine accumulator for a single allocation pass. Every alert targeting the machine goes
     * into allAlerts, those not older than the machine's clock also go into alertsToUpdate, and
     * each alert's hash is added into allhash.
     */
    class MachineAlerts
    {

        /**
         * Machine's alert clock as read from the listener, or 0 after a reset; a value of 0 later
         * selects a full list.
         */
        long machineModtime = 0;
        ArrayList<Alert> alertsToUpdate = new ArrayList<Alert>();
        ArrayList<Alert> allAlerts = new ArrayList<Alert>();
        /**
         * Sum of per-alert hash values. Addition does not depend on order, so the same set of
         * alerts gives the same total in any order, and long overflow simply wraps.
         */
        long allhash;
        Machine machine;

        public MachineAlerts(Machine m)
        {
            this.machine = m;
        }
    }
    /**
     * Incremented at the start of each allocation pass and passed to getTargetMachines together
     * with the online list.
     */
    long allocationRound = 0;

    /**
     * Dumps registry state to console
     *
     * @param listener
     * @param machineID
     */
    public void dumpAlertState(AlertAllocationListener listener, String machineID)
    {
        // Runs a full allocation pass in dump mode. Unavailable machines are included, summary
        // lines are always printed, per-machine detail is printed for machineID only, and listener
        // push calls are skipped. Trigger resets and clock resets found along the way still run.
        runAllocations(listener, true, machineID);
    }

    /**
     * Provides a map containing alert IDs as keys, target counts as values
     *
     * @param listener
     * @return the alerts to target counts
     */
    public HashMap<String, Integer> runAllocations(AlertAllocationListener listener)
    {
        // The returned map holds an entry only for active alerts that are not server located. Each
        // value is the number of target machines found for that alert in this pass.
        return runAllocations(listener, false, null);
    }

    /**
     * The pass runs in three stages. First, per-alert targeting and hashing fill machineAlertsMap.
     * Second, each machine in that map is pushed its delta or a structure reset. Third, a sweep
     * over online machines that no alert targets resets their triggers and sends them an empty
     * list.
     */
    private HashMap<String, Integer> runAllocations(AlertAllocationListener listener, boolean dumpOnly, String dumpMachineID)
    {
        // If dumpOnly -> true: Some debugging output changes
        String prefix = "AlertsDB";

        if (dumpOnly)
        {
            prefix = "StateDump";
        }

        if (CentralDebugging.PX_ALERT_ALLOCATIONS)
        {
            System.out.println("[" + prefix + "]" + " Checking for Alert updates to be sent out to machines");
        }

        // Captured once, so every clock comparison and push in this pass uses the same registry
        // clock even if alerts are edited meanwhile.
        long modClock = clock.getCurrentClock();
        allocationRound++;
        Machine[] allMachines = listener.getMachineRegistry().getMachineNamesAdvanced();
        ArrayList<Machine> online = new ArrayList<Machine>();
        for (Machine machine : allMachines)
        {
            // When dumping, show the state of unavailable machines too
            if (dumpOnly || ((machine.isAvailable()) && (machine.supportsAlerts())))
            {
                online.add(machine);
            }
        }
        if (CentralDebugging.PX_ALERT_ALLOCATIONS)
        {
            System.out.println("[" + prefix + "]" + " Allocation round " + allocationRound + ", " + online.size() + " online machines have alerts");
        }

        // Used as a set of machine IDs targeted by any active alert; its size becomes the alerted
        // machine count.
        HashMap<String, String> licensingMap = new HashMap<String, String>();
        HashMap<String, MachineAlerts> machineAlertsMap = new HashMap<String, MachineAlerts>();

        // getAll with clock 0 yields the whole registry here. Sorting with the comparator keeps
        // the processing order stable from one pass to the next.
        ArrayList<ResourceContainer> big = getAll();
        Collections.sort(big, new ResourceContainerComparator());

        HashMap<String, Integer> targetCounts = new HashMap<String, Integer>();

        int total = big.size();
        int inactive = 0;
        int serverside = 0;
        int active = 0;
        if ((dumpOnly) || (CentralDebugging.PX_ALERT_ALLOCATIONS))
        {
            System.out.println("[" + prefix + "]" + " " + total + " alerts or events present in total");
        }

        for (ResourceContainer rc : big)
        {
            if (rc instanceof LocatedAlert)
            {
                LocatedAlert alert = (LocatedAlert) rc;
                AlertLocation aloc = alert.getLocation();

                // Server-located alerts are not sent to machines and get no target count; they are
                // tallied together with the non-alert entries.
                if (aloc.isServerLocated())
                {
                    if (CentralDebugging.PX_ALERT_ALLOCATIONS_ADDS)
                    {
                        System.out.println("[" + prefix + "]" + " " + alert + " is server located");
                    }
                    serverside++;
                    continue;
                }

                // Inactive alerts target nobody in this pass; verifyState is still called with
                // false for each one.
                if (!alert.isActive())
                {
                    if (CentralDebugging.PX_ALERT_ALLOCATIONS_ADDS)
                    {
                        System.out.println("[" + prefix + "]" + " " + alert + " is inactive");
                    }
                    inactive++;
                    AlertStateManager.verifyState(listener, alert, false);
                    continue;
                }

                // targetCounts is filled even when no machine matches, which gives a count of 0.
                String[] machines = alert.getLocation().getTargetMachines(listener.getMachineRegistry(), online, allocationRound);
                targetCounts.put(alert.getID(), machines.length);

                if (dumpOnly)
                {
                    System.out.println("[" + prefix + "]" + " " + alert + " (" + alert.getID() + ") " + "targets " + machines.length + " machines" + " - " + alert.getAlert());
                } else if (CentralDebugging.PX_ALERT_ALLOCATIONS)
                {
                   System.out.println("[" + prefix + "]" + " " + alert + " (" + alert.getID() + ") " + "targets " + machines.length + " machines");
                }
                active++;

                // Create a hash from this alert for each machine
                long newsha = 0, oldsha = 0;
                // With no targets, both hashes stay 0 and the machine loop below does nothing, so
                // the message is not serialised.
                if (machines.length > 0)
                {
                    if (CentralDebugging.PX_ALERT_HASHES)
                    {
                        System.out.println("[AlertsHash] Hashing: id="+alert.getAlert().getID()+" clock="+alert.getAlert().getModifiedClock());
                    }
                    
                    // The new hash covers the whole alert message, the old one only its ID
                    try
                    {
                        // newsha is taken over the whole serialised alert message, so edits that
                        // change the message change it; oldsha covers only the ID bytes.
                        Message hashy = new Message();
                        alert.getAlert().toMessage(hashy);
                        if (CentralDebugging.PX_ALERT_HASHES)
                        {
                            System.out.println("[AlertsHash] Hash message: "+hashy);
                        }
                        newsha = BCUtil.getPartialSha256of(MessageUtils.messageToBytes(hashy));
                        // ASCII is a charset every Java platform must support, so the empty
                        // handler below is not expected to run; newsha is already set by this
                        // point.
                        oldsha = BCUtil.getPartialSha256of(alert.getAlert().getID().getBytes("ASCII"));

                        if (CentralDebugging.PX_ALERT_HASHES)
                        {
                            System.out.println("[AlertsHash] " + alert + " hash (+ID:"+alert.getAlert().getID()+") is new=" + newsha+" old="+oldsha);
                        }
                    }
                    catch (UnsupportedEncodingException ex)
                    {
                    }
                }
                
                // See if this alert needs to be fixed
                HashMap<String, String> unmatchedTriggers = new HashMap<String, String>();
                // Starts from every machine the alert lists as triggered. The loop below removes
                // each target machine, and whatever remains is a triggered machine the alert no
                // longer targets. Example: triggered {A, B} with targets {B, C} leaves A, which is
                // then reset.
                for (String id : alert.getTriggeredMachines())
                {
                    unmatchedTriggers.put(id, id);
                }

                // Dump any triggers for machines that shouldn't
                for (String machineID : machines)
                {
                    unmatchedTriggers.remove(machineID);

                    if (alert.isActive())
                    {
                        licensingMap.put(machineID, machineID);
                    }

                    // Add the hash to the machine alert state
                    MachineAlerts maclerts = machineAlertsMap.get(machineID);
                    if (maclerts == null)
                    {
                        // One MachineAlerts object is created per machine ID on first use and is
                        // shared by every alert that targets that machine.
                        maclerts = new MachineAlerts(listener.getMachineRegistry().getMachineByID(machineID));
                        machineAlertsMap.put(machineID, maclerts);
                    }
                    
                    // Use the correct hashing for the given machine's installed version
                    String machineBuild = maclerts.machine.getBuild();
                    boolean useNewHash = false;
                    // A machine with no reported build, or one that isBuildNewer does not accept,
                    // gets the ID-only hash.
                    if (machineBuild != null && Version.isBuildNewer(Version.BUILD_USES_NEW_ALERTS_HASHING, machineBuild))
                    {
                        // Use new hashing (i.e. with modification date included in hash)
                        useNewHash = true;
                    }
                    if (useNewHash)
                    {
                        maclerts.allhash += newsha;
                    }
                    else
                    {
                        maclerts.allhash += oldsha;
                    }
                    if (CentralDebugging.PX_ALERT_HASHES)
                    {
                        System.out.println("[" + prefix + "]" + " Machine " + maclerts.machine.getName().getName() + " (" + machineID + ") hash is now " + maclerts.allhash);
                    }

                    long machineModtime = listener.getAlertModtimeForMachine(machineID);
                    // A machine clock ahead of the registry clock is discarded. It is cleared to 0
                    // and reset in the listener, which makes this pass send that machine a full
                    // list. Example: a machine clock of 120 with a registry clock of 100 becomes
                    // 0.
                    if (machineModtime > modClock)
                    {
                        System.out.println("[" + prefix + "]" + " Resetting alert clock for " + machineID);
                        machineModtime = 0;
                        listener.resetAlertModtimeForMachine(machineID);
                    }
                    long alertModtime = alert.getAlert().getModifiedClock();

                    maclerts.machineModtime = machineModtime;
                    maclerts.allAlerts.add(alert.getAlert());

                    // An alert is left out of the delta only when it predates the machine's clock
                    // and that clock does not exceed the registry clock. Example: with registry
                    // 100 and machine 50, an alert at 40 is skipped but alerts at 50 or 60 are
                    // added; with a machine clock of 0, nothing at or above 0 is skipped.
                    if (alertModtime < machineModtime && machineModtime <= modClock)
                    {
                        if (CentralDebugging.PX_ALERT_ALLOCATIONS_ADDS)
                        {
                            System.out.println("[" + prefix + "]" + " Not adding " + alert + " to " + machineID + " (AlertMod=" + alertModtime + ", MachineMod=" + machineModtime + ", RegistryClock=" + modClock + ")");
                        }
                    } else
                    {
                        maclerts.alertsToUpdate.add(alert.getAlert());
                        if (CentralDebugging.PX_ALERT_ALLOCATIONS_ADDS)
                        {
                            System.out.println("[" + prefix + "]" + " Adding " + alert + " to machine ID " + machineID);
                        }
                    }
                }

                // Stale triggers are reset only outside dump mode. The alert is then stored
                // through updateState, which leaves its modified clock alone, and its new state is
                // pushed.
                if (!dumpOnly && unmatchedTriggers.size() > 0)
                {
                    Iterator<String> mustRemove = unmatchedTriggers.values().iterator();
                    while (mustRemove.hasNext())
                    {
                        String idRemove = mustRemove.next();
                        AlertStateManager.setAlertReset(alert.getID(), idRemove, listener, "alert lists machine as triggered but alert does not match machine");
                    }
                    updateState(alert);
                    listener.pushUpdatedAlertState(alert);
                }
            } else
            {
                // We're only interested in alerts
                serverside++;
                continue;
            }
        }
        if ((dumpOnly) || (CentralDebugging.PX_ALERT_ALLOCATIONS))
        {
            System.out.println("[" + prefix + "]" + " " + active + "/" + total + " alerts are active (see above)");
        }
        if ((dumpOnly) || (CentralDebugging.PX_ALERT_ALLOCATIONS))
        {
            System.out.println("[" + prefix + "]" + " " + inactive + "/" + total + " alerts are inactive");
        }
        if ((dumpOnly) || (CentralDebugging.PX_ALERT_ALLOCATIONS))
        {
            System.out.println("[" + prefix + "]" + " " + serverside + "/" + total + " alerts are server side");
        }

        // Written after every pass, dump passes included, so the count reflects the machines
        // targeted in the most recent pass.
        synchronized (machineCount_LOCK)
        {
            alertedMachineCount = licensingMap.size();
        }

        // put stuff out to the machines
        HashMap<String, Machine> sentStructuralReset = new HashMap<String, Machine>();
        // Records the machines that received a structure reset in this pass; the sweep below keeps
        // their retry counter and clears it for every other swept machine.
        Iterator<String> each = machineAlertsMap.keySet().iterator();
        while (each.hasNext())
        {
            String machineID = each.next();
            MachineAlerts maclerts = machineAlertsMap.get(machineID);
            MachineInfo macinfo = maclerts.machine.getMachineInfo();

            // A machine clock of 0, whether reported or just reset above, marks the push as a full
            // list.
            boolean fullList = maclerts.machineModtime == 0;
            // Detail is printed for the dump target machine, or for every machine when allocation
            // debugging is on.
            if (((dumpOnly) && (machineID.equalsIgnoreCase(dumpMachineID))) || ((CentralDebugging.PX_ALERT_ALLOCATIONS)))
            {
                System.out.println("[" + prefix + "]" + " Machine " + maclerts.machine.getName() + " " + machineID + " (aclock=" + maclerts.machineModtime + ") has " + maclerts.allAlerts.size() + " alerts total, " + maclerts.alertsToUpdate.size() + " to be updated");
                System.out.println("    Registry Clock =" + modClock);
                System.out.println("    Machine Clock =" + maclerts.machineModtime);
                System.out.println("    Our Machine Reg Hash =" + maclerts.allhash);

                ArrayList<String> triggered = macinfo.getTriggeredAlertIDs();
                System.out.println("    Triggered Alerts (n=" + triggered.size() + ")");
                for (String id : triggered)
                {
                    ResourceContainer rc = this.get(id);
                    if (rc instanceof LocatedAlert)
                    {
                        LocatedAlert la = (LocatedAlert)rc;
                        ArrayList<String> alMachines = la.getTriggeredMachines();
                        boolean machineTriggered = false;
                        for (String alMachineID : alMachines)
                        {
                            if (alMachineID.equals(machineID)) machineTriggered = true;
                        }
                        System.out.println("      " + la.getAlert().getName() + " (" + id + ") (" + (machineTriggered ? "alert agrees" : "WARNING alert does NOT show this machine as triggered") + ")");
                        if (machineTriggered != true)
                        {
                            for (String alMachineID : alMachines)
                            {
                                Machine triggeredMachine = listener.getMachineRegistry().getMachineByID(alMachineID);
                                System.out.println("        Triggered Machine: "+triggeredMachine.getName().getName()+" ("+alMachineID+")");
                            }
                        }
                    }
                    else
                    {
                        System.out.println("      " + id + " " + rc);
                    }
                }


                if (macinfo.haveAlertRegistryHash())
                {
                    System.out.println("    Remote Machine Reg Hash =" + macinfo.getAlertRegistryHash());
                } else
                {
                    System.out.println("    Remote Machine Reg Hash =(none,0)");
                }
                for (Alert alert : maclerts.alertsToUpdate)
                {
                    System.out.println(alert.toString(4));
                }
            }
            // Any pending delta is pushed together with the registry clock and this pass's hash
            // total for the machine.
            if (maclerts.alertsToUpdate.size() > 0)
            {
                if (dumpOnly)
                {
                } else
                {
                    listener.pushAlertsToMachine(machineID, fullList, modClock, maclerts.allhash, maclerts.alertsToUpdate);
                }
            } else
            {
                // With nothing newer to send, a reported hash that differs from the local total
                // means the machine's alert set does not match the one computed here. A machine
                // with no reported hash is left alone.
                if (macinfo.haveAlertRegistryHash())
                {
                    if (maclerts.allhash != macinfo.getAlertRegistryHash())
                    {
                        if ((dumpOnly) || (CentralDebugging.PX_ALERT_ALLOCATIONS))
                        {
                            System.out.println("[" + prefix + "]" + " " + active + "/" + total + " alerts are active (see above)");
                        }

                        if (dumpOnly)
                        {
                        } else
                        {
                            // Counter so we don't end up in a loop
                            if (macinfo.transientAlertStructureCount < 12)
                            {
                                listener.pushAlertStructureReset(machineID, maclerts.allAlerts);
                                if ((dumpOnly) || (CentralDebugging.PX_ALERT_ALLOCATIONS))
                                {
                                    System.out.println("[" + prefix + "]" + " Sending full alert structure to " + maclerts.machine.getName()+ " n=" + macinfo.transientAlertStructureCount);
                                }
                                sentStructuralReset.put(machineID, maclerts.machine);
                                macinfo.transientAlertStructureCount ++;
                            }
                            else
                            {
                                if ((dumpOnly) || (CentralDebugging.PX_ALERT_ALLOCATIONS))
                                {
                                    System.out.println("[" + prefix + "]" + " Requesting full alert registry reset for " + maclerts.machine.getName());
                                }
                                // Once the counter reaches 12, the machine clock is reset instead,
                                // so a later pass sends a full list. Example: at a count of 11,
                                // one more structure reset is sent and the counter becomes 12; the
                                // next mismatch resets the clock.
                                listener.resetAlertModtimeForMachine(machineID);
                            }
                        }
                    }
                }
            }
        }

        // Tell the machines not in this list to clear themselves
        ArrayList<Alert> empty = new ArrayList<Alert>();
        // In dump mode only the requested machine is swept. The retry counter is cleared for every
        // swept machine that got no structure reset in this pass, so only consecutive mismatches
        // count toward the limit.
        for (Machine machine : online)
        {
            String machineID = machine.getID();

            if ((dumpOnly) && (!machineID.equalsIgnoreCase(dumpMachineID)))
            {
                continue;
            }

            if (!sentStructuralReset.containsKey(machineID))
            {
                machine.getMachineInfo().transientAlertStructureCount = 0;
            }

            // Machines targeted by at least one alert were handled above; the remaining machines
            // should hold no alerts and no triggers.
            if (machineAlertsMap.containsKey(machineID))
            {
                continue;
            }
            long machineModtime = listener.getAlertModtimeForMachine(machineID);

            // See if this machine was triggered previously
            try
            {
                // Each alert the machine still lists as triggered is reset, because no alert
                // targets the machine any more; this also runs in dump mode, where only the push
                // is skipped. Exceptions here are swallowed so that one machine cannot stop the
                // sweep.
                MachineInfo info = listener.getMachineRegistry().getMachineInfo(machineID);
                if (info.hasTriggeredAlerts())
                {
                    ArrayList<String> alertIDs = info.getTriggeredAlertIDs();
                    for (String alertID : alertIDs)
                    {
                        AlertStateManager.setAlertReset(alertID, machineID, listener, "machine lists alert as triggered but no alerts match this machine");
                    }
                    if (!dumpOnly)
                    {
                        listener.pushUpdatedMachineAlertState(machineID);
                    }
                }
            }
            catch (Exception ex)
            {
                // Ignored
            }

            // The empty full list carries CLOCK_EMPTY as its clock and a zero hash; a machine
            // whose clock already equals CLOCK_EMPTY is only reported as up to date.
            if (machineModtime != CLOCK_EMPTY)
            {
                if ((dumpOnly) || (CentralDebugging.PX_ALERT_ALLOCATIONS))
                {
                    System.out.println("[" + prefix + "]" + " Machine " + machine.getName() + " (" + machineID + ") (clock=" + machineModtime + ") has no alerts and needs to be updated");
                }
                if (dumpOnly)
                {
                } else
                {
                    listener.pushAlertsToMachine(machineID, true, CLOCK_EMPTY, 0, empty);
                }
            } else
            {
                if ((dumpOnly) || (CentralDebugging.PX_ALERT_ALLOCATIONS))
                {
                    System.out.println("[" + prefix + "]" + " Machine " + machine.getName() + " (" + machineID + ") (clock=" + machineModtime + ") has no alerts, is up to date");
                }
            }
        }

        return targetCounts;
    }

    /**
     * Number of distinct machines targeted by at least one active alert in the latest allocation
     * pass; it is 0 before any pass.
     */
    private int alertedMachineCount = 0;
    private Object machineCount_LOCK = new Object();
    public int getAlertedMachineCount()
    {
        synchronized (machineCount_LOCK)
        {
            return alertedMachineCount;
        }
    }

    /**
     * saveThread is created at most once, under THREAD_LOCK, and then runs for the life of the
     * process.
     */
    private final Object THREAD_LOCK = new Object();
    private SaveThread saveThread;

    /**
     * The first call starts the save thread. A write then follows on the thread's next ten-second
     * wake-up if the serialised map differs from what it last wrote.
     */
    @Override
    public void scheduleSaveInTenSeconds()
    {
        initSaveThread();
        saveThread.requestSave();
    }

    private void initSaveThread()
    {
        synchronized (THREAD_LOCK)
        {
            if (saveThread == null)
            {
                saveThread = new SaveThread();
                saveThread.start();
            }
        }
    }

    /**
     * Daemon thread that loops forever, so it does not keep the JVM running on exit.
     */
    private class SaveThread extends Thread
    {

        private boolean requestSave = false;

        public SaveThread()
        {
            super("AlertsDB - Save Thread");
            setDaemon(true);
        }

        public void requestSave()
        {
            requestSave = true;
        }

        /**
         * Each cycle sleeps, serialises the map into memory under map_LOCK, and writes the
         * encrypted file only when the bytes differ from the previous write. The first cycle
         * always writes, because comparing null with a byte array is never equal; after that,
         * cycles with no change skip writing.
         */
        @Override
        public void run()
        {

            // State of the alerts database as last written; none yet, so the first pass writes
            byte[] currentData = null;

            while (true)
            {
                // Wait for database to settle
                try
                {
                    // An interrupt only cuts the wait short; the stack trace is printed and the
                    // cycle goes on to compare and save.
                    sleep(10000);
                } catch (InterruptedException ex)
                {
                    ex.printStackTrace();
                }

                // Calculate the proposed new state of the database
                byte[] latestData = saveToBytes();

                // Benchmark mode repeats the in-memory serialisation for 500 ms and doubles the
                // count to get a per-second rate; for example, 300 runs gives 600 saves per
                // second.
                if (CentralDebugging.PX_ALERT_TEST_SAVING)
                {
                    long T = System.currentTimeMillis() + 500;
                    long N = 0;
                    while (System.currentTimeMillis() < T)
                    {
                        saveToBytes();
                        N++;
                    }
                    System.out.println("[" + "AlertsDB" + "]" + " " + (N * 2) + " alert registry saves per second");
                }

                // Only save if the serialised data has changed
                if (Arrays.equals(currentData, latestData))
                {
                    continue;
                }

                // Something has now changed in the database, so we will need to save it
                currentData = latestData;
                // The file is written from a fresh serialisation, not from currentData. Edits made
                // in between therefore go into the file while currentData still holds the earlier
                // bytes, so the next cycle sees a difference and writes again.
                requestSave = false;
                saveAllToDisk();
            }
        }
    }

    /**
     * Uses the same layout as the file, written unencrypted into memory and never closed. It
     * serves only change detection and benchmarking.
     */
    private byte[] saveToBytes()
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        saveAllToDisk(bout, false);
        return bout.toByteArray();
    }

    /**
     * Holds map_LOCK for the whole write. It clears a directory occupying the file path, recreates
     * the database directory, and then writes through the Rijndael stream over a buffer over an
     * AtomicFileOutputStream; the inner overload closes that chain.
     */
    private void saveAllToDisk()
    {
        synchronized (map_LOCK)
        {
            if (all == null)
            {
                return;
            }
            if (ALERTSDB.isDirectory())
            {
                ALERTSDB.delete();
            }
            if (!DBDIR.exists())
            {
                DBDIR.mkdirs();
            }
            try
            {
                RijndaelEncryptionStream fout =
                        new RijndaelEncryptionStream(
                        new BufferedOutputStream(new AtomicFileOutputStream(ALERTSDB)),
                        "ALERTS_DB_KEY_PLACEHOLDER");
                saveAllToDisk(fout, true);
            } catch (IOException ex)
            {
                // An IOException here comes from opening the stream chain; failures during writing
                // are reported by the overload itself.
                System.out.println("[" + "AlertsDB" + "]" + " WARNING: Unable to save alerts database to file.");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Layout: one long for the global clock, one int entry count, then each entry's message in map
     * iteration order. A, B and C are the elapsed milliseconds to acquire map_LOCK, to enter the
     * write, and to finish.
     */
    private void saveAllToDisk(OutputStream out, boolean closeOnFinish)
    {
        long T = System.currentTimeMillis();
        synchronized (map_LOCK)
        {
            long A = System.currentTimeMillis() - T;
            long B = -1, C = -1;

            if (all == null)
            {
                return;
            }

            try
            {
                B = System.currentTimeMillis() - T;
                try
                {

                    // Save the global clock
                    synchronized (clock.clock_LOCK)
                    {
                        // When the switch is on and alerts are writable, the stored clock is
                        // 100000 ahead of the in-memory one, so a later load resumes 100000 above
                        // the clock at save time. Example: a globalClock of 2500 is saved as
                        // 102500, while the in-memory clock stays at 2500.
                        if (Switches.SH_bumpAlertRegistryClockOnSave && (!Alert.isReadOnly()))
                        {
                            StreamUtils.writeLong(out, clock.globalClock + 100000);
                        } else
                        {
                            StreamUtils.writeLong(out, clock.globalClock);
                        }

                    }

                    // Save the contents of the list
                    StreamUtils.writeInt(out, all.size());
                    for (String id : all.keySet())
                    {
                        ResourceContainer ra = all.get(id);
                        if (ra != null)
                        {
                            Message m = ra.toMessage();
                            if (CentralDebugging.PX_ALERT_SAVING_LOADING)
                            {
                                System.out.println("[Alerts] Saved alert:\n" + m.toPretty(PC.REFS));
                            }
                            MessageUtils.writeMessageNoFlush(out, m);
                        }
                    }

                } finally
                {
                    // Only the file path closes the stream; closing a ByteArrayOutputStream has no
                    // effect anyway. Errors while closing are ignored.
                    if (closeOnFinish)
                    {
                        try
                        {
                            out.close();
                        } catch (Throwable e)
                        {
                        }
                    }
                }
            } catch (IOException ex)
            {
                System.out.println("[" + "AlertsDB" + "]" + " WARNING: Unable to save alerts database to file.");
                ex.printStackTrace();
                // Returning here skips the timing line after a failed write.
                return;
            }

            // Timing information
            C = System.currentTimeMillis() - T;
            // Suppressed in benchmark mode, where the loop would otherwise print it many times a
            // second.
            if (!CentralDebugging.PX_ALERT_TEST_SAVING)
            {
                System.out.println("[" + "AlertsDB" + "]" + " Saved " + A + "ms, " + B + "ms, " + C + "ms");
            }
        }
    }

    /**
     * Replaces the registry contents with the file's contents. Existing entries and their log
     * mappings are cleared first, and a missing directory or file leaves the registry empty
     * without error. Entries that fail to convert are logged and skipped, and an IOException
     * part-way through keeps the clock and the entries read so far. If the ID repair changed any
     * alert, the file is rewritten at once.
     */
    public void loadAllFromDisk()
    {
        synchronized (map_LOCK)
        {
            boolean resaveRequired = false;
            
            if (all == null)
            {
                all = new HashMap<String, ResourceContainer>();
            } else
            {
                // clearAll takes map_LOCK again, which the current thread already holds.
                clearAll();
            }
            if (!DBDIR.exists())
            {
                // Not an error
            } else if (!ALERTSDB.exists())
            {
                // Not an error
            } else
            {
                try
                {
                    long start = System.currentTimeMillis();

                    AtomicFileOutputStream.prepareForReading(ALERTSDB);

                    RijndaelDecryptionStream fin =
                            new RijndaelDecryptionStream(
                            new BufferedInputStream(new FileInputStream(ALERTSDB)),
                            "ALERTS_DB_KEY_PLACEHOLDER");
                    try
                    {

                        synchronized (clock.clock_LOCK)
                        {
                            // The clock is restored by assigning its field directly, so whatever
                            // was saved, a bumped value included, becomes the current clock.
                            clock.globalClock = StreamUtils.readLong(fin);
                            System.out.println("[" + "AlertsDB" + "]" + " Logical Clock " + clock.globalClock);
                        }
                        // One message is read per counted entry. A message that fails to convert
                        // is still consumed, so the entries after it stay aligned.
                        int size = StreamUtils.readInt(fin);
                        for (int i = 0; i < size; i++)
                        {
                            Message m = MessageUtils.readMessage(fin);
                            try
                            {
                                ResourceContainer rc = ResourceSerialiser.resourceContainerFromMessage(m);
                                if (CentralDebugging.PX_ALERT_SAVING_LOADING)
                                {
                                    System.out.println("[Alerts] Loaded alert:\n" + m.toPretty(PC.REFS));
                                }

                                // Repair duplicate IDs inside the alert
                                if (Switches.SH_1531_ALERT_ID_DUPLICATES_FIX)
                                {
                                    if (rc instanceof LocatedAlert)
                                    {
                                        LocatedAlert la = (LocatedAlert)rc;
                                        // resaveRequired stays true once any alert has been
                                        // repaired.
                                        boolean saveRequired = AlertRegistry.sh1531_ensureAlertHasUniqueIDs(la);
                                        resaveRequired = resaveRequired || saveRequired;
                                    }
                                }
                                
                                // Add it to the list
                                all.put(rc.getID(), rc);
                                if (rc instanceof ServerEvent)
                                {
                                    LoggingFramework.INSTANCE.getLogMappingRepository().addMapping((ServerEvent)rc);
                                }
                            } catch (Exception x)
                            {
                                System.out.println("[Alerts] ***Warning, failed to load alert " + m);
                            }
                        }
                        System.out.println("[" + "AlertsDB" + "]" + " Loaded " + size + " alerts. Took " + (System.currentTimeMillis() - start) + "ms");
                    } finally
                    {
                        try
                        {
                            fin.close();
                        } catch (Throwable e)
                        {
                        }
                    }
                } catch (IOException ex)
                {
                    System.out.println("[" + "AlertsDB" + "]" + " WARNING: Unable to process alerts database file, even though it exists (" + ALERTSDB.getAbsolutePath() + ")");
                    ex.printStackTrace();
                }
            }
            
            // If a resave is required, we save it now
            if (resaveRequired)
            {
                System.out.println("[AlertRegistry] A resave has been requested. Perfoming the save now.");
                // The save runs while map_LOCK is still held, so no edit can come in between the
                // load and the rewrite.
                saveAllToDisk();
            }
        }
        System.out.println("[" + "AlertsDB" + "]" + " " + all.size() + " alerts loaded.");
        // The sample alerts go through add, so they are stored, and a save is scheduled, like any
        // other addition.
        if (TESTING)
        {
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

    // Ensure that the given located alert has unique IDs
    public static boolean sh1531_ensureAlertHasUniqueIDs(LocatedAlert la)
    {
        // We return true if la was changed
        boolean changed = false;

        // IDs are checked in a fixed order: the located alert's own ID, then each trigger list in
        // turn, then each reset list. Any alert whose ID was already seen is replaced in place by
        // cloneWithNewID, and the new ID is recorded. Example: located ID X, triggers [[A, A]] and
        // resets [[X]] clone the second A and the reset X, and the method returns true. Only
        // BasicAlert contents are checked; other alert types return false.
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(la.getID());

        if (la.getAlert() instanceof BasicAlert)
        {
            BasicAlert ba = (BasicAlert)la.getAlert();
            
            // Check triggers
            ArrayList<ArrayList<Alert>> triggers = ba.getTriggers();
            for (ArrayList<Alert> alertList : triggers)
            {
                for (int i=0; i<alertList.size(); i++)
                {
                    Alert a = alertList.get(i);
                    if (ids.contains(a.getID()))
                    {
                        System.out.println("[AlertRegistry] [SH1531] Warning: duplicate IDs found");
                        a = a.cloneWithNewID();
                        alertList.set(i, a); // Set clone back into structure
                        changed = true; // Indicate that we changed it
                    }

                    ids.add(a.getID());
                }
            }
            
            // Check resets
            ArrayList<ArrayList<Alert>> resets = ba.getResets();
            for (ArrayList<Alert> alertList : resets)
            {
                for (int i=0; i<alertList.size(); i++)
                {
                    Alert a = alertList.get(i);
                    if (ids.contains(a.getID()))
                    {
                        System.out.println("[AlertRegistry] [SH1531] Warning: duplicate IDs found");
                        a = a.cloneWithNewID();
                        alertList.set(i, a); // Set clone back into structure
                        changed = true; // Indicate that we changed it
                    }

                    ids.add(a.getID());
                }
            }
        }

        return changed;
    }
}

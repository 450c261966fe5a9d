/*
 * Holds the proxy-side state of one remote machine: its ID, ping and in-use times, in-use status,
 * service version and build, availability, the nested MachineInfo, problem and queued-action bit
 * flags, and the sessions open on it. The state moves through a binary Message (toMessage and
 * fromMessage must keep the same field order), through XML, and through copyStateFrom, which
 * overwrites this instance from a fresher copy and returns how availability and capability flags
 * changed. Sessions and UI metadata are transient and travel only via copyTransientDataFrom.
 * Setters for availability, auto-updating and queued actions notify MachineChange only when the
 * value really changes and a MachineChange exists.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.VersionUtil;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.MachineChange;
import com.syrorio.shelp.tech.access.model.machine.MachineGroupStats;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import dortanix.jwutils.JWWindowsOS;

import valriza.message.Message;
import utils.progtools.arrays.BitStore;
import utils.switches.Switches;

public class Machine extends AbstractMachine implements TreeElement {
    /**
     * Values of inUse; IN_USE_UNKNOWN is 0, the field's default before anything is set.
     */
    public static final int IN_USE_YES = 1;
    public static final int IN_USE_NO = 2;
    /** Headless */
    public static final int IN_USE_HEADLESS = 3;
    public static final int IN_USE_UNKNOWN = 0;

    // bit indices in the problems bit store
    public static final int MASK_HASH_MISMATCH = 0;
    /**
     * Only bits 0 and 1 are used, so they fit in the single byte toMessage sends.
     */
    public static final int MASK_HTTP_1_0 = 1;
    
    // queued actions field
    public static final int QUEUED_STOP = 0;
    /**
     * Bit indices in queuedActions.
     */
    public static final int QUEUED_RUN_TOOL = 1;
    public static final int QUEUED_MIGRATE = 2;
    
    /** Stored as byte */
    public static final byte PROTOCOL_UDP = 1;
    /** Stored as byte */
    public static final byte PROTOCOL_HTTP = 2;
    /** Stored as byte */
    public static final byte PROTOCOL_HTTPS = 3;
    
    /**
     * Flags indexed by the MASK_ constants; only its first byte is sent in a Message.
     */
    private BitStore problemsBitStore = new BitStore();
    /**
     * Flags indexed by the QUEUED_ constants; sent whole as a byte array.
     */
    private BitStore queuedActions = new BitStore();
    private String machineID;
    private long lastPingTimeMillis;
    private int inUse;
    private String versionWithSub;
    private String build;
    private boolean isAvailable = true;
    private boolean isAutoUpdating = false;
    private MachineInfo info;
    private long lastInUseTimeMillis;
    /**
     * One of the PROTOCOL_ bytes, or 0 when unset; any other value prints as "none".
     */
    private byte pollingProtocol;
    /**
     * Transient, so not part of the Message or XML form; moved across instances by
     * copyTransientDataFrom.
     */
    private transient ArrayList<AbstractSession> activeSessions = new ArrayList();
    private transient Object uiMetadata = null;
    /**
     * Consecutive hash-mismatch reports, capped at 100; drives the MASK_HASH_MISMATCH bit in
     * setProblemHashMismatch.
     */
    private transient int transientHashProblemReportCount = 0;
    
    /**
     * Copies the transient data (sessions and UI metadata) from an old instance.
     */
    public void copyTransientDataFrom(Machine t) {
        // The list reference itself is taken, so both instances then share one session list.
        this.activeSessions = t.activeSessions;
        this.uiMetadata = t.uiMetadata;
    }

    public Machine(String machineID) {
        this.machineID = machineID;
    }
    
    public Machine(Message m) {
        // The ID starts as null and is filled in by fromMessage.
        this((String) null);
        fromMessage(m);
    }
    
    public void setUIMetadata(Object o) {
        this.uiMetadata = o;
    }
    
    public Object getUIMetadata() {
        return uiMetadata;
    }

    /**
     * Carries the deltas from copyStateFrom; the count fields inherited from MachineGroupStats
     * each get -1, 0 or +1.
     */
    public static class MachineChanges extends MachineGroupStats {
        public boolean nameChange = false;
        /** The sessions opened and closed by this change; null when it carries none. */
        public List<AbstractSession> sessionsAdded = null;
        public List<AbstractSession> sessionsRemoved = null;
    }

    private int booleanMinus(boolean b1,boolean b2) {
            // Works like (b1 ? 1 : 0) - (b2 ? 1 : 0): true/false gives 1, false/true gives -1,
            // equal gives 0.
            if(b1 == b2) { return 0; } else if(b1 && !b2) { return 1; } else { return -1; }
    }
    
    public MachineChanges copyStateFrom(TreeElement e)  {
        // The argument must be a Machine or the cast throws. Deltas are worked out from this
        // object's old values before any field is overwritten.
        Machine ref = (Machine) e;
        // storing this so that UI can update itself with any changes
        MachineChanges changes = new MachineChanges();
        changes.nameChange = false;
        
        // Info appearing where there was none counts as a rename.
        if(info == null && ref.getMachineInfo() != null) {
            changes.nameChange = true;
        }
        
        if(info != null && ref.getMachineInfo() != null && !info.getMachineName().equals(ref.getMachineInfo().getMachineName())) {
            changes.nameChange = true;
        }
        
        // Example: this was available and ref is not, so offlineCount is 1 and availableCount is
        // -1.
        changes.offlineCount = booleanMinus(isAvailable(), ref.isAvailable());
        changes.availableCount = booleanMinus(ref.isAvailable(), isAvailable());
        
        // Capability deltas are filled only when the new state is available; otherwise they stay
        // as MachineChanges was built.
        if (ref.isAvailable) {
            changes.monitored = booleanMinus(ref.isMonitored(), isMonitored());
            changes.autoUpdating = booleanMinus(ref.isAutoUpdating(), isAutoUpdating());
            changes.needRestartCount = booleanMinus(ref.needsRestarting(), needsRestarting());
            changes.needUpgradeCount = booleanMinus(ref.needsUpgrading(), needsUpgrading());
            changes.supportsAutoUpdateCount = booleanMinus(ref.supportsAutoUpdating(), supportsAutoUpdating());
            changes.allowMonitoring = booleanMinus(ref.allowMonitoring(), allowMonitoring());
        }
        
        // Must come after the deltas above, which read the old values. machineID, sessions and UI
        // metadata are not copied.
        lastPingTimeMillis = ref.lastPingTimeMillis;
        inUse = ref.inUse;
        versionWithSub = ref.versionWithSub;
        build = ref.build;
        isAvailable = ref.isAvailable;
        info = ref.info;
        isAutoUpdating = ref.isAutoUpdating;
        lastInUseTimeMillis = ref.lastInUseTimeMillis;
        problemsBitStore.setStore(ref.problemsBitStore.getStore());
        pollingProtocol = ref.pollingProtocol;
        queuedActions.setStore(ref.queuedActions.getStore());
        
        return changes;
    }
    
    /**
     * Joins the status fields, each session's string form and info's comparison string with "&",
     * with "SESS" and "INF" marking the sections. ID, ping times, problem bits, polling protocol
     * and queued actions are left out.
     */
    public String toComparisonString() {
        StringBuffer sb = new StringBuffer();
        sb.append(inUse).append("&");
        sb.append(versionWithSub).append("&");
        sb.append(build).append("&");
        sb.append(isAvailable).append("&");
        sb.append(isAutoUpdating).append("&");
        sb.append("SESS").append("&");
        for(int i = 0; i < activeSessions.size(); i++) {
            sb.append(activeSessions.get(i)).append("&");
        }
        sb.append("INF").append("&");
        if(info != null) {
            sb.append(info.toComparisonString());
        }
        return sb.toString();
    }
    
    public boolean equals(Object o) {
        // Identity is the machine ID alone, matching hashCode.
        if(o instanceof Machine) {
            Machine m = (Machine) o;
            return m.machineID.equals(machineID);
        } else {
            return false;
        }
    }

    public String getRemoteUsername() {
        if (info != null) {
            return info.getConsoleUser();
        }
        return null;
    }

    public int hashCode() {
        return machineID.hashCode();
    }

    public void fromMessage(Message m) {
        // The superclass fields come first in the stream.
        super.fromMessage(m);
        machineID = m.getNextString();
        lastPingTimeMillis = m.getNextLong();
        inUse = m.getNextInt();
        // Trims the string and ignores null, so a null version keeps the old value.
        setAccessServiceVersion(m.getNextString());
        isAvailable = m.getNextBoolean();
        // type 4: a nested message holding the machine info
        if (m.getNextType() == 4) {
            info = MachineInfo.fromMessage(m.getNextMessage(), false);
        } else {
            // redundant, a 0 should be next
            info = null;
            // Consumes the 0 that toMessage writes when info is null, keeping the later reads in
            // line.
            m.getNextInt();
        }
        isAutoUpdating = m.getNextBoolean();
        build = m.getNextString();
        // Each later field is read only when version reaches 2, 6, 8 or 11; fields not read keep
        // their current values.
        if(version >= 2) {
            lastInUseTimeMillis = m.getNextLong();
        }
        if(version >= 6) {
            // One byte of problem flags, as toMessage writes it.
            problemsBitStore = new BitStore(new byte[] { m.getNextByte() });
        }
        if(version >= 8) {
            pollingProtocol = m.getNextByte();
        }
        if(version >= 11) {
            queuedActions.setStore(m.getNextByteArray());
        }
    }
    
    public long getLastInUseTimeMillis() {
        return lastInUseTimeMillis;
    }
    
    public void setLastInUseTimeMillis(long lastInUseTimeMillis) {
        this.lastInUseTimeMillis = lastInUseTimeMillis;
    }
    
    public String getPollingProtocolAsString() {
        if (pollingProtocol == PROTOCOL_UDP) {
            return "udp";
        } else if (pollingProtocol == PROTOCOL_HTTP) {
            return "http";
        } else if (pollingProtocol == PROTOCOL_HTTPS) {
            return "https";
        } else {
            return "none";
        }
    }

    public byte getPollingProtocol() {
        return pollingProtocol;
    }

    public void setPollingProtocol(byte protocol) {
        pollingProtocol = protocol;
    }

    public long getLastPingTimeMillis() {
        return lastPingTimeMillis;
    }
    
    public void setLastPingTimeMillis(long lastPingTimeMillis) {
        this.lastPingTimeMillis = lastPingTimeMillis;
    }
    
    public Message toMessage() {
        return toMessage(false);
    }
    
    /**
     * Always writes every field, including the ones fromMessage reads only for higher versions, in
     * the order fromMessage expects. expensiveSuperInfo is passed on to info.toMessage.
     */
    public Message toMessage(boolean expensiveSuperInfo) {
        Message m = new Message();
        super.toMessage(m);
        m.append(machineID);
        m.append(lastPingTimeMillis);
        m.append(inUse);
        m.append(versionWithSub);
        m.append(isAvailable);
        if (info == null) {
            // An int 0 stands in for the missing info so the reader can tell by type.
            m.append(0);
        } else {
            m.append(info.toMessage(expensiveSuperInfo, false));
        }
        m.append(isAutoUpdating);
        m.append(build);
        m.append(lastInUseTimeMillis);
        m.append(problemsBitStore.getStore()[0]);
        m.append(pollingProtocol);
        m.append(queuedActions.getStore());
        return m;
    }
    
    public boolean needsUpgrading() {
        if (versionWithSub == null) { return false; }
        // For a non-null version this is exactly the negation of supportsAutoUpdating; a null
        // version gives false in both.
        return !VersionUtil.isLaterThan("3.12", versionWithSub);
    }
    
    public boolean needsRestarting() {
        // False with no version, a blank one, or when an upgrade is pending; true when the build
        // is unknown. Otherwise false when the build equals the suite's full build, else the
        // result of isFullVersionLaterThan.
        if (versionWithSub == null) { return false; }
        if (versionWithSub.trim().length() == 0) {
            return false;
        }
        if (needsUpgrading()) { return false; }
        if (build == null) { return true; }
        if (build.equals(Version.getSsuiteFullBuildVersion())) {
            return false;
        }
        return VersionUtil.isFullVersionLaterThan(build, Version.getSsuiteFullBuildVersion());
    }
    
    public boolean supportsMonitoring() {
        if (versionWithSub == null) { return false; }
        return VersionUtil.isLaterThan("4.1", versionWithSub);
    }
    
    public boolean supportsAlerts() {
        if (versionWithSub == null) { return false; }
        return VersionUtil.isLaterThan("4.2", versionWithSub);
    }
    
    public boolean supportsAutoUpdating() {
        if (versionWithSub == null) { return false; }
        return VersionUtil.isLaterThan("3.12", versionWithSub);
    }
    
    public String getMachineID() {
        return machineID;
    }
    
    public void setMachineID(String machineID) {
        this.machineID = machineID;
    }
    
    public void setMachineInfo(MachineInfo info) {
        this.info = info;
    }
    
    public MachineInfo getMachineInfo() {
        return info;
    }
    
    public MachineName getMachineName() {
        // Without info the name is parsed from the ID as a path: "0/1/2" gives group ["0","1"] and
        // name "2", as a new object on each call.
        if (info != null) {
            return info.getMachineName();
        } else {
            return MachineName.extractFromNameWithGroup(machineID);
        }
    }
    
    public int isInUse() {
        return inUse;
    }
    
    public void setInUse(int b) {
        inUse = b;
    }
    
    public String getAccessServiceVersion() {
        return getAccessServiceVersion(true);
    }

    public String getAccessServiceVersion(boolean inclSub) {
        if (inclSub) {
            return versionWithSub;
        } else {
            // Keeps the first two parsed numbers joined by a dot.
            int[] parsed = VersionUtil.getMajorMinorSubFrom(versionWithSub);
            return parsed[0] + "." + parsed[1];
        }
    }
    
    public void setAccessServiceVersion(String version) {
        if (version == null) { return; }
        this.versionWithSub = version.trim();
    }
    
    public void setAccessServiceBuild(String build) {
        this.build = build;
    }
    
    public boolean isAvailable() {
        return isAvailable;
    }
    
    public boolean isHeadless() {
        return inUse == IN_USE_HEADLESS;
    }
    
    public void setAvailable(boolean available) {
        // Notifies only on a real change, and online and offline go to separate callbacks.
        boolean isChange = isAvailable != available;
        isAvailable = available;
        if (MachineChange.exists() && isChange) {
            if (available) {
                MachineChange.machineOnline(machineID, this);
            } else {
                MachineChange.machineOffline(machineID, this);
            }
        }
    }
    
    public void setMonitored(boolean monitored) {
        // Needs info to be set.
        info.setIsMonitoring(monitored);
    }
    
    public boolean isMonitored() {
        return info != null && info.isMonitoring();
    }
    
    public boolean isAutoUpdating() {
        return isAutoUpdating;
    }
    
    public void setAutoUpdating(boolean b) {
        // Notifies only when the flag actually changes.
        boolean isChange = isAutoUpdating != b;
        isAutoUpdating = b;
        if (MachineChange.exists() && isChange) {
            MachineChange.machineDataChanged(machineID);
        }
    }
    
    public String toString() {
        if (getMachineName() != null) {
            return getMachineName().toString();
        } else {
            return machineID;
        }
    }

    public static Machine createTestMachine() {
        return createTestMachine(false);
    }
    
    /**
     * IDs are "0" to "number-1" and every index divisible by 3 starts offline: for 6 machines, 0
     * and 3. setAvailable may fire MachineChange callbacks.
     */
    public static Machine[] createMachinesFast(int number) {
        Machine[] arr = new Machine[number];
        for(int i = 0; i < arr.length; i++) {
            arr[i] = new Machine(i+"");
            if(i % 3 == 0) {
                arr[i].setAvailable(false);
            } else {
                arr[i].setAvailable(true);
            }
            arr[i].versionWithSub = "4.1";
        }
        return arr;
    }
    
    public void debug_clearSessions() {
        activeSessions.clear();
    }
    
    public static Machine createTestMachine(boolean random) {
        Random r = new Random();
        // Builds a random machine: one of three versions, a ping in the last 60 seconds, inUse 1
        // or 2, and 0 to 4 sessions only when available.
        Machine machine = new Machine(r.nextLong() + " - madeupid");
        machine.setAvailable(r.nextBoolean());
        switch(r.nextInt(3)) {
            case 0: machine.versionWithSub = "3.11"; break;
            case 1: machine.versionWithSub = "4.1"; break;
            case 2: machine.versionWithSub = "4.2"; break;
        }
        machine.setMachineInfo(MachineInfo.createTestData(machine.machineID));
        machine.setMonitored(true);
        machine.setLastPingTimeMillis(System.currentTimeMillis() - r.nextInt(60000));
        machine.setInUse(r.nextInt(2) + 1);
        if (machine.isAvailable) {
            int sessionCount = r.nextInt(5);
            ArrayList list = new ArrayList();
            for(int i = 0; i < sessionCount; i++) {
                list.add(AccessSession.createTestSession(machine));
            }
            machine.activeSessions = list;
        }
        if (machine.versionWithSub.equals("4.2")) {
            // With the suite's own build, a "4.2" machine gets false from needsRestarting unless
            // an upgrade is needed.
            machine.build = Version.getSsuiteFullBuildVersion();
        }
        return machine;
    }

    public void fromXML(String string) {
        TypeUtil.fromXML(string, this);
    }

    public String getRootTag() {
        return "Machine";
    }

    public void handleXMLElement(String node, String inner, String attribsSpaced) {
        // Unknown tags go to the superclass.
        if (node.equals("MachineID")) {
            machineID = inner;
        } else if (node.equals("LastPingTimeMillis")) {
            lastPingTimeMillis = Long.parseLong(inner);
        } else if (node.equals("InUse")) {
            inUse = Integer.parseInt(inner);
        } else if (node.equals("ServiceVersion")) {
            // Stored as given, without the trimming setAccessServiceVersion applies.
            versionWithSub = inner;
        } else if (node.equals("IsAvailable")) {
            isAvailable = Boolean.parseBoolean(inner);
        } else if (node.equals("MachineInfo")) {
            String xml = inner;
            // Creates info keyed by the current ID if needed, then fills it from the inner XML.
            if (info == null) {
                info = new MachineInfo(machineID);
            }
            TypeUtil.fromXML(xml, info, false);
        } else {
          super.handleXMLElement(node, inner, attribsSpaced);
        }
    }

    /**
     * Writes only ID, ping time, in-use, version, availability, info and superclass data; build,
     * auto-update, problem bits, protocol, queued actions and last in-use time are left out.
     * Children are indented one tab deeper.
     */
    public void toXML(StringBuffer xml, int tabCount) {
        String tabs = TypeUtil.getTabString(tabCount);
        xml.append(tabs).append("<Machine>\n");
        TypeUtil.append(xml, "MachineID", machineID, tabCount + 1);
        TypeUtil.append(xml, "LastPingTimeMillis", lastPingTimeMillis, tabCount + 1);
        TypeUtil.append(xml, "InUse", inUse, tabCount + 1);
        TypeUtil.append(xml, "ServiceVersion", versionWithSub, tabCount + 1);
        TypeUtil.append(xml, "IsAvailable", isAvailable, tabCount + 1);
        if(info != null) {
            info.toXML(xml, tabCount + 1);
        }
        super.toXML(xml, tabCount + 1);
        xml.append(tabs).append("</Machine>\n");
    }

    public int getActiveSessionCount() {
        if (activeSessions == null) {
            return 0;
        }
        return activeSessions.size();
    }
    
    public JWWindowsOS.RDPSessionInfo[] getRDPSessions() {
        // Needs info to be set.
        return info.getRDPSessions();
    }
    
    public int getRDPSessionCount() {
        return info.getRDPSessionCount();
    }
    
    public void removeActiveSession(AccessSession session) {
        activeSessions.remove(session);
    }

    public void addActiveSession(AbstractSession session) {
        // Duplicates are ignored, so a session is listed once.
        if (!activeSessions.contains(session)) {
            activeSessions.add(session);
        }
    }
    
    public ArrayList<AbstractSession> getActiveSessions() {
        return activeSessions;
    }

    /**
     * The sessions this client has been told of: the technicians' (true) or the remote work
     * app's (false) access sessions, in the order they were added.
     */
    public ArrayList<AccessSession> getActiveSessions_ClientOnly(boolean technicianSessions) {
        // Keeps only AccessSessions whose isRemoteWorkSession differs from the flag, so true
        // selects the non-remote-work ones; other session types are dropped.
        ArrayList<AccessSession> result = new ArrayList<AccessSession>();
        for (AbstractSession session : getActiveSessions_ClientOnly()) {
            if (session instanceof AccessSession && ((AccessSession) session).isRemoteWorkSession() != technicianSessions) {
                result.add((AccessSession) session);
            }
        }
        return result;
    }

    public int getActiveSessionCount_ClientOnly(boolean technicianSessions) {
        return getActiveSessions_ClientOnly(technicianSessions).size();
    }

    public ArrayList<AbstractSession> getActiveSessions_ClientOnly() {
        // Never null: returns a fresh empty list when there is no session list.
        return activeSessions == null ? new ArrayList<AbstractSession>() : activeSessions;
    }

    public int getActiveSessionCount_ClientOnly() {
        return getActiveSessionCount();
    }

    /**
     * True while a remote work session is open on this machine.
     */
    public boolean isRemoteWorking() {
        return getActiveSessionCount_ClientOnly(false) > 0;
    }
    
    public boolean matchesFilter(String filter) {
        // The filter must be non-null; it is lower-cased once and each check below tries it in
        // turn.
        filter = filter.toLowerCase();
        if (super.matchesFilter(filter)) { 
            return true; 
        }
        // The version is searched as stored, not lower-cased.
        if(versionWithSub != null && versionWithSub.contains(filter)) {
            return true;
        }
        
        // "sg_" searches the ID for the rest: "sg_12" matches any ID containing "12".
        if(filter.toLowerCase().startsWith("sg_")) {
            String trimmedFilter = filter.substring(3);
            if(machineID != null && machineID.contains(trimmedFilter)) {
                return true;
            }
        }
        
        if(info != null && info.matchesFilter(filter)) {
            return true;
        }
        
        // A machine never pinged also matches the localised "unknown" text.
        if(getLastPingTimeMillis() == 0) {
            if(Language.get("UNKNOWN").toLowerCase().contains(filter)) {
                return true;
            }
        }
        
        return false;
    }

    public static Machine[] createRandomMachines(int count) {
        Machine[] arr = new Machine[count];
        for(int i = 0; i < arr.length; i++) {
            arr[i] = Machine.createTestMachine(true);
        }
        return arr;
    }
    
    /**
     * Create a balanced multi-hierarchy particularly useful for rendering the tree.
     * 
     * Creates a hierarchy like so:
     * 0/0/0
     * 0/0/1
     * 0/1/0
     * 0/1/1
     * ...
     * 1/0/0
     * 1/0/1
     * ...
     * n/n/n
     * 
     * This is so we can test the hierarchy and see what happens.
     * 
     * @param width number of entries on each of the three levels
     */
    public static Machine[] createBalancedHierarchyTestData(int width) {
        // Yields width cubed machines in ID order: width 2 gives 8, "0/0/0" to "1/1/1". Info is
        // rebuilt after the ID changes so its name follows the new ID.
        Machine[] result = new Machine[width * width * width];
        int count = 0;
        for(int i = 0; i < width; i++) {
            for(int j = 0; j < width; j++) {
                for(int k = 0; k < width; k++) {
                    Machine machine = createTestMachine();
                    machine.setMachineID(i + "/" + j + "/" + k);
                    machine.info = MachineInfo.createTestData(machine.getMachineID());
                    result[count++] = machine;
                }
            }
        }
        return result;
    }

    public String getBuild() {
        return build;
    }

    @Override
    public String getOsSummary() {
        // Without info the OS getters fall back to fixed values: this text, base type 3, variant
        // -1, arch 1.
        if(info != null) {
            return info.getOsNameWithBitness();
        } else {
            return Language.get("UNKNOWN");
        }
    }
    
    @Override
    public int getOsBaseType() {
        if(info != null) {
            return info.getOS();
        } else {
            return 3;
        }
    }
    
    @Override
    public int getOsVariant() {
        if(info != null) {
            return info.getOsVariant();
        } else {
            return -1;
        }
    }
    
    @Override
    public int getOsLinuxArch() {
        if(info == null) {
            return 1;
        } else {
            // 2 for 64-bit, 1 otherwise
            if(info.is64bit()) {
                return 2;
            } else {
                return 1;
            }
        }
    }

    public boolean isLaterThan(int laterThanMajor, int laterThanMinor) {
        // Strictly later in major.minor, sub ignored: version "4.2" against (4,1) is true, against
        // (4,2) false, and "5.0" against (4,9) is true. A parse error prints its trace and gives
        // false.
        String versionString = getAccessServiceVersion();
        if (versionString == null) { return false; }
        try {
            int[] parsedVersion = VersionUtil.getMajorMinorSubFrom(versionString);
            int maj = parsedVersion[0];
            int min = parsedVersion[1];
            
            if (maj == laterThanMajor) {
                if (min > laterThanMinor) {
                    return true;
                }
            } else if (maj > laterThanMajor) {
                return true;
            }
            return false;
        } catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public boolean allowMonitoring() {
        if(info == null) { return false; }
        return info.allowMonitoring();
    }
    
    public boolean allowScripting() {
        if(info == null) { return false; }
        return info.allowScripting();
    }
    
    public void setMachineGroup(String[] path) {
        // Sets the group on whatever getMachineName returns, which comes from info when info is
        // present.
        MachineName name = getMachineName();
        name.setGroup(path);
    }
    
    @Override
    public String getID() {
        return getMachineID();
    }
    
    @Override
    public void setName(MachineName name) {
        // Needs info to be set.
        getMachineInfo().setOverwriteName(name);
    }
    
    @Override
    public MachineName getName() {
        return getMachineName();
    }

    public boolean isProblemHashMismatch() {
        return problemsBitStore.get(MASK_HASH_MISMATCH);
    }
    
    public boolean isProblemHTTP_1_0() {
        return problemsBitStore.get(MASK_HTTP_1_0);
    }

    public void setProblemHashMismatch(boolean problem) {
        // With the switch on, each true report adds one (capped at 100) and false resets to 0, so
        // only the fourth report in a row sets the bit. With it off, one true report jumps to 100
        // and sets the bit at once.
        if (Switches.SH_noReportTrustWarningsInitially) {
            if (problem == true) {
                transientHashProblemReportCount++;
                if (transientHashProblemReportCount > 100) { transientHashProblemReportCount = 100; }
            } else {
                transientHashProblemReportCount = 0;
            }
        } else {
            if (problem == true) {
                transientHashProblemReportCount = 100;
            } else {
                transientHashProblemReportCount = 0;
            }
        }
        problemsBitStore.set(MASK_HASH_MISMATCH, transientHashProblemReportCount >= 4);
    }
    
    public void setProblemHTTP10Problem(boolean problem) {
        problemsBitStore.set(MASK_HTTP_1_0, problem);
    }
    
    public boolean hasAnyProblem() {
        return problemsBitStore.get(MASK_HTTP_1_0) || problemsBitStore.get(MASK_HASH_MISMATCH);
    }

    public void toProperties(Properties p) {
        p.put("machineName", getMachineName().toString());
        p.put("machineID", getMachineID());
    }

    public void clearAllQueuedActions(boolean requiresNotify) {
        // Reads the flags before clearing, so a notice is sent only when something was queued.
        boolean isChange = queuedActions.get(QUEUED_MIGRATE) ||
                           queuedActions.get(QUEUED_STOP) ||
                           queuedActions.get(QUEUED_RUN_TOOL);
        queuedActions.clear();
        if(requiresNotify && MachineChange.exists() && isChange) {
            MachineChange.machineDataChanged(machineID);
        }
    }

    public boolean hasRunToolQueued() {
        return queuedActions.get(QUEUED_RUN_TOOL);
    }

    public boolean hasStopQueued() {
        return queuedActions.get(QUEUED_STOP);
    }
    
    public boolean hasMigrateQueued() {
        return queuedActions.get(QUEUED_MIGRATE);
    }
    
    public void setQueuedActionsState(boolean hasMigrate, boolean hasRunTool, boolean hasStop) {
        // Compares against the old flags before writing, so a call that changes nothing sends no
        // notice.
        boolean isChange = hasMigrate != queuedActions.get(QUEUED_MIGRATE) ||
                           hasStop != queuedActions.get(QUEUED_STOP) ||
                           hasRunTool != queuedActions.get(QUEUED_RUN_TOOL);
        queuedActions.set(QUEUED_RUN_TOOL, hasRunTool);
        queuedActions.set(QUEUED_STOP, hasStop);
        queuedActions.set(QUEUED_MIGRATE, hasMigrate);
        if(MachineChange.exists() && isChange) {
            MachineChange.machineDataChanged(machineID);
        }
    }
}

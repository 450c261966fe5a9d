/*
 * Holds the last known state of one remote machine, identified and compared only by machineID. It
 * is filled from a message whose later fields depend on the inherited version. fromMessage reads
 * the ID, ping time, in-use count, service version, availability, optional MachineInfo,
 * auto-update flag and build, then the version-gated extras. The name and OS summary come from
 * MachineInfo when it is present, and otherwise from machineID or a placeholder text.
 * toComparisonString renders a subset of fields for comparing two snapshots.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.VersionUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.hierarchy.model.TreeElement;

import java.util.ArrayList;

import valriza.message.Message;

import utils.progtools.arrays.BitStore;

public class Machine extends AbstractMachine implements TreeElement {

    private final long creationTime = System.currentTimeMillis();

    /**
     * Replaced from one byte in messages of version 6 or later; otherwise it keeps its empty
     * default.
     */
    private BitStore problemsBitStore = new BitStore();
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
    private byte pollingProtocol;

    private transient ArrayList<AccessSession> activeMachineSessions = new ArrayList<>();
    private transient ArrayList<AccessSession> activeRemoteWorkSessions = new ArrayList<>();
    private transient Object uiMetadata = null;
    private transient int transientHashProblemReportCount = 0;

    public Machine(String machineID) {
        this.machineID = machineID;
    }

    /**
     * Starts with a null ID that fromMessage then replaces; the String cast selects the ID
     * constructor.
     */
    public Machine(Message m, MachineScreenshotCache cache) {
        this((String) null);
        fromMessage(m, cache);
    }

    public Machine(Message m) {
        this((String) null);
        fromMessage(m);
    }

    /**
     * Builds space-separated (name:value) tokens and skips null values. For example, inuse 2, a
     * null version, build b, available true and autoupdating false give (inuse:2) (build:b)
     * (available:true) (autoupdating:false).
     */
    public static class ComparisonString {

        StringBuilder sb = new StringBuilder();

        public void appendField(String fieldName, boolean field) {
            appendField(fieldName, String.valueOf(field));
        }

        public void appendField(String fieldName, int field) {
            appendField(fieldName, String.valueOf(field));
        }

        public void appendField(String fieldName, String value) {
            if (value == null) {
                return;
            }

            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append("(").append(fieldName).append(":").append(value).append(")");
        }

        @Override
        public String toString() {
            return sb.toString();
        }
    }

    /**
     * Leaves out machineID, ping and last-in-use times, polling protocol and the problem and
     * queued-action stores, so two snapshots that differ only in those give the same string.
     */
    public String toComparisonString() {

        ComparisonString result = new ComparisonString();

        //  Manually enter the fieldnames, of relevant fields.
        result.appendField("inuse", inUse);

        result.appendField("versionwithsub", versionWithSub);
        result.appendField("build", build);
        result.appendField("available", isAvailable);
        result.appendField("autoupdating", isAutoUpdating);

        if (info != null) {
            info.toComparisonString(result);
        }

        return result.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode rest on machineID alone, so two snapshots of the same machine are
        // equal whatever their other state.
        if (o instanceof Machine) {
            Machine m = (Machine) o;
            return m.machineID.equals(this.machineID);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.machineID.hashCode();
    }

    @Override
    public void fromMessage(Message m) {
        fromMessage(m, null);
    }

    /**
     * Fields must be read in the sender's exact order. The version checks below read the inherited
     * version field, so each extra field is consumed only from messages of version 2, 6, 8 or 11
     * and later respectively.
     */
    public void fromMessage(Message m, MachineScreenshotCache cache) {
        super.fromMessage(m);

        machineID = m.getNextString();
        lastPingTimeMillis = m.getNextLong();

        inUse = m.getNextInt();

        setAccessServiceVersion(m.getNextString());

        isAvailable = m.getNextBoolean();

        //  Get the info every time if it's available.
        if (m.getNextType() == 4) {
            //  Propagate information to form machine name.
            info = MachineInfo.fromMessage(m.getNextMessage(), false, cache);
        } else {
            //  Throw away the int which would have came next!
            info = null;
            // With info null, getMachineName parses machineID and getOsSummary reports the unknown
            // text.
            m.getNextInt();
        }

        isAutoUpdating = m.getNextBoolean();

        build = m.getNextString();

        if (version >= 2) {
            lastInUseTimeMillis = m.getNextLong();
        }

        if (version >= 6) {
            problemsBitStore = new BitStore(new byte[]{m.getNextByte()});
        }

        if (version >= 8) {
            pollingProtocol = m.getNextByte();
        }

        if (version >= 11) {
            // Unlike problemsBitStore, the existing store object is kept and only its contents are
            // replaced.
            queuedActions.setStore(m.getNextByteArray());
        }
    }

    public String getMachineID() {
        return machineID;
    }

    public MachineName getMachineName() {
        if (info != null) {
            return info.getMachineName();
        }
        return MachineName.extractFromNameWithGroup(machineID);
    }

    public String getAccessServiceVersion() {
        return getAccessServiceVersion(true);
    }

    /**
     * Without the sub part, the parsed major and minor are rejoined; for example, parts 5, 3 and
     * 12 give 5.3.
     */
    public String getAccessServiceVersion(boolean includeSub) {
        if (includeSub) {
            return versionWithSub;
        }

        int[] parts = VersionUtil.getMajorMinorSubFrom(versionWithSub);

        return parts[0] + "." + parts[1];
    }

    /**
     * A null version is ignored, so the previous value stays; any other version is stored trimmed.
     */
    public void setAccessServiceVersion(String version) {
        if (version == null) {
            return;
        }
        versionWithSub = version.trim();
    }

    @Override
    public String toString() {
        if (getMachineName() != null) {
            return getMachineName() + "";
        }
        return machineID;
    }

    @Override
    public String getOsSummary() {
        if (info != null) {
            return info.getOsNameWithBitness(false);
        }
        return Language.get("UNKNOWN");
    }

    /**
     * True only for strictly later versions. With version 4.2, (4, 1) and (3, 9) give true, but
     * (4, 2) gives false. A null version or a parse exception gives false.
     */
    public boolean isLaterThan(int laterThanMajor, int laterThanMinor) {

        String version = getAccessServiceVersion();
        if (version == null) {
            return false;
        }

        try {
            int[] parts = VersionUtil.getMajorMinorSubFrom(version);
            int maj = parts[0];
            int min = parts[1];

            //  If the major version is the same.
            if (maj == laterThanMajor) {
                //  If the minor version is higher, we are later.
                if (min > laterThanMinor) {
                    return true;
                }
            } else if (maj > laterThanMajor) {
                //  If the major version is higher, we are greater than.
                return true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return false;
    }

    @Override
    public String getID() {
        return getMachineID();
    }

    @Override
    public MachineName getName() {
        return getMachineName();
    }
}

/*
 * Raises or clears a disk alert from machine statistics, in one of two modes. In percentage mode
 * it compares the highest drive usage percent with a percent threshold. In free space mode it
 * compares each drive's free bytes with a byte threshold. machineStats is the entry point: it
 * rebuilds the per-drive status text used as context, runs the chosen mode, writes reason and
 * passes the outcome to updateTriggeredState. Exclusion strings are compiled lazily into patterns
 * and handed, with isExclude, to the Stats queries. toMessage and fromMessage carry every setting
 * in one fixed order.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.threshold.generic.SimplePercentThreshold;
import com.syrorio.shelp.util.SimpleRegex;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Pattern;

import utils.message.Message;
import utils.message.TypedMap;
import utils.osstats.Stats;
import utils.progtools.DataUtil;

/**
 * Alert that triggers when disk usage (in percent) or free disk space is over a defined threshold or below it.
 */
public class DiskSpaceThreshold extends Alert implements SimplePercentThreshold {
    public static final String ID = "DiskSpaceTrigger";
    /**
     * Values for mode; fromMessage falls back to MODE_PERCENTAGE for messages older than version
     * 10.
     */
    public static final byte MODE_PERCENTAGE = 0, MODE_FREE_SPACE = 1;
    private byte mode = MODE_PERCENTAGE; // percentage mode or free space mode.
    private double diskSpacePercentageThreshold = 90; // The threshold percentage in percentage mode.
    /**
     * Free space threshold as a count of freeSpaceThresholdUnits, so the byte threshold is their
     * product; 2.5 with units of 1073741824 gives 2684354560 bytes.
     */
    private double freeSpaceThresholdValue;
    private long freeSpaceThresholdUnits;
    private boolean over = true; // Trigger on over.
    /**
     * Minimum disk size, also as a count of minimumDiskSizeUnits; machineStats multiplies the two
     * and passes the byte value to getMaxDiskUsagePercent.
     */
    private double minimumDiskSize;
    private long minimumDiskSizeUnits;
    /**
     * Formats whole numbers with grouping, so a usage of 89.6 percent prints as 90 and 2684354560
     * prints as 2,684,354,560.
     */
    private DecimalFormat df = new DecimalFormat("###,###,###,###,###,###,##0");

    @Override
    public String getReason() {
        return reason;
    }

    /**
     * Both are rewritten on each machineStats call and stay null until the first one.
     */
    String diskStatus, reason;

    @Override
    public ArrayList<String> getContextKeys() {
        ArrayList<String> keys = new ArrayList<String>();
        keys.add(KEY_DISKS_STATUS);
        return keys;
    }

    @Override
    public TypedMap getContext() {
        TypedMap map = new TypedMap();
        map.setString(KEY_DISKS_STATUS, diskStatus);
        return map;
    }

    @Override
    public boolean canCreateCorollary() {
        return true;
    }

    @Override
    public Alert createCorollary() {
        // The copy keeps the thresholds, mode and exclusions, but its direction is flipped, so one
        // alert fires above the threshold and its corollary fires below it.
        DiskSpaceThreshold clone = (DiskSpaceThreshold) cloneWithNewID();
        clone.over = !clone.over;
        return clone;
    }

    @Override
    public String getTypeNameKey() {
        return "ALERT_DISK_SPACE_NAME";
    }

    @Override
    public String getTypeDescKey() {
        return "ALERT_DISK_SPACE_DESC";
    }

    @Override
    public String getTypeIconKey() {
        return "images/svg/technology/screen.svg,48";
    }

    @Override
    public String getTypeOverlayKey() {
        return "images/svg/computing/database.svg,24";
    }

    @Override
    public String getResourceKey() {
        return "ALERT_CONFIG_TRIGGER_DISK_LVL";
    }

    @Override
    public String getResourceUnit() {
        return "%";
    }

    @Override
    public String getDefaultName() {

        // Percentage mode names the alert by its percent; the other branch names it by the byte
        // threshold rendered through DataUtil.getSensibleSize.
        if (mode == MODE_PERCENTAGE) {
            if (over) {
                return Language.get("ALERT_DISK_SPACE_OVER", diskSpacePercentageThreshold + "%");
            }

            return Language.get("ALERT_DISK_SPACE_UNDER", diskSpacePercentageThreshold + "%");
        }

        // The product is truncated to whole bytes before formatting, the same way machineStats
        // computes the threshold.
        String sensibleSize = DataUtil.getSensibleSize((long) (freeSpaceThresholdUnits * freeSpaceThresholdValue));

        if (over) {
            return Language.get("ALERT_DISK_FREE_SPACE_OVER", sensibleSize);
        }

        return Language.get("ALERT_DISK_FREE_SPACE_UNDER", sensibleSize);
    }

    /** Returns true if this alert is checking disk space using percentages. **/
    public boolean isPercentageMode() {
        return mode == MODE_PERCENTAGE;
    }

    @Override
    public void setTriggerOnOver(boolean b) {
        this.over = b;
    }

    @Override
    public boolean getTriggerOnOver() {
        return over;
    }

    @Override
    public void setTriggerPercent(double d) {
        this.diskSpacePercentageThreshold = d;
    }

    @Override
    public double getTriggerPercent() {
        return diskSpacePercentageThreshold;
    }

    public void setFreeSpace(double value, long units) {
        this.freeSpaceThresholdUnits = units;
        this.freeSpaceThresholdValue = value;
    }

    public double getFreeSpaceValue() {
        return this.freeSpaceThresholdValue;
    }

    public long getFreeSpaceUnits() {
        return this.freeSpaceThresholdUnits;
    }

    public double getMinimumDiskSize() {
        return this.minimumDiskSize;
    }

    public long getMinimumDiskSizeUnits() {
        return this.minimumDiskSizeUnits;
    }

    public void setMinimumDiskSize(double n, long u) {
        this.minimumDiskSize = n;
        this.minimumDiskSizeUnits = u;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    @Override
    public boolean isServerSideOnly() {
        return false;
    }

    @Override
    public void toMessage(Message m) {
        super.toMessage(m);
        // The field order here must match fromMessage exactly, since the reader takes values by
        // position.
        m.append(diskSpacePercentageThreshold);
        m.append(over);
        m.append(mode);
        m.append(freeSpaceThresholdValue);
        m.append(freeSpaceThresholdUnits);
        m.append(minimumDiskSize);
        m.append(minimumDiskSizeUnits);

        // A null exclusion list is written as an empty array, so the reader always finds an array
        // in this slot.
        if (exclusions == null) {
            m.append(new String[0]);
        } else {
            m.append(exclusions);
        }

        m.append(this.isExclude);
    }

    @Override
    public void fromMessage(Message m) {
        super.fromMessage(m);
        diskSpacePercentageThreshold = m.getNextDouble();
        over = m.getNextBoolean();

        // Messages below version 10 carry only the percent and the direction; the mode is forced
        // to percentage and the other fields keep their current values.
        if (version >= 10) {
            mode = m.getNextByte();
            freeSpaceThresholdValue = m.getNextDouble();
            freeSpaceThresholdUnits = m.getNextLong();
            minimumDiskSize = m.getNextDouble();
            minimumDiskSizeUnits = m.getNextLong();
            exclusions = m.getNextStringArray();
            // Clears the compiled patterns so getExclusionPatterns rebuilds them from the
            // exclusions just read.
            exclusionPatterns = null;

            // isExclude is read only from version 14 on; older messages leave it at its current
            // value.
            if (version >= 14) {
                this.isExclude = m.getNextBoolean();
            }

        } else {
            mode = MODE_PERCENTAGE;
        }
    }

    public static final String KEY_DISKS_STATUS = "${CONTEXT_KEY_DISKS}";

    @Override
    public void machineStats(Stats stats) {
        // Minimum disk size in bytes, truncated to a long.
        long minNum = (long) (minimumDiskSizeUnits * minimumDiskSize);
        StringBuilder status = new StringBuilder();
        boolean ON;
        // The status text lists every drive Stats reports; the exclusions take no part in it.
        Stats.DiskSpaceStatistic drives[] = stats.getDiskSpaceStatistic();

        if (drives != null) {
            for (Stats.DiskSpaceStatistic drive : drives) {
                if (CentralDebugging.ALERT_DISK_SPACE_DEBUG)
                    System.out.println("[DiskSpaceThreshold] Disk: " + drive.name + " / used:" + drive.used + " / free:" + drive.free + " / perc:" + drive.getDiskUsagePercent() + " / " + drive.isRecovery + " / "
                            + drive.isShared);

                status.append("${ALERT_CONTEXT_DISK_NAME}").append(drive.name).append(" / ").append("${ALERT_CONTEXT_DISK_USED}").append(drive.used).append(" / ").append("${ALERT_CONTEXT_DISK_FREE}").append(drive.free)
                        .append(" / ").append("${ALERT_CONTEXT_DISK_PERC}").append(drive.getDiskUsagePercent()).append(" / ").append("${ALERT_CONTEXT_DISK_RECOVERY}").append(drive.isRecovery).append(" / ")
                        .append("${ALERT_CONTEXT_DISK_SHARED}").append(drive.isShared);
                status.append("\n");
            }
        }

        this.diskStatus = status.toString();

        if (CentralDebugging.ALERT_DISK_SPACE_DEBUG) {
            System.out.println("[DiskSpaceThreshold] Minimum size is " + minNum);
        }

        // This loop only prints the exclusions for debugging and changes no state.
        if (exclusions != null) {
            for (String s : exclusions) {
                if (CentralDebugging.ALERT_DISK_SPACE_DEBUG) {
                    System.out.println("[DiskSpaceThreshold] " + (this.isExclude ? "Excluding" : "Including") + " '" + s + "'");
                }
            }
        }

        if (mode == MODE_PERCENTAGE) {
            if (CentralDebugging.ALERT_DISK_SPACE_DEBUG) {
                System.out.println("[DiskSpaceThreshold] Checking percentage " + diskSpacePercentageThreshold + " over:" + over);
            }

            StringBuffer diskInfo = new StringBuffer();
            // diskInfo is filled by the Stats call and becomes the start of reason.
            double actualMax = stats.getMaxDiskUsagePercent(minNum, getExclusionPatterns(), this.isExclude, diskInfo);

            if (CentralDebugging.ALERT_DISK_SPACE_DEBUG) {
                System.out.println("[DiskSpaceThreshold] Max disk usage percentage is " + actualMax);
            }

            // A usage equal to the threshold goes to the else branch; with a threshold of 90 and a
            // maximum of 90, ON becomes the opposite of over.
            if (actualMax > diskSpacePercentageThreshold) {
                reason = diskInfo.toString() + " " + df.format(actualMax) + "% ${ALERT_CONTEXT_DISK_MAX_USED} > " + diskSpacePercentageThreshold + "%";
                // In the branch above the threshold the alert is on when it watches for over, and
                // the else branch turns this around.
                ON = over;
            } else {
                reason = diskInfo.toString() + " " + df.format(actualMax) + "% ${ALERT_CONTEXT_DISK_MAX_USED} < " + diskSpacePercentageThreshold + "%";
                ON = !over;
            }

        } else {
            if (CentralDebugging.ALERT_DISK_SPACE_DEBUG) {
                System.out.println("[DiskSpaceThreshold] Checking free space size " + this.freeSpaceThresholdValue + "/" + this.freeSpaceThresholdUnits + " over:" + over);
            }

            // Check in bytes.
            ON = false;
            long threshold = (long) (this.freeSpaceThresholdUnits * this.freeSpaceThresholdValue);

            if (CentralDebugging.ALERT_DISK_SPACE_DEBUG) {
                System.out.println("[DiskSpaceThreshold] Threshold free disk space is " + threshold + " bytes");
            }

            // The loop stops at the first drive whose free space passes the threshold in the
            // watched direction, so reason names only that drive.
            for (Stats.DiskSpaceStatistic dis : stats.getMeaningfulDriveList(getExclusionPatterns(), this.isExclude)) {
                long free = dis.free;

                if (CentralDebugging.ALERT_DISK_SPACE_DEBUG) {
                    System.out.println("[DiskSpaceThreshold] Disk free is " + free);
                }

                // Strict comparisons: a drive with exactly the threshold free fires in neither
                // direction.
                if (over && free > threshold) {
                    reason = dis.name + " " + df.format(free) + " ${ALERT_CONTEXT_DISK_FREE_SPACE} > " + df.format(threshold);
                    ON = true;
                    break;
                }

                if (!over && free < threshold) {
                    reason = dis.name + " " + df.format(free) + " ${ALERT_CONTEXT_DISK_FREE_SPACE} < " + df.format(threshold);
                    ON = true;
                    break;
                }
            }

            if (!ON) {
                this.reason = "${ALERT_CONTEXT_DISK_FREE_OK}";
            }
        }

        // Each check reports its outcome to updateTriggeredState, in whichever mode it ran.
        updateTriggeredState(ON);
    }

    private String[] exclusions;
    private final Object LOCK = new Object();
    /**
     * transient, so the compiled patterns are rebuilt rather than kept; toMessage sends only the
     * exclusion strings.
     */
    private transient Pattern[] exclusionPatterns;
    /**
     * Passed with the patterns to the Stats queries and sent in messages from version 14 on; it
     * starts true.
     */
    private boolean isExclude = true;

    public String[] getExclusions() {
        return exclusions;
    }

    /**
     * Compiles the exclusion patterns once under LOCK and reuses them until setExclusions or
     * fromMessage clears the cache. Exclusions that were never set give no patterns.
     */
    public Pattern[] getExclusionPatterns() {
        synchronized (LOCK) {
            if (exclusionPatterns == null) {
                exclusionPatterns = new Pattern[exclusions == null ? 0 : exclusions.length];

                for (int i = 0; i < exclusionPatterns.length; i++) {
                    exclusionPatterns[i] = SimpleRegex.simpleToPattern(exclusions[i], true);
                }
            }
        }

        return exclusionPatterns;
    }

    public void setExclusions(String[] exclusions) {
        synchronized (LOCK) {
            // Swapping the list and clearing the cache under the same lock keeps
            // getExclusionPatterns from reusing patterns built from the old list.
            this.exclusions = exclusions;
            exclusionPatterns = null;
        }
    }

    public boolean isExclude() {
        return isExclude;
    }

    public void setExclude(boolean isExclude) {
        this.isExclude = isExclude;
    }
}

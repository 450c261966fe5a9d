/*
 * Raises a disk space alert from either the highest used percentage across disks or the free bytes
 * left on each disk, with mode choosing between them. machineStats builds a per-disk status text
 * for getContext and filters disks through the exclusion patterns and a minimum size. It then sets
 * reason and the triggered state. getExclusionPatterns compiles the patterns lazily from the
 * exclusions strings, and they are dropped whenever new settings are read. toMessage writes every
 * setting; fromMessage reads the newer ones only from message versions 10 and 14 upward.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialisationMetadata;
import com.syrorio.shelp.util.SimpleRegex;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

import valriza.message.Message;

import utils.message.typedmap.TypedMap;
import utils.osstats.Stats;

public class DiskSpaceThreshold extends Alert
{
    /* 0 checks the used percentage, anything else checks free space size */
    private byte mode = 0;
    private double diskSpacePercentageThreshold = 90.0; /* If trigger happens over this percentage */
    private double freeSpaceThresholdValue = 0;
    /**
     * Multiplier applied to freeSpaceThresholdValue; for example a value of 2.5 with units of
     * 1073741824 gives a threshold of 2684354560 bytes.
     */
    private long freeSpaceThresholdUnits = 0; /* In gb/mb/bytes */
    /**
     * When true the alert fires when the measured value exceeds the limit; when false, when it
     * falls short of it.
     */
    private boolean over = true;
    /** Disks under this size are omitted. */
    private double minimumDiskSize = 0;
    /**
     * Multiplier for minimumDiskSize, combined the same way into a byte count in machineStats.
     */
    private long minimumDiskSizeUnits = 0;

    /**
     * Groups digits in threes with no decimals, so 2684354560 prints as 2,684,354,560 where the
     * locale uses commas.
     */
    private DecimalFormat df = new DecimalFormat("###,###,###,###,###,###,##0");

    String diskStatus;
    String reason;

    /** 
     * Simple wildcard patterns of disks to exclude, or to include when isExclude is false.
     */
     private String[] exclusions;

    private final Object LOCK = new Object();
    /**
     * Compiled form of exclusions; null means not yet compiled, and getExclusionPatterns fills it
     * on demand.
     */
    private transient Pattern[] exclusionPatterns;
    
    private boolean isExclude = true;

    public DiskSpaceThreshold()
    {
        super();
    }
    
    @Override
    public String getReason()
    {
        return this.reason;
    }

    @Override
    public TypedMap getContext()
    {
        TypedMap map = new TypedMap();
        
        map.setString("${CONTEXT_KEY_DISKS}", this.diskStatus);

        return map;
    }

    @Override
    public void toMessage(Message m, ResourceSerialisationMetadata serialisationMetadata)
    {
        super.toMessage(m, serialisationMetadata);
        
        m.append(this.diskSpacePercentageThreshold);
        m.append(this.over);

        m.append(this.mode);
        m.append(this.freeSpaceThresholdValue);
        m.append(this.freeSpaceThresholdUnits);
        m.append(this.minimumDiskSize);
        m.append(this.minimumDiskSizeUnits);

        // A null exclusions list is written as an empty array, so the reader always finds an array
        // at this position.
        if (this.exclusions == null)
        {
            m.append(new String[0]);
        }
        else
        {
            m.append(this.exclusions);
        }
        
        m.append(this.isExclude);
    }
    
    @Override
    public void fromMessage(Message m)
    {
        super.fromMessage(m);
        
        this.diskSpacePercentageThreshold = m.getNextDouble();
        this.over = m.getNextBoolean();
        
        // Messages older than version 10 carry only the percentage threshold and over flag; mode
        // falls back to percentage checking and the other fields keep their current values.
        if (this.version >= 10)
        {
            this.mode = m.getNextByte();
            this.freeSpaceThresholdValue = m.getNextDouble();
            this.freeSpaceThresholdUnits = m.getNextLong();
            this.minimumDiskSize = m.getNextDouble();
            this.minimumDiskSizeUnits = m.getNextLong();

            this.exclusions = m.getNextStringArray();
            // Clearing the cache makes getExclusionPatterns compile the newly read exclusions on
            // next use.
            this.exclusionPatterns = null;
            
            if(this.version>=14)
            {
                // Below version 14, isExclude keeps its current value, true for a new instance.
                this.isExclude = m.getNextBoolean();
            }
        }
        else
        {
            this.mode = 0;
        }
    }

    @Override
    public void machineStats(Stats stats)
    {
        boolean ON;

        // For example, minimumDiskSize 500 with units 1048576 gives 524288000 bytes; the cast
        // drops any fraction.
        long minimumDiskSizeBytes = (long) (this.minimumDiskSizeUnits * this.minimumDiskSize);
        
        StringBuilder status = new StringBuilder();
        // When the statistics list is null, diskStatus becomes an empty string; otherwise it holds
        // one labelled line per disk.
        if(stats.getDiskSpaceStatistic()!=null)
        {
            for (Stats.DiskSpaceStatistic statistic : stats.getDiskSpaceStatistic())
            {
                if(CentralDebugging.ALERT_DISK_SPACE_DEBUG)
                {
                    System.out.println("[DiskSpaceThreshold] Disk: " + statistic.name
                        + " / used:" + statistic.used + " / free:" + statistic.free + " / perc:" + statistic.getDiskUsagePercent()
                        + " / " + statistic.isRecovery + " / " + statistic.isShared);
                }

                status
                        .append("${ALERT_CONTEXT_DISK_NAME}").append(statistic.name).append(" / ")
                        .append("${ALERT_CONTEXT_DISK_USED}").append(statistic.used).append(" / ")
                        .append("${ALERT_CONTEXT_DISK_FREE}").append(statistic.free).append(" / ")
                        .append("${ALERT_CONTEXT_DISK_PERC}").append(statistic.getDiskUsagePercent()).append(" / ")
                        .append("${ALERT_CONTEXT_DISK_RECOVERY}").append(statistic.isRecovery).append(" / ")
                        .append("${ALERT_CONTEXT_DISK_SHARED}").append(statistic.isShared);
                status.append("\n");
            }
        }
        this.diskStatus = status.toString();

        if (CentralDebugging.ALERT_DISK_SPACE_DEBUG)
        {
            System.out.println("[DiskSpaceThreshold] Minimum size is " + minimumDiskSizeBytes);

            if (this.exclusions != null)
            {
                for (String s : this.exclusions)
                {
                    System.out.println("[DiskSpaceThreshold] " + (this.isExclude ? "Excluding" : "Including") + " '" + s + "'");
                }
            }
        }

        if (this.mode != 0)
        {
            if (CentralDebugging.ALERT_DISK_SPACE_DEBUG)
            {
                System.out.println("[DiskSpaceThreshold] Checking free space size " + this.freeSpaceThresholdValue + "/" + this.freeSpaceThresholdUnits + " over:" + this.over);
            }

            ON = false;
            long threshold = (long) (this.freeSpaceThresholdUnits * this.freeSpaceThresholdValue);
            if (CentralDebugging.ALERT_DISK_SPACE_DEBUG)
            {
                System.out.println("[DiskSpaceThreshold] Threshold free disk space is " + threshold + " bytes");
            }

            Stats.DiskSpaceStatistic[] drives = stats.getMeaningfulDriveList(getExclusionPatterns(), this.isExclude);
            for (Stats.DiskSpaceStatistic drive : drives)
            {
                long total = drive.free + drive.used;
                // Disks whose used plus free bytes are not above the minimum are skipped; with the
                // default minimum of 0, only zero-size disks are skipped.
                if (total > minimumDiskSizeBytes)
                {
                    long free = drive.free;
                    if (CentralDebugging.ALERT_DISK_SPACE_DEBUG)
                    {
                        System.out.println("[DiskSpaceThreshold] Disk free is " + free);
                    }


                    // Free space equal to the threshold never fires. The first drive that crosses
                    // the limit ends the loop, so reason names only that drive. For example, with
                    // over false and threshold 2684354560, a drive with 1000000000 free fires with
                    // "1,000,000,000 ... < 2,684,354,560".
                    if (this.over && (free > threshold) || (!this.over && (free < threshold)))
                    {
                        if (this.over)
                        {
                            this.reason = drive.name + " " + this.df.format(free) + " ${ALERT_CONTEXT_DISK_FREE_SPACE} > " + this.df.format(threshold);
                        }
                        else
                        {
                            this.reason = drive.name + " " + this.df.format(free) + " ${ALERT_CONTEXT_DISK_FREE_SPACE} < " + this.df.format(threshold);
                        }

                        ON = true;
                        break;
                    }
                }
                else if (CentralDebugging.ALERT_DISK_SPACE_DEBUG)
                {
                    System.out.println("[DiskSpaceThreshold] Ignoring disk as total size is " + total + " < " + minimumDiskSizeBytes);
                }
            }

            // When no drive fires, reason reports all clear, even if some drives were left out by
            // size or by the patterns.
            if (!ON)
            {
                this.reason = "${ALERT_CONTEXT_DISK_FREE_OK}";
            }
        }
        else
        {
            if (CentralDebugging.ALERT_DISK_SPACE_DEBUG)
            {
                System.out.println("[DiskSpaceThreshold] Checking percentage " + this.diskSpacePercentageThreshold + " over:" + this.over);
            }

            StringBuffer diskInfo = new StringBuffer();
            // diskInfo starts empty, is passed to the call along with the size minimum and
            // patterns, and is then placed at the start of the reason.
            double max = stats.getMaxDiskUsagePercent(minimumDiskSizeBytes, getExclusionPatterns(), this.isExclude, diskInfo);
            if (CentralDebugging.ALERT_DISK_SPACE_DEBUG)
            {
                System.out.println("[DiskSpaceThreshold] Max disk usage percentage is " + max);
            }

            // A maximum equal to the threshold takes the else branch, so with the default 90.0 a
            // disk at exactly 90% fires only when over is false.
            if (max > this.diskSpacePercentageThreshold)
            {
                this.reason = diskInfo + " " + this.df.format(max) + "% ${ALERT_CONTEXT_DISK_MAX_USED} > " + this.diskSpacePercentageThreshold + "%";
                ON = this.over;
            }
            else
            {
                this.reason = diskInfo + " " + this.df.format(max) + "% ${ALERT_CONTEXT_DISK_MAX_USED} < " + this.diskSpacePercentageThreshold + "%";
                ON = !this.over;
            }
        }

        this.updateTriggeredState(ON);
    }

    /**
     * Returns the exclusionPatterns, compiling them on first use.
     */
    public Pattern[] getExclusionPatterns()
    {
        // LOCK makes concurrent first calls build the array one at a time, and any later caller
        // finds it already set.
        synchronized (this.LOCK)
        {
            if (this.exclusionPatterns == null)
            {
                // No exclusions yields an empty array, which stays cached, so later calls do not
                // rebuild it.
                if (this.exclusions == null)
                {
                    this.exclusionPatterns = new Pattern[0];
                }
                else
                {
                    this.exclusionPatterns = new Pattern[this.exclusions.length];
                    for (int i = 0; i < this.exclusions.length; i++)
                    {
                        this.exclusionPatterns[i] = SimpleRegex.simpleToPattern(this.exclusions[i], true);
                    }
                }
            }
        }

        return this.exclusionPatterns;
    }
}

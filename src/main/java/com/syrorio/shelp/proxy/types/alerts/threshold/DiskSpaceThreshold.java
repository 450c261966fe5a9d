/*
 * Raises an alert when disk usage crosses a limit, measured either as the highest usage percentage
 * across drives or as free space on any single drive. Settings arrive through the setters or from
 * a Message, which is read in the same order toMessage writes it. machineStats is then called with
 * fresh Stats, works out whether the alert should be on, and passes that to updateTriggeredState.
 * The over flag decides which side of the limit fires, and createCorollary inverts it on a copy to
 * give the opposite alert.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.threshold.generic.SimplePercentThreshold;

import valriza.message.Message;
import utils.osstats.Stats;

public class DiskSpaceThreshold extends Alert implements
		SimplePercentThreshold {
	/**
	 * Values for mode; any value other than MODE_PERCENTAGE sends machineStats down the free-space
	 * branch.
	 */
	public static final byte MODE_PERCENTAGE = 0;
	public static final byte MODE_FREE_SPACE = 1;
	private byte mode = MODE_PERCENTAGE;

	/**
	 * Percentage limit, 90 by default, compared with the highest drive usage percentage that Stats
	 * reports.
	 */
	private double diskSpacePercentageThreshold = 90;
	private double freeSpaceThresholdValue;
	/**
	 * Multiplier for freeSpaceThresholdValue; e.g. value 2.5 with units 1073741824 gives a
	 * threshold of 2684354560, which is compared with each drive's free value.
	 */
	private long freeSpaceThresholdUnits;
	private boolean over = true;
	/**
	 * Multiplied by minimumDiskSizeUnits to get the byte size passed to Stats when percentages are
	 * computed; both fields start at 0.
	 */
	private double minimumDiskSize;
	private long minimumDiskSizeUnits;

	public DiskSpaceThreshold() {
		super();
	}

	@Override
	public boolean canCreateCorollary() {
		return true;
	}

	@Override
	public Alert createCorollary() {
		// Only over differs from the copy, so the pair fires on opposite sides of the same limit.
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

	public static final String ID = "DiskSpaceTrigger";

	@Override
	public String getDefaultName() {
		// Only the percentage limit appears in the name; over selects the message key.
		if (over)
			return Language.get("ALERT_DISK_SPACE_OVER", new Object[] { ""
					+ diskSpacePercentageThreshold + "%" });
		return Language.get("ALERT_DISK_SPACE_UNDER", new Object[] { ""
				+ diskSpacePercentageThreshold + "%" });
	}

	public boolean isPercentageMode() {
		return mode == MODE_PERCENTAGE;
	}

	@Override
	public void setTriggerOnOver(boolean b) {
		over = b;
	}

	@Override
	public boolean getTriggerOnOver() {
		return over;
	}

	@Override
	public void setTriggerPercent(double d) {
		diskSpacePercentageThreshold = d;
	}

	@Override
	public double getTriggerPercent() {
		return diskSpacePercentageThreshold;
	}

	public void setFreeSpace(double value, long units) {
		freeSpaceThresholdUnits = units;
		freeSpaceThresholdValue = value;
	}

	public double getFreeSpaceValue() {
		return freeSpaceThresholdValue;
	}

	public long getFreeSpaceUnits() {
		return freeSpaceThresholdUnits;
	}

	public double getMinimumDiskSize() {
		return minimumDiskSize;
	}

	public long getMinimumDiskSizeUnits() {
		return minimumDiskSizeUnits;
	}

	public void setMinimumDiskSize(double size, long units) {
		minimumDiskSize = size;
		minimumDiskSizeUnits = units;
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
		// Subclass fields follow the base class fields, and their order must match fromMessage
		// exactly.
		super.toMessage(m);
		m.append(diskSpacePercentageThreshold);
		m.append(over);
		m.append(mode);
		m.append(freeSpaceThresholdValue);
		m.append(freeSpaceThresholdUnits);
		m.append(minimumDiskSize);
		m.append(minimumDiskSizeUnits);
		// A null list is written as an empty array, so the reader always gets an array.
		if (exclusions == null) {
			m.append(new String[] {});
		} else
			m.append(exclusions);
	}

	@Override
	public void fromMessage(Message m) {
		super.fromMessage(m);
		diskSpacePercentageThreshold = m.getNextDouble();
		over = m.getNextBoolean();
		// Streams older than version 10 hold only the percentage and over; percentage mode is
		// forced and the free-space, minimum-size and exclusion fields keep their current values.
		if (version >= 10) {
			mode = m.getNextByte();
			freeSpaceThresholdValue = m.getNextDouble();
			freeSpaceThresholdUnits = m.getNextLong();
			minimumDiskSize = m.getNextDouble();
			minimumDiskSizeUnits = m.getNextLong();
			exclusions = m.getNextStringArray();
		} else
			mode = MODE_PERCENTAGE;
	}

	@Override
	public void machineStats(Stats stats) {
		// The product is truncated by the cast; with the default zero fields it is 0.
		long minimumDiskSizeBytes = (long) (minimumDiskSizeUnits * minimumDiskSize);
		// debug code
		if (CentralDebugging.ALERT_DISK_SPACE_DEBUG) {
			if (stats.getDiskSpaceStatistic() != null)
				for (Stats.DiskSpaceStatistic stat : stats.getDiskSpaceStatistic())
					System.out.println("[DiskSpaceThreshold] Disk: " + stat.name
							+ " / used:" + stat.used + " / free:" + stat.free
							+ " / perc:" + stat.getDiskUsagePercent() + " / "
							+ stat.isRecovery + " / " + stat.isShared);
			System.out
					.println("[DiskSpaceThreshold] Minimum size is " + minimumDiskSizeBytes);
			if (exclusions != null)
				for (String excl : exclusions)
					System.out
							.println("[DiskSpaceThreshold] Excluding '" + excl + "'");
		}
		boolean on;
		if (mode == MODE_PERCENTAGE) {
			// debug code
			if (CentralDebugging.ALERT_DISK_SPACE_DEBUG)
				System.out
						.println("[DiskSpaceThreshold] Checking percentage " + diskSpacePercentageThreshold
								+ " over:" + over);
			// The minimum size and exclusions are handed to Stats, which decides which drives
			// count toward the maximum.
			double max = stats.getMaxDiskUsagePercent(minimumDiskSizeBytes,
					exclusions);
			// debug code
			if (CentralDebugging.ALERT_DISK_SPACE_DEBUG)
				System.out
						.println("[DiskSpaceThreshold] Max disk usage percentage is " + max);
			// With limit 90 and max 93.5 the alert is on when over is true and off when it is
			// false; a max of exactly 90 takes the else branch.
			if (max > diskSpacePercentageThreshold)
				on = over;
			else
				on = !over;
		} else {
			// debug code
			if (CentralDebugging.ALERT_DISK_SPACE_DEBUG)
				System.out
						.println("[DiskSpaceThreshold] Checking free space size " + freeSpaceThresholdValue
								+ "/" + freeSpaceThresholdUnits + " over:"
								+ over);
			// Starting false means an empty drive list leaves the alert off.
			on = false;
			long threshold = (long) (freeSpaceThresholdUnits * freeSpaceThresholdValue);
			// debug code
			if (CentralDebugging.ALERT_DISK_SPACE_DEBUG)
				System.out
						.println("[DiskSpaceThreshold] Threshold free disk space is " + threshold
								+ " bytes");
			Stats.DiskSpaceStatistic[] drives = stats.getMeaningfulDriveList(exclusions);
			for (Stats.DiskSpaceStatistic drive : drives) {
				long free = drive.free;
				// debug code
				if (CentralDebugging.ALERT_DISK_SPACE_DEBUG)
					System.out
							.println("[DiskSpaceThreshold] Disk free is " + free);
				// One drive on the chosen side is enough and stops the loop; e.g. threshold 1000
				// with drives at 500 and 2000 free fires on the first drive when over is false and
				// on the second when it is true.
				if (over && free > threshold) {
					on = true;
					break;
				} else if ((!over) && free < threshold) {
					on = true;
					break;
				}
			}
		}
		updateTriggeredState(on);
	}

	/**
	 * Drive names passed to Stats for exclusion; may be null, which both Stats calls receive as
	 * is.
	 */
	private String[] exclusions;

	public String[] getExclusions() {
		return exclusions;
	}

	public void setExclusions(String[] exclusions) {
		this.exclusions = exclusions;
	}
}

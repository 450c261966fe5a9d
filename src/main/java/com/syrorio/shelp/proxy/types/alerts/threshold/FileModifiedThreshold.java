/*
 * Fires when a file was last modified longer ago than a set age, or more recently, depending on
 * older. setTriggerOn or fromMessage sets the path, the age in milliseconds and the flag. On each
 * tick timePassed compares the file's age with the limit and passes the result to
 * updateTriggeredState, and createCorollary flips older on a copy. Debug output is printed only
 * when the CentralDebugging switch is set.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.io.File;

import valriza.message.Message;

public class FileModifiedThreshold extends Alert {
	public FileModifiedThreshold() {
		super();
	}

	@Override
	public boolean canCreateCorollary() {
		return true;
	}

	@Override
	public String getTypeNameKey() {
		return "ALERT_FILE_MOD_NAME";
	}

	@Override
	public String getTypeDescKey() {
		return "ALERT_FILE_MOD_DESC";
	}

	@Override
	public String getTypeIconKey() {
		return "images/svg/files-folders/files.svg,48";
	}

	@Override
	public String getTypeOverlayKey() {
		return "images/svg/general/clock-simple.svg,24";
	}

	public static final Object ID = "FileModifiedTrigger";

	@Override
	public String getDefaultName() {
		// The age is shown in minutes, e.g. 5400000 ms becomes "90.0".
		if (older)
			return Language.get("ALERT_FILE_OLDER", new Object[] { ""
					+ (maxAgeMS / (60d * 1000d)) });
		return Language.get("ALERT_FILE_NEWER", new Object[] { ""
				+ (maxAgeMS / (60d * 1000d)) });
	}

	@Override
	public Alert createCorollary() {
		FileModifiedThreshold clone = (FileModifiedThreshold) cloneWithNewID();
		clone.older = !clone.older;
		return clone;
	}

	String path = null;
	/**
	 * One hour by default, shown as "60.0" in the name.
	 */
	long maxAgeMS = 60 * 60 * 1000;
	boolean older;

	public void setTriggerOn(String path, long maxAgeMS, boolean older) {
		this.path = path;
		this.maxAgeMS = maxAgeMS;
		this.older = older;
	}

	public String getFilePath() {
		return path;
	}

	public long getThresholdMS() {
		return maxAgeMS;
	}

	public boolean getTriggerIfOlder() {
		return older;
	}

	@Override
	public boolean isServerSideOnly() {
		return false;
	}

	@Override
	public void toMessage(Message m) {
		super.toMessage(m);
		m.append(path);
		m.append(maxAgeMS);
		m.append(older);
	}

	@Override
	public void fromMessage(Message m) {
		super.fromMessage(m);
		path = m.getNextString();
		maxAgeMS = m.getNextLong();
		older = m.getNextBoolean();
	}

	@Override
	public void timePassed() {
		File f = new File(path);
		if (CentralDebugging.ALERT_FILE_MODIFIED_DEBUG) {
			System.out
			.println("[FileModifiedThreshold] Checking last modified for "
					+ f.getAbsolutePath());
		}
		// A missing file keeps lastMod at 0, so its age equals the current epoch time and it
		// counts as older than any smaller limit.
		long lastMod = 0;
		if (f.exists())
			lastMod = f.lastModified();
		if (CentralDebugging.ALERT_FILE_MODIFIED_DEBUG) {
			System.out
			.println("[FileModifiedThreshold] Current last modified is "
					+ lastMod + " fileExists:" + f.exists());
		}
		// The comparison is strict: with a limit of 3600000, a file modified 3600001 ms ago is
		// older, while one modified exactly 3600000 ms ago is not.
		boolean fileOlder = System.currentTimeMillis() - lastMod > maxAgeMS;
		if (CentralDebugging.ALERT_FILE_MODIFIED_DEBUG) {
			System.out.println("[FileModifiedThreshold] File older than "
					+ maxAgeMS + ": " + fileOlder);
		}
		boolean state;
		// The state is true exactly when fileOlder equals older; the debug labels separate the two
		// firing cases from the reset.
		if (fileOlder && older) {
			state = true;
			if (CentralDebugging.ALERT_FILE_MODIFIED_DEBUG) {
				System.out.println("[FileModifiedThreshold] Triggered 1 ("
						+ fileOlder + "," + older + ")");
			}
		} else if (!fileOlder && !older) {
			state = true;
			if (CentralDebugging.ALERT_FILE_MODIFIED_DEBUG) {
				System.out.println("[FileModifiedThreshold] Triggered 2 ("
						+ fileOlder + "," + older + ")");
			}
		} else {
			state = false;
			if (CentralDebugging.ALERT_FILE_MODIFIED_DEBUG) {
				System.out.println("[FileModifiedThreshold] Reset (" + fileOlder
						+ "," + older + ")");
			}
		}
		updateTriggeredState(state);
	}
}

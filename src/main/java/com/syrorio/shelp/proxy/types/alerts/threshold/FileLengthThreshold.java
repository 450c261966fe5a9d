/*
 * Fires when a file's size is above a kilobyte limit, or not above it, depending on over.
 * setTriggerOnFileLength or fromMessage sets the path, the limit and the flag. timePassed compares
 * the size with the limit on each tick and passes the result to updateTriggeredState, and
 * createCorollary flips over on a copy.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.io.File;

import valriza.message.Message;

public class FileLengthThreshold extends Alert {
	public FileLengthThreshold() {
		super();
	}

	@Override
	public boolean canCreateCorollary() {
		return true;
	}

	@Override
	public String getTypeNameKey() {
		return "ALERT_FILE_LENGTH_NAME";
	}

	@Override
	public String getTypeDescKey() {
		return "ALERT_FILE_LENGTH_DESC";
	}

	@Override
	public String getTypeIconKey() {
		return "images/svg/files-folders/files.svg,48";
	}

	@Override
	public String getTypeOverlayKey() {
		return "images/svg/general/compass-measure.svg,24";
	}

	public static final Object ID = "FileLengthTrigger";

	@Override
	public String getDefaultName() {
		if (over)
			return Language.get("ALERT_FILE_LARGER", new Object[] { "" + maxKB
					+ "kb" });
		return Language.get("ALERT_FILE_SMALLER", new Object[] { "" + maxKB
				+ "kb" });
	}

	@Override
	public Alert createCorollary() {
		FileLengthThreshold clone = (FileLengthThreshold) cloneWithNewID();
		clone.over = !clone.over;
		return clone;
	}

	String path = null;
	/**
	 * Limit in units of 1024 bytes; the default 1000 means 1024000 bytes.
	 */
	long maxKB = 1000;
	boolean over;

	public void setTriggerOnFileLength(String path, long maxKB, boolean over) {
		this.path = path;
		this.maxKB = maxKB;
		this.over = over;
	}

	public boolean getTriggerIfOver() {
		return over;
	}

	public String getFilePath() {
		return path;
	}

	public long getThresholdKB() {
		return maxKB;
	}

	@Override
	public boolean isServerSideOnly() {
		return false;
	}

	@Override
	public void toMessage(Message m) {
		super.toMessage(m);
		m.append(path);
		m.append(maxKB);
		m.append(over);
	}

	@Override
	public void fromMessage(Message m) {
		super.fromMessage(m);
		path = m.getNextString();
		maxKB = m.getNextLong();
		over = m.getNextBoolean();
	}

	@Override
	public void timePassed() {
		File f = new File(path);
		// A missing file counts as length 0, so it can only fire when over is false.
		long len = 0;
		if (f.exists())
			len = f.length();
		// The comparison is strict: with maxKB 1 a 1024-byte file is not bigger, but a 1025-byte
		// file is.
		boolean fileBigger = len > maxKB * 1024;
		boolean state;
		// The state is true exactly when fileBigger equals over.
		if (fileBigger && over)
			state = true;
		else if (!fileBigger && !over)
			state = true;
		else
			state = false;
		updateTriggeredState(state);
	}
}

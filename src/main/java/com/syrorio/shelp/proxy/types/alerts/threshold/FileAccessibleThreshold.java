/*
 * Fires when a file whose name matches a plain name or a wildcard pattern is found under a folder,
 * or when none is, depending on exists. setTriggerOnFileExists or fromMessage fills the folder,
 * the name and the flag. timePassed checks on each tick and hands the result to
 * updateTriggeredState. Names containing * or ? cause a recursive scan at most once every two
 * minutes; other names are checked as a single path.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.io.File;
import java.util.regex.Pattern;

import valriza.message.Message;
import utils.string.SimpleRegex;

public class FileAccessibleThreshold extends Alert {
	/**
	 * SafeClock time of the last wildcard scan; 0 lets the first scan run at once.
	 */
	private long lastSearched = 0;
	private String searchFolder = "";
	private String nameMatch = null;
	private boolean exists = true;

	public FileAccessibleThreshold() {
		super();
	}

	@Override
	public boolean canCreateCorollary() {
		return true;
	}

	@Override
	public String getTypeNameKey() {
		return "ALERT_FILE_ACCESS_NAME";
	}

	@Override
	public String getTypeDescKey() {
		return "ALERT_FILE_ACCESS_DESC";
	}

	@Override
	public String getTypeIconKey() {
		return "images/svg/files-folders/files.svg,48";
	}

	@Override
	public String getTypeOverlayKey() {
		return "images/svg/general/ok.svg,24";
	}

	public static final Object ID = "FileAccessibleTrigger";

	@Override
	public String getDefaultName() {
		if (exists)
			return Language.get("ALERT_FILE_EXISTS", new Object[] { nameMatch,
					searchFolder });
		return Language.get("ALERT_FILE_NOTEXISTS", new Object[] { nameMatch,
				searchFolder });
	}

	@Override
	public Alert createCorollary() {
		FileAccessibleThreshold clone = (FileAccessibleThreshold) cloneWithNewID();
		clone.exists = !clone.exists;
		return clone;
	}

	public void setTriggerOnFileExists(String folder, String match,
			boolean exists) {
		searchFolder = folder;
		nameMatch = match;
		this.exists = exists;
		// Whitespace is trimmed, so " *.log " is used as "*.log".
		if (nameMatch != null)
			nameMatch = nameMatch.trim();
	}

	public boolean getTriggerIfExists() {
		return exists;
	}

	public String getSearchFolder() {
		return searchFolder;
	}

	public String getNameMatch() {
		return nameMatch;
	}

	@Override
	public boolean isServerSideOnly() {
		return false;
	}

	@Override
	public void toMessage(Message m) {
		super.toMessage(m);
		m.append(searchFolder);
		m.append(nameMatch);
		m.append(exists);
	}

	@Override
	public void fromMessage(Message m) {
		super.fromMessage(m);
		searchFolder = m.getNextString();
		nameMatch = m.getNextString();
		exists = m.getNextBoolean();
	}

	@Override
	public void timePassed() {
		boolean state;
		long now = SafeClock.currentTimeMillis();
		String location = nameMatch;
		// Wildcards need a walk of the whole tree, while a plain name needs only one existence
		// check.
		boolean doSearch = location.contains("*") || location.contains("?");
		if (doSearch) {
			// don't scan more than once every 2 minutes
			if (now - lastSearched < 2 * 60 * 1000)
				return;
			lastSearched = now;
			boolean found = search(new File(searchFolder));
			// The state is true when found equals exists.
			if (found && exists)
				state = true;
			else {
				if ((!found) && (!exists))
					state = true;
				else
					state = false;
			}
		} else {
			File fileToCheck;
			// An empty name checks the folder itself.
			if (location.length() == 0)
				fileToCheck = new File(searchFolder);
			else
				fileToCheck = new File(searchFolder, location);
			if (fileToCheck.exists()) {
				if (exists)
					state = true;
				else
					state = false;
			} else {
				if (!exists)
					state = true;
				else
					state = false;
			}
		}
		updateTriggeredState(state);
	}

	/**
	 * Depth-first walk that returns at the first plain file whose whole name matches nameMatch;
	 * directory names are never matched, only descended. A null from listFiles, such as for a
	 * plain file or an unreadable folder, counts as no match.
	 */
	private boolean search(File f) {
		File[] files = f.listFiles();
		if (files != null)
			for (File sub : files) {
				if (sub.isDirectory()) {
					if (search(sub))
						return true;
				} else {
					Pattern p = SimpleRegex.simpleToPattern(nameMatch, false);
					if (p.matcher(sub.getName()).matches())
						return true;
				}
			}
		return false;
	}
}

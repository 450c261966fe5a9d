/*
 * Reports whether a working firewall is present, using one source per platform. On Windows,
 * securityStats scans the reported security products. On macOS, timePassed runs the defaults
 * command and reads the firewall's global state. On Linux, timePassed always sets the state to
 * false. triggerIfMissing decides whether an absent or off firewall fires, or a present one, and
 * createCorollary flips it on a copy.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.util.ArrayList;

import valriza.message.Message;
import utils.osstats.av.SecurityProduct;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;

public class FirewallThreshold extends Alert {
	public FirewallThreshold() {
		super();
	}

	@Override
	public boolean canCreateCorollary() {
		return true;
	}

	@Override
	public Alert createCorollary() {
		FirewallThreshold clone = (FirewallThreshold) cloneWithNewID();
		clone.triggerIfMissing = !clone.triggerIfMissing;
		return clone;
	}

	/**
	 * True by default, so an unconfigured instance fires when no firewall is found.
	 */
	boolean triggerIfMissing = true;

	@Override
	public String getTypeNameKey() {
		return "ALERT_PROC_FW_NAME";
	}

	@Override
	public String getTypeDescKey() {
		return "ALERT_PROC_FW_DESC";
	}

	@Override
	public String getTypeIconKey() {
		return "images/svg/computing/window.svg,48";
	}

	@Override
	public String getTypeOverlayKey() {
		return "images/svg/general/accessdenied.svg,24";
	}

	public static final Object ID = "FirewallTrigger";

	@Override
	public String getDefaultName() {
		if (triggerIfMissing)
			return Language.get("ALERT_FW_NOTVERIFIED");
		return Language.get("ALERT_FW_VERIFIED");
	}

	public void setTriggerIfMissing(boolean b) {
		triggerIfMissing = b;
	}

	public boolean getTriggerIfMissing() {
		return triggerIfMissing;
	}

	@Override
	public void toMessage(Message m) {
		super.toMessage(m);
		m.append(triggerIfMissing);
	}

	@Override
	public void fromMessage(Message m) {
		super.fromMessage(m);
		triggerIfMissing = m.getNextBoolean();
	}

	@Override
	public boolean isServerSideOnly() {
		return false;
	}

	@Override
	public void securityStats(ArrayList<SecurityProduct> secs) {
		if (OS.isWindows()) {
			boolean found = false;
			for (SecurityProduct sec : secs)
				if (sec.isFirewall()) {
					// Only a firewall that is both active and up to date counts, and a single one
					// is enough.
					if (sec.isActive() && sec.isUpToDate())
						found = true;
				}
			// The state is true when found differs from triggerIfMissing; e.g. no firewall found
			// with triggerIfMissing true fires.
			if (found) {
				if (!triggerIfMissing)
					updateTriggeredState(true);
				else
					updateTriggeredState(false);
			} else {
				if (triggerIfMissing)
					updateTriggeredState(true);
				else
					updateTriggeredState(false);
			}
		}
	}

	long transientT = 0;

	@Override
	public void timePassed() {
		// for now, only supports macos and linux
		if (OS.isMacOS()) {
			// The command runs only once more than 30000 ms have passed since transientT.
			if (SafeClock.currentTimeMillis() - transientT > 30000) {
				try {
					String output = RunCommandGetOutput
							.runCommandGetOutput(new String[] { "defaults",
									"read",
									"/Library/Preferences/com.apple.alf",
									"globalstate" })[0];
					output = output.trim();
					// Any nonzero value counts as on; if the command or the parse throws, the
					// exception is caught and the state stays as it was.
					int state = Integer.parseInt(output);
					if (state == 0) {
						// off
						if (triggerIfMissing)
							updateTriggeredState(true);
						else
							updateTriggeredState(false);
					} else {
						if (triggerIfMissing)
							updateTriggeredState(false);
						else
							updateTriggeredState(true);
					}
				} catch (Exception e) {
				}
			}
		} else if (OS.isLinux()) {
			// for now, default to no firewall
			updateTriggeredState(false);
		}
	}

	/**
	 * Runs a single check on a default instance, with triggerIfMissing set to true.
	 */
	public static void main(String[] args) throws Exception {
		new FirewallThreshold().timePassed();
	}
}

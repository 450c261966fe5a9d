/*
 * Defines an alert on whether an active firewall is present, with triggerIfMissing choosing
 * whether a missing or a present firewall fires it. On Windows the state comes from the security
 * product data passed to securityStats. On macOS, timePassed polls the system firewall setting at
 * most every 30 seconds. On Linux, timePassed always clears the state. The name of the qualifying
 * firewall, if any, feeds both getReason and getContext.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.util.ArrayList;

import utils.message.Message;
import utils.message.TypedMap;
import utils.osstats.av.SecurityProduct;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;

public class FirewallThreshold extends Alert {

	public static final Object ID = "FirewallTrigger";
	
	public boolean canCreateCorollary() {
		return true;
	}
	/**
	 * The copy inverts triggerIfMissing, so the pair covers both the missing case and the present
	 * case.
	 */
	public Alert createCorollary() {
		FirewallThreshold clone = (FirewallThreshold) cloneWithNewID();
		clone.triggerIfMissing = clone.triggerIfMissing ? false : true;
		return clone;
	}
	

	public String getTypeNameKey() {
		return "ALERT_PROC_FW_NAME";
	}

	public String getTypeDescKey() {
		return "ALERT_PROC_FW_DESC";
	}

	public String getTypeIconKey() {
		return "images/svg/computing/window.svg,48";
	}
	
	public String getTypeOverlayKey() {
		return "images/svg/general/accessdenied.svg,24";
	}
	

	public String getDefaultName() {
		if (triggerIfMissing) {
			return Language.get("ALERT_FW_NOTVERIFIED");
		} else {
			return Language.get("ALERT_FW_VERIFIED");
		}
	}


	boolean triggerIfMissing = true;
	
	public static final String KEY_FIREWALL = "${CONTEXT_KEY_FILE_FIREWALL}";
	
	
	public void setTriggerIfMissing(boolean b) {
		this.triggerIfMissing = b;
	}
	

	public boolean getTriggerIfMissing() {
		return this.triggerIfMissing;
	}


	
	public void toMessage(Message m) {
		super.toMessage(m);
		m.append(triggerIfMissing);
	}

	public void fromMessage(Message m) {
		super.fromMessage(m);
		triggerIfMissing = m.getNextBoolean();
	}


	public boolean isServerSideOnly() {
		return false;
	}

	public ArrayList<String> getContextKeys() {
		ArrayList<String> keys = new ArrayList<String>();
		keys.add(KEY_FIREWALL);
		return keys;
	}

	public TypedMap getContext() {
		TypedMap map = new TypedMap();
		map.setString(KEY_FIREWALL, firewallName);
		return map;
	}


	/**
	 * Set only by securityStats; it is null after a Windows check that found no qualifying
	 * product.
	 */
	String firewallName;

	public String getReason() {
		if (firewallName == null)
			return "${NO_FIREWALL_FOUND}";
		else return "${FIREWALL_FOUND} "+firewallName;
	}


	/**
	 * Only products that are firewalls, active and up to date qualify. When several qualify, the
	 * name kept is the last one in the list. The fired state is true exactly when foundAndOk
	 * differs from triggerIfMissing.
	 */
	public void securityStats(ArrayList<SecurityProduct> secs) {
		
		// security products are only checked on windows
		if (OS.isWindows()) {

			boolean foundAndOk = false;
			for (SecurityProduct sec : secs) {
					
				if (sec.isFirewall() && sec.isActive() && sec.isUpToDate()) {
					foundAndOk = true;
					firewallName = sec.getName();
				}
			}
				
			if (foundAndOk) {
				if (triggerIfMissing == false)
					updateTriggeredState(true);
				else 
					updateTriggeredState(false);
				
			} else {
				firewallName = null;
				if (triggerIfMissing == true)
					updateTriggeredState(true);
				else 
					updateTriggeredState(false);
			}
		}	
	}

	/**
	 * Time of the last macOS poll; starting at 0 makes the first call poll at once.
	 */
	long transientT = 0l;

	public void timePassed() {

		if (OS.isMacOS()) {
			// check every 30 secs
			if (SafeClock.currentTimeMillis() - transientT > 30000) {
				// Updated before the command runs, so a failed poll still waits 30 seconds before
				// the next try.
				transientT = SafeClock.currentTimeMillis();
				try {
			
					// Reads the globalstate value from the system firewall preferences and parses
					// the first output element as a number. If the command or the parse throws,
					// that poll makes no state update.
					String output = RunCommandGetOutput.runCommandGetOutput(new String[]{"defaults", "read", "/Library/Preferences/com.apple.alf", "globalstate"})[0];
					// '0' means the firewall is off
					output = output.trim();
					int state = Integer.parseInt(output);
					if (state == 0) {
						// if firewall is off
						if (this.triggerIfMissing) {
							updateTriggeredState(true);
						} else {
							updateTriggeredState(false);
						}
					} else {
						// if firewall is on
						if (this.triggerIfMissing) {
							updateTriggeredState(false);
						} else {
							updateTriggeredState(true);
						}
					}
					
				} catch (Exception e) {
				}
			}
		} else if (OS.isLinux()) {
			updateTriggeredState(false);
		}
		
		
    	

	}


	/**
	 * Runs one timePassed check on the local machine with the default setting.
	 */
	public static void main(String[] args) throws Exception {
		FirewallThreshold fw = new FirewallThreshold();
		fw.timePassed();
	}

}

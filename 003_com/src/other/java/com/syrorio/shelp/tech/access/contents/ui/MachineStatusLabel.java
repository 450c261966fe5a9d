/*
 * Shows a machine's state as a label whose icon is a StatusIcon sharing the same Machine and whose
 * text is built from localised strings. setMachine must run first. It stores the machine, passes
 * it to the icon, and builds HTML text for an available machine, with grey notes for a pending
 * restart, a pending upgrade or the time since last use. updateTimer only refreshes that
 * elapsed-time note for an idle machine, and does nothing before a machine is set.
 */
package com.syrorio.shelp.tech.access.contents.ui;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import javax.swing.JLabel;

public class MachineStatusLabel extends JLabel {

	private StatusIcon icon = new StatusIcon();
	/**
	 * Localised state word from the last setMachine call: empty for a headless machine, or for an
	 * isInUse value outside 0, 1 and 2 when no sessions are active, and the offline word for an
	 * unavailable machine.
	 */
	private String machineStatus;
	private ElapsedTimeFormatter etf = new ElapsedTimeFormatter();
	private Machine machine;
	
	public MachineStatusLabel() {
		setIcon(icon);
	}
	
	public String getMachineStateText() {
		return machineStatus;
	}
	
	public void updateTimer() {
		if (machine == null) {
			return;
		}
		if (machine.isAvailable()) {
			if (machine.isInUse() == 2) { //idle
				String lastUsedTime = getLastUsedTimeString();
				// Restart and upgrade notes take precedence in setMachine, so the time text is
				// refreshed only when neither is pending; the null check covers a machine with no
				// recorded use.
				if (!machine.needsRestarting() && !machine.needsUpgrading() && lastUsedTime != null && lastUsedTime.length() > 0) {
					setText("<html>" + machineStatus + " <font color=\"#999999\">" + lastUsedTime + "</font>");
				}
			}
		}
	}

	public void setMachine(Machine machine) {
		this.machine = machine;
		icon.setMachine(machine);
		if (machine.isAvailable()) {
			String lastUsedTime = "";
			machineStatus = "";
			if (machine.getActiveSessionCount_ClientOnly() > 0) {
				machineStatus = Language.get("IN_SESSION");
			} else if (machine.isInUse() == 1) { //in use
				machineStatus = Language.get("MACHINE_IN_USE");
			} else if (machine.isInUse() == 0) { //headless
				machineStatus = "";
			} else if (machine.isInUse() == 2) { //idle
				machineStatus = Language.get("MACHINE_NOT_IN_USE");
				lastUsedTime = getLastUsedTimeString();
			}
			String text;
			// Restart outranks upgrade, which outranks the last-used time; when there is no state
			// word, as for a headless machine, the note stands alone without brackets.
			if (machine.needsRestarting()) {
				if (machineStatus != null && machineStatus.length() > 0) {
					text = machineStatus + " <font color=\"#999999\">(" + Language.get("NEEDS_UPDATING") + ")</font>";
				} else {
					text = Language.get("NEEDS_UPDATING");
				}
			} else if (machine.needsUpgrading()) {
				if (machineStatus != null && machineStatus.length() > 0) {
					text = machineStatus + " <font color=\"#999999\">(" + Language.get("NEEDS_UPGRADING") + ")</font>";
				} else {
					text = Language.get("NEEDS_UPGRADING");
				}
			} else if (lastUsedTime != null && lastUsedTime.length() > 0) {
				text = machineStatus + " <font color=\"#999999\">" + lastUsedTime + "</font>";
			} else {
				text = machineStatus;
			}
			// The html prefix makes Swing render the font tags; the offline branch below sets
			// plain text.
			text = "<html>" + text;
			setText(text);
		} else {
			machineStatus = Language.get("OFFLINE");
			setText(machineStatus);
		}
	}

	private String getLastUsedTimeString() {
		long time = machine.getLastInUseTimeMillis();
		// Zero marks no recorded use, and callers treat the null result as no time note.
		if (time == 0) {
			return null;
		}
		// Rounds the elapsed time down to whole seconds with a floor of one second, e.g. 2,750 ms
		// becomes 2,000 and 400 ms becomes 1,000, so the formatter never receives zero or a
		// fraction of a second.
		long diff = System.currentTimeMillis() - time;
		if (diff < 1000) {
			diff = 1000;
		} else {
			diff = (diff/1000)*1000;
		}
		return '(' + Language.get("MACHINE_IN_USE") + ' ' + etf.getFormattedTimeAgo(diff) + ')';
	}
}

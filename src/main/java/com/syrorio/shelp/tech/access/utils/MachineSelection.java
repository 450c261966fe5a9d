/*
 * Keeps running counters over a TreeSelection of machines. The overridden add and remove hooks
 * raise or lower each counter from the machine's current flags, and the getters either read those
 * counters or filter the selection again by iterating it. Counters in the available branch cover
 * only online machines, and the offline and per-OS offline counters cover the rest. The
 * auto-update and queued-command counters cover every machine. Removal undoes addition only if the
 * machine reports the same flags it had when it was added.
 */
package com.syrorio.shelp.tech.access.utils;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;

import java.util.ArrayList;

/**
 * contains a selection of machines and keeps statistics about them, which is
 * useful for helping manage commands that apply to multiple machines at once
 */
public class MachineSelection extends TreeSelection<MachineGroup, Machine> {

	/**
	 * Shared instance whose counters stay at zero as long as nothing is added to it.
	 */
	public static final MachineSelection EMPTY = new MachineSelection();

	public int offlineCount = 0;
	public int availableCount = 0;
	public int needRestartCount = 0;
	public int needUpgradeCount = 0;
	public int monitored = 0;
	public int autoUpdating = 0;
	public int queuedStop = 0;
	public int queuedMigrate = 0;
	public int queuedRunTool = 0;
	public int supportsAutoUpdateCount = 0;
	public int supportMonitoring = 0;
	public int allowsMonitoring = 0;
	public int allowsScripting = 0;

	public int windows = 0;
	public int linux = 0;
	public int osx = 0;

	public int windows_offline = 0;
	public int linux_offline = 0;
	public int osx_offline = 0;


	@Override
	protected Machine[] initElementArray(int size) {
		return new Machine[size];
	}

	/**
	 * returns array of machines that are available
	 */
	public Machine[] getAvailableMachines() {
		ArrayList<Machine> result = new ArrayList<Machine>();
		for (Machine mg : this) {
			if (mg.isAvailable()) {
				result.add(mg);
			}
		}
		return result.toArray(new Machine[0]);
	}

	/**
	 * With online true this returns available machines that allow scripting, and with false the
	 * unavailable ones; unlike the allowsScripting counter, monitoring support is not checked
	 * here.
	 */
	public Machine[] getScriptableMachines(boolean online) {
		ArrayList<Machine> result = new ArrayList<Machine>();
		for (Machine mg : this) {
			if (mg.allowScripting() && online == mg.isAvailable()) {
				result.add(mg);
			}
		}
		return result.toArray(new Machine[0]);
	}

	/**
	 * returns array of machines that are not available
	 */
	public Machine[] getOfflineMachines() {
		ArrayList<Machine> result = new ArrayList<Machine>();
		for (Machine mg : this) {
			if (!mg.isAvailable()) {
				result.add(mg);
			}
		}
		return result.toArray(new Machine[0]);
	}

	public Machine[] getMachinesAutoUpdating(boolean onOff) {
		ArrayList<Machine> result = new ArrayList<Machine>();
		for (Machine mg : this) {
			if (mg.isAutoUpdating() == onOff) {
				result.add(mg);
			}
		}
		return result.toArray(new Machine[0]);
	}


	public int getAutoUpdatingCount() {
		return autoUpdating;
	}

	/**
	 * Filters on needsUpgrading alone, so offline machines and ones that also need a restart are
	 * included, and the length can differ from needUpgradeCount.
	 */
	public Machine[] getUpgradeMachines() {
		ArrayList<Machine> result = new ArrayList<Machine>();
		for (Machine mg : this) {
			if (mg.needsUpgrading()) {
				result.add(mg);
			}
		}
		return result.toArray(new Machine[0]);
	}

	@Override
	protected void addMachineToStats(Machine mg) {
		super.addMachineToStats(mg);

		if (mg.isAvailable()) {
			availableCount++;
			// A machine needing both a restart and an upgrade counts only toward needRestartCount.
			if (mg.needsRestarting()) {
				needRestartCount++;
			} else if (mg.needsUpgrading()) {
				needUpgradeCount++;
			}
			if (mg.isMonitored()) {
				monitored++;
			}
			// allowsMonitoring and allowsScripting count only online machines that also support
			// monitoring.
			if (mg.supportsMonitoring()) {
				supportMonitoring++;
				if (mg.allowMonitoring()) {
					allowsMonitoring++;
				}
				if (mg.allowScripting()) {
					allowsScripting++;
				}
			}
			//os base types: 0 = windows, 2 = linux, 1 = osx
			if (mg.getOsBaseType() == 0) {
				windows++;
			} else if (mg.getOsBaseType() == 2) {
				linux++;
			} else if (mg.getOsBaseType() == 1) {
				osx++;
			}
		} else {
			offlineCount++;
			// As in the online branch, a base type other than 0, 1 or 2 raises offlineCount but no
			// per-OS counter, so the per-OS counters can add up to less than the machine count.
			if (mg.getOsBaseType() == 0) {
				windows_offline++;
			} else if (mg.getOsBaseType() == 2) {
				linux_offline++;
			} else if (mg.getOsBaseType() == 1) {
				osx_offline++;
			}
		}



		if (mg.supportsAutoUpdating()) {
			supportsAutoUpdateCount++;
		}

		if (mg.isAutoUpdating()) {
			autoUpdating++;
		}
		if (mg.hasMigrateQueued()) {
			queuedMigrate++;
		}
		if (mg.hasRunToolQueued()) {
			queuedRunTool++;
		}
		if (mg.hasStopQueued()) {
			queuedStop++;
		}
	}

	/**
	 * Mirrors addMachineToStats branch for branch, lowering what it raised. The branch taken
	 * depends on the machine's flags now, so if a machine added while online is removed while
	 * offline, availableCount stays 1 higher and offlineCount drops by 1.
	 */
	@Override
	protected void removeMachineFromStats(Machine mg) {
		super.removeMachineFromStats(mg);
		if (mg.isAvailable()) {
			availableCount--;
			if (mg.needsRestarting()) {
				needRestartCount--;
			} else if (mg.needsUpgrading()) {
				needUpgradeCount--;
			}
			if (mg.isMonitored()) {
				monitored--;
			}
			if (mg.supportsMonitoring()) {
				supportMonitoring--;
				if (mg.allowMonitoring()) {
					allowsMonitoring--;
				}
				if (mg.allowScripting()) {
					allowsScripting--;
				}
			}
			if (mg.getOsBaseType() == 0) {
				windows--;
			} else if (mg.getOsBaseType() == 2) {
				linux--;
			} else if (mg.getOsBaseType() == 1) {
				osx--;
			}
		} else {
			offlineCount--;
			if (mg.getOsBaseType() == 0) {
				windows_offline--;
			} else if (mg.getOsBaseType() == 2) {
				linux_offline--;
			} else if (mg.getOsBaseType() == 1) {
				osx_offline--;
			}
		}

		if (mg.supportsAutoUpdating()) {
			supportsAutoUpdateCount--;
		}
		if (mg.isAutoUpdating()) {
			autoUpdating--;
		}
		if (mg.hasMigrateQueued()) {
			queuedMigrate--;
		}
		if (mg.hasRunToolQueued()) {
			queuedRunTool--;
		}
		if (mg.hasStopQueued()) {
			queuedStop--;
		}
	}

	/**
	 * Totals add the online and offline counters, e.g. 3 online and 2 offline Windows machines
	 * give 5.
	 */
	public int getTotalWindows() {
		return windows + windows_offline;
	}

	public int getTotalLinux() {
		return linux + linux_offline;
	}

	public int getTotalMacos() {
		return osx + osx_offline;
	}


}

package com.syrorio.shelp.tech.smartfilter;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.NetAdapter;
import com.syrorio.shelp.tech.access.smartfilter.SFVariableProvider;
import com.syrorio.shelp.tech.access.smartfilter.exceptions.SFUnknownVariable;

import utils.swing.components.tags.TagRepository;

/**
 * Gives the smart filter the values of one machine. Values are text; flags are "true" or
 * "false", times are milliseconds since 1970 and counts are whole numbers.
 */
public class SFMachineVariableProvider implements SFVariableProvider {

	/** The variables a machine has a value for. */
	public static final String[] SF_VARIABLES = { "name", "fullName", "groups", "group", "os", "inUse", "problemCount",
			"protocol", "id", "lastPing", "daysSinceLastOnline", "lastInUse", "version", "build", "state", "sessionCount",
			"notes", "warnings", "canScript", "canMonitor", "alertsTriggeredCount", "rdpCount", "user", "monitoring",
			"remoteWork", "hostname", "domain", "workgroup", "ips", "wan", "is64bit" };

	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	/** Kept for the machine's tag names; machines here carry no tags. */
	private final TagRepository tagRepository;
	private Machine machine;

	public SFMachineVariableProvider(TagRepository tagRepository) {
		this.tagRepository = tagRepository;
	}

	public void setElement(Machine machine) {
		this.machine = machine;
	}

	/**
	 * Null when no machine is set, or when the machine has not reported the details yet.
	 */
	@Override
	public String getValueForSFVariable(String variable) throws SFUnknownVariable {
		if (machine == null) return null;
		MachineInfo info = machine.getMachineInfo();
		switch (variable) {
		case "name": return machine.getMachineName().getName();
		case "fullName": return machine.getMachineName().toString();
		case "groups": return "/" + machine.getMachineName().getGroupString();
		case "group": return machine.getMachineName().getParentGroup();
		case "os": return machine.getOsSummary();
		case "inUse": return Boolean.toString(machine.isInUse() == Machine.IN_USE_YES);
		case "problemCount": return Integer.toString((machine.isProblemHashMismatch() ? 1 : 0) + (machine.isProblemHTTP_1_0() ? 1 : 0));
		case "protocol": return machine.getPollingProtocolAsString();
		case "id": return machine.getMachineID();
		case "lastPing": return Long.toString(machine.getLastPingTimeMillis());
		case "daysSinceLastOnline": return Long.toString(machine.isAvailable() ? 0 : (System.currentTimeMillis() - machine.getLastPingTimeMillis()) / DAY_MS);
		case "lastInUse": return Long.toString(machine.getLastInUseTimeMillis());
		case "version": return machine.getAccessServiceVersion();
		case "build": return machine.getBuild();
		case "state": return !machine.isAvailable() ? "offline" : machine.needsUpgrading() ? "upgrade" : machine.needsRestarting() ? "restart" : "online";
		case "sessionCount": return Integer.toString(machine.getActiveSessionCount());
		case "canScript": return Boolean.toString(machine.allowScripting());
		case "canMonitor": return Boolean.toString(machine.allowMonitoring());
		case "monitoring": return Boolean.toString(machine.isMonitored());
		case "remoteWork": return Boolean.toString(machine.isRemoteWorking());
		}
		if (info == null) return null;
		switch (variable) {
		case "notes": return info.getNotes();
		case "warnings": return info.getWarnings();
		case "alertsTriggeredCount": return Integer.toString(info.getTriggeredAlertIDs().size());
		case "rdpCount": return Integer.toString(info.getRDPSessionCount());
		case "user": return info.getConsoleUser();
		case "hostname": return info.getHostname();
		case "domain": return info.getDomain();
		case "workgroup": return info.getWorkgroup();
		case "wan": return info.getWanIP();
		case "is64bit": return Boolean.toString(info.is64bit());
		case "ips":
			StringBuilder ips = new StringBuilder();
			for (NetAdapter adapter : info.getNetAdapters()) {
				if (ips.length() > 0) ips.append(' ');
				ips.append(adapter.ip);
			}
			return ips.toString();
		}
		throw new SFUnknownVariable(variable);
	}
}

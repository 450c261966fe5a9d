package com.syrorio.sgateway;

import com.syrorio.shelp.proxy.types.MachineName;

/**
 * A remote access machine's name and group path, for log events, from the name with its groups
 * ("Office/Reception PC", as MachineName.toString gives it) that the events are created with. Both
 * give null for null.
 */
public class SGGroupUtil {

	public static String getMachineName(String nameWithGroup) {
		MachineName name = MachineName.extractFromNameWithGroup(nameWithGroup);
		return name == null ? null : name.getName();
	}

	/** The groups the machine is filed under, '/' separated. */
	public static String getGroupsString(String nameWithGroup) {
		MachineName name = MachineName.extractFromNameWithGroup(nameWithGroup);
		return name == null ? null : name.getGroupString();
	}
}

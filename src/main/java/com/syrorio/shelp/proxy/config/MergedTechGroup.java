/*
 * Combines a technician's several groups into one view: permissions are merged once at
 * construction, and every other setting is computed on each call by scanning the groups in array
 * order. Limit flags hold only when every group is limited. Numeric limits return -1 when any
 * group is unlimited and otherwise the largest value, or the smallest for the FPS delay. Timeouts
 * take the smallest positive or non-negative value. Authentication requirements hold when any one
 * group needs them, and string settings come from the first group that defines them.
 */
package com.syrorio.shelp.proxy.config;

import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.Machine;

import java.util.Arrays;
import java.util.Iterator;

public class MergedTechGroup implements Iterable<TechGroup> {
	private TechGroup[] groups;
	private TechGroupPermissions mergedPermissions = null;
	
	public static MergedTechGroup createMergedGroup(TechGroup[] groups) {
		return new MergedTechGroup(groups);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof MergedTechGroup) {
			MergedTechGroup group = (MergedTechGroup) o;
			// Equality needs the same groups in the same order, so {A,B} and {B,A} are not equal.
			return Arrays.equals(groups, group.groups);
		}
		
		return false;
	}
	
	public MergedTechGroup(TechGroup[] groups) {
		// A null array becomes empty, so the groups field is never null for the later loops.
		if (groups == null) groups = new TechGroup[0];
		this.groups = groups;
		if (groups.length > 0) {
			for (TechGroup group : groups) {
				// The first group's permissions are the starting value, and each later group is
				// merged in through mergeWithAndCopy.
				if (mergedPermissions == null) mergedPermissions = group.getPermissions();
				else mergedPermissions = mergedPermissions.mergeWithAndCopy(group.getPermissions());
			}
		} else {
			// With no groups, a freshly constructed permission set is used.
			mergedPermissions = new TechGroupPermissions();
		}
	}
	
	public long getRequestAccessTimeout() {
		long minTimeout = 0L;
		for (TechGroup group : groups) {
			long groupTimeout = group.getRequestAccessTimeout();
			// Zero or negative timeouts are ignored, so 30, 0 and 10 give 10, and the result is 0
			// when no group has a positive timeout.
			if (groupTimeout <= 0) continue;
			if (minTimeout == 0L) {
				minTimeout = groupTimeout;
			} else {
				minTimeout = Math.min(groupTimeout, minTimeout);
			}
		}
		return minTimeout;
	}
	
	// Session Limiting Methods...
	public boolean isSessionLimited() {
		if (groups == null) return false;
		for (TechGroup group : groups) {
			// An empty group list makes this check and the other all-groups checks return true.
			if (!group.isSessionLimited()) return false;
		}
		return true;
	}
	public boolean isFPSLimited() {
		if (groups == null) return false;
		
		for (TechGroup group : groups) {
			if (!group.isFPSLimited()) return false;
		}		
		return true;
	}
	public long getFPSDelay() {
		long min = -1;
		
		if (groups == null) return min;
		
		for (TechGroup group : groups) {
			// One unlimited group makes the whole result -1; otherwise the smallest delay wins, so
			// 40 and 20 give 20.
			if (!group.isFPSLimited()) return -1;
			long fpsDelay = group.getFPSDelay();
			if (min == -1) {
				min = fpsDelay;
			} else {
				min = Math.min(min, fpsDelay);
			}
		}
		return min;
	}
	
	public int getSessionLimitKbps() {
		int max = -1;
		if (groups == null) return max;
		
		for (TechGroup group : groups) {
			// Any unlimited group yields -1; otherwise the largest limit wins, so 100 and 250 give
			// 250, and an empty list gives -1.
			if (!group.isSessionLimited()) return -1;
			max = Math.max(max, group.getSessionLimitKbps());
		}
		
		return max;
	}
	
	public long getInactivityTimeout() {
		long timeout = -1;
		
		if (groups == null) return timeout;
		
		for (TechGroup group : groups) {
			long groupTimeout = group.getInactivityTimeout();
			// Negative timeouts are skipped, so -1, 60 and 30 give 30, and 0 is returned when no
			// timeout is non-negative.
			if (groupTimeout < 0) continue;
			
			if (timeout == -1) {
				timeout = groupTimeout;
			} else {
				timeout = Math.min(timeout, groupTimeout);
			}
		}
		
		if (timeout < 0) return 0;
		return timeout;
	}
	
	// Concurrency Limiting Methods...
	
	public boolean isShConcurrencyLimited() {
		if (groups == null) return false;
				
		for (TechGroup group : groups) {
			if (!group.isShConcurrencyLimited()) return false;
		}		
		return true;
	}
	
	public boolean isSgConcurrencyLimited() {
		if (groups == null) return false;
				
		for (TechGroup group : groups) {
			if (!group.isSgConcurrencyLimited()) return false;
		}		
		return true;
	}
	
	public boolean isMaxFileTransferSizeLimited() {
		if (groups == null) return false;
				
		for (TechGroup group : groups) {
			if (!group.isMaxFileTransferSizeLimited()) return false;
		}		
		return true;
	}
	
	public long getMaxFileTransferSize() {
		long max = -1;
		
		if (groups == null) return max;
		
		for (TechGroup group : groups) {
			// Same rule as the session limit: -1 if any group is unlimited, else the largest size.
			if (!group.isMaxFileTransferSizeLimited()) return -1;
			max = Math.max(max, group.getMaxFileTransferSize());
		}
		
		return max;
	}
	
	public int getMaxShGroupConcurrency() {
		int max = -1;
		if (groups == null) return max;
		
		for (TechGroup group : groups) {
			// A -1 in any group means unlimited and ends the scan with -1; the other concurrency
			// getters follow the same rule.
			if (group.getMaxShGroupConcurrency() == -1) return -1;
			max = Math.max(max, group.getMaxShGroupConcurrency());
		}
		
		return max;
	}
	
	public int getMaxShUserConcurrency() {
		int max = -1;
		if (groups == null) return max;
		
		for (TechGroup group : groups) {
			if (group.getMaxShUserConcurrency() == -1) return -1;
			max = Math.max(max, group.getMaxShUserConcurrency());
		}
		
		return max;
	}
	
	public int getMaxSgGroupConcurrency() {
		int max = -1;
		if (groups == null) return max;
		
		for (TechGroup group : groups) {
			if (group.getMaxSgGroupConcurrency() == -1) return -1;
			max = Math.max(max, group.getMaxSgGroupConcurrency());
		}
		
		return max;
	}
	
	public int getMaxSgUserConcurrency() {
		int max = -1;
		if (groups == null) return max;
		
		for (TechGroup group : groups) {
			if (group.getMaxSgUserConcurrency() == -1) return -1;
			max = Math.max(max, group.getMaxSgUserConcurrency());
		}
		
		return max;
	}
	
	@Override
	public String toString() {
		if (groups != null) {
			return "Group " + Arrays.toString(groups);
		} else {
			return "Group []";
		}
	}
	
	public TechGroupPermissions getPermissions() {
		// The merged set of permissions of all groups
		return mergedPermissions;
	}
	
	public TechGroupPermissions getMachineSpecificPermissions(Machine machine) {
		// Clones the merged permissions for the group in the machine's name.
		return mergedPermissions.cloneForMachineGroup(machine.getMachineName().getGroup());
	}
	
	public String getHostname() {
		// Returns the first non-null hostname in group order, or null if none; the two getters
		// below follow the same pattern.
		for (TechGroup group : groups) {
			String hostname = group.getHostname();
			if (hostname != null) return hostname;
		}
		return null;
	}
	public String getDefaultSGServiceName() {
		for (TechGroup group : groups) {
			String hostname = group.getDefaultSGServiceName();
			if (hostname != null) return hostname;
		}
		return null;
	}
	public String getDefaultVideoPassword() {
		for (TechGroup group : groups) {
			String hostname = group.getDefaultVideoPassword();
			if (hostname != null) return hostname;
		}
		return null;
	}

	@Override
	public Iterator<TechGroup> iterator() {
		// Iterates a fixed-size list view of the array, so calling remove through this iterator
		// throws UnsupportedOperationException.
		return Arrays.asList(groups).iterator();
	}
	
	public boolean containsGroupByName(String group) {
		for (TechGroup g : groups) {
			// Names match ignoring case.
			if (g.getName().equalsIgnoreCase(group)) return true;
		}
		return false;
	}
	
	public boolean containsGroupByID(String ID) {
		for (TechGroup g : groups) {
			// The ID is compared as a decimal string, so "07" does not match group 7.
			if (Integer.toString(g.getGroupID()).equals(ID)) return true;
		}
		
		return false;
	}
	
	public boolean containsGroupByIntID(int ID) {
		for (TechGroup g : groups) {
			if (g.getGroupID() == ID) return true;
		}
		
		return false;
	}

	public TechGroup getFirstGroup() {
		// Throws ArrayIndexOutOfBoundsException when there are no groups.
		return groups[0];
	}
	
	/**
	 * Merged application password authentication is required if any of the groups require it.
	 */
	public boolean requiresAppAuthentication() {
		for (TechGroup g : groups) {
			if (g.isMultiTierApp()) return true;
		}
		
		return false;
	}
	
	/**
	 * Merged email authentication is required if any of the groups require it.
	 */
	public boolean requiresEmailAuthentication() {
		for (TechGroup g : groups) {
			if (g.isMultiTierEmail()) return true;
		}
		
		return false;
	}
	
	public boolean allowedToUseMFAKeyForApp() {
		// At least one of the groups requires application-based authentication
		// and it allows remember this device.
		for (TechGroup g : groups) {
			// Both conditions must hold in the same group, not across different groups.
			if (g.isMultiTierApp() && g.getMultiTierRememberMachine()) return true;
		}
		return false;
	}
	
	public boolean allowedToUseMFAKeyForEmail() {
		// At least one of the groups requires email authentication
		// and it allows remember this device.
		for (TechGroup g : groups) {
			if (g.isMultiTierEmail() && g.getMultiTierRememberMachine()) return true;
		}
		
		return false;
	}
	
	public TechGroup getGroupForEmailAuthentication() {
		// Simply get the first group in the loop that requires email authentication
		for (TechGroup g : groups) {
			// The first group in array order that requires email authentication wins.
			if (g.isMultiTierEmail()) return g;
		}
		
		// No group requires email authentication
		return null;
	}
	
	public int[] getGroupIDs() {
		int[] result = new int[groups.length];
		for (int i = 0; i < result.length; ++i) {
			result[i] = groups[i].getGroupID();
		}
		return result;
	}
	
	public String[] getGroupNames() {
		String[] result = new String[groups.length];
		for (int i = 0; i < result.length; ++i) {
			result[i] = groups[i].getName();
		}
		return result;
	}
	public boolean canAdministerServer() {
		for (TechGroup group : groups) {
			// Checks each group's own permissions rather than the merged set.
			if (group.getPermissions().canAdminServer()) return true;
		}
		
		return false;
	}
}

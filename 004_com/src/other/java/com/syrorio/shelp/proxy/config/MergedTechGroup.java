/*
 * Combines several TechGroup objects into one view of a user's effective settings, holding the
 * groups in the order given and merging their permissions once in the constructor. Most queries
 * walk that array each time and apply one of a few rules: a boolean limit holds only if every
 * group has it, and a numeric limit is the largest or smallest group value. Text settings come
 * from the first group that has one, and authentication flags hold if any group has them. Groups
 * are compared one by one through TechGroup.equals, which matches on group ID.
 */
package com.syrorio.shelp.proxy.config;

import com.syrorio.shelp.proxy.TechGroupPermissions;

import java.util.Arrays;
import java.util.Iterator;

public class MergedTechGroup implements Iterable<TechGroup>
{
	/**
	 * A null argument is stored as an empty array, so loops over this field see zero groups rather
	 * than null.
	 */
	private TechGroup[] groups;

	/**
	 * Set once by the constructor and never recomputed, so later changes to a group's permissions
	 * are not seen here.
	 */
	private TechGroupPermissions mergedPermissions = null;

	public static MergedTechGroup createMergedGroup(TechGroup[] groups) {
		return new MergedTechGroup(groups);
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof MergedTechGroup)
		{
			MergedTechGroup group = (MergedTechGroup)obj;
			// Element-wise and order-sensitive: the same groups in a different order are not
			// equal.
			return Arrays.equals(groups, group.groups);
		}

		return false;
	}

	public MergedTechGroup(TechGroup[] groups)
	{
		if(groups == null)
			groups = new TechGroup[0];

		this.groups = groups;

		if(groups.length > 0)
		{
			for(TechGroup group : groups)
			{
				// With exactly one group, the merged value is the same object that group's
				// getPermissions returns.
				if(mergedPermissions == null)
					mergedPermissions = group.getPermissions();
				else
					mergedPermissions = mergedPermissions.mergeWithAndCopy(group.getPermissions());
			}
		}
		else
		{
			mergedPermissions = new TechGroupPermissions();
		}
	}

	public long getRequestAccessTimeout()
	{
		// Zero means no timeout, and any group value of zero or below is skipped; for timeouts 0,
		// 30 and 10 the result is 10, and it is 0 only if no group has a positive timeout.
		long minTimeout = 0;

		for(TechGroup group : groups)
		{
			long groupTimeout = group.getRequestAccessTimeout();
			if(groupTimeout > 0)
			{
				if(minTimeout == 0)
					minTimeout = groupTimeout;
				else
					minTimeout = Math.min(groupTimeout, minTimeout);
			}
		}

		return minTimeout;
	}

	public boolean isSessionLimited()
	{
		if(groups == null)
			return false;

		// An empty group array passes this loop and returns true, as do the other every-group
		// checks below.
		for(TechGroup group : groups)
		{
			if(!group.isSessionLimited())
				return false;
		}

		return true;
	}

	public boolean isFPSLimited()
	{
		if(groups == null)
			return false;

		for(TechGroup group : groups)
		{
			if(!group.isFPSLimited())
				return false;
		}

		return true;
	}

	public long getFPSDelay()
	{
		long min = -1;
		if(groups == null)
			return min;

		for(TechGroup group : groups)
		{
			// One group without an FPS limit turns the limit off for the whole set; otherwise the
			// smallest delay wins, so delays 40 and 25 give 25.
			if(!group.isFPSLimited())
				return -1;

			long fpsDelay = group.getFPSDelay();
			if(min == -1)
				min = fpsDelay;
			else
				min = Math.min(min, fpsDelay);
		}

		return min;
	}

	public int getSessionLimitKbps()
	{
		int max = -1;
		if(groups == null)
			return max;

		for(TechGroup group : groups)
		{
			// The largest rate is kept, so 512 and 2048 Kbps give 2048; -1 is returned if any
			// group is unlimited or there are no groups.
			if(!group.isSessionLimited())
				return -1;

			max = Math.max(max, group.getSessionLimitKbps());
		}

		return max;
	}

	public boolean isShConcurrencyLimited()
	{
		if(groups == null)
			return false;

		for(TechGroup group : groups)
		{
			if(!group.isShConcurrencyLimited())
				return false;
		}

		return true;
	}

	public boolean isSgConcurrencyLimited()
	{
		if(groups == null)
			return false;

		for(TechGroup group : groups)
		{
			if(!group.isSgConcurrencyLimited())
				return false;
		}

		return true;
	}

	public boolean isMaxFileTransferSizeLimited()
	{
		if(groups == null)
			return false;

		for(TechGroup group : groups)
		{
			if(!group.isMaxFileTransferSizeLimited())
				return false;
		}

		return true;
	}

	public long getMaxFileTransferSize()
	{
		long max = -1;

		if(groups == null)
			return max;

		for(TechGroup group : groups)
		{
			// The largest size wins, and any unlimited group makes the result -1.
			if(!group.isMaxFileTransferSizeLimited())
				return -1;

			max = Math.max(max, group.getMaxFileTransferSize());
		}

		return max;
	}

	public int getMaxShGroupConcurrency()
	{
		int max = -1;

		if(groups == null)
			return max;

		for(TechGroup group : groups)
		{
			// Unlike isShConcurrencyLimited, which accepts either the group or the user limit,
			// this checks only the group limit: a -1 here from any group means unlimited,
			// otherwise the highest limit applies.
			if(group.getMaxShGroupConcurrency() == -1)
				return -1;

			max = Math.max(max, group.getMaxShGroupConcurrency());
		}

		return max;
	}

	public int getMaxShUserConcurrency()
	{
		int max = -1;

		if(groups == null)
			return max;

		for(TechGroup group : groups)
		{
			if(group.getMaxShUserConcurrency() == -1)
				return -1;

			max = Math.max(max, group.getMaxShUserConcurrency());
		}

		return max;
	}

	public int getMaxSgGroupConcurrency()
	{
		int max = -1;

		if(groups == null)
			return max;

		for(TechGroup group : groups)
		{
			if(group.getMaxSgGroupConcurrency() == -1)
				return -1;

			max = Math.max(max, group.getMaxSgGroupConcurrency());
		}

		return max;
	}

	public int getMaxSgUserConcurrency()
	{
		int max = -1;

		if(groups == null)
			return max;

		for(TechGroup group : groups)
		{
			if(group.getMaxSgUserConcurrency() == -1)
				return -1;

			max = Math.max(max, group.getMaxSgUserConcurrency());
		}

		return max;
	}

	@Override
	public String toString()
	{
		if(groups != null)
			return "Group " + Arrays.toString(groups);
		else
			return "Group []";
	}

	public TechGroupPermissions getPermissions()
	{
		return mergedPermissions;
	}

	public String getHostname()
	{
		// The first group in array order with a non-null hostname decides; later groups are not
		// consulted.
		for(TechGroup group : groups)
		{
			String hostname = group.getHostname();
			if(hostname != null)
				return hostname;
		}

		return null;
	}

	public String getDefaultSGServiceName()
	{
		for(TechGroup group : groups)
		{
			String hostname = group.getDefaultSGServiceName();
			if(hostname != null)
				return hostname;
		}

		return null;
	}

	public String getDefaultVideoPassword()
	{
		for(TechGroup group : groups)
		{
			String hostname = group.getDefaultVideoPassword();
			if(hostname != null)
				return hostname;
		}

		return null;
	}

	@Override
	public Iterator<TechGroup> iterator()
	{
		// The iterator is backed by the internal array and does not support remove.
		return Arrays.asList(groups).iterator();
	}

	public boolean containsGroupByName(String group)
	{
		for(TechGroup g : groups)
		{
			if(g.getName().equalsIgnoreCase(group))
				return true;
		}

		return false;
	}

	public boolean containsGroupByID(String ID)
	{
		for(TechGroup g : groups)
		{
			// Compares decimal text, so "7" matches ID 7 but "007" or " 7" do not.
			if(Integer.toString(g.getGroupID()).equals(ID))
				return true;
		}

		return false;
	}

	public boolean containsGroupByIntID(int ID)
	{
		for(TechGroup g : groups)
		{
			if(g.getGroupID() == ID)
				return true;
		}

		return false;
	}

	public TechGroup getFirstGroup()
	{
		// Needs at least one group; with an empty array this throws
		// ArrayIndexOutOfBoundsException.
		return groups[0];
	}

	public boolean requiresAppAuthentication()
	{
		for(TechGroup g : groups)
		{
			if(g.isMultiTierApp())
				return true;
		}

		return false;
	}

	public boolean requiresEmailAuthentication()
	{
		for(TechGroup g : groups)
		{
			if(g.isMultiTierEmail())
				return true;
		}

		return false;
	}

	public boolean allowedToUseMFAKeyForApp() {
		for(TechGroup g : groups)
		{
			// Both flags must be set on the same group; app MFA in one group and remember-machine
			// in another do not qualify.
			if(g.isMultiTierApp() && g.getMultiTierRememberMachine())
				return true;
		}
		return false;
	}

	public boolean allowedToUseMFAKeyForEmail() {
		for(TechGroup g : groups)
		{
			if(g.isMultiTierEmail() && g.getMultiTierRememberMachine())
				return true;
		}
		return false;
	}

	public TechGroup getGroupForEmailAuthentication()
	{
		for(TechGroup g : groups)
		{
			// Returns the first group in array order that has email MFA, so its code length and
			// email text apply.
			if(g.isMultiTierEmail())
				return g;
		}

		return null;
	}

	public int[] getGroupIDs() {
		// The order matches the array passed to the constructor.
		int[] result = new int[groups.length];
		for(int i = 0; i < result.length; ++i) {
			result[i] = groups[i].getGroupID();
		}

		return result;
	}

	public String[] getGroupNames() {
		String[] result = new String[groups.length];
		for(int i = 0; i < result.length; ++i) {
			result[i] = groups[i].getName();
		}

		return result;
	}

	public boolean canAdministerServer() {
		for (TechGroup group : groups)
		{
			// Checks each group's own permissions, not the merged object.
			if (group.getPermissions().canAdminServer())
				return true;
		}
		return false;
	}

}

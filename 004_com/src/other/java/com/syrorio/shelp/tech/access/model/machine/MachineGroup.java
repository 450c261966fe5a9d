/*
 * Holds Machine elements as a tree group whose reported descendant count can switch from all
 * machines to active sessions only. A child takes the isActiveSessionGroup flag from its parent
 * when attached, and clone copies it along with the superclass state.
 */
package com.syrorio.shelp.tech.access.model.machine;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroupComparator;
import com.syrorio.shelp.tech.hierarchy.model.stats.DescendentTreeStats;

public class MachineGroup extends TreeGroup<MachineGroup,Machine>
{
	protected boolean isActiveSessionGroup = false;

	protected MachineGroup(String groupName)
	{
		this.groupName = groupName;
	}

	@Override
	public void setParent(MachineGroup parent)
	{
		super.setParent(parent);

		// Children inherit the parent's flag here, so a whole subtree counts the same way; parent
		// must be non-null because its field is read directly.
		setIsActiveSessionGroup(parent.isActiveSessionGroup);
	}

	public static MachineGroup newGroup(String name)
	{
		return new MachineGroup(name);
	}

	public void setIsActiveSessionGroup(boolean isActiveSessionGroup)
	{
		this.isActiveSessionGroup = isActiveSessionGroup;
	}

	@Override
	public Object clone()
	{
		MachineGroup group = new MachineGroup(groupName);
		// The clone starts from the name alone, and copyStateFrom then brings over the superclass
		// state plus the flag.
		group.copyStateFrom(this);
		return group;
	}

	@Override
	protected void copyStateFrom(MachineGroup group)
	{
		super.copyStateFrom(group);

		isActiveSessionGroup = group.isActiveSessionGroup;
	}

	@Override
	protected DescendentTreeStats<Machine> initGroupStats()
	{
		return new MachineGroupStats();
	}

	@Override
	protected Machine[] initElementArray(int size) { return new Machine[size]; }

	@Override
	public int compareTo(MachineGroup o)
	{
		return TreeGroupComparator.INSTANCE.compare(this,o);
	}

	@Override
	public int getTreeElementDescendents()
	{
		// The cast assumes stats is the MachineGroupStats type that initGroupStats returns.
		if (isActiveSessionGroup)
			return ((MachineGroupStats)stats).activeSessionCount;

		return stats.descendentElementCount;
	}
}

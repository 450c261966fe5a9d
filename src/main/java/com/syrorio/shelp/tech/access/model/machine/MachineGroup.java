package com.syrorio.shelp.tech.access.model.machine;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroupComparator;
import com.syrorio.shelp.tech.hierarchy.model.stats.DescendentTreeStats;

import java.util.ArrayList;

public class MachineGroup extends TreeGroup<MachineGroup, Machine>
{
	/**
	 * Whether machines may be dropped on a group: not at all, on the group itself, or (for filter
	 * results) on the groups below it.
	 */
	public enum DropSupport { ENABLED, DISABLED, DESCENDENTS }

	protected boolean isActiveSessionGroup = false;
	/** Groups listing the technicians' sessions, or the remote work app's sessions. */
	protected boolean isTechnicianSessionsGroup = false;
	protected boolean isRemoteWorkSessionsGroup = false;

	protected MachineGroup( String groupName ) 
	{
		super();
		this.groupName = groupName;
	}
	
	/**
	 * Returns a new MachineGroup with the given name
	 */
	public static MachineGroup newGroup( String name )
	{
		final MachineGroup group = new MachineGroup( name );
		return group;
	}
	
	public DropSupport supportsMachineDrop()
	{
		return DropSupport.ENABLED;
	}

	public void setIsActiveSessionGroup( boolean isActiveSessionGroup )
	{
		this.isActiveSessionGroup = isActiveSessionGroup;		
	}

	public void setIsTechnicianSessionsGroup( boolean isTechnicianSessionsGroup )
	{
		this.isTechnicianSessionsGroup = isTechnicianSessionsGroup;
	}

	public void setIsRemoteWorkSessionsGroup( boolean isRemoteWorkSessionsGroup )
	{
		this.isRemoteWorkSessionsGroup = isRemoteWorkSessionsGroup;
	}
	
	@Override
	public Object clone()
	{
		MachineGroup group = new MachineGroup( groupName );
		group.copyStateFrom(this);
		return group;
	} 

	@Override
	protected void copyStateFrom(MachineGroup group)
	{
		super.copyStateFrom(group);
		// TODO: intelligent copying
		isActiveSessionGroup = group.isActiveSessionGroup;
		isTechnicianSessionsGroup = group.isTechnicianSessionsGroup;
		isRemoteWorkSessionsGroup = group.isRemoteWorkSessionsGroup;
	}

	@Override
	protected DescendentTreeStats<Machine> initGroupStats()
	{
		return new MachineGroupStats();
	}

	@Override
	protected Machine[] initElementArray(int size)
	{
		return new Machine[size];
	}

	/**
	 * Compares this MachineGroup with the given MachineGroup using the shared tree group ordering.
	 */
	@Override
	public int compareTo( MachineGroup o )
	{
		return TreeGroupComparator.INSTANCE.compare( this, o );
	}

	@Override
	public int getTreeElementDescendents()
	{
		// An active-session group shows its active session count instead of its number of
		// descendant machines.
		if ( isActiveSessionGroup )
			return ((MachineGroupStats)stats).activeSessionCount;
		
		return stats.descendentElementCount;
	}
	
	@Override
	public void setParent( MachineGroup parent )
	{
		super.setParent( parent );
		// A child takes the active-session flag of its new parent. The parent must not be null, or
		// this throws a NullPointerException.
		setIsActiveSessionGroup( parent.isActiveSessionGroup );
	}

	/**
	 * Returns the chain from the topmost ancestor down to this group, with this group last. For
	 * example, for B under A under root it returns root, A, B.
	 */
	public MachineGroup[] getPathToRoot()
	{
		ArrayList<MachineGroup> result = new ArrayList<MachineGroup>();
		getPathToRoot(this, result);
		return result.toArray( new MachineGroup[0] );
	}

	// TODO: Consider generalizing
	private void getPathToRoot( MachineGroup node, ArrayList<MachineGroup> result )
	{
		if ( node == null )
			return;

		// Recursing before adding is what puts ancestors ahead of this group in the list.
		getPathToRoot(node.getParent(), result);
		result.add(node);
	}
	
}

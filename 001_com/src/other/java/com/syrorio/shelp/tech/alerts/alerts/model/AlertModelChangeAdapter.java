/*
 * Gives a do-nothing alert model listener. Subclasses override only the callbacks they need. The
 * four generic tree callbacks cast their arguments to the alert types and call the matching typed
 * method. An override of a typed method therefore also runs when the model reports through the
 * generic interface.
 */
package com.syrorio.shelp.tech.alerts.alerts.model;

import com.syrorio.shelp.hierarchy.model.TreeElement;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;

/**
 * Every typed callback has an empty body, so a subclass that overrides none of them reacts to no
 * event.
 */
public class AlertModelChangeAdapter implements AlertModelChangeListener {

	public AlertModelChangeAdapter()
	{

	}

	public void groupsRemoved(ResourceContainerGroup parentGroup, ResourceContainerGroup[] groups,int[] indices)
	{

	}

	public void groupsAdded(ResourceContainerGroup parentGroup, ResourceContainerGroup[] groups,int[] indices)
	{

	}

	public void groupsChanged(ResourceContainerGroup parentGroup, ResourceContainerGroup[] groups,int[] indices)
	{

	}

	public void machinesChanged(ResourceContainerGroup parent, ResourceContainer[] added, ResourceContainer[] removed, ResourceContainer[] modified, Machine.MachineChanges changes)
	{

	}

	@Override
	public void filterProcessorChanged()
	{

	}

	// Generic listener callbacks forward to the typed alert variants above
	@Override
	public void machinesChanged(TreeGroup group, TreeElement[] added, TreeElement[] removed, TreeElement[] modified, Machine.MachineChanges changes)
	{
		// Casting an array checks its runtime type, not its contents: a TreeElement[] filled with
		// ResourceContainer objects still throws ClassCastException here, so senders must build
		// arrays whose runtime type is ResourceContainer[] or a subtype.
		machinesChanged((ResourceContainerGroup)group, (ResourceContainer[])added, (ResourceContainer[])removed, (ResourceContainer[])modified, changes);
	}

	@Override
	public void groupsChanged(TreeGroup parentGroup, TreeGroup[] groups, int[] indices)
	{
		// The same array-type rule holds here: groups must really be a ResourceContainerGroup[] at
		// runtime.
		groupsChanged((ResourceContainerGroup)parentGroup, (ResourceContainerGroup[])groups, indices);
	}

	@Override
	public void groupsAdded(TreeGroup parentGroup, TreeGroup[] groups, int[] indices)
	{
		groupsAdded((ResourceContainerGroup)parentGroup, (ResourceContainerGroup[])groups, indices);
	}

	@Override
	public void groupsRemoved(TreeGroup parentGroup, TreeGroup[] groups, int[] indices)
	{
		groupsRemoved((ResourceContainerGroup)parentGroup, (ResourceContainerGroup[])groups, indices);
	}
}

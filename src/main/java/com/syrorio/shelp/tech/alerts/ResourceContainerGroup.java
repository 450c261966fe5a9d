/*
 * Tree group for alert containers that sets the group name at construction. It supplies
 * AlertGroupStats as the statistics holder for descendants and orders groups with the shared
 * TreeGroupComparator instance.
 */
package com.syrorio.shelp.tech.alerts;

import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertGroupStats;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroupComparator;
import com.syrorio.shelp.tech.hierarchy.model.stats.DescendentTreeStats;

public abstract class ResourceContainerGroup extends TreeGroup<ResourceContainerGroup, ResourceContainer>{

	protected ResourceContainerGroup(String groupName){
		super();
		this.groupName=groupName;
	}

	@Override
	protected DescendentTreeStats<ResourceContainer> initGroupStats(){
		return new AlertGroupStats();
	}

	@Override
	public int compareTo(ResourceContainerGroup o){
		return TreeGroupComparator.INSTANCE.compare(this, o);
	}

}

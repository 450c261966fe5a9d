/*
 * Keeps descendant statistics for alert tree groups. Every override passes its argument straight
 * to DescendentTreeStats, so copying, adding, removing and applying machine changes all behave
 * exactly as in the superclass.
 */
package com.syrorio.shelp.tech.alerts.alerts.model;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.hierarchy.model.stats.DescendentTreeStats;

public class AlertGroupStats extends DescendentTreeStats<ResourceContainer>{

	@Override
	public void copyFrom(DescendentTreeStats<ResourceContainer> copyFrom) {
		super.copyFrom(copyFrom);
	}

	@Override
	public void remove(ResourceContainer info) {

		super.remove(info);
	}

	@Override
	public void add(ResourceContainer info) {

		super.add(info);
	}

	@Override
	public void updateWith(Machine.MachineChanges changes) {

		super.updateWith(changes);
	}

}

package com.syrorio.shelp.util;

import java.util.Comparator;

import com.syrorio.shelp.proxy.types.ResourceContainer;

/**
 * Orders alerts and events by ID, so every allocation round walks them in the same order.
 */
public class ResourceContainerComparator implements Comparator<ResourceContainer> {
	@Override
	public int compare(ResourceContainer a, ResourceContainer b) {
		String ia = a.getID(), ib = b.getID();
		if (ia == null) return ib == null ? 0 : -1;
		if (ib == null) return 1;
		return ia.compareTo(ib);
	}
}

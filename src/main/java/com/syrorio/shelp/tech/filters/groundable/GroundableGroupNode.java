/*
 * Adds a default grounding pass to group nodes. groundWith recurses into groundable child groups
 * and then grounds groundable leaves, so one call on a root refreshes the whole subtree. Children
 * that are not groundable, and everything beneath them, are skipped.
 */
package com.syrorio.shelp.tech.filters.groundable;

import com.syrorio.shelp.tech.filters.simplemachinemodel.model.AbstractGroupNodeIF;
import com.syrorio.shelp.tech.filters.simplemachinemodel.model.AbstractLeafNodeIF;

public interface GroundableGroupNode extends AbstractGroupNodeIF {
	
	public default void groundWith(GroundingModel model) {

		for (AbstractGroupNodeIF group : getGroups()) {

			if (group instanceof GroundableGroupNode)
				((GroundableGroupNode) group).groundWith(model);

		}

		for (AbstractLeafNodeIF machine : getMachines()) {

			if (machine instanceof GroundableLeafNode)
				((GroundableLeafNode) machine).groundWith(model);

		}

	}
	
}

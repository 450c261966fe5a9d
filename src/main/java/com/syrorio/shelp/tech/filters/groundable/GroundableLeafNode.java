/*
 * Sets a leaf's display name from the model's machine with the same leaf ID. An unknown ID keeps
 * the current name.
 */
package com.syrorio.shelp.tech.filters.groundable;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.filters.simplemachinemodel.model.AbstractLeafNodeIF;

public interface GroundableLeafNode extends AbstractLeafNodeIF {
	
	public default void groundWith(GroundingModel model) {
				
		Machine m = model.getElementWithID(getLeafID());
		if(m != null)
			setLeafName(m.getMachineName().getName());
			
	}

	
}

/*
 * Grounds a tag leaf. It first takes its name from the model through the leaf default, then parses
 * the leaf ID as an integer tag UUID, and if the repository knows that tag, copies the tag's
 * colour and builds a TagIcon from it.
 */
package com.syrorio.shelp.tech.filters.simplemachinemodel;

import com.syrorio.shelp.tech.filters.groundable.GroundableLeafNode;
import com.syrorio.shelp.tech.filters.groundable.GroundingModel;
import com.syrorio.shelp.tech.filters.simplemachinemodel.model.TagNodeIF;

import utils.swing.components.tags.Tag;
import utils.swing.components.tags.ui.TagIcon;

public interface GroundableTagNodeIF extends GroundableLeafNode, TagNodeIF {
	
	@Override
	public default void groundWith(GroundingModel model) {
		
		GroundableLeafNode.super.groundWith(model);
		
		// Any failure, such as a non-numeric ID, is printed and swallowed, so grounding goes on
		// for the other nodes.
		try {
			
			Tag tagByID = model.getTagRepository().getTagByUUID(Integer.parseInt(getLeafID()));
			
			if(tagByID != null) {
				
				setColor(tagByID.getColor());
				setIconForGroup(new TagIcon(getColor()));
				
			}
			
		}catch(Throwable t) {
			t.printStackTrace();
		}
		
	}

}

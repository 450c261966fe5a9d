/*
 * Group node for the tag tree. Its factories make TagGroupNode children and TagNode leaves, and
 * createTagFor finds or adds a tag leaf by ID. Each tag group shows the shared tags icon.
 */
package com.syrorio.shelp.tech.filters.simplemachinemodel;

import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.tech.access.model.subgroups.IconnedInterface;
import com.syrorio.shelp.tech.filters.simplemachinemodel.model.AbstractLeafNodeIF;
import com.syrorio.shelp.tech.filters.simplemachinemodel.model.SimpleMachineNodeListener;
import com.syrorio.shelp.tech.filters.simplemachinemodel.model.TagNodeIF;

import javax.swing.Icon;

import valriza.message.Message;

import utils.swing.images.ImageLoader;

public class TagGroupNode extends AbstractGroupNode implements IconnedInterface{
						
	public TagGroupNode(SimpleMachineNodeListener listener, String groupName, Boolean initialState) {
		super(listener, groupName, initialState);
	}
	
	public TagGroupNode(SimpleMachineNodeListener listener, Message m) {
		super(listener, m);
	}

	@Override
	protected AbstractGroupNode createGroup(SimpleMachineNodeListener listener, String groupName, Boolean initialState) {
		return new TagGroupNode(listener, groupName, initialState);
	}

	@Override
	protected AbstractGroupNode createGroup(SimpleMachineNodeListener listener, Message m) {
		return new TagGroupNode(listener, m);
	}
	
	@Override
	protected AbstractLeafNode createNode(SimpleMachineNodeListener listener, Message m) {
		return new TagNode(listener, m);
	}
	
	@Override
	public Icon getIconForGroup() {
		return ImageLoader.getImageIcon(ClientBaseIcons.TAGS);
	}

	@Override
	public void setIconForGroup(Icon icon) {
		// The group icon is fixed; callers must not set it, because this always throws.
		throw new RuntimeException("Cannot handle icon setting at the moment");
	}
	
	/**
	 * createTagFor builds new leaves here, so a subclass can override this to produce another
	 * TagNodeIF kind.
	 */
	protected TagNodeIF genTagNode(SimpleMachineNodeListener listener, String name, String id, Boolean initialState) {
		return new TagNode(listener, name, id, initialState);
	}
	
	/**
	 * Returns the existing leaf with this tag ID, keeping its name, or else adds a new null-state
	 * leaf. On a match the cast expects a TagNode.
	 */
	public TagNodeIF createTagFor(String name, String tagID) {
		
		for (AbstractLeafNodeIF machineNode : childMachines) {

			if (machineNode.getLeafID().equals(tagID)) {
				return (TagNode) machineNode;
			}

		}

		TagNodeIF node = genTagNode(listener, name, tagID, null);
		addChild(node);
		return node;
		
	}
	
}

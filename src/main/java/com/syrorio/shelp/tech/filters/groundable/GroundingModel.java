package com.syrorio.shelp.tech.filters.groundable;

import com.syrorio.shelp.proxy.types.Machine;

import utils.swing.components.tags.TagRepository;

/**
 * Supplies current machine data and tags, used to refresh names and colours in a filter tree.
 */
public interface GroundingModel {
	
	/**
	 * Get an element corresponding to the given id
	 */
	public Machine getElementWithID(String leafID);

	/**
	 * Get a tag repository
	 */
	public TagRepository getTagRepository();

}

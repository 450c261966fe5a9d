/*
 * Keeps a set of machine ID strings as favourites and includes a machine when its ID is in that
 * set. setFavourite adds or removes IDs. saveToXML writes the set as ID children of a
 * FilterProcessor element whose class is FavouritesFilter, and loadStateFrom replaces the set with
 * the ID children of such an element. The metadata tag is FAV.
 */
package com.syrorio.shelp.tech.access.model.machine.filters;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

import utils.xml.XML14Util;

public class FavouriteMachineFilter extends
		TreeNodeFilterProcessor<MachineGroup, Machine> {

	public static final String ID = "FavouritesFilter";
	private MachineGroup rootGroup;
	/**
	 * A hash set, so marking a machine twice keeps one entry, and the order of the saved ID
	 * elements is not fixed.
	 */
	private Set<String> favouritesSet = new HashSet<String>();

	private static final Object INCLUDED = new Object();

	public FavouriteMachineFilter(MachineGroup rootGroup) {
		this.rootGroup = rootGroup;
	}

	@Override
	public boolean includes(Machine machine) {
		return favouritesSet.contains(machine.getID());
	}

	@Override
	public MachineGroup getRoot() {
		return rootGroup;
	}

	@Override
	public String getMetadata() {
		return "FAV";
	}

	@Override
	public void setRoot(MachineGroup root) {
		this.rootGroup = root;
	}

	@Override
	public void saveToXML(StringBuffer xml) {

		// Example: favourites {a} give an opening FilterProcessor tag with class FavouritesFilter,
		// one tab-indented ID line holding a, then the closing tag. An empty set gives just the
		// two tags.
		xml.append("<FilterProcessor class=\""+getXMLIdentifier()+"\">\n");
		for (String machineID : favouritesSet) {
			xml.append("\t<ID>").append(XML14Util.escape(machineID)).append("</ID>\n");
		}

		xml.append("</FilterProcessor>\n");

	}

	@Override
	public boolean removeIfEmpty() {
		return true;
	}

	@Override
	public String getXMLIdentifier() {
		return ID;
	}

	public void setFavourite(Machine machine, boolean favourite) {
		// Marking a machine that is already a favourite, or unmarking one that is not, leaves the
		// set unchanged.
		if (favourite)
			favouritesSet.add(machine.getMachineID());
		else
			favouritesSet.remove(machine.getMachineID());
		
		
	}

	public void loadStateFrom(Element filterProcessor) {
		System.out.println("------------------------- LOADING");
		// Clearing first makes loading replace the current favourites instead of merging with
		// them.
		favouritesSet.clear();
		ArrayList<Element> machineIDList = XML14Util.getChildrenByName(filterProcessor, "ID");
		for (Element idElement : machineIDList) {
			// The text is stored as read, without trimming, so whitespace inside an ID element
			// becomes part of the ID.
			String id = idElement.getTextContent();
			favouritesSet.add(id);
		}
	}
}

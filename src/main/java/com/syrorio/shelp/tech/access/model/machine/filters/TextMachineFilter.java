/*
 * Selects machines that pass every string in an array of terms, each checked by the machine's own
 * matchesFilter. Each instance gets a time-based id, which serves as its metadata. saveToXML
 * writes a FilterProcessor element that holds the root group's name and one Conjunction element
 * per term. fromXML reads such an element back, trimming each term and installing a new
 * non-temporary FilterResultsGroup as the root.
 */
package com.syrorio.shelp.tech.access.model.machine.filters;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.subgroups.FilterResultsGroup;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.xml.XML14Util;

public class TextMachineFilter extends
		TreeNodeFilterProcessor<MachineGroup, Machine> {
	
	private MachineGroup rootGroup;
	private String[] conjunctions;
	private String id;
	/**
	 * A counter shared by all instances and appended by the private constructor, so two filters
	 * made in the same millisecond t still get different ids, t-0 and t-1.
	 */
	private static int offset = 0;

	public TextMachineFilter(MachineGroup rootGroup, String[] conjunctions) {
		// Runs the private constructor first to assign the counted id, then sets the fields.
		this();
		this.rootGroup = rootGroup;
		this.conjunctions = conjunctions;
	}

	private TextMachineFilter() {
		id = System.currentTimeMillis()+"-"+(offset++);
	}

	public void setConjunctionFilters(String[] conjunctions) {
		this.conjunctions = conjunctions;
	}

	public TextMachineFilter(MachineGroup rootGroup) {
		this.rootGroup = rootGroup;
		// This constructor builds its id from the time alone, without the counter, and starts with
		// no terms, so includes rejects every machine until setConjunctionFilters supplies some.
		conjunctions = null;
		id = System.currentTimeMillis()+"";
	}

	@Override
	public void setRoot(MachineGroup root) {
		this.rootGroup = root;
	}

	@Override
	public boolean includes(Machine machine) {
				
		// A null array matches nothing. An empty array skips the loop and matches every machine.
		if (conjunctions == null)
			return false;
		
		// The terms are combined with AND, and the first failing term ends the loop. Example: with
		// terms a and b, where a matches and b does not, the result is false.
		for(String filter : conjunctions) {
			// Any Throwable from matchesFilter is printed and counted as a non-match, so one bad
			// term excludes the machine instead of propagating the error.
			try {
				if (!machine.matchesFilter(filter))
					return false;
			} catch (Throwable t) {
				t.printStackTrace();
				return false;
			}
		}
		return true;
	}

	@Override
	public MachineGroup getRoot() {
		return rootGroup;
	}

	@Override
	public String getMetadata() {
		return id;
	}

	@Override
	public String getXMLIdentifier() {
		return "TextMachineFilter";
	}
	
	@Override
	public void saveToXML(StringBuffer xml) {
		
		// The group name comes from the current root, and the name and each term are escaped.
		// fromXML reads this attribute and these Conjunction elements back.
		xml.append("<FilterProcessor groupName=\"").append(XML14Util.escape(rootGroup.groupName)).append("\" class=\""+getXMLIdentifier()+"\">\n");
		for(String string : conjunctions) {
			xml.append("\t<Conjunction>").append(XML14Util.escape(string)).append("</Conjunction>\n");	
		}
		
		xml.append("</FilterProcessor>\n");
		
	}
	
	public void fromXML(AbstractTreeModel<MachineGroup,Machine> model, Element filterProcessorElement) {
		
		String groupName = filterProcessorElement.getAttribute("groupName");
		// getElementsByTagName searches all descendants, not only direct children.
		NodeList elementsByTagName = filterProcessorElement.getElementsByTagName("Conjunction");
		ArrayList<String> conjunctions = new ArrayList<String>();
		for(int i=0; i<elementsByTagName.getLength(); i++) {
			Element element = (Element)elementsByTagName.item(i);
			String content = element.getTextContent().trim();
			conjunctions.add(content);
		}
	
		// The restored root is a new group built from the saved name and then marked
		// non-temporary.
		FilterResultsGroup results = FilterResultsGroup.newResultsGroup(groupName, false);
		results.setTemporary(false);
		rootGroup = results;
		// Replaces any earlier terms entirely, keeping the order in which the elements appear in
		// the document.
		this.conjunctions = conjunctions.toArray(new String[0]);
				
	}

	@Override
	public boolean removeIfEmpty() {
		return false;
	}
}

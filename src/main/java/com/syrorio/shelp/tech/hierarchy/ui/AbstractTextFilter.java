/*
 * Decides whether a tree element belongs in a filter-results group and stores that filter as XML.
 * The filter is held in a FilterSpec: either text terms that must all match, or a parsed
 * expression that subclasses evaluate in resolveExpression. saveToXML writes the group name,
 * optional icon and the terms or expression. fromXML reads the same shape back, rebuilds the spec
 * and replaces the root with a fresh results group from createFilterResultsGroup.
 */
package com.syrorio.shelp.tech.hierarchy.ui;

import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.access.model.subgroups.IconnableGroupInterface;
import com.syrorio.shelp.tech.access.smartfilter.SFExpression;
import com.syrorio.shelp.tech.access.smartfilter.SFParser;
import com.syrorio.shelp.tech.access.smartfilter.exceptions.SFParserException;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TemporaryTreeGroupInterface;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;

import java.util.ArrayList;

import org.w3c.dom.Element;

import utils.xml.XML14Util;
import utils.swing.images.transofmspecs.ImageSpec;

public abstract class AbstractTextFilter<TG extends TreeGroup<TG, TE>, TE extends TreeElement>
		extends TreeNodeFilterProcessor<TG, TE> {

	private TG rootGroup;
	private String id;

	private FilterSpec filterSpec;

	/**
	 * Shared counter appended to the timestamp, so filters built through the private constructor
	 * in the same millisecond still get distinct ids.
	 */
	private static int offset = 0;

	protected abstract TG createFilterResultsGroup(String groupName);

	public AbstractTextFilter(TG rootGroup, FilterSpec filterSpec) {
		this();
		this.rootGroup = rootGroup;
		this.filterSpec = filterSpec;
	}

	private AbstractTextFilter() {
		id = System.currentTimeMillis() + "-" + (offset++);
	}

	public void setFilterSpecification(FilterSpec filterSpec) {
		this.filterSpec = filterSpec;
	}

	/**
	 * This constructor skips the counter, so its id is the timestamp alone.
	 */
	public AbstractTextFilter(TG rootGroup) {
		this.rootGroup = rootGroup;
		this.filterSpec = null;
		this.id = System.currentTimeMillis() + "";
	}

	public void setRoot(TG root) {
		this.rootGroup = root;
	}

	@Override
	public boolean includes(TE machine) {
		// With no spec, the filter matches nothing.
		if (filterSpec == null) {
			return false;
		} else if (filterSpec.isTextFilter()) {
			// Terms are ANDed: the element is rejected by the first term it fails, or by any error
			// thrown while matching. An empty term list accepts every element.
			for (String filter : filterSpec.getTextFilter()) {
				try {

					if (machine.matchesFilter(filter)) {
						// then we can continue
					} else {
						return false;
					}
				} catch (Throwable t) {
					t.printStackTrace();
					return false;
				}

			}

			return true;
		} else {

			return resolveExpression(filterSpec.getExpressionFilter(), machine);
		}

	}

	protected abstract boolean resolveExpression(SFExpression expression, TE machine);

	@Override
	public TG getRoot() {

		return rootGroup;
	}

	@Override
	public String getMetadata() {

		return this.id;
	}

	public String getXMLIdentifier() {

		return "TextMachineFilter";
	}

	@Override
	public void saveToXML(StringBuffer xml) {
		// Requires a non-null root, whose name becomes the groupName attribute that fromXML later
		// passes to createFilterResultsGroup.
		xml.append("<FilterProcessor groupName=\"").append(XML14Util.escape(this.rootGroup.groupName)).append("\" class=\"").append(getXMLIdentifier()).append("\">\n");

		if (rootGroup instanceof IconnableGroupInterface) {
			ImageSpec iconSpecification = ((IconnableGroupInterface) rootGroup).getIconSpecification();
			if (iconSpecification != null) {
				XML14Util.appendTextNode(xml, 1, "Icon", iconSpecification.getImageString(true));
			}
		}

		if(filterSpec != null) {
			if (filterSpec.isTextFilter()) {
				for (String string : filterSpec.getTextFilter()) {
					XML14Util.appendTextNode(xml, 1, "Conjunction", string);
				}
			} else {
				SFExpression expression = filterSpec.getExpressionFilter();
				XML14Util.appendTextNode(xml, 1, "Expression", expression.toString());
			}
		}
		xml.append("</FilterProcessor>\n");

	}

	public void fromXML(AbstractTreeModel<TG, TE> model, Element filterProcessorElement) {
		String groupName = filterProcessorElement.getAttribute("groupName");

		ArrayList<Element> conjunctionElements = XML14Util.getChildren(filterProcessorElement, "Conjunction");
		// Conjunction children take priority over Expression. Each trimmed term is kept and also
		// joined with single spaces for the summary, e.g. "foo" and " bar " give terms foo, bar
		// and summary "foo bar".
		if (conjunctionElements.size() > 0) {

			ArrayList<String> result = new ArrayList<>();
			StringBuilder builder = new StringBuilder();
			for (Element element : conjunctionElements) {
				String elementString = element.getTextContent().trim();
				result.add(elementString);
				if (builder.length() > 0) {
					// prepend a space, unless its the leading element
					builder.append(" ");
				}
				builder.append(elementString);
			}
			this.filterSpec = new FilterSpec(builder.toString(), result.toArray(new String[0]));
		} else {
			String expression = XML14Util.getChildText(filterProcessorElement, "Expression", null);
			if (expression != null) {
				try {
					SFExpression result = SFParser.parse(expression);

					this.filterSpec = new FilterSpec(expression, result);
				} catch (SFParserException e) {
					e.printStackTrace();
					// An expression that fails to parse leaves no spec, so the filter then matches
					// nothing. When neither child is present, the previous spec is kept.
					this.filterSpec = null;
				}
			}

		}
		TG group = createFilterResultsGroup(groupName);

		// Groups restored from XML are made permanent.
		if (group instanceof TemporaryTreeGroupInterface) {
			((TemporaryTreeGroupInterface) group).setTemporary(false);
		}
		String iconSpec = XML14Util.getChildText(filterProcessorElement, "Icon", null);
		if (iconSpec != null) {
			if (group instanceof IconnableGroupInterface) {
				((IconnableGroupInterface) group).setIconSpecification(ImageSpec.fromMessageString(iconSpec));
			}
		}
		// The restored group replaces whatever root this filter had before.
		rootGroup = group;

	}

	@Override
	public boolean removeIfEmpty() {

		return false;
	}

	public FilterSpec getFilterSpec() {
		return filterSpec;
	}

}

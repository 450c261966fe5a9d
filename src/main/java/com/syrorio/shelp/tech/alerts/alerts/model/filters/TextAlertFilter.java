/*
 * Filter that admits an element only when it matches every text term in its conjunctions list.
 * Matches go to one root group, and an empty group stays in the tree. saveToXML writes the group
 * name and each term, and fromXML reads them back into a new non-temporary results group.
 * getMetadata returns an id built from the creation time.
 */
package com.syrorio.shelp.tech.alerts.alerts.model.filters;

import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.FilterAlertResultsGroup;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.xml.XML14Util;

/** Includes elements that match every one of a series of text filters. */
public class TextAlertFilter
    extends TreeNodeFilterProcessor<ResourceContainerGroup, ResourceContainer> {
  private ResourceContainerGroup rootGroup;
  private String[] conjunctions;
  private String id;

  /**
   * Shared by every instance, so two filters made in the same millisecond still get different ids.
   */
  private static int offset = 0;

  public TextAlertFilter(ResourceContainerGroup rootGroup, String[] conjunctions) {
    this();
    this.rootGroup = rootGroup;
    this.conjunctions = conjunctions;
  }

  private TextAlertFilter() {
    // The id is the current milliseconds, a dash and the counter, such as "<millis>-0" and then
    // "<millis>-1".
    id = System.currentTimeMillis() + "" + "-" + offset++;
  }

  public void setConjunctionFilters(String[] conjunctions) {
    this.conjunctions = conjunctions;
  }

  /**
   * This constructor skips the counter, so its id is milliseconds only, and null conjunctions make
   * it match nothing until setConjunctionFilters is called.
   */
  public TextAlertFilter(ResourceContainerGroup rootGroup) {
    this.rootGroup = rootGroup;
    this.conjunctions = null;
    this.id = System.currentTimeMillis() + "";
  }

  @Override
  public void setRoot(ResourceContainerGroup rootGroup) {
    this.rootGroup = rootGroup;
  }

  @Override
  public boolean includes(ResourceContainer machine) {
    // Null conjunctions match nothing, while an empty array matches every element because the loop
    // never runs.
    if (conjunctions == null) return false;

    for (String filter : conjunctions) {
      // Stops at the first failed term; with {"disk","full"}, an element matching only "disk" is
      // excluded.
      if (!machine.matchesFilter(filter)) return false;
    }
    return true;
  }

  @Override
  public ResourceContainerGroup getRoot() {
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
    // Needs a non-null rootGroup and conjunctions; names and terms are escaped so quotes or angle
    // brackets cannot break the markup.
    xml.append("<FilterProcessor groupName=\"")
        .append(XML14Util.escape(rootGroup.groupName))
        .append("\" class=\"" + getXMLIdentifier() + "\">\n");
    for (String string : conjunctions) {
      xml.append("\t<Conjunction>").append(XML14Util.escape(string)).append("</Conjunction>\n");
    }
    xml.append("</FilterProcessor>\n");
  }

  public void fromXML(
      AbstractTreeModel<ResourceContainerGroup, ResourceContainer> model,
      Element filterProcessorElement) {
    String groupName = filterProcessorElement.getAttribute("groupName");
    // Collects Conjunction elements at any depth below the element, in document order.
    NodeList elementsByTagName = filterProcessorElement.getElementsByTagName("Conjunction");
    ArrayList<String> conjunctions = new ArrayList<String>();
    for (int i = 0; i < elementsByTagName.getLength(); i++) {
      Element element = (Element) elementsByTagName.item(i);

      String content = element.getTextContent().trim();
      conjunctions.add(content);
    }
    FilterAlertResultsGroup group = FilterAlertResultsGroup.newResultsGroup(groupName);
    // Marked non-temporary so the rebuilt group is kept as a saved search.
    group.setTemporary(false);
    this.rootGroup = group;
    this.conjunctions = conjunctions.toArray(new String[] {});
  }

  @Override
  public boolean removeIfEmpty() {
    return false;
  }
}

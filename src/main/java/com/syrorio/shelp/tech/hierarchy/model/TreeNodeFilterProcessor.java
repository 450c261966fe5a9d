package com.syrorio.shelp.tech.hierarchy.model;

import java.util.HashSet;

/**
 * A filter whose root group mirrors, under the same group paths, the elements of the root element
 * branch that it includes. The model registers each element it mirrors.
 */
public abstract class TreeNodeFilterProcessor<TG extends TreeGroup<TG, TE>, TE extends TreeElement> {

    private HashSet<String> registeredIDs = new HashSet<String>();

    public abstract boolean includes(TE element);

    public abstract TG getRoot();

    public abstract void setRoot(TG root);

    /**
     * Set on every group under the filter root, so they differ from the groups of the same path
     * elsewhere in the tree.
     */
    public abstract String getMetadata();

    public abstract void saveToXML(StringBuffer xml);

    /**
     * Whether the root group is taken out of the tree once it holds nothing.
     */
    public abstract boolean removeIfEmpty();

    public abstract String getXMLIdentifier();

    public void register(TE element) {
        synchronized (registeredIDs) {
            registeredIDs.add(element.getID());
        }
    }

    public void deregister(TE element) {
        synchronized (registeredIDs) {
            registeredIDs.remove(element.getID());
        }
    }

    /**
     * Whether the element is mirrored under this filter's root.
     */
    public boolean contains(TE element) {
        synchronized (registeredIDs) {
            return registeredIDs.contains(element.getID());
        }
    }
}

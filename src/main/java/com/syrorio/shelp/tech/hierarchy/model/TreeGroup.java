package com.syrorio.shelp.tech.hierarchy.model;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.hierarchy.model.stats.DescendentTreeStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import utils.swing.simplelist.SimpleList;

/**
 * A group in an AbstractTreeModel, holding elements sorted by name in a list the contents panels
 * listen to, and keeping statistics of them and of the elements below it. Two groups are equal when
 * they are of the same class and have the same name, metadata and (equal) parent, so a group built
 * for a path finds the group already in the tree. uniqueIndex (the group index) identifies a group
 * and its mirrors under filter roots.
 */
public abstract class TreeGroup<TG extends TreeGroup<TG, TE>, TE extends TreeElement> implements Comparable<TG> {

    private static int nextUniqueIndex = 0;

    public String groupName;
    public int uniqueIndex;

    protected TG parent;
    protected String metadata;
    protected DescendentTreeStats<TE> stats;

    private SimpleList<TE> elements = new SimpleList<TE>();
    private HashMap<String, TE> idToElement = new HashMap<String, TE>();

    public TreeGroup() {
        synchronized (TreeGroup.class) {
            uniqueIndex = nextUniqueIndex++;
        }
        stats = initGroupStats();
    }

    protected abstract DescendentTreeStats<TE> initGroupStats();

    /**
     * An array of the element type, for subclasses that know it.
     */
    @SuppressWarnings("unchecked")
    protected TE[] initElementArray(int size) {
        return (TE[]) new TreeElement[size];
    }

    public DescendentTreeStats<TE> getGroupStats() {
        return stats;
    }

    /**
     * The count shown for the group: its elements and those of the groups below.
     */
    public int getTreeElementDescendents() {
        return stats.descendentElementCount;
    }

    public TG getParent() {
        return parent;
    }

    public void setParent(TG parent) {
        this.parent = parent;
    }

    public String getMetadata() {
        return metadata;
    }

    public void appendToMetadata(String data) {
        metadata = metadata == null ? data : metadata + data;
    }

    public int getGroupIndex() {
        return uniqueIndex;
    }

    public void setGroupIndex(int index) {
        uniqueIndex = index;
    }

    /**
     * True for the group itself and for every group below it.
     */
    public boolean isDescendentOf(TG group) {
        for (TreeGroup<TG, TE> g = this; g != null; g = g.getParent()) {
            if (g == group || g.equals(group))
                return true;
        }
        return false;
    }

    /**
     * The live list of the group's elements.
     */
    public SimpleList<TE> getElements() {
        return elements;
    }

    public synchronized int getElementCount() {
        return elements.size();
    }

    public synchronized TE getElementWithID(String id) {
        return idToElement.get(id);
    }

    /**
     * Elements whose ID is not in the group are inserted in name order; for those already there the
     * stored element takes the new state. Ancestors count the inserted elements as descendents.
     */
    public MachineUpdateResult<TE> appendMachines(TE[] machines) {
        MachineUpdateResult<TE> result = new MachineUpdateResult<TE>();
        synchronized (this) {
            elements.startBatch();
            try {
                for (TE machine : machines) {
                    TE existing = idToElement.get(machine.getID());
                    if (existing == null) {
                        int index = Collections.binarySearch(elements, machine, TreeElementComparator.INSTANCE);
                        elements.add(index < 0 ? -(index + 1) : index, machine);
                        idToElement.put(machine.getID(), machine);
                        stats.add(machine);
                        result.addedMachines.add(machine);
                    } else {
                        Machine.MachineChanges changes = existing == machine ? null : existing.copyStateFrom(machine);
                        if (changes != null) {
                            if (result.updatedMachineChanges == null)
                                result.updatedMachineChanges = new Machine.MachineChanges();
                            result.updatedMachineChanges.updateWith(changes);
                            result.updatedMachineChanges.nameChange |= changes.nameChange;
                        }
                        result.updatedMachines.add(existing);
                    }
                }
            } finally {
                elements.endBatch();
            }
        }
        if (result.addedMachines.size() > 0) {
            for (TG ancestor = getParent(); ancestor != null; ancestor = ancestor.getParent())
                ancestor.getGroupStats().descendentsAdded(result.addedMachines);
        }
        return result;
    }

    /**
     * Removes the elements with the IDs of the given ones and returns those removed, in an array
     * of the same type as the one given.
     */
    public TE[] removeElements(TE[] machines) {
        ArrayList<TE> removed = new ArrayList<TE>();
        synchronized (this) {
            elements.startBatch();
            try {
                for (TE machine : machines) {
                    TE existing = idToElement.remove(machine.getID());
                    if (existing != null) {
                        elements.remove(existing);
                        stats.remove(existing);
                        removed.add(existing);
                    }
                }
            } finally {
                elements.endBatch();
            }
        }
        if (removed.size() > 0) {
            for (TG ancestor = getParent(); ancestor != null; ancestor = ancestor.getParent())
                ancestor.getGroupStats().descendentsRemoved(removed);
        }
        TE[] result = Arrays.copyOf(machines, removed.size());
        return removed.toArray(result);
    }

    /**
     * Takes over the other group's place, metadata, index, statistics and elements.
     */
    protected void copyStateFrom(TG group) {
        groupName = group.groupName;
        uniqueIndex = group.uniqueIndex;
        parent = group.getParent();
        metadata = group.getMetadata();
        stats.copyFrom(group.getGroupStats());
        synchronized (this) {
            elements.setListContents(new ArrayList<TE>(group.getElements()));
            idToElement.clear();
            for (TE e : elements)
                idToElement.put(e.getID(), e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (o == null || o.getClass() != getClass())
            return false;
        TreeGroup<?, ?> g = (TreeGroup<?, ?>) o;
        return equal(groupName, g.groupName) && equal(metadata, g.metadata) && equal(parent, g.parent);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The class and the depth in the tree, so renaming a group in the tree leaves its hash as it is.
     * A group and its mirrors share an index but are not equal.
     */
    @Override
    public int hashCode() {
        int hash = getClass().hashCode();
        for (TG g = parent; g != null; g = g.getParent())
            hash = 31 * hash + 1;
        return hash;
    }

    @Override
    public String toString() {
        return groupName;
    }
}

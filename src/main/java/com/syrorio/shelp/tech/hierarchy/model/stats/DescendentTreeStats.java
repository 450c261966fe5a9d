package com.syrorio.shelp.tech.hierarchy.model.stats;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;

import java.util.ArrayList;

/**
 * Statistics of a group. add and remove are called for the group's own elements,
 * descendentsAdded and descendentsRemoved for elements of the groups below it, so
 * descendentElementCount counts every element in the group and below.
 */
public class DescendentTreeStats<TE extends TreeElement> {

    public int descendentElementCount = 0;

    public void copyFrom(DescendentTreeStats<TE> treeStats) {
        descendentElementCount = treeStats.descendentElementCount;
    }

    public void add(TE element) {
        descendentElementCount++;
    }

    public void remove(TE element) {
        descendentElementCount--;
    }

    /**
     * Applies the signed deltas of an update of one of the group's own elements.
     */
    public void updateWith(Machine.MachineChanges changes) {
        if (changes != null)
            descendentElementCount += changes.descendentElementCount;
    }

    public void descendentsAdded(ArrayList<TE> addedElements) {
        descendentElementCount += addedElements.size();
    }

    public void descendentsRemoved(ArrayList<TE> removedElements) {
        descendentElementCount -= removedElements.size();
    }

    /**
     * Applies the signed deltas of an update of an element in a group below.
     */
    public void descendentUpdated(Machine.MachineChanges changes) {
        if (changes != null)
            descendentElementCount += changes.descendentElementCount;
    }
}

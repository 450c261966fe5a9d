package com.syrorio.shelp.tech.hierarchy.model;

import com.syrorio.shelp.proxy.types.Machine;

/**
 * Told of every group and element change in an AbstractTreeModel.
 */
public interface AbstractModelChangeListener<TG extends TreeGroup<TG, TE>, TE extends TreeElement> {

    public void groupsRemoved(TG parentGroup, TG[] removedChildren, int[] removedIndices);

    public void groupsAdded(TG parentGroup, TG[] insertedChildren, int[] insertedIndices);

    public void groupsChanged(TG parentGroup, TG[] changedChildren, int[] changedIndices);

    /**
     * Any of the arrays may be null. updateResults sums the changes of the updated elements.
     */
    public void machinesChanged(TG parent, TE[] inserted, TE[] removed, TE[] updated, Machine.MachineChanges updateResults);

    public void filterProcessorChanged();
}

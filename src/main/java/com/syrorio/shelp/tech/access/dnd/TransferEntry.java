package com.syrorio.shelp.tech.access.dnd;

import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;

public class TransferEntry<TG extends TreeGroup<TG,TE>,TE extends TreeElement>
{
    public TG parent;//the parent of the dnd from operation
    public TE[] machines;//the elements for the dnd operation

    /**
     * Keeps the caller's array itself, not a copy, so later changes to it show up here.
     */
    public TransferEntry(TG parent, TE[] machines)
    {
        this.parent=parent;
        this.machines=machines;
    }

}

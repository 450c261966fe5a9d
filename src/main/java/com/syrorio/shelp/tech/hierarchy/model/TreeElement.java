package com.syrorio.shelp.tech.hierarchy.model;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineName;

/**
 * An element (machine, alert, event) held by the groups of an AbstractTreeModel. Its name carries
 * the group path it is filed under.
 */
public interface TreeElement {

    public String getID();

    public MachineName getName();

    public void setName(MachineName name);

    /**
     * Takes over the state of the given element (of the same kind) and returns what changed.
     */
    public Machine.MachineChanges copyStateFrom(TreeElement sourceElement);

    /**
     * The filter text is lower case.
     */
    public boolean matchesFilter(String filter);
}

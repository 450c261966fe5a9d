package com.syrorio.shelp.tech.alerts.alerts.utils;

import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;

/**
 * Ties the tree selection to ResourceContainerGroup groups and ResourceContainer elements.
 * Subclasses only choose the element array type.
 */
public abstract class AlertSelection extends TreeSelection<ResourceContainerGroup,ResourceContainer>
{
    /**
     * Accepts a LocatedAlert and passes it to TreeSelection's statistics method.
     */
    protected void addMachineToStats( LocatedAlert resourceStat )
    {
        super.addMachineToStats( resourceStat );
    }

    protected void removeMachineFromStats( LocatedAlert resourceStat )
    {
        super.removeMachineFromStats( resourceStat );
    }
}

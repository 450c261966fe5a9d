/*
 * Carries dragged resource containers and their groups, and offers one JVM-local flavour named
 * Alert, so the data can only be dropped inside the same running JVM.
 */
package com.syrorio.shelp.tech.access.dnd;

import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;

import java.awt.datatransfer.DataFlavor;

public class AlertTransferable extends TreeTransferable<ResourceContainerGroup, ResourceContainer>
{
	public AlertTransferable( TransferEntry<ResourceContainerGroup, ResourceContainer>[] machines )
	{
		super( machines );
	}
	
    public final static DataFlavor[] machineFlavors = new DataFlavor[] {
    	new DataFlavor( DataFlavor.javaJVMLocalObjectMimeType, "Alert" )
    };

	@Override
	protected DataFlavor[] initFlavors()
	{
		return machineFlavors;
	}
}

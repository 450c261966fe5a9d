/*
 * Bundles one tree group with an array of its elements, stored as given in two public fields, for
 * drag-and-drop transfer.
 */
package com.syrorio.shelp.tech.access.dnd;

import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;

public class TransferEntry<TG extends TreeGroup<TG,TE>, TE extends TreeElement>
{
	public TG parent;
	public TE[] machines;
	
	public TransferEntry( TG group, TE[] machines )
	{
		this.parent = group;
		this.machines = machines;		
	}
}

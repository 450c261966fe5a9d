package com.syrorio.shelp.tech.access.dnd;

import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Carries dragged tree elements, each entry with the group they were dragged from. The data for
 * a supported flavor is the TransferEntry array itself.
 */
public abstract class TreeTransferable<TG extends TreeGroup<TG, TE>, TE extends TreeElement> implements Transferable
{
	private final TransferEntry<TG, TE>[] entries;

	public TreeTransferable( TransferEntry<TG, TE>[] entries )
	{
		this.entries = entries;
	}

	protected abstract DataFlavor[] initFlavors();

	public DataFlavor[] getTransferDataFlavors()
	{
		return initFlavors();
	}

	public boolean isDataFlavorSupported( DataFlavor flavor )
	{
		for ( DataFlavor f : initFlavors() )
		{
			if ( f.equals( flavor ) )
				return true;
		}
		return false;
	}

	public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException
	{
		if ( !isDataFlavorSupported( flavor ) )
			throw new UnsupportedFlavorException( flavor );
		return entries;
	}
}

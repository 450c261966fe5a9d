package com.syrorio.shelp.tech.access.dnd;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;

import java.awt.datatransfer.DataFlavor;

public class MachineTransferable extends TreeTransferable<MachineGroup, Machine>
{
	public MachineTransferable( TransferEntry<MachineGroup, Machine>[] machines )
	{
		super( machines );
	}

	/**
	 * A JVM-local object flavor, so the dragged machines are only handed over inside this JVM.
	 */
	public final static DataFlavor[] machineFlavors = new DataFlavor[] {
		new DataFlavor( DataFlavor.javaJVMLocalObjectMimeType, "Machine" )
	};

	@Override
	protected DataFlavor[] initFlavors()
	{
		return machineFlavors;
	}
}

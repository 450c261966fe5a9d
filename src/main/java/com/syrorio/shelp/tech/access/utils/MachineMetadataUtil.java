package com.syrorio.shelp.tech.access.utils;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.MachineUIMetadata;

/**
 * Gives the UI metadata of a machine, attaching new metadata the first time it is asked for.
 */
public class MachineMetadataUtil
{
	public static MachineUIMetadata getMetadataFor(Machine machine)
	{
		synchronized (machine)
		{
			Object metadata = machine.getUIMetadata();
			if (!(metadata instanceof MachineUIMetadata))
			{
				metadata = new MachineUIMetadata();
				machine.setUIMetadata(metadata);
			}
			return (MachineUIMetadata) metadata;
		}
	}
}

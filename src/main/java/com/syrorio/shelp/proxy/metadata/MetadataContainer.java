/*
 * Wraps one TypedMap of machine metadata, filled from a Message either at construction or later.
 * Loading holds the lock on the map itself.
 */
package com.syrorio.shelp.proxy.metadata;

import valriza.message.Message;

import utils.message.typedmap.TypedMap;

public class MetadataContainer
{
	private final TypedMap machineMetadata=new TypedMap();
	
	public MetadataContainer() {}
	
	public MetadataContainer(Message m)
	{
		loadFromMessage(m);
	}

	public void loadFromMessage(Message nextMessage)
	{
		synchronized(this.machineMetadata)
		{
			this.machineMetadata.loadFromMessage(nextMessage);
		}
	}
}

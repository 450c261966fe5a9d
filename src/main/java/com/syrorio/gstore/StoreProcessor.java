package com.syrorio.gstore;

/**
 * Processes inbound StorePackets from a Collator on behalf of an inbound object (UserObject or Userobject
 * definition).<br><br>
 * 
 * Expect a call to processStorePacket() on your given StoreProcessor for each StorePacket
 * that piles up in your Collator.
 * 
 */
public interface StoreProcessor
{
	/**
	 * Called once for each packet the collator has fully reassembled.
	 */
	public void processStorePacket(StorePacket packet, GenCollator collator, Object userObject);
}

/*
 * Receives each reassembled packet with the machine ID it came from.
 */
package com.syrorio.gstore;

public interface MachinesProcessor {

	void processStorePacket(StorePacket packet, Long machineID);
}

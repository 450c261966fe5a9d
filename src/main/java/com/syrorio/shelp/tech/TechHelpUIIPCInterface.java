/*
 * Calls the tech UI makes to its parent over IPC; TechHelpUIIPCHandler implements them, and each
 * may throw IOException.
 */
package com.syrorio.shelp.tech;

import java.io.IOException;

public interface TechHelpUIIPCInterface {
	public void sendNewSessionProperties(byte[] sessionProperties, boolean isPartial) throws IOException;
	public void sendPortForwardPort(int localPort) throws IOException;
	public String[][] getGroupList() throws IOException;
	
}

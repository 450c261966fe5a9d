/*
 * Contract for the server side of machine polling: a poll reports a machine's details and may
 * return a connection ID or refuse with MachineBlockedException. Other methods wait for or fetch a
 * connection ID, or add pending lossy messages to a reply.
 */
package com.syrorio.shelp.proxy;

import valriza.message.Message;
import utils.progtools.resume.ThreadCreateCallback;

public interface AccessManager
{
	public static class MachineBlockedException extends Exception{
		
	}
	public String justPolledWithID(String id, long random, String customerName, String osName, String ipAddress, String shelpVersion, boolean hasHelpskySecret, String pass, boolean shouldReturnConnectionID) throws MachineBlockedException;
	public String getConnectionIdOrDoResumableWait(ThreadCreateCallback callback, String id, long waitMillis);
	public void doNotifiableWait(String id, long waitMillis);
	public String getConnectionRequiredID(String id);
	public void appendAllLossyMessages(String serviceID, Message reply);
}

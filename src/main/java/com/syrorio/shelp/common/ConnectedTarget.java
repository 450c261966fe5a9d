package com.syrorio.shelp.common;

import com.syrorio.shelp.proxy.types.AbstractMachine;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.Machine;

/**
 * The session this session window is connected to: a SupportSession for a customer, an
 * AccessSession for a machine. Null until the server has told us.
 */
public class ConnectedTarget
{
	public static AbstractSession TARGET = null;

	/**
	 * The ID of the connected machine, or "" when the target is not a machine.
	 */
	public static String getMachineID()
	{
		AbstractSession session = TARGET;
		AbstractMachine remote = session==null ? null : session.getRemoteMachine();
		if (remote instanceof Machine) return ((Machine) remote).getMachineID();
		return "";
	}
}

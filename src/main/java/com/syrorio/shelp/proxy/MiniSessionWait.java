package com.syrorio.shelp.proxy;

/**
 * A technician waiting for a machine's service session to start; told once the session's proxy
 * registers.
 */
public class MiniSessionWait {

	public ProxyServer.TechTransactionListener tech;
	public String machineID;
}

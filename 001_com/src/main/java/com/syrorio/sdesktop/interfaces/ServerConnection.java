package com.syrorio.sdesktop.interfaces;

import com.syrorio.shelp.proxy.config.BasicTechUser;

/**
 * Apart from cleanUp, every method here only reads state.
 */
public interface ServerConnection {
	public long getConnectionTime();

	public BasicTechUser getUser();

	public String getHost();

	public boolean isAlive();

	public void cleanUp();
}

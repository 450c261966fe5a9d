package com.syrorio.nodelink;

/**
 * Told whether the transport took a packet (OK) or failed to (down).
 */
public interface TransportStatusListener {

	public void transportLinkDown(Throwable reason);

	public void transportLinkOK();

}

package com.syrorio.nodelink;

/**
 * Told when a link stops carrying data (down), carries data again (OK), or has ended (dead).
 */
public interface NodeLinkStatusListener {

	public void linkDown(NodeLink link, Throwable reason);

	public void linkOK(NodeLink link);

	public void linkDead(NodeLink link, String reason);

}

package com.syrorio.nodelink;

/**
 * Gets each link a NodeLinkFactoryServer accepts, on a thread of its own.
 */
public interface NodeLinkFactoryHandler {

	public void nodeLinkConnected(NodeLink link);

}

package com.syrorio.nodelink;

/**
 * Accepts the links other nodes open to a node and hands each to the handler on a thread of its
 * own. A few accepting loops run, so one slow connection setup does not hold up the others.
 */
public class NodeLinkFactoryServer extends Thread {

	static final int ACCEPTORS = 4;

	Node node;
	NodeLinkFactoryHandler handler;
	long reconnectTimeout;

	public NodeLinkFactoryServer(Node node, NodeLinkFactoryHandler handler, long reconnectTimeout) {
		super("NodeLinkFactoryServer-" + node);
		this.node = node;
		this.handler = handler;
		this.reconnectTimeout = reconnectTimeout;
		// requests that come while a link is being set up wait on the open group
		node.setConversationOpen(new NodeLinkConversation(NodeLink.NEW_CHANNEL_GROUP));
		start();
		for (int i = 1; i < ACCEPTORS; i++) {
			new Thread(this, getName() + "-" + i).start();
		}
	}

	@Override
	public void run() {
		while (true) {
			try {
				final NodeLink nl = new NodeLink(node, NodeLink.INFINITE_TIMEOUT, reconnectTimeout);
				Thread t = new Thread("NodeLinkConnected-" + nl.getSimpleID()) {
					public void run() {
						handler.nodeLinkConnected(nl);
					}
				};
				t.start();
			} catch (Throwable t) {
				System.out.println("[NodeLinkFactoryServer] Link not accepted: " + t);
				try {
					Thread.sleep(100L);
				} catch (InterruptedException x) {
				}
			}
		}
	}
}

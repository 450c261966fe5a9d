package com.syrorio.nodelink;

/**
 * Watches links for silence, as QuietManager does (the node of a link marks each packet it
 * receives as seen there).
 */
public class QuietListener {

	private static final QuietListener INSTANCE = new QuietListener();

	public static QuietListener get() {
		return INSTANCE;
	}

	public void registerNodeLink(NodeLink nodelink, Node node) {
		QuietManager.get().registerNodeLink(nodelink);
	}
}

package com.syrorio.shelp.util;

import java.io.IOException;

import com.syrorio.nodelink.NodelinkOutOfBandListener;
import com.syrorio.nodelink.NodeLinkStatusListener;

/**
 * Passes on the state of the link beyond the server (the other party's link), which the server
 * reports as "LinkDown" and "LinkOK" out-of-band markers. The server sends each marker several
 * times, so only a change of state is passed on.
 */
public class ChainedLinkStatusListener implements NodelinkOutOfBandListener {
	private final NodeLinkStatusListener status;
	private final String downMessage;
	private boolean down = false;

	public ChainedLinkStatusListener(NodeLinkStatusListener status, String downMessage) {
		this.status = status;
		this.downMessage = downMessage;
	}

	@Override
	public void outOfBandData(String key, byte[] data) {
		boolean isDown;
		if ("LinkDown".equals(key)) isDown = true;
		else if ("LinkOK".equals(key)) isDown = false;
		else return;
		synchronized (this) {
			if (down == isDown) return;
			down = isDown;
		}
		if (isDown) status.linkDown(null, new IOException(downMessage));
		else status.linkOK(null);
	}
}

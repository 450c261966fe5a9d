package com.syrorio.sdesktop.server.controller.screenserver;

import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerPart;
import com.syrorio.sdesktop.server.controller.ScreenChunkProcessor;

/**
 * A server that sends this machine's screen to a technician. While it holds the capture it is told
 * every changed chunk of the screen.
 */
public abstract class AbstractScreenServer extends Thread implements ScreenChunkProcessor, ServerPart, GC, MSG {

	protected AbstractScreenServer(String name) {
		super(name);
	}
}

package com.syrorio.sdesktop.server.controller;

import java.awt.Point;

/**
 * A grab the screen server asks for itself: full quality and not contextual.
 */
public class ServerGrabSpec extends GrabSpec {

	public ServerGrabSpec(int x, int y, int w, int h, int enc, int fil, int comp, int coldepth, long updateDelay,
			Point lastKnownMousePos) {
		super(x, y, w, h, enc, fil, comp, coldepth, updateDelay, lastKnownMousePos, false, false);
	}
}

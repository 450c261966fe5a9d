package com.syrorio.sdesktop.server.controller;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * What to grab from the screen and how to encode it: the area, the encoding (GC.ENC_*), the
 * chunk filtering (GC.FIL_*), the compression (GC.COMP_*) and the colour depth.
 */
public class GrabSpec {

	public final int x, y, w, h;
	public final int enc, fil, comp, coldepth;
	public final long updateDelay;
	public final Point lastKnownMousePos;
	public final boolean lowQuality;
	public final boolean contextual;

	public GrabSpec(int x, int y, int w, int h, int enc, int fil, int comp, int coldepth, long updateDelay,
			Point lastKnownMousePos, boolean lowQuality, boolean contextual) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.enc = enc;
		this.fil = fil;
		this.comp = comp;
		this.coldepth = coldepth;
		this.updateDelay = updateDelay;
		this.lastKnownMousePos = lastKnownMousePos;
		this.lowQuality = lowQuality;
		this.contextual = contextual;
	}

	public Rectangle getGrabRect() {
		return new Rectangle(x, y, w, h);
	}
}

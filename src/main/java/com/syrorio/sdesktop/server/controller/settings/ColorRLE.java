package com.syrorio.sdesktop.server.controller.settings;

import com.syrorio.CentralDebugging;

/**
 * Whether screen chunks are sent colour run-length encoded. The technician's side turns the same
 * switch when it asks for this, so both ends read chunks alike.
 */
public class ColorRLE {

	public static final ColorRLE INSTANCE = new ColorRLE();

	public void setUseRLE(boolean use) {
		CentralDebugging.SCR_USE_COLOUR_RLE = use;
	}
}

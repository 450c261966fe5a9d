package com.syrorio.sdesktop.server.controller.settings;

import com.syrorio.CentralDebugging;

/**
 * Whether screen chunks carry the key the technician's side caches them under. The technician's
 * side turns the same switch when it asks for this.
 */
public class ScreenCache {

	public static final ScreenCache INSTANCE = new ScreenCache();

	public void setCacheEnabled(boolean enabled) {
		CentralDebugging.CACHE_ALL_CHUNKS = enabled;
	}
}

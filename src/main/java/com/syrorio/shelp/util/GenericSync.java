package com.syrorio.shelp.util;

/**
 * Brings the other end of a patch to the same point before the patched link is used.
 */
public interface GenericSync {
	void syncWithRemoteNow();
}

package com.syrorio.sdesktop.interfaces;

/**
 * One feature server of a session (screen, input, chat, ...), stopped when the session ends.
 */
public interface ServerPart {

	public void die();
}

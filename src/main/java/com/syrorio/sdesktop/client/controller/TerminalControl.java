package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdesktop.server.controller.terminal.process.Shell;

/**
 * Drives the remote terminal. A controller with one remote terminal implements the single
 * terminal calls; the numbered calls then go to that terminal.
 */
public interface TerminalControl {

	public void setWinSize(int columns, int rows);

	public void sendTerminalControl(char c);

	public void sendTerminalControl(byte[] buff, int start, int len);

	public default void setWinSize(int terminal, int columns, int rows) {
		setWinSize(columns, rows);
	}

	public default void sendTerminalControl(int terminal, char c) {
		sendTerminalControl(c);
	}

	public default void sendTerminalControl(int terminal, byte[] buff, int start, int len) {
		sendTerminalControl(buff, start, len);
	}

	/**
	 * Starts the remote shell for this terminal. The single remote terminal starts with the first
	 * key it is sent, so by default there is nothing to do.
	 */
	public default void requestNewTerminal(int terminal, Shell shell) {
	}

	/**
	 * Told what the local terminal shows; only a controller that records the session keeps it.
	 */
	public default void registerNewTerminalOutput(int terminal, String output) {
	}
}

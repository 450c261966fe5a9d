/*
 * Immutable pair of overwrite and revert flags, fixed at construction; nothing checks them against
 * each other.
 */
package com.syrorio.shelp.tech;

public class ServerConfigMismatchHandler {
	private boolean overwrite;
	private boolean revert;

	public ServerConfigMismatchHandler(boolean overwrite, boolean revert) {
		this.overwrite = overwrite;
		this.revert = revert;
	}

	public boolean overwrite() {
		return overwrite;
	}

	public boolean revert() {
		return revert;
	}
}

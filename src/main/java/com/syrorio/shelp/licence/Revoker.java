package com.syrorio.shelp.licence;

/**
 * RevokerFactory falls back to NonRevoker when no other implementation loads.
 */
public interface Revoker {

	/**
	 * Determines whether the supplied license is revoked.
	 */
	boolean isRevoked(License l);
}

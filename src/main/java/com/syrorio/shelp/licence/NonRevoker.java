/*
 * A Revoker that always reports a license as not revoked.
 */
package com.syrorio.shelp.licence;

public class NonRevoker implements Revoker {
	@Override
	public boolean isRevoked(License license) {
		return false;
	}
}

package com.syrorio.shelp.proxy;

/**
 * Thrown when an invitation ID names no stored invitation.
 */
public class NoSuchInvitationException extends Exception {

	public NoSuchInvitationException(String invitationID) {
		super("No such invitation (" + invitationID + ")");
	}
}

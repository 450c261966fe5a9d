package com.syrorio.shelp.mdupload;

/**
 * Thrown by a transport that cannot carry a message of this size in one piece; the sender then
 * splits it into parts.
 */
public class MessageTooLargeException extends Exception {
	public MessageTooLargeException(int size) {
		super("Message of " + size + " bytes is too large for the transport");
	}
}

package com.syrorio.shelp.mdupload;

/**
 * A secure message could not be decrypted, or its messenger is not known at the other end.
 */
public class SecMsgDecryptionError extends Exception {
	public SecMsgDecryptionError() {
		super("Secure message could not be decrypted");
	}

	public SecMsgDecryptionError(String s) {
		super(s);
	}
}

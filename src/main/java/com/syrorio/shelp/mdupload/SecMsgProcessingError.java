/*
 * Checked exception that carries only a message text.
 */
package com.syrorio.shelp.mdupload;

public class SecMsgProcessingError extends Exception {
	public SecMsgProcessingError(String s) {
		super(s);
	}
}

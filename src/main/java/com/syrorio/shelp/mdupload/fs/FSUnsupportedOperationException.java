/*
 * IOException subtype that blockUntilRemoteDirChange declares it may throw.
 */
package com.syrorio.shelp.mdupload.fs;

import java.io.IOException;

public class FSUnsupportedOperationException extends IOException {

	public FSUnsupportedOperationException() {
		super();
	}

	public FSUnsupportedOperationException(String message) {
		super(message);
	}

}

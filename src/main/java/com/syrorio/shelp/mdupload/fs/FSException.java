package com.syrorio.shelp.mdupload.fs;

import java.io.IOException;

/**
 * IOException for a file system request that failed; the cause holds the last failure.
 */
public class FSException extends IOException {

	public FSException() {
		super("File system request failed");
	}

}

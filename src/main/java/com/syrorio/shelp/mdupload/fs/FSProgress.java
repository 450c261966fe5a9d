/*
 * Progress sink that receives byte counts during a transfer; its signature lets it throw
 * IOException.
 */
package com.syrorio.shelp.mdupload.fs;

import java.io.IOException;

public interface FSProgress {
	public void transferredBytes ( long count ) throws IOException;
}

/*
 * Supplies the input and output stream for a given mirror channel number.
 */
package com.syrorio.shelp.mdupload.fs;

import java.io.InputStream;
import java.io.OutputStream;

public interface MirrorStreamProvider {
	public InputStream getIn(short chan);
	public OutputStream getOut(short chan);
}

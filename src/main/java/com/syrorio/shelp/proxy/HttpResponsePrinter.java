package com.syrorio.shelp.proxy;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A response body that is written straight to the connection instead of being held in memory.
 * getLength gives the Content-Length sent before writeData is called.
 */
public interface HttpResponsePrinter {

	public int getLength();

	public void writeData(OutputStream out) throws IOException;
}

/*
 * Declares an HTTP handler's two forms: one takes a whole request body and returns response bytes,
 * the other works directly on the socket streams, plus a stream flag, stream content length and
 * lock object.
 */
package com.syrorio.nodelink.http.extend;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public interface HttpRequestProcessor {

	public byte[] processHttpRequest(byte[] reqbody, boolean ssl, InetAddress remoteip) throws Exception;

	public void processHttpRequest(Socket sock, InputStream instr, OutputStream outstr, boolean isssl, InetAddress remoteip) throws Exception;

	public boolean isStreamProcessor();

	public int getStreamContentLength();

	public Object getLockObject() throws Exception;

}

package com.syrorio.sdesktop.util;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The link on which both ends of a session agree on replacing the session's transport.
 */
public class TransportCommsLine {

	public InputStream in;
	public OutputStream out;
}

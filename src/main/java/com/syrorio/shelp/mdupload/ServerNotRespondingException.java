package com.syrorio.shelp.mdupload;

import java.io.IOException;

/**
 * The server gave no reply to a secure messaging request in time.
 */
public class ServerNotRespondingException extends IOException {
	public ServerNotRespondingException() {
		super("Server not responding");
	}
}

package com.syrorio.nodelink.utils;

import java.io.IOException;
import java.net.Socket;

/**
 * An incoming SSL connection whose first decrypted bytes are not the nodelink magic. It carries
 * those bytes and the SSL socket, so another handler (the web server) can take the connection.
 */
public class NotNodelinkSslConnectionException extends IOException {

	public byte[] initialData;
	public Socket sslSock;

	public NotNodelinkSslConnectionException(byte[] initialData, Socket sslSock) {
		super("Not a nodelink SSL connection");
		this.initialData = initialData;
		this.sslSock = sslSock;
	}
}

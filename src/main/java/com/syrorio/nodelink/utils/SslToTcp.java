package com.syrorio.nodelink.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL under nodelink TCP connections: the server side wraps an accepted TCP socket (whose first
 * bytes were already read) in SSL with the keystore of KEYSTORE, the client side opens SSL
 * connections to a server.
 */
public class SslToTcp {

	private static final int MAGIC_NODELINK = 1313098827;

	public static final KeystoreConfig KEYSTORE = new KeystoreConfig();

	public static boolean ACCEPT_ONLY_SSL_CONNECTIONS = false;
	public static boolean ACCEPT_ONLY_SSL_WEB = false;
	public static boolean LOCAL_SOCKET_CREATE_VERBOSE = false;

	private static String[] acceptedCiphers = SSLCipherSuiteHelper.DEFAULT_GOOD_CIPHERS;
	private static String[] acceptedProtocols = SSLCipherSuiteHelper.DEFAULT_GOOD_PROTOCOLS;

	private static final Object LOCK = new Object();
	private static SSLContext serverContext;
	private static File loadedFrom;
	private static long loadedModified;
	private static SSLContext clientContext;

	public static void setSSLAcceptedCiphers(String[] ciphers, String[] protocols) {
		acceptedCiphers = ciphers;
		acceptedProtocols = protocols;
	}

	public static String[] getPossibleAcceptedCiphers() {
		return acceptedCiphers;
	}

	public static String[] getPossibleAcceptedProtocols() {
		return acceptedProtocols;
	}

	public static void setKeystorePasswords(String storePassword, String keyPassword) {
		synchronized (LOCK) {
			KEYSTORE.setPasswords(storePassword, keyPassword);
			serverContext = null;
		}
	}

	public static void setSslEnforcement(boolean onlySslConnections, boolean onlySslWeb) {
		ACCEPT_ONLY_SSL_CONNECTIONS = onlySslConnections;
		ACCEPT_ONLY_SSL_WEB = onlySslWeb;
	}

	/**
	 * The server context, built again when the keystore in use or its file has changed.
	 */
	public static SSLContext getSSLContext() throws Exception {
		synchronized (LOCK) {
			File f = KEYSTORE.getActiveFile();
			if (serverContext == null || !f.equals(loadedFrom) || f.lastModified() != loadedModified) {
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(KEYSTORE.loadKeystore(), KEYSTORE.getActiveKeyPassword().toCharArray());
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(kmf.getKeyManagers(), null, null);
				serverContext = ctx;
				loadedFrom = f;
				loadedModified = f.lastModified();
			}
			return serverContext;
		}
	}

	/**
	 * Readies the server side (loads the keystore), so a bad keystore shows before the first
	 * connection.
	 */
	public static void startListening() throws Exception {
		getSSLContext();
	}

	/**
	 * Runs the server side of SSL over an accepted socket whose first bytes (initialData) were
	 * already read, and checks that the first decrypted bytes are the nodelink magic. The
	 * replacement socket reads the decrypted stream from its start, magic included.
	 */
	public static SocketPack mapTcpToSsl(Socket sock, byte[] initialData) throws Exception {
		SSLContext ctx = getSSLContext();
		SSLSocket ssl = (SSLSocket) ctx.getSocketFactory().createSocket(sock, new ByteArrayInputStream(initialData), true);
		SSLEngine engine = ctx.createSSLEngine();
		ssl.setEnabledProtocols(SSLCipherSuiteHelper.getGoodAvailableProtocols(acceptedProtocols, engine));
		ssl.setEnabledCipherSuites(SSLCipherSuiteHelper.getGoodAvailableCiphers(acceptedCiphers, engine));
		if (LOCAL_SOCKET_CREATE_VERBOSE) {
			System.out.println("[SslToTcp] SSL over " + sock);
		}
		ssl.startHandshake();
		byte[] first = DataUtils.readBytes(ssl.getInputStream(), 4);
		if (ByteArrayUtils.readInt(first, 0) != MAGIC_NODELINK) {
			throw new NotNodelinkSslConnectionException(first, ssl);
		}
		return new SocketPack(new ReplaySocket(ssl, first), Arrays.asList(sock, ssl));
	}

	/**
	 * An SSL connection to a nodelink server. The server's certificate is not checked: servers
	 * mostly run on their own self-signed one, and the link encrypts its data itself.
	 */
	public static Socket createSslMappedTcpSocket(String host, int port) throws Exception {
		synchronized (LOCK) {
			if (clientContext == null) {
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(null, new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}
					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} }, null);
				clientContext = ctx;
			}
		}
		Socket plain = new Socket();
		plain.connect(new InetSocketAddress(host, port), 10000);
		if (LOCAL_SOCKET_CREATE_VERBOSE) {
			System.out.println("[SslToTcp] SSL to " + host + ":" + port);
		}
		SSLSocket ssl = (SSLSocket) clientContext.getSocketFactory().createSocket(plain, host, port, true);
		ssl.startHandshake();
		return ssl;
	}

	public static class SocketPack {
		Socket replacement;
		List<Socket> socks;

		SocketPack(Socket replacement, List<Socket> socks) {
			this.replacement = replacement;
			this.socks = new ArrayList<Socket>(socks);
		}

		public Socket getReplacement() {
			return replacement;
		}

		public List<Socket> getSocks() {
			return socks;
		}
	}

	/**
	 * The SSL socket, reading the given bytes again before the rest of its stream.
	 */
	static class ReplaySocket extends VerboseSocket {
		InputStream in;

		ReplaySocket(Socket s, byte[] replay) throws IOException {
			super(s);
			in = new SequenceInputStream(new ByteArrayInputStream(replay), s.getInputStream());
		}

		protected void toot() {
		}

		public InputStream getInputStream() {
			return in;
		}
	}
}

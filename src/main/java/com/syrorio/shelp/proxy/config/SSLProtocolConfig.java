package com.syrorio.shelp.proxy.config;

/**
 * The SSL/TLS protocol versions and cipher suites the server's secure ports accept, with every
 * cipher suite the server's Java runtime could offer.
 */
public class SSLProtocolConfig {
	public String[] enabledCiphers = new String[0];
	public String[] possibleCiphers = new String[0];
	private boolean sslv2Hello, tls10, tls11, tls12 = true, tls13 = true;

	public boolean isSSLV2Hello() {
		return sslv2Hello;
	}

	public boolean isTLS10() {
		return tls10;
	}

	public boolean isTLS11() {
		return tls11;
	}

	public boolean isTLS12() {
		return tls12;
	}

	public boolean isTLS13() {
		return tls13;
	}

	public void setEnabledProtocols(boolean sslv2Hello, boolean tls10, boolean tls11, boolean tls12, boolean tls13) {
		this.sslv2Hello = sslv2Hello;
		this.tls10 = tls10;
		this.tls11 = tls11;
		this.tls12 = tls12;
		this.tls13 = tls13;
	}

	public void setEnabledCiphers(String[] enabledCiphers) {
		this.enabledCiphers = enabledCiphers;
	}
}

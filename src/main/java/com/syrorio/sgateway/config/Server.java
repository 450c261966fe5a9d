/*
 * Holds one gateway server address, split into protocol, host and port, together with the results
 * of the connection tests run against it. setURL parses a raw address string into those parts and
 * keeps the string unchanged as the full URL. The tester thread writes the test flags, and
 * getToolTipText reads them to build a tooltip. compareTo and toString both use the full URL
 * string, so sorting and display follow the address exactly as it was entered.
 */
package com.syrorio.sgateway.config;

import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.shelp.common.Language;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Raw Comparable: compareTo casts its argument to Server, so comparing against any other type
 * throws ClassCastException.
 */
public class Server implements Comparable		{
	public String getRecoveryKey() {
		return recoveryKey;
	}

	/**
	 * Set when setURL sees no "://"; the tester then tries UDP and then HTTP, and rewrites the URL
	 * with whichever protocol answers first.
	 */
	private boolean isInitialAttempt 	= false;
	private boolean launchPropertyURL 	= false;
	private boolean canConnect 			= false;
	private String fullURL;
	private String recoveryKey;
	private String httpError;
	private boolean isBeingChecked		= false;
	private boolean canConnectHTTP		= false;
	private boolean canConnectUDP		= false;
	private boolean testedHTTP			= false;
	private boolean testedUDP			= false;

	private String protocol;
	private String hostname;
	private int port;

	public Server()	{
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort()	{
		return port;
	}

	public void setURL(String url, String recoveryKey)	{
		setFullURL(url);
		this.recoveryKey = recoveryKey;
		int doubleSlash = url.indexOf("://");
		if (doubleSlash == -1)	{
			// No protocol given: assume http and mark as an initial attempt so that UDP is tried as well
			protocol = "http";
			setIsInitialAttempt(true);
		} else {
			protocol = url.substring(0, doubleSlash);
			url = url.substring(doubleSlash + 3);
		}

		// The trailing slash is removed before the path is cut at the first remaining slash.
		if (url.endsWith("/"))	url = url.substring(0, url.length() - 1);
		int nextSlash = url.indexOf('/');
		if (nextSlash != -1) url = url.substring(0, nextSlash);

		int colon = url.indexOf(':');
		if (colon == -1)	{
			// With no explicit port, https defaults to 443 and every other protocol, udp included,
			// defaults to 80.
			if (protocol != null && protocol.equalsIgnoreCase("https")) port = 443;
			else port = 80;
			hostname = url;
		} else {
			hostname = url.substring(0, colon);
			try {
				port = Integer.parseInt(url.substring(colon + 1));
			} catch (Throwable t)	{
				port = 80;
			}
		}
		// Lowercased only at the end, so the https test above needs equalsIgnoreCase, while isUDP
		// can compare against lowercase "udp".
		protocol = protocol.toLowerCase();
	}

	public int compareTo(Object o)	{
		Server s = (Server)o;
		return getFullURL().compareTo(s.getFullURL());
	}

	public boolean isUDP()	{
		return (protocol.equals("udp"));
	}

	public String toString()	{
		return getFullURL();
	}

	/**
	 * The same address over https when ssl is set.
	 */
	public URL getHttpURLObject(String file, boolean ssl) throws MalformedURLException {
		// The https URL keeps this server's port and does not switch to 443.
		if (ssl) return new URL("https", hostname, port, file);
		return getHttpURLObject(file);
	}

	public SimpleGatewayConfig.ServerURL getServerURL() {
		return new SimpleGatewayConfig.ServerURL(getFullURL());
	}

	public void setURL(SimpleGatewayConfig.ServerURL url, String recoveryKey) {
		setURL(url.toString(), recoveryKey);
	}

	/**
	 * Why the last HTTP test of this server failed, or null when it passed or none was made.
	 */
	public String getHTTPError() {
		return httpError;
	}

	public void setHTTPError(String httpError) {
		this.httpError = httpError;
	}

	public URL getHttpURLObject(String file) throws MalformedURLException {
		// java.net.URL has no udp handler, so a udp server is queried over plain http on the same
		// host and port.
		if (isUDP()) return new URL("http", hostname, port, file);
		return new URL(protocol, hostname, port, file);
	}

	/**
	 * Returns the tooltip for this server
	 * @return the tooltip for this server
	 */
	public String getToolTipText()	{
		// While a check runs, only the URL is shown; after a failed test, a failure line;
		// otherwise HTML listing only the protocols that were actually tested.
		if (isBeingChecked()) return getFullURL();
		if (!canConnect()) {
			return Language.get("UNABLE_TO_CONNECT") + ": " + getFullURL();
		}

		String udp;
		if (canConnectUDP()) udp = Language.get("SUCCESSFULLY_CONNECTED");
		else udp = Language.get("CONNECTION_FAILED");
		String http;
		if (this.canConnectHTTP()) http = Language.get("SUCCESSFULLY_CONNECTED");
		else http = Language.get("CONNECTION_FAILED");

		StringBuffer buffer = new StringBuffer();
		buffer.append("<html>");
		buffer.append(getFullURL()).append("<BR><BR>");
		if (testedUDP()) buffer.append("UDP: " + udp + "<BR>");
		if (testedHTTP()) buffer.append("HTTP: " + http + "<BR>");
		buffer.append("</html>");
		return buffer.toString();
	}

	public boolean isAccessible() {
		return canConnect();
	}

	// Setters and Getters
	public String getFullURL() {
		return fullURL;
	}
	public void setFullURL(String fullURL) {
		this.fullURL = fullURL;
	}
	public boolean isInitialAttempt() {
		return isInitialAttempt;
	}
	public void setIsInitialAttempt(boolean isInitialAttempt) {
		this.isInitialAttempt = isInitialAttempt;
	}
	public boolean isBeingChecked() {
		return isBeingChecked;
	}
	public void setIsBeingChecked(boolean isBeingChecked) {
		this.isBeingChecked = isBeingChecked;
	}
	public boolean canConnect() {
		return canConnect;
	}
	public void setCanConnect(boolean canConnect) {
		this.canConnect = canConnect;
	}
	public boolean canConnectUDP() {
		return canConnectUDP;
	}
	public void setCanConnectUDP(boolean canConnectUDP) {
		this.canConnectUDP = canConnectUDP;
	}
	public boolean testedUDP() {
		return testedUDP;
	}
	public void setTestedUDP(boolean testedUDP) {
		this.testedUDP = testedUDP;
	}
	public boolean canConnectHTTP() {
		return canConnectHTTP;
	}
	public void setCanConnectHTTP(boolean canConnectHTTP) {
		this.canConnectHTTP = canConnectHTTP;
	}
	public boolean testedHTTP() {
		return testedHTTP;
	}
	public void setTestedHTTP(boolean testedHTTP) {
		this.testedHTTP = testedHTTP;
	}
}

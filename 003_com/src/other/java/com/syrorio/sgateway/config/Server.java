/*
 * Holds one gateway server address split into protocol, hostname and port, plus flags recording
 * whether and how a connection test reached it. setURL parses the raw text and must run before
 * getHostname, getPort, isUDP or getHttpURLObject, since protocol stays null until then. URLTester
 * fills in the test flags, and getToolTipText reads them back to build a status line or a small
 * HTML summary. Ordering and toString both use the unparsed full URL.
 */
package com.syrorio.sgateway.config;

import com.syrorio.shelp.common.Language;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Ordering is by the stored full URL string; compareTo casts its argument, so it only accepts
 * another Server.
 */
public class Server implements Comparable{
	public String getRecoveryKey() {
		return rec;
	}

	/**
	 * Set to true by setURL when the text had no "://", meaning the protocol is only a guess;
	 * setURL never sets it back to false, so callers clear it themselves.
	 */
	private boolean isInitialAttempt = false;
	private boolean launchPropertyURL = false;
	
	private boolean canConnect = false;
	private String fullURL;
	
	/**
	 * Kept exactly as passed to setURL and returned by getRecoveryKey; each setURL call replaces
	 * it.
	 */
	private String rec;
	private boolean isBeingChecked = false;
	
	private boolean canConnectHTTP = false;
	private boolean canConnectUDP = false;
	private boolean testedHTTP = false;
	private boolean testedUDP = false;
	private String protocol;
	
	private String hostname;
	private int port;
	
	public String getHostname(){
		return hostname;
	}	
	
	public int getPort(){
		return port;
	}
	
	public void setURL(String url,String rec){
	
		if(url != null){
			url = url.trim();
		}
		
		// fullURL keeps the trimmed text unchanged, while the parsing below works on the local
		// copy.
		setFullURL(url);
		this.rec = rec;
		
		int doubleSlash = url.indexOf("://");
		
		if(doubleSlash == -1){
			protocol = "http";
			
			setIsInitialAttempt(true);
			
		}else{
			protocol = url.substring(0,doubleSlash);
			url = url.substring(doubleSlash + 3);
		}
		
		// The trailing slash is dropped before the path search, so "h:81/" still yields port 81.
		if(url.endsWith("/")){
			url = url.substring(0,url.length()-1);
		}
		
		int nextSlash = url.indexOf('/');
		
		if(nextSlash != -1){
			url = url.substring(0,nextSlash);
		}
		
		int colon = url.indexOf(':');
		
		if(colon == -1){
			// No port, defaults depending on https or http
			
			if(protocol != null && protocol.equalsIgnoreCase("https")){
				port = 443;
			}else{
				port = 80;
			}
			
			hostname = url;
			
		}else{
			
			hostname = url.substring(0,colon);
			
			try{
				port = Integer.parseInt(url.substring(colon + 1));
			}catch(Throwable t){
				port = 80;
			}
			
		}
		
		protocol = protocol.toLowerCase();
	}
	
	public int compareTo(Object o){
		Server s = (Server)o;
		
		return getFullURL().compareTo(s.getFullURL());
	}
	
	public boolean isUDP(){
		return protocol.equals("udp");
	}
	
	public String toString(){
		return getFullURL();
	}

	/**
	 * A UDP server is reached for HTTP on the same host and port, using plain http.
	 */
	public URL getHttpURLObject(String file) throws MalformedURLException{
		if(isUDP()){
			return new URL("http",hostname,port,file);
		}else{
			return new URL(protocol,hostname,port,file);
		}
	}
	
	/**
	 * While a check runs this returns just the URL; if no test succeeded it prefixes an
	 * unable-to-connect text; otherwise it returns HTML listing a result line only for each
	 * protocol actually tested.
	 */
	public String getToolTipText(){
		
		if(isBeingChecked()){
			return getFullURL();
		}
		
		if(!canConnect()){
			return Language.get("UNABLE_TO_CONNECT") + ": " + getFullURL();
		}
		
		String udp = canConnectUDP() ? Language.get("SUCCESSFULLY_CONNECTED") : Language.get("CONNECTION_FAILED");
		String http = canConnectHTTP() ? Language.get("SUCCESSFULLY_CONNECTED") : Language.get("CONNECTION_FAILED");
	
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("<html>");
		buffer.append(getFullURL()).append("<BR><BR>");
		
		if(testedUDP()){
			buffer.append("UDP: " + udp + "<BR>");
		}
		
		if(testedHTTP()){
			buffer.append("HTTP: " + http + "<BR>");
		}
		
		buffer.append("</html>");
		
		return buffer.toString();
	}
	
	public boolean isAccessible(){
		return canConnect();
	}
	
	
	// ---------------------------------------------------------------------- 
	// Setter/Getters
	// ----------------------------------------------------------------------
	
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

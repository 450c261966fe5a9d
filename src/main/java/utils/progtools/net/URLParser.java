/*
 * Parses a URL string into hostname, protocol, port, path, query and fragment, first with
 * java.net.URL and, when that throws, by splitting the string by hand. An explicit port is kept
 * apart from a derived default (443 for https, 80 otherwise), and getPort and getProtocol take a
 * flag saying whether defaults fill in. toURL and getBestGuessURL rebuild strings from the parsed
 * fields, and pickServerFromURL returns the host and optional port.
 */
package utils.progtools.net;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Splits a URL string into protocol, hostname, port, path and query, with default ports and protocol.
 */
public class URLParser {
	private String connectHostname;
	/**
	 * -1 means no port was written in the string; defaultPort stays -1 when an explicit port was
	 * found or the input is a bare path.
	 */
	private int connectPort = -1;
	private String protocol = null;
	private int defaultPort = -1;
	private final String defaultProtocol = "http";
	private String query;
	private String path="";
	private String ref;
	
	/**
	 * @param url The url to parse. Expected format is [protocol]://[hostname]:[port](/[pathAndQueryString])?
	 */
	public URLParser(String url) {
			try {
				URL uri = new URL(url);
				connectHostname = uri.getHost();
				protocol = uri.getProtocol();
				path = uri.getPath();
				query = uri.getQuery();
				ref = uri.getRef();
				
				if(!url.contains("://")) { // only an explicit "://" counts as a given protocol
					protocol = null;
				}
				
				// An explicit port leaves defaultPort at -1.
				if(uri.getPort() != -1) {
					connectPort = uri.getPort();
				} else if(protocol == null) { // no protocol --> uses the default port
					// will use http
					defaultPort = 80;
				}else {
					if(protocol.equalsIgnoreCase("https")) {
						defaultPort = 443;
					} else {
						defaultPort = 80;
					}
				}
			} catch(Throwable t) {
				// parse by hand when URL rejects the string
				
				// split off the query string if needed
				int queryIndex = url.indexOf('?');
				// The query is cut off first so that a "?" cannot be taken as part of the host or
				// port.
				if(queryIndex != -1) {
					query = url.substring(queryIndex + 1);
					url = url.substring(0, queryIndex);
				}
				
				// Input such as "/a/b" is a bare path, with no host and no default port.
				if (url.startsWith("/")) {
					connectHostname = null;
					defaultPort = -1;
					protocol = null;
					path=url;
				} else {
					int doubleSlash = url.indexOf("://");
					// Without "://" the search starts at index 2; for "example.com/x" it finds the
					// slash at 11, and only "example.com" is kept, leaving path empty.
					int lastSlash = url.indexOf('/', doubleSlash + 3);
					if (lastSlash != -1) {
						url = url.substring(0, lastSlash);
					}
					if (doubleSlash != -1) {
						protocol = url.substring(0, doubleSlash);
						url = url.substring(doubleSlash + 3);
					}
					int portIndex = url.indexOf(':');
					if (portIndex == -1) {
						connectHostname = url;
						if(protocol == null) {
							// will use http
							defaultPort = 80;
						}else {
							if(protocol.equalsIgnoreCase("https")) {
								defaultPort = 443;
							} else {
								defaultPort = 80;
							}
						}
					} else {
						connectHostname = url.substring(0, portIndex);
						// Thrown by code inside the catch block, a NumberFormatException from a
						// non-numeric port leaves the constructor.
						connectPort = Integer.parseInt(url.substring(portIndex + 1));
					}
				}
			}
	}

	public String getHostname() {
		return connectHostname;
	}
	
	public int getPort(boolean returnDefaultIfNull) {
		if(connectPort != -1) return connectPort;
		if(returnDefaultIfNull) return defaultPort;
		return -1;
	}
	
	public String getProtocol(boolean returnDefaultIfNull) {
		if(protocol != null) return protocol;
		if(returnDefaultIfNull) return defaultProtocol;
		return null;
	}
	
	@Override
	public String toString() {
		// Shows the raw fields, printing a missing protocol or query as "null" and a missing port
		// as -1.
		return "[" + protocol + "]://[" + connectHostname + "]:[" + connectPort + "][" + path + "]?[" + query+ "]";
	}
	
	public String toURL(boolean includeProtocol, boolean includePort, boolean includePath, boolean includeQuery) {
		StringBuilder builder = new StringBuilder();
		if(includeProtocol) {
			builder.append(getProtocol(true)).append("://");
		}
		builder.append(getHostname());
		if(includePort) {
			builder.append(":").append(getPort(true));
		}
		if(includePath) {
			// A slash always goes before a path lacking one, so an empty path gives "host/"; the
			// query appears only when the path is included.
			if(path == null || !path.startsWith("/")) {
				builder.append("/");
			}
			if(path != null) {
				builder.append(path);
			}
			if(includeQuery && query != null) {
				builder.append("?");
				builder.append(query);
			}
		}
		return builder.toString();
	}

	public boolean isHTTP() {
		return getProtocol(true).equalsIgnoreCase("http");
	}

	public boolean isHTTPS() {
		return getProtocol(true).equalsIgnoreCase("https");
	}
	
	public URL getBestGuessURL() throws MalformedURLException {
		String url = getProtocol(true) + "://" + getHostname();
		if((connectPort != -1 && isHTTP() && getPort(true) != 80) ||
				(isHTTPS() && getPort(true) != 443) ||
				(!isHTTP() && !isHTTPS())) {
			url += ":" + connectPort;
		}
		boolean hasPath = path != null && path.length() > 0;
		boolean hasQuery = query != null && query.length() > 0;
		if(hasPath) {
			// A slash is added only when neither the URL so far nor the path supplies one.
			if(!url.endsWith("/") && !path.startsWith("/")){
				url += "/";
			}
			url += path;
		}
		if(hasQuery) {
			if(!url.endsWith("?") && !query.startsWith("?")) {
				url += "?";
			}
			url += query;
		}
		return new URL(url);
	}

	public String getQuery() {
		return query;
	}
	public void setQuery(String query) {
		this.query = query;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public void setPort(int port) {
		this.connectPort = port;
	}	
	
	public static String pickServerFromURL(String urlstr, boolean includePort) {
		// Falls back to the input string itself when no hostname is parsed.
		return pickServerFromURL(urlstr, includePort, urlstr);
	}
	
	public static String pickServerFromURL(String urlstr, boolean includePort, String defaultResult) {
			URLParser parser = new URLParser(urlstr);
			String hostname = parser.getHostname();
			int port = parser.getPort(true);
			// No hostname means the bare-path case, e.g. "/a/b".
			if(hostname == null) return defaultResult;
			if(includePort) {
				return hostname + ":" + port;
			} else {
				return hostname;
			}
	}

}

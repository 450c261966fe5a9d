package utils.progtools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

/**
 * Opens a URL for reading. If the TLS handshake fails, the fetch is tried once more limited to
 * TLS 1.2, for servers that cannot negotiate a newer version.
 */
public class AutoFetchURL {

	public interface URLConnectionInitialiser {
		/** Sets up the connection before it is read; false means nothing is fetched. */
		boolean initialiseURLConnection(URLConnection connection);
	}

	/** Keeps the connection, so the caller can read the response code and error stream after. */
	public static class URLConnectionHandler implements URLConnectionInitialiser {
		public URLConnection connection;

		public boolean initialiseURLConnection(URLConnection connection) {
			this.connection = connection;
			return true;
		}
	}

	/** The response body, or null when the initialiser declined. */
	public static InputStream getInputStreamAndHandleTLSDowngrade(URL url, URLConnectionInitialiser initialiser) throws IOException {
		try {
			return open(url, initialiser, false);
		} catch (SSLException x) {
			System.out.println("[AutoFetchURL] TLS failed for " + url + " (" + x + "), retrying with TLS 1.2");
			return open(url, initialiser, true);
		}
	}

	private static InputStream open(URL url, URLConnectionInitialiser initialiser, boolean tls12) throws IOException {
		URLConnection connection = url.openConnection();
		if (tls12 && connection instanceof HttpsURLConnection) {
			try {
				SSLContext context = SSLContext.getInstance("TLSv1.2");
				context.init(null, null, null);
				((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
			} catch (Exception x) {
				throw new IOException(x);
			}
		}
		if (initialiser != null && !initialiser.initialiseURLConnection(connection)) return null;
		return connection.getInputStream();
	}
}

package com.syrorio.nodelink.http;

import com.syrorio.nodelink.http.extend.HttpRequestPoster;
import com.syrorio.nodelink.utils.BlockingObjectInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Makes the HTTP requests of a full duplex HTTP transport with HttpURLConnection (which goes
 * through the system's proxy when there is one).
 */
public class DefaultHttpClientFactory {

	public static final String MIME_TYPE = "application/octet-stream";
	public static final String MIME_APPLICATION = "application/octet-stream";

	boolean checkCertificates;
	/**
	 * A pushed packet that no longer fitted in the last streamed request; the next one starts
	 * with it.
	 */
	byte[] carry;

	public DefaultHttpClientFactory(boolean checkCertificates) {
		this.checkCertificates = checkCertificates;
	}

	public HttpRequestPoster newClient() {
		return new Poster();
	}

	class Poster implements HttpRequestPoster {
		HttpURLConnection conn;

		public InputStream doPost(URL url, byte[] body, int streamLen, BlockingObjectInputStream more) throws IOException {
			conn = (HttpURLConnection) url.openConnection();
			if (!checkCertificates && conn instanceof HttpsURLConnection) {
				trustAll((HttpsURLConnection) conn);
			}
			conn.setConnectTimeout(15000);
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", MIME_TYPE);
			int len = more == null ? body.length : streamLen;
			conn.setFixedLengthStreamingMode(len);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			if (more == null) {
				out.flush();
				return conn.getInputStream();
			}
			int left = len - body.length;
			try {
				while (true) {
					byte[] item;
					synchronized (DefaultHttpClientFactory.this) {
						item = carry;
						carry = null;
					}
					if (item == null) {
						item = (byte[]) more.next();
					}
					if (item.length > left) {
						synchronized (DefaultHttpClientFactory.this) {
							carry = item;
						}
						break;
					}
					out.write(item);
					out.flush();
					left -= item.length;
				}
			} catch (InterruptedException x) {
				throw new IOException("Interrupted", x);
			}
			// zeros read as an empty packet, which ends the request on the server
			out.write(new byte[left]);
			out.close();
			return null;
		}

		public void close() {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void trustAll(HttpsURLConnection conn) throws IOException {
		try {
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
			conn.setSSLSocketFactory(ctx.getSocketFactory());
			conn.setHostnameVerifier((host, session) -> true);
		} catch (Exception x) {
			throw new IOException("Unable to set up SSL", x);
		}
	}
}

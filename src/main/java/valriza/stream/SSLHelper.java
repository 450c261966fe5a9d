/*
 * Builds an SSLContext whose trust manager accepts any certificate chain, plus a hostname verifier
 * that accepts any host, and optionally installs both as the defaults for HttpsURLConnection. The
 * setup runs once per process: after the first call the static flag makes later calls do nothing.
 * This holds even if a later call passes applyToAllHttps true after an earlier call passed false.
 * The context is kept in ssc for subclasses and same-package code.
 */
package valriza.stream;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLHelper {

	private static final HostnameVerifier trustAllHosts = new HostnameVerifier() {
		@Override
		@SuppressWarnings("unused")
		public boolean verify(String hostname, SSLSession session) {
			if (!hostname.equals(session.getPeerHost())) {
			}
			return true;
		}
	};

	private static final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Returning null here and leaving both check methods empty means no certificate chain
			// is ever rejected.
			return null;
		}

		@Override
		@SuppressWarnings("unused")
		public void checkClientTrusted(X509Certificate[] certs, String authType) {
		}

		@Override
		@SuppressWarnings("unused")
		public void checkServerTrusted(X509Certificate[] certs, String authType) {
		}
	} };

	protected static boolean SSL_ACCEPTING_ALL_CERTS = false;
	protected static SSLContext ssc;

	public static void setupSslAndHttpsToAcceptAllCerts(boolean applyToAllHttps) throws Exception {
		if (!SSL_ACCEPTING_ALL_CERTS) {
			// Install the all-trusting trust manager
			ssc = SSLContext.getInstance("SSL");
			ssc.init(null, trustAllCerts, new SecureRandom());
			if (applyToAllHttps) {
				// Install the all-trusting host verifier
				HttpsURLConnection.setDefaultSSLSocketFactory(ssc.getSocketFactory());
				HttpsURLConnection.setDefaultHostnameVerifier(getTrustAllHostnameVerifier());
			}
			SSL_ACCEPTING_ALL_CERTS = true;
		}
	}

	public static HostnameVerifier getTrustAllHostnameVerifier() {
		return trustAllHosts;
	}

	public static TrustManager[] getTrustAllCertsTrustManagerArray() {
		return trustAllCerts;
	}

}

package utils.progtools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Times a fetch of a URL.
 */
public class FetchURL {
	/** Ms taken to connect and read the whole body. */
	public static long fetchAndTimeMs(URL url) throws IOException {
		long T = System.currentTimeMillis();
		InputStream in = url.openStream();
		try {
			byte[] buf = new byte[8192];
			while (in.read(buf) != -1) {
			}
		} finally {
			in.close();
		}
		return System.currentTimeMillis() - T;
	}
}

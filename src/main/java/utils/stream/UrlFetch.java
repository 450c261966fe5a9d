package utils.stream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class UrlFetch {

	/** Joins a base URL and a path with exactly one '/' between them. */
	public static String buildUrlFrom(String base, String path) {
		while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
		return path.startsWith("/") ? base + path : base + "/" + path;
	}

	/** The whole response body as UTF-8 text. */
	public static String grabAsUTF8(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}

package com.syrorio.shelp.proxy;

import java.net.URLConnection;
import java.util.HashMap;

/**
 * The mime type a file is served with, chosen by its extension; unknown types are sent as
 * application/octet-stream.
 */
public class MimeTypes {

	private static final HashMap<String, String> TYPES = new HashMap<String, String>();
	static {
		String[] pairs = {"html", "text/html", "htm", "text/html", "css", "text/css", "js", "text/javascript",
				"json", "application/json", "txt", "text/plain", "xml", "text/xml", "svg", "image/svg+xml",
				"png", "image/png", "gif", "image/gif", "jpg", "image/jpeg", "jpeg", "image/jpeg", "ico", "image/x-icon",
				"jar", "application/java-archive", "jnlp", "application/x-java-jnlp-file", "zip", "application/zip",
				"exe", "application/octet-stream", "msi", "application/x-msi", "dmg", "application/x-apple-diskimage",
				"pkg", "application/octet-stream", "gz", "application/gzip", "pdf", "application/pdf",
				"woff", "font/woff", "woff2", "font/woff2", "ttf", "font/ttf", "mp4", "video/mp4", "wasm", "application/wasm"};
		for (int i = 0; i < pairs.length; i += 2) {
			TYPES.put(pairs[i], pairs[i + 1]);
		}
	}

	public static String getMimeTypeFor(String name) {
		String lower = name.toLowerCase();
		int q = lower.indexOf('?');
		if (q != -1) {
			lower = lower.substring(0, q);
		}
		String type = TYPES.get(lower.substring(lower.lastIndexOf('.') + 1));
		if (type == null) {
			type = URLConnection.guessContentTypeFromName(lower);
		}
		return type == null ? "application/octet-stream" : type;
	}
}

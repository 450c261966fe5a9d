package utils.progtools;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Building URL query strings.
 */
public class URIUtil {
	/** Percent-encodes a single key or value in UTF-8, with spaces as %20. */
	public static String urlEncodeSingleURLQueryKeyValue(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** "k1=v1&k2=v2" with each key and value encoded. */
	public static String createQueryString(String[] keys, String[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) sb.append('&');
			sb.append(urlEncodeSingleURLQueryKeyValue(keys[i])).append('=').append(urlEncodeSingleURLQueryKeyValue(values[i]));
		}
		return sb.toString();
	}

	/** Doubles each '%', so encoded text can be used as a String.format pattern. */
	public static String escapeAllReservedPercentEncodingCharacters(String s) {
		return s.replace("%", "%%");
	}
}

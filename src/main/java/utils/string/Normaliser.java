package utils.string;

import java.text.Normalizer;

/**
 * Turns text such as URLs, user or machine names into something safe to use in a file name.
 */
public class Normaliser {

	/** Every char but letters, digits, '.', '-' and '_' becomes '_'; letters keep case and accents. */
	public static String safeWithoutNormalising(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			sb.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' ? c : '_');
		}
		return sb.toString();
	}

	/** Accents are dropped and the rest lower-cased and made safe, so only plain ASCII is left. */
	public static String normaliseShort(String s) {
		String plain = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
		return safeWithoutNormalising(plain.toLowerCase());
	}

	public static String removeQuotes(String s) {
		return s.replace("\"", "");
	}
}

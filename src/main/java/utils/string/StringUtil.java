package utils.string;

import java.util.Objects;

public class StringUtil {

	/** True when both are null or both hold the same text. */
	public static boolean equalSafe(String a, String b) {
		return Objects.equals(a, b);
	}

	public static boolean equal(String a, String b) {
		return Objects.equals(a, b);
	}

	/** Orders like String.compareTo, with null before any text. */
	public static int compare(String a, String b) {
		if (a == null) return b == null ? 0 : -1;
		if (b == null) return 1;
		return a.compareTo(b);
	}

	/** "true", "yes", "on" and "1" in any case; everything else, null included, is false. */
	public static boolean stringIsTrue(String s) {
		if (s == null) return false;
		s = s.trim();
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on") || s.equals("1");
	}

	/** As stringIsTrue, but a null or blank value gives def. */
	public static boolean stringToBoolean(String s, boolean def) {
		if (s == null || s.trim().length() == 0) return def;
		return stringIsTrue(s);
	}

	public static String stripTrailing(String s, String suffix) {
		while (s.endsWith(suffix) && suffix.length() > 0) s = s.substring(0, s.length() - suffix.length());
		return s;
	}

	public static String ensureTrailing(String s, String suffix) {
		return s.endsWith(suffix) ? s : s + suffix;
	}

	public static boolean isInteger(String s) {
		try {
			Long.parseLong(s);
			return true;
		} catch (NumberFormatException x) {
			return false;
		}
	}

	/** Upper-cases the first letter of each word at least minLength chars long. */
	public static String capitaliseWords(String s, int minLength) {
		StringBuilder sb = new StringBuilder(s.length());
		for (String word : s.split("(?<= )")) {
			if (word.trim().length() >= minLength) word = Character.toUpperCase(word.charAt(0)) + word.substring(1);
			sb.append(word);
		}
		return sb.toString();
	}
}

package utils.string;

public class StringReplace {

	/** Replaces every occurrence of the literal text find; no regular expressions. */
	public static String replaceAll(String s, String find, String replacement) {
		return s.replace(find, replacement);
	}
}

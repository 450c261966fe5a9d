/*
 * Splits a command-line-like string into words on spaces. Text inside single or double quotes
 * counts as one word, with the quotes removed, and a backslash can optionally escape a space.
 */
package valriza.string;

import java.util.ArrayList;

public class StringChunker {

	/**
	 * Note that an explicitly blank quote, EG ' ', is kept as an entry.
	 */
	public static ArrayList<String> chunk(String source, boolean spacesMayBeEscaped) {
		return chunk(source, spacesMayBeEscaped, false);
	}

	/**
	 * Note that an explicitly blank quote, EG ' ', is kept as an entry; with trimAll it becomes an
	 * empty string.
	 */
	public static ArrayList<String> chunk(String source, boolean spacesMayBeEscaped, boolean trimAll) {
		ArrayList<String> list = new ArrayList<>();
		char[] cs = source.toCharArray();
		StringBuilder sb = new StringBuilder();
		boolean inQuote = false;
		char quoteChar = ' ';
		char prevChar = ' ';
		for (char c : cs) {
			// The backslash is already in the buffer, so it is overwritten by the space: "a\ b c"
			// gives "a b" and "c".
			if (!inQuote && c == ' ' && spacesMayBeEscaped && prevChar == '\\') {
				sb.setCharAt(sb.length() - 1, ' ');
			} else if (!inQuote && c == ' ') {
				if (sb.length() > 0) {
					list.add(trimAll ? sb.toString().trim() : sb.toString());
					sb.setLength(0);
				}
			} else if (inQuote && c == quoteChar) {
				inQuote = false;
				if (sb.length() > 0) {
					list.add(trimAll ? sb.toString().trim() : sb.toString());
					sb.setLength(0);
				}
			} else if (!inQuote && (c == '\'' || c == '"')) {
				inQuote = true;
				quoteChar = c;
			} else {
				sb.append(c);
			}
			prevChar = c;
		}
		String remainder = trimAll ? sb.toString().trim() : sb.toString();
		if (remainder.length() > 0) {
			list.add(remainder);
		}
		return list;
	}
}

package utils.string;

/**
 * Reads text from the front, token by token, for parsing command output and simple XML. The
 * pop methods taking a boolean build and return the popped text only when it is true (else null).
 */
public class CharStack {
	private final char[] chars;
	private int index = 0;

	public CharStack(String s) {
		this(s.toCharArray());
	}

	public CharStack(char[] chars) {
		this.chars = chars;
	}

	public boolean isEmpty() {
		return index >= chars.length;
	}

	/** Position of the next char in the original text. */
	public int getIndex() {
		return index;
	}

	/** Pops and returns the next char; '\0' when empty. */
	public char pop() {
		return isEmpty() ? '\0' : chars[index++];
	}

	public void popWhitespace() {
		while (!isEmpty() && Character.isWhitespace(chars[index])) index++;
	}

	private String take(int start, int end, boolean text) {
		return text ? new String(chars, start, end - start) : null;
	}

	/** Pops up to and including the next c and returns what came before it (all that is left if c never comes). */
	public String popUntil(char c, boolean text) {
		int start = index;
		while (!isEmpty() && chars[index] != c) index++;
		String s = take(start, index, text);
		if (!isEmpty()) index++;
		return s;
	}

	public String popUntil(char[] delim, boolean text) {
		int start = index;
		while (!isEmpty() && !startsWith(delim)) index++;
		String s = take(start, index, text);
		if (!isEmpty()) index += delim.length;
		return s;
	}

	public String popUntil(String delim, boolean text) {
		return popUntil(delim.toCharArray(), text);
	}

	public String popUntil(String delim) {
		return popUntil(delim.toCharArray(), true);
	}

	private boolean startsWith(char[] delim) {
		if (index + delim.length > chars.length) return false;
		for (int i = 0; i < delim.length; i++) if (chars[index + i] != delim[i]) return false;
		return true;
	}

	/** The rest of the line, without its "\n" (or "\r\n"), which is popped too. */
	public String popLine(boolean text) {
		String s = popUntil('\n', true);
		if (s.endsWith("\r")) s = s.substring(0, s.length() - 1);
		return text ? s : null;
	}

	/** Pops non-whitespace chars. */
	public String popText(boolean text) {
		int start = index;
		while (!isEmpty() && !Character.isWhitespace(chars[index])) index++;
		return take(start, index, text);
	}

	private String popWhile(String extra, boolean text) {
		int start = index;
		while (!isEmpty() && (Character.isLetterOrDigit(chars[index]) || extra.indexOf(chars[index]) >= 0)) index++;
		return take(start, index, text);
	}

	/** Letters, digits, '_' and '-'. */
	public String popXmlIdentifier(boolean text) {
		return popWhile("_-", text);
	}

	/** Letters, digits, '_', '$' and '.', as in a host name or a full Java class name. */
	public String popJavaFullClassname(boolean text) {
		return popWhile("_$.", text);
	}

	public boolean isNextNumber() {
		int i = index;
		if (i < chars.length && (chars[i] == '-' || chars[i] == '+')) i++;
		if (i < chars.length && chars[i] == '.') i++;
		return i < chars.length && Character.isDigit(chars[i]);
	}

	/** Pops a decimal number such as "-12.5"; NumberFormatException when there is none. */
	public double popNumber() {
		int start = index;
		if (!isEmpty() && (chars[index] == '-' || chars[index] == '+')) index++;
		while (!isEmpty() && (Character.isDigit(chars[index]) || chars[index] == '.')) index++;
		return Double.parseDouble(new String(chars, start, index - start));
	}

	public long popInteger() {
		int start = index;
		if (!isEmpty() && (chars[index] == '-' || chars[index] == '+')) index++;
		while (!isEmpty() && Character.isDigit(chars[index])) index++;
		return Long.parseLong(new String(chars, start, index - start));
	}

	/**
	 * Pops to the next '<' and returns the tag name after it ("/name" for a closing tag), leaving
	 * any attributes; null when no tag is left.
	 */
	public String popXmlElementStart() {
		popUntil('<', false);
		if (isEmpty()) return null;
		int start = index;
		while (!isEmpty() && !Character.isWhitespace(chars[index]) && chars[index] != '>' && !(chars[index] == '/' && index > start)) index++;
		return new String(chars, start, index - start);
	}

	/** The next attribute name inside a tag and its '='; "" when the tag ends first. */
	public String popXmlAttributeName() {
		popWhitespace();
		if (isEmpty() || chars[index] == '>' || chars[index] == '/') return "";
		return popUntil('=', true).trim();
	}

	/** The quoted value after an attribute name, without the quotes. */
	public String popXmlAttributeValue() {
		popWhitespace();
		char quote = pop();
		return popUntil(quote, true);
	}

	/** Pops to and including the '>' that ends the current tag. */
	public void popXmlElementEnd() {
		popUntil('>', false);
	}

	/**
	 * Returns the content of the element whose start tag was just popped, up to but not including
	 * its closing tag, which is left in place. Nested elements are part of the content; a
	 * self-closing start tag has none.
	 */
	public String popXmlSubTree(boolean text) {
		int start = index;
		if (index >= 2 && chars[index - 1] == '>' && chars[index - 2] == '/') return take(start, index, text);
		int depth = 0;
		while (!isEmpty()) {
			if (chars[index] == '<') {
				if (index + 1 < chars.length && chars[index + 1] == '/') {
					if (depth == 0) break;
					depth--;
				} else if (index + 1 < chars.length && chars[index + 1] != '!' && chars[index + 1] != '?') {
					int end = index;
					while (end < chars.length && chars[end] != '>') end++;
					if (end < chars.length && chars[end - 1] != '/') depth++;
				}
			}
			index++;
		}
		return take(start, index, text);
	}
}

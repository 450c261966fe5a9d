package com.syrorio.shelp.tech.access.smartfilter.tokenizer;

import com.syrorio.shelp.tech.access.smartfilter.exceptions.SFParserException;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * - Support for numbers, variables, strings
 * - Split up by closed quote "
 * - Separators (, ) 
 * - Support for operators = !=
 * - parenthesis
 */
public class SFTokenizer {

	/*
	 * The TokenInfo Class holds all token attributes that the Scanner needs
	 * while it's scanning an input String. Each TokenInfo attribute pair
	 * consists of a regular expression pattern and a constant integer that
	 * identifies the token. The position (index) of each TokenInfo in the
	 * TokenInfo list is significant: If the input character sequence matches
	 * more than one pattern, the matcher.find() method will find the pattern
	 * that was first added to the LinkedList.
	 */
	private static class TokenInfo {
		public final Pattern regex;
		public final int token;

		public TokenInfo(Pattern regex, int token) {
			this.regex = regex;
			this.token = token;
		}
	}

	/**
	 * SFToken.isOperator and isValue test these ranges. Any new operator must stay within 10 to
	 * 99, and any new value type must be 100 or above.
	 */
	public static final int END = 0,
	
	// single character tokens
	TOKEN_LEFT_BRACKET = 1, TOKEN_RIGHT_BRACKET = 2,
	
	// operators
	// Perhaps make this so that all tokens that are used maintain their natural
	// order
	// as we use some nice comparisons ie if(token.value < TOKEN_STRING)
	TOKEN_EQUAL = 10, 
	TOKEN_NOT_EQUAL = 11, 
	TOKEN_AND = 12, 
	TOKEN_OR = 13, 
	TOKEN_LESS_THAN = 14, 
	TOKEN_GREATER_THAN = 15,
	TOKEN_LESS_THAN_OR_EQUAL = 16, 
	TOKEN_GREATER_THAN_OR_EQUAL = 17, 
	TOKEN_CONTAINS = 18, 
	TOKEN_NOT_CONTAINS = 19, 
	TOKEN_UNARY_NOT = 20,
	
	TOKEN_STRING = 100, 
	TOKEN_VARIABLE = 101, 
	TOKEN_NUMBER = 102,
	TOKEN_STRING_OPEN = 103; // Open String ie Let the user still have time to write more before closing with "

	// ----------------------------------------------------------------
	// The Tokenizer code begins here...
	//

	private final LinkedList<TokenInfo> tokenInfos;
	private final LinkedList<SFToken> tokens;

	// Create the Scanner:
	public SFTokenizer() {
		super();
		this.tokenInfos = new LinkedList<>();
		this.tokens = new LinkedList<>();

		/*
		 * These are the regular expressions that the Scanner will recognize.
		 * Every Token in the input String must conform to one of these regular
		 * expression patterns. The order in which each regular expression
		 * pattern is added is significant: When the matcher is applied to the
		 * input character sequence, if more than one pattern matches the input,
		 * the matcher.find() method will find the pattern that was first added.
		 */
		add("\\(", TOKEN_LEFT_BRACKET);
		add("\\)", TOKEN_RIGHT_BRACKET);

		add("\\=", TOKEN_EQUAL);
		add("\\!\\=", TOKEN_NOT_EQUAL);

		// AND and OR must come before the variable pattern, or they would be read as variables.
		// Matching is case-sensitive, so "and" is a variable.
		add("AND\\b", TOKEN_AND);
		add("OR\\b", TOKEN_OR);
		add("\\&\\&", TOKEN_AND);
		add("\\|\\|", TOKEN_OR);
		// These must precede the variable pattern. "!contains" must also precede the lone "!", or
		// it would split into NOT followed by contains.
		add("contains\\b", TOKEN_CONTAINS);
		add("!contains\\b", TOKEN_NOT_CONTAINS);
		add("\\!", TOKEN_UNARY_NOT);
		// "<=" and ">=" must precede "<" and ">", or "<=" would become "<" followed by "=".
		add("<=", TOKEN_LESS_THAN_OR_EQUAL);
		add(">=", TOKEN_GREATER_THAN_OR_EQUAL);
		add("<", TOKEN_LESS_THAN);
		add(">", TOKEN_GREATER_THAN);

		// The closed form goes first. Otherwise the open pattern would take "abc" and leave the
		// closing quote behind.
		add("\"[^\"]*\"", TOKEN_STRING);
		// user might not have entered the closing " yet
		add("\"[^\"]*", TOKEN_STRING_OPEN);
		// Numbers are digits only. Variables must start with a letter, so 1abc tokenizes as the
		// number 1 followed by the variable abc.
		add("[0-9]+", TOKEN_NUMBER);
		add("[a-zA-Z][a-zA-Z0-9_]*", TOKEN_VARIABLE);
	}

	public void add(String regex, int token) {
		// Matcher uses anchoring bounds by default, so ^ matches at the region start. Each pattern
		// can therefore only match at the current index.
		Pattern matcherCompiled = Pattern.compile("^(" + regex + ")");	// always match the start of the search
		tokenInfos.add(new TokenInfo(matcherCompiled, token));
	}

	/**
	 * Scans the given string and matches the input up to the next
	 * largest possible token.
	 * 
	 * @param str
	 *            - the string we are searching
	 * @throws SFParserException
	 */
	public void tokenize(String str) throws SFParserException {
		// The same list is reused, so each call discards the previous result, including the list
		// returned by getTokens.
		tokens.clear();

		String trimmed = str.trim();

		if (trimmed.length() == 0) {
			tokens.add(new SFToken(END, "", str.length()));
		}
		int index = 0;
		while (index < trimmed.length()) {
			// The input is trimmed, so this skip never runs past the last token.
			while (index < trimmed.length() && Character.isWhitespace(trimmed.charAt(index))) {
				index++;
			}
			boolean match = false;
			for (TokenInfo info : tokenInfos) {
				Matcher m = info.regex.matcher(trimmed);
				m.region(index, trimmed.length());
				if (m.find()) {
					match = true;
					String tok = m.group().trim();
					index += tok.length();
					// Token positions are offsets into the trimmed string. END uses the length of
					// the untrimmed string.
					tokens.add(new SFToken(info.token, tok, m.regionStart()));
					break;
				}
			}
			if (!match) {
				// The index is the failing offset within the trimmed input.
				throw new SFParserException("Unexpected character in input: " + trimmed, index);
			}
		}

		// mark the end of the string
		tokens.add(new SFToken(END, "", str.length()));
	}
	
	public LinkedList<SFToken> getTokens() {
		return tokens;
	}
}

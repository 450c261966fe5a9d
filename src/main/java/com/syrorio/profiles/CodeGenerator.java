/*
 * Produces random fixed-length codes from SecureRandom, either digits only or letters and digits,
 * and redraws the whole code while the given CodeChecker reports it as used. The generator keeps
 * no record of past codes, so uniqueness rests on the checker.
 */
package com.syrorio.profiles;

import java.security.SecureRandom;
import java.util.Random;

public class CodeGenerator {
	private static final Random r = new SecureRandom();
	private int codeLength;
	private boolean numbersOnly;
	private CodeChecker codeChecker;

	public CodeGenerator(int codeLength, boolean numbersOnly, CodeChecker codeChecker) {
		this.codeLength = codeLength;
		this.numbersOnly = numbersOnly;
		this.codeChecker = codeChecker;
	}

	public String getNewCode() {
		if (numbersOnly) {
			return getNewCodeNumbers();
		} else {
			return getNewCodeLetters();
		}
	}


	private String getNewCodeNumbers() {
		String code;
		// With ten digits there are 10^10 codes, so retries are rare while few are in use.
		do {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < codeLength; i++) {
				int c = r.nextInt(10);
				char newChar = (char)('0' + c);
				buffer.append(newChar);
			}
			code = buffer.toString();
		} while(codeChecker.codeAlreadyUsed(code));
		return code;
	}


	private String getNewCodeLetters() {
		String ambiguousChars = "0O1QIL";
		String code;
		do {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < codeLength; i++) {
				char newChar = '0';
				boolean okChar = false;
				while (okChar == false) {
					// Values 0 to 23 map to 'A' to 'X' and 24 to 33 map to digits, so c=26 gives
					// '2'; characters in ambiguousChars are redrawn.
					int c = r.nextInt(34);
					if (c < 24) {
						newChar = (char) ('A' + c);
					} else {
						newChar = (char) ('0' + (c-24));
					}
					if (ambiguousChars.indexOf(newChar) == -1) {
						okChar = true;
					}
				}
				buffer.append(newChar);
			}
			code = buffer.toString();
		} while (codeChecker.codeAlreadyUsed(code));
		return code;
	}


	public static interface CodeChecker {
		boolean codeAlreadyUsed(String code);
	}
}

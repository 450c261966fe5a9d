package com.syrorio.shelp.tech.access.smartfilter.tokenizer;

public class SFToken {
	public final int token;
	public final String sequence;
	private final int indexInString;

	public SFToken(int token, String sequence, int indexInString) {
		// we add extra functionality to allow the tokenizer to have
		// TOKEN_STRING and TOKEN_STRING_OPEN return the actual string between the quotes
		// TODO - this is quite hacky but maybe it's ok for now
		if (token == SFTokenizer.TOKEN_STRING) {
			// Both quotes are stripped, so "abc" is stored as abc. toString puts the quotes back.
			sequence = sequence.substring(1, sequence.length()-1);
		} else if (token == SFTokenizer.TOKEN_STRING_OPEN) {
			// An open string has only its leading quote to strip.
			sequence = sequence.substring(1, sequence.length());
		}
		this.token = token;
		this.sequence = sequence;
		this.indexInString = indexInString;
	}

	public String toString() {
		if (token == SFTokenizer.TOKEN_STRING) {
			return "\"" + this.sequence + "\"";
		} else if (token == SFTokenizer.TOKEN_STRING_OPEN) {
			return "\"" + this.sequence;
		} else {
			return sequence;
		}
	}

	public int getIndexInString() {
		return indexInString;
	}

	// utility method to determine what type of token this is
	public boolean isValue() {
		// These checks rely on SFTokenizer's numbering: values from 100, operators 10 to 99, END
		// and brackets below 10.
		return token >= 100;
	}

	public boolean isOperator() {
		return token >= 10 && token < 100;
	}

	public boolean isString() {
		return token == SFTokenizer.TOKEN_STRING;
	}

	public boolean isOpenString() {
		return token == SFTokenizer.TOKEN_STRING_OPEN;
	}

	public boolean isNumber() {
		return token == SFTokenizer.TOKEN_NUMBER;
	}

	public boolean isVariable() {
		return token == SFTokenizer.TOKEN_VARIABLE;
	}

	public boolean isEOF() {
		return token == SFTokenizer.END;
	}
}

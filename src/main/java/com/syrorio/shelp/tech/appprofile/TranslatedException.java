package com.syrorio.shelp.tech.appprofile;

import com.syrorio.shelp.common.Language;

/**
 * To use when we want to throw an exception to present to a user in the current locale.
 *
 */
public class TranslatedException extends Exception {
	/**
	 * The message is a Language key, translated here, so getMessage returns the localized text.
	 */
	public TranslatedException(String message) {
		super(Language.get(message));
	}
}

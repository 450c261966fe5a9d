package com.syrorio.shelp.common;

import valriza.message.Message;

/**
 * A wrapper for a status message or dialog message being sent by the server,
 * that describes a non-fatal error that may have occurred.
 */
public class ServerError {

	/**
	 * The id of the languagemap translation in the language files
	 */
	public String errorTranslationKey = null;
	/**
	 * Verbose Server Error information.
	 * This can be an exception, or extra info about the error
	 */
	public String verboseServerError = null;
	/**
	 * The Server's Stacktrace, if relevant.
	 */
	public String serverStacktrace = null;

	/**
	 * The internal server error that was raised by the server.
	 * This may be null
	 */
	public String internalServerError = null;


	public ServerError() {
	}

	/**
	 * An error raised on the server: the exception's text, and its stack trace.
	 */
	public ServerError(Exception e) {
		verboseServerError = e.toString();
		internalServerError = e.getMessage();
		java.io.StringWriter trace = new java.io.StringWriter();
		e.printStackTrace(new java.io.PrintWriter(trace));
		serverStacktrace = trace.toString();
	}

	/**
	 * The message form read by fromMessage, fields in the same order.
	 */
	public Message toMessage() {
		Message m = new Message();
		m.append(errorTranslationKey);
		m.append(verboseServerError);
		m.append(serverStacktrace);
		m.append(internalServerError);
		return m;
	}

	/**
	 * Creates a ServerError from its message form, pulling data out of the message
	 */
	public static ServerError fromMessage(Message m) {
		// Fields are read in a fixed order: translation key, verbose error, stack trace, internal
		// error. A shorter message leaves the trailing fields null, and an empty one leaves all
		// four null.
		ServerError error = new ServerError();

		if (m.hasNext()) {
			error.errorTranslationKey = m.getNextString();
		}

		//Optional fields
		if (m.hasNext()) {
			error.verboseServerError = m.getNextString();
		}

		if (m.hasNext()) {
			error.serverStacktrace = m.getNextString();
		}

		if (m.hasNext()) {
			error.internalServerError = m.getNextString();
		}

		return error;
	}

	/**
	 * Returns the internal error description that most applicably reflects what went wrong
	 */
	public String getInternalErrorMessage() {
		// Most specific first: internal error, then verbose error, then translation key. Returns
		// null only when all three are null.
		if (internalServerError != null) {
			return internalServerError;
		} else if (verboseServerError != null) {
			return verboseServerError;
		} else if (errorTranslationKey != null) {
			return errorTranslationKey;
		} else {
			return null;
		}
	}
}

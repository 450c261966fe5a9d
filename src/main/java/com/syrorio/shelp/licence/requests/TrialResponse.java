/*
 * Carries a trial-licence reply: a result code, an error text and a licence string.
 * appendToMessage writes the code's integer first, and loadFromMessage reads the fields back in
 * the same order. fromMessage builds a new instance from a message.
 */
package com.syrorio.shelp.licence.requests;

import valriza.message.Message;

import utils.message.MessageSerialisable;

public class TrialResponse implements MessageSerialisable {

	public enum TrialResponseCode {

		TRIAL_OK(1), FAIL_CANNOT_REACH_SH(2), DENIED(3), FAIL(4);

		TrialResponseCode(int number) {

			index = number;
		}

		private final int index;

		/**
		 * Searches the values linearly for a matching number, e.g. 3 gives DENIED. An unknown
		 * number such as 0 gives null.
		 */
		public static TrialResponseCode fromIndex(int index) {

			for (TrialResponseCode code : values()) {
				if (code.index == index)
					return code;
			}

			return null;
		}
	}

	public TrialResponseCode responseCode;
	public String errorMessage;
	public String license;

	public static TrialResponse fromMessage(Message m) {

		TrialResponse response = new TrialResponse();

		response.loadFromMessage(m);

		return response;
	}

	/**
	 * responseCode must be set, because its number is read here. The fields are written into the
	 * caller's message after whatever it already holds.
	 */
	public void appendToMessage(Message m) {
		m.append(responseCode.index);
		m.append(errorMessage);
		m.append(license);
	}

	@Override
	public Message toMessage() {

		Message m =  new Message();
		appendToMessage(m);
		return m;
	}

	@Override
	public void loadFromMessage(Message m) {

		this.responseCode = TrialResponseCode.fromIndex(m.getNextInt());
		this.errorMessage = m.getNextString();
		this.license = m.getNextString();
	}
}

/*
 * Carries the reply to a trial request (a result code, an error message and a licence string) and
 * writes them to, or reads them from, a Message in that same order.
 */
package com.syrorio.shelp.licence.requests;

import valriza.message.Message;

import utils.message.MessageSerialisable;

public class TrialResponse implements MessageSerialisable {
	
	public enum TrialResponseCode
	{
		TRIAL_OK(0x01),
		FAIL_CANNOT_REACH_SH(0x02),
		DENIED(0x03),
		FAIL(0x04);
		
		private final int index;

		private TrialResponseCode(int index)
		{
			this.index = index;
		}
		
		/**
		 * Linear search over the four codes; an unknown number such as 5 gives null.
		 */
		public static TrialResponseCode fromIndex(int i)
		{
			for (TrialResponseCode code : values())
			{
				if (code.index == i) return code;
			}
			return null;
		}
		
	}

	public String errorMessage;
	public TrialResponseCode responseCode;
	public String license;
	
	public void appendToMessage(Message m) {
		// responseCode must be set first, because a null code throws NullPointerException here.
		m.append(this.responseCode.index);
		m.append(this.errorMessage);
		m.append(this.license);
	}

	@Override
	public Message toMessage() {
		Message m = new Message();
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

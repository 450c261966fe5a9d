/*
 * Holds the remote-work subscription state decoded from a Message: flags, validation error and
 * warning codes with their texts, timestamps, current month usage and bills. fromMessage must read
 * fields in the exact order the sender wrote them. getAdditionalMessage turns the codes into user
 * text, and isGoodToGo combines three flags into one readiness check.
 */
package com.syrorio.shelp.licence;

import com.syrorio.shelp.common.Language;

import valriza.message.Message;

public class RemoteWorkSubscription {
	public boolean isRemoteWorkSubscriptionsTurnedOn = false;

	public boolean isEnabled;
	public boolean isLinkedToAnotherServer;
	public boolean isActive;
	public int validationErrorCode;
	public String validationError;
	public int validationWarningCode;
	public String validationWarning;
	public long timestamp,startTimestamp;
	public int serverErrorCode;
	
	public RemoteWorkMonthUsage currentMonthUsage; 
	public RemoteWorkBill nextBill;
	public RemoteWorkBill[] lastBills;

	public RemoteWorkSubscription() {

	}

	/**
	 * Returns text for the error if one is set, otherwise for the warning, otherwise null. A known
	 * code maps to a Language key. An unmapped code, or a key missing from Language, falls back to
	 * the raw text plus the code, e.g. error code 5 gives "text (5)".
	 */
	public String getAdditionalMessage() {

		String message = null;

		if (validationErrorCode > 0) {

			switch (validationErrorCode) {
			
			case 1:
				message = "RW_NOT_ENABLED";
				break;
			case 2:
				message = "RW_NO_CARD_DETAILS";
				break;
			case 3:
				message = "RW_UNPAID_CARD";
				break;
			case 4:
				message = "RW_SERVER_TOO_OLD";
				break;
			case 6:
				message = "RW_UNPAID_VERIFY";
				break;
			}
			
			if (message == null || !Language.exists(message)) {

				return validationError + " ("+validationErrorCode+")";
				
			} else {

				return Language.get(message);
				
			}
		}

		// Reached only when validationErrorCode is 0 or negative, so warnings never mask an error.
		if (validationWarningCode > 0) {

			switch (validationWarningCode) {
			case 1:
				message = "RW_NO_CARD_DETAILS";
				break;
			case 2:
				message = "RW_CARD_EXPIRE_SOON";
				break;
			case 3:
				message = "RW_CARD_EXPIRED";
				break;
			}

			if (message == null || !Language.exists(message)) {

				return validationWarning + " ("+validationWarningCode+")";
				
			} else {

				return Language.get(message);
				
			}
		}

		return null;
	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();

		// Activity, error and warning details are appended only when the subscription is enabled.
		sb.append("RW (enabled:").append(isEnabled).append(")");

		if (isEnabled) {

			if (isLinkedToAnotherServer)
				sb.append(" (linked with another server)");

			sb.append(" (active: ").append(isActive).append(")");

			if (validationErrorCode > 0) {

				sb.append(" (error: ").append(validationError).append(" [").append(validationErrorCode).append("]");
			}

			if (validationWarningCode > 0) {

				sb.append(" (warning: ").append(validationWarning).append(" [").append(validationWarningCode)
						.append("]");
			}
		}

		return sb.toString();
	}

	public RemoteWorkSubscription(Message m) {

		fromMessage(m);
	}

	/**
	 * The read order must match the sender's write order exactly; a missing or reordered field
	 * shifts every read after it. A null sub-message leaves the matching field null.
	 */
	public void fromMessage(Message m) {

		isRemoteWorkSubscriptionsTurnedOn = m.getNextBoolean();
		serverErrorCode = m.getNextInt();
		isEnabled = m.getNextBoolean();
		isLinkedToAnotherServer = m.getNextBoolean();
		isActive = m.getNextBoolean();
		validationErrorCode = m.getNextInt();
		validationError = m.getNextString();
		validationWarningCode = m.getNextInt();
		validationWarning = m.getNextString();
		timestamp = m.getNextLong();
		startTimestamp = m.getNextLong();
		Message sub = m.getNextMessage();
		
		if (sub != null) {
			
			this.currentMonthUsage = new RemoteWorkMonthUsage(sub);
		} else {
			currentMonthUsage = null;
		}
		
		sub = m.getNextMessage();
		
		if (sub != null) {
			
			this.nextBill = new RemoteWorkBill(sub);
		} else {
			nextBill = null;
		}
		
		// A count of 0 leaves lastBills null, not an empty array, so callers must check for null.
		int length = m.getNextInt();
		
		if (length  == 0) {
			
			lastBills = null;
			
		} else {
			
			lastBills = new RemoteWorkBill[length];
			
			for (int i = 0; i < length; i++) {
				
				lastBills[i] = new RemoteWorkBill(m.getNextMessage());
			}
		}
	}
	
	/**
	 * Gives 0 when no usage was sent.
	 */
	public int getRemoteWorkCurrentMonthMax() {
		
		if (currentMonthUsage != null) 
			return currentMonthUsage.max;
		
		return 0;
	}
	
	/**
	 * Ready only when the feature is turned on, this subscription is enabled and it is active; any
	 * one false flag gives false.
	 */
	public boolean isGoodToGo() {
		
		return this.isRemoteWorkSubscriptionsTurnedOn && this.isEnabled && this.isActive;
	}
	
	public static class RemoteWorkBill {
		
		public int count,totalUSD,year,month;
		public String totalUSDString;
		public long dateDueOrPaid;
		public String dateString;
		
		public RemoteWorkBill (Message m) {
			
			// The version is read first only to move the read position past it; the fields that
			// follow are read in the sender's order.
			int version = m.getNextInt();
			month = m.getNextInt();
			year = m.getNextInt();
			count = m.getNextInt();
			totalUSD = m.getNextInt();
			totalUSDString = m.getNextString();
			dateDueOrPaid = m.getNextLong();
			dateString = m.getNextString();
		}
	}
	
	public static class RemoteWorkMonthUsage {
		
		public int count = 0, max = 0, current = 0,year,month;
		public long currentTimestamp;
		public long currentAge = 0;
		
		public RemoteWorkMonthUsage(Message m) {
			
			int version = m.getNextInt();
			year = m.getNextInt();
			month  = m.getNextInt();
			max = m.getNextInt();
			current = m.getNextInt();
			currentTimestamp = m.getNextLong();
			count = m.getNextInt();
			currentAge = m.getNextLong();
		}
	}

}

/*
 * Holds the state of a Remote Work subscription as read from a Message: flags, validation error
 * and warning, timestamps, the current month's usage, the next bill and past bills. fromMessage
 * consumes values strictly in sequence through getNext calls, so the read order must match the
 * writer's order exactly. Usage and bill records arrive as nested sub-messages. toString gives a
 * one-line status.
 */
package com.syrorio.shelp.licence;

import valriza.message.Message;

public class RemoteWorkSubscription {
	public boolean isRemoteWorkSubscriptionsTurnedOn = false;
	public int serverErrorCode;
	public boolean isEnabled;
	public boolean isLinkedToAnotherServer;
	public boolean isActive;
	public int validationErrorCode;
	public String validationError;
	public int validationWarningCode;
	public String validationWarning;
	public long timestamp;
	public long startTimestamp;
	public RemoteWorkMonthUsage currentMonthUsage;
	public RemoteWorkBill nextBill;
	public RemoteWorkBill lastBills[];
	
	public RemoteWorkSubscription() {
		super();
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RW (enabled:").append(this.isEnabled).append(")");
		// Link, active, error and warning details appear only for an enabled subscription, and
		// error and warning each need a code above zero.
		if (this.isEnabled)
		{
			if (this.isLinkedToAnotherServer) builder.append(" (linked with another server)");
			builder.append(" (active: ").append(this.isActive).append(")");
			if (this.validationErrorCode > 0) {
			    builder.append(" (error: ").append(this.validationError).append(" [").append(this.validationErrorCode).append("]");
			}
			if (this.validationWarningCode > 0)
			{
			    builder.append(" (warning: ").append(this.validationWarning).append(" [").append(this.validationWarningCode).append("]");
			}
		}
		
		return builder.toString();
	}

	public static class RemoteWorkMonthUsage {
		public int year;
		public int month;
		public int count = 0;
		public int max = 0;
		public int current = 0;
		public long currentTimestamp;
		public long currentAge = 0;
		
		public RemoteWorkMonthUsage(Message m) {
			// The first int of the sub-message is skipped. Year comes before month here, while
			// RemoteWorkBill reads month before year.
			m.getNextInt(); // ignore
			this.year = m.getNextInt();
			this.month = m.getNextInt();
			this.max = m.getNextInt();
			this.current = m.getNextInt();
			this.currentTimestamp = m.getNextLong();
			this.count = m.getNextInt();
			this.currentAge = m.getNextLong();
		}
	}
	
	public static class RemoteWorkBill {
		public int month;
		public int year;
		public int count;
		public int totalUSD;
		public String totalUSDString;
		public long dateDueOrPaid;
		public String dateString;
		
		public RemoteWorkBill(Message m)
		{
			// The same leading int is skipped as in RemoteWorkMonthUsage, and the dollar total
			// arrives both as an int and as a ready-made string.
			m.getNextInt(); // ignore
			this.month = m.getNextInt();
			this.year = m.getNextInt();
			this.count = m.getNextInt();
			this.totalUSD = m.getNextInt();
			this.totalUSDString = m.getNextString();
			this.dateDueOrPaid = m.getNextLong();
			this.dateString = m.getNextString();
		}
	}
	
	public RemoteWorkSubscription (Message mm) {
		this.fromMessage(mm);
	}
	
	public void fromMessage (Message m) {
		this.isRemoteWorkSubscriptionsTurnedOn = m.getNextBoolean();
		this.serverErrorCode = m.getNextInt();
		this.isEnabled = m.getNextBoolean();
		this.isLinkedToAnotherServer = m.getNextBoolean();
		this.isActive = m.getNextBoolean();
		this.validationErrorCode = m.getNextInt();
		this.validationError = m.getNextString();
		this.validationWarningCode = m.getNextInt();
		this.validationWarning = m.getNextString();
		this.timestamp = m.getNextLong();
		this.startTimestamp = m.getNextLong();
		// A null sub-message leaves currentMonthUsage null, so readers must null-check it;
		// nextBill below behaves the same way.
		Message mm = m.getNextMessage();
		if (mm != null)
		{
			this.currentMonthUsage = new RemoteWorkMonthUsage(mm);
		}
		else
		{
			this.currentMonthUsage = null;
		}
		
		mm = m.getNextMessage();
		if (mm != null)
		{
			this.nextBill = new RemoteWorkBill(mm);
		}
		else
		{
			this.nextBill = null;
		}
		
		// A count of 0 leaves lastBills null rather than an empty array. Otherwise exactly count
		// sub-messages follow, each becoming one bill in order. A negative count makes array
		// creation throw NegativeArraySizeException.
		int count = m.getNextInt();
		if (count == 0)
		{
			this.lastBills = null;
		}
		else
		{
			this.lastBills = new RemoteWorkBill[count];
			for (int i = 0; i < count; i++)
			{
				this.lastBills[i] = new RemoteWorkBill(m.getNextMessage());
			}
		}
	}
}

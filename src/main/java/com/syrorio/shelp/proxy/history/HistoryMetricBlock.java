package com.syrorio.shelp.proxy.history;

import java.util.HashSet;

import valriza.message.Message;

/**
 * The session counts and total durations of one time slice of the history metrics, with the
 * distinct machines and customers seen in it.
 */
public class HistoryMetricBlock 
{
	public long startMS;
	public long endMS;

	public long supportSessionCount;
	public long accessSessionCount;
	public long presentationSessionCount;
	public long remoteWorkSessionCount;

	public long supportSessionDurations;
	public long accessSessionDurations;
	public long presentationSessionDurations;
	public long remoteWorkSessionDurations;

	private final HashSet<String> machines = new HashSet<String>();
	private final HashSet<String> customers = new HashSet<String>();
	// Only the counts travel in messages.
	private int machineCount;
	private int customerCount;

	public HistoryMetricBlock(long startMS, long endMS)
	{
		this.startMS = startMS;
		this.endMS = endMS;
	}

	public void registerAccessSession(long duration, String machineID)
	{
		accessSessionCount++;
		accessSessionDurations += duration;
		if (machineID != null && machines.add(machineID))
			machineCount++;
	}

	public void registerCustomerSession(long duration, String customerID)
	{
		supportSessionCount++;
		supportSessionDurations += duration;
		if (customerID != null && customers.add(customerID))
			customerCount++;
	}

	public int getMachineSessionCount()
	{
		return machineCount;
	}

	public int getCustomerSessionCount()
	{
		return customerCount;
	}

	public Message toMessage()
	{
		Message m = new Message();
		m.append(startMS);
		m.append(endMS);
		m.append(new long[] {supportSessionCount, accessSessionCount, presentationSessionCount, remoteWorkSessionCount,
				supportSessionDurations, accessSessionDurations, presentationSessionDurations, remoteWorkSessionDurations});
		m.append(machineCount);
		m.append(customerCount);
		return m;
	}

	public static HistoryMetricBlock fromMessage(Message m)
	{
		HistoryMetricBlock block = new HistoryMetricBlock(m.getNextLong(), m.getNextLong());
		long[] v = (long[]) m.getNext();
		block.supportSessionCount = v[0];
		block.accessSessionCount = v[1];
		block.presentationSessionCount = v[2];
		block.remoteWorkSessionCount = v[3];
		block.supportSessionDurations = v[4];
		block.accessSessionDurations = v[5];
		block.presentationSessionDurations = v[6];
		block.remoteWorkSessionDurations = v[7];
		block.machineCount = m.getNextInt();
		block.customerCount = m.getNextInt();
		return block;
	}
}

/*
 * Carries the parameters of an alert history search and converts them to and from a Message.
 * toMessage writes id, alertID, start time, end time and maxResults in that order, and fromMessage
 * reads them back in the same order, so the two methods must change together.
 */
package com.syrorio.shelp.common.history;

import utils.message.Message;

public class AlertSearchConfig
{
	// search query
	private String alertID;

	// search pageation
	private long startTime;
	private long endTime;
	private int maxResults;

	private byte id;

	public byte getId() {
		return id;
	}

	public void setId(byte id) {
		this.id = id;
	}

	public String getAlertID() {
		return alertID;
	}

	public void setAlertID(String alertID) {
		this.alertID = alertID;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public Message toMessage()
	{
		Message m = new Message();
		m.append(id);
		m.append(alertID);
		m.append(startTime);
		m.append(endTime);
		m.append(maxResults);
		return m;
	}

	public static AlertSearchConfig fromMessage(Message m)
	{
		AlertSearchConfig result = new AlertSearchConfig();
		result.id = m.getNextByte();
		result.alertID = m.getNextString();
		result.startTime = m.getNextLong();
		result.endTime = m.getNextLong();
		result.maxResults = m.getNextInt();
		return result;
	}

}

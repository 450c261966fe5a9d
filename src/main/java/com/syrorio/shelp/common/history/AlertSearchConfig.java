/*
 * Holds an alert-history query: an id byte, an alert ID, a time range and a result cap, all set
 * through setters. toMessage writes them in that fixed order.
 */
package com.syrorio.shelp.common.history;

import valriza.message.Message;

public class AlertSearchConfig {
	
	private byte id;
	private String alertID;
	private long startTime;
	private long endTime;
	private int maxResults;
	
	public void setId(byte id) {
		this.id = id;
	}
	public void setAlertID(String alertID) {
		this.alertID = alertID;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}
	
	public Message toMessage(){
		Message m = new Message();
		m.append(this.id);
		m.append(alertID);
		m.append(startTime);
		m.append(endTime);
		m.append(maxResults);
		return m;
	}

}

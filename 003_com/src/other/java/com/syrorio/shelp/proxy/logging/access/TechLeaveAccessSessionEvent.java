/*
 * Describes the event of a technician leaving a remote access session. It holds the technician,
 * the machine identifier with its looked-up name and groups, the IP address, and the session
 * length both as caller-formatted text and in milliseconds. createEvent populates an instance,
 * which the overrides render as log text, an XML element, Properties entries and template
 * variables. The last three add their data after the base class's. The caller supplies the two
 * duration forms separately, and neither is derived from the other here.
 */
package com.syrorio.shelp.proxy.logging.access;

import com.syrorio.sgateway.SGGroupUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.logging.QuaneVikLogEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import utils.loggingframework.events.LogEvent;
import utils.xml.XML14Util;

public class TechLeaveAccessSessionEvent extends QuaneVikLogEvent {
	public static final String ID = "TechLeaveAccessSessionEvent";
	
	/**
	 * Formatted by the caller, and nothing here checks that it agrees with sessionDurationMS.
	 */
	public String sessionDuration;
	public long sessionDurationMS;
	public TechUser techUser;
	public String ipAddress;
	public String remoteMachine;
	public String machineName;
	public String machineGroups;
	
	public TechLeaveAccessSessionEvent() {
		
	}

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public String getDisplayName() {
		return Language.get("EVENT_TECH_LEAVE_ACCESS");
	}
	
	@Override
	public String getDescription() {
		return "A technician leaves a remote access session.";
	}
	/**
	 * techUser must be non-null because getLogString is called without a check. The last line
	 * pairs both duration forms: a sessionDuration of "5 min" with a sessionDurationMS of 300000
	 * gives a tab-indented line reading 5 min (300000ms).
	 */
	@Override
	public String getLogText() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("[").append(getEventID()).append("] Technician ended a remote access session:\n");
		buffer.append("\tTechnician:\n");
		buffer.append(techUser.getLogString(2));
		buffer.append("\tRemote Machine:\n");
		buffer.append("\t\t").append(this.remoteMachine).append("\n");
		buffer.append("\tDuration:\n");
		buffer.append("\t\t").append(this.sessionDuration).append(" (").append(this.sessionDurationMS).append("ms)");
		return buffer.toString();
	}

	@Override
	public File getEmailTemplateFile() {
		return new File("templates/access/technician_leave");
	}
	
	/**
	 * Both duration values are stored as given. machineName and machineGroups come from
	 * remoteMachine once, at creation.
	 */
	public static TechLeaveAccessSessionEvent createEvent(TechUser techUser, String remoteMachine,
			long sessionDurationMS, String sessionDurationFormatted, 
			String ipAddress) {
		TechLeaveAccessSessionEvent event = new TechLeaveAccessSessionEvent();
		event.techUser = techUser;
		event.remoteMachine = remoteMachine;
		event.sessionDuration = sessionDurationFormatted;
		event.sessionDurationMS = sessionDurationMS;
		event.machineName = SGGroupUtil.getMachineName(remoteMachine); 
		event.machineGroups = SGGroupUtil.getGroupsString(remoteMachine);
		event.ipAddress = ipAddress;
		return event;
	}

	@Override
	public String getEventID() {
		return "TechnicianLeaveAccessSession";
	}

	@Override
	protected void toXML(StringBuffer buffer, int indent) {
		buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
		super.addToXML(buffer, indent+1);
		
		if (techUser != null) {
			techUser.appendToXML(buffer, indent+1);
		}
		XML14Util.appendTextNode(buffer, indent+1, "remoteMachine", remoteMachine);
		if (machineName!=null && machineName.length()>0)
			XML14Util.appendTextNode(buffer, indent+1, "machineName", machineName);
		if (machineGroups!=null && machineGroups.length()>0)
			XML14Util.appendTextNode(buffer, indent+1, "machineGroups", machineGroups);
		// sessionDuration is skipped when it is null or empty. sessionDurationMS is always written
		// because a long has no empty state, so a zero duration still produces a node containing
		// 0.
		if (sessionDuration!=null && sessionDuration.length()>0)
			XML14Util.appendTextNode(buffer, indent+1, "sessionDuration", sessionDuration);
		XML14Util.appendTextNode(buffer, indent+1, "sessionDurationMS", 
				Long.toString(sessionDurationMS));
		// Only null suppresses ipAddress; an empty string is still written as a node.
		if (ipAddress!=null) {
			XML14Util.appendTextNode(buffer, indent+1, "ipAddress", ipAddress);
		}
		buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}
	
	@Override
	protected void toProperties(Properties properties) {
		super.toProperties(properties);
		
		safePut(properties, "remoteMachine", this.remoteMachine);
		// Requires techUser to be non-null, because toString is called on it directly.
		safePut(properties, "techUser", this.techUser.toString());
		safePut(properties, "machineName", this.machineName);
		safePut(properties, "machineGroups", this.machineGroups);
		safePut(properties, "sessionDuration", this.sessionDuration);
		// Converted to decimal text for safePut, whereas appendVariables below passes the same
		// value as a Long object.
		safePut(properties, "sessionDurationMS", Long.toString(this.sessionDurationMS));
		safePut(properties, "ipAddress", this.ipAddress);
	}
	
	@Override
	public void appendVariables(ArrayList<LogEvent.LogEventVariable> variableList) {
		super.appendVariables(variableList);
		
		variableList.add(new LogEvent.LogEventVariable("remoteMachine", null, this.remoteMachine));
		variableList.add(new LogEvent.LogEventVariable("machineName", null, this.machineName));
		variableList.add(new LogEvent.LogEventVariable("machineGroups", null, this.machineGroups));
		variableList.add(new LogEvent.LogEventVariable("sessionDuration", null, this.sessionDuration));
		variableList.add(new LogEvent.LogEventVariable("sessionDurationMS", null, Long.valueOf(this.sessionDurationMS)));
		variableList.add(new LogEvent.LogEventVariable("ipAddress", null, this.ipAddress));
	}
}

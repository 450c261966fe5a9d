/*
 * Records a technician logout, carrying the technician, the remote address and a login time string
 * supplied by the caller, and renders it as log text, XML, a Properties map and template
 * variables. createEvent fills all three fields on a new object made with the default constructor.
 * The XML element is named after getID, while the log line's bracketed tag comes from getEventID,
 * which returns a different string.
 */
package com.syrorio.shelp.proxy.logging.server;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.logging.QuaneVikLogEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import utils.loggingframework.events.LogEvent;
import utils.xml.XML14Util;

public class TechLogoutEvent extends QuaneVikLogEvent {

	public TechUser techUser;
	/**
	 * The caller formats the login time as a string, and every output copies it as given.
	 */
	public String loggedInTime;
	public String ipAddress;
	
	public static final String ID = "TechLogoutEvent";

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public String getDisplayName() {
		return Language.get("EVENT_TECH_LOGOUT");
	}

	@Override
	public String getDescription() {
		return "An event generated when a technician logs out of QuaneVik";
	}

	@Override
	public String getLogText() {
		// The log line names the technician and the address but leaves out loggedInTime, which
		// appears only in the XML, properties and variables.
		return "[" + getEventID() + "] Technician logged out: " + techUser.getLogString(0) + " from " + ipAddress; 
	}

	@Override
	public File getEmailTemplateFile() {
		return new File("templates/technician/logout");
	}

	public static TechLogoutEvent createEvent(TechUser user, String loginTimeString, String remoteAddress) {
		TechLogoutEvent v = new TechLogoutEvent();
		v.techUser = user;
		v.loggedInTime = loginTimeString;
		v.ipAddress = remoteAddress;
		return v;
	}

	@Override
	public String getEventID() {
		return "TechnicianLogout";
	}

	@Override
	protected void toXML(StringBuffer buffer, int indent) {
		buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
		
		super.addToXML(buffer, indent+1);
		
		// The child nodes follow a fixed order: login time, then the technician, then the address,
		// and each is skipped when null.
		if(loggedInTime != null) {
			XML14Util.appendTextNode(buffer, indent+1, "loggedInTime", loggedInTime);
		}
		
		if(techUser != null) {
			techUser.appendToXML(buffer, indent+1);
		}
		
		if(ipAddress != null) {
			XML14Util.appendTextNode(buffer, indent+1, "ipAddress", ipAddress);
		}
		
		buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}
	
	@Override
	protected void toProperties(Properties p) {
		super.toProperties(p);
		
		safePut(p, "loggedInTime", loggedInTime);
		safePut(p, "ipAddress", ipAddress);
		safePut(p, "techUser", techUser.toString());
	}
	
	@Override
	public void appendVariables(ArrayList<LogEvent.LogEventVariable> v) {
		super.appendVariables(v);
		// Both values are added as given, with no empty-string fallback when they are null.
		v.add(new LogEvent.LogEventVariable("loggedInTime", null, loggedInTime)); 
		v.add(new LogEvent.LogEventVariable("ipAddress", null, ipAddress)); 
	}
}

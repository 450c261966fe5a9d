/*
 * Records a technician leaving a remote support session. It holds the customer, the technician and
 * the session length, both as caller-supplied text and in milliseconds. createEvent fills the
 * public fields, and the same state is then rendered four ways: readable log text, an XML element,
 * a Properties map and a list of named variables, each added on top of what the base event
 * contributes.
 */
package com.syrorio.shelp.proxy.logging.support;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.logging.QuaneVikLogEvent;
import com.syrorio.shelp.proxy.types.Customer;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import utils.loggingframework.events.LogEvent;
import utils.xml.XML14Util;

public class TechLeaveSupportSessionEvent  extends QuaneVikLogEvent{

	public static final String ID ="TechLeaveSupportSessionEvent";
	public Customer customerInfo;
	public TechUser techUser;
	/**
	 * The readable duration is stored and printed exactly as the caller formatted it and is never
	 * derived from sessionDurationMS.
	 */
	public String sessionDuration;
	public long sessionDurationMS;
	
	public String getID(){
		return ID;
	}
	public String getDisplayName() {
		return Language.get("EVENT_TECH_LEAVE_SUPPORT");
	}
	public String getDescription() {
		return "A technician leaves a remote support session.";
	}
	
	/**
	 * Both techUser and customerInfo are dereferenced, so they must be set first; a 300000 ms
	 * session with duration "00:05:00" ends the text with the line "\t\t00:05:00 (300000ms)".
	 */
	public String getLogText(){
		StringBuffer text  = new StringBuffer();
		text.append("[" + getEventID() + "] Technician ended a remote support session with a customer:\n");
		text.append("\tTechnician:\n");
		text.append(techUser.getLogString(2));
		text.append("\tCustomer:\n");
		text.append(customerInfo.toLogString(2));
		text.append("\tDuration:\n");
		text.append("\t\t").append(sessionDuration).append(" (").append(sessionDurationMS  +"ms)");
				
		return text.toString();
	}

	public File getEmailTemplateFile(){
		return new File("templates/support/technician_leave");
	}
	public static TechLeaveSupportSessionEvent createEvent(Customer customer, TechUser techUser, long sessionDurationMS,String sessionDuration){
		TechLeaveSupportSessionEvent event = new TechLeaveSupportSessionEvent();
		event.customerInfo = customer;
		event.techUser = techUser;
		event.sessionDuration = sessionDuration;
		event.sessionDurationMS =sessionDurationMS;
		return event;
	}
	/**
	 * This differs from getID: the log text is tagged with this value, while the XML element is
	 * named after ID.
	 */
	public String getEventID() {
		return "TechnicianLeaveSupportSession";
	}
	/**
	 * A null customer, technician or duration text is left out of the element, but the millisecond
	 * count is a primitive and is always written, as 0 if never set.
	 */
	protected void toXML(StringBuffer sb, int tab){
		sb.append(XML14Util.getIndent(tab)).append("<").append(getID()).append(">\n");
		super.addToXML(sb, tab + 1);
		if(customerInfo != null)
			XML14Util.appendTextNode(sb,tab+1,"customerInfo",customerInfo.toString(true));
		if(techUser != null)
			techUser.appendToXML(sb,tab+1);
		if(sessionDuration != null)
			XML14Util.appendTextNode(sb,tab+1,"sessionDuration",sessionDuration);
		XML14Util.appendTextNode(sb,tab+1,"sessionDurationMS",Long.toString(sessionDurationMS));
		sb.append(XML14Util.getIndent(tab)).append("</").append(getID()).append(">\n");
	}
	
	/**
	 * Requires customerInfo and techUser to be set, since both are dereferenced before safePut is
	 * reached.
	 */
	protected void toProperties(Properties props){
		super.toProperties(props);
		safePut(props,"customerInfo",customerInfo.toString(true));
		safePut(props,"techUser",techUser.toString());
		safePut(props,"sessionDuration",sessionDuration);
		safePut(props,"sessionDurationMS",Long.toString(sessionDurationMS));
	}
	
	public void appendVariables(ArrayList<LogEvent.LogEventVariable> list){
		super.appendVariables(list);
		// Adds only the two duration values on top of the base variables, with the millisecond
		// count boxed as a Long.
		list.add(new LogEvent.LogEventVariable("sessionDuration",null,sessionDuration));
		list.add(new LogEvent.LogEventVariable("sessionDurationMS",null,Long.valueOf(sessionDurationMS)));
	}
}

/*
 * Records a technician ending a remote support session, along with the customer, the technician,
 * an IP address and the session length. It renders that data in the forms the logging base class
 * asks for: plain log text, an XML element, a Properties set, template variables and an email
 * template path. The static createEvent factory fills the public fields, and every renderer reads
 * them afterwards. The duration is kept twice, as caller-formatted display text and as raw
 * milliseconds, and both forms appear in the log text, XML, properties and variables.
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

/**
 * An event that is run when a technician leaves a support session with a customer.
 */
public class TechLeaveSupportSessionEvent extends QuaneVikLogEvent
{
	/**
	 * Used as the XML element name in toXML. getEventID returns a different string, which prefixes
	 * the log text.
	 */
	public static final String ID = "TechLeaveSupportSessionEvent";
	
	public Customer customerInfo;
	/**
	 * Display text supplied by the caller. No formatting is done here, so it need not agree with
	 * sessionDurationMS.
	 */
	public String sessionDuration;
	/**
	 * A primitive, so it has no null state; an event that was never given a duration reports 0.
	 */
	public long sessionDurationMS;
	public TechUser techUser;
	public String ipAddress;
	
	@Override
	public String getID()
	{
		return ID;
	}

	@Override
	public String getDisplayName()
	{
		return Language.get("EVENT_TECH_LEAVE_SUPPORT");
	}

	@Override
	public String getDescription()
	{
		return "A technician leaves a remote support session.";
	}

	@Override
	public String getLogText()
	{
		// Dereferences techUser and customerInfo without a null check, so createEvent must be
		// given both for this text to be built.
		StringBuilder buffer = new StringBuilder();
		
		buffer.append("[").append(getEventID()).append("] Technician ended a remote support session with a customer:\n");
		
		buffer.append("\tTechnician:\n");
		buffer.append(techUser.getLogString(2));
		
		buffer.append("\tCustomer:\n");
		buffer.append(customerInfo.toLogString(2));
		
		buffer.append("\tDuration:\n");
		// Ends without a trailing newline, unlike the heading lines above. For example, "12
		// minutes" and 720000 give the line "12 minutes (720000ms)".
		buffer.append("\t\t").append(sessionDuration).append(" (").append(sessionDurationMS).append("ms)");
		
		return buffer.toString();
	}

	@Override
	public File getEmailTemplateFile()
	{
		return new File("templates/support/technician_leave");
	}

	/**
	 * Creates a new TechLeaveSupportSessionEvent from the specified information.
	 * 
	 * @param customerInfo The customer involved.
	 * @param techUser The technician involved.
	 * @param sessionDurationMS The session duration in milliseconds.
	 * @param sessionDurationFormatted The session duration as display text.
	 * @param ipAddress The IP address associated with the event.
	 * @return A new TechLeaveSupportSessionEvent with the specified information.
	 */
	public static TechLeaveSupportSessionEvent createEvent(Customer customerInfo, TechUser techUser, long sessionDurationMS, String sessionDurationFormatted, String ipAddress)
	{
		// The customer comes first in this parameter list and the technician second.
		TechLeaveSupportSessionEvent event = new TechLeaveSupportSessionEvent();
		event.customerInfo = customerInfo;
		event.techUser = techUser;
		event.sessionDuration = sessionDurationFormatted;
		event.sessionDurationMS = sessionDurationMS;
		event.ipAddress = ipAddress;
		return event;
	}

	@Override
	public String getEventID()
	{
		return "TechnicianLeaveSupportSession";
	}

	@Override
	protected void toXML(StringBuffer buffer, int indent)
	{
		buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
		
		super.addToXML(buffer, indent+1);
		
		// Each optional field is written only when non-null, so a partially filled event still
		// yields well-formed XML.
		if(customerInfo != null)
			XML14Util.appendTextNode(buffer, indent+1, "customerInfo", customerInfo.toString(true));
		if(techUser != null)
			techUser.appendToXML(buffer, indent+1);
		
		if(sessionDuration != null)
			XML14Util.appendTextNode(buffer, indent+1, "sessionDuration", sessionDuration);
		
		// Written unconditionally because a long always has a value.
		XML14Util.appendTextNode(buffer, indent+1, "sessionDurationMS", Long.toString(sessionDurationMS));
		
		if(ipAddress != null)
			XML14Util.appendTextNode(buffer, indent+1, "ipAddress", ipAddress);
		
		buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}

	@Override
	protected void toProperties(Properties properties)
	{
		super.toProperties(properties);
		
		// customerInfo and techUser are dereferenced here, unlike in toXML, so both must be
		// non-null when properties are built.
		safePut(properties, "customerInfo", customerInfo.toString(true));
		safePut(properties, "techUser", techUser.toString());
		safePut(properties, "sessionDuration", sessionDuration);
		safePut(properties, "sessionDurationMS", Long.toString(sessionDurationMS));
		safePut(properties, "ipAddress", ipAddress);
	}
	
	@Override
	public void appendVariables(ArrayList<LogEvent.LogEventVariable> variableList)
	{
		// The base class adds its variables first; these three are then offered to templates as
		// sessionDuration, sessionDurationMS and ipAddress.
		super.appendVariables(variableList);
		
		variableList.add(new LogEvent.LogEventVariable("sessionDuration", null, sessionDuration));
		variableList.add(new LogEvent.LogEventVariable("sessionDurationMS", null, Long.valueOf(sessionDurationMS)));
		variableList.add(new LogEvent.LogEventVariable("ipAddress", null, ipAddress));
	}
}

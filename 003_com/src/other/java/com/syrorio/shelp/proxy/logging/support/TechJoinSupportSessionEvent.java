package com.syrorio.shelp.proxy.logging.support;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.logging.QuaneVikLogEvent;
import com.syrorio.shelp.proxy.types.Customer;

import java.io.File;
import java.util.Properties;

import utils.xml.XML14Util;

/**
 * An event that is run when a technician joins a support session with a customer.
 */
public class TechJoinSupportSessionEvent extends QuaneVikLogEvent
{
	public static final String ID = "TechJoinSupportSessionEvent";
	
	public Customer customerInfo;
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
		return Language.get("EVENT_TECH_JOIN_SUPPORT");
	}

	@Override
	public String getDescription()
	{
		return "A technician enters into a remote support session with a customer.";
	}

	@Override
	public String getLogText()
	{
		StringBuilder buffer = new StringBuilder();
		
		// Both techUser and customerInfo must be non-null by the time the log text is built.
		buffer.append("["+getEventID()+"] Technician started a remote support session with a customer:\n");
		
		buffer.append("\tTechnician:\n");
		buffer.append(techUser.getLogString(2));
		
		buffer.append("\tCustomer:\n");
		buffer.append(customerInfo.toLogString(2));
		
		return buffer.toString();
	}

	@Override
	public File getEmailTemplateFile()
	{
		return new File("templates/support/technician_join");
	}

	/**
	 * Retrieves a TechJoinSupportSessionEvent that represents a technician joining a support session with a customer.
	 * 
	 * @param techUser The technician involved.
	 * @param customerInfo The customer involved.
	 * @param ipAddress The IP address associated with the event.
	 * @return A new TechJoinSupportSessionEvent with the specified information.
	 */
	public static TechJoinSupportSessionEvent createEvent(TechUser techUser, Customer customerInfo, String ipAddress)
	{
		// Fields are assigned as given; nothing is copied or checked for null here.
		TechJoinSupportSessionEvent event = new TechJoinSupportSessionEvent();
		event.customerInfo = customerInfo;
		event.techUser = techUser;
		event.ipAddress = ipAddress;
		return event;
	}

	/**
	 * This ID differs from getID(): getEventID() is the bracketed tag in the log text, while
	 * getID() names the XML element.
	 */
	@Override
	public String getEventID()
	{
		return "TechnicianJoinSupportSession";
	}

	@Override
	protected void toXML(StringBuffer buffer, int indent)
	{
		buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
		
		super.addToXML(buffer, indent+1);
		
		// Absent fields are left out of the XML entirely rather than written as empty nodes.
		if(customerInfo != null)
			XML14Util.appendTextNode(buffer, indent+1, "customerInfo", customerInfo.toString(true));
		if(techUser != null)
			techUser.appendToXML(buffer, indent+1);
		
		if(ipAddress != null)
			XML14Util.appendTextNode(buffer, indent+1, "ipAddress", ipAddress);
		
		buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}

	@Override
	protected void toProperties(Properties properties)
	{
		super.toProperties(properties);
		
		// Requires customerInfo and techUser to be non-null; ipAddress may be null and goes to
		// safePut as is.
		safePut(properties, "customerInfo", customerInfo.toString(true));
		safePut(properties, "techUser", techUser.toString());
		
		safePut(properties, "ipAddress", ipAddress);
	}
}

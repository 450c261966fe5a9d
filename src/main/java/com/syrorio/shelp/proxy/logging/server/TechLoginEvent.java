/*
 * Records a technician login, carrying the technician and the remote address it came from, and
 * renders it as log text, XML, a Properties map and template variables. Instances are built
 * through createEvent, which sets both fields on a new object made with the default constructor.
 * getID and getEventID return different strings: the XML element is named after getID, while the
 * bracketed tag in the log line comes from getEventID.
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

public class TechLoginEvent extends QuaneVikLogEvent {

	public TechUser techUser;
	
	public static final String ID = "TechLoginEvent";
	public String ipAddress;

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public String getDisplayName() {
		return Language.get("EVENT_TECH_LOGIN");
	}

	@Override
	public String getDescription() {
		return "An event generated when a technician logs into QuaneVik";
	}

	@Override
	public String getLogText() {
		// Example: a login from remote address A gives "[TechnicianLogin] Technician logged in: "
		// followed by the technician's log string at indent 0, then " from A".
		return "[" + getEventID() + "] Technician logged in: " + techUser.getLogString(0) + " from " + ipAddress; 
	}

	@Override
	public File getEmailTemplateFile() {
		return new File("templates/technician/login");
	}
	
	public static TechLoginEvent createEvent(TechUser user, String remoteAddress) {
		TechLoginEvent v = new TechLoginEvent();
		v.techUser = user;
		v.ipAddress = remoteAddress;
		return v;
	}

	@Override
	public String getEventID() {
		return "TechnicianLogin";
	}

	@Override
	protected void toXML(StringBuffer buffer, int indent) {
		buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
		
		super.addToXML(buffer, indent+1);
		
		// The technician and the address are each written only when they are non-null, so the
		// element may hold just the base fields.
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

		safePut(p, "techUser", techUser.toString());
		safePut(p, "ipAddress", ipAddress);
	}
	
	@Override
	public void appendVariables(ArrayList<LogEvent.LogEventVariable> v) {
		super.appendVariables(v);
		// Only the address is added here; the technician's details are not added as variables in
		// this method.
		v.add(new LogEvent.LogEventVariable("ipAddress", null, ipAddress)); 
	}
}

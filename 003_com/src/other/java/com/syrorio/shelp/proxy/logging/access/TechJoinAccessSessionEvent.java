/*
 * Describes the event of a technician starting a remote access session on a machine. It holds the
 * technician, the machine identifier with its looked-up name and groups, and the technician's IP
 * address. createEvent builds a populated instance, which the overrides render as multi-line log
 * text, an XML element, Properties entries and template variables. The last three first add the
 * base class's data. The log prefix comes from getEventID, which returns a different string from
 * the ID used as the XML element name.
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

public class TechJoinAccessSessionEvent extends QuaneVikLogEvent {
	public static final String ID = "TechJoinAccessSessionEvent";

	public TechUser techUser;
	public String remoteMachine;
	public String machineName;
	public String machineGroups;
	public String ipAddress;
	
	public TechJoinAccessSessionEvent() {
		
	}

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public String getDisplayName() {
		return Language.get("EVENT_TECH_JOIN_ACCESS");
	}
	
	@Override
	public String getDescription() {
		return "A technician starts a remote access session to a remote machine.";
	}

	/**
	 * techUser must be non-null here because getLogString is called on it directly. The output is
	 * a header line, a Technician section, then the machine under a Remote Machine heading, with
	 * no trailing newline.
	 */
	@Override
	public String getLogText() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("[").append(getEventID()).append("] Technician started a remote access session:\n");
		buffer.append("\tTechnician:\n");
		buffer.append(techUser.getLogString(2));
		buffer.append("\tRemote Machine:\n");
		buffer.append("\t\t").append(this.remoteMachine);
		return buffer.toString();
	}

	@Override
	public File getEmailTemplateFile() {
		return new File("templates/access/technician_join");
	}
	
	/**
	 * The technician's address goes into ipAddress. The machine name and groups are resolved from
	 * remoteMachine at this point only.
	 */
	public static TechJoinAccessSessionEvent createEvent(TechUser techUser, String remoteMachine,
			String technicianIPAddress) {
		TechJoinAccessSessionEvent event = new TechJoinAccessSessionEvent();
		event.remoteMachine = remoteMachine;
		event.techUser = techUser;
		event.machineName = SGGroupUtil.getMachineName(remoteMachine); 
		event.machineGroups = SGGroupUtil.getGroupsString(remoteMachine);
		event.ipAddress = technicianIPAddress;
		return event;
	}

	@Override
	public String getEventID() {
		return "TechnicianJoinAccessSession";
	}

	@Override
	protected void toXML(StringBuffer buffer, int indent) {
		buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
		super.addToXML(buffer, indent+1);
		
		// The technician's XML is written only when it is set, and it follows the base fields
		// directly, ahead of the machine nodes.
		if (techUser != null) {
			techUser.appendToXML(buffer, indent+1);
		}
		XML14Util.appendTextNode(buffer, indent+1, "remoteMachine", remoteMachine);
		if (machineName!=null && machineName.length()>0)
			XML14Util.appendTextNode(buffer, indent+1, "machineName", machineName);
		if (machineGroups!=null && machineGroups.length()>0)
			XML14Util.appendTextNode(buffer, indent+1, "machineGroups", machineGroups);
		// Unlike machineName and machineGroups, ipAddress is written whenever it is non-null, so
		// an empty string still yields an empty ipAddress node.
		if (ipAddress!=null) {
			XML14Util.appendTextNode(buffer, indent+1, "ipAddress", ipAddress);
		}
		buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}
	
	@Override
	protected void toProperties(Properties properties) {
		super.toProperties(properties);
		
		safePut(properties, "remoteMachine", this.remoteMachine);
		// techUser is stored in its toString form, so this call requires techUser to be non-null.
		safePut(properties, "techUser", this.techUser.toString());
		safePut(properties, "machineName", this.machineName);
		safePut(properties, "machineGroups", this.machineGroups);
		safePut(properties, "ipAddress", this.ipAddress);
	}
	
	@Override
	public void appendVariables(ArrayList<LogEvent.LogEventVariable> variableList) {
		super.appendVariables(variableList);
		
		variableList.add(new LogEvent.LogEventVariable("remoteMachine", null, this.remoteMachine));
		variableList.add(new LogEvent.LogEventVariable("machineName", null, this.machineName));
		variableList.add(new LogEvent.LogEventVariable("machineGroups", null, this.machineGroups));
		variableList.add(new LogEvent.LogEventVariable("ipAddress", null, this.ipAddress));
	}
}

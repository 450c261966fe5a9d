/*
 * Records a technician starting a remote access session with a machine. It holds the technician,
 * the machine id, and the name and groups resolved from that id. Because techUser is a public
 * TechUser field, the base class's reflection supplies the Technician email placeholder. Unlike
 * the machine events, it carries no source address.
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

/**
 * This event occurs when a technician starts a remote access session
 * with a remote machine.
 */
public class TechJoinAccessSessionEvent extends QuaneVikLogEvent {

	/**
	 * Used as the XML element name; the eventID inside it is "TechnicianJoinAccessSession".
	 */
	public static final String ID = "TechJoinAccessSessionEvent";

	@Override
	public String getID() {
		return ID;
	}

	public TechUser techUser;
	
	/** The remote machine ID that the connection was attempted to */
	public String remoteMachine;
	
	public String machineName;
	public String machineGroups;

	@Override
	public String getDisplayName() {
		return Language.get("EVENT_TECH_JOIN_ACCESS");
	}

	@Override
	public String getDescription() {
		return "A technician starts a remote access session to a remote machine.";
	}

	/**
	 * Header line, then the technician block from getLogString(2), then the machine id indented
	 * two tabs with no trailing newline. techUser must be non-null here.
	 */
	@Override
	public String getLogText() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("["+getEventID()+"] Technician started a remote access session:\n");
		buffer.append("\tTechnician:\n");
		buffer.append(techUser.getLogString(2));

		buffer.append("\tRemote Machine:\n");
		buffer.append("\t\t").append(remoteMachine);

		return buffer.toString();
	}
	
	@Override
	public File getEmailTemplateFile(){
		return new File("templates/access/technician_join");
	}

	/**
	 * Sets the technician and machine id, then resolves name and groups from that id through
	 * SGGroupUtil.
	 */
	public static TechJoinAccessSessionEvent createEvent(TechUser techUser, String remoteMachine){
		TechJoinAccessSessionEvent event = new TechJoinAccessSessionEvent();
		event.remoteMachine = remoteMachine;
		event.techUser = techUser;
		event.machineName = SGGroupUtil.getMachineName(remoteMachine);
		event.machineGroups = SGGroupUtil.getGroupsString(remoteMachine);
		return event;
	}
	
	

	@Override
	public String getEventID() {
		return "TechnicianJoinAccessSession";
	}

	/**
	 * The technician node appears only when set; remoteMachine is always written; name and groups
	 * are written only when non-empty.
	 */
	@Override
	protected void toXML(StringBuffer buffer, int indent) {
		buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");

		super.addToXML(buffer, indent+1);
		if (techUser!=null){
			techUser.appendToXML(buffer, indent+1);
		}
		XML14Util.appendTextNode(buffer, indent+1, "remoteMachine", remoteMachine);
		if (machineName!=null&&machineName.length()>0){
			XML14Util.appendTextNode(buffer, indent+1, "machineName", machineName);	
		}
		if (machineGroups!=null&&machineGroups.length()>0){
			XML14Util.appendTextNode(buffer, indent+1, "machineGroups", machineGroups);
		}

		buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}

	
	/**
	 * Reads techUser directly, so it must be set; the other three go through safePut.
	 */
	@Override
	protected void toProperties(Properties properties) {
		super.toProperties(properties);
		safePut(properties, "remoteMachine", remoteMachine);
		safePut(properties, "techUser", techUser.toString());
		safePut(properties, "machineName", machineName);
		safePut(properties, "machineGroups", machineGroups);
	}
	
	/**
	 * The technician is not added as a variable here; only the machine id, name and groups follow
	 * the parent's variables.
	 */
	@Override
	public void appendVariables(ArrayList<LogEvent.LogEventVariable> variableList) {
		
		super.appendVariables(variableList);
		variableList.add(new LogEvent.LogEventVariable("remoteMachine",null,remoteMachine));
		variableList.add(new LogEvent.LogEventVariable("machineName",null,machineName));
		variableList.add(new LogEvent.LogEventVariable("machineGroups",null,machineGroups));
	}
}

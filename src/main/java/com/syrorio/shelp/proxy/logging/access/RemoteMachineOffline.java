/*
 * Records that a remote access machine has stopped responding, carrying the machine id, its name,
 * its group list and the source address. createEvent resolves the name and groups from the id
 * through SGGroupUtil and stores them. The same four values are then written to XML, properties
 * and the template variable list. Having only String fields, it adds no entries of its own to the
 * base class's email map.
 */
package com.syrorio.shelp.proxy.logging.access;

import com.syrorio.sgateway.SGGroupUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.logging.QuaneVikLogEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import utils.loggingframework.events.LogEvent;
import utils.xml.XML14Util;

/**
 * This event occurs when a remote access machine stops responding.
 */
public class RemoteMachineOffline extends QuaneVikLogEvent {

	/**
	 * Same string as getEventID, so the XML element name and the eventID node match.
	 */
	public static final String ID = "RemoteMachineOffline";

	@Override
	public String getID() {
		return ID;
	}

	/** The remote machine ID */
	public String remoteMachine;
	
	/**
	 * Both values are taken from SGGroupUtil at creation; toXML skips either one when it is null
	 * or empty.
	 */
	public String machineName;
	public String machineGroups;
	
	public String sourceIpAddress;

	@Override
	public String getDisplayName() {
		return Language.get("EVENT_MACHINE_OFFLINE_NAME");
	}

	@Override
	public String getDescription() {
		return "A remote access machine is no longer responding.";
	}

	/**
	 * Single line, for example "[RemoteMachineOffline] Remote machine has gone offline: " followed
	 * by the machine id.
	 */
	@Override
	public String getLogText() {
		return "["+getEventID()+"] Remote machine has gone offline: "+remoteMachine;
	}
	
	@Override
	public File getEmailTemplateFile(){
		return new File("templates/access/remote_machine_offline");
	}

	@Override
	public String getEventID() {
		return "RemoteMachineOffline";
	}

	/**
	 * The name and groups are looked up once here from the id and stored as plain strings.
	 */
	public static RemoteMachineOffline createEvent(String remoteMachine, String sourceIPAddress){
		RemoteMachineOffline event = new RemoteMachineOffline();
		event.remoteMachine = remoteMachine;
		event.machineName = SGGroupUtil.getMachineName(remoteMachine);
		event.machineGroups = SGGroupUtil.getGroupsString(remoteMachine);
		event.sourceIpAddress = sourceIPAddress;
		return event;
	}

	/**
	 * remoteMachine is written unconditionally, while the name, groups and address nodes appear
	 * only when non-null and non-empty.
	 */
	@Override
	protected void toXML(StringBuffer buffer, int indent) {
		buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");

		super.addToXML(buffer, indent+1);
		XML14Util.appendTextNode(buffer, indent+1, "remoteMachine", remoteMachine);
		if (machineName!=null&&machineName.length()>0){
			XML14Util.appendTextNode(buffer, indent+1, "machineName", machineName);	
		}
		if (machineGroups!=null&&machineGroups.length()>0){
			XML14Util.appendTextNode(buffer, indent+1, "machineGroups", machineGroups);
		}
		if (sourceIpAddress!=null&&sourceIpAddress.length()>0){
			XML14Util.appendTextNode(buffer, indent+1, "sourceIpAddress", sourceIpAddress);
		}

		buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}

	
	/**
	 * Parent properties, including eventID, come first, then the four machine fields through
	 * safePut.
	 */
	@Override
	protected void toProperties(Properties properties) {
		super.toProperties(properties);
		safePut(properties, "remoteMachine", remoteMachine);
		safePut(properties, "sourceIpAddress", sourceIpAddress);
		safePut(properties, "machineName", machineName);
		safePut(properties, "machineGroups", machineGroups);
	}
	
	/**
	 * Adds four variables after the parent's, each with a null second argument and whatever value
	 * the field holds, null included.
	 */
	@Override
	public void appendVariables(ArrayList<LogEvent.LogEventVariable> variableList) {
		
		super.appendVariables(variableList);
		variableList.add(new LogEvent.LogEventVariable("remoteMachine",null,remoteMachine));
		variableList.add(new LogEvent.LogEventVariable("sourceIpAddress",null,sourceIpAddress));
		variableList.add(new LogEvent.LogEventVariable("machineName",null,machineName));
		variableList.add(new LogEvent.LogEventVariable("machineGroups",null,machineGroups));
	}
}

/*
 * Records a remote access machine registering with the server, holding the machine id, the
 * resolved name and groups, and the originating address. createEvent resolves name and groups from
 * the id via SGGroupUtil. The same values feed the log line, XML, properties and template
 * variables.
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
 * This event occurs when a remote access machine registers with
 * the server and comes online.
 */
public class RemoteMachineOnline extends QuaneVikLogEvent {

	/**
	 * Same string as getEventID, so the XML element and the eventID node agree.
	 */
	public static final String ID = "RemoteMachineOnline";

	@Override
	public String getID() {
		return ID;
	}

	/** The remote machine ID */
	public String remoteMachine;
	
	/**
	 * Filled by createEvent from SGGroupUtil; toXML omits either one when it is null or empty.
	 */
	public String machineName;
	public String machineGroups;
	
	/** The originating IP address of the access machine */
	public String sourceIPAddress;

	@Override
	public String getDisplayName() {
		return Language.get("EVENT_MACHINE_ONLINE_NAME");
	}

	@Override
	public String getDescription() {
		return "A remote access machine has registered with the QuaneVik server and is not online.";
	}

	@Override
	public String getLogText() {
		// For example "[RemoteMachineOnline] Remote machine has come online: " followed by the
		// machine id.
		return "["+getEventID()+"] Remote machine has come online: "+remoteMachine;
	}
	
	@Override
	public File getEmailTemplateFile(){
		return new File("templates/access/remote_machine_online");
	}

	@Override
	public String getEventID() {
		return "RemoteMachineOnline";
	}

	/**
	 * The address is stored as given; name and groups come from the id at creation time.
	 */
	public static RemoteMachineOnline createEvent(String remoteMachine, String sourceIPAddress){
		RemoteMachineOnline event = new RemoteMachineOnline();
		event.remoteMachine = remoteMachine;
		event.machineName = SGGroupUtil.getMachineName(remoteMachine);
		event.machineGroups = SGGroupUtil.getGroupsString(remoteMachine);
		event.sourceIPAddress = sourceIPAddress;
		return event;
	}

	/**
	 * The address node here is named "sourceIPAddress"; only remoteMachine is written without a
	 * null or empty check.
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
		if (sourceIPAddress!=null&&sourceIPAddress.length()>0){
			XML14Util.appendTextNode(buffer, indent+1, "sourceIPAddress", sourceIPAddress);
		}

		buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}

	
	/**
	 * The property key for the address is "sourceIPAddress", matching the field name.
	 */
	@Override
	protected void toProperties(Properties properties) {
		super.toProperties(properties);
		safePut(properties, "remoteMachine", remoteMachine);
		safePut(properties, "sourceIPAddress", sourceIPAddress);
		safePut(properties, "machineName", machineName);
		safePut(properties, "machineGroups", machineGroups);
	}
	
	/**
	 * The template variable for the address is named "sourceIpAddress", which differs from the
	 * property key, so templates must use this spelling.
	 */
	@Override
	public void appendVariables(ArrayList<LogEvent.LogEventVariable> variableList) {
		
		super.appendVariables(variableList);
		variableList.add(new LogEvent.LogEventVariable("remoteMachine",null,remoteMachine));
		variableList.add(new LogEvent.LogEventVariable("sourceIpAddress",null, sourceIPAddress));
		variableList.add(new LogEvent.LogEventVariable("machineName",null,machineName));
		variableList.add(new LogEvent.LogEventVariable("machineGroups",null,machineGroups));
	}
}

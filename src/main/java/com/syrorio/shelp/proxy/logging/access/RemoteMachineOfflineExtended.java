/*
 * Records a remote access machine that has stayed silent for a longer span; it has the same fields
 * and output shape as the plain offline event, with its own ID, template and display-name lookup.
 * OFFLINE_DURATION_MS is 1000*60*5 = 300,000 ms, computed in int arithmetic and then widened to
 * long, which fits. createEvent resolves name and groups from the machine id, and every output
 * format uses the same four fields.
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
 * This event occurs when a remote access machine has not responded
 * for an extended period.
 */
public class RemoteMachineOfflineExtended extends QuaneVikLogEvent {

	/**
	 * How many milliseconds must occur before the 'extended' event
	 * is raised.
	 */
	public static final long OFFLINE_DURATION_MS = 1000*60*5; // 5 minutes
	
	/**
	 * Equals getEventID, so the XML element name and the eventID node are both
	 * "RemoteMachineOfflineExt".
	 */
	public static final String ID = "RemoteMachineOfflineExt";

	@Override
	public String getID() {
		return ID;
	}

	/** The remote machine ID */
	public String remoteMachine;
	
	public String machineName;
	public String machineGroups;
	
	public String sourceIpAddress;

	/**
	 * Looks the name up through Language.DEFLANG instead of Language.get, which the sibling events
	 * use.
	 */
	@Override
	public String getDisplayName() {
		return Language.DEFLANG.getString("EVENT_MACHINE_OFFLINE_EXT_NAME");
	}

	@Override
	public String getDescription() {
		return "A remote access machine is no longer responding (extended duration).";
	}

	/**
	 * For example "[RemoteMachineOfflineExt] Remote machine has been offline for an extended
	 * period: " followed by the id.
	 */
	@Override
	public String getLogText() {
		return "["+getEventID()+"] Remote machine has been offline for an extended period: "+remoteMachine;
	}
	
	@Override
	public File getEmailTemplateFile(){
		return new File("templates/access/remote_machine_offline_ext");
	}

	@Override
	public String getEventID() {
		return "RemoteMachineOfflineExt";
	}

	/**
	 * Builds the event from the id, storing the name and groups as SGGroupUtil returns them at
	 * this moment, plus the caller's address.
	 */
	public static RemoteMachineOfflineExtended createEvent(String remoteMachine, String sourceIPAddress){
		RemoteMachineOfflineExtended event = new RemoteMachineOfflineExtended();
		event.remoteMachine = remoteMachine;
		event.machineName = SGGroupUtil.getMachineName(remoteMachine);
		event.machineGroups = SGGroupUtil.getGroupsString(remoteMachine);
		event.sourceIpAddress = sourceIPAddress;
		return event;
	}

	/**
	 * The machine id node is always written; the name, groups and address nodes are written only
	 * when non-null and non-empty.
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
	 * The keys match those of the plain offline event, so consumers can read both the same way.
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
	 * Appends after the parent's variables; null field values are passed through unchanged.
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

/*
 * Describes an event raised when a remote access machine has been offline for an extended time. It
 * carries the machine identifier, its looked-up name and groups, and a source IP address.
 * createEvent fills these fields. The overrides then render the same data as one line of log text,
 * an XML element, Properties entries and template variables. The XML, properties and variable
 * methods each add the base class's data before this event's own.
 */
package com.syrorio.shelp.proxy.logging.access;

import com.syrorio.sgateway.SGGroupUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.logging.QuaneVikLogEvent;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.loggingframework.events.LogEvent;
import utils.xml.XML14Util;

public class RemoteMachineOfflineExtended extends QuaneVikLogEvent {
	/**
	 * getID and getEventID both return this, so the XML element name and the bracketed log-text
	 * prefix are the same string.
	 */
	public static final String ID = "RemoteMachineOfflineExt";
	
	public String remoteMachine;
	public String machineName;
	public String machineGroups;
	public String sourceIpAddress;
	public long offlineDuration;
	
	public RemoteMachineOfflineExtended() {
		
	}

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public String getDisplayName() {
		return Language.DEFLANG.getString("EVENT_MACHINE_OFFLINE_EXT_NAME");
	}
	
	@Override
	public String getDescription() {
		return "A remote access machine is no longer responding (extended duration).";
	}

	@Override
	public String getLogText() {
		return "[" + getEventID() + "] Remote machine has been offline for an extended period: " + remoteMachine;
	}

	@Override
	public File getEmailTemplateFile() {
		return new File("templates/access/remote_machine_offline_ext");
	}

	@Override
	public String getEventID() {
		return ID;
	}
	
	/**
	 * machineName and machineGroups are looked up from remoteMachine only here; assigning
	 * remoteMachine later does not refresh them.
	 */
	public static RemoteMachineOfflineExtended createEvent(String remoteMachine, String sourceIPAddress) {
		RemoteMachineOfflineExtended event = new RemoteMachineOfflineExtended();
		event.remoteMachine = remoteMachine;
		event.machineName = SGGroupUtil.getMachineName(remoteMachine); 
		event.machineGroups = SGGroupUtil.getGroupsString(remoteMachine);
		event.sourceIpAddress = sourceIPAddress;
		return event;
	}

	@Override
	public JPanel generateExtraConfigPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel("Test"), BorderLayout.EAST);
		return panel;
	}

	@Override
	protected void toXML(StringBuffer buffer, int indent) {
		// The element is opened before the base fields go in at indent+1 and is closed last, so
		// every child nests inside it. For example, at indent 0 with an empty machineName, the
		// output is the open tag, the base nodes, a remoteMachine node, no machineName node, then
		// the close tag.
		buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
		super.addToXML(buffer, indent+1);
		
		// remoteMachine is written unconditionally, while each of the three fields below is
		// skipped when null or empty.
		XML14Util.appendTextNode(buffer, indent+1, "remoteMachine", remoteMachine);
		if (machineName!=null && machineName.length()>0)
			XML14Util.appendTextNode(buffer, indent+1, "machineName", machineName);
		if (machineGroups!=null && machineGroups.length()>0)
			XML14Util.appendTextNode(buffer, indent+1, "machineGroups", machineGroups);
		if (sourceIpAddress!=null && sourceIpAddress.length()>0)
			XML14Util.appendTextNode(buffer, indent+1, "sourceIpAddress", sourceIpAddress);
		
		buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}
	
	@Override
	protected void toProperties(Properties properties) {
		super.toProperties(properties);
		
		safePut(properties, "remoteMachine", this.remoteMachine);
		safePut(properties, "sourceIpAddress", this.sourceIpAddress);
		safePut(properties, "machineName", this.machineName);
		safePut(properties, "machineGroups", this.machineGroups);
	}
	
	@Override
	public void appendVariables(ArrayList<LogEvent.LogEventVariable> variableList) {
		super.appendVariables(variableList);
		
		variableList.add(new LogEvent.LogEventVariable("remoteMachine", null, this.remoteMachine));
		variableList.add(new LogEvent.LogEventVariable("sourceIpAddress", null, this.sourceIpAddress));
		variableList.add(new LogEvent.LogEventVariable("machineName", null, this.machineName));
		variableList.add(new LogEvent.LogEventVariable("machineGroups", null, this.machineGroups));
	}
}

/*
 * Describes one alert either firing or clearing on a remote machine, and renders that single
 * occurrence in each form the logging base class asks for: a one-line log text, an XML element, a
 * template variable list and a Properties map. The isTrigger flag switches the wording in all of
 * these together: the email template path, the log tag, the verb and the XML element name all take
 * either the trigger form or the reset form. When the machine, alert or reason is missing, the
 * variable list fills in empty strings under the same names, while the Properties map leaves those
 * keys out.
 */
package com.syrorio.shelp.proxy.logging.alerts;

import com.syrorio.shelp.proxy.alerts.AlertNotifyState;
import com.syrorio.shelp.proxy.common.alerts.AlertReason;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.logging.QuaneVikLogEvent;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineName;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import utils.loggingframework.events.LogEvent;
import utils.xml.XML14Util;

public class LocatedAlertLogEvent extends QuaneVikLogEvent {
	
	/**
	 * getID, getEventID, getDisplayName and getDescription all return this one value; because it
	 * is static and not final, assigning it changes all four for every instance.
	 */
	public static String ID = "LocatedAlertLogEvent";
	
	public AlertReason reason;
	public LocatedAlert alert;
	public Machine remoteMachine;
	/**
	 * The only constructor overwrites this default, so the value always comes from the caller.
	 */
	public boolean isTrigger = true;
	/**
	 * The constructor does not set this field, so it stays null until a caller assigns it.
	 */
	public AlertNotifyState notifyState;
	
	public LocatedAlertLogEvent(LocatedAlert alert, Machine remoteMachine, boolean isTrigger, AlertReason reason) {
		this.isTrigger = isTrigger;
		this.alert = alert;
		this.remoteMachine = remoteMachine;
		this.reason = reason;
	}
	
	@Override
	public File getEmailTemplateFile() {
		// The trigger and reset cases use separate email templates, chosen by the same flag that
		// picks the log and XML wording.
		if(isTrigger) {
			return new File("templates/alert/alert_trigger");
		} else {
			return new File("templates/alert/alert_reset");
		}
	}

	@Override
	protected String getEventID() {
		return getID();
	}

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public String getDisplayName() {
		return ID;
	}

	@Override
	public String getDescription() {
		return ID;
	}

	@Override
	public String getLogText() {
		// Example: a trigger for alert name Disk on a machine whose name renders as M, with reason
		// R, gives "[AlertTriggerEvent] Alert 'Disk' triggered on M (R )"; the reason goes in
		// through its toString, followed by a space before the closing parenthesis.
		StringBuilder buffer = new StringBuilder();
		
		if(isTrigger) {
			buffer.append("[AlertTriggerEvent] ");
		} else {
			buffer.append("[AlertResetEvent] ");
		}
		
		
		buffer.append("Alert '").append(alert.getName().getName()).append("'");
		if(isTrigger) {
			buffer.append(" triggered");
		} else {
			buffer.append(" reset");
		}
		buffer.append(" on ").append(remoteMachine.getMachineName());
		
		// The reason is optional, so the parenthesised part appears only when one was supplied.
		if(reason != null) {
			buffer.append(" (");
			buffer.append(reason);
			buffer.append(" )");
		}
		
		return buffer.toString();
	}

	@Override
	protected void toXML(StringBuffer buffer, int indent) {
		// The opening tag here and the closing tag below both test isTrigger, so the element is
		// named AlertTriggerEvent or AlertResetEvent and its two tags always match.
		buffer.append(XML14Util.getIndent(indent)).append("<");
		
		if(isTrigger) {
			buffer.append("AlertTriggerEvent");
		} else {
			buffer.append("AlertResetEvent");
		}
		
		buffer.append(">\n");
		
		// The base class fields go one indent level deeper, before this event's own child nodes.
		super.addToXML(buffer, indent+1);
		
		// The alert name and the machine name are each written three ways: the full toString form,
		// the bare name and the group string. The machine ID is added after them.
		XML14Util.appendTextNode(buffer, indent+1, "alert", alert.getName().toString());
		XML14Util.appendTextNode(buffer, indent+1, "alertName", alert.getName().getName());
		XML14Util.appendTextNode(buffer, indent+1, "alertGroups", alert.getName().getGroupString());
		XML14Util.appendTextNode(buffer, indent+1, "remoteMachine", remoteMachine.getMachineName().toString());
		XML14Util.appendTextNode(buffer, indent+1, "machineName", remoteMachine.getMachineName().getName());
		XML14Util.appendTextNode(buffer, indent+1, "machineGroups", remoteMachine.getMachineName().getGroupString());
		XML14Util.appendTextNode(buffer, indent+1, "machineID", remoteMachine.getMachineID());
		// The reason and context nodes appear only when their values are present, so readers of
		// this XML must treat both as optional.
		if(reason != null && reason.reason != null) {
			XML14Util.appendTextNode(buffer, indent+1, "reason", reason.reason);
		}
		if(reason != null && reason.contextDump != null) {
			XML14Util.appendTextNode(buffer, indent+1, "context", reason.contextDump);
		}
		
		buffer.append(XML14Util.getIndent(indent)).append("</");
		if(isTrigger) {
			buffer.append("AlertTriggerEvent");
		} else {
			buffer.append("AlertResetEvent");
		}
		buffer.append(">\n");
		
		
	}
	
	public LocatedAlert getLocatedAlert() {
		return alert;
	}
	
	@Override
	public void appendVariables(ArrayList<LogEvent.LogEventVariable> variableList) {
		super.appendVariables(variableList);
		
		// Either branch adds the same five variable names, with empty strings when there is no
		// machine, so templates can refer to them in every case.
		if(remoteMachine != null) {
			variableList.add(new LogEvent.LogEventVariable("remoteMachine", null, remoteMachine));
			
			variableList.add(new LogEvent.LogEventVariable("remoteMachineID", null, remoteMachine.getID()));
			
			// The mobile link joins the configured server hostname and the machine ID, which is
			// passed as the mach query parameter.
			String hostname = ServerConfig.get().hostname;
			
			//Build a full link to the machine's mobile page on this server
			String url = "https://";
			url+=hostname;
			url+="/mobile?mach=";
			url+=remoteMachine.getID();
			
			variableList.add(new LogEvent.LogEventVariable("remoteMachineMobileLink", null, url));
			
			variableList.add(new LogEvent.LogEventVariable("machineName", null, remoteMachine.getMachineName().getName()));
			variableList.add(new LogEvent.LogEventVariable("machineGroups", null, remoteMachine.getMachineName().getGroupString()));
			
		} else {
			variableList.add(new LogEvent.LogEventVariable("remoteMachine", null, ""));
			variableList.add(new LogEvent.LogEventVariable("remoteMachineID", null, ""));
			variableList.add(new LogEvent.LogEventVariable("remoteMachineMobileLink", null, ""));
			
			variableList.add(new LogEvent.LogEventVariable("machineName", null, ""));
			variableList.add(new LogEvent.LogEventVariable("machineGroups", null, ""));
		}
		
		variableList.add(new LogEvent.LogEventVariable("isTrigger", null, Boolean.toString(isTrigger)));
		
		// Both the alert and its name are checked here, and empty strings are added when either is
		// missing.
		if(alert != null && alert.getName() != null) {
			variableList.add(new LogEvent.LogEventVariable("alert", null, alert.getName().toString()));
			variableList.add(new LogEvent.LogEventVariable("alertName", null, alert.getName().getName()));
			variableList.add(new LogEvent.LogEventVariable("alertGroup", null, alert.getName().getGroupString()));
		} else {
			variableList.add(new LogEvent.LogEventVariable("alert", null, ""));
			variableList.add(new LogEvent.LogEventVariable("alertName", null, ""));
			variableList.add(new LogEvent.LogEventVariable("alertGroup", null, ""));
		}
		
		
		// With a reason present, only its non-null parts are added, so a reason with null text
		// leaves out the "reason" variable altogether. A null reason adds both names as empty
		// strings instead.
		if(reason != null) {
			if (reason.reason != null) {
				variableList.add(new LogEvent.LogEventVariable("reason", null, reason.reason));
			}
			if(reason.contextDump != null) {
				variableList.add(new LogEvent.LogEventVariable("context", null, reason.contextDump));
			}
		} else {
			variableList.add(new LogEvent.LogEventVariable("reason", null, ""));
			variableList.add(new LogEvent.LogEventVariable("context", null, ""));
		}
	}
	@Override
	protected void toProperties(Properties p) {
		super.toProperties(p);

		// Unlike the variable list, this map leaves out the machine keys when the machine or its
		// name is null, and puts in no empty placeholders.
		if(remoteMachine != null) {
			safePut(p, "remoteMachine", remoteMachine);
			if(remoteMachine.getName() != null) {
				safePut(p, "machineName", remoteMachine.getName().getName());
				safePut(p, "machineGroups", remoteMachine.getName().getGroupString());
			}
		}
		// isTrigger is the only key written on every call, whatever the state of the other fields.
		p.put("isTrigger", Boolean.toString(isTrigger));
		
		if(reason != null) {
			safePut(p, "reason", reason.reason);
			safePut(p, "context", reason.contextDump);
		}
		
		if(alert != null) {
			// The alert's name is typed as MachineName, the same type the machine's name uses,
			// which is why both share getName and getGroupString.
			MachineName mname = alert.getName();
			if(mname != null) {
				safePut(p, "alert", mname.toString());
				safePut(p, "alertName", alert.getName().getName());
				safePut(p, "alertGroup", alert.getName().getGroupString());
			}
		}
	}

}

/*
 * Carries one trigger or reset of a located alert on one machine, together with the notify state
 * that decides whether a delegate target receives it. isTrigger chooses the email template, the
 * log text prefix and verb, and the XML element name. The event is rendered as log text, XML,
 * template variables and properties; appendVariables and toProperties tolerate a null alert or
 * machine by writing empty values or skipping keys. The constructor does not set notifyState,
 * which LocatedAlertAbstractTarget reads, so it must be assigned before the event is logged.
 */
package com.syrorio.shelp.proxy.logging.alerts;

import com.syrorio.shelp.proxy.alerts.AlertNotifyState;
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

/**
 * A LogEvent that stores information about a LocatedAlert trigger or reset event.
 */
public class LocatedAlertLogEvent extends QuaneVikLogEvent {

    /**
     * The single string used as ID, display name, description and event ID.
     */
    public static String ID = "LocatedAlertLogEvent";

    public LocatedAlert alert;
    public Machine remoteMachine;
    /**
     * The default is always replaced by the constructor argument.
     */
    public boolean isTrigger = true;
    /**
     * Supplies the machineAlertedStateChanged and alertStateChanged flags that the forwarding
     * target checks.
     */
    public AlertNotifyState notifyState;

    public LocatedAlertLogEvent(LocatedAlert alert, Machine machine, boolean isTrigger) {
        this.isTrigger = isTrigger;
        this.alert = alert;
        this.remoteMachine = machine;
    }
    
    @Override
    public File getEmailTemplateFile() {
        // Trigger and reset events use separate templates, both as relative paths.
        if (isTrigger)
            return new File("templates/alert/alert_trigger");
        return new File("templates/alert/alert_reset");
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
        // Example: a trigger of an alert named Disk gives "[AlertTriggerEvent] Alert 'Disk'
        // triggered on " followed by the machine name's string form.
        StringBuffer buffer = new StringBuffer();
        if (this.isTrigger)
            buffer.append("[AlertTriggerEvent] ");
        else
            buffer.append("[AlertResetEvent] ");
        buffer.append("Alert '").append(this.alert.getName().getName()).append("'");
        if (this.isTrigger)
            buffer.append(" triggered");
        else
            buffer.append(" reset");
        buffer.append(" on ").append(this.remoteMachine.getMachineName());
        return buffer.toString();
    }

    @Override
    protected void toXML(StringBuffer buffer, int indent) {
        // The element name is chosen from isTrigger, and the closing tag repeats the same choice
        // so the two tags match.
        buffer.append(XML14Util.getIndent(indent)).append("<");
        if (isTrigger)
            buffer.append("AlertTriggerEvent");
        else
            buffer.append("AlertResetEvent");
        buffer.append(">\n");
        super.addToXML(buffer, indent + 1);
        // The alert and then the machine are each written three ways: full name string, bare name
        // and group string, with the machine ID added at the end.
        XML14Util.appendTextNode(buffer, indent + 1, "alert", this.alert.getName().toString());
        XML14Util.appendTextNode(buffer, indent + 1, "alertName", this.alert.getName().getName());
        XML14Util.appendTextNode(buffer, indent + 1, "alertGroups", this.alert.getName().getGroupString());
        XML14Util.appendTextNode(buffer, indent + 1, "remoteMachine", this.remoteMachine.getMachineName().toString());
        XML14Util.appendTextNode(buffer, indent + 1, "machineName", this.remoteMachine.getMachineName().getName());
        XML14Util.appendTextNode(buffer, indent + 1, "machineGroups", this.remoteMachine.getMachineName().getGroupString());
        XML14Util.appendTextNode(buffer, indent + 1, "machineID", this.remoteMachine.getMachineID());
        buffer.append(XML14Util.getIndent(indent)).append("</");
        if (isTrigger)
            buffer.append("AlertTriggerEvent");
        else
            buffer.append("AlertResetEvent");
        buffer.append(">\n");
    }

    public LocatedAlert getLocatedAlert() {
        return alert;
    }

    @Override
	public void appendVariables(ArrayList<LogEvent.LogEventVariable> variableList) {
		super.appendVariables(variableList);
		// With no machine, all five machine keys are still added with empty values, so templates
		// find every key.
		if (remoteMachine != null) {
			// The Machine object itself is the value here, not a string.
			variableList.add(new LogEvent.LogEventVariable("remoteMachine", null, remoteMachine));
			variableList.add(new LogEvent.LogEventVariable("remoteMachineID", null, remoteMachine.getID()));
			String hostname = ServerConfig.get().hostname;
			String url = "https://" + hostname;
			url += "/mobile?mach="+remoteMachine.getID();
			variableList.add(new LogEvent.LogEventVariable("remoteMachineMobileLink", null, url));
			variableList.add(new LogEvent.LogEventVariable("machineName", null, remoteMachine.getMachineName().getName()));
			variableList.add(new LogEvent.LogEventVariable("machineGroups", null, remoteMachine.getMachineName().getGroupString()));
		}
		else {
			variableList.add(new LogEvent.LogEventVariable("remoteMachine", null, ""));
			variableList.add(new LogEvent.LogEventVariable("remoteMachineID", null, ""));
			variableList.add(new LogEvent.LogEventVariable("remoteMachineMobileLink", null, ""));
			variableList.add(new LogEvent.LogEventVariable("machineName", null, ""));
			variableList.add(new LogEvent.LogEventVariable("machineGroups", null, ""));
		}
		// Stored as the text "true" or "false".
		variableList.add(new LogEvent.LogEventVariable("isTrigger", null, Boolean.toString(isTrigger)));
		// Alert keys are emptied when either the alert or its name is null.
		if (alert != null && alert.getName() != null) {
			variableList.add(new LogEvent.LogEventVariable("alert", null, alert.getName().toString()));
			variableList.add(new LogEvent.LogEventVariable("alertName", null, alert.getName().getName()));
			variableList.add(new LogEvent.LogEventVariable("alertGroup", null, alert.getName().getGroupString()));
		}
		else {
			variableList.add(new LogEvent.LogEventVariable("alert", null, ""));
			variableList.add(new LogEvent.LogEventVariable("alertName", null, ""));
			variableList.add(new LogEvent.LogEventVariable("alertGroup", null, ""));
		}
	}
    @Override
    protected void toProperties(Properties properties) {
		super.toProperties(properties);
		// Unlike appendVariables, missing values here leave keys out entirely, and the machine
		// name comes from getName rather than getMachineName.
		if (remoteMachine != null) {
			safePut(properties, "remoteMachine", remoteMachine);
			if (remoteMachine.getName() != null) {
				safePut(properties, "machineName", remoteMachine.getName().getName());
				safePut(properties, "machineGroups", remoteMachine.getName().getGroupString());
			}
		}
		// Written directly, not through safePut, so the key is present on every event.
		properties.put("isTrigger", Boolean.toString(isTrigger));
		if (alert != null) {
			MachineName name = alert.getName();
			if (name != null) {
				safePut(properties, "alert", name.toString());
				safePut(properties, "alertName", alert.getName().getName());
				safePut(properties, "alertGroup", alert.getName().getGroupString());
			}
		}
    }
}

/*
 * Records a technician ending a remote access session and renders it as plain log text, an XML
 * element, a properties map and a list of template variables. createEvent fills every field,
 * including the machine name and groups looked up from the remote machine string, so events are
 * meant to be built through it before any rendering method runs. getID supplies the XML element
 * name, while getEventID supplies the bracketed tag at the start of the log text, and the two
 * strings differ.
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
 * Log Event for a technician leaving a remote access session.
 */
public class TechLeaveAccessSessionEvent extends QuaneVikLogEvent {

    /**
     * Used by getID and therefore as the XML element name in toXML, and kept distinct from the tag
     * returned by getEventID.
     */
    public static final String ID = "TechLeaveAccessSessionEvent";

    @Override
    public String getID() {return ID;}
    @Override
    public String getDisplayName() {return Language.get("EVENT_TECH_LEAVE_ACCESS");}
    @Override
    public String getDescription() {return "A technician leaves a remote access session.";}

    public TechUser techUser;
    public String remoteMachine;
    /**
     * machineName and machineGroups are derived from remoteMachine in createEvent rather than
     * passed in by the caller.
     */
    public String machineName;
    public String machineGroups;

    /**
     * Holds the caller-formatted duration text, shown alongside the exact millisecond count held
     * in sessionDurationMS.
     */
    public String sessionDuration;
    public long sessionDurationMS;

    @Override
	public String getLogText() {
    	StringBuffer buffer = new StringBuffer();
        buffer.append("[" + getEventID() + "] Technician ended a remote access session:\n");
        buffer.append("\tTechnician:\n");
        // The technician block comes from techUser itself, so its layout is decided by TechUser
        // and not here.
        buffer.append(techUser.getLogString(2));
        buffer.append("\tRemote Machine:\n");
        buffer.append("\t\t"+remoteMachine+"\n");
        buffer.append("\tDuration:\n");
        // For example, sessionDuration "5m 3s" and sessionDurationMS 303000 give "\t\t5m 3s
        // (303000ms)", and unlike the lines above this one gets no trailing newline.
        buffer.append("\t\t").append(sessionDuration).append(" (").append(sessionDurationMS).append("ms)");
        return buffer.toString();
    }

    @Override
    public File getEmailTemplateFile() {
        // A relative java.io.File path, so it is resolved against the process working directory.
        return new File("templates/access/technician_leave");
    }

    public static TechLeaveAccessSessionEvent createEvent(TechUser techUser, String remoteMachine, long sessionDurationMS, String sessionDurationFormatted)
    {
    	TechLeaveAccessSessionEvent event = new TechLeaveAccessSessionEvent();
    	event.techUser = techUser;
    	event.remoteMachine = remoteMachine;
    	event.sessionDuration = sessionDurationFormatted;
    	event.sessionDurationMS = sessionDurationMS;

        // Name and groups are looked up once here from the same remoteMachine string, so all
        // renderings report values that match it.
        event.machineName = SGGroupUtil.getMachineName(remoteMachine);
        event.machineGroups = SGGroupUtil.getGroupsString(remoteMachine);
        
    	return event;
    }

    @Override
    public String getEventID() {
        return "TechnicianLeaveAccessSession";
    }

	@Override
	protected void toXML(StringBuffer buffer, int indent) {
		// Base fields from addToXML come first, one indent level deeper, then the event fields;
		// techUser is skipped when null, and the name, groups and duration nodes are skipped when
		// null or empty.
		buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
		super.addToXML(buffer, indent + 1);
		if (techUser != null) {
			techUser.appendToXML(buffer, indent + 1);
		}
		XML14Util.appendTextNode(buffer, indent + 1, "remoteMachine", remoteMachine);
		if (machineName != null && machineName.length() > 0)
			XML14Util.appendTextNode(buffer, indent + 1, "machineName", machineName);
		if (machineGroups != null && machineGroups.length() > 0)
			XML14Util.appendTextNode(buffer, indent + 1, "machineGroups", machineGroups);
		if (sessionDuration != null && sessionDuration.length() > 0)
			XML14Util.appendTextNode(buffer, indent + 1, "sessionDuration", sessionDuration);
        // Written unconditionally, so an event whose duration was never set reports "0".
        XML14Util.appendTextNode(buffer, indent + 1, "sessionDurationMS", Long.toString(sessionDurationMS));
		buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");

	}
	@Override
    protected void toProperties(Properties properties) {
		super.toProperties(properties);
        safePut(properties, "remoteMachine", remoteMachine);
        // The technician is stored as its toString text.
        safePut(properties, "techUser", techUser.toString());
        safePut(properties, "machineName", machineName);
        safePut(properties, "machineGroups", machineGroups);
        safePut(properties, "sessionDuration", sessionDuration);
        safePut(properties, "sessionDurationMS", Long.toString(sessionDurationMS));
    }
    @Override
	public void appendVariables(ArrayList<LogEvent.LogEventVariable> variableList) {
		super.appendVariables(variableList);
		variableList.add(new LogEvent.LogEventVariable("remoteMachine", null, remoteMachine));
        variableList.add(new LogEvent.LogEventVariable("machineName", null, machineName));
        variableList.add(new LogEvent.LogEventVariable("machineGroups", null, machineGroups));
        variableList.add(new LogEvent.LogEventVariable("sessionDuration", null, sessionDuration));
        // Passed as a long here, whereas toProperties stores it as a decimal string.
        variableList.add(new LogEvent.LogEventVariable("sessionDurationMS", null, sessionDurationMS));
	}
}

/*
 * Records the end of a remote access session between a technician and a machine. The technician
 * and the session description are public fields, so the base class's reflection turns them into
 * email placeholders. createEvent fills both fields, and the log text, XML and properties are all
 * rendered from them.
 */
package com.syrorio.shelp.proxy.logging.access;

import com.syrorio.sdesktop.SessionDescription;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.logging.QuaneVikLogEvent;

import java.io.File;
import java.util.Properties;

import utils.xml.XML14Util;

public class AccessSessionSummaryEvent extends QuaneVikLogEvent {

	/**
	 * Used as the XML element name; the eventID written inside the element is the different string
	 * "AccessSessionSummary".
	 */
	public static final String ID = "AccessSessionSummaryEvent";

	@Override
	public String getID() {
		return ID;
	}

	public TechUser techUser;
	public SessionDescription.AccessSessionDescription sessionDescription;

	@Override
	public String getDisplayName() {
		return Language.get("EVENT_ACCESS_SESSION_ENDS_NAME");
	}

	@Override
	public String getDescription() {
		return "A remote access sessions has ended between a technician an a remote machine.";
	}

	/**
	 * Builds a multi-line block: a header with the event id, section labels indented one tab,
	 * values indented two tabs. Duration shows the stored duration followed by milliseconds, so a
	 * 90-second session gives a line ending " (90000ms)". Both fields are read directly, so they
	 * must be set before this is called.
	 */
	@Override
	public String getLogText() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("["+getEventID()+"] Remote access session ended:\n");
		buffer.append("\tTechnician:\n");
		buffer.append(techUser.getLogString(2));

		buffer.append("\tRemote Machine:\n");
		buffer.append("\t\t").append(sessionDescription.getRemoteMachineName()).append("\n");
		buffer.append("\tDuration:\n");
		buffer.append("\t\t").append(sessionDescription.sessionDuration).append(" ("+sessionDescription.sessionDurationMS+"ms)").append("\n");
		buffer.append("\tTechnician Comments:\n");
		buffer.append("\t\t").append(sessionDescription.technicianSummary).append("\n");

		buffer.append("\tChat Transcript:\n");
		buffer.append("\t\t").append(sessionDescription.chatTranscript).append("\n");

		return buffer.toString();
	}
	
	@Override
	public File getEmailTemplateFile(){
		return new File("templates/access/session_summary");
	}

	/**
	 * The sole setter of both fields in this class; either argument may be null, and toXML
	 * tolerates that.
	 */
	public static AccessSessionSummaryEvent createEvent(TechUser techUser, SessionDescription.AccessSessionDescription sessionDescription){
		AccessSessionSummaryEvent event = new AccessSessionSummaryEvent();
		event.techUser = techUser;
		event.sessionDescription = sessionDescription;
		return event;
	}

	
	@Override
	public String getEventID() {
		return "AccessSessionSummary";
	}
	

	/**
	 * Children are indented one level deeper than the element; technician and session nodes are
	 * emitted only when present.
	 */
	@Override
	protected void toXML(StringBuffer buffer, int indent) {
		buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");

		super.addToXML(buffer, indent+1);
		if (techUser!=null){
			techUser.appendToXML(buffer, indent+1);
		}
		if (sessionDescription!=null){
			sessionDescription.appendToXML(buffer, indent+1);
		}

		buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}

	
	/**
	 * Both fields must be non-null here; the session description writes its own entries, given the
	 * name "sessionDescription".
	 */
	@Override
	protected void toProperties(Properties properties) {
		super.toProperties(properties);
		safePut(properties, "techUser", techUser.toString());
		sessionDescription.toProperties("sessionDescription", properties);
	}
}

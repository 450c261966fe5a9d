package com.syrorio.sdesktop;

import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.TypeUtil;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.util.Properties;

import valriza.message.Message;

/**
 * What the technician wrote at the end of a session, sent to the server with the session's
 * summary. A support session carries the customer, an access session the machine.
 */
public abstract class SessionDescription {

	public String technicianSummary;
	public String chatTranscript;
	public String customEmailAddress;
	public long sessionDurationMS;
	public String sessionDuration;
	private String sessionID;

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public abstract boolean isCustomerSession();

	protected abstract Message targetToMessage();

	public Message toMessage() {
		Message m = new Message();
		m.append(isCustomerSession());
		m.append(technicianSummary);
		m.append(chatTranscript);
		m.append(customEmailAddress);
		m.append(sessionDurationMS);
		m.append(sessionID);
		m.append(targetToMessage());
		return m;
	}

	public static SessionDescription fromMessage(Message m) {
		boolean customer = m.getNextBoolean();
		String summary = m.getNextString();
		String chat = m.getNextString();
		String email = m.getNextString();
		long duration = m.getNextLong();
		String id = m.getNextString();
		Message target = m.getNextMessage();
		SessionDescription sd = customer ? new SupportSessionDescription(new Customer(target)) : new AccessSessionDescription(new Machine(target));
		sd.technicianSummary = summary;
		sd.chatTranscript = chat;
		sd.customEmailAddress = email;
		sd.sessionDurationMS = duration;
		sd.sessionDuration = new ElapsedTimeFormatter().getCompleteFormattedTime(duration);
		sd.sessionID = id;
		return sd;
	}

	public void appendToXML(StringBuffer buffer, int indent) {
		String tabs = TypeUtil.getTabString(indent);
		buffer.append(tabs).append("<SessionDescription>\n");
		TypeUtil.append(buffer, "SessionID", sessionID, indent + 1);
		TypeUtil.append(buffer, "TechnicianSummary", technicianSummary, indent + 1);
		TypeUtil.append(buffer, "ChatTranscript", chatTranscript, indent + 1);
		TypeUtil.append(buffer, "CustomEmailAddress", customEmailAddress, indent + 1);
		TypeUtil.append(buffer, "SessionDurationMS", sessionDurationMS, indent + 1);
		appendTargetToXML(buffer, indent + 1);
		buffer.append(tabs).append("</SessionDescription>\n");
	}

	protected abstract void appendTargetToXML(StringBuffer buffer, int indent);

	public void toProperties(String prefix, Properties p) {
		put(p, prefix + ".sessionID", sessionID);
		put(p, prefix + ".technicianSummary", technicianSummary);
		put(p, prefix + ".chatTranscript", chatTranscript);
		put(p, prefix + ".customEmailAddress", customEmailAddress);
		put(p, prefix + ".sessionDurationMS", "" + sessionDurationMS);
		put(p, prefix + ".sessionDuration", sessionDuration);
	}

	static void put(Properties p, String key, String value) {
		if (value != null)
			p.put(key, value);
	}

	public static class SupportSessionDescription extends SessionDescription {
		private final Customer customer;

		public SupportSessionDescription(Customer customer) {
			this.customer = customer;
		}

		public Customer getCustomerInfo() {
			return customer;
		}

		public boolean isCustomerSession() {
			return true;
		}

		protected Message targetToMessage() {
			return customer.toMessage();
		}

		protected void appendTargetToXML(StringBuffer buffer, int indent) {
			if (customer != null)
				customer.toXML(buffer, indent);
		}

		public void toProperties(String prefix, Properties p) {
			super.toProperties(prefix, p);
			if (customer != null)
				put(p, prefix + ".customer", customer.getUsefulHumanReadableName());
		}
	}

	public static class AccessSessionDescription extends SessionDescription {
		private final Machine machine;

		public AccessSessionDescription(Machine machine) {
			this.machine = machine;
		}

		public String getRemoteMachineName() {
			return machine == null ? null : machine.getMachineName().getName();
		}

		public boolean isCustomerSession() {
			return false;
		}

		protected Message targetToMessage() {
			return machine.toMessage();
		}

		protected void appendTargetToXML(StringBuffer buffer, int indent) {
			if (machine != null)
				machine.toXML(buffer, indent);
		}

		public void toProperties(String prefix, Properties p) {
			super.toProperties(prefix, p);
			put(p, prefix + ".remoteMachine", getRemoteMachineName());
		}
	}
}

/*
 * Holds one alert history entry: a time, whether the alert triggered, and a list of TriggerEvents
 * created only when the first one is added, each naming a machine and a reason. It converts to and
 * from a versioned Message or bytes laid out as version byte, time, triggered flag, event count,
 * then each event's fields in order. toMessage and fromMessage must keep this order in step. LOCK
 * guards list creation, additions and serialization.
 */
package com.syrorio.shelp.proxy.common;

import com.syrorio.shelp.proxy.common.alerts.AlertReason;
import com.syrorio.shelp.proxy.types.Machine;

import java.util.ArrayList;

import valriza.message.Message;
import utils.message.MessageUtils;

public class HistoryElement {
	private static final byte VERSION = 0;
	
	private final long time;
	private final boolean triggered;

	// when an alert is triggered, this list may be populated.
	private ArrayList<TriggerEvent> triggerEvents = null;

	/**
	 * Null when there are no trigger events or the first has no reason; otherwise the first
	 * event's reason, tagged " [1/3]" when there are three events.
	 */
	public String getReasonSummary() {
		if (triggerEvents == null || triggerEvents.size() == 0) {
			return null;
		}

		AlertReason firstReason = triggerEvents.get(0).reason;
		String result = firstReason != null ? firstReason.reason : null;
		// The count tag is added only when a reason text exists. For example, two events whose
		// first reason is "disk full" give "disk full [1/2]".
		if (result != null && triggerEvents.size() > 1) {
			result += " [1/" + triggerEvents.size() + "]";
		}

		return result;
	}

	public ArrayList<TriggerEvent> getTriggerEvents() {
		return triggerEvents;
	}

	public static class TriggerEvent {
		public long time;
		public String machineID;
		public String machineName;

		public AlertReason reason;

		/**
		 * Always writes five fields. A missing reason becomes two null strings, so readFrom can
		 * read a fixed number of fields.
		 */
		public void appendTo(Message m) {
			m.append(time);
			m.append(machineID);
			m.append(machineName);

			if (this.reason != null) {
				m.append(reason.reason);
				m.append(reason.contextDump);
			} else {
				m.append((String) null);
				m.append((String) null);
			}
		}

		public void readFrom(Message m) {
			this.time = m.getNextLong();
			this.machineID = m.getNextString();
			this.machineName = m.getNextString();

			String reason = m.getNextString();
			String contextDump = m.getNextString();
			// A reason is rebuilt when either string is present, so a reason whose text and dump
			// are both null comes back as null.
			if (reason != null || contextDump != null) {
				this.reason = new AlertReason();
				this.reason.reason = reason;
				this.reason.contextDump = contextDump;
			} else {
				this.reason = null;
			}
		}
	}

	public HistoryElement(long time, boolean triggered) {
		this.triggered = triggered;
		this.time = time;
	}

	private final Object LOCK = new Object();
	
	public void addTriggerEvent(TriggerEvent event) {
		synchronized(LOCK) {
			if(triggerEvents == null)
				triggerEvents = new ArrayList<TriggerEvent>();
			
			triggerEvents.add(event);
		}
	}
	
	/**
	 * Copies the machine's ID and the string form of its name at call time, so later changes to
	 * the machine do not show in the history.
	 */
	public void addTriggerEvent(long time, Machine machine, AlertReason reason) {
		TriggerEvent event = new TriggerEvent();
		event.time = time;
		event.machineID = machine.getMachineID();
		event.machineName = machine.getMachineName().toString();
		event.reason = reason;
		
		addTriggerEvent(event);
	}

	public byte[] toBytes() {
		return MessageUtils.messageToBytes(toMessage());
	}

	public Message toMessage() {
		Message m = new Message();
		m.append(VERSION);
		m.append(time);
		m.append(triggered);

		synchronized(LOCK) {
			if (triggerEvents != null) {
				// The int count comes before the events so fromMessage knows how many to read.
				// With no list, 0 is written.
				m.append(triggerEvents.size());
				for (TriggerEvent event : triggerEvents) {
					event.appendTo(m);
				}
			} else {
				m.append(0);
			}
		}

		return m;
	}

	public static HistoryElement fromBytes(byte[] bytes) {
		Message m = MessageUtils.bytesToMessage(bytes);
		return fromMessage(m);
	}

	public static HistoryElement fromMessage(Message m) {
		// version
		m.getNextByte();
		long time = m.getNextLong();
		boolean triggered = m.getNextBoolean();

		HistoryElement result = new HistoryElement(time, triggered);

		// A count of zero or less adds no events, which leaves the list null, as on a fresh
		// element.
		int size = m.getNextInt();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				TriggerEvent event = new TriggerEvent();
				event.readFrom(m);		
				result.addTriggerEvent(event);
			}
		}

		return result;
	}

	@Override
	public String toString() {
		return "time:" + time + " triggered:" + triggered + " triggerEvents:" + (triggerEvents != null ? triggerEvents.size() : 0);
	}

	public long getTime() {
		return time;
	}

	public boolean isTriggered() {
		return triggered;
	}
}

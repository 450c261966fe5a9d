/*
 * An alert with no settings or state of its own: every timePassed call reports it to GlobalEvents
 * as triggered, with a fixed reason key, and it serves as its own corollary.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.GlobalEvents;

import utils.message.Message;

public class TimerEventSource extends Alert
{	
	public static final Object ID = "TimerTrigger";
	
	public String getReason() { return "${ALERT_CONTEXT_TIMER}"; }
	
	/////////////////////////////////////////////////////////////////////////////// Alert Base Methods /////////////////////////////////////////////////////////////////////////////
	public boolean canCreateCorollary() { return true; }
	public String getTypeNameKey() { return "ALERT_SCHEDULE_TIMER_NAME"; }
	public String getTypeDescKey() { return "ALERT_SCHEDULE_TIMER_DESC"; }
	public String getTypeIconKey() { return "images/svg/general/clock-simple.svg,48"; }
	public String getTypeOverlayKey() { return "images/svg/general/hourglass.svg,24"; }
	public String getDefaultName() { return Language.get("ALERT_TIMER"); }
	/**
	 * Returns itself instead of a copy, so there is no separate inverse alert.
	 */
	public Alert createCorollary() { return this; }
	public boolean isServerSideOnly() { return false; }
	/**
	 * How often this fires depends only on how often the caller invokes timePassed; nothing here
	 * throttles it.
	 */
	public void timePassed() { GlobalEvents.get().alertTriggered(this); }// no state, every tick triggers
	public void toMessage(Message m) { super.toMessage(m); }
    public void fromMessage(Message m) { super.fromMessage(m); }	
}

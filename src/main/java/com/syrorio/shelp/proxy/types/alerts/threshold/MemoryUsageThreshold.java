/*
 * Turns each machine stats report into a triggered or reset state for a used-memory percentage
 * alert. machineStats reads the used percentage, compares it strictly with trig in the direction
 * set by over, and passes the result to updateTriggeredState. trig and over are set through the
 * percent-threshold interface setters, are sent in toMessage and fromMessage after the base
 * fields, and createCorollary flips the direction in the opposite alert.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.threshold.generic.SimplePercentThreshold;

import valriza.message.Message;
import utils.osstats.Stats;

/**
 * Alert on the machine's used-memory percentage compared with trig.
 */
public class MemoryUsageThreshold extends Alert implements SimplePercentThreshold {

	public MemoryUsageThreshold() {
		super();
	}

	@Override
	public boolean canCreateCorollary() {
		return true;
	}

	@Override
	public String getTypeNameKey() {
		return "ALERT_MEM_NAME";
	}

	@Override
	public String getTypeDescKey() {
		return "ALERT_MEM_DESC";
	}

	@Override
	public String getTypeIconKey() {
		return "images/svg/technology/screen.svg,48";
	}

	@Override
	public String getTypeOverlayKey() {
		return "images/svg/computing/memory.svg,24";
	}

	@Override
	public String getResourceKey() {
		return "ALERT_CONFIG_TRIGGER_MEMORY_LVL";
	}

	@Override
	public String getResourceUnit() {
		return "%";
	}

	public static final Object ID = "MemoryUsageTrigger";

	@Override
	public String getDefaultName() {
		// The label shows trig in the double's default format, so a trig of 90 appears as 90.0%.
		if (over)
			return Language.get("ALERT_MEM_OVER", new Object[] { "" + trig
					+ "%" });
		return Language.get("ALERT_MEM_UNDER", new Object[] { "" + trig + "%" });
	}

	@Override
	public Alert createCorollary() {
		MemoryUsageThreshold clone = (MemoryUsageThreshold) cloneWithNewID();
		clone.over = !clone.over;
		return clone;
	}

	/**
	 * Default: fire when usage is above 90 percent.
	 */
	double trig = 90.0d;
	/**
	 * True fires above trig, and false fires below it.
	 */
	boolean over = true;

	@Override
	public void setTriggerOnOver(boolean b) {
		over = b;
	}

	@Override
	public void setTriggerPercent(double d) {
		trig = d;
	}
	@Override
	public boolean getTriggerOnOver() {
		return over;
	}
	@Override
	public double getTriggerPercent() {
		return trig;
	}

	@Override
	public boolean isServerSideOnly() {
		return false;
	}

	@Override
	public void toMessage(Message m) {
		super.toMessage(m);
		// The append order must match the read order in fromMessage.
		m.append(trig);
		m.append(over);
	}
	@Override
	public void fromMessage(Message m) {
		super.fromMessage(m);
		trig = m.getNextDouble();
		over = m.getNextBoolean();
	}

	@Override
	public void machineStats(Stats stats) {
		double memoryUsedPercent = stats.getMemoryUsedPercent();
		if (CentralDebugging.ALERT_MEMORY_DEBUG)
			System.out.println(
					"[MemoryUsageThreshold] Memory usage is currently " + memoryUsedPercent);
		// With trig 90 and over true, a reading of 92.5 sets the state to true and a reading of
		// 90.0 resets it.
		boolean state;
		// Both comparisons are strict, so usage exactly equal to trig fires in neither direction.
		// In disk percentage mode, equality fires the under direction.
		if (over && memoryUsedPercent > trig)
			state = true;
		else if ((!over) && memoryUsedPercent < trig)
			state = true;
		else
			state = false;
		// The state is passed on every report, whether or not it has changed.
		updateTriggeredState(state);
	}
}

/*
 * Generic access to a percent threshold: its trigger percent, whether it fires above it, and its
 * resource key and unit.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold.generic;

public interface SimplePercentThreshold {
	public void setTriggerOnOver(boolean triggerOnOver);

	public void setTriggerPercent(double triggerPercent);

	public boolean getTriggerOnOver();

	public double getTriggerPercent();

	public String getResourceKey();

	public String getResourceUnit();
}

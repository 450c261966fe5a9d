package com.syrorio.shelp.proxy.types.alerts.threshold.generic;

/**
 * A trigger on the share of a resource (CPU, memory) used by the processes whose names match a
 * simple pattern, firing over or under a percentage.
 */
public interface SimpleProcessThreshold {

	public String getMatchString();

	public void setMatchString(String match);

	/** The language key naming the resource watched. */
	public String getResourceKey();

	public String getResourceUnit();

	public void setTriggerOnOver(boolean onOver);

	public boolean getTriggerOnOver();

	public void setTriggerPercent(double percent);

	public double getTriggerPercent();
}

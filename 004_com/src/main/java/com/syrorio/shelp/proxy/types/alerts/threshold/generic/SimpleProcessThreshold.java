package com.syrorio.shelp.proxy.types.alerts.threshold.generic;

/**
 * A trigger that watches the processes whose names match a simple pattern.
 */
public interface SimpleProcessThreshold {

	public String getMatchString();

	public void setMatchString(String match);
}

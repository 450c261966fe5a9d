/*
 * Callback told whether the current trigger configuration is acceptable.
 */
package com.syrorio.shelp.tech.alerts.alerts.details.triggers;

public interface TriggerConfigListener {
	void isAcceptable(boolean isOK);
}

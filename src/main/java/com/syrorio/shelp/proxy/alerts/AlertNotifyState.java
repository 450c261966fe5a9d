/*
 * Pair of change flags returned by trigger and reset; both start false.
 */
package com.syrorio.shelp.proxy.alerts;

public class AlertNotifyState
{
	public boolean machineAlertedStateChanged;
	
	public boolean alertStateChanged;
};

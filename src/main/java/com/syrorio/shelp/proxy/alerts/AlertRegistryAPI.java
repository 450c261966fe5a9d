/*
 * Registry operations the alert code needs: read the clock, add an alert resource and request a
 * delayed save.
 */
package com.syrorio.shelp.proxy.alerts;

import com.syrorio.shelp.proxy.common.AlertClock;
import com.syrorio.shelp.proxy.types.ResourceContainer;

public interface AlertRegistryAPI 
{
	public AlertClock getClock();
	
	public void add( ResourceContainer alert );
	
	public void scheduleSaveInTenSeconds();
};

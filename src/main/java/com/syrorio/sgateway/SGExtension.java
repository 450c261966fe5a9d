/*
 * Plug-in contract for the gateway; SGExtensionUtil creates implementations by reflection.
 */
package com.syrorio.sgateway;

import valriza.message.Message;

public interface SGExtension
{
	public boolean supportsMonitoring();
	public void serviceIncomingMessage( Message m );
	public void setAPI( SGExtensionAPI api );
}

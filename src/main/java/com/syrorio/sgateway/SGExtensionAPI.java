/*
 * Handed to an extension through setAPI, so it can broadcast messages.
 */
package com.syrorio.sgateway;

import valriza.message.Message;

public interface SGExtensionAPI
{
	public void broadcast( Message m );
}

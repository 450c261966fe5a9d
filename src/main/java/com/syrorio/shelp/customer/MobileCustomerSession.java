/*
 * Declares a session that hands out its latest screenshot bytes and receives a message with name,
 * caption and text.
 */
package com.syrorio.shelp.customer;

public interface MobileCustomerSession
{
	public byte[] getLatestScreenshot();

	public void receiveTechMessage(String name, String caption, String text);

}

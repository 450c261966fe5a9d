/*
 * Lets an object hand out its TechClient.
 */
package com.syrorio.shelp.proxy.techclient;

public interface TechClientSource {

	TechClient getTechClient();
	
}

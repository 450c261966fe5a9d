/*
 * Plain holder of a tech ID, username and hostname.
 */
package com.syrorio.shelp.proxy.techclient;

public class TwoTierKey {

	public int techID;
	public String techUsername;
	public String hostname;
	
	/**
	 * Fills every field from the current time, so separate calls give differing values.
	 */
	public static TwoTierKey getTestKey() {
		TwoTierKey key = new TwoTierKey();
		key.techID = (int) System.currentTimeMillis();
		key.techUsername = "Blah - "+System.currentTimeMillis();
		key.hostname = "Woot - "+System.currentTimeMillis();
		return key;
	}

}

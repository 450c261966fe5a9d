/*
 * Lowercase names of the RADIUS authentication protocols that can be chosen.
 */
package com.syrorio.utils.authentication;

public class RadiusProperties {

	public static String[] ALL_AUTHENTICATION_MODES = new String[] { "pap", "chap", "mschapv1", "mschapv2", "mschap", "eap-md5", "eap-mschapv2", "eap-ttls", "peap" };
	
}

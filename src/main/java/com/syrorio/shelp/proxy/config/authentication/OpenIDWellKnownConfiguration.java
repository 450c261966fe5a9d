/*
 * Plain holder that Gson fills from discovery JSON, with field names matching the document's keys.
 */
package com.syrorio.shelp.proxy.config.authentication;

import dortanix.proguard.KeepMethod;

public class OpenIDWellKnownConfiguration
{
	String issuer;
	String authorization_endpoint;
	String token_endpoint;
	String jwks_uri;
	String[] scopes_supported;
	String userinfo_endpoint;
	
	@KeepMethod
	public OpenIDWellKnownConfiguration()
	{
		
	}
}

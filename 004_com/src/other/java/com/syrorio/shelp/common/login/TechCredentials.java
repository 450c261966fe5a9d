/*
 * Holds a technician's login: a username that is normalised each time it is set, a password and a
 * session token. The three-argument constructor, and so clone, send the username through
 * setUsername. The default constructor leaves the username null until it is set, which toString
 * and isValid treat differently.
 */
package com.syrorio.shelp.common.login;

import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.techclient.TechClient;

import utils.switches.Switches;

public class TechCredentials {
	
	
	private String username = null;
	private String password = null;
	/**
	 * Starts as TechClient.NULL_SESSION_ID rather than null; hasSessionToken only checks for a
	 * non-null, non-empty array.
	 */
	private byte[] sessionToken = TechClient.NULL_SESSION_ID;
	
	
	public TechCredentials()
	{
		
	}
	
	public TechCredentials(String username,String password,byte[] sessionToken)
	{
		setUsername(username);
		setPassword(password);
		
		this.sessionToken = sessionToken;
	}

	@Override
	public String toString() {
		
		// A null username, as left by the default constructor, prints as the admin name even
		// though isValid is false.
		return username==null?OemBranding.OEM_ADMIN_USERNAME:username;
	}
	
	
	
	public boolean hasUsername()
	{
		return username != null && username.length() > 0;
	}
	
	public boolean hasPassword()
	{
		return password != null && password.length() > 0;
	}
	
	
	public boolean isValid()
	{
		return username != null && password != null && username.length() > 0 && password.length() > 0;
	}
	
	public byte[] getSessionToken()
	{
		return sessionToken;
	}
	
	public String getUsername()
	{
		return username;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	
	public Object clone()
	{
		// The copy shares this sessionToken array by reference, and its username goes through
		// setUsername again.
		return new TechCredentials(username,password,sessionToken);
	}
	
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	
	public void setUsername(String username)
	{
		// Optionally match the admin username case-insensitively
		if( Switches.SH_fixShAdminUsernameCase )
		{
			// Runs before trimming, so a padded value such as " name " in a different case is not
			// matched here and is stored trimmed with its own case.
			if( username!=null && username.equalsIgnoreCase( OemBranding.OEM_ADMIN_USERNAME ) )
				username = OemBranding.OEM_ADMIN_USERNAME;
		}
		
		
		// Special placeholder values map to the admin user or to an empty username
		if( username!=null )
		{
			username=username.trim();
			if( username.equals( "DO_NOT_TRANSLATE_DEFAULT_USERNAME" ))
			{
				this.username=OemBranding.OEM_ADMIN_USERNAME;
				return;
			}
			else if( username.equals("IGNORE"))
			{
				// This is the only path that stores an empty username, because the check below
				// maps an empty one to the admin name; hasUsername and isValid then return false.
				this.username="";
				return;
			}
		}
		
		
		// Missing, empty or "null" usernames fall back to the admin user
		if( username==null 
				|| username.equals(OemBranding.OEM_ADMIN_USERNAME) 
				|| username.length()==0  
				|| username.equalsIgnoreCase("null"))
			this.username=OemBranding.OEM_ADMIN_USERNAME;
		else
			this.username=username;
		
		
	}
	
	
	public boolean isQuaneVikAdminUser()
	{
		return OemBranding.OEM_ADMIN_USERNAME.equals(username);
	}
	
	public boolean hasSessionToken()
	{
		return sessionToken != null && sessionToken.length > 0;
	}

	public void setSessionToken(byte[] sessionToken2) {
		this.sessionToken = sessionToken2;
		
	}
	
	
}

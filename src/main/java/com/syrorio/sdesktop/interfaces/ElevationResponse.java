/*
 * Carries what showElevationDialog returns: a username, a password and a remote-prompt flag. All
 * three are public, set by the constructor and left writable.
 */
package com.syrorio.sdesktop.interfaces;

public class ElevationResponse
{

	public String username;
	public String password;
	public boolean mustPromptRemote;

	public ElevationResponse(boolean mustPrompt, String thisUsername, String thisPassword)
	{
		this.mustPromptRemote = mustPrompt;
		this.username = thisUsername;
		this.password = thisPassword;
	}

}

package com.syrorio.sdesktop.interfaces;

public class ServerOptions
{
	public boolean showTechPresenceDialog;
	
	//Support page URL & related details
	public String endOfSessionOption;
	public String endOfSessionURL;
	public boolean endOfSessionURLSupport;
	public boolean endOfSessionURLAccess;
	
	public boolean openBrowserAtEndOfSession(boolean screenServerStarted, boolean supportSession)
	{
		//Ensure the screen has been shared since the user may have declined the session
		if(screenServerStarted)
		{
			//Check if the end of session URL is non-empty (i.e. is actually set up)
			if(endOfSessionURL != null && endOfSessionURL.trim().length() > 0)
			{
				// Support sessions use endOfSessionURLSupport and other sessions use
				// endOfSessionURLAccess. A URL that is blank after trimming never opens.
				return (supportSession && endOfSessionURLSupport) || (!supportSession && endOfSessionURLAccess);
			}
		}
		
		return false;
	}

	/**
	 * For callers that do not track whether the screen was shared.
	 */
	public boolean openBrowserAtEndOfSession(boolean supportSession)
	{
		return openBrowserAtEndOfSession(true, supportSession);
	}
}

/*
 * Fetches server parameters from the given base URL, then shows the glass login dialog and returns
 * the credentials it produces, or null if it produces none. Parameter retrieval must succeed
 * before any dialog is shown; any failure there stops the flow with one generic exception, and the
 * original cause is not passed on.
 */
package com.syrorio.shelp.common.login;

import com.syrorio.shelp.customer.ParameterHandler;

import javax.swing.RootPaneContainer;

public class TechLoginHandler 
{
		
		public static TechCredentials requestLoginCredentials(RootPaneContainer owner,TechCredentials def,
				String baseurl,boolean autoLogin, boolean failedPreviousLogin
				) throws Exception
				{
			
			
			System.out.println("[TechLoginHandler] Launching TechUiLoginDialog");
			
			
			
			if (!baseurl.endsWith("/"))
			{
				baseurl+="/";
			}
			
			// Retrieve the server parameters from the web server
			ParameterHandler ph = new ParameterHandler(owner,baseurl);
			
			try
			{
				ph.retrieveParametersFromServer();
			}
			catch (Exception x)
			{
				throw new Exception("Unable to contact server");
			}
			
			
			
		System.out.println("[TechLoginHandler] Launching Login dialog");
			
			TechUiLoginGlassDialog login=new TechUiLoginGlassDialog(owner, def,autoLogin,failedPreviousLogin);
			
			TechCredentials credentials = login.getCredentials();
			
			
			if (credentials==null)
			{
				return null;
			}
			
			System.out.println("[TechLoginHandler] Login: " + credentials);			
			
			return credentials;
		}
		
		
}

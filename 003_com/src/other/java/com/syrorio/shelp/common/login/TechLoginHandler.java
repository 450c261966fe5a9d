/*
 * Fetches server parameters and then collects technician login credentials through a glass-pane
 * login dialog on the given root pane container. Any failure while retrieving parameters is
 * reported as one generic exception, and the dialog's credentials, or null, are returned.
 */
package com.syrorio.shelp.common.login;

import com.syrorio.shelp.customer.ParameterHandler;

import javax.swing.RootPaneContainer;

public class TechLoginHandler 
{
    public static TechCredentials requestLoginCredentials(RootPaneContainer rpc, TechCredentials defaultCredentials, String baseurl, boolean first, boolean previousPasswordIncorrect) throws Exception
    {
        System.out.println("[TechLoginHandler] Launching TechUiLoginDialog");
        
        // Guarantees a trailing slash, so "host/app" becomes "host/app/" while "host/app/" is left
        // unchanged.
        if (!baseurl.endsWith("/")) baseurl = baseurl + "/";
        
        ParameterHandler ph = new ParameterHandler(rpc, baseurl);
        
        try
        {
            ph.retrieveParametersFromServer();
        }
        catch (Exception x)
        {
            throw new Exception("Unable to contact server");
        }
        
        System.out.println("[TechLoginHandler] Launching Login dialog");
        
        TechUiLoginGlassDialog login = new TechUiLoginGlassDialog(rpc, defaultCredentials, first, previousPasswordIncorrect, null);
        TechCredentials credentials = login.getCredentials();
        
        if (credentials == null) return null;
        
        System.out.println("[TechLoginHandler] Login: " + credentials);
        
        return credentials;
    }
}

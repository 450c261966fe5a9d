/*
 * Holds a technician's login identity: username, password, a session token, an optional override
 * token and an optional alternative login option. Every constructor except the no-argument one,
 * and clone, route the username through setUsername, which maps empty, null-like or placeholder
 * values to the OEM admin username. toMessage serialises these fields for sending at login.
 */
package com.syrorio.shelp.common.login;

import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.LoginOption;
import com.syrorio.shelp.proxy.techclient.TechClient;

import utils.switches.Switches;
import valriza.message.Message;

public class TechCredentials 
{
    public static final byte[] NULL_SESSION_ID = null;

    private String username = null;
    private String password = null;
    private byte[] sessionToken = TechClient.NULL_SESSION_ID;
    private byte[] overrideToken = null;
    private LoginOption requestedLoginAlternative = null;

    public TechCredentials()
    {
    }

    /**
     * The token array is stored as given, not copied, and a null or empty username becomes the OEM
     * admin username.
     */
    public TechCredentials(String username, String password, byte[] sessionToken)
    {
        setUsername(username);
        setPassword(password);
        this.sessionToken = sessionToken;
    }
    
    /**
     * Because setUsername maps "" to the OEM admin username, these credentials carry that username
     * with an empty password, so isValid is false while hasSessionToken depends only on the token.
     */
    public TechCredentials(byte[] sessionToken, byte[] overrideToken)
    {
        setUsername("");
        setPassword("");
        this.sessionToken = sessionToken;
        this.overrideToken = overrideToken;
    }

    @Override
    public String toString()
    {
        return (username == null ? OemBranding.OEM_ADMIN_USERNAME : username);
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

    /**
     * Copies only username, password and session token: the override token and login alternative
     * are not carried over, and the token array is shared with the original.
     */
    public Object clone()
    {
        return new TechCredentials(username, password, sessionToken);
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setUsername(String username)
    {
        // With the switch on, any casing of the admin username is replaced by its canonical
        // spelling before the checks below.
        if (Switches.SH_fixShAdminUsernameCase)
            if (username != null && username.equalsIgnoreCase(OemBranding.OEM_ADMIN_USERNAME)) 
                username = OemBranding.OEM_ADMIN_USERNAME;
        
        if (username != null)
        {
            username = username.trim();
            
            if (username.equals("DO_NOT_TRANSLATE_DEFAULT_USERNAME"))
            {
                this.username = OemBranding.OEM_ADMIN_USERNAME;
                return;
            }
            
            // "IGNORE" stores an empty username and returns early, which skips the fallback below
            // that would turn an empty username into the admin username.
            if (username.equals("IGNORE"))
            {
                this.username = "";
                return;
            }
        }
        
        // Null, empty after trimming, or "null" in any case all store the admin username; "  bob "
        // is stored as "bob".
        if (username == null || username.equals(OemBranding.OEM_ADMIN_USERNAME) || username.length() == 0 || username.equalsIgnoreCase("null"))
            this.username = OemBranding.OEM_ADMIN_USERNAME;
        else
        this.username = username;
    }

    public boolean isQuaneVikAdminUser()
    {
        return OemBranding.OEM_ADMIN_USERNAME.equals(username);
    }

    public boolean hasSessionToken()
    {
        // A zero-length token counts as absent here, unlike hasOverrideToken, which checks only
        // for null.
        return sessionToken != null && sessionToken.length > 0;
    }

    public void setSessionToken(byte[] sessionToken)
    {
        this.sessionToken = sessionToken;
    }
    
    public boolean hasOverrideToken()
    {
        return overrideToken != null;
    }

    public byte[] getOverrideToken()
    {
        return overrideToken;
    }

    public void setOverrideToken(byte[] token)
    {
        overrideToken = token;
    }

    /**
     * The credentials as sent at login: version 0, username, password, session token, override
     * token, then the remote work token, login alternative and cross-transfer fields, which these
     * credentials never carry (null, and -1 for the delegation ID).
     */
    public Message toMessage()
    {
        Message m = new Message();
        m.append(0);
        m.append(username);
        m.append(password);
        m.append(sessionToken);
        m.append(overrideToken);
        m.append((String) null);
        m.append((Message) null);
        m.append((String) null);
        m.append(-1L);
        m.append((String) null);
        m.append((String) null);
        return m;
    }

    /**
     * The sign-in option the technician picked instead of a password, or null.
     */
    public LoginOption getRequestedLoginAlternative()
    {
        return requestedLoginAlternative;
    }

    public void setRequestedLoginAlternative(LoginOption option)
    {
        this.requestedLoginAlternative = option;
    }
}

package com.syrorio.shelp.common.login;

import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.LoginOption;

import valriza.message.Message;
import valriza.string.encoding.Base64;

/**
 * Login data that the client serializes with toMessage(). The session token can be held as raw
 * bytes or as base64 text, and is decoded only when it is needed.
 */
public class TechCredentials {

    public static final byte[] NULL_SESSION_ID = null;

    private String username = null;
    private String password = null;
    private byte[] sessionToken = NULL_SESSION_ID;
    private String sessionToken64 = null;
    private byte[] overrideToken = null;
    private String remoteWorkToken = null;
    private LoginOption requestedLoginAlternative = null;

    private String crossTransferDelegationToken = null;
    private long crossTransferDelegationID = -1;
    private String crossTransferSourceMachineID = null;
    private String crossTransferTargetMachineID = null;

    public TechCredentials() {
        super();
    }

    /**
     * Create the tech credentials from a username, password and an existing session token.
     *
     * @param username
     * @param password
     * @param sessionToken
     */
    public TechCredentials( String username, String password, byte sessionToken[] ) {
        super();
        setUsername( username );
        setPassword( password );
        // The token array is stored as given, not copied, while the username and password go
        // through their setters.
        this.sessionToken = sessionToken;
    }

    /**
     * Save the data to a message, which we can then send to the appliance
     */
    public Message toMessage() {
        //
        // Make sure the session token is decoded before it is written
        //
        getSessionToken();

        Message m = new Message();
        m.append( 0 );
        m.append( username );
        m.append( password );
        m.append( sessionToken );
        m.append( overrideToken );
        m.append( remoteWorkToken );
        if (requestedLoginAlternative == null)
            m.append( (Message)null );
        else
            m.append( requestedLoginAlternative.toMessage() );
        m.append( crossTransferDelegationToken );
        m.append( crossTransferDelegationID );
        m.append( crossTransferSourceMachineID );
        m.append( crossTransferTargetMachineID );
        return m;
    }

    public void setRemoteWorkToken( String token ) {
        // Null or empty input is ignored, so a token already set is kept and this method cannot
        // clear it.
        if (token != null && token.length() > 0)
            remoteWorkToken = token;
    }

    /**
     * Brief description for debugging
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        if (username != null)
            result.append( username );
        else
            result.append( "<<empty>>" );
        if (password != null)
            result.append( " with password" );
        if (sessionToken != null || sessionToken64 != null) {
            if (password != null)
                result.append( ",token" );
            else
                result.append( " with token" );
        }
        return result.toString();
    }

    /**
     * Return true if the username is defined.
     */
    public boolean hasUsername() {
        return (username != null && username.length() > 0);
    }

    /**
     * Return true if the password is defined.
     */
    public boolean hasPassword() {
        return (password != null && password.length() > 0);
    }

    /**
     * Return true if the credentials contain everything we need to make a
     * successful login (except network connectivity).
     */
    public boolean isValid() {
        // Decodes first, so a token held only as base64 counts as a session token.
        getSessionToken();
        // An empty username fails here too, and setUsername turns "IGNORE" into "", so such
        // credentials are never valid.
        if (username == null || username.length() == 0)
            return false;

        //
        // We have a username and are good to go if we have a password, a session token
        // or a cross transfer delegation token.
        //
        if (password != null && password.length() > 0) {
            return true;
        } else if (sessionToken != null && sessionToken.length > 0) {
            return true;
        } else if (hasCrossTransferDelegationToken()) {
            return true;
        }
        return false;
    }

    /**
     * @return the session token, decoded from base64 if needed
     */
    public byte[] getSessionToken() {
        // Decodes only when no byte token is set. After a successful decode the bytes are cached,
        // so later calls skip the decode.
        if (sessionToken == null && sessionToken64 != null) {
            try {
                sessionToken = Base64.INSTANCE.base64ToByteArray(sessionToken64);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return sessionToken;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    @Override
    public Object clone() {
        getSessionToken();
        TechCredentials result = new TechCredentials( getUsername(), getPassword(), sessionToken );
        result.overrideToken = overrideToken;
        result.remoteWorkToken = remoteWorkToken;
        result.crossTransferDelegationToken = crossTransferDelegationToken;
        result.crossTransferDelegationID = crossTransferDelegationID;
        result.crossTransferSourceMachineID = crossTransferSourceMachineID;
        result.crossTransferTargetMachineID = crossTransferTargetMachineID;
        return result;
    }

    /**
     * @param password the password to set
     */
    public void setPassword( String password ) {
        this.password = password;
    }

    /**
     * @param username
     *            the username to set
     */
    public void setUsername( String username ) {
        // The case-insensitive admin match runs on the untrimmed value. The placeholder checks
        // below run after trimming and are case-sensitive.
        if (username != null && username.equalsIgnoreCase( OemBranding.OEM_ADMIN_USERNAME ))
            username = OemBranding.OEM_ADMIN_USERNAME;
        if (username != null) {
            username = username.trim();
            // Translate placeholder usernames
            if (username.equals( "DO_NOT_TRANSLATE_DEFAULT_USERNAME" ))
                username = OemBranding.OEM_ADMIN_USERNAME;
            else if (username.equals( "IGNORE" )) {
                username = "";
            }
        }
        this.username = username;
    }

    public boolean hasSessionToken() {
        getSessionToken();
        return sessionToken != null && sessionToken.length > 0;
    }

    public void setSessionToken( byte[] token ) {
        sessionToken = token;
    }

    public boolean hasRemoteWorkToken() {
        // A non-null value is enough here because the setter never stores an empty string.
        return remoteWorkToken != null;
    }

    public void setRemoteWorkTokenForMachinePicking() {
        setRemoteWorkToken( "group-remote-work-pick" );
    }

    public LoginOption getRequestedLoginAlternative() {
        return requestedLoginAlternative;
    }

    public void setRequestedLoginAlternative( LoginOption v ) {
        this.requestedLoginAlternative = v;
    }

    public boolean hasCrossTransferDelegationToken() {
        return crossTransferDelegationToken != null && crossTransferDelegationToken.length() > 0;
    }

}

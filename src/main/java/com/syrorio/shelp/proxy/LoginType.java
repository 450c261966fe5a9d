/*
 * Records which login method was used and the first error message reported during login.
 */
package com.syrorio.shelp.proxy;

public class LoginType {

	public static final int 
		LOGIN_TYPE_TECH_PASSWORD = 1,
		LOGIN_TYPE_GROUP_PASSWORD = 2,
		LOGIN_TYPE_GROUP_LDAP = 3,
		LOGIN_TYPE_GROUP_RADIUS = 4,
		LOGIN_TYPE_SESSION_TOKEN = 5,
		LOGIN_TYPE_NONE = 5;
   
	/**
	 * Starts at 0, which matches none of the constants above.
	 */
	public int loginType = 0;
	public String errorMessage = null;

    public void setErrorMessage(String newError){
        //Error messages can be set only once
        if (this.errorMessage == null){
            this.errorMessage = newError;
        }
    }

    public String getErrorMessage(){
        return errorMessage;
    }
}

/*
 * Holds the settings for one login dialog: the default credentials, flags for cancel, storing,
 * remembering and test logins, the last rejection reason and the login options. isAutoLogin
 * chooses which credentials, if any, are used for an automatic login.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.proxy.LoginOption;

public class LoginDialogConfig {
	public TechCredentials defaultCredentials;

	public boolean allowCancel = false;
	public boolean storeCredentials = true;
	private boolean autoLogin;
	public boolean failedPreviousLogin;
	private String rejectionReason;
	public boolean allowRemember;
	public boolean isTestLogin = false;
	
	public LoginOption[] loginOptions;

	public LoginDialogConfig(TechCredentials defaultCredentials, boolean autoLogin, boolean failedPreviousLogin,
			String rejectionReason, boolean allowRemember, LoginOption[] loginOptions) {
		this.defaultCredentials = defaultCredentials;
		this.autoLogin = autoLogin;
		this.failedPreviousLogin = failedPreviousLogin;
		this.rejectionReason = rejectionReason;
		this.allowRemember = allowRemember;
		this.loginOptions = loginOptions;
	}

	/**
	 * An empty reason is reported as null, so callers need only a null check.
	 */
	public String getRejectionReason() {
		if (rejectionReason != null && rejectionReason.length() > 0) {
			return rejectionReason;
		}

		return null;
	}

	/**
	 * Returns the credentials to log in with, or null for no automatic login. For example, with
	 * autoLogin true, invalid default credentials and valid loaded credentials, the loaded ones
	 * are returned; with autoLogin false, null is returned whatever is passed.
	 */
	public TechCredentials isAutoLogin(TechCredentials loadedCredentials) {

		if (autoLogin) {
			// Priority to default creds from file/param
			if (defaultCredentials != null && defaultCredentials.isValid()) {
				return defaultCredentials;
			} else if (loadedCredentials != null && loadedCredentials.isValid()) {
				return loadedCredentials;
			}
		}

		return null;
	}
	
	public void setTestLogin(boolean isTestLogin) {
		this.isTestLogin = isTestLogin;
	}
}

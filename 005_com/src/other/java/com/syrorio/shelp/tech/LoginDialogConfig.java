/*
 * Carries the settings a login step is built with: the constructor fixes the credentials, flags,
 * rejection reason and options, most fields stay public and can be changed afterwards, and two
 * accessors turn the private auto-login flag and rejection reason into values callers can use
 * directly.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.proxy.LoginOption;

public class LoginDialogConfig {

    public LoginDialogConfig(TechCredentials defaultCredentials_, boolean isAutoLogin_,boolean failedPreviousLogin_,String rejectionReason_, boolean allowRemember_, LoginOption[] loginOptions_) {
        defaultCredentials = defaultCredentials_;
        autoLogin = isAutoLogin_;
        failedPreviousLogin = failedPreviousLogin_;
        rejectionReason = rejectionReason_;
        allowRemember = allowRemember_;
        loginOptions = loginOptions_;
    }
    public TechCredentials defaultCredentials;
    public boolean allowCancel = false;
    public boolean storeCredentials = true;
    private boolean autoLogin;
    public boolean failedPreviousLogin;
    private String rejectionReason;
    public boolean allowRemember;
    public boolean isTestLogin = false;
    public LoginOption [] loginOptions;

    /**
     * Returns the reason only when it has text, so callers get null for both a missing and an
     * empty reason and need only one check.
     */
    public String getRejectionReason() {
        if (rejectionReason != null && rejectionReason.length() > 0) {
            return rejectionReason;
        }
        return null;
    }

    /**
     * Returns credentials rather than a flag: when auto-login is on, valid default credentials win
     * over the loaded ones, and null means either auto-login is off or neither set is valid.
     */
    public TechCredentials isAutoLogin(TechCredentials loadedCredentials_) {
        if (autoLogin) {
            if (defaultCredentials != null && defaultCredentials.isValid()) {
                return defaultCredentials;
            } else if (loadedCredentials_ != null && loadedCredentials_.isValid()) {
                return loadedCredentials_;
            }
        }
        return null;
    }
}

/*
 * Adapts the LDAP configuration screen to Active Directory. The constructor passes every argument
 * straight to the LDAP parent, and two hooks are overridden: isAD reports true and the type name
 * is "Active Directory". Any parent behaviour that branches on these hooks follows from them.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians.authentication;

import com.syrorio.shelp.proxy.config.authentication.LDAPAuthenticationProvider;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.subsections.AdminSection;
import com.syrorio.shelp.tech.admin.subsections.technicians.AdminAuthenticationServices;

public class ADConfigurationUI extends LDAPConfigurationUI {

	public ADConfigurationUI(TechClient techClient, AdminAuthenticationServices servicesPanel,
			LDAPAuthenticationProvider provider, AdminSection.RequestSaveListener saveListener) {
		super(techClient, servicesPanel, provider, saveListener);
	}
	
	@Override
	protected boolean isAD() {
		return true;
	}
	
	@Override
	protected String getLDAPType() {
		return "Active Directory";
	}

}

/*
 * Holds the name, scribejava API instance and scope of one OAuth provider, ordered by name, and
 * can produce a tenant-specific copy of an Azure Active Directory provider.
 */
package utils.oauth;

import com.github.scribejava.apis.MicrosoftAzureActiveDirectory20Api;
import com.github.scribejava.core.builder.api.DefaultApi20;

/**
 * Groups the different parameters (API name, API Instance, Scope) associated with
 * one OAuth provider
 */
public class OAuthProvider implements Comparable<OAuthProvider> {
	
	private final DefaultApi20 apiInstance;
	private final String[] scope;
	private final String name;
	
	public OAuthProvider(String name, DefaultApi20 apiInstance, String[] scope) {
		this.name = name;
		this.apiInstance = apiInstance;
		this.scope = scope;
	}
	
	@Override
	public String toString() {
		return name;
	}

	public String getName() {
		return name;
	}

	public DefaultApi20 getApiInstance() {
		return apiInstance;
	}

	@Override
	public int compareTo(OAuthProvider o) {
		// Ordering uses the name only, so two providers with equal names compare as equal even if
		// their APIs differ.
		return name.compareTo(o.name);
	}

	public OAuthProvider groundWith(String tenantID) {
		// Only an Azure Active Directory API is changed; any other provider, or a tenant that is
		// null, empty or "common", returns this instance unchanged.
		if (apiInstance instanceof MicrosoftAzureActiveDirectory20Api) {
			if (tenantID == null || tenantID.length() == 0 || tenantID.equals("common")) {
				// no specific tenant: keep the generic endpoint
			} else {
				// The copy keeps the name and scope but points at the endpoint for the given
				// tenant.
				return new OAuthProvider(name, MicrosoftAzureActiveDirectory20Api.custom(tenantID), scope);
			}
		}
		return this;
	}
	
}

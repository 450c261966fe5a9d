/*
 * Holds one OpenID Connect provider's endpoints, filled either from a discovery JSON document or
 * from the server XML. They are written back to XML and to a positional Message after the
 * superclass's fields. loadFromXML reads the tags that appendToXML writes, so the two stay paired.
 * setDiscoveryURL drops the issuer and JWKS URI learned from an earlier discovery but keeps the
 * other endpoints.
 */
package com.syrorio.shelp.proxy.config.authentication;

import com.syrorio.shelp.proxy.config.ServerConfig;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import valriza.message.Message;

import org.w3c.dom.Element;

public class OIDCAuthenticationProvider extends AbstractOIDCAuthenticationProvider
{
	private String discoveryURL;
	private String issuer, jwksURI, accessTokenEndpoint, authorizationBaseUrl, userInfoEndpoint;
	private String[] supportedScopes;
	
	public OIDCAuthenticationProvider(String id, String name, boolean enabled, Supplier<String> redirectURICreator)
	{
		super(id, name, enabled, AuthenticationProviderType.OIDC, redirectURICreator);
	}
	
	public void loadDetailsFromWellKnownConfigurationURL(String jsonFromURL)
	{
		// Gson fills the fields whose names match the JSON keys; any key missing from the JSON
		// becomes null here and overwrites the earlier value.
		OpenIDWellKnownConfiguration result = new Gson().fromJson(jsonFromURL, OpenIDWellKnownConfiguration.class);
		
		issuer = result.issuer;
		jwksURI = result.jwks_uri;
		accessTokenEndpoint = result.token_endpoint;
		authorizationBaseUrl = result.authorization_endpoint;
		userInfoEndpoint = result.userinfo_endpoint;
		supportedScopes = result.scopes_supported;
	}
	
	@Override
	protected void appendToXML(ServerConfig config, StringBuffer buffer)
	{
		super.appendToXML(config, buffer);
		ServerConfig.appendXmlTag(buffer, "DiscoveryURL", discoveryURL, 2);
		ServerConfig.appendXmlTag(buffer, "Issuer", issuer, 2);
		ServerConfig.appendXmlTag(buffer, "JWKSURI", jwksURI, 2);
		// scope comes from the superclass and is not set from the discovery JSON.
		ServerConfig.appendXmlTag(buffer, "Scope", scope, 2);
		ServerConfig.appendXmlTag(buffer, "AccessTokenEndpoint", accessTokenEndpoint, 2);
		ServerConfig.appendXmlTag(buffer, "AuthorizationBaseURL", authorizationBaseUrl, 2);
		ServerConfig.appendXmlTag(buffer, "UserInfoEndpoint", userInfoEndpoint, 2);
		// Scopes are joined with single spaces, so {openid, profile} becomes "openid profile",
		// which loadFromXML splits back; the tag is omitted when no scopes are held.
		if (supportedScopes != null)
			ServerConfig.appendXmlTag(buffer, "SupportedScopes", Arrays.stream(supportedScopes).collect(Collectors.joining(" ")), 2);
	}
	
	@Override
	public void loadFromXML(ServerConfig serverConfig, Element parent)
	{
		super.loadFromXML(serverConfig, parent);
		discoveryURL = ServerConfig.getElementContentsAsString(parent, "DiscoveryURL", null);
		issuer = ServerConfig.getElementContentsAsString(parent, "Issuer", null);
		jwksURI = ServerConfig.getElementContentsAsString(parent, "JWKSURI", null);
		// Falls back to the differently cased JwksURI tag when JWKSURI is absent.
		if (jwksURI == null)
			jwksURI = ServerConfig.getElementContentsAsString(parent, "JwksURI", null);
		scope = ServerConfig.getElementContentsAsString(parent, "Scope", null);
		accessTokenEndpoint = ServerConfig.getElementContentsAsString(parent, "AccessTokenEndpoint", null);
		authorizationBaseUrl = ServerConfig.getElementContentsAsString(parent, "AuthorizationBaseURL", null);
		userInfoEndpoint = ServerConfig.getElementContentsAsString(parent, "UserInfoEndpoint", null);
		// Splitting on one space means doubled spaces give empty entries, and empty text gives a
		// single empty string.
		String scopesString = ServerConfig.getElementContentsAsString(parent, "SupportedScopes", null);
		if (scopesString == null)
			supportedScopes = null;
		else
			supportedScopes = scopesString.split(" ");
	}
	
	@Override
	public Message toMessage()
	{
		// Values are appended by position in an order unlike the XML: issuer and JWKS URI come
		// after the supported scopes, so reordering these calls changes the message layout.
		Message m = super.toMessage();
		m.append(discoveryURL);
		m.append(scope);
		m.append(accessTokenEndpoint);
		m.append(authorizationBaseUrl);
		m.append(userInfoEndpoint);
		if (supportedScopes == null)
			m.append((String) null);
		else
			m.append(Arrays.stream(supportedScopes).collect(Collectors.joining(" ")));
		m.append(issuer);
		m.append(jwksURI);
		m.append(matchTechniciansByEmail());
		return m;
	}
	
	public String getDiscoveryURL()
	{
		return discoveryURL;
	}
	
	public void setDiscoveryURL(String discoveryURL)
	{
		this.discoveryURL = discoveryURL;
		this.issuer = null;
		this.jwksURI = null;
	}
}

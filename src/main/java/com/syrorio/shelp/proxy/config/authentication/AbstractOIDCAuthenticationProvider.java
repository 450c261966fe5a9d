package com.syrorio.shelp.proxy.config.authentication;

import com.syrorio.shelp.proxy.config.ServerConfig;

import java.util.function.Supplier;

import valriza.message.Message;

import org.w3c.dom.Element;

import utils.xml.XML14Util;

/**
 * An OpenID Connect sign-in provider: the client registration the server uses with it, the scope
 * it asks for, and how signed-in users are matched to technicians. The redirect URI is made by the
 * server from its own address when needed.
 */
public abstract class AbstractOIDCAuthenticationProvider extends AuthenticationProvider
{
	protected String scope = "openid email profile";
	private String clientID, secret;
	private boolean autoAssignGroups, matchTechniciansByEmail;
	private final Supplier<String> redirectURICreator;

	public AbstractOIDCAuthenticationProvider(String id, String name, boolean enabled, AuthenticationProviderType type, Supplier<String> redirectURICreator)
	{
		super(id, name, enabled, type);
		this.redirectURICreator = redirectURICreator;
	}

	public String getRedirectURI()
	{
		return redirectURICreator == null ? null : redirectURICreator.get();
	}

	public String getClientID()
	{
		return clientID;
	}

	public void setClientID(String clientID)
	{
		this.clientID = clientID;
	}

	public String getSecret()
	{
		return secret;
	}

	public void setSecret(String secret)
	{
		this.secret = secret;
	}

	/**
	 * Whether signed-in technicians are put into the technician groups the provider reports.
	 */
	public boolean autoAssignGroups()
	{
		return autoAssignGroups;
	}

	public void setAutoAssignGroups(boolean autoAssignGroups)
	{
		this.autoAssignGroups = autoAssignGroups;
	}

	/**
	 * Whether a signed-in user is matched to the technician with the same email address.
	 */
	public boolean matchTechniciansByEmail()
	{
		return matchTechniciansByEmail;
	}

	public void setMatchTechniciansByEmail(boolean matchTechniciansByEmail)
	{
		this.matchTechniciansByEmail = matchTechniciansByEmail;
	}

	@Override
	public Message toMessage()
	{
		Message m = super.toMessage();
		m.append(clientID);
		m.append(secret);
		m.append(autoAssignGroups);
		m.append(getRedirectURI());
		return m;
	}

	@Override
	protected void appendToXML(ServerConfig config, StringBuffer dom)
	{
		super.appendToXML(config, dom);
		ServerConfig.appendXmlTag(dom, "ClientID", clientID, 2);
		ServerConfig.appendXmlTag(dom, "Secret", secret, 2);
		ServerConfig.appendXmlTag(dom, "AutoAssignGroups", String.valueOf(autoAssignGroups), 2);
		ServerConfig.appendXmlTag(dom, "MatchTechniciansByEmail", String.valueOf(matchTechniciansByEmail), 2);
	}

	@Override
	public void loadFromXML(ServerConfig serverConfig, Element parent)
	{
		super.loadFromXML(serverConfig, parent);
		clientID = XML14Util.getChildText(parent, "ClientID", null);
		secret = XML14Util.getChildText(parent, "Secret", null);
		autoAssignGroups = Boolean.parseBoolean(XML14Util.getChildText(parent, "AutoAssignGroups", "false"));
		matchTechniciansByEmail = Boolean.parseBoolean(XML14Util.getChildText(parent, "MatchTechniciansByEmail", "false"));
	}
}

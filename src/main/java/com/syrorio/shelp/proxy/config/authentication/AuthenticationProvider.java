package com.syrorio.shelp.proxy.config.authentication;

import com.syrorio.shelp.proxy.config.ServerConfig;

import valriza.message.Message;

import org.w3c.dom.Element;

import utils.xml.XML14Util;
import utils.string.StringUtil;

/**
 * An external service technicians can sign in through. Each one has an id, a display name, an
 * on/off switch and a type; subclasses add their connection settings, writing them after these
 * fields in the message and the XML.
 */
public abstract class AuthenticationProvider implements Comparable<AuthenticationProvider>
{
	private final String id;
	private String name;
	private boolean enabled;
	private final AuthenticationProviderType type;

	public AuthenticationProvider(String id, String name, boolean enabled, AuthenticationProviderType type)
	{
		this.id = id;
		this.name = name;
		this.enabled = enabled;
		this.type = type;
	}

	public String getID()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public AuthenticationProviderType getType()
	{
		return type;
	}

	/**
	 * Type, id, name and enabled, in that order; subclasses append their own fields.
	 */
	public Message toMessage()
	{
		Message m = new Message();
		m.append(type.name());
		m.append(id);
		m.append(name);
		m.append(enabled);
		return m;
	}

	protected void appendToXML(ServerConfig config, StringBuffer dom)
	{
		ServerConfig.appendXmlTag(dom, "ID", id, 2);
		ServerConfig.appendXmlTag(dom, "Name", name, 2);
		ServerConfig.appendXmlTag(dom, "Enabled", String.valueOf(enabled), 2);
	}

	/**
	 * The id is fixed at construction; a missing Name or Enabled keeps the current value.
	 */
	public void loadFromXML(ServerConfig serverConfig, Element parent)
	{
		name = XML14Util.getChildText(parent, "Name", name);
		enabled = Boolean.parseBoolean(XML14Util.getChildText(parent, "Enabled", String.valueOf(enabled)));
	}

	/**
	 * Orders by type, then by name.
	 */
	@Override
	public int compareTo(AuthenticationProvider o)
	{
		if (type != o.type)
			return type.compareTo(o.type);
		return StringUtil.compare(name, o.name);
	}
}

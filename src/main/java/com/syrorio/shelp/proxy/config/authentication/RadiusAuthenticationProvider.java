/*
 * Configures a RADIUS authentication provider by host, port, shared secret and protocol name.
 * These are saved to and loaded from the server XML after the superclass's fields, and appended to
 * a Message in a fixed order. Equality compares only these four fields. Ordering between two
 * RADIUS providers uses host, then port.
 */
package com.syrorio.shelp.proxy.config.authentication;

import com.syrorio.shelp.proxy.config.ServerConfig;

import valriza.message.Message;

import org.w3c.dom.Element;

import utils.xml.XML14Util;
import utils.string.StringUtil;

public class RadiusAuthenticationProvider extends AuthenticationProvider
{
	public String radiusHostname = null;
	public String radiusSecret = null;
	/**
	 * Stays 1812 unless the XML holds a RadiusPort value that parses as a number.
	 */
	public int radiusPort = 1812;
	public String radiusAuthProtocol = null;

	public RadiusAuthenticationProvider(String id, String name, boolean enabled)
	{
		super(id, name, enabled, AuthenticationProviderType.RADIUS);
	}
	
	@Override
	public Message toMessage()
	{
		Message m = super.toMessage();
		m.append(radiusHostname);
		m.append(radiusSecret);
		m.append(radiusPort);
		m.append(radiusAuthProtocol);
		return m;
	}
	
	@Override
	protected void appendToXML(ServerConfig config, StringBuffer dom)
	{
		super.appendToXML(config, dom);
		ServerConfig.appendXmlTag(dom, "RadiusHostname", radiusHostname, 2);
		ServerConfig.appendXmlTag(dom, "RadiusSecret", radiusSecret, 2);
		ServerConfig.appendXmlTag(dom, "RadiusPort", radiusPort, 2);
		ServerConfig.appendXmlTag(dom, "RadiusAuthenticationProtocol", radiusAuthProtocol, 2);
	}
	
	@Override
	public void loadFromXML(ServerConfig serverConfig, Element radiusParent)
	{
		super.loadFromXML(serverConfig, radiusParent);
		radiusHostname = XML14Util.getChildText(radiusParent, "RadiusHostname", null);
		radiusAuthProtocol = XML14Util.getChildText(radiusParent, "RadiusAuthenticationProtocol", null);
		// A missing tag passes null to parseInt and throws NumberFormatException, as non-numeric
		// text does. The exception is caught and printed, so the secret below is still read and
		// the port keeps its previous value.
		try
		{
			radiusPort = Integer.parseInt(XML14Util.getChildText(radiusParent, "RadiusPort", null));
		}
		catch (Throwable t)
		{
			/* Ignore */
			t.printStackTrace();
		}
		radiusSecret = XML14Util.getChildText(radiusParent, "RadiusSecret", null);
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof RadiusAuthenticationProvider)
		{
			RadiusAuthenticationProvider rc = (RadiusAuthenticationProvider) o;
			return
				StringUtil.equalSafe(rc.radiusHostname, radiusHostname) &&
				StringUtil.equalSafe(rc.radiusSecret, radiusSecret) &&
				rc.radiusPort == radiusPort && 
				StringUtil.equalSafe(rc.radiusAuthProtocol, radiusAuthProtocol);
		}
		return false;
	}

	@Override
	public String toString()
	{
		// A null host prints as "null", for example "null:1812".
		return radiusHostname + ":" + radiusPort;
	}
	
	/**
	 * Host is compared first, then port; secret and protocol are ignored, so providers that differ
	 * only in those compare as 0. Non-RADIUS arguments go to the superclass ordering.
	 */
	@Override
	public int compareTo(AuthenticationProvider oo)
	{
		if (oo instanceof RadiusAuthenticationProvider)
		{
			RadiusAuthenticationProvider o = (RadiusAuthenticationProvider) oo;
			int comp;
			if ((comp = StringUtil.compare(radiusHostname, o.radiusHostname)) != 0)
				return comp;
			if ((comp = Integer.compare(radiusPort, o.radiusPort)) != 0)
				return comp;
			return 0;
		}
		else return super.compareTo(oo); 
	}
}

/*
 * Lets the admin enter the server's public hostname, optionally with a port as the example label
 * shows. The field is valid when it is non-empty and contains no space, and the value is saved
 * trimmed with any URL scheme stripped.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.util.swing.ExampleLabel;

import java.awt.GridBagConstraints;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanelWrapper;

public class AdminHostname extends SubSection
{
	private JTextField hostnameField;
	private ValidationKeyListener validationListener = new ValidationKeyListener(this);
	
	@Override
	public ArrayList<JComponent> checkAndMarkValid()
	{
		ArrayList<JComponent> list = new ArrayList<JComponent>();
		
		// The length test is needed because isValidHostname accepts an empty string. Validation
		// reads the raw text, so leading or trailing spaces fail even though saveTo would trim
		// them.
		if (hostnameField.getText().length() == 0 || !isValidHostname(hostnameField.getText()))
			list.add(hostnameField);
		else
			hostnameField.setBorder(defaultTextFieldBorder);
		
		return list;
	}
	
	private boolean isValidHostname(String text) //TODO Validate hostnames better
	{
		if (text.indexOf(' ') != -1)
			return false;
		
		return true;
	}
	
	@Override
	protected void initUI()
	{
		GbPanelWrapper wrapper = new GbPanelWrapper(rootComponent);
		
		JWrapLabel wrapLabel = new JWrapLabel(Language.get("SERVER_HOSTNAME_DESC"));
		hostnameField = new JTextField();
		SwingUtil.setWidth(hostnameField, QuaneVikLookAndFeel.scale(300));
		hostnameField.addKeyListener(validationListener);
		JLabel exampleLabel = new ExampleLabel(Language.get("EXAMPLE")+": www.yourserver.com:443");
		
		wrapper.add(wrapLabel,0,0,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new ScaledInsets(0,0,5,0));
		wrapper.add(hostnameField,0,1,1,1,0,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		wrapper.add(exampleLabel,1,1,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new ScaledInsets(0,10,0,0));
	}
	
	@Override
	public String getTitle()
	{
		return Language.get("SERVER_HOSTNAME_TITLE");
	}
	
	@Override
	public void loadFrom(ServerConfig config)
	{
		hostnameField.setText(config.hostname);
	}

	@Override
	public void saveTo(ServerConfig config)
	{
		String hostname = hostnameField.getText().trim();
		if (hostname.contains("://"))
			hostname = hostname.substring(hostname.indexOf("://")+3);
		
		config.hostname = hostname;
	}
}

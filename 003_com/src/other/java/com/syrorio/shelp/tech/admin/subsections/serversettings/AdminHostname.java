/*
 * Edits the server's public hostname in one text field, with an example label beside it. Key
 * presses go to a ValidationKeyListener, which calls back into checkAndMarkValid to collect
 * invalid fields. saveTo trims the text and drops any leading scheme before storing it.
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

public class AdminHostname extends SubSection implements ValidationKeyListener.ValidationInterface {

	private JTextField hostnameField;
	private ValidationKeyListener validationListener;
	
	/**
	 * Returns the components that failed validation, or an empty list when all pass. A passing
	 * field gets its default border back here; marking a failing field is left to the caller.
	 */
	public ArrayList<JComponent> checkAndMarkValid() {
		
		ArrayList<JComponent> list = new ArrayList<JComponent>();
		
		if (hostnameField.getText().length() == 0 || !isValidHostname(hostnameField.getText())) {
			list.add(hostnameField);
		} else {
			hostnameField.setBorder(defaultTextFieldBorder);
		}
		
		return list;
	}

	private boolean isValidHostname(String text) {
		if (text.indexOf(' ') != -1) return false;
		return true;
	}

	protected void initUI() {
		validationListener = new ValidationKeyListener(this);
		
		GbPanelWrapper wrapper = new GbPanelWrapper(rootComponent);
		
		JWrapLabel wrapLabel = new JWrapLabel(Language.get("SERVER_HOSTNAME_DESC"));
		hostnameField = new JTextField();
		SwingUtil.setWidth(hostnameField, QuaneVikLookAndFeel.scale(300));
		hostnameField.addKeyListener(validationListener);
		
		JLabel exampleLabel = new ExampleLabel(Language.get("EXAMPLE")+": support.yourcompany.com, www.yourserver.com:443");
		
		wrapper.add(wrapLabel,		0,0, 2,1,1,0, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new ScaledInsets(0,0,5,0));
		// A weight of 0 keeps the field at its set width, and the example label takes the
		// remaining width.
		wrapper.add(hostnameField,	0,1, 1,1,0,1, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		wrapper.add(exampleLabel,	1,1, 1,1,1,1, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new ScaledInsets(0,10,0,0));
	}

	public String getTitle() {
		return Language.get("SERVER_HOSTNAME_TITLE");
	}

	public void loadFrom(ServerConfig config) {
		hostnameField.setText(config.hostname);
	}

	public void saveTo(ServerConfig config) {
		String hostname = hostnameField.getText().trim();
		
		if (hostname.contains("://")) {
			hostname = hostname.substring(hostname.indexOf("://")+3);
		}
		
		config.hostname = hostname;
	}

	public void checkEnabled() {
		
	}
}

/*
 * Edits the server hostname in a single text field and reports it as invalid when it is empty or
 * contains a space. Key presses in the field go to a ValidationKeyListener that calls back into
 * this section, whose checkAndMarkValid returns the components that fail. loadFrom copies the
 * configured hostname in, and saveTo writes it back trimmed.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.util.swing.ExampleLabel;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.layout.GbPanelWrapper;

public class AdminHostname extends SubSection implements ValidationKeyListener.ValidationInterface {
	private JTextField hostnameField;
	private ValidationKeyListener validationListener;

	/**
	 * Returns the invalid components, which here is at most the hostname field; an empty list
	 * means the input is valid. Only the valid case touches the border, resetting it to
	 * defaultTextFieldBorder.
	 */
	public ArrayList<JComponent> checkAndMarkValid() {
		ArrayList<JComponent> list = new ArrayList<JComponent>();
		if (hostnameField.getText().length() == 0
				|| !isValidHostname(hostnameField.getText())) {
			list.add(hostnameField);
		} else {
			hostnameField.setBorder(defaultTextFieldBorder);
		}

		return list;
	}

	private boolean isValidHostname(String text) {
		// Should probably be more complete
		if (text.indexOf(' ') != -1)
			return false;
		return true;
	}

	protected void initUI() {
		validationListener = new ValidationKeyListener(this);

		GbPanelWrapper wrapper = new GbPanelWrapper(rootComponent);

		JWrapLabel wrapLabel = new JWrapLabel(Language.get("SERVER_HOSTNAME_DESC"));

		hostnameField = new JTextField();
		SwingUtil.setWidth(hostnameField, 300);
		hostnameField.addKeyListener(validationListener);

		JLabel exampleLabel = new ExampleLabel(Language.get("EXAMPLE") + ": support.yourcompany.com, www.yourserver.com:443");
		
		wrapper.add(wrapLabel, 0, 0, 2, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0,0,5,0));
		// A weight x of 0 keeps the field at the width of 300 set above, while the example label
		// to its right takes the spare width.
		wrapper.add(hostnameField, 0, 1, 1, 1, 0, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		wrapper.add(exampleLabel, 1, 1, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0));

	}

	public String getTitle() {
		return Language.get("SERVER_HOSTNAME_TITLE");
	}

	public void loadFrom(ServerConfig config) {
		hostnameField.setText(config.hostname);
	}

	public void saveTo(ServerConfig config) {
		config.hostname = hostnameField.getText().trim();
	}

	public void checkEnabled() {
		// Ignore
	}
}

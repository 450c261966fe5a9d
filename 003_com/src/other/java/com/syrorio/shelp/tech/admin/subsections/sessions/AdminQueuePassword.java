/*
 * Lets an admin require a password for the customer queue: a check box turns the password on and a
 * text field holds it. initUI creates a single ValidationKeyListener that reacts both to typing in
 * the field and to clicks on the box. loadFrom copies the flag and password into the controls, and
 * saveTo writes them back, storing an empty password when the box is off. checkEnabled greys out
 * the label and field to follow the box.
 */
package com.syrorio.shelp.tech.admin.subsections.sessions;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.RoundBorderPanel;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanelWrapper;

public class AdminQueuePassword extends SubSection implements ValidationKeyListener.ValidationInterface {

	private JCheckBox                queuePasswordCheckbox;
	private JTextField               queuePasswordField;
	private JLabel                   queuePasswordLabel;

	private ValidationKeyListener    keyListener;

	protected void initUI() {

		// The listener gets this panel as its callback and must exist before the controls below
		// register it.
		keyListener = new ValidationKeyListener(this);

		// rootComponent is replaced with a new panel that the layout below fills.
		rootComponent = new JPanel();
		JLabel         desc                   = new JWrapLabel("<html>" + Language.get("ADMIN_CUST_AUTH_DESC") + "</html>");

		queuePasswordCheckbox   = new JCheckBox(Language.get("ADMIN_QPASS_ENABLE"));
		queuePasswordLabel      = new JLabel(Language.get("ADMIN_QPASS_PASSWORD") + ":");
		queuePasswordField      = new JTextField();
		queuePasswordField.addKeyListener(keyListener);
		// A fixed scaled width of 300; the layout uses fill NONE, so the field keeps this width
		// instead of stretching.
		SwingUtil.setWidth(queuePasswordField, QuaneVikLookAndFeel.scale(300));

		queuePasswordCheckbox.addActionListener(keyListener);

		JPanel         passwordPanel          = new RoundBorderPanel(false);

		GbPanelWrapper passwordWrapper        = new GbPanelWrapper(passwordPanel);

		int            passwordRow            = 0;
		passwordWrapper.add(queuePasswordLabel, 0, passwordRow, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(0, 30, 0, 10));
		passwordWrapper.add(queuePasswordField, 1, passwordRow++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 0, 0));

		GbPanelWrapper wrapper = new GbPanelWrapper(rootComponent);


		int            row     = 0;
		wrapper.add(desc, 0, row++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 10, 0));
		wrapper.add(queuePasswordCheckbox, 0, row++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));
		wrapper.add(passwordPanel, 0, row++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));

	}

	public String getTitle() {
		return Language.get("ADMIN_CUSTOMER_QUEUE_2");
	}

	public void loadFrom(ServerConfig config) {
		queuePasswordCheckbox.setSelected(config.enabledQueuePassword);
		queuePasswordField.setText(config.queuePassword);
	}

	public void saveTo(ServerConfig config) {
		config.enabledQueuePassword = queuePasswordCheckbox.isSelected();
		// Turning the password off clears it, so turning it back on after a save starts with an
		// empty field.
		if (config.enabledQueuePassword) {
			config.queuePassword = queuePasswordField.getText();
		} else {
			config.queuePassword = "";
		}
	}

	/**
	 * The label and field follow the check box's state.
	 */
	public void checkEnabled() {
		queuePasswordLabel.setEnabled(queuePasswordCheckbox.isSelected());
		queuePasswordField.setEnabled(queuePasswordCheckbox.isSelected());
	}

}

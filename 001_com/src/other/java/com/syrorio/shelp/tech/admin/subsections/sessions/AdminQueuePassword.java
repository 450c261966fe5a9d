/*
 * Edits the queue password settings of a ServerConfig through a checkbox and a text field. initUI
 * builds the controls and hooks both to one ValidationKeyListener. loadFrom copies the config
 * values into the controls, saveTo writes them back, and checkEnabled greys out the password row
 * while the checkbox is clear. The fields are created only in initUI, so the other methods need it
 * to have run first.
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

/**
 * Controls the QUEUE password from the admin view
 * 
 */
public class AdminQueuePassword extends SubSection
{
	private JCheckBox queuePasswordCheckbox;
	private JTextField queuePasswordField;
	private JLabel queuePasswordLabel;
	
	/**
	 * One listener instance serves as key listener for the text field and as action listener for
	 * the checkbox, so both typing and toggling reach it.
	 */
	private ValidationKeyListener keyListener;

	@Override
	protected void initUI()
	{
		keyListener = new ValidationKeyListener(this);

		
		/** QUEUE Page settings **/
		rootComponent = new JPanel();
		
		JLabel desc = new JWrapLabel("<html>" + Language.get("ADMIN_CUST_AUTH_DESC") + "</html>");
		queuePasswordCheckbox = new JCheckBox(Language.get("ADMIN_QPASS_ENABLE"));
		
		queuePasswordLabel = new JLabel(Language.get("ADMIN_QPASS_PASSWORD") + ":");
		queuePasswordField = new JTextField();
		queuePasswordField.addKeyListener(keyListener);
		// The 300 width goes through QuaneVikLookAndFeel.scale, just as the insets go through
		// ScaledInsets.
		SwingUtil.setWidth(queuePasswordField, QuaneVikLookAndFeel.scale(300));
		
		queuePasswordCheckbox.addActionListener(keyListener);
		
		JPanel passwordPanel = new RoundBorderPanel(false);
		GbPanelWrapper gbl2 = new GbPanelWrapper(passwordPanel);
		int YY = 0;		
		// Label and field share row 0 of the inner panel. The label sits right-aligned in column 0
		// and the field left-aligned in column 1, which alone has weightx 1 and so takes the spare
		// width.
		gbl2.add(queuePasswordLabel, 0, YY, 1, 1, 0, 1, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new ScaledInsets(0, 30, 0, 10));
		gbl2.add(queuePasswordField, 1, YY++, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new ScaledInsets(0, 0, 0, 0));

		

		GbPanelWrapper queueWrapper = new GbPanelWrapper(rootComponent);
		int Y = 0;
		queueWrapper.add(desc, 0, Y++, 2, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 10, 0));
		queueWrapper.add(queuePasswordCheckbox, 0, Y++, 2, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));
		
		queueWrapper.add(passwordPanel, 0, Y++, 2, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));
		
	}

	@Override
	public String getTitle()
	{
		return Language.get("ADMIN_CUSTOMER_QUEUE_2");
	}

	@Override
	public void loadFrom(ServerConfig config)
	{
		queuePasswordCheckbox.setSelected(config.enabledQueuePassword);
		queuePasswordField.setText(config.queuePassword);
	}

	@Override
	public void saveTo(ServerConfig config)
	{
		config.enabledQueuePassword = queuePasswordCheckbox.isSelected();
				
		// Only an enabled password keeps the typed text.
		if (config.enabledQueuePassword)
		{
			config.queuePassword = queuePasswordField.getText();
		} else {
			// A disabled password is stored as an empty string, so after a later loadFrom the
			// field comes back empty even if text was typed before disabling.
			config.queuePassword = "";
		}
	}

	@Override
	public void checkEnabled()
	{
		// Label and field both follow the checkbox, so unticking it greys out the whole password
		// row.
		queuePasswordLabel.setEnabled(queuePasswordCheckbox.isSelected());
		queuePasswordField.setEnabled(queuePasswordCheckbox.isSelected());
	}

}

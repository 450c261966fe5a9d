/*
 * Edits the server's auto-forget setting: an on/off checkbox plus a timeout entered as a whole
 * number and a unit (minutes, hours, days, years), which ServerConfig stores as milliseconds.
 * loadFrom picks the largest unit that divides the stored value exactly, and saveTo multiplies the
 * number back up. Ticking or clearing the checkbox shows or hides the timeout row and reports
 * validity through the SubSection base.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

public class AdminAutoForget extends SubSection implements ActionListener
{
	private JCheckBox autoForgetBox;
	private JTextField quantityField;
	private JComboBox unitBox;
	/**
	 * Holds the timeout label, number and unit in one row so updateEnabled can hide them together.
	 */
	private GbPanel configPanel;
	
	@Override
	protected void initUI()
	{
		autoForgetBox = new JCheckBox(Language.get("ADMIN_AUTO_FORGET_BOX"));
		quantityField = TextField.getTextFieldForType(1,"10");
		unitBox = new JComboBox(new String[] {Language.get("UNIT_MINUTES"),Language.get("UNIT_HOURS"),Language.get("UNIT_DAYS"),Language.get("UNIT_YEARS")});
		
		GbPanelWrapper blockWrapper = new GbPanelWrapper(rootComponent);
		
		JWrapLabel descriptionLabel = new JWrapLabel("<html>"+Language.get("ADMIN_AUTO_FORGET_DESC"));
		JLabel timeoutLabel = new JLabel(Language.get("ADMIN_AUTO_FORGET_TIMEOUT"));
		
		int Y = 0;
		blockWrapper.add(descriptionLabel,0,Y++,3,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL, new ScaledInsets(0,0,5,0));
		blockWrapper.add(autoForgetBox,0,Y++,3,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new ScaledInsets(0,0,5,0));

		SwingUtil.setWidth(quantityField, QuaneVikLookAndFeel.scale(50));
		
		configPanel = new GbPanel();
		// The 30 left inset indents the timeout row under the checkbox.
		configPanel.add(timeoutLabel,0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new ScaledInsets(0,30,5,0));
		configPanel.add(quantityField,1,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH, new ScaledInsets(0,5,5,0));
		configPanel.add(unitBox,2,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new ScaledInsets(0,5,5,0));
		blockWrapper.add(configPanel,0,Y,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH, new ScaledInsets(0,0,0,0));
		
		// Only the checkbox reaches actionPerformed; quantity and unit changes go to the inherited
		// validateListener instead.
		autoForgetBox.addActionListener(this);
		quantityField.addKeyListener(validateListener);
		unitBox.addActionListener(validateListener);
	}

	@Override
	public String getTitle()
	{
		return Language.get("ADMIN_AUTO_FORGET");
	}

	@Override
	public void loadFrom(ServerConfig config)
	{
		autoForgetBox.setSelected(config.autoForgetEnabled);
		long ms = config.autoForgetTimeoutMS;
		// Units are tried from largest to smallest so the shown number is the smallest exact one.
		// For example, 172800000 ms is below a year, divides by 86400000 and shows as 2 days;
		// 31622400000 is 366 days.
		if (ms >= 31622400000l && ms % 31622400000l == 0)
		{
			quantityField.setText(Long.toString(ms/31622400000l));
			unitBox.setSelectedIndex(3);
		}
		else if (ms >= 86400000 && ms % 86400000 == 0)
		{
			quantityField.setText(Long.toString(ms/86400000));
			unitBox.setSelectedIndex(2);
		}
		else if (ms >= 3600000 && ms % 3600000 == 0)
		{
			quantityField.setText(Long.toString(ms/3600000));
			unitBox.setSelectedIndex(1);
		}
		else
		{
			// This is the fallback for anything that is not a whole number of hours. Integer
			// division drops any remainder, so 90000 ms shows as 1 minute and anything under 60000
			// shows as 0.
			quantityField.setText(Long.toString(ms/60000));
			unitBox.setSelectedIndex(0);
		}
		
		// setSelected fires no ActionEvent, so the row's visibility has to be synced with the
		// loaded flag here.
		updateEnabled();
	}

	@Override
	public void saveTo(ServerConfig config)
	{
		config.autoForgetEnabled = autoForgetBox.isSelected();
		
		// The empty-field value is still scaled by the unit below, so an empty field with hours
		// chosen saves 36000000 ms.
		long timeoutMS = 10; //Default if empty
		if (quantityField.getText().length() > 0)
			timeoutMS = Long.parseLong(quantityField.getText());
		
		// The index order must match the unitBox entries built in initUI and the divisors used in
		// loadFrom.
		if (unitBox.getSelectedIndex() == 0)
			timeoutMS *= 60000l;
		else if (unitBox.getSelectedIndex() == 1)
			timeoutMS *= 3600000l;
		else if (unitBox.getSelectedIndex() == 2)
			timeoutMS *= 86400000l;
		else if (unitBox.getSelectedIndex() == 3)
			timeoutMS *= 31622400000l;
		
		config.autoForgetTimeoutMS = timeoutMS;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		updateEnabled();
		contentChanged(checkIfValid());
	}
	
	private void updateEnabled()
	{
		boolean on = autoForgetBox.isSelected();
		// The row is hidden rather than disabled, and saveTo writes the timeout either way, so the
		// entered value is kept while auto-forget is off.
		configPanel.setVisible(on);
	}

}

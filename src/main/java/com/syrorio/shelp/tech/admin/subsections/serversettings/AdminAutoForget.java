/*
 * Lets an administrator turn automatic forgetting on or off and set its timeout as a number plus a
 * minutes, hours or days unit. loadFrom splits the stored millisecond timeout into the largest
 * unit that divides it exactly, and saveTo multiplies the typed number back into milliseconds. The
 * checkbox controls whether the timeout row is visible and sends a change notification; edits to
 * the number or unit go to the inherited validateListener. initUI must run before loadFrom or
 * saveTo, because those methods use the components it creates.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

public class AdminAutoForget extends SubSection implements ActionListener {
	private JCheckBox autoForgetBox;
	private JTextField quantityField;
	/**
	 * Index 0 is minutes, 1 is hours and 2 is days, and both loadFrom and saveTo depend on this
	 * order.
	 */
	private JComboBox unitBox;
	private GbPanel configPanel;

	protected void initUI() {
		autoForgetBox = new JCheckBox(Language.get("ADMIN_AUTO_FORGET_BOX"));

		quantityField = TextField.getTextFieldForType(1, "10");
		unitBox = new JComboBox(new String[] { Language.get("UNIT_MINUTES"), Language.get("UNIT_HOURS"), Language.get("UNIT_DAYS") });
		
		GbPanelWrapper blockWrapper = new GbPanelWrapper(rootComponent);
		
		JWrapLabel descriptionLabel = new JWrapLabel("<html>" + Language.get("ADMIN_AUTO_FORGET_DESC"));
		JLabel timeoutLabel = new JLabel(Language.get("ADMIN_AUTO_FORGET_TIMEOUT"));
		
		int Y = 0;
		
		blockWrapper.add(descriptionLabel, 0, Y++, 3, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0,0,5,0));
		blockWrapper.add(autoForgetBox, 0, Y++, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,5,0));
		
		
		SwingUtil.setWidth(quantityField, QuaneVikLookAndFeel.scale(50));
		
		configPanel = new GbPanel();
		
		configPanel.add(timeoutLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 30, 5, 0));
		configPanel.add(quantityField, 1, 0, 1, 1, 0, 0,	GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0));
		configPanel.add(unitBox, 2, 0, 1, 1, 1, 0,	GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0));
		
		// The timeout row goes on row 2, below the description and checkbox rows, and Y is not
		// advanced because nothing follows it.
		blockWrapper.add(configPanel, 0, Y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0));
		
		autoForgetBox.addActionListener(this);

		quantityField.addKeyListener(validateListener);
		unitBox.addActionListener(validateListener);

	}

	public String getTitle() {
		return Language.get("ADMIN_AUTO_FORGET");
	}

	public void loadFrom(ServerConfig config) {
		autoForgetBox.setSelected(config.autoForgetEnabled);
		
		long ms = config.autoForgetTimeoutMS; 
		
		// Days are used only for a non-zero whole number of days, so 172800000 ms shows as 2 days.
		// 5400000 ms is not a whole number of hours either, so it falls through to minutes and
		// shows 90.
		if (ms >= (24L * 60 * 60 * 1000 ) 
				&& (ms % (24L * 60 * 60 * 1000) == 0 )) {
			quantityField.setText(Long.toString(ms / (24 * 60 * 60 * 1000L)));
			unitBox.setSelectedIndex(2);

		} else if (ms >= (60 * 60 * 1000) 
				&& (ms % (60 * 60 * 1000))  == 0) {
			quantityField.setText(Long.toString(ms / (60 * 60 * 1000L)));
			unitBox.setSelectedIndex(1);
		} else {
			// Minutes are truncated, so anything under 60000 ms, including 0, shows as 0.
			quantityField.setText(Long.toString(ms / (60 * 1000L)));
			unitBox.setSelectedIndex(0);
		}

		updateEnabled();
	}


	public void saveTo(ServerConfig config) {
		config.autoForgetEnabled = autoForgetBox.isSelected();
		
		// An empty field counts as 10 of the selected unit; any other text must parse as a long.
		long timeoutMS = 10;
		
		if (quantityField.getText().length() > 0)
			timeoutMS = Long.parseLong(quantityField.getText());

		// A long multiplied by an int constant stays a long, so 2 days gives 2 * 86400000 =
		// 172800000 ms. With no unit selected, the number is stored unscaled.
		if (unitBox.getSelectedIndex() == 0)
			timeoutMS *= (60 * 1000);
		else if (unitBox.getSelectedIndex() == 1)
			timeoutMS *= (60 * 60 * 1000);
		else if (unitBox.getSelectedIndex() == 2)
			timeoutMS *= (24 * 60 * 60 * 1000);
		
		config.autoForgetTimeoutMS = timeoutMS;
	}

	public void actionPerformed(ActionEvent e) {
		updateEnabled();
		contentChanged(checkIfValid());
	}

	/**
	 * Shows or hides the timeout row rather than disabling it. loadFrom calls it so the row
	 * matches the loaded checkbox state.
	 */
	private void updateEnabled() {
		boolean on = autoForgetBox.isSelected();
		configPanel.setVisible(on);
	}
}

/*
 * Edits the server's auto-forget setting: an on/off checkbox and a timeout shown as a number plus
 * a unit of minutes, hours or days. loadFrom splits the stored millisecond timeout into the
 * largest unit that divides it exactly. saveTo multiplies the typed number back by the chosen
 * unit. Field edits go to the inherited validateListener, while checkbox clicks first show or hide
 * the timeout row and then report the change.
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

public class AdminAutoForget extends SubSection implements ActionListener{

	private JCheckBox autoForgetBox;
	private JTextField quantityField;
	private JComboBox unitBox;
	/**
	 * Holds the timeout label, number field and unit combo, so the whole row can be hidden at once
	 * when auto-forget is off.
	 */
	private GbPanel configPanel;
	
	protected void initUI() {
		autoForgetBox = new JCheckBox(Language.get("ADMIN_AUTO_FORGET_BOX"));
		quantityField = TextField.getTextFieldForType(1, "10");
		// The order here is the index contract with loadFrom and saveTo: 0 is minutes, 1 is hours,
		// 2 is days.
		unitBox = new JComboBox(new String[] {Language.get("UNIT_MINUTES"), Language.get("UNIT_HOURS"), Language.get("UNIT_DAYS") });
		
		GbPanelWrapper blockWrapper = new GbPanelWrapper(rootComponent);
		
		JWrapLabel descriptionLabel = new JWrapLabel("<html>" + Language.get("ADMIN_AUTO_FORGET_DESC"));
		JLabel timeoutLabel = new JLabel(Language.get("ADMIN_AUTO_FORGET_TIMEOUT"));
		
		int Y=0;
		blockWrapper.add(descriptionLabel,	0,Y++,	3,1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(0,0,5,0));
		blockWrapper.add(autoForgetBox,		0,Y++,	3,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0,0,5,0));
		
		SwingUtil.setWidth(quantityField, QuaneVikLookAndFeel.scale(50));
		configPanel = new GbPanel();
		// The 30-pixel left inset indents the timeout row under the checkbox.
		configPanel.add(timeoutLabel,	0,0,	1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0,30,5,0));
		configPanel.add(quantityField,	1,0,	1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(0,5,5,0));
		// Only the unit combo has horizontal weight, so it takes the leftover width and keeps the
		// label and number packed to the left.
		configPanel.add(unitBox,		2,0,	1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0,5,5,0));
		blockWrapper.add(configPanel, 0,Y, 		1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(0,0,0,0));
		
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
		
		// Picks the largest unit that divides exactly. For example, 7,200,000 ms is not a multiple
		// of 86,400,000 but is a multiple of 3,600,000, so it shows as 2 hours.
		if (ms >= 24*60*60*1000 && (ms % (24*60*60*1000)) == 0) {
			// day setting
			quantityField.setText(Long.toString(ms/(24*60*60*1000)));
			unitBox.setSelectedIndex(2);
		} else if (ms >= 60*60*1000 && (ms % (60*60*1000)) == 0) {
			// hour setting
			quantityField.setText(Long.toString(ms/(60*60*1000)));
			unitBox.setSelectedIndex(1);
		} else {
			// minute setting
			quantityField.setText(Long.toString(ms/(60*1000)));
			unitBox.setSelectedIndex(0);
		}
		
		// Runs after the checkbox is set, so the timeout row's visibility matches the loaded
		// state.
		updateEnabled();
	}

	public void saveTo(ServerConfig config) {
		config.autoForgetEnabled = autoForgetBox.isSelected();
		
		// An empty field uses 10, which is then scaled by the unit, so an empty field with hours
		// selected saves 36,000,000 ms.
		long timeoutMS = 10;
		if (quantityField.getText().length()>0) timeoutMS = Long.parseLong(quantityField.getText());
		
		if (unitBox.getSelectedIndex() == 0) {
			// minutes
			timeoutMS = timeoutMS * (60*1000);
		} else if (unitBox.getSelectedIndex() == 1) {
			// hours
			timeoutMS = timeoutMS * (60*60*1000);
		} else if (unitBox.getSelectedIndex() == 2) {
			// days
			timeoutMS = timeoutMS * (24*60*60*1000);
		}
		config.autoForgetTimeoutMS = timeoutMS;
	}

	public void actionPerformed(ActionEvent e) {
		updateEnabled();
		contentChanged(checkIfValid());
	}
	
	private void updateEnabled() {
		boolean on = autoForgetBox.isSelected();
		
		configPanel.setVisible(on);
	}
}

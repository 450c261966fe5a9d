/*
 * Edits the list of machines blocked from remote access: the configured list goes to a
 * BlockedMachinePanel on load, and the panel's result is taken back on save. The panel gets this
 * section as its listener, and only events that come from the panel itself send a change
 * notification with the current validity.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.BlockedMachinePanel;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanelWrapper;

public class AdminBlocked extends SubSection implements ActionListener {
	private BlockedMachinePanel blockedMachinePanel;

	protected void initUI() {
		
		GbPanelWrapper blockWrapper = new GbPanelWrapper(rootComponent);
		
		JWrapLabel descriptionLabel = new JWrapLabel("<html>" + Language.get("ADMIN_BLOCK_LIST_DESC"));

		blockedMachinePanel = new BlockedMachinePanel(this);
		blockedMachinePanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		SwingUtil.setHeight(blockedMachinePanel, QuaneVikLookAndFeel.scale(100));
		
		int Y = 0;
		
		blockWrapper.add(descriptionLabel, 0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0,0,5,0));
		// A weight of 1 in both directions with BOTH fill lets the list take all the space left
		// under the description.
		blockWrapper.add(blockedMachinePanel, 0, Y++, 1, 1, 1, 1,	GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0,0,5,0));
	}

	public String getTitle() {
		return Language.get("ADMIN_BLOCK_LIST");
	}

	public void loadFrom(ServerConfig config) {
		blockedMachinePanel.load(config.blockedRemoteAccessMachines);
	}

	public void saveTo(ServerConfig config) {
		config.blockedRemoteAccessMachines = blockedMachinePanel.save();
	}

	public void actionPerformed(ActionEvent e) {
		// Events from any other source are ignored.
		if (e.getSource() == blockedMachinePanel) {
			contentChanged(checkIfValid());
		}
	}
}

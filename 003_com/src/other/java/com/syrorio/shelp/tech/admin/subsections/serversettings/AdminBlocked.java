/*
 * Edits the list of machines blocked from remote access by handing that list to a
 * BlockedMachinePanel for display and editing. loadFrom and saveTo pass the list directly between
 * ServerConfig and the panel. Action events from the panel are reported as content changes after
 * validation.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.BlockedMachinePanel;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanelWrapper;

public class AdminBlocked extends SubSection implements ActionListener {

	private BlockedMachinePanel blockedMachinePanel;
	
	protected void initUI() {
		GbPanelWrapper blockWrapper = new GbPanelWrapper(rootComponent);
		
		JWrapLabel descriptionLabel = new JWrapLabel("<html>" + Language.get("ADMIN_BLOCK_LIST_DESC"));
		
		blockedMachinePanel = new BlockedMachinePanel(this);
		blockedMachinePanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		// Sets a fixed scaled height of 100. Its weighty of 1 in the layout below lets it take
		// extra vertical room.
		SwingUtil.setHeight(blockedMachinePanel, QuaneVikLookAndFeel.scale(100));
		
		int Y=0;
		blockWrapper.add(descriptionLabel,	0,Y++,	1,1,1,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(0,0,5,0));
		blockWrapper.add(blockedMachinePanel,0,Y++,	1,1,1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0,0,5,0));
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
		// Only events whose source is the panel count as edits; other events are ignored.
		if (e.getSource() == blockedMachinePanel) {
			contentChanged(checkIfValid());
		}
	}

}

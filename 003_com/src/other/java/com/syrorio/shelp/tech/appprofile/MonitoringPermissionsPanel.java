/*
 * Shows four checkboxes bound to the monitoring permissions of the tech group tied to an app
 * profile: view monitoring data, view screenshots, view metrics and copy files. As in the group
 * limits panel, ProfileAccountsConfig signals readiness on the Swing event thread once the server
 * config is fetched. Only then does loadFromProfile copy the permission flags into the boxes. Any
 * checkbox action writes all four flags back to the group and requests an asynchronous save.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.techclient.TechClient;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.RootPaneContainer;

import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.GbPanel;

public class MonitoringPermissionsPanel extends BorderPanel implements ActionListener, ProfileAccountsConfig.ProfileAccountsReadyListener
{
	private AppProfile profile;
	private ProfileAccountsConfig pconfig;
	private TechClient client;
	private RootPaneContainer rpc;
	
	
	
	private JCheckBox viewData;
	private JCheckBox viewScreenshots;
	private JCheckBox viewMetrics;
	private JCheckBox doFileCopy;

	/**
	 * Holds back loadFromProfile until profileAccountsReady has run, so the boxes are never filled
	 * from an unfetched config.
	 */
	private boolean loadedConfig = false;
	
	public MonitoringPermissionsPanel(RootPaneContainer rpc, TechClient client, AppProfile profile, ProfileAccountsConfig config)
	{
		this.profile = profile;
		this.pconfig = config;
		this.client = client;
		this.rpc = rpc;
		
		config.addProfileAccountsReadyListener(this);
	
		
		GbPanel gb = new GbPanel(new ScaledInsets(3, 3, 3, 5));
		// Non-opaque so the outer panel's background shows through; each checkbox is made
		// non-opaque below for the same reason.
		gb.setOpaque(false);
 
		viewData = new JCheckBox(Language.get("ADMIN_GROUP_VIEW_MONITORING"));
		viewScreenshots = new JCheckBox(Language.get("ADMIN_GROUP_VIEW_SCREENSHOTS"));
		viewMetrics = new JCheckBox(Language.get("ADMIN_GROUP_VIEW_METRICS"));
		doFileCopy = new JCheckBox(Language.get("ADMIN_GROUP_COPY_MONITORING"));
		
		viewData.addActionListener(this);
		viewScreenshots.addActionListener(this);
		viewMetrics.addActionListener(this);
		doFileCopy.addActionListener(this);
	
		viewData.setOpaque(false);
		viewScreenshots.setOpaque(false);
		viewMetrics.setOpaque(false);
		doFileCopy.setOpaque(false);
	
		// One checkbox per grid row in column 0; N++ moves to the next row after each add.
		int N = 0;
		gb.add(viewData, 0, N++, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		gb.add(viewScreenshots, 0, N++, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		gb.add(viewMetrics, 0, N++, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		gb.add(doFileCopy, 0, N++, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		
		this.addWest(gb);
	}

	
	private void loadProfile()
	{
		// Because of getOrCreate, loading a profile that has no group creates one and requests a
		// save before the boxes are filled.
		TechGroup tg = pconfig.getOrCreateGroupForAppProfile(profile);
		
		// setSelected raises no ActionEvent, so filling the boxes here does not call
		// actionPerformed or trigger a save.
		viewData.setSelected(tg.getPermissions().canViewMonitoring());
		viewScreenshots.setSelected(tg.getPermissions().canViewScreenshots());
		viewMetrics.setSelected(tg.getPermissions().canViewMetrics());
	
		doFileCopy.setSelected(tg.getPermissions().canCopyFiles());
	}
	
	
	public void loadFromProfile(AppProfile profile)
	{
		this.profile = profile;
	
		if (loadedConfig)
			loadProfile();
	}

	@Override
	public void profileAccountsReady() 
	{
		// The flag is set first so that the loadFromProfile call below goes through to
		// loadProfile.
		loadedConfig = true;
		if (profile != null)
			loadFromProfile(profile);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Without a profile or a config there is nowhere to write, so the click only changes the
		// box.
		if (profile == null)
			return;
	
		if (pconfig == null)
			return;
	
		TechGroup tg = pconfig.getOrCreateGroupForAppProfile(profile);
		if (tg == null)
			return;
		
		// All four flags are written on every click, not just the toggled one, so the group always
		// matches the whole panel.
		tg.getPermissions().setCanViewMonitoring(viewData.isSelected());
		tg.getPermissions().setCanViewScreenshots(viewScreenshots.isSelected());
		tg.getPermissions().setCanViewMetrics(viewMetrics.isSelected());
		
		tg.getPermissions().setCanCopyFiles(doFileCopy.isSelected());
		
		// saveAsync tags the save "Profile", so the config's own change notice does not rerun
		// loadProfile on this panel.
		pconfig.saveAsync();
	}

}

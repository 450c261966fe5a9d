/*
 * Edits four monitoring permissions of the TechGroup that ProfileAccountsConfig links to an app
 * profile. The checkboxes are filled only after the config reports it is ready. Any single click
 * writes all four checkbox states back and starts an async save.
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

public class MonitoringPermissionsPanel extends BorderPanel implements ActionListener, ProfileAccountsConfig.ProfileAccountsReadyListener {
	AppProfile profile;
	ProfileAccountsConfig pconfig;
	TechClient client;
	RootPaneContainer rpc;
	
	JCheckBox viewData;
	JCheckBox viewScreenshots;
	JCheckBox viewMetrics;
	JCheckBox doFileCopy;
	
	public MonitoringPermissionsPanel(final RootPaneContainer rpc, TechClient client, AppProfile profile, ProfileAccountsConfig config) {
		this.profile = profile;
		this.pconfig = config;
		this.client = client;
		this.rpc = rpc;
		config.addProfileAccountsReadyListener(this);
		
		GbPanel gb = new GbPanel(new ScaledInsets(3,3,3,5));
		// The grid and the checkboxes are made non-opaque so that the parent's background shows
		// through.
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
		
		int N = 0;
		gb.add(viewData, 0,N++,1,1, 0,1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		gb.add(viewScreenshots, 0,N++,1,1, 0,1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		gb.add(viewMetrics, 0,N++,1,1, 0,1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		gb.add(doFileCopy, 0,N++,1,1, 0,1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		addWest(gb);
	}
	
	/**
	 * Depends on the config being loaded; loadFromProfile calls it only after profileAccountsReady
	 * has run.
	 */
	private void loadProfile() {
		TechGroup tg = pconfig.getOrCreateGroupForAppProfile(profile);
		viewData.setSelected(tg.getPermissions().canViewMonitoring());
		viewScreenshots.setSelected(tg.getPermissions().canViewScreenshots());
		viewMetrics.setSelected(tg.getPermissions().canViewMetrics());
		doFileCopy.setSelected(tg.getPermissions().canCopyFiles());
	}
	
	/**
	 * Until this is true, loadFromProfile only records the profile.
	 */
	boolean loadedConfig = false;

	public void loadFromProfile(AppProfile appProfile) {
		this.profile = appProfile; 
		if ( loadedConfig ) {
			loadProfile();
		}
	}

	@Override
	public void profileAccountsReady() {
		// A profile set earlier, by the constructor or by loadFromProfile, is loaded now that the
		// config is ready.
		this.loadedConfig = true;
		if ( profile != null ) {
			loadFromProfile(profile);
		}
	}

	/**
	 * All four values are written, not just the changed one, so the group always matches the
	 * checkboxes; nothing happens until both the profile and the group exist.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if ( profile == null ) { return; }
		if ( pconfig == null ) { return; }
		TechGroup tg = pconfig.getOrCreateGroupForAppProfile(profile);
		if ( tg == null ) { return; }
		
		tg.getPermissions().setCanViewMonitoring(viewData.isSelected());
		tg.getPermissions().setCanViewScreenshots(viewScreenshots.isSelected());
		tg.getPermissions().setCanViewMetrics(viewMetrics.isSelected());
		tg.getPermissions().setCanCopyFiles(doFileCopy.isSelected());

		pconfig.saveAsync();
	}
}

/*
 * Shows three checkboxes for the monitoring permissions (screenshots, metrics, file copy) of the
 * tech group tied to one app profile, and writes them back on each click. The accounts config
 * calls profileAccountsReady once the server config is available; that sets loadedConfig, so
 * loadFromProfile then fills the boxes from the group whether it is called before or after. Any
 * click copies all three box states into the group's permissions and asks the config to save
 * asynchronously. Both loading and saving go through getOrCreateGroupForAppProfile, so a profile
 * with no group gets one.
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

public class MonitoringPermissionsPanel extends BorderPanel implements ProfileAccountsConfig.ProfileAccountsReadyListener, ActionListener {
	
	/**
	 * Profile being edited, replaced by loadFromProfile; clicks are ignored while it is null.
	 */
	private AppProfile profile;
	private ProfileAccountsConfig pconfig;
	
	private TechClient client;
	private RootPaneContainer rpc;
	
	private JCheckBox viewScreenshots;
	private JCheckBox viewMetrics;
	private JCheckBox doFileCopy;
	
	/**
	 * Set once the accounts config reports ready; until then loadFromProfile only remembers the
	 * profile.
	 */
	private boolean loadedConfig=false;
	
	public MonitoringPermissionsPanel(RootPaneContainer rpc, TechClient client, AppProfile profile,ProfileAccountsConfig config) {
		this.profile=profile;
		this.pconfig=config;
		this.client=client;
		this.rpc=rpc;
		
		
		final GbPanel gb=new GbPanel(new ScaledInsets(3,16,3,5));
		gb.setOpaque(false);
		
		this.viewScreenshots=new JCheckBox(Language.get("ADMIN_GROUP_VIEW_SCREENSHOTS"));
		
		this.viewMetrics=new JCheckBox(Language.get("ADMIN_GROUP_VIEW_METRICS"));
		
		this.doFileCopy=new JCheckBox(Language.get("ADMIN_GROUP_COPY_MONITORING"));
		
		viewScreenshots.addActionListener(this);
		viewMetrics.addActionListener(this);
		doFileCopy.addActionListener(this);
		
		viewScreenshots.setOpaque(false);
		viewMetrics.setOpaque(false);
		doFileCopy.setOpaque(false);
		
		int N=0;
		gb.add(viewScreenshots,0,N++,1,1,0,1,GridBagConstraints.WEST,0);
		gb.add(viewMetrics,0,N++,1,1,0,1,GridBagConstraints.WEST,0);
		gb.add(doFileCopy,0,N++,1,1,0,1,GridBagConstraints.WEST,0);
		
		addWest(gb);
		
		// Registered last: if the config was already fetched, this triggers profileAccountsReady on
		// a TechThreadPool thread, which then finds the checkboxes built.
		config.addProfileAccountsReadyListener(this);
	}
	
	/**
	 * Fills the boxes from the group's permissions; setSelected does not fire action events, so
	 * loading does not trigger actionPerformed or a save.
	 */
	private void loadProfile() {
		TechGroup tg=pconfig.getOrCreateGroupForAppProfile(profile);
		this.viewScreenshots.setSelected(tg.getPermissions().canViewScreenshots());
		this.viewMetrics.setSelected(tg.getPermissions().canViewMetrics());
		this.doFileCopy.setSelected(tg.getPermissions().canCopyFiles());
		
	}
	
	/**
	 * Set the profile whose permissions are shown, and load them once the accounts config is ready.
	 * @param appProfile -- appProfile selected
	 */
	public void loadFromProfile(AppProfile appProfile) {
		this.profile=appProfile;
		if(loadedConfig) {
			loadProfile();
		}
	}

	@Override
	public void profileAccountsReady() {
		// Set before loading so that any later loadFromProfile call loads immediately.
		loadedConfig=true;
		if(profile!=null) {
			loadFromProfile(this.profile);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if(profile==null) {
			return;
		}
		if(pconfig==null) {
			return;
		}
		// All three boxes are written, not just the clicked one, so the group matches the whole
		// panel after each click.
		TechGroup tg=pconfig.getOrCreateGroupForAppProfile(profile);
		if(tg==null) {
			return;
		}
		tg.getPermissions().setCanViewScreenshots(viewScreenshots.isSelected());
		tg.getPermissions().setCanViewMetrics(viewMetrics.isSelected());
		tg.getPermissions().setCanCopyFiles(doFileCopy.isSelected());
		
		pconfig.saveAsync();
	}
	
	

}

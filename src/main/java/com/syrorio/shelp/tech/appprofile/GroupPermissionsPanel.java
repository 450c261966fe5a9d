/*
 * Edits the session limits and the file-transfer permission of the TechGroup that
 * ProfileAccountsConfig links to an app profile. The fields are filled only after the config
 * reports it is ready. Every checkbox click or key release writes all three values back to the
 * group and starts an async save.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.techclient.TechClient;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.BorderPanel;

public class GroupPermissionsPanel extends BorderPanel implements ActionListener, KeyListener, ProfileAccountsConfig.ProfileAccountsReadyListener {
	/**
	 * Final, yet it can still be null in setBackground if the superclass constructor calls that
	 * method before this field is assigned.
	 */
	private final ColorPropagatingGBPanel gb;
	AppProfile profile;
	ProfileAccountsConfig pconfig;
	TechClient client;
	RootPaneContainer rpc;
	
	JCheckBox allowFiles;
	JTextField group;
	JTextField user;
	
	public GroupPermissionsPanel(final RootPaneContainer rpc, TechClient client, AppProfile profile, ProfileAccountsConfig config) {
		this.profile = profile;
		this.pconfig = config;
		this.client = client;
		this.rpc = rpc;
		config.addProfileAccountsReadyListener(this);

		allowFiles = new JCheckBox(Language.get("GROUP_ACCESS_ALLOW_FILETRANSFER"));
		final JLabel maxGroup = new JLabel(Language.get("ADMIN_GROUP_MAX_SG_SESSIONS"));
		final JLabel maxUser = new JLabel(Language.get("ADMIN_USER_MAX_SG_SESSIONS"));
		
		gb = new ColorPropagatingGBPanel(new ScaledInsets(3,3,3,5));
		
		group = TextField.getTextFieldForType(1,Language.get("UNLIMITED"));
		user = TextField.getTextFieldForType(1,Language.get("UNLIMITED"));
		SwingUtil.setWidth(group,100);
		SwingUtil.setWidth(user,100);
		
		allowFiles.addActionListener(this);
		
		group.addKeyListener(this);
		user.addKeyListener(this);
		
		// N counts rows: row 0 holds the checkbox across both columns, row 1 the group limit and
		// row 2 the user limit.
		int N = 0;
		gb.add(allowFiles, 0,N++,2,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		gb.add(maxGroup, 0,N, 1,1, 0,1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		gb.add(group, 1,N++,1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		gb.add(maxUser, 0,N, 1,1, 0,1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		gb.add(user, 1,N++,1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		addCenter(gb);
	}
	
	public void setBackground(Color c) {
		super.setBackground(c);
		// The null check covers calls made during superclass construction.
		if ( gb != null ) { gb.setBackground(c); }
	}

	/**
	 * Depends on the config being loaded. A limit is shown as a number only when the group is
	 * limited and that limit is not -1; otherwise the field is cleared.
	 */
	private void loadProfile() {
		TechGroup tg = pconfig.getOrCreateGroupForAppProfile(profile);
		System.out.println("[Group Perms] Tech Group is " + tg.getName() + " / " + tg.getAssociatedAppProfileID());
		System.out.println("[Group Perms] Tech Group file transfer is " + tg.getPermissions().canUseFileTransfer());
		allowFiles.setSelected(tg.getPermissions().canUseFileTransfer());
		if ( tg.isSgConcurrencyLimited() ) {
			if ( tg.getMaxSgGroupConcurrency() != -1 ) {
				group.setText(tg.getMaxSgGroupConcurrency() + "");
			} else {
				group.setText(null);
			}
			if ( tg.getMaxSgUserConcurrency() != -1 ) {
				user.setText(tg.getMaxSgUserConcurrency() + "");
			} else {
				user.setText(null);
			}
		} else {
			group.setText(null);
			user.setText(null);
		}
	}
	
	/**
	 * Set once the config reports it is ready; until then, loadFromProfile only stores the
	 * profile.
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
		// A profile passed to the constructor or loaded before the config was ready is filled in
		// here.
		this.loadedConfig = true;
		if ( profile != null ) {
			loadFromProfile(profile);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Reuses the key handler so that a checkbox click also writes both limits.
		keyReleased(null);
	}

	@Override
	public void keyTyped(KeyEvent e) { }

	@Override
	public void keyPressed(KeyEvent e) { }

	// Apply the limits and file transfer setting to the group and save
	@Override
	public void keyReleased(KeyEvent e) {
		// Skips silently when there is no profile, config or group yet.
		if ( profile == null ) { return; }
		if ( pconfig == null ) { return; }
		TechGroup tg = pconfig.getOrCreateGroupForAppProfile(profile);
		if ( tg == null ) { return; }

		String grouptext = group.getText().trim();
		String usertext = user.getText().trim();
		int groupmax = 0;
		int usermax = 0;
		// Empty, negative or non-numeric text counts as 0: "5" gives 5, while "abc" and "-3" both
		// give 0.
		try { groupmax = Integer.parseInt(grouptext); } catch ( NumberFormatException nfe ) { }
		try { usermax = Integer.parseInt(usertext); } catch ( NumberFormatException nfe ) { }
		if ( groupmax < 0 ) { groupmax = 0; }
		if ( usermax < 0 ) { usermax = 0; }

		// 0 is stored as -1, the same value loadProfile displays as an empty field.
		if ( groupmax == 0 ) {
			tg.setMaxSgGroupConcurrency(-1);
		} else {
			tg.setMaxSgGroupConcurrency(groupmax);
		}
		if ( usermax == 0 ) {
			tg.setMaxSgUserConcurrency(-1);
		} else {
			tg.setMaxSgUserConcurrency(usermax);
		}

		tg.getPermissions().setCanUseFileTransfer(allowFiles.isSelected());
		pconfig.saveAsync();
	}
}

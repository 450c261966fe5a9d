/*
 * Edits two concurrent-session limits of the tech group tied to an app profile through two numeric
 * text fields. The panel registers with ProfileAccountsConfig, which calls profileAccountsReady on
 * the Swing event thread once the server config has been fetched. Only after that do
 * loadFromProfile calls copy the group's limits into the fields. Each key release parses both
 * fields, writes the limits back to the group (fetched or created through the same config object)
 * and requests an asynchronous save. A stored limit of -1 shows as an empty field, and empty, zero
 * or unparseable input is written back as -1.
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

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.BorderPanel;

public class GroupPermissionsPanel extends BorderPanel implements ActionListener, KeyListener, ProfileAccountsConfig.ProfileAccountsReadyListener
{
	private final ColorPropagatingGBPanel rootComponent;
	private AppProfile profile;
	private ProfileAccountsConfig pconfig;
	private TechClient client;
	private RootPaneContainer rpc;
	
	private JTextField group;
	private JTextField user;

	/**
	 * Set by profileAccountsReady; until it is true, loadFromProfile only records the profile, so
	 * the fields are never filled from a config that has not been fetched.
	 */
	private boolean loadedConfig = false;
	
	public GroupPermissionsPanel(RootPaneContainer rpc, TechClient client, AppProfile profile, ProfileAccountsConfig config)
	{
		this.profile = profile;
		this.pconfig = config;
		this.client = client;
		this.rpc = rpc;
		
		// If the config is already fetched, registering queues a ready callback with invokeLater
		// instead of running it inside this call.
		config.addProfileAccountsReadyListener(this);
		
		JLabel maxGroup = new JLabel(Language.get("ADMIN_GROUP_MAX_SG_SESSIONS"));
		JLabel maxUser = new JLabel(Language.get("ADMIN_USER_MAX_SG_SESSIONS"));
		
		rootComponent = new ColorPropagatingGBPanel(new ScaledInsets(3, 3, 3, 5));
		
		group = TextField.getTextFieldForType(1, Language.get("UNLIMITED"));
		user = TextField.getTextFieldForType(1, Language.get("UNLIMITED"));
		
		SwingUtil.setWidth(group, QuaneVikLookAndFeel.scale(100));
		SwingUtil.setWidth(user, QuaneVikLookAndFeel.scale(100));
		
		group.addKeyListener(this);
		user.addKeyListener(this);
		
		// N is the grid row: each label goes in column 0 and its field in column 1 of the same
		// row, and the post-increment moves on to the next row.
		int N = 0;
		rootComponent.add(maxGroup, 0, N, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		rootComponent.add(group 	 , 1, N++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		
		rootComponent.add(maxUser, 0, N, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		rootComponent.add(user 	 , 1, N++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		
		
		this.addCenter(rootComponent);
	}

	@Override
	public void setBackground(Color c)
	{
		super.setBackground(c);
		// The null check covers calls made while the superclass constructor runs, before
		// rootComponent is assigned.
		if (rootComponent != null)
			rootComponent.setBackground(c);
	}
	
	private void loadProfile()
	{
		// The group is looked up on each load; when none exists yet for the profile, getOrCreate
		// adds one and requests a save.
		TechGroup tg = pconfig.getOrCreateGroupForAppProfile(profile);
		
		
		System.out.println("[Group Perms] Tech Group is " + tg.getName() + " / " + tg.getAssociatedAppProfileID());
		
		
		// When the group is not concurrency-limited, both fields are cleared whatever maxima are
		// stored; otherwise a stored -1 also shows as empty, e.g. group max 5 and user max -1 give
		// "5" and an empty user field.
		if (tg.isSgConcurrencyLimited())
		{
			if (tg.getMaxSgGroupConcurrency() != -1)
				group.setText(String.valueOf(tg.getMaxSgGroupConcurrency()));
			else
				group.setText(null);
			
			if (tg.getMaxSgUserConcurrency() != -1)
				user.setText(String.valueOf(tg.getMaxSgUserConcurrency()));
			else
				user.setText(null);
		}
		else
		{
			group.setText(null);
			user.setText(null);
		}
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
		// The flag is set before the reload so that the loadFromProfile call below actually
		// reaches loadProfile.
		loadedConfig = true;
		if (profile != null)
			loadFromProfile(profile);
	}

	/**
	 * Sends any action event down the same save path as a key release; keyReleased never reads its
	 * argument.
	 */
	@Override public void actionPerformed(ActionEvent e) { keyReleased(null); }

	@Override public void keyTyped(KeyEvent e) {}

	@Override public void keyPressed(KeyEvent e) {}

	@Override
	public void keyReleased(KeyEvent e) 
	{
		if (profile == null)
			return;
		
		if (pconfig == null)
			return;
		
		TechGroup tg = pconfig.getOrCreateGroupForAppProfile(profile);

		if (tg == null)
			return;

		// Each save writes both limits, whichever field was typed in, so the group always mirrors
		// both fields.
		String grouptext = group.getText().trim();
		String usertext = user.getText().trim();
		
		int groupmax = 0;
		int usermax = 0;
		
		try
		{
			// Unparseable text leaves the value at 0, so "", "abc" or "2.5" all end up stored as
			// unlimited.
			groupmax = Integer.parseInt(grouptext);
		}
		catch (NumberFormatException e1) {}

		try
		{
			usermax = Integer.parseInt(usertext);
		}
		catch (NumberFormatException e1) {}
		
		
		// Negative entries are clamped to 0 and so also become unlimited: "-3" gives 0 and then -1
		// is stored, while "4" is stored as 4.
		if (groupmax < 0)
			groupmax = 0;

		if (usermax < 0)
			usermax = 0;
		
		// 0 means unlimited, stored as -1
		if (groupmax == 0)
			tg.setMaxSgGroupConcurrency(-1);
		else
			tg.setMaxSgGroupConcurrency(groupmax);
		
		if (usermax == 0)
			tg.setMaxSgUserConcurrency(-1);
		else
			tg.setMaxSgUserConcurrency(usermax);
		
		pconfig.saveAsync();
	}
}

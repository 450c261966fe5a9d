/*
 * Edits two session limits, per group and per user, for the tech group tied to one app profile.
 * The fields are filled only after the ProfileAccountsConfig reports ready through
 * profileAccountsReady; before that, loadFromProfile only records the profile. Each key release in
 * either field parses both fields, writes them into the group's session limits and asks the config
 * to save asynchronously. A blank, unparsable, zero or negative entry is stored as -1, shown as an
 * empty field.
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

public class GroupPermissionsPanel extends BorderPanel implements
		ProfileAccountsConfig.ProfileAccountsReadyListener, ActionListener,
		KeyListener {
	/**
	 * The null check in setBackground covers calls made before the constructor assigns this field.
	 */
	private final ColorPropagatingGBPanel rootComponent;
	private AppProfile profile;
	private ProfileAccountsConfig pconfig;
	//
	private TechClient client;
	private RootPaneContainer rpc;
	private JTextField group;
	private JTextField user;
	//
	private boolean loadedConfig = false;

	public GroupPermissionsPanel( RootPaneContainer rpc, TechClient client,
                                  AppProfile profile, ProfileAccountsConfig config ) {
		this.profile = profile;
		this.pconfig = config;
		this.client = client;
		this.rpc = rpc;
		JLabel maxGroup = new JLabel( Language.get("ADMIN_GROUP_MAX_SG_SESSIONS") );
		JLabel maxUser = new JLabel( Language.get("ADMIN_USER_MAX_SG_SESSIONS") );
		rootComponent = new ColorPropagatingGBPanel( new ScaledInsets( 3, 3,
				3, 5 ) );
		group = TextField.getTextFieldForType( 1,
				Language.get("UNLIMITED") );
		user = TextField.getTextFieldForType( 1,
				Language.get("UNLIMITED") );
		SwingUtil.setWidth( group, QuaneVikLookAndFeel.scale(100) );
		SwingUtil.setWidth( user, QuaneVikLookAndFeel.scale(100) );
		group.addKeyListener( this );
		user.addKeyListener( this );
		// Row counter: the group limit goes in row 0 and the user limit in row 1.
		int N = 0;
		rootComponent.add( maxGroup, 0, N, 1, 1, 0, 1, GridBagConstraints.WEST,
				GridBagConstraints.NONE );
		rootComponent.add( group, 1, N++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE );
		rootComponent.add( maxUser, 0, N, 1, 1, 0, 1, GridBagConstraints.WEST,
				GridBagConstraints.NONE );
		rootComponent.add( user, 1, N++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE );
		addCenter( rootComponent );
		// Registered only after the fields exist, because the ready callback writes into them.
		config.addProfileAccountsReadyListener( this );
	}
	
	public void setBackground(Color c){
		super.setBackground( c );
		if (rootComponent != null)
			rootComponent.setBackground(c);
	}

	private void loadProfile() {
		// Looks up the profile's tech group, or creates it if it does not exist yet.
		TechGroup tg = pconfig.getOrCreateGroupForAppProfile(profile);
        System.out.println("[Group Perms] Tech Group is " + tg.getName() + " / " + tg.getAssociatedAppProfileID());
		TechGroup.TechGroupSessionLimits sessionLimits = tg.getSessionLimits( false );
		// When concurrency is not limited, both fields are blank. Otherwise each -1 becomes a
		// blank field; for example, group 5 and user -1 show "5" and an empty field.
		if ( sessionLimits.isSgConcurrencyLimited() ) {
			int max = sessionLimits.getMaxSgGroupConcurrency();
			if ( max != -1 )
				group.setText( String.valueOf( max ) );
			else
				group.setText( null );
			max = sessionLimits.getMaxSgUserConcurrency();
			if ( max != -1 )
				user.setText( String.valueOf( max ) );
			else
				user.setText( null );
		} else {
			group.setText( null );
			user.setText( null );
		}
	}

	/**
	 * Records the profile every time but fills the fields only once the config has loaded; until
	 * then profileAccountsReady will do it.
	 */
	public void loadFromProfile( AppProfile appProfile ) {
		this.profile = appProfile;
		if ( loadedConfig )
			loadProfile();
	}


	@Override
	public void profileAccountsReady() {
		// The flag is set before loading, so loadFromProfile actually fills the fields.
		loadedConfig = true;
		if ( profile != null )
			loadFromProfile( profile );
	}

	@Override
	public void actionPerformed( ActionEvent e ) {
		// Reuses the key handler; the null event is fine because keyReleased never reads its
		// event.
		keyReleased( null );
	}

	@Override
	public void keyTyped( KeyEvent e ) {
	}

	@Override
	public void keyPressed( KeyEvent e ) {
	}

	@Override
	public void keyReleased( KeyEvent e ) {
		if ( profile == null )
			return;
		if ( pconfig == null )
			return;
		TechGroup tg = pconfig.getOrCreateGroupForAppProfile(profile);
		if (tg == null)
			return;
		String grouptext = group.getText().trim();
		String usertext = user.getText().trim();
		// Text that does not parse leaves its value at 0, which, like negatives, is stored as -1.
		// For example, "3" and "abc" give a group limit of 3 and no user limit.
		int groupmax = 0, usermax = 0;
		try {
			groupmax = Integer.parseInt( grouptext );
		} catch ( NumberFormatException e1 ) {
		}
		try {
			usermax = Integer.parseInt( usertext );
		} catch ( NumberFormatException e1 ) {
		}
		if ( groupmax < 0 )
			groupmax = 0;
		if ( usermax < 0 )
			usermax = 0;
		TechGroup.TechGroupSessionLimits sessionLimits = tg.getSessionLimits( false );
		if ( groupmax == 0 )
			sessionLimits.setMaxSgGroupConcurrency( -1 );
		else
			sessionLimits.setMaxSgGroupConcurrency( groupmax );
		if ( usermax == 0 )
			sessionLimits.setMaxSgUserConcurrency( -1 );
		else
			sessionLimits.setMaxSgUserConcurrency( usermax );
		// Runs on every key release, so each keystroke starts its own asynchronous save.
		pconfig.saveAsync();
	}
}

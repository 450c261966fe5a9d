/*
 * Builds a Swing settings panel where technician login methods are switched on and configured: a
 * multi-tier section, LDAP, RADIUS and a password section, stacked in a striped content panel.
 * Each user change to a checkbox, radio button or LDAP text field first calls updateEnabled, which
 * shows or hides controls from the check states plus the server-configured flags, and then calls
 * the abstract save(). Subclasses supply save() and the jumps to server configuration, and read
 * the state back through the protected use* getters and saveLDAPSettings. LDAP picker, search and
 * login tests, and the RADIUS login test, run on background threads through techClient and report
 * back in glass dialogs.
 */
package com.syrorio.shelp.tech.admin;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.common.login.TechUiLoginGlassDialog;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.Templates;
import com.syrorio.shelp.proxy.config.LazyHashPassword;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;
import com.syrorio.shelp.tech.utils.TechGroupSummaryLabel;
import com.syrorio.shelp.util.ErrorDialogs;
import com.syrorio.shelp.util.ListDialog;
import com.syrorio.shelp.util.PleaseWaitDialog;
import com.syrorio.shelp.util.progress.SHProgressAnimatedIcon;
import com.syrorio.shelp.util.swing.ExampleLabel;
import com.syrorio.utils.authentication.LDAPProperties;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JWrapCheckBox;
import utils.swing.components.JWrapLabel;
import utils.swing.components.RoundBorderPanel;
import utils.swing.components.StrippedContentPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

/**
 * Panel for configuring technician authentication: multi-tier, LDAP, RADIUS and password
 */
public abstract class AuthenticationPanel implements ActionListener, KeyListener {


	/**
	 * Shown in place of the RADIUS checkbox while radiusServerConfigured is false; its button
	 * calls switchToRadiusServerConfig.
	 */
	private GbPanel radiusWarning;

	/**
	 * LDAP counterpart of radiusWarning, shown while ldapServerConfigured is false, with a button
	 * that calls switchToLDAPServerConfig.
	 */
	private GbPanel ldapWarning;

	private JButton configureRadiusServerButton;

	private JButton configureLDAPServerButton;

	/**
	 * The three server flags are written only by setConfiguredServers and are read in
	 * updateEnabled, where they gate whether each section's controls can be used at all.
	 */
	private boolean ldapServerConfigured;

	private boolean radiusServerConfigured;

	private boolean emailServerConfigured;

	/**
	 * Stays null until setTechClient is called; the picker dialogs and every test thread call
	 * through it, so it must be set before those buttons are pressed.
	 */
	private TechClient techClient;

	/**
	 * Groups picked in simple LDAP mode; null or an empty array shows the all-users label, and
	 * updateLDAPSummaryLabels turns an empty array into null.
	 */
	private String[] ldapGroupDNs = null;

	/**
	 * Passed to PasswordDialog as its name; null until setPasswordName is called.
	 */
	private String passwordName;

	/**
	 * Replaced only when the password dialog closes with OK, after which save() runs, so a
	 * subclass can read the new value there.
	 */
	public LazyHashPassword password = null;

	/**
	 * Called after every user edit, including each key release in the LDAP fields, so it runs many
	 * times while someone types.
	 */
	public abstract void save();
	/**
	 * Called from the configure buttons in the RADIUS and LDAP warning rows, and, for email, from
	 * the multi-tier section.
	 */
	public abstract void switchToRadiusServerConfig();
	public abstract void switchToLDAPServerConfig();
	public abstract void switchToEmailServerConfig();

	/**
	 * Copies the LDAP UI into the given properties: the base DN is always copied, and then either
	 * the picked groups (simple mode) or the filter text (advanced mode). The groups field gets
	 * the same array object that ldapGroupDNs refers to. The test threads call this on a fresh
	 * LDAPProperties, so a test uses the current field contents.
	 */
	protected void saveLDAPSettings(LDAPProperties ldapProperties) {
		ldapProperties.baseDN = ldapSearchBaseField.getText();
		if (ldapSimpleButton.isSelected()) {
			ldapProperties.setSimple();
			ldapProperties.groups = ldapGroupDNs;
		} else {
			ldapProperties.setAdvanced();
			ldapProperties.filter = ldapFilterField.getText();
		}
	}

	/**
	 * Every component exists once construction is done, so the setters and getters below can be
	 * called right away.
	 */
	public AuthenticationPanel() {
		initUI();
	}

	public GbPanel getRootComponent() {
		return rootComponent;
	}

	/**
	 * Field initializers run in textual order before the constructor body, so rootComponent exists
	 * when contentPanel is built from it and when initUI runs.
	 */
	private GbPanel rootComponent = new GbPanel();

	private StrippedContentPanel contentPanel = new SHStrippedContentPanel(rootComponent);

	private ColorPropagatingGBPanel multiTierPanel;

	public MultiTierConfigPanel multiTierConfig;

	private ColorPropagatingGBPanel passwordPanel;

	private JWrapCheckBox passwordCheckBox;

	private JButton setPasswordButton;

	/**
	 * Adds the sections in display order: multi-tier, LDAP, RADIUS, password. The filler keeps
	 * them at the top, and setBackgroundColours is called only after all content has been added.
	 */
	public void initUI() {
		contentPanel.setBackgroundColors(SHStyle.PANEL_BACKGROUND_MEDIUM,SHStyle.PANEL_BACKGROUND_LIGHT);

		multiTierPanel = initMultiTierPanel();
		contentPanel.addContent(multiTierPanel,Language.get("GROUP_MULTITIER"));

		ldapPanel = initLDAPPanel();
		contentPanel.addContent(ldapPanel,Language.get("GROUP_LDAP"));

		radiusPanel = initRadiusPanel();
		contentPanel.addContent(radiusPanel,Language.get("GROUP_RADIUS"));

		passwordPanel = initPasswordPanel();
		contentPanel.addContent(passwordPanel,Language.get("GROUP_PASSWORD"));
		contentPanel.addVerticalFiller();
		contentPanel.setBackgroundColours();
	}

	/**
	 * Also hands the client to the multi-tier section, which keeps its own reference.
	 */
	public void setTechClient(TechClient techClient) {
		this.techClient = techClient;
		multiTierConfig.setTechClient(techClient);
	}


	/**
	 * The RADIUS section has a warning row, the enable checkbox, the settings panel and a
	 * test-login button; updateEnabled decides which of them is visible.
	 */
	private ColorPropagatingGBPanel initRadiusPanel() {
		radiusPanel = new ColorPropagatingGBPanel();
		radiusPanel.setBorder(SHBorderFactory.createEmptyBorder(0,5,10,5));

		radiusCheckBox = new JWrapCheckBox("<html>"+Language.get("RADIUS_DESCRIPTION")+"</html>");
		radiusCheckBox.getCheckBoxComponent().addActionListener(this);
		radiusCheckBox.setBackground(SHStyle.PANEL_BACKGROUND_MEDIUM);


		configureRadiusServerButton = new JButton(Language.get("CONFIGURE_RADIUS"));
		configureRadiusServerButton.addActionListener(this);

		radiusWarning = new GbPanel();
		radiusWarning.add(new JLabel(Language.get("RADIUS_WARNING")),0,0,1,1,1,1,17,2,new ScaledInsets(5,5,5,5));
		radiusWarning.add(configureRadiusServerButton,1,0,1,1,0,1,17,2,new ScaledInsets(5,5,5,0));

		radiusTestLoginButton = new JButton(Language.get("RADIUS_TEST_LOGIN"));
		radiusTestLoginButton.addActionListener(this);

		radiusSettingsPanel = new GbPanel(new ScaledInsets(3,3,3,3));
		radiusSettingsPanel.setBackground(SHStyle.PANEL_BACKGROUND_MEDIUM);

		int Y=0;
		radiusPanel.add(radiusWarning,0,Y++,1,1,1,0,17,1,new ScaledInsets(0,0,0,0));
		radiusPanel.add(radiusCheckBox.getRootComponent(),0, Y++, 1, 1, 1, 0, 10, 1, new ScaledInsets(0, 0, 0, 0));
		radiusPanel.add(radiusSettingsPanel,0,Y++,1,1,1,1,10,2,new ScaledInsets(20,0,0,0));
		radiusPanel.add(radiusTestLoginButton,0,Y++,1,1,1,1,10,0,new ScaledInsets(10,0,0,0));

		return radiusPanel;
	}

	/**
	 * The LDAP section has a warning row, the enable checkbox, and ldapContents holding the base
	 * DN row, the simple/advanced radio buttons and one bordered box. The box holds both the group
	 * picker (simple) and the filter editor (advanced), and only the selected one is shown.
	 */
	private ColorPropagatingGBPanel initLDAPPanel() {
		ldapPanel = new ColorPropagatingGBPanel();

		ldapPanel.setBorder(SHBorderFactory.createEmptyBorder(0,5,10,5));


		configureLDAPServerButton = new JButton(Language.get("CONFIGURE_LDAP"));
		configureLDAPServerButton.addActionListener(this);

		ldapWarning = new GbPanel();
		ldapWarning.add(new JLabel(Language.get("LDAP_WARNING")),0,0,1,1,1,1,17,2,new ScaledInsets(5,5,5,5));
		ldapWarning.add(configureLDAPServerButton,1,0,1,1,0,1,17,2,new ScaledInsets(5,5,5,0));

		JLabel baseDescription = new JWrapLabel("<html>"+Language.get("GROUP_LDAP_BASE_DESC")+"</html>");
		JLabel baseEg = new ExampleLabel(Language.get("EXAMPLE")+": "+(OemBranding.OEM_IS_SH ? "dc=domain,dc=brand-a,dc=example" : "dc=domain,dc=brand-b,dc=example"));
		JLabel baseLabel = new JLabel(Language.get("GROUP_LDAP_BASE_LABEL"));

		ldapAdvancedPanel = new GbPanel();

		JLabel filterDescription = new JWrapLabel("<html>"+Language.get("GROUP_LABEL_FILTER_DESC")+"</html>");
		JLabel filterLabel = new JLabel(Language.get("GROUP_LDAP_FILTER_LABEL"));
		JLabel filterEg = new ExampleLabel(Language.get("EXAMPLE")+": "+"(sAMAccountName=${Username})");

		testSearchButton = new JButton(Language.get("GROUP_LDAP_TEST_SEARCH"));
		testSearchButton.addActionListener(this);

		ldapSearchBaseField = new JTextField();
		ldapFilterField = new JTextField();

		SwingUtil.setWidth(ldapSearchBaseField,QuaneVikLookAndFeel.scale(250));
		SwingUtil.setWidth(ldapFilterField,QuaneVikLookAndFeel.scale(250));

		ldapSearchBaseField.addKeyListener(this);
		ldapFilterField.addKeyListener(this);

		int Y=0;

		ldapAdvancedPanel.add(filterDescription, 0,Y++,3,1,1,0,10,2,new ScaledInsets(0,0,0,0));
		ldapAdvancedPanel.add(filterLabel,0,Y,1,1,0,0,13,0,new ScaledInsets(5,0,0,5));
		ldapAdvancedPanel.add(ldapFilterField,1,Y,1,1,0,0,17,0,new ScaledInsets(5,0,0,0));
		ldapAdvancedPanel.add(testSearchButton,2,Y++,1,1,1,0,17,0,new ScaledInsets(5,0,0,0));
		ldapAdvancedPanel.add(filterEg, 1,Y,2,1,1,0,17,0,new ScaledInsets(2,0,5,5));

		// The filter field and the segmented test button are given the same height so they line up
		// as one control.
		SwingUtil.setSizesToTallest(new JComponent[] {ldapFilterField,testSearchButton});
		SHButtonUI.makeButtonSegmentedRight(testSearchButton);


		ldapSimplePanel = new ColorPropagatingGBPanel();

		JLabel desc = new JLabel(Language.get("LDAP_PICK_GROUPS_DESC"));
		groupSummaryLabel  = new TechGroupSummaryLabel(false);
		allGroupsLabel = new JLabel(Language.get("LDAP_ALL_USERS"));
		selectGroupsButton = new JButton(Language.get("LDAP_FILTER_BUTTON"));
		selectGroupsButton.setIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"));
		selectGroupsButton.addActionListener(this);

		ldapSimplePanel.add(desc,0,0,3,1,1,1,17,2,new ScaledInsets(0,0,0,0));
		ldapSimplePanel.add(groupSummaryLabel.getRootComponent(),0,1,1,1,1,1,17,2,new ScaledInsets(5,0,0,5));
		ldapSimplePanel.add(allGroupsLabel,1,1,1,1,1,1,17,2,new ScaledInsets(5,0,0,5));

		ldapSimplePanel.add(selectGroupsButton,2,1,1,1,0,1,13,2,new ScaledInsets(5,0,0,0));
		// The summary label starts hidden with the all-users label showing, which matches
		// ldapGroupDNs starting as null.
		groupSummaryLabel.getRootComponent().setVisible(false);


		ldapCheckBox = new JWrapCheckBox("<html>"+Language.get("GROUP_LDAP_DESCRIPTION")+"</html>");
		ldapCheckBox.getCheckBoxComponent().addActionListener(this);

		ldapTestLoginButton = new JButton(Language.get("GROUP_LDAP_TEST_LOGIN"));
		ldapTestLoginButton.addActionListener(this);



		// Both stay hidden until updateEnabled finds LDAP both selected and configured.
		ldapAdvancedPanel.setVisible(false);
		ldapTestLoginButton.setVisible(false);

		ldapSimpleButton = new JRadioButton(Language.get("LDAP_SIMPLE"));
		ldapAdvancedButton = new JRadioButton(Language.get("LDAP_ADVANCED"));
		ldapSimpleButton.addActionListener(this);
		ldapAdvancedButton.addActionListener(this);

		ButtonGroup bg = new ButtonGroup();
		bg.add(ldapSimpleButton);
		bg.add(ldapAdvancedButton);
		// Simple mode is the default until setLDAPProperties loads stored settings.
		ldapSimpleButton.setSelected(true);

		int Y1=0;
		ldapPanel.add(ldapWarning,0,Y1++,2,1,1,0,17,1,new ScaledInsets(0,0,0,0));
		ldapPanel.add(ldapCheckBox.getRootComponent(),0,Y1++,2,1,1,0,10,2,new ScaledInsets(0,0,0,0));
		// Hidden until updateEnabled sets it visible, which needs LDAP both selected and
		// configured.
		ldapContents = new ColorPropagatingGBPanel();
		ldapContents.setVisible(false);

		baseDescription.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

		searchBaseDN = new JButton(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"));
		SHButtonUI.makeButtonSegmentedRight(searchBaseDN);

		JPanel searchBasePanel = new JPanel(new BorderLayout());

		searchBasePanel.add(ldapSearchBaseField,BorderLayout.CENTER);
		searchBasePanel.add(searchBaseDN,BorderLayout.EAST);
		searchBaseDN.addActionListener(this);

		GbPanel baseDNPanel = new GbPanel();
		baseDNPanel.add(baseLabel,    0,Y1  ,1,1,0,1,17,0,new ScaledInsets(5,0,0,5));
		baseDNPanel.add(searchBasePanel, 1,Y1  ,1,1,0,1,17,0,new ScaledInsets(5,0,0,0));
		baseDNPanel.add(baseDescription, 2,Y1++,1,1,1,1,17,2,new ScaledInsets(5,10,0,0));
		baseDNPanel.add(baseEg,  1,Y1++,2,1,0,1,17,0,new ScaledInsets(2,0,0,0));

		// Restarts the row count for ldapContents; after its four rows Y1 is 4, so ldapContents is
		// placed on row 4 of ldapPanel, below the warning on row 0 and the checkbox on row 1.
		Y1=0;

		ldapContents.add(baseDNPanel,0,Y1++,2,1,1,1,10,2,new ScaledInsets(10,0,0,0));
		ldapContents.add(ldapSimpleButton,0,Y1,1,1,1,1,10,2,new ScaledInsets(10,0,0,0));
		ldapContents.add(ldapTestLoginButton,1,Y1++,1,2,0,1,13,0,new ScaledInsets(10,0,0,0));
		ldapContents.add(ldapAdvancedButton,0,Y1++,1,1,1,1,10,2,new ScaledInsets(3,0,0,0));
		RoundBorderPanel border = new RoundBorderPanel();
		// Both mode panels go into one wrapper so they share a single rounded border, placed on
		// rows 0 and 1.
		GbPanelWrapper gbPanelWrapper = new GbPanelWrapper(border);
		gbPanelWrapper.add(ldapSimplePanel,0,0,2,1,1,1,10,2,new ScaledInsets(0,0,0,0));
		gbPanelWrapper.add(ldapAdvancedPanel,0,1,2,1,1,1,10,2,new ScaledInsets(0,0,0,0));

		ldapSimplePanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		ldapAdvancedPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

		ldapContents.add(border,0,Y1++,2,1,1,1,10,2,new ScaledInsets(3,0,0,0));
		ldapAdvancedPanel.setVisible(false);
		ldapPanel.add(ldapContents,0,Y1++,2,1,1,0,10,1,new ScaledInsets(0,0,0,0));
		return ldapPanel;
	}

	/**
	 * The set-password button stays hidden until the checkbox is ticked, through updateEnabled.
	 */
	private ColorPropagatingGBPanel initPasswordPanel() {
		passwordPanel = new ColorPropagatingGBPanel();
		passwordPanel.setBorder(SHBorderFactory.createEmptyBorder(0,5,10,5));

		passwordCheckBox = new JWrapCheckBox("<html>"+Language.get("GROUP_PASSWORD_DESCRIPTION")+"</html>");
		passwordCheckBox.getCheckBoxComponent().addActionListener(this);

		setPasswordButton = new JButton(Language.get("ADMIN_PASSWORD"),ImageLoader.getImageIcon("images/svg/general/lock.svg,16"));
		setPasswordButton.addActionListener(this);
		setPasswordButton.setVisible(false);


		int Y = 0;
		passwordPanel.add(passwordCheckBox.getRootComponent(),0,Y++,1,1,1,0,10,2,new ScaledInsets(0,0,0,0));
		passwordPanel.add(setPasswordButton,0,Y++,1,1,1,1,10,0,new ScaledInsets(30,0,0,0));


		return passwordPanel;
	}

	/**
	 * Wraps a MultiTierConfigPanel built with the two-tier activation email templates.
	 */
	private ColorPropagatingGBPanel initMultiTierPanel() {
		multiTierPanel = new ColorPropagatingGBPanel();

		multiTierPanel.setBorder(SHBorderFactory.createEmptyBorder(0,5,10,5));

		// Anonymous subclass that routes the section's save and email-server requests back into
		// this panel's abstract methods and reports isAdmin as false.
		multiTierConfig = new MultiTierConfigPanel(Templates.twoTierActivationSubject, Templates.twoTierActivationContent, false) {

			@Override
			public void saveSettings() {
				AuthenticationPanel.this.save();
			}

			@Override
			public void launchAppBasedConfiguration() {

			}

			@Override
			public void switchToEmailServerConfig() {
				AuthenticationPanel.this.switchToEmailServerConfig();
			}

			@Override
			public boolean isAdmin() {
				return false;
			}
		};


		multiTierConfig.setBackground(SHStyle.PANEL_BACKGROUND_MEDIUM);

		int Y = 0;
		multiTierPanel.add(multiTierConfig.getRootComponent(),0,Y++,1,1,1,1,10,1,new ScaledInsets(0,0,0,0));


		return multiTierPanel;
	}


	/**
	 * Sends each event by its source component. Most branches compare by reference; the checkbox
	 * sources are the inner components of the JWrapCheckBox wrappers.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(ldapCheckBox.getCheckBoxComponent())
				|| e.getSource().equals(passwordCheckBox.getCheckBoxComponent())
				|| e.getSource().equals(radiusCheckBox.getCheckBoxComponent())
				|| e.getSource()==ldapSimpleButton
				|| e.getSource() ==ldapAdvancedButton) {
			// Visibility is updated before saving, so the UI matches the new check state even if
			// save() fails.
			updateEnabled();
			save();
		}
		else if (e.getSource() == selectGroupsButton) {
			// The button is disabled and shows a spinner so it cannot be started twice;
			// selectLDAPGroups restores it in its finally block once the picker work ends, whether
			// it succeeded or failed.
			selectGroupsButton.setIcon(new SHProgressAnimatedIcon());
			selectGroupsButton.setEnabled(false);
			new Thread() {
				@Override
				public void run() {
					selectLDAPGroups();
				}
			}.start();
		}
		else if (e.getSource() == searchBaseDN) {
			searchBaseDN.setIcon(new SHProgressAnimatedIcon());
			searchBaseDN.setEnabled(false);
			new Thread() {
				@Override
				public void run() {
					selectLDAPBase();
				}
			}.start();
		}
		else if (e.getSource().equals(setPasswordButton)) {
			// Nothing changes unless the dialog reports OK; on OK, a LazyHashPassword is built
			// from the entered password and saved straight away.
			PasswordDialog dialog = new PasswordDialog(SwingUtil.getRootPaneContainer(rootComponent), false, passwordName,null,false);
			if (dialog.isOK()) {
				password = LazyHashPassword.createWithNewPassword(new String(dialog.getSetPassword()));
				save();
			}
		}
		else if (e.getSource().equals(testSearchButton)) {
			new TestLDAPSearchThread().start();
		}
		else if (e.getSource().equals(ldapTestLoginButton)) {
			// A test starts only when the login dialog returns credentials with both a username
			// and a password; otherwise the press does nothing.
			TechUiLoginGlassDialog dialog = new TechUiLoginGlassDialog(SwingUtil.getRootPaneContainer(rootComponent), null, false, false, null);
			TechCredentials credentials = dialog.getCredentials();
			if (credentials!=null && credentials.hasUsername() && credentials.hasPassword()) {
				new TestLDAPConnectThread(credentials.getUsername(),credentials.getPassword()).start();
			}
		}
		else if (e.getSource().equals(radiusTestLoginButton)) {
			TechUiLoginGlassDialog dialog = new TechUiLoginGlassDialog(SwingUtil.getRootPaneContainer(rootComponent), null, false,false,null);
			TechCredentials credentials = dialog.getCredentials();
			if (credentials!=null && credentials.hasUsername() && credentials.hasPassword()) {
				new TestRadiusThread(credentials.getUsername(),credentials.getPassword()).start();
			}
		}
		else if (e.getSource()==configureRadiusServerButton) {
			switchToRadiusServerConfig();
		}
		else if (e.getSource() == configureLDAPServerButton) {
			switchToLDAPServerConfig();
		}
	}

	private TechGroupSummaryLabel groupSummaryLabel;
	private JLabel allGroupsLabel;
	private JButton selectGroupsButton;

	private JButton ldapTestLoginButton;

	/**
	 * Always runs on the event thread, because it is also called from the background picker
	 * thread. Each picked DN becomes one label, taken from element 0 of getDNParts; for example,
	 * two DNs give two labels, and the summary label replaces the all-users label.
	 */
	private void updateLDAPSummaryLabels() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (ldapGroupDNs!=null && ldapGroupDNs.length != 0) {
					String[] labels = new String[ldapGroupDNs.length];
					for (int i=0; i<labels.length;i++)  {
						String[] parts = LDAPGroupPickerDialog.getDNParts(ldapGroupDNs[i],true);
						labels[i] = parts[0];
					}
					groupSummaryLabel.setPickedTechsAndGroups(labels,null);

					allGroupsLabel.setVisible(false);
					groupSummaryLabel.setVisible(true);
				}
				else {
					// An empty array is normalized to null, so "no groups" has a single form in
					// what is saved later.
					ldapGroupDNs = null;
					allGroupsLabel.setVisible(true);
					groupSummaryLabel.setVisible(false);
				}
				ldapSimplePanel.repaint();
			}
		});
	}

	/**
	 * Runs on a background thread. It opens the group picker with the current base DN text and the
	 * current groups as a preselection, replaces ldapGroupDNs with the dialog's result, refreshes
	 * the labels and saves. Any exception is printed and shown in an error dialog that includes
	 * its message.
	 */
	private void selectLDAPGroups() {
		try {
			LDAPGroupPickerDialog dialog = new LDAPGroupPickerDialog(SwingUtil.getRootPaneContainer(rootComponent),
					techClient,
					ldapSearchBaseField.getText(),
					ldapGroupDNs);
			ldapGroupDNs = dialog.getSelectedGroupDNs();
			updateLDAPSummaryLabels();
			save();
		}
		catch (Exception e) {
			e.printStackTrace();
			ErrorDialogs.ErrorGlassDialog egd = new ErrorDialogs.ErrorGlassDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("ADMIN_LDAP_SEARCH_ERR_MSG"));
			egd.setText(Language.get("ADMIN_LDAP_SEARCH_ERR_MSG"),Language.get("ADMIN_LDAP_SEARCH_ERR_MSG")+": "+e.getMessage(),e.getMessage());
			egd.showDialog();
		}
		finally {
			// Runs on both success and failure, and puts the button back on the event thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					selectGroupsButton.setIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"));
					selectGroupsButton.setEnabled(true);
				}
			});
		}
	}

	/**
	 * Background counterpart for the base DN picker; a null result leaves the field as it was and
	 * skips save().
	 */
	private void selectLDAPBase() {
		try {
			LDAPBasePickerDialog dialog = new LDAPBasePickerDialog(SwingUtil.getRootPaneContainer(rootComponent),
					techClient);
			String base = dialog.getBaseDN();
			if (base!=null) {
				ldapSearchBaseField.setText(base);
				ldapSearchBaseField.repaint();
				save();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			ErrorDialogs.ErrorGlassDialog egd = new ErrorDialogs.ErrorGlassDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("ADMIN_LDAP_SEARCH_ERR_MSG"));
			egd.setText(Language.get("ADMIN_LDAP_SEARCH_ERR_MSG"),Language.get("ADMIN_LDAP_SEARCH_ERR_MSG")+": "+e.getMessage(),e.getMessage());
			egd.showDialog();
		}
		finally {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					searchBaseDN.setIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"));
					searchBaseDN.setEnabled(true);
				}
			});
		}
	}


	/**
	 * Loads stored LDAP settings into the controls. JRadioButton.setSelected does not fire action
	 * events, so this does not call save(); the simple/advanced panels switch on the next
	 * updateEnabled call.
	 */
	public void setLDAPProperties(LDAPProperties ldapProperties) {
		ldapSimpleButton.setSelected(ldapProperties.isSimple());
		ldapAdvancedButton.setSelected(!ldapProperties.isSimple());
		ldapSearchBaseField.setText(ldapProperties.baseDN);
		ldapFilterField.setText(ldapProperties.filter);
		ldapGroupDNs = ldapProperties.groups;
		updateLDAPSummaryLabels();
	}

	/**
	 * The setUse* methods set the control's state and then re-run updateEnabled so visibility
	 * follows.
	 */
	public void setUseLDAP(boolean ldap) {
		ldapCheckBox.setSelected(ldap);
		updateEnabled();
	}

	public void setUseEmailAuthentication(boolean twoTier) {
		multiTierConfig.setUseEmailAuthentication(twoTier);
		updateEnabled();
	}


	public void setUsePassword(boolean password) {
		passwordCheckBox.setSelected(password);
		updateEnabled();
	}

	public void setUseRadius(boolean radius) {
		radiusCheckBox.setSelected(radius);
		updateEnabled();
	}

	public void setUseAppAuthentication(boolean useApp) {
		multiTierConfig.setUseAppAuthentication(useApp);
		updateEnabled();
	}

	public void setPasswordName(String name) {
		passwordName = name;
	}


	/**
	 * The use* getters read only the check states, so useLDAP or useRadius can be true while the
	 * matching server is not configured and its controls are hidden.
	 */
	protected boolean useRadius() {
		return radiusCheckBox.isSelected();
	}
	protected boolean usePassword() {
		return passwordCheckBox.isSelected();
	}
	protected boolean useLDAP() {
		return ldapCheckBox.isSelected();
	}
	protected boolean useTwoTier() {
		return multiTierConfig.getUseEmailAuthentication();
	}
	protected boolean useAppAuthentication() {
		return multiTierConfig.getUseAppAuthentication();
	}


	protected JTextField ldapFilterField;
	private JTextField ldapSearchBaseField;
	private JRadioButton ldapSimpleButton;
	private JRadioButton ldapAdvancedButton;
	private ColorPropagatingGBPanel ldapPanel;
	private GbPanel ldapAdvancedPanel;
	private JWrapCheckBox ldapCheckBox;
	private ColorPropagatingGBPanel ldapContents;
	private JButton searchBaseDN;

	private JButton testSearchButton;
	private JButton radiusTestLoginButton;

	private JWrapCheckBox radiusCheckBox;
	private GbPanel ldapSimplePanel;

	private ColorPropagatingGBPanel radiusPanel;

	private GbPanel radiusSettingsPanel;


	public void keyPressed(KeyEvent arg0) {}
	/**
	 * Fires for every key released in the base DN and filter fields, so each keystroke triggers a
	 * save.
	 */
	public void keyReleased(KeyEvent arg0) {
		updateEnabled();
		save();
	}
	public void keyTyped(KeyEvent arg0) {}

	/**
	 * Recomputes all visibility and enabled state from the checkboxes, radio buttons and the three
	 * server flags. It is safe to call repeatedly and is called after every change.
	 */
	private void updateEnabled() {

		boolean isPassword = passwordCheckBox.isSelected();
		// LDAP and RADIUS count as on only when ticked and the server is configured. For example,
		// if the LDAP box is ticked but no LDAP server is configured, isLDAP is false:
		// ldapContents is hidden, the checkbox is hidden and the warning row is shown.
		boolean isLDAP = ldapCheckBox.isSelected() && ldapServerConfigured;
		boolean isRadius = radiusCheckBox.isSelected() && radiusServerConfigured;

		multiTierConfig.setEmailServerConfigured(emailServerConfigured);

		ldapAdvancedPanel.setVisible(isLDAP);
		ldapTestLoginButton.setVisible(isLDAP);


		setPasswordButton.setVisible(isPassword);


		passwordPanel.setEnabled(isPassword);
		setPasswordButton.setEnabled(isPassword);

		ldapPanel.setEnabled(isLDAP);
		ldapSearchBaseField.setEnabled(isLDAP);
		ldapFilterField.setEnabled(isLDAP);
		testSearchButton.setEnabled(isLDAP);
		ldapTestLoginButton.setEnabled(isLDAP);


		radiusSettingsPanel.setVisible(isRadius);
		radiusTestLoginButton.setVisible(isRadius);
		radiusPanel.setEnabled(isRadius);
		radiusTestLoginButton.setEnabled(true);


		// Without a configured server the checkbox is both disabled and hidden, and the warning
		// row takes its place.
		radiusCheckBox.setEnabled(radiusServerConfigured);
		radiusCheckBox.setVisible(radiusServerConfigured);
		ldapCheckBox.setEnabled(ldapServerConfigured);
		ldapCheckBox.setVisible(ldapServerConfigured);

		radiusWarning.setVisible(!radiusServerConfigured);
		ldapWarning.setVisible(!ldapServerConfigured);

		// The radio buttons decide which mode box is visible, overriding the isLDAP value set at
		// the top; ldapContents, the parent of that box, still hides everything when isLDAP is
		// false.
		ldapAdvancedPanel.setVisible(ldapAdvancedButton.isSelected());
		ldapSimplePanel.setVisible(ldapSimpleButton.isSelected());



		ldapContents.setVisible(isLDAP);
	}

	/**
	 * Normally called once the server settings are known; until then all three flags are false and
	 * both warning rows show.
	 */
	public void setConfiguredServers(boolean ldapEnable,
			boolean radiusEnable,
			boolean emailEnabled) {
		this.ldapServerConfigured = ldapEnable;
		this.radiusServerConfigured = radiusEnable;
		this.emailServerConfigured = emailEnabled;
		updateEnabled();
	}

	/**
	 * Resets the multi-tier email subject and content to the current two-tier activation
	 * templates.
	 */
	public void reloadEmailAuthenticationDefaults() {
		multiTierConfig.setEmailAuthenticationEmailDefaults(Templates.twoTierActivationSubject, Templates.twoTierActivationContent);
	}

	/**
	 * Created on the event thread, so the please-wait dialog is built before start(). run() tests
	 * a login against LDAP settings built from the current UI fields and not the saved ones.
	 */
	private class TestLDAPConnectThread extends Thread {
		private PleaseWaitDialog pleaseWaitDialog;
		private String username;
		private String password;

		TestLDAPConnectThread(String username, String password) {
			super("TestLDAPConnectThread");
			this.username = username;
			this.password = password;

			pleaseWaitDialog = new PleaseWaitDialog(SwingUtil.getRootPaneContainer(rootComponent),Language.get("PLEASE_WAIT_TITLE"),Language.get("PLEASE_WAIT_LDAP"));
		}
		public void run() {
			try {
				LDAPProperties ldapProperties = new LDAPProperties();
				saveLDAPSettings(ldapProperties);
				techClient.testLDAPLogin(username,password, ldapProperties);
				// The wait dialog is hidden on both success and failure before the result dialog
				// appears. Catching Throwable makes any error, including runtime ones, an error
				// dialog with its message.
				if (pleaseWaitDialog!=null) {
					pleaseWaitDialog.setVisible(false);
				}
				SHGlassOptionPane.showMessageDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("ADMIN_LDAP_OK_MSG"), Language.get("ADMIN_TEST_LDAP_TITLE"),
						ImageLoader.getImageIcon("images/svg/dialogs/ok.svg,48"), Language.get("CLOSE"));
			} catch (Throwable t) {
				t.printStackTrace();
				if (pleaseWaitDialog!=null) {
					pleaseWaitDialog.setVisible(false);
				}
				SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent),Language.get("ADMIN_LDAP_SEARCH_ERR_MSG")+": "+t.getMessage(), Language.get("ADMIN_TEST_LDAP_TITLE"),
						ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));

			}
		}
	}

	/**
	 * Same pattern as the LDAP login test, but it calls testRadiusLogin with only the credentials;
	 * no settings are taken from this panel.
	 */
	private class TestRadiusThread extends Thread {
		private PleaseWaitDialog pleaseWaitDialog;
		private String username;
		private String password;

		TestRadiusThread(String username, String password) {
			super("TestRadiusThread");
			this.username = username;
			this.password = password;

			pleaseWaitDialog = new PleaseWaitDialog(SwingUtil.getRootPaneContainer(rootComponent),Language.get("PLEASE_WAIT_TITLE"),Language.get("PLEASE_WAIT_RADIUS"));
		}
		@Override
		public void run() {
			try {
				techClient.testRadiusLogin(username,password);
				if (pleaseWaitDialog!=null) {
					pleaseWaitDialog.setVisible(false);
				}

				SHGlassOptionPane.showMessageDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("ADMIN_LDAP_OK_MSG"), Language.get("ADMIN_TEST_RADIUS_TITLE"),
						ImageLoader.getImageIcon("images/svg/dialogs/ok.svg,48"), Language.get("CLOSE"));

			} catch (Throwable t) {
				t.printStackTrace();
				if (pleaseWaitDialog!=null) {
					pleaseWaitDialog.setVisible(false);
				}
				SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("RADIUS_SERVER_CONNECT_FAIL")+": "+t.getMessage(), Language.get("ADMIN_TEST_RADIUS_TITLE"),
						ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
			}
		}
	}

	/**
	 * Runs a search with the current LDAP fields and lists what is returned. Failures are printed
	 * and shown in an LDAP error dialog.
	 */
	private class TestLDAPSearchThread extends Thread {
		private PleaseWaitDialog pleaseWaitDialog;

		TestLDAPSearchThread() {
			super("TestLDAPSearchThread");
			pleaseWaitDialog = new PleaseWaitDialog(SwingUtil.getRootPaneContainer(rootComponent),Language.get("PLEASE_WAIT_TITLE"),Language.get("PLEASE_WAIT_LDAP"));
		}
		public void run() {
			try {

				LDAPProperties ldapProperties = new LDAPProperties();
				saveLDAPSettings(ldapProperties);
				// A raw ArrayList is passed unchanged to ListDialog for display.
				ArrayList result = techClient.testLDAPSearch(ldapProperties);
				if (pleaseWaitDialog!=null) {
					pleaseWaitDialog.setVisible(false);
				}
				new ListDialog(SwingUtil.getRootPaneContainer(rootComponent),result, Language.get("LDAP_SEARCH_RESULTS_TITLE"), Language.get("LDAP_SEARCH_RESULTS_MSG"));
			} catch (Throwable t)
			{
				t.printStackTrace();
				if (pleaseWaitDialog!=null) {
					pleaseWaitDialog.setVisible(false);
				}
				SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent),Language.get("ADMIN_LDAP_SEARCH_ERR_MSG")+": "+t.getMessage(), Language.get("ADMIN_TEST_LDAP_TITLE"),
						ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
			}
		}
	}


}

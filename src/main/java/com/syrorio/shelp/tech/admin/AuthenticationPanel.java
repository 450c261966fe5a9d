/*
 * Builds a Swing settings view for technician sign-in options (multi-tier, LDAP, RADIUS and a
 * password) and keeps it in step with a subclass that stores them through the abstract save. The
 * constructor lays the four sections out in that order inside one content panel. One instance
 * listens to every button, checkbox and key event, and routes each one either to updateEnabled
 * followed by save, or to a picker, a test or a subclass hand-off. Pickers and test logins run on
 * new threads that call techClient, so setTechClient has to come before those actions. The public
 * setters load state and refresh visibility without saving, while user actions save.
 */
package com.syrorio.shelp.tech.admin;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.common.login.TechUiLoginGlassDialog;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.Templates;
import com.syrorio.shelp.proxy.config.LazyPassword;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.utils.StrippedContentPanel;
import com.syrorio.shelp.tech.utils.TechGroupSummaryLabel;
import com.syrorio.shelp.util.ListDialog;
import com.syrorio.shelp.util.PleaseWaitDialog;
import com.syrorio.shelp.util.swing.ExampleLabel;
import com.syrorio.utils.authentication.LDAPProperties;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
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
import utils.swing.components.animated.arrow.ArrowAnimatedIcon;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

import static utils.swing.SwingUtil.setSizesToTallest;
import static utils.swing.SwingUtil.setWidth;
import static utils.swing.customlaf.SHButtonUI.makeButtonSegmentedRight;
import static utils.swing.customlaf.SHStyle.EXAMPLE_TEXT_COLOR;
import static utils.swing.customlaf.SHStyle.PANEL_BACKGROUND_DARKER;
import static utils.swing.customlaf.SHStyle.PANEL_BACKGROUND_LIGHT;
import static utils.swing.customlaf.SHStyle.PANEL_BACKGROUND_MEDIUM;

public abstract class AuthenticationPanel implements ActionListener, KeyListener {

	/**
	 * Warning rows, each with a button to configure its server. updateEnabled shows a warning only
	 * while its server is not configured, and in that case hides the matching checkbox.
	 */
	private GbPanel radiusWarning;
	private GbPanel ldapWarning;

	private JButton configureRadiusServerButton;
	private JButton configureLDAPServerButton;
	/**
	 * These flags are set only by setConfiguredServers. They decide whether the LDAP and RADIUS
	 * checkboxes appear at all and whether ticking them has any effect. The email flag is handed
	 * to multiTierConfig on each updateEnabled.
	 */
	private boolean ldapServerConfigured;
	private boolean radiusServerConfigured;
	private boolean emailServerConfigured;

	/**
	 * Null until setTechClient is called. In the test threads a null here raises a
	 * NullPointerException, which their catch of Throwable turns into an error dialog.
	 */
	private TechClient techClient;
	/**
	 * Group DNs picked in simple mode, where null means no group restriction and shows the
	 * all-users label. A picker worker thread writes it, and the event-thread task in
	 * updateLDAPSummaryLabels reads it and turns an empty array into null.
	 */
	private String[] ldapGroupDNs = null;
	/**
	 * Only passed through to PasswordDialog when the set-password button is used.
	 */
	private String passwordName;
	/**
	 * Called after each user change in this panel, sometimes from a worker thread. The protected
	 * use* getters and saveLDAPSettings expose the on-screen state to it.
	 */
	public abstract void save();
	
	/**
	 * Reached from the configure buttons in the warning rows. The email variant is reached through
	 * multiTierConfig.
	 */
	public abstract void switchToRadiusServerConfig();
	public abstract void switchToLDAPServerConfig();
	public abstract void switchToEmailServerConfig();
	
	/**
	 * Replaced by a new LazyPassword each time the password dialog is confirmed, and otherwise
	 * left as it was.
	 */
	public LazyPassword password = null;
	
	/**
	 * Callers embed this component. Every dialog here also finds its root pane container from it.
	 */
	private GbPanel rootComponent = new GbPanel();
	private StrippedContentPanel contentPanel = new StrippedContentPanel(rootComponent);
	private ColorPropagatingGBPanel multiTierPanel;
	/**
	 * Created in initMultiTierPanel during construction, so it is non-null by the time any public
	 * method runs.
	 */
	public MultiTierConfigPanel multiTierConfig;
	private ColorPropagatingGBPanel passwordPanel;
	private JWrapCheckBox passwordCheckBox;
	private JButton setPasswordButton;

	private ColorPropagatingGBPanel radiusPanel;
	private GbPanel radiusSettingsPanel;
	private JButton radiusTestLoginButton;

	private JWrapCheckBox radiusCheckBox;
	private ColorPropagatingGBPanel ldapPanel;

	private JWrapCheckBox ldapCheckBox;
	private ColorPropagatingGBPanel ldapContents;
	private JButton searchBaseDN;
	private JTextField ldapSearchBaseField;
	private JRadioButton ldapSimpleButton;
	private JRadioButton ldapAdvancedButton;
	private GbPanel ldapAdvancedPanel;
	protected JTextField ldapFilterField;
	private JButton testSearchButton;
	private GbPanel ldapSimplePanel;
	private TechGroupSummaryLabel groupSummaryLabel;
	private JLabel allGroupsLabel;
	private JButton selectGroupsButton;
	private JButton ldapTestLoginButton;
	
	/**
	 * Copies the form into the given object. The base DN is always copied. Simple mode then adds
	 * the picked group DNs, which may be null, and advanced mode adds the filter text. The field
	 * of the mode not chosen is left as the object already had it. The test threads pass a fresh
	 * LDAPProperties so that a test uses exactly what is on screen.
	 */
	protected void saveLDAPSettings(LDAPProperties ldapProperties) {
		ldapProperties.baseDN = ldapSearchBaseField.getText();
		if (ldapSimpleButton.isSelected()) {
			ldapProperties.setSimple();
			ldapProperties.groups = ldapGroupDNs;
		}
		else {
			ldapProperties.setAdvanced();
			ldapProperties.filter = ldapFilterField.getText();
		}
	}

	/**
	 * Builds the whole UI here, so every widget field exists before any setter or listener can
	 * touch it.
	 */
	public AuthenticationPanel() {
		initUI();
	}

	public GbPanel getRootComponent() {
		return rootComponent;
	}

	/**
	 * The order of the addContent calls is the order of the sections on screen. The vertical
	 * filler goes after the last section, and setBackgroundColours runs once every section is in
	 * place.
	 */
	public void initUI() {
    	contentPanel.setBackgroundColors(PANEL_BACKGROUND_MEDIUM, PANEL_BACKGROUND_LIGHT);

	    multiTierPanel = initMultiTierPanel();
		contentPanel.addContent(multiTierPanel, Language.get("GROUP_MULTITIER"));

		ldapPanel = initLDAPPanel();
	    contentPanel.addContent(ldapPanel, Language.get("GROUP_LDAP"));

	    radiusPanel = initRadiusPanel();
	    contentPanel.addContent(radiusPanel, Language.get("GROUP_RADIUS"));

	   	passwordPanel = initPasswordPanel();
	   	contentPanel.addContent(passwordPanel, Language.get("GROUP_PASSWORD"));

		contentPanel.addVerticalFiller();
		contentPanel.setBackgroundColours();
	}

	/**
	 * Also forwards the client to the multi-tier section. It must be called before the LDAP
	 * pickers or any test button are used.
	 */
	public void setTechClient(TechClient techClient) {
		this.techClient = techClient;
		multiTierConfig.setTechClient(techClient);
	}

	/**
	 * Stacks four rows from top to bottom: the warning, the opt-in checkbox, the settings panel
	 * and the test-login button. updateEnabled hides the settings panel and the button unless
	 * RADIUS is both ticked and configured.
	 */
	private ColorPropagatingGBPanel initRadiusPanel() {
		radiusPanel = new ColorPropagatingGBPanel();
		radiusPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 10, 0));

		radiusCheckBox = new JWrapCheckBox("<html>" + Language.get("RADIUS_DESCRIPTION") + "</html>");
    	radiusCheckBox.getCheckBoxComponent().addActionListener(this);
    	radiusCheckBox.setBackground(PANEL_BACKGROUND_MEDIUM);
		
		configureRadiusServerButton = new JButton(Language.get("CONFIGURE_RADIUS"));
		configureRadiusServerButton.addActionListener(this);
		
    	radiusWarning = new GbPanel();
    	radiusWarning.add(new JLabel(Language.get("RADIUS_WARNING")), 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5));
        radiusWarning.add(configureRadiusServerButton, 1, 0, 1, 1, 0, 1,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0));

    	radiusTestLoginButton = new JButton(Language.get("RADIUS_TEST_LOGIN"));
    	radiusTestLoginButton.addActionListener(this);

    	radiusSettingsPanel = new GbPanel(new ScaledInsets(3, 3, 3, 3));
        radiusSettingsPanel.setBackground(PANEL_BACKGROUND_MEDIUM);

		int Y = 0;
        radiusPanel.add(radiusWarning, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0));
		radiusPanel.add(radiusCheckBox.getRootComponent(), 0, Y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0));
		radiusPanel.add(radiusSettingsPanel, 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(20, 0, 0, 0));
        radiusPanel.add(radiusTestLoginButton, 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 0, 0));
        
        return radiusPanel;
	}

	/**
	 * Builds the LDAP section. It has a warning row and an opt-in checkbox, then a hidden contents
	 * block that holds the base DN field with its picker button, the simple/advanced radio pair,
	 * and a bordered area that holds the panel for the chosen mode. The fields created here are
	 * later read by saveLDAPSettings and toggled by updateEnabled.
	 */
	private ColorPropagatingGBPanel initLDAPPanel() {
		ldapPanel = new ColorPropagatingGBPanel();
		ldapPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 10, 0));
		
    	configureLDAPServerButton = new JButton(Language.get("CONFIGURE_LDAP"));
    	configureLDAPServerButton.addActionListener(this);
		
    	ldapWarning = new GbPanel();
    	ldapWarning.add(new JLabel(Language.get("LDAP_WARNING")), 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5));
    	ldapWarning.add(configureLDAPServerButton, 1, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0));

    	JLabel baseDescription = new JWrapLabel("<html>" + Language.get("GROUP_LDAP_BASE_DESC") + "</html>");
		// The example base DN shown depends on the branding flag.
		JLabel baseEg = new ExampleLabel(Language.get("EXAMPLE") + ": " + (OemBranding.OEM_IS_SH ? "dc=domain,dc=vendor,dc=example" : "dc=domain,dc=partner,dc=example"));
		JLabel baseLabel = new JLabel(Language.get("GROUP_LDAP_BASE_LABEL"));

		ldapAdvancedPanel = new GbPanel();
		
		JLabel filterDescription = new JWrapLabel("<html>" + Language.get("GROUP_LABEL_FILTER_DESC") + "</html>");
 		JLabel filterLabel = new JLabel(Language.get("GROUP_LDAP_FILTER_LABEL"));
		JLabel filterEg = new ExampleLabel(Language.get("EXAMPLE") + ": (sAMAccountName=${Username})");
		testSearchButton = new JButton(Language.get("GROUP_LDAP_TEST_SEARCH"));
		testSearchButton.addActionListener(this);
		
		ldapSearchBaseField = new JTextField();
		ldapFilterField = new JTextField();

		setWidth(ldapSearchBaseField, 250);
		setWidth(ldapFilterField, 250);

		// Both text fields report key releases, so each keystroke in them runs updateEnabled and
		// then save.
		ldapSearchBaseField.addKeyListener(this);
		ldapFilterField.addKeyListener(this);
		
		int Y = 0;
		// The advanced panel stacks three rows: a full-width description, then the filter label,
		// field and test button, then the example under the field.
		ldapAdvancedPanel.add(filterDescription, 0, Y++, 5, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0));
		ldapAdvancedPanel.add(filterLabel, 0, Y, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5));
		ldapAdvancedPanel.add(ldapFilterField, 1, Y, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0));
		ldapAdvancedPanel.add(testSearchButton, 4, Y++, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0));
		ldapAdvancedPanel.add(filterEg, 1, Y, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 5, 5));

		// The filter field and the test button are sized together and the button is styled as a
		// right-hand segment, so that the two read as one control. The base DN picker button gets
		// the same styling.
		setSizesToTallest(new JComponent[] { ldapFilterField, testSearchButton });
		makeButtonSegmentedRight(testSearchButton);
		
		ldapSimplePanel = new ColorPropagatingGBPanel();
		
		JLabel desc = new JLabel(Language.get("LDAP_PICK_GROUPS_DESC"));
		groupSummaryLabel = new TechGroupSummaryLabel(false);
		allGroupsLabel = new JLabel(Language.get("LDAP_ALL_USERS"));
		selectGroupsButton = new JButton(Language.get("LDAP_FILTER_BUTTON"));
		selectGroupsButton.setIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"));
		selectGroupsButton.addActionListener(this);
		
		ldapSimplePanel.add(desc, 0, 0, 3, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0));
		ldapSimplePanel.add(groupSummaryLabel.getRootComponent(), 0, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5));
		ldapSimplePanel.add(allGroupsLabel, 1, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5));
		ldapSimplePanel.add(selectGroupsButton, 2, 1, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0));
		// Starts hidden with the all-users label showing. updateLDAPSummaryLabels swaps the two
		// once group DNs are known.
		groupSummaryLabel.getRootComponent().setVisible(false);

		ldapCheckBox = new JWrapCheckBox("<html>" + Language.get("GROUP_LDAP_DESCRIPTION") + "</html>");
		ldapCheckBox.getCheckBoxComponent().addActionListener(this);
		
    	ldapTestLoginButton = new JButton(Language.get("GROUP_LDAP_TEST_LOGIN"));
		ldapTestLoginButton.addActionListener(this);
		ldapAdvancedPanel.setVisible(false);
		ldapTestLoginButton.setVisible(false);
		
		ldapSimpleButton = new JRadioButton(Language.get("LDAP_SIMPLE"));
		ldapAdvancedButton = new JRadioButton(Language.get("LDAP_ADVANCED"));
		ldapSimpleButton.addActionListener(this);
		ldapAdvancedButton.addActionListener(this);
		
		// The ButtonGroup makes simple and advanced mutually exclusive, and simple is selected by
		// default.
		ButtonGroup bg = new ButtonGroup();
		bg.add(ldapSimpleButton);
		bg.add(ldapAdvancedButton);
		ldapSimpleButton.setSelected(true);
		

		// contentRow gives ldapPanel rows 0 (warning) and 1 (checkbox), then carries on into
		// baseDNPanel as rows 2 and 3. It is reset to 0 for ldapContents rows 0 to 3 and ends at
		// 4, which is the row ldapContents gets in ldapPanel. Empty grid rows 2 and 3 take no
		// height, so the contents sit right under the checkbox.
		int contentRow = 0;
        ldapPanel.add(ldapWarning, 0, contentRow++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0));
		ldapPanel.add(ldapCheckBox.getRootComponent(), 0, contentRow++, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));
		
		ldapContents = new ColorPropagatingGBPanel();
		// Hidden until updateEnabled finds LDAP both ticked and configured.
		ldapContents.setVisible(false);
		
		baseDescription.setForeground(EXAMPLE_TEXT_COLOR);

		searchBaseDN = new JButton(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"));
		makeButtonSegmentedRight(searchBaseDN);
		// In the BorderLayout the base DN field takes the spare width and the picker button stays
		// at its own size on the right.
		JPanel searchBasePanel = new JPanel(new BorderLayout());
		searchBasePanel.add(ldapSearchBaseField, BorderLayout.CENTER);
		searchBasePanel.add(searchBaseDN, BorderLayout.EAST);

		searchBaseDN.addActionListener(this);
		
		GbPanel baseDNPanel = new GbPanel();
		baseDNPanel.add(baseLabel, 0, contentRow, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5));
		baseDNPanel.add(searchBasePanel, 1, contentRow, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0));
		baseDNPanel.add(baseDescription, 2, contentRow++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0));
		baseDNPanel.add(baseEg, 1, contentRow++, 2, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 0, 0));

		contentRow = 0;
		ldapContents.add(baseDNPanel, 0, contentRow++, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0));
		ldapContents.add(ldapSimpleButton, 0, contentRow, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0));
		// The test-login button spans two rows, so it sits beside both radio buttons.
		ldapContents.add(ldapTestLoginButton, 1, contentRow++, 1, 2, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0));
		ldapContents.add(ldapAdvancedButton, 0, contentRow++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 0));

		// Both mode panels share one rounded border. updateEnabled shows only the panel whose
		// radio button is selected.
		RoundBorderPanel border = new RoundBorderPanel();
		
		GbPanelWrapper gbPanelWrapper = new GbPanelWrapper(border);
		gbPanelWrapper.add(ldapSimplePanel, 0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));
		gbPanelWrapper.add(ldapAdvancedPanel, 0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));
		ldapSimplePanel.setBackground(PANEL_BACKGROUND_DARKER);
		ldapAdvancedPanel.setBackground(PANEL_BACKGROUND_DARKER);

		ldapContents.add(border, 0, contentRow++, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 0));
		ldapAdvancedPanel.setVisible(false);
		
		ldapPanel.add(ldapContents, 0, contentRow++, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0));
        return ldapPanel;
	}

	/**
	 * Builds the password section: the opt-in checkbox, and under it a set-password button that
	 * stays hidden until the box is ticked.
	 */
	private ColorPropagatingGBPanel initPasswordPanel() {
	   	passwordPanel = new ColorPropagatingGBPanel();
		passwordPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 10, 0));

		passwordCheckBox = new JWrapCheckBox("<html>" + Language.get("GROUP_PASSWORD_DESCRIPTION") + "</html>");
		passwordCheckBox.getCheckBoxComponent().addActionListener(this);

		setPasswordButton = new JButton(Language.get("ADMIN_PASSWORD"), ImageLoader.getImageIcon("images/svg/general/lock.svg,16"));
		setPasswordButton.addActionListener(this);
		setPasswordButton.setVisible(false);

		int Y = 0;
		passwordPanel.add(passwordCheckBox.getRootComponent(), 0, Y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));
		passwordPanel.add(setPasswordButton, 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(30, 0, 0, 0));

		return passwordPanel;
	}

	private ColorPropagatingGBPanel initMultiTierPanel() {

		multiTierPanel = new ColorPropagatingGBPanel();
		multiTierPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 10, 0));

		// The anonymous subclass sends saveSettings and the email-server switch back to this
		// panel, reports itself as not admin, and does nothing for app-based configuration. The
		// activation email subject and content come from Templates as they are at this point.
		multiTierConfig = new MultiTierConfigPanel(Templates.twoTierActivationSubject, Templates.twoTierActivationContent, false) {

			public void saveSettings() {
				AuthenticationPanel.this.save();
			}

			@Override
			public boolean isAdmin() {
				return false;
			}

			@Override
			public void launchAppBasedConfiguration() {
			}

			public void switchToEmailServerConfig() {
				AuthenticationPanel.this.switchToEmailServerConfig();
			}
		};
		multiTierConfig.setBackground(PANEL_BACKGROUND_MEDIUM);

		int Y = 0;
		multiTierPanel.add(multiTierConfig.getRootComponent(), 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0));

		return multiTierPanel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The checkboxes are compared through getCheckBoxComponent, because the listener was
		// registered on that inner component and not on the wrapper.
		if (e.getSource().equals(ldapCheckBox.getCheckBoxComponent()) || e.getSource().equals(passwordCheckBox.getCheckBoxComponent())
|| e.getSource().equals(radiusCheckBox.getCheckBoxComponent()) || e.getSource() == ldapSimpleButton || e.getSource() == ldapAdvancedButton) {
			// Visibility is refreshed before save runs, so the save follows the layout change.
			updateEnabled();
			save();
		}
		else if (e.getSource() == selectGroupsButton) {
			// While the worker thread runs, the button shows an animated icon and is disabled, so
			// a second picker cannot start. selectLDAPGroups restores it in its finally block.
			selectGroupsButton.setIcon(new ArrowAnimatedIcon());
			selectGroupsButton.setEnabled(false);
			new Thread() {
				public void run() {
					selectLDAPGroups();
				}
			}.start();
		}
		else if (e.getSource() == searchBaseDN) {
			searchBaseDN.setIcon(new ArrowAnimatedIcon());
			searchBaseDN.setEnabled(false);
			new Thread() {
				public void run() {
					selectLDAPBase();
				}
			}.start();
		}
		else if (e.getSource().equals(setPasswordButton)) {
			// The result is read right after the dialog is constructed. Only an OK replaces the
			// password and saves, and any other outcome leaves both unchanged.
			PasswordDialog dialog = new PasswordDialog(SwingUtil.getRootPaneContainer(rootComponent), 500, 200, true, true, false, false, passwordName, null);
			if (dialog.isOK()) {
				password = new LazyPassword(new String(dialog.newPassword));
				save();
			}
		}
		else if (e.getSource().equals(testSearchButton)) {
			// The test search uses the current base DN and filter text, whether or not they have
			// been saved.
			new TestLDAPSearchThread().start();
		}
		else if (e.getSource().equals(ldapTestLoginButton)) {
			// The test starts only when the dialog returns a username and a password. A null
			// result or a missing value does nothing.
			TechUiLoginGlassDialog dialog = new TechUiLoginGlassDialog(SwingUtil.getRootPaneContainer(rootComponent), null, false, false);
			TechCredentials credentials = dialog.getCredentials();
			if (credentials != null && credentials.hasUsername() && credentials.hasPassword()) {
				new TestLDAPConnectThread(credentials.getUsername(), credentials.getPassword()).start();
			}
		}
		else if (e.getSource().equals(radiusTestLoginButton)) {
			TechUiLoginGlassDialog dialog = new TechUiLoginGlassDialog(SwingUtil.getRootPaneContainer(rootComponent), null, false, false);
			TechCredentials credentials = dialog.getCredentials();
			if (credentials != null && credentials.hasUsername() && credentials.hasPassword()) {
				new TestRadiusThread(credentials.getUsername(), credentials.getPassword()).start();
			}
		}
		else if (e.getSource() == configureRadiusServerButton) {
			// The configure buttons hand control to the subclass.
			switchToRadiusServerConfig();
		}
		else if (e.getSource() == configureLDAPServerButton) {
			switchToLDAPServerConfig();
		}
	}
	
	/**
	 * Runs on the event thread through invokeLater, because callers include a worker thread. For
	 * example, two DNs give a labels array of length 2, each entry being the first element
	 * getDNParts returns for that DN; the summary is shown and the all-users label hidden. A null
	 * or empty array becomes null and shows the all-users label.
	 */
	private void updateLDAPSummaryLabels() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (ldapGroupDNs == null || ldapGroupDNs.length == 0) {
					ldapGroupDNs = null;
					allGroupsLabel.setVisible(true);
					groupSummaryLabel.setVisible(false);
				}
				else {
					String[] labels = new String[ldapGroupDNs.length];
					for (int i = 0; i < labels.length; i++) {
						String[] parts = LDAPGroupPickerDialog.getDNParts(ldapGroupDNs[i], true);
						labels[i] = parts[0];
					}
					groupSummaryLabel.setPickedTechsAndGroups(labels, null);
					allGroupsLabel.setVisible(false);
					groupSummaryLabel.setVisible(true);
				}
				ldapSimplePanel.repaint();
			}
		});
	}
	
	/**
	 * Runs on a worker thread. It passes the current base text and the current selection to the
	 * picker, then stores whatever getSelectedGroupDNs returns (null included), refreshes the
	 * labels and saves. Any exception is printed and shown with its message. The finally block
	 * restores the button on the event thread in every case.
	 */
	private void selectLDAPGroups() {
		try {
			LDAPGroupPickerDialog dialog = new LDAPGroupPickerDialog(SwingUtil.getRootPaneContainer(rootComponent), techClient, ldapSearchBaseField.getText(), ldapGroupDNs);
			ldapGroupDNs = dialog.getSelectedGroupDNs();
			updateLDAPSummaryLabels();
			save();
		}
		catch (Exception e) {
			e.printStackTrace();
			SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("ADMIN_LDAP_SEARCH_ERR_MSG") + ":" + e.getMessage(),
						Language.get("ADMIN_LDAP_SEARCH_ERR_MSG"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
		}
		finally {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					selectGroupsButton.setIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"));
					selectGroupsButton.setEnabled(true);
				}
			});
		}
	}
	
	private void selectLDAPBase() {
		try {
			LDAPBasePickerDialog dialog = new LDAPBasePickerDialog(SwingUtil.getRootPaneContainer(rootComponent), techClient);
			// A null result means nothing was picked, and the base field stays as it was without a
			// save.
			String base = dialog.getBaseDN();
			if (base != null) {
				ldapSearchBaseField.setText(base);
				ldapSearchBaseField.repaint();
				save();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("ADMIN_LDAP_SEARCH_ERR_MSG") + ":" + e.getMessage(),
						Language.get("ADMIN_LDAP_SEARCH_ERR_MSG"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
		}
		finally {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					searchBaseDN.setIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"));
					searchBaseDN.setEnabled(true);
				}
			});
		}
	}

	/**
	 * Loads stored settings into the form. Calling setSelected on the radio buttons fires no
	 * ActionEvent, so nothing is saved here. Since updateEnabled is not called, the
	 * simple/advanced panels only follow the new selection on the next update.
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
	 * Each use* setter changes one option and re-runs updateEnabled so the layout matches. None of
	 * them calls save.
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
	 * These getters read the live widgets. The two multi-tier options are delegated to
	 * multiTierConfig.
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

	@Override
	public void keyPressed(KeyEvent e) {
	}

	/**
	 * Fires for both LDAP text fields, so the stored base DN and filter follow each key the user
	 * releases.
	 */
	@Override
	public void keyReleased(KeyEvent e) {
		updateEnabled();
		save();
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * An option counts as active only when it is ticked and its server is configured; the password
	 * option needs no server. For example, LDAP ticked while ldapServerConfigured is false gives
	 * isLDAP false: the checkbox and the contents are hidden and the warning is shown.
	 */
	private void updateEnabled() {
		boolean isPassword = passwordCheckBox.isSelected();
		boolean isLDAP = ldapCheckBox.isSelected() && ldapServerConfigured;
		boolean isRadius = radiusCheckBox.isSelected() && radiusServerConfigured;

		multiTierConfig.setEmailServerConfigured(emailServerConfigured);

		// This value is later overwritten by the radio selection. Both mode panels sit inside
		// ldapContents, whose visibility follows isLDAP.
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
		// The button is always enabled, so whether it can be used depends only on its visibility,
		// which follows isRadius.
		radiusTestLoginButton.setEnabled(true);

		radiusCheckBox.setEnabled(radiusServerConfigured);
		radiusCheckBox.setVisible(radiusServerConfigured);

		ldapCheckBox.setEnabled(ldapServerConfigured);
		ldapCheckBox.setVisible(ldapServerConfigured);

		radiusWarning.setVisible(!radiusServerConfigured);
		ldapWarning.setVisible(!ldapServerConfigured);

		ldapAdvancedPanel.setVisible(ldapAdvancedButton.isSelected());
		ldapSimplePanel.setVisible(ldapSimpleButton.isSelected());
		ldapContents.setVisible(isLDAP);
	}

	/**
	 * Stores the three server flags and refreshes the layout without saving.
	 */
	public void setConfiguredServers(boolean ldapEnable, boolean radiusEnable, boolean emailEnabled) {
		ldapServerConfigured = ldapEnable;
		radiusServerConfigured = radiusEnable;
		emailServerConfigured = emailEnabled;

		updateEnabled();
	}

	/**
	 * Reads the Templates fields at call time, so values that changed since construction are
	 * picked up.
	 */
	public void reloadEmailAuthenticationDefaults() {
		multiTierConfig.setEmailAuthenticationEmailDefaults(Templates.twoTierActivationSubject, Templates.twoTierActivationContent);
	}
	
	/**
	 * The please-wait dialog is created in the constructor, which runs on the thread that starts
	 * the test; here that is the event thread in actionPerformed. The run method hides the dialog
	 * on both success and failure before showing the result, and it tests against LDAP settings
	 * built from the current form.
	 */
	private class TestLDAPConnectThread extends Thread {
		private PleaseWaitDialog pleaseWaitDialog;
		private String username;
		private String password;

		TestLDAPConnectThread(String username, String password) {
			super("TestLDAPConnectThread");
			this.username = username;
			this.password = password;
			pleaseWaitDialog = new PleaseWaitDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("PLEASE_WAIT_TITLE"), Language.get("PLEASE_WAIT_LDAP"));
		}

		public void run() {
			try {
				LDAPProperties ldapProperties = new LDAPProperties();
				saveLDAPSettings(ldapProperties);
				techClient.testLDAPLogin(username, password, ldapProperties);
				if (pleaseWaitDialog != null) {
					pleaseWaitDialog.setVisible(false);
				}
				SHGlassOptionPane.showMessageDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("ADMIN_LDAP_OK_MSG"), Language.get("ADMIN_TEST_LDAP_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/ok.svg,48"), Language.get("CLOSE"));
	        }
        	catch (Throwable t1) {
        		t1.printStackTrace();
        		if (pleaseWaitDialog != null) {
        			pleaseWaitDialog.setVisible(false);
        		}
				SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("ADMIN_LDAP_SEARCH_ERR_MSG") + ": " + t1.getMessage(), Language.get("ADMIN_TEST_LDAP_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
        	}
		}
	}

	/**
	 * Sends only the username and password to techClient, and hides the wait dialog before
	 * reporting success or the failure message.
	 */
	private class TestRadiusThread extends Thread {
		private PleaseWaitDialog pleaseWaitDialog;
		private String username;
		private String password;

		TestRadiusThread(String username, String password) {
			super("TestRadiusThread");
			this.username = username;
			this.password = password;
			pleaseWaitDialog = new PleaseWaitDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("PLEASE_WAIT_TITLE"), Language.get("PLEASE_WAIT_RADIUS"));
		}

		public void run() {
			try {
				techClient.testRadiusLogin(username, password);
				if (pleaseWaitDialog != null) {
					pleaseWaitDialog.setVisible(false);
				}
				SHGlassOptionPane.showMessageDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("ADMIN_LDAP_OK_MSG"), Language.get("ADMIN_TEST_RADIUS_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/ok.svg,48"), Language.get("CLOSE"));
	        }
        	catch (Throwable t) {
        		t.printStackTrace();
        		if (pleaseWaitDialog != null) {
        			pleaseWaitDialog.setVisible(false);
        		}
				SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("RADIUS_SERVER_CONNECT_FAIL") + ": " + t.getMessage(), Language.get("ADMIN_TEST_RADIUS_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
        	}
		}
	}
	
	/**
	 * Runs a search built from the on-screen LDAP settings and shows the returned list in a
	 * ListDialog. Any failure is reported the same way as in the login test.
	 */
	private class TestLDAPSearchThread extends Thread {
		private PleaseWaitDialog pleaseWaitDialog;

		TestLDAPSearchThread() {
			super("TestLDAPSearchThread");
			pleaseWaitDialog = new PleaseWaitDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("PLEASE_WAIT_TITLE"), Language.get("PLEASE_WAIT_LDAP"));
		}

		public void run() {
			try {
				LDAPProperties ldapProperties = new LDAPProperties();
				saveLDAPSettings(ldapProperties);
				ArrayList result = techClient.testLDAPSearch(ldapProperties);
				if (pleaseWaitDialog != null) {
					pleaseWaitDialog.setVisible(false);
				}
				new ListDialog(SwingUtil.getRootPaneContainer(rootComponent), result, Language.get("LDAP_SEARCH_RESULTS_TITLE"), Language.get("LDAP_SEARCH_RESULTS_MSG"));
	        }
        	catch (Throwable t1) {
        		t1.printStackTrace();
        		if (pleaseWaitDialog != null) {
        			pleaseWaitDialog.setVisible(false);
        		}
				SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("ADMIN_LDAP_SEARCH_ERR_MSG") + ": " + t1.getMessage(), Language.get("ADMIN_TEST_LDAP_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
        	}
		}
	}
}

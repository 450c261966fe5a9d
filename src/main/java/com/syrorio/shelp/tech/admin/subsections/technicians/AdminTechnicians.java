/*
 * Provides the admin subsection for editing technician accounts: a table of technicians sits above
 * a detail area that shows a single technician's info, groups and filter tabs, or a bulk-delete
 * card when several are selected. Selection changes in the table arrive through valueChanged,
 * which fills the fields from the chosen TechUser, starts a background avatar fetch when no avatar
 * is cached, and refreshes the group table. Edits from the text fields, check boxes, dialogs and
 * filter editors are written straight into selectedTech, then raise the one-shot forceSave flag
 * and notify saveListener. loadFrom and saveTo move the technician list between the table and a
 * ServerConfig, and initUI must run before any of these because it builds every component they
 * touch.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

import com.syrorio.ServerManagement;
import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.LazyHashPassword;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.types.filters.CombinedMachineFilter;
import com.syrorio.shelp.proxy.types.filters.CustomerFilter;
import com.syrorio.shelp.proxy.types.filters.Filter;
import com.syrorio.shelp.proxy.types.filters.SimpleMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.admin.GroupMembership;
import com.syrorio.shelp.tech.admin.PasswordDialog;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.utils.filters.CombinedCustomerFiltersUI;
import com.syrorio.shelp.tech.utils.filters.CombinedMachineFiltersUI;
import com.syrorio.shelp.tech.utils.filters.FilterChangeListener;
import com.syrorio.shelp.util.swing.EmptyBorderedPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.string.HexData;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.components.SHSplitPane;
import utils.swing.components.avatar.AvatarPanel;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

/**
 * The subsection listens to its own technician table's selection, to its buttons and to field
 * validation, so one instance handles most of the events it raises.
 */
public class AdminTechnicians extends SubSection implements ListSelectionListener, ActionListener, ValidationKeyListener.ValidationInterface{
	
	/**
	 * Generates the random bytes for the initial password of each newly created technician.
	 */
	private final Random r = new SecureRandom();
	
	/**
	 * Holds the most recently constructed instance, assigned in the constructor.
	 */
	public static AdminTechnicians INSTANCE;
	
	/**
	 * Switches the detail area between the "SINGLE" technician view and the "MULTIPLE" selection
	 * summary, both added in initTechsTab.
	 */
	private JPanel cardPanel;
	private CardLayout cardLayout;
	
	private JTabbedPane techTabs;
	
	private SaveSettingsListener saveSettingsListener;
	private AvatarPanel.AvatarChangeListener avatarChangeListener;
	
	private TechTable techTable;
	
	/**
	 * Guards replacing avatarFetchThread so an older fetch is told to stop before a new one
	 * starts.
	 */
	private final Object AVATAR_LOCK = new Object();
	private AvatarFetchThread avatarFetchThread = null;
	private NoContentsInfoPanel techInfoPanel;
	
	private AvatarPanel avatarPanel;

	private GroupTable groupsTable;

	private JTextField technicianNameField;
	private JTextField loginNameField;
	private JTextField emailField;
	
	private JLabel technicianNameLabel;
	private JLabel emailLabel;
	private JLabel loginNameLabel;
	
	private JButton setPasswordButton;
	private JButton resetAppAuthentication;
	private JButton deleteButton;
	private JButton deleteMultipleButton;
	private JButton setTimeoutButton;
	
	/**
	 * The technician whose details are shown, or null when the table selection is empty; every
	 * edit handler writes into this object directly.
	 */
	private TechUser selectedTech;
	
	private JCheckBox allowLocallyAuthenticatedLoginsBox;
	private JCheckBox accountIsEnabled;
	
	private CombinedCustomerFiltersUI customerFilters;
	private CombinedMachineFiltersUI machineFiltersUI;
	
	/**
	 * One-shot flag raised after any edit and consumed by forceSave(), so the next poll reports
	 * true once and then false again.
	 */
	private boolean forceSave = false;
	/**
	 * Kept so valueChanged can ground a technician's simple machine filter against the current
	 * machine tree before showing it.
	 */
	private MachineTreeModel model;

	private JLabel summaryLabel;
	
	/**
	 * The full group list from the last load or save; updateGroupTable builds one membership row
	 * per entry and createNewTechnician uses its first entry as the default group.
	 */
	private TechGroup[] allGroups;
	private JLabel timeoutSummary;
	
	
	public AdminTechnicians(){
		INSTANCE = this;
	}

	/**
	 * Must be called after initUI, since machineFiltersUI only exists once the UI has been built.
	 */
	public void setMachineTreeModel(MachineTreeModel model){
		this.model = model;
		machineFiltersUI.setMachineTreeModel(model);
	}
	
	/**
	 * Returns true once per raised flag and clears it, so repeated polls after a single edit see
	 * true then false.
	 */
	@Override
	public boolean forceSave(){
		if (forceSave){
			forceSave = false;
			return true;
		}else{
			return false;
		}
	}
	
	
	@Override
	public void overrideBorderForSubSection(){
		getRootComponent().setBorder(SHBorderFactory.createEmptyBorder());
	}
	
	@Override
	public boolean grabAllVerticalSpace(){
		return true;
	}
	
	/**
	 * Brings selectedTech in line with one edited row of the group table, adding or removing
	 * membership and admin rights only where they differ from the row, then marks the page changed
	 * and repaints the technician table so its display reflects the new groups. Nothing happens
	 * when no technician is selected.
	 */
	public void updateTechnicianGroupMembership(GroupMembership member){
		if (selectedTech != null){
			if (member.isMember() && !selectedTech.isInGroup(member.getGroup())){
				selectedTech.addGroup(member.getGroup());
			}else if (!member.isMember() && selectedTech.isInGroup(member.getGroup())){
				selectedTech.removeGroup(member.getGroup());
			}
			
			if (member.isAdmin() && !selectedTech.canAdministerGroup(member.getGroup())){
				selectedTech.addGroupToAdminister(member.getGroup());
			}else if (!member.isAdmin() && selectedTech.canAdministerGroup(member.getGroup())){
				selectedTech.removeGroupToAdminister(member.getGroup());
			}
			
			contentChanged(checkIfValid());
			forceSave = true;
			saveListener.techChanged();
			techTable.getRootComponent().repaint();
		}
	}
	
	/**
	 * Copies the array into a list so it can be sorted by TechUser's natural order before the
	 * table receives it; groups are replaced afterwards so the membership rows match the new data.
	 */
	public void loadTechnicians(TechUser[] usersToAdminister, TechGroup[] newGroups){
		//the technicians, sorted
		ArrayList<TechUser> allUsers = new ArrayList<TechUser>();
		Collections.addAll(allUsers, usersToAdminister);
		Collections.sort(allUsers);
		
		techTable.setTechnicians(allUsers.toArray(new TechUser[0]));
		
		setGroups(newGroups);
	}
	
	public void forceAtLeastOneGroupSelected(){
		groupsTable.forceAtLeastOneGroupSelected();
	}
	
	/**
	 * Writes filter edits back into selectedTech; one instance is built for the customer editor
	 * (true) and one for the machine editor (false), so a single class serves both tabs.
	 */
	class SaveFilterListener implements FilterChangeListener{
		private boolean isCustomer = false;
		
		public SaveFilterListener(boolean isCustomer){
			this.isCustomer = isCustomer;
		}
		
		@Override
		public void filterChanged(){
			if (isCustomer){
				// The customer editor returns plain Filter objects, so each is cast into a new
				// CustomerFilter array of the same length before being stored on the technician.
				Filter[] filters = customerFilters.getFilters();
				CustomerFilter[] newFilters = new CustomerFilter[filters.length];
				for (int i = 0; i < newFilters.length; i++){
					newFilters[i] = (CustomerFilter) filters[i];
				}
				selectedTech.setCustomerFilters(newFilters);
			}else{
				//machine filter	
				selectedTech.getMachineFilters().setTo(machineFiltersUI.getMachineFilter());
			}
			
			contentChanged(checkIfValid());
			forceSave = true;
			saveListener.filtersChanged();
		}
	}
	

	/**
	 * Collects the name and login fields when they are empty; filled fields get the default border
	 * back. With no technician selected both borders are reset and the list is empty, so an empty
	 * page never counts as invalid.
	 */
	@Override
	protected ArrayList<JComponent> checkAndMarkValid(){
		ArrayList<JComponent> list = new ArrayList<JComponent>();
		if (selectedTech != null){
			//check the technician name
			if (technicianNameField.getText().length() == 0){
				list.add(technicianNameField);
			}else{
				technicianNameField.setBorder(defaultTextFieldBorder);
			}
			
			//login name
			if (loginNameField.getText().length() == 0){
				list.add(loginNameField);
			}else{
				loginNameField.setBorder(defaultTextFieldBorder);
			}
		}else{
			technicianNameField.setBorder(defaultTextFieldBorder);
			loginNameField.setBorder(defaultTextFieldBorder);
		}
		return list;
	}

	
	/**
	 * Anonymous technicians have no login name, password button or group editing, while name,
	 * email, avatar, filters and the two check boxes only need some technician to be selected. The
	 * password button is shown for any named technician but enabled only when local logins are
	 * allowed, and the TOTP reset is shown for members of a TOTP group but enabled only while a
	 * non-null key is stored.
	 */
	@Override
	public void checkEnabled(){
		setPasswordButton.setVisible(selectedTech != null && !selectedTech.isAnonymous());
		groupsTable.setEnabled(selectedTech != null && !selectedTech.isAnonymous());
		technicianNameField.setEnabled(selectedTech != null);
		loginNameField.setEnabled(selectedTech != null && !selectedTech.isAnonymous());
		setPasswordButton.setEnabled(selectedTech != null && selectedTech.allowLocallyAuthenticatedLogins());
		avatarPanel.setEnabled(selectedTech != null);
		resetAppAuthentication.setVisible(selectedTech != null && selectedTech.inGroupWithTOTPAuthentication());
		resetAppAuthentication.setEnabled(selectedTech != null && selectedTech.getTOTPKey() != null && !selectedTech.getTOTPKey().isNull());
		customerFilters.setEnabled(selectedTech != null);
		machineFiltersUI.setEnabled(selectedTech != null);
		
		emailField.setEnabled(selectedTech != null);
		allowLocallyAuthenticatedLoginsBox.setEnabled(selectedTech != null);
		accountIsEnabled.setEnabled(selectedTech != null);
	}
	
	
	/**
	 * Builds the whole page: a tabbed detail panel and a bulk-selection panel stacked in a
	 * CardLayout, wrapped in a NoContentsInfoPanel that shows a placeholder until something is
	 * selected, and placed under the technician table in a vertical split.
	 */
	private void initTechsTab(JPanel techsPanel){
		GbPanelWrapper wrapper = new GbPanelWrapper(techsPanel);

		//the technician details sub panel
		JPanel techDetails = new EmptyBorderedPanel();
		techDetails.setLayout(new GridLayout(1, 1));
		
		techTabs = new JTabbedPane();
		
		techDetails.add(techTabs);
		
		
		JPanel technicianInfo = new EmptyBorderedPanel();
		initTechInfo(technicianInfo);
		
		JPanel customerFiltering = new EmptyBorderedPanel();		
		initCustFilters(customerFiltering);
		
		JPanel machineFiltering = new EmptyBorderedPanel();		
		initMachFilters(machineFiltering);
		
		JPanel groups = new EmptyBorderedPanel();		
		initTechGroups(groups);
		
		// The info and groups tabs are always present; the filter tabs below depend on the server
		// edition, so customer filtering and machine filtering can each be absent even though
		// their editors are still built.
		techTabs.addTab(Language.get("ADMIN_TECH_INFO_TAB"), ImageLoader.getImageIcon("images/svg/general/preferences.svg,16"), technicianInfo);
		techTabs.addTab(Language.get("ADMIN_TECH_GROUPS"), ImageLoader.getImageIcon("images/svg/users/group.svg,16"), groups);
		
		if (ServerManagement.isServerSuite() || ServerManagement.isQuaneVik()){
			techTabs.addTab(Language.get("ADMIN_CUST_FILTERING_TAB"), ImageLoader.getImageIcon("images/svg/general/funnel-abstract-blue.svg,16"), customerFiltering);
		}
		if (ServerManagement.isServerSuite() || ServerManagement.isSimpleGateway()){
			techTabs.addTab(Language.get("ADMIN_MACH_FILTERING_TAB"), ImageLoader.getImageIcon("images/svg/general/funnel-abstract-blue.svg,16"), machineFiltering);
		}
		
		
		
		JPanel multipleSelect = new EmptyBorderedPanel();
		summaryLabel = new JLabel();
		summaryLabel.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 5, 0));
		summaryLabel.setFont(SHStyle.largeFont);
		deleteMultipleButton = new JButton(Language.get("DELETE_TECHNICIANS"));
		SHButtonUI.makeButtonRed(deleteMultipleButton);
		
		GbPanel panel = new GbPanel(new ScaledInsets(5, 5, 5, 5));
		panel.add(summaryLabel, 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		panel.add(deleteMultipleButton, 0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		
		multipleSelect.setLayout(new BorderLayout());
		multipleSelect.add(panel, BorderLayout.NORTH);
		
		deleteMultipleButton.addActionListener(this);
		
		//card panel
		cardLayout = new CardLayout();
		cardPanel = new JPanel(cardLayout);
		
		// The card names used here must match the strings passed to cardLayout.show in
		// valueChanged.
		cardPanel.add("SINGLE", techDetails);
		cardPanel.add("MULTIPLE", multipleSelect);
		cardLayout.show(cardPanel, "SINGLE");
		
		//info panel
		techInfoPanel = new NoContentsInfoPanel(Language.get("ADMIN_PANEL_SELECT_TECH"), ImageLoader.getImageIconDisabled("images/svg/users/group.svg,48"), false);
		
		techInfoPanel.setContentsPanel(cardPanel);
		
		SHSplitPane leftSplit = new SHSplitPane(JSplitPane.VERTICAL_SPLIT);
		leftSplit.setDividerLocation(0.5);
		leftSplit.setLeftComponent(techTable.getRootComponent());
		leftSplit.setRightComponent(techInfoPanel);
		leftSplit.setBorder(null);
		// A resize weight of 0 gives all extra height to the detail area, leaving the table at its
		// divider position.
		leftSplit.setResizeWeight(0);
		leftSplit.setOneTouchExpandable(false);
	    leftSplit.setContinuousLayout(true);
		
		wrapper.add(leftSplit, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
	}
	
	/**
	 * Lays out the group tab as a wrapped description above the group table, which takes all spare
	 * space through its weight of 1 in both directions.
	 */
	private void initTechGroups(JPanel machineFiltering){
		GridBagLayout gbl = new GridBagLayout();
		machineFiltering.setLayout(gbl);
		
		JLabel description = new JWrapLabel("<html>" + Language.get("ADMIN_GROUPS_DESC") + "</html>");
		
		groupsTable = new GroupTable(this);
		
		JPanel paddy = new JPanel();
		
		// Y is post-incremented per row, so the description lands in row 0 and the table in row 1.
		int Y = 0;
		gbl.setConstraints(description, new GridBagConstraints(0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 0, 0, 0), 0, 0));
		gbl.setConstraints(groupsTable.getRootComponent(), new GridBagConstraints(0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(5, 0, 0, 0), 0, 0));
		
		machineFiltering.add(paddy);
		machineFiltering.add(description);
		machineFiltering.add(groupsTable.getRootComponent());
	}

	/**
	 * Lays out the machine filter tab; the editor reports changes through a SaveFilterListener
	 * built for machine filters.
	 */
	private void initMachFilters(JPanel machineFiltering){
		GridBagLayout gbl = new GridBagLayout();
		machineFiltering.setLayout(gbl);
		
		JLabel description = new JWrapLabel("<html>" + Language.get("ADMIN_MACH_FILTER_DESC") + "</html>");
		
		machineFiltersUI = new CombinedMachineFiltersUI(new SaveFilterListener(false), false);
		
		int Y = 0;
		
		gbl.setConstraints(description, new GridBagConstraints(0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 0, 3, 0), 0, 0));
		gbl.setConstraints(machineFiltersUI.getRootComponent(), new GridBagConstraints(0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(3, 0, 0, 0), 0, 0));
		
		machineFiltering.add(description);
		machineFiltering.add(machineFiltersUI.getRootComponent());
	}
	
	/**
	 * Lays out the customer filter tab in the same two-row layout as the machine filter tab.
	 */
	private void initCustFilters(JPanel customerFiltering){
		GridBagLayout gbl = new GridBagLayout();
		customerFiltering.setLayout(gbl);
		
		JLabel description = new JWrapLabel("<html>" + Language.get("ADMIN_CUST_FILTER_DESC") + "</html>");
		
		customerFilters = new CombinedCustomerFiltersUI(new SaveFilterListener(true));
		
		int Y = 0;
		
		gbl.setConstraints(description, new GridBagConstraints(0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 0, 3, 0), 0, 0));
		gbl.setConstraints(customerFilters.getRootComponent(), new GridBagConstraints(0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(3, 0, 0, 0), 0, 0));
		
		customerFiltering.add(description);
		customerFiltering.add(customerFilters.getRootComponent());
	}
	
	/**
	 * Builds the info tab: an avatar column spanning five rows on the left, label and field pairs
	 * with the password and TOTP buttons beside them, then the enable, timeout, local-login and
	 * delete controls below.
	 */
	private void initTechInfo(JPanel technicianInfoPanel){
		GbPanelWrapper mainWrapper = new GbPanelWrapper(technicianInfoPanel);
		JPanel shadedPanel = new JPanel();
		GbPanelWrapper technicianInfo = new GbPanelWrapper(shadedPanel);
		
		// Stores a newly chosen avatar on the technician and sends it to the server at once; a
		// failed upload is only printed, so the local copy keeps the new image.
		avatarChangeListener = new AvatarPanel.AvatarChangeListener(){
			@Override
			public void avatarChanged(byte[] imageBytes){
				selectedTech.setAvatar(imageBytes);
				
				try{
					techClient.setAvatarImage(selectedTech.getLogin(), imageBytes);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		};
		
		loginNameLabel = new JLabel(Language.get("ADMIN_LOGIN_NAME"));
		technicianNameLabel = new JLabel(Language.get("ADMIN_TECH_NAME"));
		emailLabel = new JLabel(Language.get("EMAIL_ADDRESS"));
		
		
		loginNameField = new JTextField();
		emailField = new JTextField();
		technicianNameField = new JTextField();
		setPasswordButton = new JButton(Language.get("ADMIN_PASSWORD"), ImageLoader.getImageIcon("images/svg/general/lock.svg,16"));
		resetAppAuthentication = new JButton(Language.get("ADMIN_TOTP_RESET"), ImageLoader.getImageIcon("images/svg/general/lock.svg,16"));
		avatarPanel = new AvatarPanel(100, 100, null, ImageLoader.getAsImage("images/svg/users/technician.svg,128"), avatarChangeListener, new ImageIcon(ImageLoader.getAsImageDisabled("images/svg/general/cancel.svg,16")));
		
		allowLocallyAuthenticatedLoginsBox = new JCheckBox(Language.get("ADMIN_TECH_ALLOW_LOCAL_LOGINS"));
		accountIsEnabled = new JCheckBox(Language.get("TECH_ACCOUNT_ENABLED"));
		
		setTimeoutButton = new JButton(Language.get("TECH_ACCOUNT_TIMEOUT"));
		
		timeoutSummary = new JLabel();
		timeoutSummary.setVisible(false);
		
		avatarPanel.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createLineBorder(SHStyle.BORDER_COLOR), SHBorderFactory.createEmptyBorder(3, 3, 3, 3)));
		
		SwingUtil.setWidth(loginNameField, QuaneVikLookAndFeel.scale(300));
		SwingUtil.setWidth(emailField, QuaneVikLookAndFeel.scale(300));
		SwingUtil.setWidth(technicianNameField, QuaneVikLookAndFeel.scale(300));
		
		setPasswordButton.addActionListener(this);
		resetAppAuthentication.addActionListener(this);
		// Text fields report through key release and the check boxes and timeout button through
		// action events, all on the same SaveSettingsListener, which copies the value into
		// selectedTech.
		loginNameField.addKeyListener(saveSettingsListener);
		emailField.addKeyListener(saveSettingsListener);
		technicianNameField.addKeyListener(saveSettingsListener);
		allowLocallyAuthenticatedLoginsBox.addActionListener(saveSettingsListener);
		accountIsEnabled.addActionListener(saveSettingsListener);
		setTimeoutButton.addActionListener(saveSettingsListener);
		
		int Y = 0;
		
		// Column 0, starting at row 0 and spanning five rows, holds the avatar, so the following
		// rows start at column 1.
		technicianInfo.add(avatarPanel, 0, Y, 1, 5, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new ScaledInsets(10, 5, 0, 20));
		
		technicianInfo.add(loginNameLabel, 1, Y, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(10, 0, 0, 5));
		technicianInfo.add(loginNameField, 2, Y, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(10, 0, 0, 5));
		technicianInfo.add(setPasswordButton, 3, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(10, 0, 0, 5));
		
		technicianInfo.add(technicianNameLabel, 1, Y, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(5, 0, 0, 5));
		technicianInfo.add(technicianNameField, 2, Y, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(5, 0, 0, 5));
		technicianInfo.add(resetAppAuthentication, 3, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(5, 0, 0, 5));
		
		technicianInfo.add(emailLabel, 1, Y, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(5, 0, 0, 5));
		technicianInfo.add(emailField, 2, Y++, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(5, 0, 0, 5));

		technicianInfo.add(accountIsEnabled, 2, Y, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(10, 0, 0, 0));
		technicianInfo.add(setTimeoutButton, 3, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(10, 0, 0, 0));
		technicianInfo.add(timeoutSummary, 2, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(5, 24, 10, 0));
		
		technicianInfo.add(allowLocallyAuthenticatedLoginsBox, 2, Y++, 3, 1, 3, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(3, 0, 0, 0));
		// The two lock buttons are sized to the text field's preferred height so they line up with
		// the fields beside them.
		SwingUtil.setHeight(resetAppAuthentication, loginNameField.getPreferredSize().height);
		SwingUtil.setHeight(setPasswordButton, loginNameField.getPreferredSize().height);
		
		
		deleteButton = new JButton(Language.get("DELETE_TECHNICIAN"));
		deleteButton.addActionListener(this);
		
		SHButtonUI.makeButtonRed(deleteButton);
		
		technicianInfo.add(deleteButton, 2, Y++, 2, 1, 3, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(10, 0, 0, 0));
		
		//paddy
		JPanel paddy = new JPanel();
		mainWrapper.add(shadedPanel, 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 3, 3, 3));
		// The filler's weight of 1000 takes nearly all spare vertical space, keeping the shaded
		// details panel pinned to the top of the tab.
		mainWrapper.add(paddy, 0, 1, 1, 1, 1, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 0, 0, 0));
	}
	
	/**
	 * Creates a technician with a fresh ID, a default name and login, and a random password nobody
	 * knows, so the account has a password until an admin sets one; the login field then gets
	 * focus with its text selected so typing replaces the default at once.
	 */
	public void createNewTechnician(){
		int id = ServerConfig.get().getTechnicianID();
		byte[] randomBytes = new byte[40];
		// Forty random bytes from the SecureRandom are hex-encoded via HexData to form the initial
		// password text.
		r.nextBytes(randomBytes);
		String randomP = HexData.byteArrayToHexString(randomBytes);
		TechUser tech = new TechUser(id, "New Technician", "newtechnician", LazyHashPassword.createWithNewPassword(randomP), "", false, true, true);
		
		//add the first group if at least one group is required
		if (groupsTable.isForceAtLeastOneGroupSelected()){
			tech.addGroup(allGroups[0]);
		}
		
		techTable.addNewTech(tech);
		
		loginNameField.requestFocusInWindow();
		loginNameField.selectAll();
	}
	
	
	/**
	 * Loads one technician's avatar from the server off the event thread; die() marks a fetch
	 * whose result should no longer be shown because the selection moved on.
	 */
	class AvatarFetchThread extends Thread{
		private TechUser user;
		private boolean die = false;
		
		public AvatarFetchThread(TechUser user){
			super("AvatarFetchThread");
			this.user = user;
		}
		
		
		public void die(){
			die = true;
		}
		
		
		@Override
		public void run(){
			// Without a server client there is nothing to fetch, and the panel keeps its loading
			// state.
			if (techClient == null){
				return;
			}
			
			byte[] avatar;
			try{
				avatar = techClient.getAvatarImage(user.getLogin());
			}catch (Exception e){
				System.out.println("[AvatarFetchThread] Unable to fetch avatar for user " + user.getLogin());
				
				e.printStackTrace();
				
				//set placeholder
				byte[] dummy = new byte[0];
				avatarPanel.setAvatarImage(dummy);
				return;
			}
			
			// Only a fetch not yet superseded stores the result on the user, which lets later
			// selections use the cached copy, and shows it in the panel.
			if (!die){
				//the second it comes from the server, set this as their avatar
				user.setAvatar(avatar);
						
				avatarPanel.setAvatarImage(avatar);
			}
		}
	}

	
	/**
	 * The settings listener and table are created before initTechsTab because building the info
	 * tab registers saveSettingsListener on its fields and the layout embeds the table's root
	 * component.
	 */
	@Override
	protected void initUI(){
		saveSettingsListener = new SaveSettingsListener();
		techTable = new TechTable(this);
		
		initTechsTab(rootComponent);
	}


	@Override
	public String getTitle(){
		return Language.get("ADMIN_TECHS");
	}
	
	
	/**
	 * Loads technicians with getAllTechnicians(false) and sorts them, then passes the customer
	 * detail field labels to both filter editors before setting groups.
	 */
	@Override
	public void loadFrom(ServerConfig config){
	//the techs
		ArrayList<TechUser> combinedUsers = config.getAllTechnicians(false);
		Collections.sort(combinedUsers);
		
		techTable.setTechnicians(combinedUsers.toArray(new TechUser[0]));
		
		setDetails(config.getDetails());
		setGroups(config.getAllTechGroups());
	}


	/**
	 * Reloads groups after a save so the membership rows reflect the groups as saved.
	 */
	@Override
	public void saveComplete(ServerConfig config){
		setGroups(config.getAllTechGroups());
	}
	
	/**
	 * Technicians are split by isAnonymous so named and anonymous accounts go to their separate
	 * lists in the config.
	 */
	@Override
	public void saveTo(ServerConfig config){
		//split them into named and anonymous technicians
		ArrayList<TechUser> techs = new ArrayList<TechUser>();
		ArrayList<TechUser> anonTechs = new ArrayList<TechUser>();
		
		TechUser[] usersToSave = techTable.getTechnicians();
		for (TechUser user:usersToSave){
			if (user.isAnonymous()){
				anonTechs.add(user);
			}else{
				techs.add(user);
			}
		}
		
		//save them
		config.setTechnicians(techs);
		config.setAnonymousTechnicians(anonTechs);
	}

	
	@Override
	public boolean insertDefaultPadding(){
		return false;
	}
	
	
	/**
	 * Only fields that are AbstractField instances contribute their label; a null array gives both
	 * filter editors an empty key list.
	 */
	private void setDetails(CUIField[] details){
		ArrayList<String> detailList = new ArrayList<String>();
		
		if (details != null){
			for (CUIField field:details){
				if (field instanceof AbstractField){
					detailList.add(field.getLabel());
				}
			}	
		}
		
		String[] result = detailList.toArray(new String[0]);
		
		customerFilters.setDetailKeys(result);
		machineFiltersUI.setDetailKeys(result);
	}
	
	private void setGroups(TechGroup[] groups){
		this.allGroups = groups;
		updateGroupTable();
	}
	
	/**
	 * Builds one membership row per group from selectedTech's membership and admin status; with no
	 * technician selected the list stays empty, which clears the group table.
	 */
	private void updateGroupTable(){
		//now select the relevant groups if they've been selected
		ArrayList<GroupMembership> members = new ArrayList<GroupMembership>();
		
		//update all the group connections
		for (TechGroup group:allGroups){
			if (selectedTech != null){
				boolean isMember = selectedTech.isInGroup(group);
				boolean isAdmin = selectedTech.isGroupAdminFor(group);
				GroupMembership member = new GroupMembership(group, isMember, isAdmin);
				members.add(member);
			}
		}
		
		groupsTable.setGroups(members.toArray(new GroupMembership[0]));
	}

	/**
	 * Ignores intermediate events while the selection is still being dragged. A null array clears
	 * selectedTech; exactly one technician fills the single card; any other length shows the
	 * multiple card with a count, and an empty array is then hidden by setHasContents(false).
	 * checkEnabled and updateGroupTable run last so controls and group rows follow the new
	 * selection.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e){
		if (e.getValueIsAdjusting()){
			return;
		}
		
		TechUser[] selectedTechs = techTable.getSelectedTechnicians();
		if (selectedTechs == null){
			selectedTech = null;
		}else if (selectedTechs.length == 1){
			cardLayout.show(cardPanel, "SINGLE");
			
			//we have one technician to show the info for
			selectedTech = selectedTechs[0];
			
			// Anonymous technicians never see the local-login check box.
			allowLocallyAuthenticatedLoginsBox.setVisible(!selectedTech.isAnonymous());
			
			//set all the relevant fields
			technicianNameField.setText(selectedTech.getDefaultName());
			loginNameField.setText(selectedTech.getLogin());
			emailField.setText(selectedTech.getEmail());
			allowLocallyAuthenticatedLoginsBox.setSelected(selectedTech.allowLocallyAuthenticatedLogins());
			accountIsEnabled.setSelected(selectedTech.isAccountEnabled());
			
			//customers
			customerFilters.setExistingFilters(selectedTech.getCustomerFilters());
			
			updateTimeoutSummary();
			
			//machines
			CombinedMachineFilter machineFilters = selectedTech.getMachineFilters();
			
			//see if we can ground the machine filters
			SimpleMachineFilter simpleMachineFilter = machineFilters.getSimpleMachineFilter();
			// Grounding the simple filter against the machine tree model happens before the editor
			// receives the filters, so it shows them against the current tree.
			if (simpleMachineFilter != null){
				simpleMachineFilter.groundWith(model);
			}
			
			machineFiltersUI.setExistingFilters(machineFilters);
			
			// A cached avatar is shown at once; otherwise the panel shows a loading state and a
			// new fetch thread replaces any earlier one under AVATAR_LOCK, which tells the old
			// thread to discard its result.
			if (selectedTech.getAvatar() != null){
				avatarPanel.setAvatarImage(selectedTech.getAvatar());
			}else{
				avatarPanel.setAvatarLoading();
				
				//fetch the avatar
				
				synchronized (AVATAR_LOCK){
					if (avatarFetchThread != null){
						avatarFetchThread.die();
					}
					
					avatarFetchThread = new AvatarFetchThread(selectedTech);
					avatarFetchThread.start();
				}
				
				
			}
			
		}else{
			cardLayout.show(cardPanel, "MULTIPLE");
			
			//show the multiple selection card
			summaryLabel.setText(selectedTechs.length + " " + Language.get("ADMIN_TECHS"));
		}
		
		techInfoPanel.setHasContents(selectedTechs != null && selectedTechs.length > 0);
		
		checkEnabled();
		updateGroupTable();
	}
	
	/**
	 * Shows a summary only for a disabled account with a positive enabled-until time, picking the
	 * text key by whether that time is still ahead. For example, a time one day ahead gives
	 * TECH_TIMEOUT_SUMMARY with the date, one day past gives TECH_TIMEOUT_SUMMARY_2, and a time of
	 * 0 hides the label.
	 */
	private void updateTimeoutSummary(){
		
		if (selectedTech.getEnabledUntilTime() > 0 && !selectedTech.isAccountEnabled()){
			//we have a timeout to show
			if (selectedTech.getEnabledUntilTime() > System.currentTimeMillis()){
				timeoutSummary.setText(Language.get("TECH_TIMEOUT_SUMMARY") + " " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(selectedTech.getEnabledUntilTime())));
			}else{
				timeoutSummary.setText(Language.get("TECH_TIMEOUT_SUMMARY_2") + " " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(selectedTech.getEnabledUntilTime())));
			}
			timeoutSummary.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);
			timeoutSummary.setVisible(true);
		}else{
			timeoutSummary.setVisible(false);
		}
	}

	/**
	 * Handles the delete buttons, password setting and TOTP reset. Both delete buttons share one
	 * confirmation path and differ only in the message: the single form names users[0]'s login and
	 * the multiple form gives the count.
	 */
	@Override
	public void actionPerformed(ActionEvent e){
		if (e.getSource() == deleteButton || e.getSource() == deleteMultipleButton){
			String title;
			String msg;
						
			TechUser[] users = techTable.getSelectedTechnicians();
			
			if (e.getSource() == deleteButton){
				title = Language.get("DELETE_TECHNICIAN_TITLE");
				msg = Language.get("DELETE_TECHNICIAN_MSG", users[0].getLogin());
			}else{
				title = Language.get("DELETE_TECHNICIANS_TITLE");
				msg = Language.get("DELETE_TECHNICIANS_MSG", users.length + "");
			}
			
			// Technicians are removed from the table only after the user confirms with the REMOVE
			// option; the change takes effect in the config on the next saveTo.
			if (SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(rootComponent), msg, title, ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"), Language.get("REMOVE"))){
				//do it
				techTable.removeSelectedTechnicians();
				
				contentChanged(checkIfValid());
				saveListener.techChanged();
				
			}
		}else if (e.getSource().equals(setPasswordButton)){
			PasswordDialog dialog = new PasswordDialog(SwingUtil.getRootPaneContainer(rootComponent), 500, 200, true, true, false, false, selectedTech.getDefaultName(), null);
			
			if (dialog.isOK()){
				// A technician without a password object gets a new LazyHashPassword; otherwise
				// the existing object is given the new text in place.
				if (selectedTech.getPassword() == null){
					selectedTech.setPassword(LazyHashPassword.createWithNewPassword(new String(dialog.newPassword))); 
				}else{
					selectedTech.getPassword().setOriginalPassword(new String(dialog.newPassword));
				}
				
				contentChanged(checkIfValid());
				forceSave = true;
				saveListener.techChanged();
			}
		}else if (e.getSource() == resetAppAuthentication){
			// Clearing the TOTP key and disabling the button here keeps the button off until a new
			// key is stored, matching the rule in checkEnabled.
			selectedTech.setTOTPKey(null);
			contentChanged(checkIfValid());
			resetAppAuthentication.setEnabled(false);
			forceSave = true;
			saveListener.techChanged();
		}
	}
	
	/**
	 * Copies edits from the info tab into selectedTech, then raises forceSave, revalidates,
	 * repaints the table and notifies saveListener, so every field edit follows the same save
	 * path.
	 */
	class SaveSettingsListener implements KeyListener, ActionListener{
		@Override
		public void keyPressed(KeyEvent e){
			//ignore this
		}

		@Override
		public void keyReleased(KeyEvent e){
			// Key release is used because the field text already includes the typed character by
			// then.
			processKeyPress(e.getSource());
		}

		public void processKeyPress(Object source){
			//copy the edited field into the selected technician
			if (source.equals(technicianNameField)){
				selectedTech.setDefaultName(technicianNameField.getText());
			}else if (source.equals(loginNameField)){
				selectedTech.setLogin(loginNameField.getText());
			}else if (source.equals(emailField)){
				selectedTech.setEmail(emailField.getText());
			}
			
			forceSave = true;
			contentChanged(checkIfValid());
			techTable.getRootComponent().repaint();
			saveListener.techChanged();
		}

		@Override
		public void keyTyped(KeyEvent e){
			//ignore this
			
		}

		/**
		 * checkEnabled runs after the change so dependent controls follow it at once, such as the
		 * password button being enabled or disabled with the local-login check box.
		 */
		@Override
		public void actionPerformed(ActionEvent e){
			if (e.getSource().equals(allowLocallyAuthenticatedLoginsBox)){
				selectedTech.setAllowLocallyAuthenicatedLogins(allowLocallyAuthenticatedLoginsBox.isSelected());
			}else if (e.getSource().equals(accountIsEnabled)){
				
				// The test runs before the new enabled state is stored, so it is true when a
				// disabled account is being switched on; its timeout is then cleared to 0, which
				// makes updateTimeoutSummary hide the summary.
				if (!selectedTech.isAccountEnabled()){
					selectedTech.setEnabledUntilTime(0);
					updateTimeoutSummary();
				}
				
				selectedTech.setAccountEnabled(accountIsEnabled.isSelected());		
			}else if (e.getSource() == setTimeoutButton){
				setTimeout();
			}
			
			forceSave = true;
			
			checkEnabled();
			contentChanged(checkIfValid());
			techTable.getRootComponent().repaint();
			saveListener.techChanged();
		}
	}
	
	
	
	/**
	 * Standalone harness that shows the timeout dialog on a test frame for a fresh technician with
	 * no timeout and prints the chosen time.
	 */
	public static void main(String[] args) throws IOException{
		Language.loadTranslations();
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		frame.setVisible(true);
		
		TechUser user = new TechUser(1);
		user.setEnabledUntilTime(0);
		
		TimeoutDialogPanel timeoutDialogPanel = new TimeoutDialogPanel(user);
		
		OKCancelDialogPanel dialogPanel = new OKCancelDialogPanel(Language.get("TECH_TIMEOUT_OK"), Language.get("CANCEL"));
		
		
		dialogPanel.setTitle(Language.get("TECH_TIMEOUT_DESC"), false);
		dialogPanel.setContent(timeoutDialogPanel);
		
		//use the glass pane dialog
		AbstractGlassDialog dialog = new AbstractGlassDialog((javax.swing.RootPaneContainer) SwingUtil.getParentFrame(frame), 500, dialogPanel);
		
		dialog.setTitle(Language.get("TECH_TIMEOUT_TITLE"));
		dialog.setDialogIconImage(ClientBranding.get().getLogo32(true).getImage());
		dialog.setShowDecoration(true);
		
		dialog.showDialog();
		
		System.out.println(timeoutDialogPanel.getTimeoutAccountTime());
	}
	
	/**
	 * Shows the timeout dialog for the selected technician and reads its result after showDialog
	 * returns; only an OK result stores the new enabled-until time and refreshes the summary, and
	 * a cancelled dialog leaves the technician unchanged.
	 */
	private void setTimeout(){
		if (selectedTech != null){
			TimeoutDialogPanel timeoutDialogPanel = new TimeoutDialogPanel(selectedTech);
			
			OKCancelDialogPanel dialogPanel = new OKCancelDialogPanel(Language.get("TECH_TIMEOUT_OK"), Language.get("CANCEL"));
			
			dialogPanel.setTitle(Language.get("TECH_TIMEOUT_DESC"), false);
			dialogPanel.setContent(timeoutDialogPanel);
			
			//use the glass pane dialog
			AbstractGlassDialog dialog = new AbstractGlassDialog((javax.swing.RootPaneContainer) SwingUtil.getParentFrame(rootComponent), 500, dialogPanel);
			
			dialog.setTitle(Language.get("TECH_TIMEOUT_TITLE"));
			dialog.setDialogIconImage(ClientBranding.get().getLogo32(true).getImage());
			dialog.setShowDecoration(true);
			
			dialog.showDialog();
			
			if (dialogPanel.isOK()){
				//set the timeout
				selectedTech.setEnabledUntilTime(timeoutDialogPanel.getTimeoutAccountTime());
				updateTimeoutSummary();
			}
		}
	}
}

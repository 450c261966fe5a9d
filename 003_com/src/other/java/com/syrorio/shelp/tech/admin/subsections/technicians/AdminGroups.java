/*
 * Provides the admin screen for editing technician groups: a list of groups on the left and a
 * tabbed detail editor on the right. When a group is selected, loadSelection copies its settings
 * into the controls while saves are suspended. From then on, every edit made through
 * ValidationListener, the authentication panel or the filter listeners is written straight into
 * selectedGroup. Each such edit then sets the one-shot forceSave flag, revalidates and notifies
 * the save listener. loadFrom and saveTo move the whole group array to and from ServerConfig.
 * Groups tied to an app profile hide the filtering tabs and the name field.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.sdesktop.client.gui.FPSSlider;
import com.syrorio.sgateway.common.SGServiceNameUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.Templates;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.filters.CustomerFilter;
import com.syrorio.shelp.proxy.types.filters.Filter;
import com.syrorio.shelp.proxy.types.filters.SimpleMachineFilter;
import com.syrorio.shelp.tech.TechUi;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.admin.AdminPanel;
import com.syrorio.shelp.tech.admin.AuthenticationPanel;
import com.syrorio.shelp.tech.admin.subsections.AdminSection;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;
import com.syrorio.shelp.tech.utils.filters.CombinedCustomerFiltersUI;
import com.syrorio.shelp.tech.utils.filters.CombinedMachineFiltersUI;
import com.syrorio.shelp.tech.utils.filters.FilterChangeListener;
import com.syrorio.shelp.util.swing.EmptyBorderedPanel;
import com.syrorio.shelp.util.swing.IconedAbstractListUI;
import com.syrorio.shelp.util.swing.InactivityTimeoutPanel;
import com.syrorio.utils.gui.verifiers.DigitDocument;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.swing.JComboBoxFixer;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JWrapCheckBox;
import utils.swing.components.JWrapLabel;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.components.SHSplitPane;
import utils.swing.components.StrippedContentPanel;
import utils.swing.components.messagefields.MessageTextField;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

public class AdminGroups extends SubSection implements ListSelectionListener{
	/**
	 * Set to the most recently constructed instance, so other code can reach this section
	 * statically, for example to call selectGroup or removeGroupAssociatedWith.
	 */
	public static AdminGroups INSTANCE = null;
	private final AdminPanel adminPanel;

	private ValidationListener validationListener;

	private GroupList groupList;
	private JButton addVariableButton;
	private CombinedCustomerFiltersUI groupCustomerFilters;
	private CombinedMachineFiltersUI groupMachineFilters;
	private AuthenticationPanel groupAuthPanel;
	private JTextField groupNameField;
	private JLabel groupNameLabel;
	/**
	 * True only while loadSelection is filling the controls. The combo-box handler checks it so
	 * that programmatic changes are not written back into the group.
	 */
	private boolean loading = false;
	private JLabel groupHostnameLabel, sgServiceLabel;
	private MessageTextField groupHostname, sgServiceField;
	private JCheckBox allowAnonymousLoginsCheckBox;
	private JWrapCheckBox shSessionLimitCheckBox, sgSessionLimitCheckBox, sessionTimeoutCheckBox;
	private InactivityTimeoutPanel inactivityTimeoutPanel;
	private JLabel groupMaxShSessions, userMaxShSessions, groupMaxSgSessions, userMaxSgSessions;
	private JTextField groupMaxShSessionsT, userMaxShSessionsT, groupMaxSgSessionsT, userMaxSgSessionsT;
	private JLabel groupLimitFileTransferLabel;
	private JTextField groupLimitFileTransferTextField;
	private JComboBox groupLimitUnitBox;
	private JWrapCheckBox fileTransferLimitCheckBox,
			speedLimitCheckBox;
	private JTextField sessionLimitTextField;
	private JLabel sessionLimitLabel,sessionLimitUnits;
	private JWrapCheckBox fpsLimitCheckBox;
	private FPSSlider fpsSlider;

	private GroupPermissionsUI permissionsUI;


	/**
	 * The group that every listener below edits in place. It is null when nothing is selected, and
	 * the listeners dereference it without a check, so they rely on checkEnabled having disabled
	 * their controls.
	 */
	private TechGroup selectedGroup;
	/**
	 * Customer detail fields from the server config. The variable menu uses the label of every
	 * entry, while the filter editors only get the labels of AbstractField entries.
	 */
	private CUIField[] details;

	private MachineTreeModel model;
	/**
	 * One-shot flag. Every edit path sets it, and forceSave() returns it once and then clears it.
	 */
	private boolean forceSave = false;
	JTabbedPane groupTabs;
	JPanel customerFiltering;
	JPanel machineFiltering;
	private NoContentsInfoPanel groupInfoPanel;
	private GbPanel groupSessions;

	public AdminGroups(AdminPanel adminPanel){
		INSTANCE = this;

		this.adminPanel = adminPanel;
	}

	/**
	 * Must run after initUI, because the filter and permissions editors it forwards to are created
	 * in initGroupsTab. The model is also kept so that loadSelection can ground simple machine
	 * filters against it.
	 */
	public void setMachineTreeModel (MachineTreeModel model)
	{
		this.model = model;
		groupMachineFilters.setMachineTreeModel (model);
		permissionsUI.setMachineTreeModel (model);
	}

	/**
	 * Forwards the client to the authentication and permissions editors, so, as with
	 * setMachineTreeModel, initUI must already have run.
	 */
	@Override
	public void setTechClient (TechClient techClient)
	{
		super.setTechClient (techClient);
		groupAuthPanel.setTechClient (techClient);
		permissionsUI.setTechClient (techClient);
	}

	@Override
	public boolean forceSave(){
		if(forceSave){
			forceSave = false;
			return true;
		}
		return false;
	}
	@Override
	public void overrideBorderForSubSection(){
		getRootComponent().setBorder(SHBorderFactory.createEmptyBorder());
	}
	@Override
	public boolean grabAllVerticalSpace(){
		return true;
	}

	public void selectGroup(TechGroup group){
		groupList.setSelectedElement(group);
	}
	/**
	 * Scans the list's backing list and removes only the first group whose associated profile ID
	 * equals the app's ID. Groups with no association are skipped. A save is requested only if a
	 * group was actually removed and saveConfig is true.
	 */
	public void removeGroupAssociatedWith(AppProfile app, boolean saveConfig){
		System.out.println("[AdminGroups] Removing group associated with " + app.getID() );
		TechGroup removeGroup = null;
		for(TechGroup group : groupList.getSimpleList()){
			if(group.getAssociatedAppProfileID() != null && group.getAssociatedAppProfileID().equals(app.getID())){
				System.out.println("[AdminGroups] Found group " + group );
				removeGroup = group;
				break;
			}
		}
		if(removeGroup != null){
			groupList.getSimpleList().remove(removeGroup);
			if(saveConfig){
				saveListener.requestImmediateSave();
			}
		}
	}
	/**
	 * Collects the label of every detail field (an empty array when details is null) and shows the
	 * variable menu anchored just below the "+" button.
	 */
	class AddVariableActionListener implements ActionListener{
		public void actionPerformed(ActionEvent e) {
			String[] keys;
			if ( details != null )
			{
				keys = new String [ details.length ];
				for ( int i = 0 ; i < keys.length ; i++ )
				{
					keys[ i ] = details[ i ].getLabel();
				}
			}
			else
			{
				keys = new String [ 0 ];
			}
			JPopupMenu menu = getAddVariableMenu ( keys );
			Rectangle bounds = addVariableButton.getBounds();
			menu.show(addVariableButton,-1,bounds.y + bounds.height);
		}
	}
	/**
	 * Builds one menu item per variable. The names and IDs arrays from SGServiceNameUtil are read
	 * in step by index, so index i of both must describe the same variable.
	 */
	private JPopupMenu getAddVariableMenu ( String [] customerDetails )
	{
		JPopupMenu variableAddressMenu = new JPopupMenu ();
		JComboBoxFixer.fix(variableAddressMenu);

		String [] names = SGServiceNameUtil.getAllVariableNames ( customerDetails );
		String [] ids = SGServiceNameUtil.getAllVariableIDs ( customerDetails );

		for ( int i = 0 ; i < names.length ; i++ )
		{
			JMenuItem item = new JMenuItem (	new InsertVariableAction ( names[ i ], ids[ i ] )	);
			variableAddressMenu.add ( item );
		}
		return variableAddressMenu;

	}

	/**
	 * Inserts a ${id} placeholder into the service-name field at the caret, then pushes the new
	 * text through the same path as a typed key.
	 */
	class InsertVariableAction extends AbstractAction
	{
		private String id;

		public InsertVariableAction ( String name, String id )
		{
			super ( name );
			this.id = id;
		}

		public void actionPerformed ( ActionEvent e )
		{
			// For example, with id "Name", text "ab" and the caret at 1, the field becomes
			// "a${Name}b" and the caret moves to 1 + 7 = 8, just after the inserted placeholder.
			String selectedVariable = "${"+ id + "}";
			int pos = sgServiceField.getCaretPosition();
			sgServiceField.setText ( sgServiceField.getText().substring(0,pos) + selectedVariable + sgServiceField.getText().substring(pos) );
			sgServiceField.setCaretPosition ( pos + selectedVariable.length() );

			// Without this call the inserted text would only change the field, not the group's
			// default service name, and no save would be signalled.
			validationListener.processKeyPress(sgServiceField);
		}
	}

	/**
	 * Single listener for the key, action and slider events of the group detail controls. It picks
	 * the group setter by event source, then marks the edit for saving and revalidates.
	 */
	class ValidationListener implements KeyListener, ActionListener, ChangeListener{

		public void keyPressed(KeyEvent e) {
		}
		public void keyReleased(KeyEvent e) {
			processKeyPress(e.getSource());
		}
		/**
		 * Tries the known text fields in order; any other source is handed to the permissions
		 * editor. Every path ends by setting forceSave, revalidating and notifying
		 * techGroupChanged, so each keystroke is reported as a change even if the value is
		 * unparsable.
		 */
		public void processKeyPress(Object source){

			if(source.equals(groupNameField)){
				// Repainting the list makes the renamed group show its new name at once, because
				// the list renders the group objects themselves.
				selectedGroup.setName(groupNameField.getText());
				groupList.repaint();
			}
			else if(source.equals(groupHostname))
			{
				selectedGroup.setHostname(groupHostname.getText());
			}
			else if(source.equals(sgServiceField))
			{
				selectedGroup.setDefaultSGServiceName(sgServiceField.getText());
			}
			else if(source.equals(groupLimitFileTransferTextField))
			{
				setGroupFileTransferLimit();
			}
			else if(source.equals (groupMaxShSessionsT) || source.equals (userMaxShSessionsT) || source.equals ( groupMaxSgSessionsT ) || source.equals ( userMaxSgSessionsT))
			{
				saveLimitSettings();
			}
			else if(source.equals(sessionLimitTextField))
			{
				setSessionSpeed();
			}
			else if(inactivityTimeoutPanel.getTextField() == source)
			{
				saveLimitSettings();
			}
			else
			{
				permissionsUI.handleKeyPress(selectedGroup,source);
			}
			forceSave = true;
			contentChanged(checkIfValid());
			saveListener.techGroupChanged();
		}

		public void keyTyped ( KeyEvent e )
		{

		}
		/**
		 * Routes checkbox and combo events the same way. Only the permissions editor can decline a
		 * save by returning false. checkEnabled always runs, so a toggled checkbox immediately
		 * enables or disables its dependent fields.
		 */
		public void actionPerformed(ActionEvent e) {

			boolean requestSave = true;
			// loadSelection sets the unit box before it sets the size text. Recomputing here while
			// loading would scale the previous group's number and store it in the new group.
			if(! loading && e.getSource() == groupLimitUnitBox)
			{
				setGroupFileTransferLimit();
			}
			else if(e.getSource().equals(allowAnonymousLoginsCheckBox))
			{
				selectedGroup.setAllowAnonymousLogins(allowAnonymousLoginsCheckBox.isSelected());
			}
			else if(e.getSource().equals(shSessionLimitCheckBox.getCheckBoxComponent()))
			{
				saveLimitSettings();
			}
			else if(e.getSource() == fileTransferLimitCheckBox.getCheckBoxComponent())
			{
				setGroupFileTransferLimit();
			}
			else if(e.getSource().equals(sgSessionLimitCheckBox.getCheckBoxComponent()))
			{
				saveLimitSettings();
			}
			else if(e.getSource().equals(speedLimitCheckBox.getCheckBoxComponent()))
			{
				setSessionSpeed();
			}
			else if(e.getSource().equals(fpsLimitCheckBox.getCheckBoxComponent()))
			{
				setFPSLimit();
			}
			else if(inactivityTimeoutPanel.eventIsFromPanel(e) || (sessionTimeoutCheckBox.getCheckBoxComponent() == e.getSource()))
			{
				saveLimitSettings();
			}
			else
			{
				requestSave = permissionsUI.actionPerformed(selectedGroup,e);
			}
			if(requestSave){
				forceSave = true;
			}
			checkEnabled();
			contentChanged(checkIfValid());
			if(requestSave){
				saveListener.techGroupChanged();
			}
		}
		/**
		 * Converts the text and unit into bytes: index 1 multiplies by 1024 and index 2 by
		 * 1048576. For example, "5" with index 2 gives 5242880. Unparsable or empty text leaves
		 * the stored size unchanged, and an unchecked box stores -1.
		 */
		private void setGroupFileTransferLimit()
		{
			if(fileTransferLimitCheckBox.isSelected()){
				long size =-1;
				try{
					size = Long
				.parseLong(groupLimitFileTransferTextField
						.getText());
					switch (groupLimitUnitBox.getSelectedIndex()) {
						case 1:
							size *= 1024;
							break;
						case 2:
							size *= 1048576;
							break;
						default:
							break;
					}
					selectedGroup.setMaxFileTransferSize(size);

				} catch(NumberFormatException nfe){
				}
			} else {
				selectedGroup.setMaxFileTransferSize(-1);
			}

		}
		/**
		 * For each of the SH and SG limits: blank text stores 0, a number is stored as typed,
		 * unparsable text falls back to 100 for the group or 10 per user and writes that value
		 * back into the field, and an unchecked box stores -1 for both.
		 */
		private void saveLimitSettings()
		{
			if (shSessionLimitCheckBox.isSelected ())
			{
				try
				{

					if ( groupMaxShSessionsT.getText().trim().length() == 0 )
					{ selectedGroup.setMaxShGroupConcurrency ( 0 ); }
					else
					{
						selectedGroup.setMaxShGroupConcurrency ( Integer.parseInt ( groupMaxShSessionsT.getText().trim() ) );
					}
				}
				catch ( NumberFormatException x )
				{
					selectedGroup.setMaxShGroupConcurrency ( 100 );
					groupMaxShSessionsT.setText ( selectedGroup.getMaxShGroupConcurrency () +"" );
				}
				try
				{

					if ( userMaxShSessionsT.getText().trim().length() == 0 )
					{ selectedGroup.setMaxShUserConcurrency ( 0 ); }
					else
					{
						selectedGroup.setMaxShUserConcurrency ( Integer.parseInt ( userMaxShSessionsT.getText().trim() ) );
					}
				}
				catch ( NumberFormatException x )
				{
					selectedGroup.setMaxShUserConcurrency ( 10 );
					userMaxShSessionsT.setText ( selectedGroup.getMaxShUserConcurrency () +"" );
				}
			}
			else
			{
				selectedGroup.setMaxShGroupConcurrency ( -1 );
				selectedGroup.setMaxShUserConcurrency ( -1 );
			}

			if ( sessionTimeoutCheckBox.isSelected () )
			{
				// The sign carries the checkbox state. Checked stores the panel's timeout, for
				// example 300, and unchecked stores -300, so the number survives while disabled.
				// loadSelection treats only values above 0 as enabled.
				selectedGroup.setInactivityTimeout ( inactivityTimeoutPanel.getTimeout() );
			}
			else
			{
				selectedGroup.setInactivityTimeout ( -1L * inactivityTimeoutPanel.getTimeout() );
			}


			if ( sgSessionLimitCheckBox.isSelected () )
			{
				try
				{

					if ( groupMaxSgSessionsT.getText().trim().length() == 0 )
					{ selectedGroup.setMaxSgGroupConcurrency ( 0 ); }
					else
					{
						selectedGroup.setMaxSgGroupConcurrency ( Integer.parseInt ( groupMaxSgSessionsT.getText().trim() ) );
					}
				}
				catch ( NumberFormatException x )
				{
					selectedGroup.setMaxSgGroupConcurrency ( 100 );
					groupMaxSgSessionsT.setText ( selectedGroup.getMaxSgGroupConcurrency () +"" );
				}
				try
				{

					if ( userMaxSgSessionsT.getText().trim().length() == 0 )
					{ selectedGroup.setMaxSgUserConcurrency ( 0 ); }
					else
					{
						selectedGroup.setMaxSgUserConcurrency ( Integer.parseInt ( userMaxSgSessionsT.getText().trim() ) );
					}
				}
				catch ( NumberFormatException x )
				{
					selectedGroup.setMaxSgUserConcurrency ( 10 );
					userMaxSgSessionsT.setText ( selectedGroup.getMaxSgUserConcurrency () +"" );
				}
			}
			else
			{
				selectedGroup.setMaxSgGroupConcurrency ( -1 );
				selectedGroup.setMaxSgUserConcurrency ( -1 );
			}

		}


		/**
		 * When the box is unchecked only the flag is cleared, so the previously stored delay is
		 * kept for when the limit is turned back on.
		 */
		public void setFPSLimit() {
			if(fpsLimitCheckBox.isSelected())
			{
				selectedGroup.setFPSLimited(true);

				long delay = fpsSlider.getAppropriateDelay();
				selectedGroup.setFPSDelay(delay);
			}
			else
			{
				selectedGroup.setFPSLimited(false);
			}
		}
		/**
		 * When the box is checked but the text is empty or unparsable, the flag is still set while
		 * the stored Kbps value is left as it was.
		 */
		public void setSessionSpeed() {
			if(speedLimitCheckBox.isSelected())
			{
				selectedGroup.setSessionLimited(true);
				if(sessionLimitTextField.getText().length() > 0)
				{
					try
					{
						selectedGroup.setSessionLimitKbps(Integer.parseInt(sessionLimitTextField.getText()));
					}
					catch(NumberFormatException e1)
					{

					}
				}

			}
			else
			{
				selectedGroup.setSessionLimited(false);
			}
		}
		/**
		 * Slider moves go straight to the FPS delay. Unlike actionPerformed, this path does not
		 * call checkEnabled.
		 */
		public void stateChanged(ChangeEvent e) {
			setFPSLimit();
			forceSave = true;
			contentChanged(checkIfValid());
			saveListener.techGroupChanged();
		}
	}


	@Override
	protected void initUI(){
		groupList = new GroupList (Language.DEFLANG, new TechGroup[0]);
		groupList.addListSelectionListener(this);
		initGroupsTab(rootComponent);

	}


	public String getTitle(){
		return Language.get("ADMIN_TECH_GROUPS");
	}

	/**
	 * Sorts by TechGroup's natural ordering before showing the groups. Details are applied before
	 * the list is filled, so the filter editors have their keys. If a group was already selected,
	 * loadSelection re-reads whatever the list selects now.
	 */
	public void loadFrom(ServerConfig config) {
		TechGroup[] groups = config.getAllTechGroups();
		if (groups != null) {
			Arrays.sort(groups);
		}
		setDetails (config.getDetails ());
		groupList.setObjects (groups);
		groupHostname.setMessageText(config.hostname);

		groupAuthPanel.setConfiguredServers(config.ldapEnable, config.radiusEnable, config.emailSettingsEnabled);
		if(selectedGroup != null){
			loadSelection();
		}
	}
	/**
	 * Keeps the full array for the variable menu, but passes only the labels of AbstractField
	 * entries to both filter editors. A null array yields empty keys.
	 */
	private void setDetails (CUIField[] details)
	{
		this.details = details;
		ArrayList<String> detailList = new ArrayList<> ();
		if (details != null) 
		{
			for (CUIField field : details) 
			{
				if (field instanceof AbstractField) {
					detailList.add (field.getLabel ());
				}
			}
		}

		String [] result = detailList.toArray (new String [0]);

		groupCustomerFilters.setDetailKeys (result);
		groupMachineFilters.setDetailKeys (result);
	}

	public void saveTo (ServerConfig config)
	{
		config.setGroups (groupList.getObjects (new TechGroup[0]));
	}

	public boolean insertDefaultPadding(){
		return false;
	}


	/**
	 * validationListener is created first, because the init methods below register it on their
	 * controls and pass it to the permissions editor. Tab order matters: the info tab is index 0,
	 * which elementAdded selects, and the filtering tabs come last so they can be removed and
	 * re-added without shifting the others.
	 */
	private void initGroupsTab(JPanel groupsPanel){


		validationListener = new ValidationListener();


		groupsPanel.setLayout(new BorderLayout());

		//right
		JPanel groupDetails = new JPanel();

		groupDetails.setLayout(new GridLayout(1,1));
		groupTabs = new JTabbedPane();
		groupDetails.add(groupTabs);
		//group info
		JPanel groupInfo = new EmptyBorderedPanel();
		initGroupInfo(groupInfo);

		//group permissions
		JPanel groupPermissions = new JPanel();
		initGroupPermissions(groupPermissions);


		//session limit
		groupSessions = new GbPanel();
		initGroupSessions(groupSessions);

		//group filtering
		customerFiltering = new EmptyBorderedPanel();
		initGroupPanelCustomer(customerFiltering);
		machineFiltering = new EmptyBorderedPanel();
		initGroupPanelMachines(machineFiltering);

		JPanel authenticationPanel = new JPanel();
		initGroupAuthenticationPanel(authenticationPanel);


		//tabbify!

		groupTabs.addTab(Language.get("ADMIN_GROUP_INFO_TAB"), ImageLoader.getImageIcon("images/svg/general/preferences.svg,16"), groupInfo);
		JScrollPane sp = new JScrollPane(groupPermissions);
		sp.setBorder(SHBorderFactory.createEmptyBorder());

		JScrollPane authPane = new JScrollPane(authenticationPanel);
		authPane.setBorder(SHBorderFactory.createEmptyBorder());

		JScrollPane sessionLimitPane = new JScrollPane(groupSessions);
		sessionLimitPane.setBorder(SHBorderFactory.createEmptyBorder());


		groupTabs.addTab(Language.get("ADMIN_GROUP_PERMISSIONS_TAB"), ImageLoader.getImageIcon("images/svg/general/preferences.svg,16"), sp);
		groupTabs.addTab (Language.get ("ADMIN_GROUP_SESSIONS_TAB"), ImageLoader.getImageIcon("images/svg/general/help.svg,16"), sessionLimitPane);
		groupTabs.addTab (Language.get ("ADMIN_GROUP_AUTH_TAB"), ImageLoader.getImageIcon("images/svg/general/lock.svg,16"), authPane);
		addFilteringTabs();

		// Fixes the list at a scaled width of 170 by setting preferred, minimum and maximum sizes
		// alike, so the split pane cannot squeeze or stretch it.
		Dimension dim = groupList.getPreferredSize();
		dim.width = QuaneVikLookAndFeel.scale(170);
		groupList.setPreferredSize(dim);
		groupList.setMinimumSize(dim);
		groupList.setMaximumSize(dim);
		groupList.setBorder(SHBorderFactory.createEmptyBorder(0,0,5,0));
		groupList.setElementListBorder(SHBorderFactory.createEmptyBorder());

		groupList.setScrollPaneBorder(SHBorderFactory.createMatteBorder(0,0,1,0,SHStyle.LIGHT_GRAY_HORIZONTAL_LINE));
		groupList.setRowHeight(SHStyle.ROW_HEIGHT);


		// Shows a "select a group" placeholder instead of the detail tabs until loadSelection
		// reports that a group is selected.
		groupInfoPanel = new NoContentsInfoPanel(
				Language.get("ADMIN_PANEL_SELECT_GROUP"),
				ImageLoader.getImageIconDisabled("images/svg/users/group.svg,48"),false);
		groupInfoPanel.setContentsPanel(groupDetails);

		SHSplitPane leftSplit = new SHSplitPane ();
		leftSplit.setDividerLocation(0.25);
		leftSplit.setLeftComponent(groupList);
		leftSplit.setRightComponent(groupInfoPanel);
		leftSplit.setBorder(null);
		leftSplit.setResizeWeight(0.0);
		leftSplit.setOneTouchExpandable(false);
		leftSplit.setContinuousLayout(true);
		groupsPanel.add(leftSplit, BorderLayout.CENTER);



	}
	//hide/show filtering tabs
	boolean filteringOn = false;
	private void removeFilteringTabs(){
		if(filteringOn){
			filteringOn = false;
			groupTabs.remove(customerFiltering);
			groupTabs.remove(machineFiltering);
		}
	}
	private void addFilteringTabs(){
		if(!filteringOn){
			filteringOn = true;
			groupTabs.addTab(Language.get("ADMIN_CUST_FILTERING_TAB"), ImageLoader.getImageIcon("images/svg/general/funnel-abstract-blue.svg,16"), customerFiltering);
			groupTabs.addTab(Language.get("ADMIN_MACH_FILTERING_TAB"), ImageLoader.getImageIcon("images/svg/general/funnel-abstract-blue.svg,16"), machineFiltering);
		}
	}

	public void reloadTwoTierEmailDefaults(){
		groupAuthPanel.reloadEmailAuthenticationDefaults();
	}


	/**
	 * Lays out a single title row at the top-left of the given panel.
	 */
	private void initAdvancedPanel (JPanel advancedPanel)
	{
		GbPanelWrapper wrapper = new GbPanelWrapper (advancedPanel);
		JLabel networkTitle = new JWrapLabel("<html>" + Language.get("TECH_UI_SESSION_PROPERTIES"));
		networkTitle.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		networkTitle.setFont(SHStyle.largeFont);
		int Y = 0;
		wrapper.add(networkTitle, 0, Y++, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new ScaledInsets(5, 15, 0, 0));
	}
	private void initGroupAuthenticationPanel(JPanel authenticationPanel){
		GridBagLayout gbl = new GridBagLayout();
		authenticationPanel.setLayout(gbl);

		JLabel description = new JWrapLabel("<html>" + Language.get("ADMIN_GROUP_AUTH_DESC") + "</html>");
		// Writes the authentication choices from this panel into the selected group and signals a
		// save exactly like the other edit paths. It does nothing when no group is selected.
		groupAuthPanel = new AuthenticationPanel(){
			@Override
			public void save(){
				if(selectedGroup == null){
					return;
				}
				selectedGroup.setPassword(usePassword());
				// The password text is stored only when password use is on; otherwise it is
				// cleared to null.
				if (usePassword()) {
					selectedGroup.setPassword(password);

				} else {
					selectedGroup.setPassword(null);
				}

				selectedGroup.setLDAP(useLDAP());
				if (useLDAP()) {
					// LDAP settings are written into the group's own property object, and only
					// while LDAP is enabled.
					saveLDAPSettings(selectedGroup.getLDAPProperties());
				}
				selectedGroup.setMultiTierEmail(useTwoTier());
				selectedGroup.setTwoTierCodeLength(multiTierConfig.getEmailCodeLength());
				selectedGroup.setTwoTierEmail(multiTierConfig.getEmailSubject(), multiTierConfig.getEmailBody());
				selectedGroup.setMultiTierRememberMachine(multiTierConfig.rememberBox.isSelected());
				selectedGroup.setRadius(useRadius());
				selectedGroup.setMultiTierApp(useAppAuthentication());

				forceSave = true;
				contentChanged(checkIfValid());
				saveListener.techGroupChanged();
			}
			@Override
			public void switchToRadiusServerConfig() {

				adminPanel.switchToLoginSecuritySection();
			}
			@Override
			public void switchToLDAPServerConfig() {
				adminPanel.switchToLoginSecuritySection();
			}
			@Override
			public void switchToEmailServerConfig() {
				adminPanel.switchToEmailSection();
			}

		};
		int Y = 0;
		gbl.setConstraints(description, new GridBagConstraints(0, Y++, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets( 5, 5, 5, 5 ), 0, 0));		
		gbl.setConstraints(groupAuthPanel.getRootComponent(), new GridBagConstraints(0, Y++, 1, 1, 1.0D, 1.0D, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets( 5, 0, 0, 0 ), 0, 0));

		authenticationPanel.add(description);
		authenticationPanel.add(groupAuthPanel.getRootComponent());
	}


	private void initGroupPanelCustomer(JPanel generalPanel){
		GridBagLayout gbl = new GridBagLayout();
		generalPanel.setLayout(gbl);


		JLabel description = new JWrapLabel("<html>" + Language.get("ADMIN_CUST_FILTER_DESC") + "</html>");
		// Passing true makes this listener write customer filters; the machine editor below gets
		// false.
		groupCustomerFilters = new CombinedCustomerFiltersUI(
				new SaveFilterListener(true));

		int Y = 0;
		gbl.setConstraints(description,
				new GridBagConstraints(0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new ScaledInsets(3,0,3,0), 0, 0));

		gbl.setConstraints(groupCustomerFilters.getRootComponent(),
				new GridBagConstraints(0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST,
						GridBagConstraints.BOTH, new ScaledInsets(3,0,0,0), 0, 0));

		generalPanel.add(description);
		generalPanel.add(groupCustomerFilters.getRootComponent());
	}
	private void initGroupPanelMachines(JPanel generalPanelMachines){
		GridBagLayout gbl = new GridBagLayout();
		generalPanelMachines.setLayout(gbl);
		JLabel description = new JWrapLabel("<html>" + Language.get("ADMIN_MACH_FILTER_DESC") + "</html>");

		groupMachineFilters = new CombinedMachineFiltersUI(
				new SaveFilterListener(false), false);
		int Y = 0;
		gbl.setConstraints(description, new GridBagConstraints(0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new ScaledInsets(3,0,3,0), 0, 0));
		
		gbl.setConstraints(groupMachineFilters.getRootComponent(), new GridBagConstraints(0, Y++, 2, 1, 1, 1, GridBagConstraints.WEST,GridBagConstraints.BOTH, new ScaledInsets(3,0,0,0), 0, 0));
		
		generalPanelMachines.add(description);
		generalPanelMachines.add(groupMachineFilters.getRootComponent());
	}
	/**
	 * Copies the edited filters into the selected group and reports a filter change. Unlike the
	 * other edit paths, it notifies filtersChanged rather than techGroupChanged.
	 */
	class SaveFilterListener implements FilterChangeListener{
		private boolean isCustomer = false;
		public SaveFilterListener(boolean isCustomer){
			this.isCustomer = isCustomer;
		}
		public void filterChanged(){
			if(isCustomer){
				Filter[] filters = groupCustomerFilters.getFilters();
				// Each element returned by the customer editor is cast to CustomerFilter, so any
				// other Filter type there would throw ClassCastException.
				CustomerFilter[] newFilters = new CustomerFilter[filters.length];
				for(int i = 0;i<newFilters.length;i++){
					newFilters[i] = (CustomerFilter) filters[i];
				}
				selectedGroup.setCustomerFilters(newFilters);
			}
			else{
				// Machine filters are updated in place on the group's existing filter object
				// rather than replaced.
				selectedGroup.getMachineFilters().setTo(groupMachineFilters.getMachineFilter());
			}
			contentChanged(checkIfValid());
			forceSave = true;
			saveListener.filtersChanged();
		}
	}
	@Override
	public void setRequestSaveListener( AdminSection.RequestSaveListener listener )
	{
		super.setRequestSaveListener ( listener );
		permissionsUI.setRequestSaveListener ( listener );
	}

	private void initGroupPermissions (JPanel groupPermissions)
	{
		GbPanelWrapper wrapper = new GbPanelWrapper(groupPermissions);

		permissionsUI = new GroupPermissionsUI ( validationListener );
		wrapper.add (permissionsUI.getRootComponent(), 0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
	}

	private void initGroupInfo(JPanel gInfo){
		GbPanelWrapper groupInfo = new GbPanelWrapper(gInfo);

		groupNameLabel = new JLabel(Language.get("ADMIN_GROUP_NAME"));
		groupNameField = new JTextField();
		JLabel anonDescription = new JWrapLabel("<html>" + Language.get("ADMIN_GROUP_ANON_DESC") + "</html>");
		anonDescription.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

		allowAnonymousLoginsCheckBox = new JCheckBox(Language.get("ADMIN_GROUP_ANON_LOGINS"));
		allowAnonymousLoginsCheckBox.setVerticalAlignment(SwingConstants.TOP);
		allowAnonymousLoginsCheckBox.setBorder(SHBorderFactory.createEmptyBorder());

		groupHostnameLabel = new JLabel(Language.get("ADMIN_GROUP_HOSTNAME"));
		groupHostname = new MessageTextField(null, null);
		sgServiceLabel = new JLabel(Language.get("ADMIN_GROUP_SGSERVICE_NAME"));
		sgServiceField = new MessageTextField(null, null);
		// Placeholder text that the field shows while empty; loadSelection calls clear() to return
		// to it.
		sgServiceField.setMessageText(Language.get("CUSTOMER")+"/${CustomerDetails}");
		JPanel paddy = new JPanel();
		SwingUtil.setWidth(groupNameField, QuaneVikLookAndFeel.scale(230));
		SwingUtil.setWidth(groupHostname, QuaneVikLookAndFeel.scale(230));
		SwingUtil.setWidth(sgServiceField, QuaneVikLookAndFeel.scale(230));

		groupNameField.addKeyListener(validationListener);
		groupHostname.addKeyListener(validationListener);
		sgServiceField.addKeyListener(validationListener);
		allowAnonymousLoginsCheckBox.addActionListener(validationListener);

		addVariableButton = new JButton("+");
		SHButtonUI.makeButtonSegmentedRight(addVariableButton);
		// Matches the button height to the field so that the two look like one segmented control.
		SwingUtil.setHeight ( addVariableButton, sgServiceField.getPreferredSize().height );

		GbPanel panel = new GbPanel();
		panel.add(sgServiceField, 0, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
		panel.add(addVariableButton, 1, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);


		addVariableButton.addActionListener(new AddVariableActionListener());

		int Y =0;
		groupInfo.add(groupNameLabel,0,Y,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,new ScaledInsets(20,30,0,0));
		groupInfo.add(groupNameField,1,Y++,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new ScaledInsets(20,5,0,0));

		groupInfo.add(allowAnonymousLoginsCheckBox,1,Y,1,1,0,0,GridBagConstraints.NORTHWEST,GridBagConstraints.VERTICAL,new ScaledInsets(15,5,0,0));
		groupInfo.add(anonDescription,2,Y++,1,1,100,0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new ScaledInsets(15,0,0,0));

		groupInfo.add(groupHostnameLabel,0,Y,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,new ScaledInsets(20,30,0,0));
		groupInfo.add(groupHostname,1,Y++,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new ScaledInsets(20,5,0,0));
		groupInfo.add(sgServiceLabel,0,Y,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,new ScaledInsets(20,30,0,0));
		groupInfo.add(panel,1,Y++,2,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new ScaledInsets(20,5,0,0));

		// The empty panel takes the vertical weight of 100, which pushes every row above it to the
		// top.
		groupInfo.add(paddy,0,Y++,2,1,3,100,GridBagConstraints.CENTER,GridBagConstraints.NONE,new ScaledInsets(0,0,0,0));

	}


	/**
	 * Builds six stacked blocks (SH limits, SG limits, inactivity timeout, file-transfer size,
	 * session speed and FPS), each headed by a checkbox. Every control reports to
	 * validationListener.
	 */
	private void initGroupSessions(GbPanel groupPanel){
		StrippedContentPanel  contentPanel = new SHStrippedContentPanel (groupPanel);

		shSessionLimitCheckBox = new JWrapCheckBox(Language.get("ADMIN_RESTRICT_SH_SESSIONS"));
		groupMaxShSessions = new JLabel(Language.get("ADMIN_GROUP_MAX_SH_SESSIONS"));
		groupMaxShSessionsT = TextField.getTextFieldForType(1,Language.get("UNLIMITED"));

		userMaxShSessions = new JLabel(Language.get("ADMIN_USER_MAX_SH_SESSIONS"));
		userMaxShSessionsT = TextField.getTextFieldForType(1,Language.get("UNLIMITED"));
		inactivityTimeoutPanel = new InactivityTimeoutPanel();

		sessionTimeoutCheckBox = new JWrapCheckBox ( Language.get("TERMINATE_TITLE") );

		sgSessionLimitCheckBox = new JWrapCheckBox(Language.get("ADMIN_RESTRICT_SG_SESSIONS"));
		groupMaxSgSessions = new JLabel(Language.get("ADMIN_GROUP_MAX_SG_SESSIONS"));
		groupMaxSgSessionsT = TextField.getTextFieldForType(1,Language.get("UNLIMITED"));
		userMaxSgSessions = new JLabel(Language.get("ADMIN_USER_MAX_SG_SESSIONS"));
		userMaxSgSessionsT = TextField.getTextFieldForType(1,Language.get("UNLIMITED"));


		fileTransferLimitCheckBox = new JWrapCheckBox(Language.get("ADMIN_RESTRICTION_FTP_SIZE"));
		groupLimitFileTransferLabel = new JLabel(Language.get("ADMIN_RESTRICTION_FTP_SIZE_LABEL"));
		groupLimitFileTransferTextField = new JTextField();
		groupLimitFileTransferTextField.setDocument(new DigitDocument());
		groupLimitUnitBox = new JComboBox<String>(new String []{Language.get("BYTES"),Language.get("KBYTES"),Language.get("MBYTES")});
		sessionLimitLabel = new JLabel(Language.get("ADMIN_SESSION_LIMIT_LABEL"));
		sessionLimitUnits = new JLabel(Language.get("KBPS"));
		speedLimitCheckBox = new JWrapCheckBox(Language.get("ADMIN_GROUP_LIMIT_SPEED_BOX"));
		sessionLimitTextField = new JTextField();
		sessionLimitTextField.setDocument(new DigitDocument());

		fpsLimitCheckBox = new JWrapCheckBox(Language.get("ADMIN_GROUP_LIMIT_FPS_BOX"));
		fpsSlider = new FPSSlider();
		new JPanel();

		SwingUtil.setWidth(groupMaxShSessionsT, QuaneVikLookAndFeel.scale(75));
		SwingUtil.setWidth(userMaxShSessionsT, QuaneVikLookAndFeel.scale(75));
		SwingUtil.setWidth(groupMaxSgSessionsT, QuaneVikLookAndFeel.scale(75));
		SwingUtil.setWidth(userMaxSgSessionsT, QuaneVikLookAndFeel.scale(75));
		SwingUtil.setWidth(groupLimitFileTransferTextField, QuaneVikLookAndFeel.scale(125));
		SwingUtil.setWidth(sessionLimitTextField, QuaneVikLookAndFeel.scale(100));

		inactivityTimeoutPanel.addKeyListener(validationListener);
		shSessionLimitCheckBox.addActionListener(validationListener);
		sgSessionLimitCheckBox.addActionListener(validationListener);
		sessionTimeoutCheckBox.addActionListener(validationListener);
		fileTransferLimitCheckBox.addActionListener(validationListener);
		speedLimitCheckBox.addActionListener(validationListener);
		fpsLimitCheckBox.addActionListener(validationListener);
		groupLimitUnitBox.addActionListener(validationListener);
		groupMaxShSessionsT.addKeyListener(validationListener);
		userMaxShSessionsT.addKeyListener(validationListener);
		groupMaxSgSessionsT.addKeyListener(validationListener);
		userMaxSgSessionsT.addKeyListener(validationListener);
		groupLimitFileTransferTextField.addKeyListener(validationListener);
		sessionLimitTextField.addKeyListener(validationListener);
		fpsSlider.addChangeListener(validationListener);

		// layout components

		//ColorPropagatingGBPanel - needed to propagate colour changes!
		GbPanel panel = new ColorPropagatingGBPanel(new ScaledInsets(3,3,3,3));
		int Y = 0;
		panel.add(shSessionLimitCheckBox.getRootComponent(), 0, Y++, 4, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		panel.add(groupMaxShSessions, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		panel.add(groupMaxShSessionsT, 1, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		panel.add(userMaxShSessions, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		panel.add(userMaxShSessionsT, 1, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		contentPanel.addContent(panel, null);


		GbPanel groupInfo = new ColorPropagatingGBPanel(new ScaledInsets(3,3,3,3));

		int Y2 = 0;
		groupInfo.add(sgSessionLimitCheckBox.getRootComponent(), 0, Y2++, 4, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		groupInfo.add(groupMaxSgSessions, 0, Y2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		groupInfo.add(groupMaxSgSessionsT, 1, Y2++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		groupInfo.add(userMaxSgSessions, 0, Y2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		groupInfo.add(userMaxSgSessionsT, 1, Y2++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);

		contentPanel.addContent(groupInfo, null);




		GbPanel groupInfo1 = new ColorPropagatingGBPanel(new ScaledInsets(3,3,3,3));
		int Y3 = 0;
		groupInfo1.add(sessionTimeoutCheckBox.getRootComponent(), 0, Y3++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		groupInfo1.add(inactivityTimeoutPanel.getRootComponent(), 0, Y3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		contentPanel.addContent(groupInfo1, null);

		GbPanel groupInfo2 = new ColorPropagatingGBPanel(new ScaledInsets(3,3,3,3));
		int Y4 = 0;
		groupInfo2.add(fileTransferLimitCheckBox.getRootComponent(),0,Y4++,4,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);



		GbPanel fileLimitPanel = new GbPanel(new ScaledInsets(3,3,3,3));
		fileLimitPanel.add(groupLimitFileTransferLabel,0,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);
		fileLimitPanel.add(groupLimitFileTransferTextField,1,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);
		fileLimitPanel.add(groupLimitUnitBox,2,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE);

		groupInfo2.add(fileLimitPanel, 0, Y4++, 2, 1, 0, 0, GridBagConstraints.EAST , GridBagConstraints.HORIZONTAL);
		contentPanel.addContent(groupInfo2, null);


		GbPanel groupInfo3 = new ColorPropagatingGBPanel(new ScaledInsets(3,3,3,3));
		int Y5 =0;
		groupInfo3.add(speedLimitCheckBox.getRootComponent(),0,Y5++,4,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);



		GbPanel sessionLimitPanel = new ColorPropagatingGBPanel(new ScaledInsets(3,3,3,3));
		sessionLimitPanel.add(sessionLimitLabel,0,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);
		sessionLimitPanel.add(sessionLimitTextField,1,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);
		sessionLimitPanel.add(sessionLimitUnits,2,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE);



		groupInfo3.add(sessionLimitPanel,0,Y5++,2,1,0,0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);
		contentPanel.addContent(groupInfo3, null);

		GbPanel groupInfo4 = new ColorPropagatingGBPanel(new ScaledInsets(3,3,3,3));
		int Y6 = 0;
		groupInfo4.add(fpsLimitCheckBox.getRootComponent(), 0, Y6++, 4, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		GbPanel fpsLimitPanel = new ColorPropagatingGBPanel(new ScaledInsets(3,3,3,3));
		fpsLimitPanel.add (fpsSlider.getRootComponent(), 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);


		groupInfo4.add(fpsLimitPanel,0,Y6++,4,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		contentPanel.addContent(groupInfo4, null);
		contentPanel.addVerticalFiller();
		contentPanel.setBackgroundColours();
	}



	/**
	 * Group list whose add, delete and change hooks keep the editor in step. New groups come with
	 * default two-tier email templates, and groups tied to an app profile get their own icon.
	 */
	class GroupList extends IconedAbstractListUI<TechGroup>{

		public GroupList (ResourceBundle lang, TechGroup[] initialList)
		{
			super ( lang, initialList, false, true );
		}
		protected boolean isHorizontal(){
			return false;
		}

		protected Icon getIconForObject(TechGroup element)
		{
			return ImageLoader.getImageIcon("images/svg/users/group.svg,16");
		}
		/**
		 * Takes the next group ID from the shared ServerConfig and starts the group with the
		 * default two-tier activation subject and body.
		 */
		protected TechGroup getNewObject ()
		{
			int id = ServerConfig.get ().getTechnicianGroupID ();
			TechGroup group = new TechGroup (id, "New Group");

			group.setTwoTierEmail(Templates.twoTierActivationSubject, Templates.twoTierActivationContent);

			return group;
		}
		@Override
		protected boolean elementRemoved (TechGroup group)
		{
			if(group.getAssociatedAppProfileID() != null){
				return !TechUi.INSTANCE.removeProfileByID(group.getAssociatedAppProfileID());
			}
			return true;
		}

		/**
		 * The small (16) icon is used in list cells and the large (48) icon in the delete dialog.
		 * App-linked groups get a logo icon in both sizes.
		 */
		private Icon getIconFor(TechGroup group, boolean small){
			if(small){
				if(group.getAssociatedAppProfileID() != null){
					return ImageLoader.getImageIcon("images/svg/logos/quanevik-blue.svg,16");
				}
				return ImageLoader.getImageIcon("images/svg/users/group.svg,16");
			}
			else{
				if(group.getAssociatedAppProfileID() != null){
					return ImageLoader.getImageIcon("images/svg/logos/quanevik-blue.svg,48");
				}
				return ImageLoader.getImageIcon("images/svg/users/group.svg,48");
			}
		}
		@Override
		public boolean confirmDelete(TechGroup groupToDelete){
			return SHGlassOptionPane.showConfirmDialog(
					SwingUtil.getRootPaneContainer(AdminGroups.this.rootComponent),
					Language.get("DELETE_GROUP_M", groupToDelete.toString())
					+ ((groupToDelete.getAssociatedAppProfileID() != null) ? "<BR><BR>" + Language.get("DELETE_GROUP_M_2") : ""),
					Language.get("DELETE_GROUP_T"),
					ImageLoader.getOverlayedIcon(getIconFor(groupToDelete,false),
							ImageLoader.getImageIcon("images/svg/general/remove.svg,16")),
							Language.get("DELETE"));
		}

		@Override
		protected void listChanged()
		{
			contentChanged(checkIfValid());
			saveListener.techGroupChanged();
		}
		protected void elementAdded ( TechGroup newObject ){
			// Selecting tab 0 brings up the info tab, so the new group's name is focused and
			// selected, ready to be typed over.
			groupTabs.setSelectedIndex(0);
			groupNameField.requestFocusInWindow();
			groupNameField.selectAll();
		}

		@Override
		protected ListCellRenderer getCellRenderer(){
			return new TechGroupRenderer();
		}
		class TechGroupRenderer extends DefaultListCellRenderer {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				TechGroup group = (TechGroup) value;
				label.setIcon(getIconFor(group,true));
				return label;
			}
		}

	}

	@Override
	public void checkEnabled ()
	{
		groupAuthPanel.getRootComponent().setEnabled(selectedGroup != null);
		if(selectedGroup != null){
			groupNameField.setEnabled(selectedGroup != null);
		}
		groupHostname.setEnabled(selectedGroup != null);
		sgServiceField.setEnabled ( selectedGroup != null );
		addVariableButton.setEnabled ( selectedGroup != null );
		permissionsUI.checkEnabled ( selectedGroup );

		allowAnonymousLoginsCheckBox.setEnabled(selectedGroup != null);

		groupCustomerFilters.setEnabled(selectedGroup != null);
		groupMachineFilters.setEnabled(selectedGroup != null);

		shSessionLimitCheckBox.setEnabled(selectedGroup != null);
		sgSessionLimitCheckBox.setEnabled(selectedGroup != null);
		fileTransferLimitCheckBox.setEnabled(selectedGroup != null);
		speedLimitCheckBox.setEnabled(selectedGroup != null);
		fpsLimitCheckBox.setEnabled(selectedGroup != null);
		sessionTimeoutCheckBox.setEnabled(selectedGroup != null);
		groupLimitFileTransferLabel.setEnabled(selectedGroup != null && fileTransferLimitCheckBox.isSelected());
		groupLimitFileTransferTextField.setEnabled(selectedGroup != null && fileTransferLimitCheckBox.isSelected());
		groupLimitUnitBox.setEnabled(selectedGroup != null && fileTransferLimitCheckBox.isSelected());
		inactivityTimeoutPanel.setEnabled ( selectedGroup != null && sessionTimeoutCheckBox.isSelected() );
		groupMaxShSessions.setEnabled(selectedGroup != null && selectedGroup.isShConcurrencyLimited());
		userMaxShSessions.setEnabled(selectedGroup != null && selectedGroup.isShConcurrencyLimited());
		groupMaxShSessionsT.setEnabled(selectedGroup != null && selectedGroup.isShConcurrencyLimited());
		userMaxShSessionsT.setEnabled(selectedGroup != null && selectedGroup.isShConcurrencyLimited());
		groupMaxSgSessions.setEnabled ( selectedGroup != null && selectedGroup.isSgConcurrencyLimited() );
		userMaxSgSessions.setEnabled ( selectedGroup != null && selectedGroup.isSgConcurrencyLimited() );
		groupMaxSgSessionsT.setEnabled ( selectedGroup != null && selectedGroup.isSgConcurrencyLimited() );
		userMaxSgSessionsT.setEnabled ( selectedGroup != null && selectedGroup.isSgConcurrencyLimited() );
		// Runs after the general enable above, so for app-linked groups the SH limit checkbox ends
		// up disabled.
		if(selectedGroup != null){
			shSessionLimitCheckBox.setEnabled ( selectedGroup.getAssociatedAppProfileID () == null );
		}

		sessionLimitTextField.setEnabled(selectedGroup != null && selectedGroup.isSessionLimited());
		sessionLimitLabel.setEnabled(selectedGroup != null && selectedGroup.isSessionLimited());
		sessionLimitUnits.setEnabled(selectedGroup != null && selectedGroup.isSessionLimited());

		fpsSlider.setEnabled ( selectedGroup != null && selectedGroup.isFPSLimited() );
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if(e.getValueIsAdjusting()){
			return;
		}
		if(e.getSource().equals(groupList.getList())){

			loadSelection();
			checkEnabled();
			contentChanged(checkIfValid());
		}
	}
	/**
	 * Fills every control from the selected group while saves are suspended and the loading flag
	 * is set. The finally block restores both even if a step throws, so a failed load cannot leave
	 * saves disabled.
	 */
	private void loadSelection(){
		saveListener.disableSaves();
		loading = true;
		try{
			selectedGroup = (TechGroup) groupList.getList().getSelectedValue();
			groupInfoPanel.setHasContents(selectedGroup != null);
			if(selectedGroup != null){
				System.out.println("[AdminGroups] Selected group " + selectedGroup + " (" + selectedGroup.getAssociatedAppProfileID() + ")");
				try{
					// App-linked groups lose the filtering tabs and the name field; ordinary
					// groups get them back.
					if(selectedGroup.getAssociatedAppProfileID() != null){
						System.out.println("[AdminGroups] Removing filtering tabs");
						removeFilteringTabs();
						groupNameField.setVisible(false);
						groupNameLabel.setVisible(false);
					}
					else{
						System.out.println("[AdminGroups] Adding filtering tabs");
						addFilteringTabs();
						groupNameField.setVisible(true);
						groupNameLabel.setVisible(true);
					}
				} catch (Exception x){
					x.printStackTrace();
				}
				groupNameField.setText(selectedGroup.getName());
				// An empty or null hostname or service name calls clear(), so the field shows its
				// placeholder instead of blank text.
				if(selectedGroup.getHostname() != null && selectedGroup.getHostname().length() > 0){
					groupHostname.setText(selectedGroup.getHostname());
				}
				else{
					groupHostname.clear();
				}
				if(selectedGroup.getDefaultSGServiceName() != null && selectedGroup.getDefaultSGServiceName().length() > 0){
					sgServiceField.setText(selectedGroup.getDefaultSGServiceName());
				}
				else{
					sgServiceField.clear();
				}
				permissionsUI.load ( selectedGroup );

				allowAnonymousLoginsCheckBox.setSelected(selectedGroup.allowAnonymousLogins());


				groupAuthPanel.setPasswordName ( selectedGroup.getName () );
				groupAuthPanel.setUseLDAP(selectedGroup.isLDAP());
				groupAuthPanel.setLDAPProperties(selectedGroup.getLDAPProperties());
				groupAuthPanel.setUseRadius(selectedGroup.isRadius());
				groupAuthPanel.setUseAppAuthentication(selectedGroup.isMultiTierApp());
				groupAuthPanel.setUseEmailAuthentication(selectedGroup.isMultiTierEmail());
				groupAuthPanel.multiTierConfig.setTwoTierSettings(selectedGroup.getTwoTierCodeLength(), selectedGroup.getTwoTierSubject(), selectedGroup.getTwoTierBody());
				groupAuthPanel.multiTierConfig.setRememberMachine(selectedGroup.getMultiTierRememberMachine());
				groupAuthPanel.setUsePassword(selectedGroup.isPassword());
				groupAuthPanel.password = selectedGroup.getPassword();
				groupAuthPanel.getRootComponent().setEnabled(groupAuthPanel.getRootComponent().isEnabled());
				groupAuthPanel.getRootComponent().repaint();

				groupCustomerFilters.setExistingFilters(selectedGroup.getCustomerFilters());

				// A simple machine filter is grounded against the current tree model before
				// display; setMachineTreeModel must have supplied the model beforehand.
				SimpleMachineFilter machineFiltersSimple = selectedGroup.getMachineFilters().getSimpleMachineFilter ();
				if ( machineFiltersSimple != null )
				{
					machineFiltersSimple.groundWith ( model );
				}
				groupMachineFilters.setExistingFilters(selectedGroup.getMachineFilters());

				shSessionLimitCheckBox.setSelected(selectedGroup.isShConcurrencyLimited());
				if(selectedGroup.isShConcurrencyLimited()){
					// A stored -1 is shown as empty text, while a stored 0 shows "0".
					if(selectedGroup.getMaxShGroupConcurrency() == -1){
						groupMaxShSessionsT.setText(null);
					}
					else{
						groupMaxShSessionsT.setText(""+selectedGroup.getMaxShGroupConcurrency());
					}

					if(selectedGroup.getMaxShUserConcurrency() == -1){
						userMaxShSessionsT.setText(null);
					}
					else{
						userMaxShSessionsT.setText(""+selectedGroup.getMaxShUserConcurrency());
					}
				}
				else{
					groupMaxShSessionsT.setText ( "" );
					userMaxShSessionsT.setText ( "" );
				}

				sgSessionLimitCheckBox.setSelected(selectedGroup.isSgConcurrencyLimited());
				if(selectedGroup.isSgConcurrencyLimited()){
					if(selectedGroup.getMaxSgGroupConcurrency() == -1){
						groupMaxSgSessionsT.setText(null);
					}
					else{
						groupMaxSgSessionsT.setText(""+selectedGroup.getMaxSgGroupConcurrency());
					}

					if(selectedGroup.getMaxSgUserConcurrency() == -1){
						userMaxSgSessionsT.setText(null);
					}
					else{
						userMaxSgSessionsT.setText(""+selectedGroup.getMaxSgUserConcurrency());
					}
				}
				else{
					groupMaxSgSessionsT.setText ( "" );
					userMaxSgSessionsT.setText ( "" );
				}

				// Only a positive timeout ticks the box; the panel still receives the value, even
				// a negative one stored while disabled.
				sessionTimeoutCheckBox.setSelected(selectedGroup.getInactivityTimeout() > 0);
				inactivityTimeoutPanel.setTimeout(selectedGroup.getInactivityTimeout());

				fileTransferLimitCheckBox.setSelected(selectedGroup.isMaxFileTransferSizeLimited());
				if(selectedGroup.isMaxFileTransferSizeLimited()){
					long maxFileSize = selectedGroup.getMaxFileTransferSize();
					// Picks the largest unit that divides evenly. For example, 3145728 shows as 3
					// MB, 2048 as 2 KB and 1500 stays in bytes. The unit is set before the text,
					// which is why the combo handler checks loading.
					if (maxFileSize % 1048576 == 0) {
						groupLimitUnitBox.setSelectedIndex(2);
						maxFileSize/=1048576;
					} else if (maxFileSize % 1024 == 0) {
						groupLimitUnitBox.setSelectedIndex(1);
						maxFileSize/=1024;
					} else {
						groupLimitUnitBox.setSelectedIndex(0);
					}
					groupLimitFileTransferTextField.setText(String.valueOf(maxFileSize));
				}
				else{
					groupLimitFileTransferTextField.setText("");
				}



				speedLimitCheckBox.setSelected(selectedGroup.isSessionLimited());
				// The Kbps text is filled even when the speed limit is off, so the stored value
				// stays visible.
				sessionLimitTextField.setText(selectedGroup.getSessionLimitKbps()+"");


				fpsLimitCheckBox.setSelected(selectedGroup.isFPSLimited());
				fpsSlider.setAppropriateDelay(selectedGroup.getFPSDelay());

				groupSessions.repaint();
			}
		}
		finally{
			loading = false;
			saveListener.enableSaves();
		}
	}
	@Override
	public void saveComplete ( ServerConfig config )
	{
		groupAuthPanel.setConfiguredServers ( config.ldapEnable, config.radiusEnable, config.emailSettingsEnabled );
	}

	@Override
	protected ArrayList<JComponent> checkAndMarkValid()
	{
		ArrayList<JComponent> list = new ArrayList<JComponent>();

		if(selectedGroup != null){
			if (groupNameField.getText ().length () == 0) {
				list.add(groupNameField);
			} else {
				groupNameField.setBorder(defaultTextFieldBorder);
			}
			if (selectedGroup.isSessionLimited())
			{
				try {
					// The emptiness check uses the raw text but the parse uses the trimmed text,
					// so whitespace-only input reaches parseInt as "" and is reported as invalid.
					if (sessionLimitTextField.getText().length() > 0)
					{
						int tmp = Integer.parseInt(sessionLimitTextField.getText().trim());
						if (tmp < 0) {
							throw new NumberFormatException("Negative not allowed");
						}
					}
					sessionLimitTextField.setBorder(defaultTextFieldBorder);
				} catch (NumberFormatException x) {
					list.add(sessionLimitTextField);
				}
			}
			if ( selectedGroup.isShConcurrencyLimited () )
			{
				try
				{
					if ( groupMaxShSessionsT.getText().length() > 0 )
					{
						int tmp = Integer.parseInt(groupMaxShSessionsT.getText().trim());
						if ( tmp < 0 )
						{
							throw new NumberFormatException("Negative numbers not allowed");
						}
					}
					groupMaxShSessionsT.setBorder(defaultTextFieldBorder);
				}
				catch ( NumberFormatException x )
				{
					list.add ( groupMaxShSessionsT );
				}
				try
				{
					if ( userMaxShSessionsT.getText().length() > 0 )
					{
						int tmp = Integer.parseInt(userMaxShSessionsT.getText().trim());
						if ( tmp < 0 )
						{
							throw new NumberFormatException("Negative numbers not allowed");
						}
					}
					userMaxShSessionsT.setBorder(defaultTextFieldBorder);
				}
				catch ( NumberFormatException x )
				{
					list.add ( userMaxShSessionsT );
				}
				// For example, group "5" with user "" passes, but both blank puts both fields in
				// the list. An invalid field can then appear in the list twice.
				if(userMaxShSessionsT.getText().length() == 0 && groupMaxShSessionsT.getText().length() == 0){
					list.add ( userMaxShSessionsT );
					list.add ( groupMaxShSessionsT );
				}
			}
			else
			{
				groupMaxShSessionsT.setBorder(defaultTextFieldBorder);
				userMaxShSessionsT.setBorder(defaultTextFieldBorder);
			}
			if ( selectedGroup.isSgConcurrencyLimited () )
			{
				try
				{
					if ( groupMaxSgSessionsT.getText().length() > 0 )
					{
						int tmp = Integer.parseInt(groupMaxSgSessionsT.getText().trim());
						if ( tmp < 0 )
						{
							throw new NumberFormatException("Negative numbers not allowed");
						}
					}
					groupMaxSgSessionsT.setBorder(defaultTextFieldBorder);
				}
				catch ( NumberFormatException x )
				{
					list.add ( groupMaxSgSessionsT );
				}
				try
				{
					if ( userMaxSgSessionsT.getText().length() > 0 )
					{
						int tmp = Integer.parseInt(userMaxSgSessionsT.getText().trim());
						if ( tmp < 0 )
						{
							throw new NumberFormatException("Negative numbers not allowed");
						}
					}
					userMaxSgSessionsT.setBorder(defaultTextFieldBorder);
				}
				catch ( NumberFormatException x )
				{
					list.add ( userMaxSgSessionsT );
				}
				if(userMaxSgSessionsT.getText().length() == 0 && groupMaxSgSessionsT.getText().length() == 0){
					list.add ( userMaxSgSessionsT );
					list.add ( groupMaxSgSessionsT );
				}
			}
			else
			{
				groupMaxSgSessionsT.setBorder(defaultTextFieldBorder);
				userMaxSgSessionsT.setBorder(defaultTextFieldBorder);
			}
		}
		else{
			groupNameField.setBorder(defaultTextFieldBorder);
		}

		return list;
	}

}

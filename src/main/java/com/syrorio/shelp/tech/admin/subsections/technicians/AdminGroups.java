/*
 * Provides the admin screen for editing technician groups: a fixed-width group list on the left
 * and, on the right, tabs for general info, permissions, session limits, authentication and
 * customer and machine filtering. Selecting a group runs valueChanged, which copies that TechGroup
 * into the widgets while the loading flag is set. Edits travel back through ValidationListener,
 * the overridden AuthenticationPanel.save and SaveFilterListener. Each of these writes directly
 * into selectedGroup, raises forceSave, revalidates through contentChanged(checkIfValid()) and
 * notifies saveListener. loadFrom sorts config.groups and hands them to the list, and saveTo reads
 * the same TechGroup objects back. initUI must run before setTechClient, loadFrom or checkEnabled,
 * because those use widgets that only initUI creates.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

import com.syrorio.sdesktop.client.gui.FPSSlider;
import com.syrorio.sgateway.common.SGServiceNameUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.Templates;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.filters.CustomerFilter;
import com.syrorio.shelp.proxy.types.filters.Filter;
import com.syrorio.shelp.proxy.types.filters.MachineFilter;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.admin.AdminPanel;
import com.syrorio.shelp.tech.admin.AuthenticationPanel;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.utils.FiltersUI;
import com.syrorio.shelp.tech.utils.filters.MachineTestFiltersDialog;
import com.syrorio.shelp.util.swing.EmptyBorderedPanel;
import com.syrorio.shelp.util.swing.IconedAbstractListUI;
import com.syrorio.utils.gui.verifiers.DigitDocument;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.swing.JComboBoxFixer;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapCheckBox;
import utils.swing.components.JWrapLabel;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.components.SHSplitPane;
import utils.swing.components.messagefields.MessageTextField;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

/**
 * Listens to selection changes on the group list and to clicks on the machine-filter test button;
 * all other widgets report to ValidationListener instead.
 */
public class AdminGroups extends SubSection implements ListSelectionListener, ActionListener
{
	/**
	 * Each constructor call overwrites this static field, so it refers to the most recently
	 * constructed sub-section.
	 */
	public static AdminGroups INSTANCE = null;
	private final AdminPanel adminPanel;
	
	/**
	 * Created at the start of initGroupsTab, before any widget registers it, and shared by the
	 * info and session widgets and by GroupPermissionsUI.
	 */
	private ValidationListener validationListener;

	public AdminGroups(AdminPanel adminPanelArg)
	{
		this.adminPanel = adminPanelArg;
		INSTANCE = this;
	}
	
	/**
	 * Passed unchanged to the machine-filter test dialog; it stays null until setMachineTreeModel
	 * is called.
	 */
	private MachineTreeModel model;
	public void setMachineTreeModel(MachineTreeModel modelArg)
	{
		this.model = modelArg;
	}
	
	/**
	 * Changing the list selection fires valueChanged, which then loads the group into every tab.
	 */
	public void selectGroup(TechGroup group)
	{
		groupList.getList().setSelectedValue(group, true);
	}

	/**
	 * groupAuthPanel and permissionsUI are built during initUI, so this override requires initUI
	 * to have run first.
	 */
	@Override
	public void setTechClient(TechClient techClient)
	{
		super.setTechClient(techClient);
		groupAuthPanel.setTechClient(techClient);
		permissionsUI.setTechClient(techClient);
	}
	
	private GroupList groupList;
	
	private JButton addVariableButton;
	private FiltersUI groupCustomerFilters, groupMachineFilters;
	private AuthenticationPanel groupAuthPanel;
	private JTextField groupNameField;
	private JLabel groupNameLabel;
	/**
	 * Stays true while valueChanged fills the widgets. ValidationListener checks it for the unit
	 * combo box, because JComboBox.setSelectedIndex fires an ActionEvent that would otherwise
	 * recompute the file-size limit from a half-loaded text field.
	 */
	private boolean loading = false;
	
	private JLabel groupHostnameLabel;
	private MessageTextField groupHostname;
	private JLabel sgServiceLabel;
	private MessageTextField sgServiceField;
	private JCheckBox allowAnonymousLoginsCheckBox;
	
	/**
	 * Check boxes, labels and text fields for the concurrency, file-size, speed and FPS limits.
	 * Their values are written into selectedGroup by ValidationListener, and checkEnabled ties
	 * their enabled state to the group's flags.
	 */
	private JWrapCheckBox shSessionLimitCheckBox;
	private JWrapCheckBox sgSessionLimitCheckBox;
	private JLabel groupMaxShSessions;
	private JLabel userMaxShSessions;
	private JLabel groupMaxSgSessions;
	private JLabel userMaxSgSessions;
	private JTextField groupMaxShSessionsT;
	private JTextField userMaxShSessionsT;
	private JTextField groupMaxSgSessionsT;
	private JTextField userMaxSgSessionsT;
	private JLabel groupLimitFileTransferLabel;
	private JTextField groupLimitFileTransferTextField;
	private JComboBox groupLimitUnitBox;
	private JWrapCheckBox fileTransferLimitCheckBox;
	private JWrapCheckBox speedLimitCheckBox;
	private JTextField sessionLimitTextField;
	private JLabel sessionLimitLabel;
	private JLabel sessionLimitUnits;
	
	private JWrapCheckBox fpsLimitCheckBox;
	private FPSSlider fpsSlider;
	
	private GroupPermissionsUI permissionsUI;
	
	/**
	 * The group being edited, or null when nothing is selected. Listeners change this object in
	 * place, so edits land in the same instances the list later returns from saveTo.
	 */
	private TechGroup selectedGroup;
	/**
	 * The detail fields from the loaded config. All of their labels feed the add-variable menu,
	 * while only AbstractField labels become filter keys.
	 */
	private CUIField[] details;
	
	private JButton testMachineFilters;

	/**
	 * Set by every edit path and consumed by forceSave().
	 */
	private boolean forceSave = false;
	
	/**
	 * Returns true once after an edit and clears the flag, so a second call returns false until
	 * the next edit sets it again.
	 */
	@Override
	public boolean forceSave()
	{
		if (forceSave)
		{
			forceSave = false;
			return true;
		}
		else return false;
	}
	
	@Override
	public void overrideBorderForSubSection()
	{
		getRootComponent().setBorder(SHBorderFactory.createEmptyBorder());
	}

	@Override
	public boolean grabAllVerticalSpace()
	{
		return true;
	}

	/**
	 * Collects the label of every detail field, or none when details is still null, and shows the
	 * variable menu just below the "+" button.
	 */
	class AddVariableActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			String[] keys;
			if (details!=null)
			{
				keys = new String[details.length];
				for (int i=0;i<keys.length;i++)
				{
					keys[i]=details[i].getLabel();
				}
			}
			else keys=new String[0];
			JPopupMenu menu = getAddVariableMenu(keys);
			Rectangle bounds = addVariableButton.getBounds();
			menu.show(addVariableButton, -1, bounds.y+bounds.height);
		}
	}
	
	/**
	 * Looks up display names and IDs separately and pairs them by index, so item i shows names[i]
	 * and inserts ids[i]. This relies on the two arrays having matching order and length.
	 */
	private JPopupMenu getAddVariableMenu(String[] customerDetails)
	{
		JPopupMenu variableAddressMenu = new JPopupMenu();
		JComboBoxFixer.fix(variableAddressMenu);
		String[] names = SGServiceNameUtil.getAllVariableNames(customerDetails);
		String[] ids   = SGServiceNameUtil.getAllVariableIDs(customerDetails);
		for (int i=0;i<names.length;i++)
		{
			JMenuItem item = new JMenuItem(new InsertVariableAction(names[i],ids[i]));
			variableAddressMenu.add(item);
		}
		return variableAddressMenu;
	}

	/**
	 * Menu action whose label is the variable's display name and which inserts that variable's ID
	 * as a placeholder.
	 */
	class InsertVariableAction extends AbstractAction
	{
		private String id;
		public InsertVariableAction(String name, String idArg)
		{
			super(name);
			this.id=idArg;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Splices the placeholder in at the caret and moves the caret past it. For example,
			// text "Customer/" with the caret at 9 and id "X" becomes "Customer/${X}" with the
			// caret at 13.
			String selectedVariable = "${"+ id + "}";
			int pos = sgServiceField.getCaretPosition();
			sgServiceField.setText(sgServiceField.getText().substring(0,pos) + selectedVariable + sgServiceField.getText().substring(pos));
			sgServiceField.setCaretPosition(pos+selectedVariable.length());
			// setText produces no key event, so the change is routed through processKeyPress by
			// hand. Without this call the group's service name and the save flag would not update.
			validationListener.processKeyPress(sgServiceField);
		}
	}
	
	/**
	 * Single handler for key, action and slider-change events. It works out which widget fired,
	 * copies that widget's value into selectedGroup and then follows the common save-and-validate
	 * steps.
	 */
	class ValidationListener implements KeyListener, ActionListener, ChangeListener
	{
		@Override
		public void keyPressed(KeyEvent e)
		{}

		@Override
		public void keyReleased(KeyEvent e)
		{
			// Reacts on key release rather than key press, by which point the field's text already
			// contains the typed character.
			processKeyPress(e.getSource());
		}

		/**
		 * Dispatches on the event source; any source it does not recognise goes to permissionsUI.
		 * It assumes selectedGroup is not null.
		 */
		public void processKeyPress(Object source)
		{
			if (source.equals(groupNameField))
			{
				selectedGroup.setName(groupNameField.getText());
				// Repaints the list so the renamed group shows up in its row straight away.
				groupList.repaint();
			}
			else if (source.equals(groupHostname))
			{
				selectedGroup.setHostname(groupHostname.getText());
			}
			else if (source.equals(sgServiceField))
			{
				selectedGroup.setDefaultSGServiceName(sgServiceField.getText());
			}
			
			else if (source.equals(groupLimitFileTransferTextField))
			{
				setGroupFileTransferLimit();
			}
			else if (source.equals(groupMaxShSessionsT) || source.equals(userMaxShSessionsT) || source.equals(groupMaxSgSessionsT) || source.equals(userMaxSgSessionsT)) saveLimitSettings();
			else if (source.equals(sessionLimitTextField)) setSessionSpeed();
			else permissionsUI.handleKeyPress(selectedGroup,source);
			
			// These steps run after every branch, so any keystroke marks the config dirty,
			// refreshes validation and notifies the save listener.
			forceSave = true;
			contentChanged(checkIfValid());
			saveListener.techGroupChanged();
		}

		@Override
		public void keyTyped(KeyEvent e)
		{
		}

		/**
		 * Save limit settings (called for any item in the Concurrency section)
		 */
		private void saveLimitSettings()
		{
			// When the box is checked, a blank field is stored as 0 and unparsable text falls back
			// to 100 for the group limit and 10 for the per-user limit, which is also written back
			// into the field. For example, an overflowing "99999999999" in the group field becomes
			// 100.
			if (shSessionLimitCheckBox.isSelected())
			{
				try
				{
					if (groupMaxShSessionsT.getText().trim().length() == 0) selectedGroup.setMaxShGroupConcurrency(0);
					else selectedGroup.setMaxShGroupConcurrency(Integer.parseInt(groupMaxShSessionsT.getText().trim()));
				}
				catch (NumberFormatException x)
				{
					selectedGroup.setMaxShGroupConcurrency(100);
					groupMaxShSessionsT.setText(selectedGroup.getMaxShGroupConcurrency() + "");
				}
				try
				{
					if (userMaxShSessionsT.getText().trim().length() == 0) selectedGroup.setMaxShUserConcurrency(0);
					else selectedGroup.setMaxShUserConcurrency(Integer.parseInt(userMaxShSessionsT.getText().trim()));
				}
				catch (NumberFormatException x)
				{
					selectedGroup.setMaxShUserConcurrency(10);
					userMaxShSessionsT.setText(selectedGroup.getMaxShUserConcurrency() + "");
				}
			}
			else
			{
				// Unchecking stores -1 in both values. valueChanged later shows a -1 as an empty
				// field.
				selectedGroup.setMaxShGroupConcurrency(-1);
				selectedGroup.setMaxShUserConcurrency(-1);
			}
			
			// Same rules for the Sg limits: blank becomes 0, unparsable text becomes 100 for the
			// group and 10 per user, and unchecked becomes -1 for both.
			if (sgSessionLimitCheckBox.isSelected())
			{
				try
				{
					if (groupMaxSgSessionsT.getText().trim().length() == 0) selectedGroup.setMaxSgGroupConcurrency(0);
					else selectedGroup.setMaxSgGroupConcurrency(Integer.parseInt(groupMaxSgSessionsT.getText().trim()));
				}
				catch (NumberFormatException x)
				{
					selectedGroup.setMaxSgGroupConcurrency(100);
					groupMaxSgSessionsT.setText(selectedGroup.getMaxSgGroupConcurrency() + "");
				}
				try
				{
					if (userMaxSgSessionsT.getText().trim().length() == 0) selectedGroup.setMaxSgUserConcurrency(0);
					else selectedGroup.setMaxSgUserConcurrency(Integer.parseInt(userMaxSgSessionsT.getText().trim()));
				}
				catch (NumberFormatException x)
				{
					selectedGroup.setMaxSgUserConcurrency(10);
					userMaxSgSessionsT.setText(selectedGroup.getMaxSgUserConcurrency() + "");
				}
			}
			else
			{
				selectedGroup.setMaxSgGroupConcurrency(-1);
				selectedGroup.setMaxSgUserConcurrency(-1);
			}
		}
		
		/**
		 * When the box is checked, stores the slider's current delay. Unchecking only clears the
		 * flag and leaves the stored delay as it was.
		 */
		public void setFPSLimit()
		{
			if (fpsLimitCheckBox.isSelected())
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
		 * Empty or unparsable text leaves the previous kbps value in the group. Unchecking clears
		 * only the flag, so the old rate is kept and shown the next time the group is loaded.
		 */
		public void setSessionSpeed()
		{
			if (speedLimitCheckBox.isSelected())
			{
				selectedGroup.setSessionLimited(true);
				if (sessionLimitTextField.getText().length() > 0)
				{
					try
					{
						selectedGroup.setSessionLimitKbps(Integer.parseInt(sessionLimitTextField.getText()));
					}
					catch (NumberFormatException e)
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
		 * Only the permissionsUI fallback can decline a save. Every other branch keeps requestSave
		 * true.
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			boolean requestSave = true;
			// While loading, this test fails for the combo box, so the event carries on down the
			// chain and reaches the final permissionsUI branch.
			if (!loading && e.getSource() == groupLimitUnitBox)
			{
				setGroupFileTransferLimit();
			}
			else if (e.getSource().equals(allowAnonymousLoginsCheckBox))
			{
				selectedGroup.setAllowAnonymousLogins(allowAnonymousLoginsCheckBox.isSelected());
			}
			
			else if (e.getSource().equals(shSessionLimitCheckBox.getCheckBoxComponent()))
			{
				saveLimitSettings();
			}
			else if (e.getSource() == fileTransferLimitCheckBox.getCheckBoxComponent())
			{
				setGroupFileTransferLimit();
			}
			else if (e.getSource().equals(sgSessionLimitCheckBox.getCheckBoxComponent()))
			{
				saveLimitSettings();
			}
			
			else if (e.getSource().equals(speedLimitCheckBox.getCheckBoxComponent()))
			{
				setSessionSpeed();
			}
			else if (e.getSource().equals(fpsLimitCheckBox.getCheckBoxComponent()))
			{
				setFPSLimit();
			}
			else requestSave = permissionsUI.actionPerformed(selectedGroup,e);
			
			if (requestSave) forceSave = true;
			
			
			// Runs before validation so that fields tied to a limit flag are enabled or disabled
			// as soon as their box is toggled.
			checkEnabled();
			contentChanged(checkIfValid());
			if (requestSave) saveListener.techGroupChanged();
		}

		/**
		 * Unit index 0 means bytes, 1 means ×1024 and 2 means ×1048576; for example, 5 with MB
		 * selected gives 5242880. Empty or non-numeric text throws inside the try, leaving the
		 * stored size unchanged. An unchecked box stores -1.
		 */
		private void setGroupFileTransferLimit()
		{
			if (fileTransferLimitCheckBox.isSelected())
			{
				long size = -1l;
				try
				{
					size = Long.parseLong(groupLimitFileTransferTextField.getText());
					switch (groupLimitUnitBox.getSelectedIndex())
					{
						case 1:
							size*=1024;
							break;
						case 2:
							size*=1048576;
							break;
					}
					selectedGroup.setMaxFileTransferSize(size);
				}
				catch (NumberFormatException e){}
			}
			else
				selectedGroup.setMaxFileTransferSize(-1l);
		}

		/**
		 * Fired by the FPS slider. Unlike actionPerformed, it always saves and does not call
		 * checkEnabled.
		 */
		@Override
		public void stateChanged(ChangeEvent e)
		{
			setFPSLimit();
			
			forceSave = true;
			contentChanged(checkIfValid());
			saveListener.techGroupChanged();
		}
	}
	
	@Override
	protected void initUI()
	{
		// The list starts empty and gets its real groups from loadFrom. It has to exist before
		// initGroupsTab, which sizes it and places it in the split pane.
		groupList = new GroupList(Language.DEFLANG, new TechGroup[0]);
		groupList.addListSelectionListener(this);
		
		initGroupsTab(rootComponent);
	}

	@Override
	public String getTitle()
	{
		return Language.get("ADMIN_TECH_GROUPS");
	}
	
	/**
	 * Sorts config.groups in place before showing them, which requires TechGroup to be Comparable.
	 * Details are applied first so the filter editors have their keys before any group is shown.
	 */
	@Override
	public void loadFrom(ServerConfig config)
	{
		if (config.groups!=null)
		{
			Arrays.sort(config.groups);
		}
		setDetails(config.getDetails());
		groupList.setObjects(config.groups);
		// The server's hostname is used as the field's message text. valueChanged calls clear()
		// for groups with no hostname of their own.
		groupHostname.setMessageText(config.hostname);
		groupAuthPanel.setConfiguredServers(config.ldapEnable, config.radiusEnable, config.emailSettingsEnabled);
	}
	
	private void setDetails(CUIField[] details2)
	{
		this.details=details2;
		ArrayList<String> detailList = new ArrayList<String>();
		// A null detail array produces empty key arrays for both filter editors.
		if (details2!=null)
		{
			for (CUIField field : details2)
			{
				if (field instanceof AbstractField)
					detailList.add(field.getLabel());
			}
		}
		String[] result = detailList.toArray(new String[0]);
		groupCustomerFilters.setDetailKeys(result);
		groupMachineFilters.setDetailKeys(result);
	}

	@Override
	public void saveTo(ServerConfig config)
	{
		// The widgets have already copied every edit into the TechGroup objects, so this only
		// needs the list contents.
		config.groups = groupList.getObjects(new TechGroup[0]);
	}

	@Override
	public boolean insertDefaultPadding()
	{
		return false;
	}
    
    /**
     * The order matters: validationListener must exist before the init methods register it, and
     * the customer and machine filtering panels must be assigned before addFilteringTabs adds
     * them.
     */
    private void initGroupsTab(JPanel groupsPanel)
    {
    	validationListener = new ValidationListener();
    	groupsPanel.setLayout(new BorderLayout());
    	JPanel groupDetails = new JPanel();
    	groupDetails.setLayout(new GridLayout(1,1));
    
    	groupTabs = new JTabbedPane();
    	groupDetails.add(groupTabs);

    	JPanel groupInfo = new EmptyBorderedPanel();
    	initGroupInfo(groupInfo);
    	
    	JPanel groupPermissions = new EmptyBorderedPanel();
    	initGroupPermissions(groupPermissions);
    	
    	groupSessions = new EmptyBorderedPanel();
    	initGroupSessions(groupSessions);
    	
    	customerFiltering= new EmptyBorderedPanel();
    	initGroupPanelCustomer(customerFiltering);
    	
    	machineFiltering= new EmptyBorderedPanel();
    	initGroupPanelMachines(machineFiltering);

    	JPanel authenticationPanel = new EmptyBorderedPanel();
    	initGroupAuthenticationPanel(authenticationPanel);
    	
    	// The fixed tabs are added first and the two filtering tabs last, so removing and
    	// re-adding them only ever changes the end of the tab row and tab index 0 is always the
    	// info tab.
    	groupTabs.addTab(Language.get("ADMIN_GROUP_INFO_TAB"), ImageLoader.getImageIcon("images/svg/general/preferences.svg,16"), groupInfo);
    	
    	JScrollPane sp = new JScrollPane(groupPermissions);
    	sp.setBorder(SHBorderFactory.createEmptyBorder());
    	
    	JScrollPane authPane = new JScrollPane(authenticationPanel);
    	authPane.setBorder(SHBorderFactory.createEmptyBorder());
    	
    	JScrollPane sessionLimitPane = new JScrollPane(groupSessions);
    	sessionLimitPane.setBorder(SHBorderFactory.createEmptyBorder());
    	
    	groupTabs.addTab(Language.get("ADMIN_GROUP_PERMISSIONS_TAB"), ImageLoader.getImageIcon("images/svg/general/preferences.svg,16"), sp);
    	groupTabs.addTab(Language.get("ADMIN_GROUP_SESSIONS_TAB"), ImageLoader.getImageIcon("images/svg/general/help.svg,16"), sessionLimitPane);
    	groupTabs.addTab(Language.get("ADMIN_GROUP_AUTH_TAB"), ImageLoader.getImageIcon("images/svg/general/lock.svg,16"), authPane);
    	addFilteringTabs();

    	
    	// Preferred, minimum and maximum widths are all pinned to 170, keeping the list column the
    	// same width as the window is resized.
    	Dimension dim = groupList.getPreferredSize();
    	dim.width=170;
    	groupList.setPreferredSize(dim);
    	groupList.setMinimumSize(dim);
    	groupList.setMaximumSize(dim);
    	
    	groupList.setBorder(
    			SHBorderFactory.createCompoundBorder(
    					SHBorderFactory.createMatteBorder(0,0,0,1,SHStyle.LIGHT_GRAY_HORIZONTAL_LINE),
    					SHBorderFactory.createEmptyBorder(0,0,5,0)
    			));
    	groupList.setElementListBorder(SHBorderFactory.createEmptyBorder());
    	groupList.setScrollPaneBorder(SHBorderFactory.createMatteBorder(0,0,1,0,SHStyle.LIGHT_GRAY_HORIZONTAL_LINE));
    	groupList.setRowHeight(QuaneVikLookAndFeel.scale(24));
    	
    	// Shows a placeholder message until valueChanged calls setHasContents(true) with a
    	// selected group.
    	groupInfoPanel = new NoContentsInfoPanel(Language.get("ADMIN_PANEL_SELECT_GROUP"),ImageLoader.getImageIconLighter("images/svg/users/queue.svg,48"),false);
    	groupInfoPanel.setContentsPanel(groupDetails);
    	SHSplitPane leftSplit = new SHSplitPane();
    	leftSplit.setDividerLocation(0.25);
    	leftSplit.setLeftComponent(groupList);
    	leftSplit.setRightComponent(groupInfoPanel);
    	leftSplit.setBorder(null);
    	// A resize weight of 0 gives all extra width to the details side.
    	leftSplit.setResizeWeight(0d);
    	leftSplit.setOneTouchExpandable(false);
    	leftSplit.setContinuousLayout(true);
    	groupsPanel.add(leftSplit, BorderLayout.CENTER);
    }
    
    private NoContentsInfoPanel groupInfoPanel;
    JPanel customerFiltering,machineFiltering;
    /**
     * Records whether the two filtering tabs are currently in groupTabs. The guards below use it
     * so that repeated calls neither add duplicate tabs nor try to remove tabs that are absent.
     */
    boolean filteringOn = false;
    private void removeFilteringTabs()
    {
    	if (filteringOn)
    	{
	    	filteringOn = false;
	    	groupTabs.remove(customerFiltering);
	    	groupTabs.remove(machineFiltering);
    	}
    }
    private void addFilteringTabs()
    {
    	if (!filteringOn)
    	{
    		filteringOn = true;
    		groupTabs.addTab(Language.get("ADMIN_CUST_FILTERING_TAB"), ImageLoader.getImageIcon("images/svg/general/funnel-abstract-blue.svg,16"), customerFiltering);
    		groupTabs.addTab(Language.get("ADMIN_MACH_FILTERING_TAB"), ImageLoader.getImageIcon("images/svg/general/funnel-abstract-blue.svg,16"), machineFiltering);
    	}
    }
	JTabbedPane groupTabs;
	/**
	 * Delegates to the authentication panel so it reloads its two-tier email defaults.
	 */
	public void reloadTwoTierEmailDefaults()
	{
		groupAuthPanel.reloadEmailAuthenticationDefaults();
	}
    
    @SuppressWarnings("unused")
	private void initAdvancedPanel(JPanel advancedPanel)
    {
		GbPanelWrapper wrapper = new GbPanelWrapper(advancedPanel);
    	int Y=0;

		JLabel networkTitle = new JWrapLabel("<html>"+Language.get("TECH_UI_SESSION_PROPERTIES"));
        networkTitle.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        networkTitle.setFont(SHStyle.largeFont);
        wrapper.add(networkTitle,				0,Y++,2,1,1,0,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5,15,0,0));

    }
    
    /**
     * Builds the authentication tab around an anonymous AuthenticationPanel whose save() copies
     * the panel's settings into selectedGroup.
     */
    private void initGroupAuthenticationPanel(JPanel authenticationPanel)
    {
    	GridBagLayout gbl = new GridBagLayout();
    	authenticationPanel.setLayout(gbl);

		JLabel description = new JWrapLabel("<html>"+Language.get("ADMIN_GROUP_AUTH_DESC")+ "</html>");
		
		groupAuthPanel = new AuthenticationPanel()
		{
			@Override
			public void save()
			{
				if (selectedGroup==null) return; //Not loaded yet
				// setPassword is overloaded: the boolean call records whether a password is
				// required, and the next call stores the password text, or null when no password
				// is used.
				selectedGroup.setPassword(usePassword());
				if (usePassword()) selectedGroup.setPassword(password);
				else selectedGroup.setPassword(null);
				selectedGroup.setLDAP(useLDAP());
				// LDAP settings are written into the group's own LDAP properties object, and only
				// while LDAP is enabled.
				if (useLDAP()) saveLDAPSettings(selectedGroup.getLDAPProperties());
				selectedGroup.setMultiTierEmail(useTwoTier());
				selectedGroup.setTwoTierCodeLength(multiTierConfig.getEmailCodeLength());
				selectedGroup.setTwoTierEmail(multiTierConfig.getEmailSubject(),multiTierConfig.getEmailBody());
				selectedGroup.setMultiTierRememberMachine(multiTierConfig.rememberBox.isSelected());
				selectedGroup.setRadius(useRadius());
				selectedGroup.setMultiTierApp(useAppAuthentication());
				
				// Authentication edits follow the same save-and-validate steps as
				// ValidationListener.
				forceSave = true;
				contentChanged(checkIfValid());
				saveListener.techGroupChanged();
			}

			// These three overrides send the user to other admin sections where the RADIUS, LDAP
			// and email servers are configured.
			@Override
			public void switchToRadiusServerConfig()
			{
				adminPanel.switchToLoginSecuritySection();
			}

			@Override
			public void switchToLDAPServerConfig()
			{
				adminPanel.switchToLoginSecuritySection();
			}

			@Override
			public void switchToEmailServerConfig()
			{
				adminPanel.switchToEmailSection();
			}
			
		};
		int Y = 0;
    	
        // The description takes row 0 without vertical weight, and the auth panel takes row 1 with
        // weight 1 so it fills the remaining height.
        gbl.setConstraints(description,            				new GridBagConstraints(0,Y++,1,1,1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));
        gbl.setConstraints(groupAuthPanel.getRootComponent(),	new GridBagConstraints(0,Y++,1,1,1,1,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5,0,0,0),0,0));

        authenticationPanel.add(description);
        authenticationPanel.add(groupAuthPanel.getRootComponent());
	}

	private void initGroupPanelCustomer(JPanel generalPanel)
    {	
    	GridBagLayout gbl = new GridBagLayout();
    	generalPanel.setLayout(gbl);

		JLabel description = new JWrapLabel("<html>"+ Language.get("ADMIN_CUST_FILTER_DESC")+ "</html>");
		
		// Its listener is created with isCustomer true, so changes are stored as the group's
		// customer filters.
		groupCustomerFilters = new FiltersUI(new SaveFilterListener(true),false);
		int Y = 0;
    	
        gbl.setConstraints(description,            				new GridBagConstraints(0,Y++,1,1,1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3,0,3,0),0,0));
        gbl.setConstraints(groupCustomerFilters.getRootComponent(),	new GridBagConstraints(0,Y++,1,1,1,1,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3,0,0,0),0,0));

        generalPanel.add(description);
        generalPanel.add(groupCustomerFilters.getRootComponent());
    }
    
    private void initGroupPanelMachines(JPanel generalPanelMachines)
    {
    	GridBagLayout gbl = new GridBagLayout();
    	generalPanelMachines.setLayout(gbl);
    	
    	JLabel description = new JWrapLabel("<html>"+Language.get("ADMIN_MACH_FILTER_DESC")+"</html>");
    	groupMachineFilters = new FiltersUI(new SaveFilterListener(false),true);
    	testMachineFilters = new JButton(Language.get("MACHINE_TEST_BUTTON"));
    	testMachineFilters.addActionListener(this);
    	
    	int Y = 0;
    	
        // The description and test button share row 0 because Y only advances on the button's
        // line. The filter editor then spans both columns below them.
        gbl.setConstraints(description,            				new GridBagConstraints(0,Y,1,1,1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3,0,3,0),0,0));
        gbl.setConstraints(testMachineFilters,					new GridBagConstraints(1,Y++,1,1,0,0,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3,0,3,0),0,0));
        gbl.setConstraints(groupMachineFilters.getRootComponent(),new GridBagConstraints(0,Y++,2,1,1,1,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3,0,0,0),0,0));
        
        generalPanelMachines.add(description);
        generalPanelMachines.add(testMachineFilters);
        generalPanelMachines.add(groupMachineFilters.getRootComponent());
    }
    
    /**
     * Copies the filters from one FiltersUI into selectedGroup whenever any of them changes. The
     * flag picks which editor and which group property to use.
     */
    class SaveFilterListener implements FiltersUI.FilterListener
    {
    	private boolean isCustomer = false;
    	public SaveFilterListener(boolean isCustomer)
    	{
    		this.isCustomer=isCustomer;
    	}
    	
    	private Filter[] getFilters()
    	{
    		if (isCustomer) return groupCustomerFilters.getFilters();
    		else return groupMachineFilters.getFilters();
    	}
    	
    	@Override
		public void filterChanged(Filter filter)
		{
    		// Ignores the filter that changed and re-reads the editor's whole list.
    		// System.arraycopy into the typed array throws ArrayStoreException if any element is
    		// not of that type.
    		Filter[] filters = getFilters();
    		if (isCustomer)
    		{
    			CustomerFilter[] newFilters = new CustomerFilter[filters.length];
    			System.arraycopy(filters, 0, newFilters, 0, filters.length);
    			selectedGroup.setCustomerFilters(newFilters);
    			contentChanged(checkIfValid());
    		}
    		else
    		{
    			MachineFilter[] newFilters = new MachineFilter[filters.length];
    			System.arraycopy(filters, 0, newFilters, 0, filters.length);
    			selectedGroup.setMachineFilters(newFilters);
    			contentChanged(checkIfValid());
    		}
    		forceSave = true;
    		// Notifies the save listener through filtersChanged rather than techGroupChanged.
    		saveListener.filtersChanged();
		}
    }

	private void initGroupPermissions(JPanel groupPermissions)
	{
		GbPanelWrapper wrapper = new GbPanelWrapper(groupPermissions);
		
		// permissionsUI is given validationListener, so its widgets' events come back through the
		// fallback branches of processKeyPress and actionPerformed.
		permissionsUI = new GroupPermissionsUI(validationListener);
		wrapper.add(permissionsUI.getRootComponent(), 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
	}


	private void initGroupInfo(JPanel gInfo)
	{
		GbPanelWrapper groupInfo = new GbPanelWrapper(gInfo);
		
        groupNameLabel = new JLabel(Language.get("ADMIN_GROUP_NAME"));
        groupNameField = new JTextField();
        JLabel anonDescription = new JWrapLabel("<html>"+Language.get("ADMIN_GROUP_ANON_DESC")+"</html>");
    	anonDescription.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        allowAnonymousLoginsCheckBox = new JCheckBox(Language.get("ADMIN_GROUP_ANON_LOGINS"));
        allowAnonymousLoginsCheckBox.setVerticalAlignment(JCheckBox.TOP);
        allowAnonymousLoginsCheckBox.setBorder(SHBorderFactory.createEmptyBorder());
        groupHostnameLabel = new JLabel(Language.get("ADMIN_GROUP_HOSTNAME"));
        groupHostname = new MessageTextField(null, null);
        sgServiceLabel = new JLabel(Language.get("ADMIN_GROUP_SGSERVICE_NAME"));
        sgServiceField = new MessageTextField(null, null);
        // Shows a sample service-name pattern as the field's message text whenever the field is
        // empty.
        sgServiceField.setMessageText(Language.get("CUSTOMER")+"/${CustomerDetails}");

        
        JPanel paddy = new JPanel();
        
        SwingUtil.setWidth(groupNameField,230);
        SwingUtil.setWidth(groupHostname,230);
        SwingUtil.setWidth(sgServiceField,230);

        groupNameField.addKeyListener(validationListener);
        groupHostname.addKeyListener(validationListener);
        sgServiceField.addKeyListener(validationListener);
        
        allowAnonymousLoginsCheckBox.addActionListener(validationListener);
        
        addVariableButton = new JButton("+");

        SHButtonUI.makeButtonSegmentedRight(addVariableButton);
        // The "+" button is made exactly as tall as the service field and styled as the right
        // segment, so the two form a single joined control.
        SwingUtil.setHeight(addVariableButton, sgServiceField.getPreferredSize().height);
        
        GbPanel panel = new GbPanel();
        panel.add(sgServiceField,0,0,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.NONE);
        panel.add(addVariableButton, 1,0,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.NONE);
        addVariableButton.addActionListener(new AddVariableActionListener());

        int Y = 0;

        // Labels go in column 0 and fields in column 1. The anonymous-login description sits in
        // column 2 with the only horizontal weight, so it absorbs the extra width.
        groupInfo.add(groupNameLabel,   			0, Y, 1, 1, 0,  0, GridBagConstraints.EAST,   	GridBagConstraints.NONE, 	new Insets(20,30,0,0));
        groupInfo.add(groupNameField,   			1, Y++, 1, 1, 0,  0, GridBagConstraints.WEST,  	GridBagConstraints.NONE, 	new Insets(20,5,0,0));
        groupInfo.add(allowAnonymousLoginsCheckBox,	1, Y, 1, 1, 0,  0, GridBagConstraints.NORTHWEST,   GridBagConstraints.VERTICAL, 	new Insets(15,5,0,0));
        groupInfo.add(anonDescription,				2, Y++, 1, 1, 100,  0, GridBagConstraints.NORTHWEST, 	GridBagConstraints.HORIZONTAL, 	new Insets(15,0,0,0));
        groupInfo.add(groupHostnameLabel, 			0, Y, 1, 1, 0,  0, GridBagConstraints.EAST,  	GridBagConstraints.NONE, 	new Insets(20,30,0,0));
        groupInfo.add(groupHostname, 	  			1, Y++, 1, 1, 0,  0, GridBagConstraints.WEST,  	GridBagConstraints.NONE, 	new Insets(20,5,0,0));
        
        groupInfo.add(sgServiceLabel, 	  			0, Y, 1, 1, 0,  0, GridBagConstraints.EAST,  	GridBagConstraints.NONE, 	new Insets(20,30,0,0));
        groupInfo.add(panel, 						1, Y++, 2, 1, 0,  0, GridBagConstraints.WEST,  	GridBagConstraints.NONE, 	new Insets(20,5,0,0));
        
        // The empty filler panel takes vertical weight 100 and pushes every row to the top of the
        // tab.
        groupInfo.add(paddy, 	  					0, Y++, 2, 1, 3,  100, GridBagConstraints.CENTER, GridBagConstraints.NONE, 	new Insets(0,0,0,0));
	}
	
	/* Create group sessions tab */
	private EmptyBorderedPanel groupSessions;
	/**
	 * Builds the session-limits tab. Check boxes and the unit combo report action events, text
	 * fields report key releases and the slider reports change events, all to validationListener.
	 */
	private void initGroupSessions(JPanel groupPanel)
	{
		GbPanelWrapper groupInfo = new GbPanelWrapper(groupPanel,new Insets(3,3,3,3));
		
		shSessionLimitCheckBox = new JWrapCheckBox(Language.get("ADMIN_RESTRICT_SH_SESSIONS")); //This one has no keylistener
        groupMaxShSessions = new JLabel(Language.get("ADMIN_GROUP_MAX_SH_SESSIONS"));
        groupMaxShSessionsT = TextField.getTextFieldForType(1, Language.get("UNLIMITED"));
        userMaxShSessions = new JLabel(Language.get("ADMIN_USER_MAX_SH_SESSIONS"));
        userMaxShSessionsT = TextField.getTextFieldForType(1, Language.get("UNLIMITED"));
        
        sgSessionLimitCheckBox = new JWrapCheckBox(Language.get("ADMIN_RESTRICT_SG_SESSIONS")); //This one has no keylistener
        groupMaxSgSessions = new JLabel(Language.get("ADMIN_GROUP_MAX_SG_SESSIONS"));
        groupMaxSgSessionsT = TextField.getTextFieldForType(1, Language.get("UNLIMITED"));
        userMaxSgSessions = new JLabel(Language.get("ADMIN_USER_MAX_SG_SESSIONS"));
        userMaxSgSessionsT = TextField.getTextFieldForType(1, Language.get("UNLIMITED"));
        
        fileTransferLimitCheckBox = new JWrapCheckBox(Language.get("ADMIN_RESTRICTION_FTP_SIZE")); //This one has no keylistener
        groupLimitFileTransferLabel = new JLabel(Language.get("ADMIN_RESTRICTION_FTP_SIZE_LABEL"));
        groupLimitFileTransferTextField = new JTextField();
        // DigitDocument restricts this field to digits, and the speed field below gets the same
        // restriction.
        groupLimitFileTransferTextField.setDocument(new DigitDocument());
        // The order of these entries defines the unit indexes 0, 1 and 2 used by
        // setGroupFileTransferLimit and valueChanged.
        groupLimitUnitBox = new JComboBox(new String[] {Language.get("BYTES"),Language.get("KBYTES"), Language.get("MBYTES")});
        
        sessionLimitLabel = new JLabel(Language.get("ADMIN_SESSION_LIMIT_LABEL"));
        sessionLimitUnits = new JLabel(Language.get("KBPS"));
        speedLimitCheckBox = new JWrapCheckBox(Language.get("ADMIN_GROUP_LIMIT_SPEED_BOX"));
        sessionLimitTextField = new JTextField();
        sessionLimitTextField.setDocument(new DigitDocument());
        
        fpsLimitCheckBox = new JWrapCheckBox(Language.get("ADMIN_GROUP_LIMIT_FPS_BOX"));
        fpsSlider = new FPSSlider();
        
        JPanel paddy = new JPanel();
        
        SwingUtil.setWidth(groupMaxShSessionsT,75);
        SwingUtil.setWidth(userMaxShSessionsT,75);
        SwingUtil.setWidth(groupMaxSgSessionsT,75);
        SwingUtil.setWidth(userMaxSgSessionsT,75);
        SwingUtil.setWidth(groupLimitFileTransferTextField,125);
        SwingUtil.setWidth(sessionLimitTextField,100);

        shSessionLimitCheckBox.addActionListener(validationListener);
        sgSessionLimitCheckBox.addActionListener(validationListener);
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
        
        
        int Y = 0;

        groupInfo.add(shSessionLimitCheckBox.getRootComponent(),	0,Y++,4,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);

        groupInfo.add(groupMaxShSessions,							0,Y,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE);
        groupInfo.add(groupMaxShSessionsT,							1,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE);
        groupInfo.add(userMaxShSessions,							0,Y,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE);
        groupInfo.add(userMaxShSessionsT,							1,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE);
        
  
        
        groupInfo.add(sgSessionLimitCheckBox.getRootComponent(),	0,Y++,4,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
        
        groupInfo.add(groupMaxSgSessions,							0,Y,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE);
        groupInfo.add(groupMaxSgSessionsT,							1,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE);
        groupInfo.add(userMaxSgSessions,							0,Y,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE);
        groupInfo.add(userMaxSgSessionsT,							1,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE);

        groupInfo.add(fileTransferLimitCheckBox.getRootComponent(),0,Y++,4,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
        GbPanel fileLimitPanel = new GbPanel(new ScaledInsets(3,3,3,3));
        fileLimitPanel.add(groupLimitFileTransferLabel,0,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);
        fileLimitPanel.add(groupLimitFileTransferTextField,1,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);
        fileLimitPanel.add(groupLimitUnitBox,2,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE);
        groupInfo.add(fileLimitPanel,0,Y++,2,1,0,0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);

        groupInfo.add(speedLimitCheckBox.getRootComponent(),0,Y++,4,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
        GbPanel sessionLimitPanel = new GbPanel(new ScaledInsets(3,3,3,3));
        sessionLimitPanel.add(sessionLimitLabel,0,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);
        sessionLimitPanel.add(sessionLimitTextField,1,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);
        sessionLimitPanel.add(sessionLimitUnits,2,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE);
        groupInfo.add(sessionLimitPanel,0,Y++,2,1,0,0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);

        groupInfo.add(fpsLimitCheckBox.getRootComponent(),0,Y++,4,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
        GbPanel fpsLimitPanel = new GbPanel(new ScaledInsets(3,3,3,3));
        fpsLimitPanel.add(fpsSlider.getRootComponent(),0,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE);
        groupInfo.add(fpsLimitPanel,0,Y++,4,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);

        groupInfo.add(paddy,0,Y++,4,1,1,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
        
	}
	
	
	/**
	 * Vertical list of groups that creates its own new entries and re-runs validation whenever its
	 * contents change.
	 */
	class GroupList extends IconedAbstractListUI<TechGroup>
	{	
		public GroupList(ResourceBundle lang, TechGroup[] initialList)
		{
			super(lang,initialList,false,true);
		}

		@Override
		protected boolean isHorizontal()
		{
			return false;
		}

		@Override
		protected Icon getIconForObject(TechGroup element)
		{
			return ImageLoader.getImageIcon("images/svg/users/queue.svg,16");
		}

		@Override
		protected TechGroup getNewObject()
		{
			// New groups take their ID from the ServerConfig singleton and start named "New
			// Group", with the two-tier activation email templates already filled in.
			int id = ServerConfig.get().getTechnicianGroupID();
			TechGroup newGroup = new TechGroup(id,"New Group");
			newGroup.setTwoTierEmail(Templates.twoTierActivationSubject,Templates.twoTierActivationContent);
			return newGroup;
		}
		
		@Override
		protected void listChanged()
		{	
			contentChanged(checkIfValid());
		}
		
		@Override
		protected void elementAdded(TechGroup newObject)
		{
			// After an add, switches to the info tab and selects the name text so the default name
			// can be typed over at once.
			groupTabs.setSelectedIndex(0);
			groupNameField.requestFocusInWindow();
			groupNameField.selectAll();
		}

		@Override
		protected ListCellRenderer getCellRenderer()
		{
			return new TechGroupRenderer();
		}
		
		class TechGroupRenderer extends DefaultListCellRenderer
		{
			@Override
			public Component getListCellRendererComponent(@SuppressWarnings("rawtypes") JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{

				TechGroup group = (TechGroup)value;
				Icon icon;
				// Groups linked to an app profile get a different icon. The label text still comes
				// from the default renderer.
				if (group.getAssociatedAppProfileID()!=null) icon = ImageLoader.getImageIcon("images/logos/logo/systemtray/SH_Tray_16_Blue.png");
				else icon = ImageLoader.getImageIcon("images/svg/users/queue.svg,16");
				JLabel label = (JLabel)super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus); 
				label.setIcon(icon);
				return label;
			}
			
		}
	}

	/**
	 * Every control is enabled only when a group is selected. The file-size fields also follow
	 * their check box, while the concurrency, speed and FPS fields follow the group's stored
	 * flags.
	 */
	@Override
	public void checkEnabled()
	{
		groupAuthPanel.getRootComponent().setEnabled(selectedGroup!=null);
		if (selectedGroup!=null) groupNameField.setEnabled(selectedGroup!=null);
		groupHostname.setEnabled(selectedGroup!=null);
		sgServiceField.setEnabled(selectedGroup!=null);
		addVariableButton.setEnabled(selectedGroup!=null);
		permissionsUI.checkEnabled(selectedGroup);
		allowAnonymousLoginsCheckBox.setEnabled(selectedGroup!=null);
		groupCustomerFilters.setEnabled(selectedGroup!=null);
		groupMachineFilters.setEnabled(selectedGroup!=null);
	
		shSessionLimitCheckBox.setEnabled(selectedGroup!=null);
		sgSessionLimitCheckBox.setEnabled(selectedGroup!=null);
		fileTransferLimitCheckBox.setEnabled(selectedGroup!=null);
		speedLimitCheckBox.setEnabled(selectedGroup!=null);
		fpsLimitCheckBox.setEnabled(selectedGroup!=null);
		
		groupLimitFileTransferLabel.setEnabled(selectedGroup!=null && fileTransferLimitCheckBox.isSelected());
		groupLimitFileTransferTextField.setEnabled(selectedGroup!=null && fileTransferLimitCheckBox.isSelected());
		groupLimitUnitBox.setEnabled(selectedGroup!=null && fileTransferLimitCheckBox.isSelected());
		
		groupMaxShSessions.setEnabled(selectedGroup!=null && selectedGroup.isShConcurrencyLimited());
		userMaxShSessions.setEnabled(selectedGroup!=null && selectedGroup.isShConcurrencyLimited());
		groupMaxShSessionsT.setEnabled(selectedGroup!=null && selectedGroup.isShConcurrencyLimited());
		userMaxShSessionsT.setEnabled(selectedGroup!=null && selectedGroup.isShConcurrencyLimited());
		
		groupMaxSgSessions.setEnabled(selectedGroup!=null && selectedGroup.isSgConcurrencyLimited());
		userMaxSgSessions.setEnabled(selectedGroup!=null && selectedGroup.isSgConcurrencyLimited());
		groupMaxSgSessionsT.setEnabled(selectedGroup!=null && selectedGroup.isSgConcurrencyLimited());
		userMaxSgSessionsT.setEnabled(selectedGroup!=null && selectedGroup.isSgConcurrencyLimited());
		
		// Must come after the general check-box enabling above, otherwise that line would
		// re-enable the box. For app-profile groups the Sh limit box stays disabled.
		if (selectedGroup!=null) shSessionLimitCheckBox.setEnabled(selectedGroup.getAssociatedAppProfileID()==null);

		sessionLimitTextField.setEnabled(selectedGroup!=null && selectedGroup.isSessionLimited());
		sessionLimitLabel.setEnabled(selectedGroup!=null && selectedGroup.isSessionLimited());
		sessionLimitUnits.setEnabled(selectedGroup!=null && selectedGroup.isSessionLimited());
		
		fpsSlider.setEnabled(selectedGroup!=null && selectedGroup.isFPSLimited());

	}
	
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		// Skips intermediate events while the user is still dragging the selection, so each group
		// is loaded once.
		if (e.getValueIsAdjusting()) return;
		
		if (e.getSource().equals(groupList.getList()))
		{
			// Set inside try/finally so it is reset even if loading throws, leaving later
			// unit-combo events handled normally.
			loading=true;
			try
			{
				selectedGroup = (TechGroup)((JList)e.getSource()).getSelectedValue();
				
				groupInfoPanel.setHasContents(selectedGroup!=null);
				
				if (selectedGroup!=null)
				{
					System.out.println("[AdminGroups] Selected group " + selectedGroup + " (" + selectedGroup.getAssociatedAppProfileID() + ")");
					try
					{
						// Groups linked to an app profile hide the name field and both filtering
						// tabs. Other groups restore them, and the filteringOn guard stops the
						// tabs being added twice.
						if (selectedGroup.getAssociatedAppProfileID()!=null)
						{
							System.out.println("[AdminGroups] Removing filtering tabs");
							removeFilteringTabs();
							groupNameField.setVisible(false);
							groupNameLabel.setVisible(false);
						}
						else
						{
							System.out.println("[AdminGroups] Adding filtering tabs");
							addFilteringTabs();
							groupNameField.setVisible(true);
							groupNameLabel.setVisible(true);
						}
					}
					catch (Exception x)
					{
						x.printStackTrace();
					}
					groupNameField.setText(selectedGroup.getName());
					// Null or empty values call clear() instead of setText, which leaves the field
					// empty so its message text can show.
					if (selectedGroup.getHostname()!=null && selectedGroup.getHostname().length()>0)
					{
						groupHostname.setText(selectedGroup.getHostname());
					}
					else groupHostname.clear();
					if (selectedGroup.getDefaultSGServiceName()!=null && selectedGroup.getDefaultSGServiceName().length()>0)
					{
						sgServiceField.setText(selectedGroup.getDefaultSGServiceName());
					}
					else sgServiceField.clear();
					
					permissionsUI.load(selectedGroup);
					
					allowAnonymousLoginsCheckBox.setSelected(selectedGroup.allowAnonymousLogins());
					groupAuthPanel.setPasswordName(selectedGroup.getName());
					groupAuthPanel.setUseLDAP(selectedGroup.isLDAP());
					groupAuthPanel.setLDAPProperties(selectedGroup.getLDAPProperties());
					groupAuthPanel.setUseRadius(selectedGroup.isRadius());
					groupAuthPanel.setUseAppAuthentication(selectedGroup.isMultiTierApp());
					groupAuthPanel.setUseEmailAuthentication(selectedGroup.isMultiTierEmail());
					groupAuthPanel.multiTierConfig.setTwoTierSettings(selectedGroup.getTwoTierCodeLength(), selectedGroup.getTwoTierSubject(), selectedGroup.getTwoTierBody());
					groupAuthPanel.multiTierConfig.setRememberMachine(selectedGroup.getMultiTierRememberMachine());
					groupAuthPanel.setUsePassword(selectedGroup.isPassword());
					groupAuthPanel.password = selectedGroup.getPassword();
					// Re-applies the auth panel's current enabled state after its fields are
					// reloaded, then repaints it.
					groupAuthPanel.getRootComponent().setEnabled(groupAuthPanel.getRootComponent().isEnabled());
					groupAuthPanel.getRootComponent().repaint();
					
				
					groupCustomerFilters.setExistingFilters(selectedGroup.getCustomerFilters());
					groupMachineFilters.setExistingFilters(selectedGroup.getMachineFilters());
				
					shSessionLimitCheckBox.setSelected(selectedGroup.isShConcurrencyLimited());
					if (selectedGroup.isShConcurrencyLimited())
					{
						// A stored -1 is shown as an empty field, the reverse of the mapping in
						// saveLimitSettings.
						if (selectedGroup.getMaxShGroupConcurrency()==-1) groupMaxShSessionsT.setText(null);
						else groupMaxShSessionsT.setText("" + selectedGroup.getMaxShGroupConcurrency());
						if (selectedGroup.getMaxShUserConcurrency()==-1) userMaxShSessionsT.setText(null);
						else userMaxShSessionsT.setText("" + selectedGroup.getMaxShUserConcurrency());
					}
					else
					{
						groupMaxShSessionsT.setText("");
						userMaxShSessionsT.setText("");
					}
					
					sgSessionLimitCheckBox.setSelected(selectedGroup.isSgConcurrencyLimited());
					if (selectedGroup.isSgConcurrencyLimited())
					{
						if (selectedGroup.getMaxSgGroupConcurrency()==-1) groupMaxSgSessionsT.setText(null);
						else groupMaxSgSessionsT.setText("" + selectedGroup.getMaxSgGroupConcurrency());
						if (selectedGroup.getMaxSgUserConcurrency()==-1) userMaxSgSessionsT.setText(null);
						else userMaxSgSessionsT.setText("" + selectedGroup.getMaxSgUserConcurrency());
					}
					else
					{
						groupMaxSgSessionsT.setText("");
						userMaxSgSessionsT.setText("");
					}
					
					fileTransferLimitCheckBox.setSelected(selectedGroup.isMaxFileTransferSizeLimited());
					if (selectedGroup.isMaxFileTransferSizeLimited())
					{
						long maxFileSize = selectedGroup.getMaxFileTransferSize();
						// Picks the largest unit that divides the size exactly. For example,
						// 5242880 shows as 5 MB, 3072 as 3 KB and 1500 as 1500 bytes, while 0 is
						// divisible by both and shows as 0 MB.
						if (maxFileSize%(1024*1024)==0)
						{
							groupLimitUnitBox.setSelectedIndex(2);
							maxFileSize/=1024*1024;
						}
						else if (maxFileSize%1024==0)
						{
							groupLimitUnitBox.setSelectedIndex(1);
							maxFileSize/=1024;
						}
						else groupLimitUnitBox.setSelectedIndex(0);
						groupLimitFileTransferTextField.setText(String.valueOf(maxFileSize));
					}
					else groupLimitFileTransferTextField.setText("");
				
					speedLimitCheckBox.setSelected(selectedGroup.isSessionLimited());
					// The stored rate is shown even when speed limiting is off, so turning the box
					// back on restores the previous value.
					sessionLimitTextField.setText(selectedGroup.getSessionLimitKbps() + "");
					
					fpsLimitCheckBox.setSelected(selectedGroup.isFPSLimited());
					fpsSlider.setAppropriateDelay(selectedGroup.getFPSDelay());
				
					groupSessions.repaint();
				}
				
			}
			finally
			{
				loading = false;
			}
			checkEnabled();
			contentChanged(checkIfValid());
		}
	}
	
	
	@Override
	public void saveComplete(ServerConfig config)
	{
		groupAuthPanel.setConfiguredServers(config.ldapEnable, config.radiusEnable, config.emailSettingsEnabled);
	}
	
	@Override
	protected ArrayList<JComponent> checkAndMarkValid()
	{
		// Collects the fields that fail validation and restores the default border on the checked
		// fields that pass.
		ArrayList<JComponent> list = new ArrayList<JComponent>();
		if (selectedGroup!=null)
		{
			if (groupNameField.getText().length()==0)
			{
				list.add(groupNameField);
			}
			else
			{
				groupNameField.setBorder(defaultTextFieldBorder);
			}
			// An empty field passes here, and a negative number is sent to the same catch as
			// unparsable text by throwing NumberFormatException.
			if (selectedGroup.isSessionLimited())
			{
				try
				{
					if (sessionLimitTextField.getText().length()>0)
					{
						int tmp = Integer.parseInt(sessionLimitTextField.getText().trim());
						if (tmp<0) throw new NumberFormatException("Negative not allowed");
					}
					sessionLimitTextField.setBorder(defaultTextFieldBorder);
				}
				catch (NumberFormatException x)
				{
					list.add(sessionLimitTextField);
				}
			}
			
			if (selectedGroup.isShConcurrencyLimited())
			{
				try
				{
					if (groupMaxShSessionsT.getText().length()>0)
					{
						int tmp = Integer.parseInt(groupMaxShSessionsT.getText().trim());
						if (tmp<0) throw new NumberFormatException("Negative numbers not allowed");
					}
					groupMaxShSessionsT.setBorder(defaultTextFieldBorder);
				}
				catch (NumberFormatException x)
				{
					list.add(groupMaxShSessionsT);
				}
				try
				{
					if (userMaxShSessionsT.getText().length()>0)
					{
						int tmp = Integer.parseInt(userMaxShSessionsT.getText().trim());
						if (tmp<0) throw new NumberFormatException("Negative numbers not allowed");
					}
					userMaxShSessionsT.setBorder(defaultTextFieldBorder);
				}
				catch (NumberFormatException x)
				{
					list.add(userMaxShSessionsT);
				}
				// Each concurrency field may be blank on its own, but if both are blank the pair
				// is flagged. For example, group "" with user "" adds both fields, while group "5"
				// with user "" passes.
				if (userMaxShSessionsT.getText().length()==0 && groupMaxShSessionsT.getText().length()==0)
				{
					list.add(userMaxShSessionsT);
					list.add(groupMaxShSessionsT);
				}
			}
			else
			{
				groupMaxShSessionsT.setBorder(defaultTextFieldBorder);
				userMaxShSessionsT.setBorder(defaultTextFieldBorder);
			}
			if (selectedGroup.isSgConcurrencyLimited())
			{
				try
				{
					if (groupMaxSgSessionsT.getText().length()>0)
					{
						int tmp = Integer.parseInt(groupMaxSgSessionsT.getText().trim());
						if (tmp<0) throw new NumberFormatException("Negative numbers not allowed");
					}
					groupMaxSgSessionsT.setBorder(defaultTextFieldBorder);
				}
				catch (NumberFormatException x)
				{
					list.add(groupMaxSgSessionsT);
				}
				try
				{
					if (userMaxSgSessionsT.getText().length()>0)
					{
						int tmp = Integer.parseInt(userMaxSgSessionsT.getText().trim());
						if (tmp<0) throw new NumberFormatException("Negative numbers not allowed");
					}
					userMaxSgSessionsT.setBorder(defaultTextFieldBorder);
				}
				catch (NumberFormatException x)
				{
					list.add(userMaxSgSessionsT);
				}
				// Same check for the Sg pair: both fields blank while limiting is on marks both as
				// invalid.
				if (userMaxSgSessionsT.getText().length()==0 && groupMaxSgSessionsT.getText().length()==0)
				{
					list.add(userMaxSgSessionsT);
					list.add(groupMaxSgSessionsT);
				}
			}
			else
			{
				groupMaxSgSessionsT.setBorder(defaultTextFieldBorder);
				userMaxSgSessionsT.setBorder(defaultTextFieldBorder);
			}
			
		}
		else
		{
			// With no group selected, only the name field's border is reset and no field is
			// reported.
			groupNameField.setBorder(defaultTextFieldBorder);
		}
		return list;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Tests the filters currently shown in the editor, which may be newer than the group's
		// stored copy, against the model given to setMachineTreeModel.
		if (e.getSource()==testMachineFilters)
		{
			Filter[] filters = groupMachineFilters.getFilters();
			MachineTestFiltersDialog.showDialog(SwingUtil.getRootPaneContainer(rootComponent), model, filters, null);
		}
	}
}

/*
 * Admin settings page for operating-system authentication in remote work: a checkbox turns the
 * feature on, a single-choice picker limited to remote-work technician groups picks the group, a
 * combo box sets the default on/off state, and a machine filter list picks the machines it covers.
 * loadFrom copies ServerConfig fields into these widgets and saveTo writes them back; both use
 * components built in initUI, so initUI must run first. Every button, the checkbox and the combo
 * box report to actionPerformed, which branches on the event source. A license banner at the top
 * is shown or hidden by licenseChanged, depending on the remote-work machine count.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.LicenseSet;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.config.group.TechGroupAuthenticationSettings;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.admin.AdminPanel;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.admin.subsections.gettingstarted.AdminLicense;
import com.syrorio.shelp.tech.utils.TechnicianPicker;
import com.syrorio.shelp.tech.utils.TechnicianPickerPanel;
import com.syrorio.shelp.tech.utils.filters.FilterChangeListener;
import com.syrorio.shelp.tech.utils.filters.SimpleMachineFiltersUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import utils.swing.SwingUtil;
import utils.swing.borders.ImprovedRoundRectBorder;
import utils.swing.borders.RoundRectBorder;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

public class AdminRemoteWorkAuthentication extends SubSection implements FilterChangeListener, ActionListener{

	private JCheckBox osAuthenticationBox;

	private TechnicianPickerPanel pickerPanel;
	private SimpleMachineFiltersUI machinesList;
	private JButton pickButton;
	/**
	 * Used to create technician groups and to move to other admin pages: the license page and a
	 * group's MFA page.
	 */
	private final AdminPanel adminPanel;

	private JWrapLabel mfaLabel;
	private JButton mfaButton;
	private JPanel mfaPanel;
	/**
	 * Index 0 means on and index 1 means off; loadFrom and saveTo both rely on this order of the
	 * two entries.
	 */
	private JComboBox defaultStateBox;
	private GbPanel licensePanel;

	public AdminRemoteWorkAuthentication(AdminPanel adminPanel) {
		this.adminPanel = adminPanel;
	}

	@Override
	protected void initUI() {	
		// Preferred size is reported as the minimum size, so the surrounding layout never gives
		// this panel more than its minimum.
		rootComponent = new JPanel() {
			@Override
			public Dimension getPreferredSize() {
				return this.getMinimumSize();
			}
		};

		// Any change in the picker is reported through the inherited saveListener, which is not
		// null-checked here, unlike in actionPerformed.
		pickerPanel = new TechnicianPickerPanel(false, Language.get("REMOTE_WORK_OS_GROUP") + ": ", Language.get("RA_GROUP_NONE"), e -> {
			saveListener.techGroupChanged(false);
		});
		mfaLabel = new JWrapLabel("<html>" + Language.get("MFA_WARNING"));
		mfaLabel.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.WARNING_SMALL));
		mfaButton = new JButton(Language.get("MFA_SETUP"));

		SwingUtil.setWidth(pickerPanel.getRootComponent(), QuaneVikLookAndFeel.scale(500));

		// The picker holds at most one group and lists only remote-work groups; when nothing is
		// picked it shows the REMOTE_WORK label with group ID -1.
		pickerPanel.setMultipleSelection(false);
		pickerPanel.setFilter(new RemoteWorkGroupOnlyFilter());
		pickerPanel.setDefaultGroupIfNoneSelected(-1, Language.get("REMOTE_WORK"));
		pickerPanel.setButtonText(Language.get("SET_GROUP"));
		pickerPanel.setDialogTitle(Language.get("REMOTE_WORK_OS_DIAG_T"));

		GbPanelWrapper wrapper = new GbPanelWrapper(rootComponent);
		JWrapLabel descriptionLabel = new JWrapLabel("<html>" + Language.get("REMOTE_WORK_OS_DESC") + "</html>");
		osAuthenticationBox = new JCheckBox(Language.get("REMOTE_WORK_OS_BOX"));
		osAuthenticationBox.addActionListener(this);
		
		mfaPanel = new JPanel(new BorderLayout());
		mfaPanel.add(mfaLabel, BorderLayout.CENTER);
		mfaPanel.add(mfaButton, BorderLayout.EAST);

		JPanel groupPanel = new JPanel(new BorderLayout(SHLF.scale(10), SHLF.scale(10)));
		groupPanel.add(pickerPanel.getRootComponent(), BorderLayout.CENTER);
		groupPanel.add(mfaPanel, BorderLayout.SOUTH);

		// Gives the MFA button and the picker's own button the same size so they line up in the
		// group panel.
		SwingUtil.setSizesToWidest(mfaButton, pickerPanel.getButton());
		
		GbPanel osAuthentication = new GbPanel();
		ImprovedRoundRectBorder rectBorder = new ImprovedRoundRectBorder(SHStyle.BORDER_COLOR, rootComponent.getBackground(), SHStyle.PANEL_BACKGROUND_WHITE);
		Border border = SHBorderFactory.createCompoundBorder(rectBorder, SHBorderFactory.createEmptyBorder(10, 10, 10, 10));

		rectBorder.setWidth(QuaneVikLookAndFeel.scale(1));
		rectBorder.setRadius(QuaneVikLookAndFeel.scale(3));

		osAuthentication.setBorder(border);
		osAuthentication.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);

		JLabel machinesLabel = new JWrapLabel(Language.get("REMOTE_WORK_OS_MACH_DESC"));
		machinesList = new SimpleMachineFiltersUI(this);
		machinesList.setNoFilterText(Language.get("REMOTE_WORK_OS_NONE"));
		
		SwingUtil.setHeight(machinesList.getRootComponent(), QuaneVikLookAndFeel.scale(250));
		
		pickButton = new JButton(Language.get("FILTER_PICK"));

		// add default on/off combo box with its label
		JLabel defaultLabel = new JLabel(Language.get("REMOTE_WORK_OS_DEF") + ": ");
		defaultStateBox = new JComboBox(new String[] {
				Language.get("REMOTE_WORK_OS_DEF_ON"), 
				Language.get("REMOTE_WORK_OS_DEF_OFF") 
		});

		final JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(osAuthentication.getBackground());
		panel.add(defaultLabel, BorderLayout.CENTER);
		panel.add(defaultStateBox, BorderLayout.EAST);
		defaultStateBox.addActionListener(this);
		
		// The row counter only advances after the pick button, so the machine list (column 0) and
		// the pick button (column 1) share row 2 below the default-state row 0 and the label row
		// 1.
		int row = 0;
		osAuthentication.add(panel, 0, row++, 2, 1, 1, 0, 
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new ScaledInsets(0, 0, 5, 0));
		
		osAuthentication.add(machinesLabel, 0, row++, 2, 1, 1, 0, 
				GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new ScaledInsets(0, 0, 5, 0));
		osAuthentication.add(machinesList.getRootComponent(), 0, row, 1, 1, 1, 0, 
				GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new ScaledInsets(0, 0, 5, 0));

		osAuthentication.add(pickButton, 1, row++, 1, 1, 0, 0, 
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new ScaledInsets(0, 10, 5, 0));
		
		// Keeps the banner in a field so licenseChanged can show or hide it later.
		licensePanel = initLicensePanel();
		
		ScaledInsets scaledInsets = new ScaledInsets(0, 0, 5, 0);
		
		// Outer rows from top to bottom: license banner, description, checkbox, group panel with
		// MFA warning, and the bordered machine-filter box.
		int wrapperRow = 0;
		wrapper.add(licensePanel, 0, wrapperRow++, 2, 1, 1, 0, 
				GridBagConstraints.WEST, GridBagConstraints.BOTH, 
				scaledInsets);
		
		wrapper.add(descriptionLabel, 0, wrapperRow++, 2, 1, 1, 0, 
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
				scaledInsets);
		
		wrapper.add(osAuthenticationBox, 0, wrapperRow++, 2, 1, 1, 0, 
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
				scaledInsets);
		
		wrapper.add(groupPanel, 0, wrapperRow++, 2, 1, 1, 0, 
				GridBagConstraints.WEST, GridBagConstraints.NONE, 
				new ScaledInsets(0, 10, 5, 0));
		
		wrapper.add(osAuthentication, 0, wrapperRow++, 2, 1, 1, 0, 
				GridBagConstraints.WEST, GridBagConstraints.BOTH, 
				new ScaledInsets(20, 0, 5, 0));
		
		pickButton.addActionListener(this);
		mfaButton.addActionListener(this);
	}
	
	/**
	 * Builds the banner with an icon, the missing-license text and a button that moves the admin
	 * panel to the license page.
	 */
	private GbPanel initLicensePanel() {
		GbPanel panel = new GbPanel();
		panel.setBorder(SHBorderFactory.createCompoundBorder(
				SHBorderFactory.createEmptyBorder(0, 0, 20, 0), 
				new RoundRectBorder(SHStyle.BORDER_COLOR, 4, SHLF.scale(10), SHStyle.PANEL_BACKGROUND_LIGHT)));
		
		JLabel icon = new JLabel(ImageLoader.getImageIcon(Icons.WARNING_DIALOG_SMALL));
		
		JWrapLabel missing = new JWrapLabel("<html>" + Language.get("RW_MISSING"));
		
		JButton button = new JButton(Language.get("RW_CONFIG"));
		button.addActionListener(e -> {
			adminPanel.switchTo(AdminLicense.class);
		});
		
		panel.add(icon, 
				0, 0, 1, 1, 0, 0, 
				GridBagConstraints.NORTH, GridBagConstraints.BOTH);
		panel.add(missing, 
				1, 0, 1, 1, 1, 0, 
				GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new ScaledInsets(0, 10, 0, 10));
		panel.add(button, 
				2, 0, 1, 1, 0, 0, 
				GridBagConstraints.NORTH, GridBagConstraints.BOTH);		
		return panel;
	}
	
	/**
	 * Enables the picker, machine list and pick button only while the checkbox is ticked. It can
	 * hide the MFA warning but never shows it; only loadGroup shows it. The default-state combo
	 * box stays enabled either way.
	 */
	private void updateEnabled() {
		pickerPanel.setEnabled(osAuthenticationBox.isSelected());
		machinesList.setEnabled(osAuthenticationBox.isSelected());
		pickButton.setEnabled(osAuthenticationBox.isSelected());
		
		if (!osAuthenticationBox.isSelected()) {
			mfaPanel.setVisible(false);
		}
	}

	@Override
	public String getTitle() {
		return Language.get("REMOTE_WORK_OS_AUTH");
	}

	@Override
	public void loadFrom(ServerConfig config) {
		osAuthenticationBox.setSelected(config.remoteWorkOSAuthentication);
		// true maps to index 0 (on), false to index 1 (off).
		defaultStateBox.setSelectedIndex(config.remoteWorkDefaultOSAuthentication ? 0 : 1);

		TechGroup group = null;
		// -1 means no group is stored; an ID that getGroupByID cannot resolve gives null, and
		// loadGroup then clears the picker.
		if(config.remoteWorkGroupID != -1) {
			group = config.getGroupByID(config.remoteWorkGroupID);
		}
		loadGroup(group);
		machinesList.setExistingFilter(config.remoteWorkOSFilter);
		// Runs last so that enabling follows the checkbox state just loaded.
		updateEnabled();
	}
	
	private void loadGroup(TechGroup group) {
		// A group that is not a remote-work group is treated like no group: the picker is cleared
		// and the warning hidden.
		if(group!= null && group.isRemoteWorkGroup()) {
			TechGroupAuthenticationSettings authenticationSettings = group.getAuthenticationSettings(true);
			// The group's ID and name go in as the only entries of their arrays, matching single
			// selection.
			pickerPanel.setSettings(false, new int[0], new int[] {group.getGroupID()}, new String[] {group.getName()}, new String[0]);
			// The MFA warning shows only when the feature is on and the group has neither email
			// nor app multi-tier set; for example, with both set to false the warning shows.
			if(osAuthenticationBox.isSelected()) 
				mfaPanel.setVisible(!authenticationSettings.isMultiTierEmail() && !authenticationSettings.isMultiTierApp());
			else 
				mfaPanel.setVisible(false);
		} else {
			pickerPanel.setSettings(false, new int[0], new int[0], new String[0], new String[0]);
			mfaPanel.setVisible(false);
		}
	}

	@Override
	public void saveTo(ServerConfig config) {
		config.remoteWorkOSAuthentication = osAuthenticationBox.isSelected();
		config.remoteWorkDefaultOSAuthentication = defaultStateBox.getSelectedIndex() == 0;
		// Exactly one picked ID is stored as the group; no ID, or more than one, stores -1. An ID
		// missing from the config is still stored, but loadGroup only runs to refresh the MFA
		// warning when the group resolves.
		int ids[] = pickerPanel.getGroupIDs();
		if(ids != null && ids.length == 1) {
			int id = ids[0];
			TechGroup group = config.getGroupByID(id);
			if(group != null) {
				loadGroup(group);
			}
			config.remoteWorkGroupID = id;
		} else {
			config.remoteWorkGroupID = -1;
		}
	}
	
	/**
	 * Same rule as in saveTo: -1 unless exactly one group is picked.
	 */
	private int getPickedGroupID() {
		int ids[] = pickerPanel.getGroupIDs();
		if(ids != null && ids.length == 1) {
			int id = ids[0];
			return id;
		}
		return -1;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Combo changes count as filter changes, so they go through filtersChanged rather than
		// techGroupChanged.
		if(e.getSource() == defaultStateBox) {
			if(saveListener != null) saveListener.filtersChanged();
		} else if(e.getSource() == pickButton) {
			machinesList.showPicker();
			// Returns early, so opening the machine picker skips updateEnabled.
			return ;
		} else if(e.getSource() == mfaButton) {
			int id = getPickedGroupID();
			// Without a picked group (-1) the MFA button does nothing.
			if(id != -1)
				adminPanel.switchToTechnicianGroupMFAPanel(id);
		} else if(e.getSource() == osAuthenticationBox) {
			if(osAuthenticationBox.isSelected()) {
				int[] ids = pickerPanel.getGroupIDs();	
				// When the box is ticked with no real group (null, not exactly one, or the -1
				// default), a new remote-work group is made. Unticking never removes a group.
				if(ids == null || ids.length != 1 || ids[0] == -1) {
					createRemoteWorkID();
				}
			}
		}
		updateEnabled();
	}

	/**
	 * Creates a group named REMOTE_WORK through the admin panel and flags it as a remote-work
	 * group so the picker filter accepts it. It then shows the group in the picker and reports the
	 * change.
	 */
	private void createRemoteWorkID() {
		System.out.println("[AdminRemoteWork] Creating Remote Work default technician group");

		String groupName = Language.get("REMOTE_WORK");
		TechGroup newGroup = adminPanel.createTechGroup(groupName);
		newGroup.setRemoteWorkGroup(true);
		loadGroup(newGroup);
		saveListener.techGroupChanged(false);
	}

	/**
	 * Called by the machine filter UI. A save is forced first, and then filtersChanged is
	 * reported.
	 */
	@Override
	public void filterChanged() {
		saveListener.forceSave();
		saveListener.filtersChanged();
	}

	public void setMachineTreeModel(MachineTreeModel model) {
		machinesList.setMachineTreeModel(model);
	}
	
	/**
	 * Lets only remote-work groups into the picker; individual technicians are always excluded.
	 */
	class RemoteWorkGroupOnlyFilter implements TechnicianPicker.TechnicianPickerFilter {

		@Override
		public boolean includes(TechnicianPicker.GroupOption option) {
			return option.getGroup().isRemoteWorkGroup();
		}

		@Override
		public boolean includes(TechnicianPicker.TechOption option) {
			return false;
		}

	}

	@Override
	public void licenseChanged(LicenseSet licenseSet) {
		// The banner is hidden only for a positive count; a count of zero or less shows it.
		if(licenseSet.getRemoteWorkMachineCount() > 0) {
			licensePanel.setVisible(false);
		} else {
			licensePanel.setVisible(true);
		}
	}
}

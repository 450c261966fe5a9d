/*
 * A Swing editor for the per-machine-group permissions of one technician group. Entries live in
 * groupPermissionList, which feeds a sort wrapper ordered by group key, then a case-insensitive
 * filter wrapper, then the table model. Table row indexes therefore refer to filterWrapper, never
 * to the raw list. Callers must call load before adding or removing entries, setMachineTreeModel
 * before the add button is used, and setRequestSaveListener before a remove. Selecting a row
 * copies its flags into the checkboxes, and the two-argument actionPerformed writes checkbox
 * clicks back into that entry's permission object.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.filters.SimpleMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.admin.subsections.AdminSection;
import com.syrorio.shelp.tech.utils.MachinePickerTree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextLayout;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import utils.progtools.SaverUtil;
import utils.swing.SwingUtil;
import utils.swing.components.JSearchTextField;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.components.SHJTable;
import utils.swing.components.messagefields.MessageFieldHandler;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.renderers.BorderedTableCellRendererWrapper;
import utils.swing.simplelist.EventList;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.wrapper.SortWrapper;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;

/**
 * Acts as its own mouse listener (remove clicks), search filter listener, deferred-save callback
 * for filtering, table selection listener and add-button handler.
 */
public class MachinePermissionsUI extends MouseAdapter implements MessageFieldHandler.FilterListener, SaverUtil.SaveListener, ListSelectionListener, ActionListener
{
	/**
	 * Only used when an entry is removed, to request an immediate save.
	 */
	private AdminSection.RequestSaveListener saveListener;
	private JPanel rootComponent = new JPanel(new BorderLayout());
	private JPanel topPanel=new JPanel(new BorderLayout());
	private JSearchTextField searchTextField;
	private JButton addTechnician=new JButton(Language.get("ADD_GROUP_PERMISSION"),ImageLoader.getImageIcon("images/svg/general/add.svg,16"));

	private SHJTable groupsTable;
	private SimpleTableModel tableModel;
	/**
	 * Source list that every add, remove and load goes through; the sort and filter wrappers are
	 * views over it.
	 */
	private SimpleList<GroupPermissionWrapper> groupPermissionList=new SimpleList<>();
	private SortWrapper<GroupPermissionWrapper> sortWrapper=new SortWrapper<>(groupPermissionList, new Comparator<GroupPermissionWrapper>()
	{
		@Override
		public int compare(GroupPermissionWrapper o1, GroupPermissionWrapper o2)
		{
			// Plain String ordering, so the match is case-sensitive: "B/x" sorts before "a/x".
			return o1.groupKey.compareTo(o2.groupKey);
		}
	});
	/**
	 * Final view that the table model reads, so a table row index must be resolved with
	 * filterWrapper.get or indexOf.
	 */
	private GroupFilterWrapper filterWrapper=new GroupFilterWrapper(sortWrapper);
	/**
	 * Holds the bordered wrapper around GroupTableRenderer that serves as the table's Object
	 * renderer.
	 */
	private TableCellRenderer groupRenderer;

	/**
	 * Shows the checkbox panel only once setHasContents(true) is called on row selection; load
	 * sets it back to false.
	 */
	private NoContentsInfoPanel noContentsPanel;
	private GbPanel contentsPanel=new GbPanel();
	private JCheckBox groupCanControlSessions=new JCheckBox(Language.get("ADMIN_GROUP_CAN_CONTROL"));
	private JCheckBox groupCanStartSessionsWithControl=new JCheckBox(Language.get("ADMIN_GROUP_START_CONTROL"));
	private JCheckBox groupMustRequestControl=new JCheckBox(Language.get("ADMIN_GROUP_MUST_REQUEST_CONTROL"));
	private JCheckBox groupMustRequestScreen=new JCheckBox(Language.get("ADMIN_GROUP_MUST_REQUEST_SCREEN"));
	private JCheckBox groupMustRequestConnection=new JCheckBox(Language.get("ADMIN_GROUP_MUST_REQUEST_CONNECTION"));
	private JCheckBox groupMustLockScreen=new JCheckBox(Language.get("ADMIN_GROUP_MUST_LOCK_DESKTOP"));
	private JCheckBox groupCanRecord=new JCheckBox(Language.get("ADMIN_GROUP_CAN_RECORD"));
	private JCheckBox groupMustAlwaysUploadRecordings=new JCheckBox(Language.get("ADMIN_GROUP_MUST_UPLOAD"));
	private JCheckBox groupMustAlwaysRecord=new JCheckBox(Language.get("ADMIN_GROUP_MUST_RECORD"));
	/**
	 * Constructed with a 500 delay and this class as listener, so search text is applied later
	 * through performSave instead of on each keystroke.
	 */
	private final SaverUtil deferredFilterSetter=new SaverUtil("Technician Table Filter Setter", 500, this, false);
	/**
	 * Latest search text, stored by setFilter and read by performSave.
	 */
	private String lastFilter;
	/**
	 * Null until a row is selected; the two-argument actionPerformed dereferences it without a
	 * check.
	 */
	private GroupPermissionWrapper selectedWrapper;

	/**
	 * Passed to the picker tree when the add button is pressed.
	 */
	private MachineTreeModel machineTreeModel;
	/**
	 * Set by load; the add and remove paths read its permission map, so they require load to have
	 * run first.
	 */
	private TechGroup selectedGroup;

	/**
	 * The validation listener is attached to every checkbox in addition to the internal
	 * enable/disable listener.
	 */
	public MachinePermissionsUI(ActionListener validationListener)
	{
		initUI(validationListener);
	}

	
	/**
	 * Maps the event source to one checkbox and copies its state into the matching field of
	 * selectedWrapper.permissions. Returns false when the source is none of the nine checkboxes,
	 * so a caller can route other events elsewhere. Because a wrapper holds a reference to its
	 * permission object, this edits the entry held by the group's permission map and does not copy
	 * it.
	 */
	public boolean actionPerformed(TechGroup selectedGroup, ActionEvent e)
	{
		if(e.getSource()==groupCanControlSessions)
			selectedWrapper.permissions.canControlSessions=groupCanControlSessions.isSelected();
		else if(e.getSource()==groupCanStartSessionsWithControl)
			selectedWrapper.permissions.canStartWithControlEnabled=groupCanStartSessionsWithControl.isSelected();
		else if(e.getSource()==groupMustRequestControl)
			selectedWrapper.permissions.mustRequestControl=groupMustRequestControl.isSelected();
		else if(e.getSource()==groupMustRequestScreen)
			selectedWrapper.permissions.mustRequestScreen=groupMustRequestScreen.isSelected();
		else if(e.getSource()==groupMustRequestConnection)
			selectedWrapper.permissions.mustRequestConnection=groupMustRequestConnection.isSelected();
		else if(e.getSource()==groupMustLockScreen)
			selectedWrapper.permissions.mustLockMachineOnLogout=groupMustLockScreen.isSelected();
		else if(e.getSource()==groupCanRecord)
			selectedWrapper.permissions.canRecord=groupCanRecord.isSelected();
		else if(e.getSource()==groupMustAlwaysUploadRecordings)
			selectedWrapper.permissions.mustAlwaysUploadRecordings=groupMustAlwaysUploadRecordings.isSelected();
		else if(e.getSource()==groupMustAlwaysRecord)
			selectedWrapper.permissions.mustAlwaysRecord=groupMustAlwaysRecord.isSelected();
		else
			return false;
		return true;
	}
	
	public void setMachineTreeModel(MachineTreeModel model)
	{
		this.machineTreeModel=model;
	}
	
	public JComponent getRootComponent()
	{
		return rootComponent;
	}

	/**
	 * Add-button handler: opens a modal machine-group picker, and if a group was chosen, creates
	 * an entry with default permissions and registers it both in the list and in the tech group's
	 * map.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		SimpleMachineFilter filter = new SimpleMachineFilter();
		// The picker is set to show groups only, with machines hidden, because only a group path
		// is read back.
		MachinePickerTree tree = new MachinePickerTree(filter,true,true);
		tree.showMachines(false);
		tree.setPaintTicks(false);
		tree.setMachineTreeModel(this.machineTreeModel);
		MachinePickerTree.MachinePickerDialog mpd = tree.new MachinePickerDialog(true);
		mpd.showDialog(SwingUtil.getRootPaneContainer(rootComponent));
		
		// Null when the dialog was closed without a group choice; nothing is added then.
		String[] group = tree.getSelectedGroup();
		if (group != null)
		{
			final GroupPermissionWrapper wrapper=new GroupPermissionWrapper();
			// The group path is converted to the same string key used by the permission map, which
			// the duplicate check below depends on.
			wrapper.groupKey=MachineName.toGroupString(group);
			// An existing key ends the method silently, so the same group can't appear twice.
			if (selectedGroup.getPermissions().getGroupPermissionMap().containsKey(wrapper.groupKey))
				return;
			groupPermissionList.add(wrapper);
			// Passes the wrapper's own permission object, so checkbox edits made through the
			// wrapper reach what was stored.
			selectedGroup.getPermissions().putGroupPermission(group, wrapper.permissions);
			// Deferred so the sort and filter wrappers have already absorbed the new entry before
			// its position is looked up.
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					// Gives -1 when the current search text hides the new entry; no row is
					// selected then.
					int index=filterWrapper.indexOf(wrapper);
					if (index>=0)
						groupsTable.getSelectionModel().setSelectionInterval(index,index);
				}
			});
		}
	}

	/**
	 * Rebuilds the list from the group's permission map. Each wrapper shares the map's permission
	 * object rather than a copy, so later checkbox edits change the map's values directly.
	 */
	public void load(TechGroup selectedGroup)
	{
		this.selectedGroup=selectedGroup;
		HashMap<String,TechGroupPermissions.GroupPermission> groupPermissionMap = selectedGroup.getPermissions().getGroupPermissionMap();
		// Batch mode suppresses valueChanged while rows are cleared and re-added; endBatch sits in
		// finally so a failure can't leave the list stuck in batch mode.
		groupPermissionList.startBatch();
		try
		{
			groupPermissionList.clear();
			for (String groupKey:groupPermissionMap.keySet())
			{
				TechGroupPermissions.GroupPermission groupPermission=groupPermissionMap.get(groupKey);
				GroupPermissionWrapper wrapper=new GroupPermissionWrapper();
				wrapper.permissions=groupPermission;
				wrapper.groupKey=groupKey;
				groupPermissionList.add(wrapper);
			}
		}
		finally
		{
			groupPermissionList.endBatch();
		}
		
		// Hides the checkbox panel until the user picks a row, because selectedWrapper may belong
		// to the previous group.
		noContentsPanel.setHasContents(false);
	}

	/**
	 * The row used is the table's selected row, not the row under the pointer, so a click on
	 * column 1 removes whichever entry is selected when the mouse is released.
	 */
	@Override
	public void mouseReleased(MouseEvent e)
	{
		int column=groupsTable.columnAtPoint(e.getPoint());
		// column 1 holds the remove icon
		if (column==1)
		{
			int row=groupsTable.getSelectedRow();
			if (row>=0)
			{
				// Converts the table row into an entry through the filter view; indexing
				// groupPermissionList directly would pick the wrong entry while sorted or
				// filtered.
				GroupPermissionWrapper groupPermissionWrapper=filterWrapper.get(row);
				if (groupPermissionList.remove(groupPermissionWrapper))
				{
					// The map is only changed when the list really held the entry, so list and map
					// stay in step before the save is requested.
					selectedGroup.getPermissions().getGroupPermissionMap().remove(groupPermissionWrapper.groupKey);
					saveListener.requestImmediateSave();
				}
			}
		}
	}

	/**
	 * @param saveListener
	 *            the saveListener to set
	 */
	public void setRequestSaveListener(AdminSection.RequestSaveListener saveListener)
	{
		this.saveListener = saveListener;
	}

	/**
	 * Pairs a permission map key with its permission object; the key is also what the sort
	 * comparator and the group renderer read.
	 */
	static class GroupPermissionWrapper
	{
		String groupKey;
		/**
		 * Defaults to a fresh object for newly added groups; load replaces it with the map's own
		 * instance.
		 */
		TechGroupPermissions.GroupPermission permissions=new TechGroupPermissions.GroupPermission();
	}
	
	/**
	 * Builds the two-column, headerless table (group path and remove icon), the search bar with
	 * the add button, and the checkbox panel. Checkboxes that depend on another one are indented
	 * and later disabled by updateEnabled.
	 */
	private void initUI(ActionListener validationListener)
	{
		// Both columns have empty titles, since the header is removed below.
		TableStructure ts=TableStructure.createTableStructure(GroupPermissionWrapper.class,new String[]{"",""},new String[]{"",""});
		ts.setMinWidths(QuaneVikLookAndFeel.scale(new int[]{-1,24}));
		ts.setMaxWidths(QuaneVikLookAndFeel.scale(new int[]{-1,24}));
		tableModel = new SimpleTableModel(filterWrapper,ts);
		groupsTable = new SHJTable();
		groupsTable.setRowHeight(QuaneVikLookAndFeel.scale(30));
		groupsTable.getSelectionModel().addListSelectionListener(this);
		groupsTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		groupsTable.addMouseListener(this);
		tableModel.assignToTable(groupsTable);
		
		// One renderer is installed for Object and Boolean cells before the Object one is wrapped.
		GroupTableRenderer renderer=new GroupTableRenderer();
		groupsTable.setDefaultRenderer(Object.class, renderer);
		groupsTable.setDefaultRenderer(Boolean.class, renderer);
		// This must come after the setDefaultRenderer call above; otherwise the border wrapper
		// would enclose the table's stock renderer instead of GroupTableRenderer.
		groupRenderer=new BorderedTableCellRendererWrapper(groupsTable.getDefaultRenderer(Object.class), SHBorderFactory.createEmptyBorder(4,5,4,0));
		
		groupsTable.setDefaultRenderer(Object.class,groupRenderer);
		groupsTable.setTableHeader(null);

		ts.initTableDimensions(groupsTable);
		
		searchTextField=new JSearchTextField(Language.get("SEARCH_TREE_TEXT"));
		searchTextField.addIcon(ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"),true,true,"CLEAR");
		searchTextField.addIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"),false,false,"SEARCH");
		searchTextField.setFilterListener(this);
		
		JScrollPane tableScroller=new JScrollPane(groupsTable);
		tableScroller.setBorder(SHBorderFactory.createEmptyBorder());
		
		JPanel buttons=new JPanel(new BorderLayout());
		buttons.add(addTechnician, BorderLayout.EAST);
		int buffer = 10;
		JPanel paddedPanel=new JPanel(new BorderLayout(QuaneVikLookAndFeel.scale(buffer),0));
		paddedPanel.setBorder(SHBorderFactory.createEmptyBorder(buffer,buffer,buffer,buffer));
		paddedPanel.add(searchTextField,BorderLayout.CENTER);
		paddedPanel.add(buttons,BorderLayout.EAST);
		
		addTechnician.addActionListener(this);
		
		topPanel.add(paddedPanel,BorderLayout.NORTH);
		topPanel.add(tableScroller,BorderLayout.CENTER);

		tableScroller.setBorder(SHBorderFactory.createMatteBorder(1, 0, 1, 0, SHStyle.BORDER_COLOR));
		
		SwingUtil.setHeight(topPanel, 300);
		
		noContentsPanel=new NoContentsInfoPanel(Language.get("PERMISSIONS_NO_CONTENTS"), null, false);
		noContentsPanel.setContentsPanel(contentsPanel);
		rootComponent.add(topPanel,BorderLayout.NORTH);
		rootComponent.add(noContentsPanel,BorderLayout.CENTER);
		
		// Running grid row counter; each add post-increments it so components stack in the order
		// they are added.
		int Y=0;
		
		JLabel titleLabel=new JLabel(Language.get("PERMISSIONS_MACHINE_TITLE"));
		titleLabel.setFont(SHStyle.largeFont);
		JLabel descLabel=new JLabel(Language.get("PERMISSIONS_MACHINE_DESC"));
		descLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		contentsPanel.add(titleLabel, 0,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new ScaledInsets(10,10,0,0));
		contentsPanel.add(descLabel, 0,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new ScaledInsets(5,10,10,0));
		
		
		// validationListener may be null, as in main.
		groupCanStartSessionsWithControl.addActionListener(validationListener);
		groupCanControlSessions.addActionListener(validationListener);
		groupMustRequestControl.addActionListener(validationListener);
		groupMustRequestScreen.addActionListener(validationListener);
		groupMustRequestConnection.addActionListener(validationListener);
		groupMustLockScreen.addActionListener(validationListener);
		groupMustAlwaysUploadRecordings.addActionListener(validationListener);
		groupMustAlwaysRecord.addActionListener(validationListener);
		groupCanRecord.addActionListener(validationListener);
		
		// Recomputes which dependent checkboxes are enabled after any click.
		ActionListener enabledActionListeners=new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				updateEnabled();
			}
		};
		groupCanStartSessionsWithControl.addActionListener(enabledActionListeners);
		groupCanControlSessions.addActionListener(enabledActionListeners);
		groupMustRequestControl.addActionListener(enabledActionListeners);
		groupMustRequestScreen.addActionListener(enabledActionListeners);
		groupMustRequestConnection.addActionListener(enabledActionListeners);
		groupMustLockScreen.addActionListener(enabledActionListeners);
		groupMustAlwaysUploadRecordings.addActionListener(enabledActionListeners);
		groupMustAlwaysRecord.addActionListener(enabledActionListeners);
		groupCanRecord.addActionListener(enabledActionListeners);
		
		// The larger left inset marks checkboxes that updateEnabled enables only while their
		// parent above is selected.
		Insets insets=new ScaledInsets(5, 30, 0, 0);
		Insets indented=new ScaledInsets(5, 50, 0, 0);
		contentsPanel.add(groupMustRequestScreen, 0,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,insets);
		contentsPanel.add(groupCanControlSessions, 0,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,insets);
		contentsPanel.add(groupCanStartSessionsWithControl, 0,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,indented);
		contentsPanel.add(groupMustRequestControl, 0,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,indented);
		// Empty panels act as spacers between the screen/control, connection/lock and recording
		// blocks.
		contentsPanel.add(new JPanel(), 0,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH);
		contentsPanel.add(groupMustRequestConnection, 0,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,insets);
		contentsPanel.add(groupMustLockScreen, 0,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,insets);
		contentsPanel.add(new JPanel(), 0,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH);
		contentsPanel.add(groupCanRecord, 0,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,insets);
		contentsPanel.add(groupMustAlwaysRecord, 0,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,indented);
		contentsPanel.add(groupMustAlwaysUploadRecordings, 0,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,indented);
		// The last filler is the only row given a second weight of 1, so it takes the spare
		// vertical space and keeps the checkboxes at the top.
		contentsPanel.add(new JPanel(), 0,Y++,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.BOTH);
	}
	
	/**
	 * The immediately flag is not consulted; every change goes through the deferred setter.
	 */
	@Override
	public void setFilter(String filter, boolean immediately)
	{
		filterWrapper.setCaseSensitive(false);
		lastFilter=filter;
		deferredFilterSetter.queueSave();
	}

	/**
	 * Called back by deferredFilterSetter; applies the most recently stored search text to the
	 * filter view.
	 */
	@Override
	public void performSave()
	{
		filterWrapper.setFilterText(lastFilter);
	}

	/**
	 * Ignores cleared selection (row -1) and any event raised during a batch rebuild in load.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		int row=groupsTable.getSelectedRow();
		if (row!=-1&&!groupPermissionList.isInBatchMode())
		{
			// Resolves through filterWrapper because the table shows the sorted and filtered view.
			GroupPermissionWrapper groupPermissionWrapper=filterWrapper.get(row);
			setSelectedWrapper(groupPermissionWrapper);
			noContentsPanel.setHasContents(true);
		}
	}

	/**
	 * setSelected on a checkbox does not fire ActionEvents, so loading an entry neither writes
	 * back into permissions nor triggers the listeners; updateEnabled is therefore called
	 * explicitly at the end.
	 */
	private void setSelectedWrapper(GroupPermissionWrapper groupPermissionWrapper)
	{
		selectedWrapper=groupPermissionWrapper;
		
		groupCanStartSessionsWithControl.setSelected(selectedWrapper.permissions.canStartWithControlEnabled);
		groupCanControlSessions.setSelected(selectedWrapper.permissions.canControlSessions);
		groupMustRequestControl.setSelected(selectedWrapper.permissions.mustRequestControl);
		groupMustRequestScreen.setSelected(selectedWrapper.permissions.mustRequestScreen);
		groupMustRequestConnection.setSelected(selectedWrapper.permissions.mustRequestConnection);
		groupMustLockScreen.setSelected(selectedWrapper.permissions.mustLockMachineOnLogout);
		groupCanRecord.setSelected(selectedWrapper.permissions.canRecord);
		groupMustAlwaysRecord.setSelected(selectedWrapper.permissions.mustAlwaysRecord);
		groupMustAlwaysUploadRecordings.setSelected(selectedWrapper.permissions.mustAlwaysUploadRecordings);
		updateEnabled();
	}

	/**
	 * Enables "start with control" and "must request control" only while "can control sessions" is
	 * selected, and both recording sub-options only while "can record" is selected. Their stored
	 * values are not changed here.
	 */
	private void updateEnabled()
	{
		groupCanStartSessionsWithControl.setEnabled(groupCanControlSessions.isSelected());
		groupMustRequestControl.setEnabled(groupCanControlSessions.isSelected());
		groupMustAlwaysRecord.setEnabled(groupCanRecord.isSelected());
		groupMustAlwaysUploadRecordings.setEnabled(groupCanRecord.isSelected());
	}
	
	
	/**
	 * Column 0 returns the shared GroupsPanel painted as a path of groups; column 1 returns the
	 * base label showing only a remove icon.
	 */
	class GroupTableRenderer extends DefaultTableCellRenderer
	{
		/**
		 * A single panel is reused for every row, so each call must set its groups and colours
		 * before returning it.
		 */
		GroupsPanel panel=new GroupsPanel();
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			JLabel label=(JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			switch (column)
			{
			case 0:
				// Column 0's value is the whole wrapper, not a string, so it is cast to read the
				// key.
				String groupKey = ((GroupPermissionWrapper)value).groupKey;
				String[] groups = MachineName.parseGroups(groupKey);
				// Copies the label's colours so the panel follows selection highlighting.
				panel.setBackground(label.getBackground());
				panel.setTechGroups(groups);
				panel.setForeground(label.getForeground());
				return panel;
			case 1:
				// The enabled icon marks the selected row, the only row that the remove click in
				// mouseReleased acts on.
				if (isSelected)
					label.setIcon(ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));
				else
					label.setIcon(ImageLoader.getImageIconDisabled("images/svg/general/remove.svg,16"));
				// Clears any text the base renderer put in the cell so only the icon is shown.
				label.setText(null);
				break;
			}
			return label;
		}
		
	}
	
	/**
	 * Paints a group path as group icon plus name for each element, joined by arrow icons.
	 * setTechGroups must be called before the panel is painted.
	 */
	public static class GroupsPanel extends JPanel
	{
		private String[] groups;
		
		public GroupsPanel()
		{
			super (new ScaledFlowLayout(FlowLayout.LEFT,QuaneVikLookAndFeel.scale(5),0));
		}
		
		public void setTechGroups(String[] groups)
		{
			this.groups=groups;
		}
		
		/**
		 * Layout starts at a 5-unit left padding; each name advances x by its text bounds width
		 * plus 10, and each arrow by its width plus 10, all scaled.
		 */
		@Override
		public void paintComponent(Graphics g)
		{
			Graphics2D g2d=(Graphics2D)g;
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2d.setColor(super.getForeground());
			super.paintComponent(g);
			
			Icon groupIcon=ImageLoader.getImageIcon("images/svg/general/machine-group.svg,16");
			Icon rightArrow=ImageLoader.getImageIcon("images/svg/arrows/blue-right.svg,10");
			// Icons are centred vertically, and the text baseline is put at (height + ascent) / 2;
			// for a height of 30 and an ascent of 12 the baseline is at 21.
			int iconGroupY=(getHeight()-groupIcon.getIconHeight())/2;
			int arrowY=(getHeight()-rightArrow.getIconHeight())/2;
			int padding=QuaneVikLookAndFeel.scale(10);
			int smallerPadding=QuaneVikLookAndFeel.scale(5);
			int x=smallerPadding;
			for (int i=0; i<groups.length; i++)
			{
				String group=groups[i];
				// Arrows are drawn only between groups, so a one-element path has none.
				if (i>0)
				{
					rightArrow.paintIcon(this, g, x, arrowY);
					x+=rightArrow.getIconWidth()+padding;
				}
				groupIcon.paintIcon(this, g, x, iconGroupY);
				x+=groupIcon.getIconWidth()+smallerPadding;

				g.setFont(super.getFont());
				TextLayout tl=new TextLayout(group, g.getFont(), g.getFontMetrics().getFontRenderContext());

				tl.draw(g2d, x, (this.getHeight()+tl.getAscent())/2f);
				// The cast truncates to int, so fractional text widths are dropped at each step.
				x=(int)(x+(tl.getBounds().getWidth()+padding));
			}
		}
	}
	
	/**
	 * Plain filter view over the sort wrapper; case sensitivity and filter text are set by
	 * setFilter and performSave.
	 */
	class GroupFilterWrapper extends FilterWrapper<GroupPermissionWrapper>
	{
		public GroupFilterWrapper(EventList<GroupPermissionWrapper> list)
		{
			super(list);
		}
	}
	
	/**
	 * Standalone preview that fills the list with ten sample entries and shows the panel in a test
	 * frame.
	 */
	public static void main(String[] args) throws IOException
	{
		Language.loadTranslations();
		JFrame frame=QuaneVikFrame.getTestFrame();
		
		// load is never called here, so selectedGroup stays null and the add and remove paths that
		// read it are not usable in this preview.
		MachinePermissionsUI ui=new MachinePermissionsUI(null);
		frame.getContentPane().add(ui.rootComponent);
		
		for (int i=0; i<10; i++)
		{
			GroupPermissionWrapper wrapper=new GroupPermissionWrapper();
			wrapper.groupKey="Group "+i+"/"+"Group 2";
			wrapper.permissions=new TechGroupPermissions.GroupPermission();
			ui.groupPermissionList.add(wrapper);
		}
		frame.setVisible(true);
	}
}

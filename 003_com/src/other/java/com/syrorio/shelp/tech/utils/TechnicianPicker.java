/*
 * Dialog content that lets a user tick technicians and groups, with a special all-technicians
 * entry, in a filterable list. Construction builds the panel and a loader thread, and showDialog
 * starts that thread, which fetches visible groups and technicians from the TechClient and adds
 * them to the shared optionList with their initial ticks. Clicks flip the selected flag on the
 * wrappers and the renderer draws those flags as checkboxes, greying every other row while
 * all-technicians is ticked. Once the dialog is done, callers read the result from the same list
 * through notifyAllTechnicians, getChosenGroups, getChosenTechnicians and the two name getters.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.TransientTechGroup;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.RootPaneContainer;
import javax.swing.UIManager;

import testing.classes.access.AccessPanelTester;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JSearchTextField;
import utils.swing.components.messagefields.MessageFieldHandler;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jlist.SimpleListModel;
import utils.swing.simplelist.wrapper.SortWrapper;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;

/**
 * TODO: Remove reliance on caching users and groups in the picker
 */
public class TechnicianPicker extends OKCancelDialogPanel implements MessageFieldHandler.FilterListener {
	
	/**
	 * Backing list of all options, both ticked and unticked, and the source for every result
	 * getter; optionWrapper filters its view for the JList.
	 */
	private SimpleList<OptionWrapper> optionList;
	private JPanel rootComponent;
	private JList optionJList;
	private SimpleListModel<OptionWrapper> optionListModel;
	private JSearchTextField filterField;
	private FilterWrapper<OptionWrapper> optionWrapper;
	/**
	 * Shared by the click handler and the renderer: while true, only the all-technicians row can
	 * be toggled or is drawn enabled.
	 */
	private boolean allTechniciansSelected = false;
	
	/**
	 * One shared instance with id -1; rows and getters recognise it by identity (==), not by id or
	 * name.
	 */
	private static final TransientTechGroup ALL_TECHS = new TransientTechGroup(-1, Language.get("ALL_TECHNICIANS"));
	private boolean allowAllTechnicians = true;
	private QueryServerForTechs loader;
	
	/** This returns an instance with no previously chosen technicians or groups.
	 * @param techClient technician client to query
	 * @param notifyAll if the all technicians option starts out selected
	 */
	public TechnicianPicker(TechClient techClient, boolean notifyAll)
	{
		this(techClient, notifyAll, null, null);
	}
	
	/** This returns an instance which considers the previously chosen technician and groups.
	 * @param techClient technician client to query
	 * @param selectedTechIDs technicians to mark as selected when opening the picker
	 * @param selectedGroupIDs groups to mark as selected when opening the picker
	 */
	public TechnicianPicker(TechClient techClient, int[] selectedTechIDs, int[] selectedGroupIDs) 
	{		
		this(techClient, false, selectedTechIDs, selectedGroupIDs);
	}
	
	/**
	 * getContentPanel runs inside this constructor, so the list and filter exist before the loader
	 * thread is created.
	 */
	private TechnicianPicker(TechClient techClient, boolean allTechniciansSelected,int[] selectedTechIDs, int[] selectedGroupIDs) 
	{		
		super(Language.get("CLOSE"));
		JPanel contentPanel = getContentPanel();
		contentPanel.setPreferredSize(QuaneVikLookAndFeel.scale(new Dimension(500,300)));
		FixedWidthPanel panel = new FixedWidthPanel(contentPanel);
		setContent(panel);
		
		this.allTechniciansSelected = allTechniciansSelected;
		
		// started in showDialog, after the caller's settings such as setAllowAllTechnicians
		loader = new QueryServerForTechs(techClient,selectedTechIDs,selectedGroupIDs, allTechniciansSelected);
	}
	
	/**
	 * Starts the loader thread, and a Thread can be started only once, so call this once per
	 * picker instance.
	 */
	public void showDialog(RootPaneContainer rootPane)
	{
		AbstractGlassDialog d = new AbstractGlassDialog(rootPane, 500, this);	
		d.setTitle(Language.get("TECHNICIAN_PICKER_TITLE"));
		loader.start();
		d.showDialog();	
	}
	
	/**
	 * Must be called before showDialog, because the loader thread reads it when it runs.
	 */
	public void setAllowAllTechnicians(boolean allowAllTechnicians)
	{
		this.allowAllTechnicians = allowAllTechnicians;
	}
	
	/** generic wrapper class for a displayed item
	 */
	class OptionWrapper {
		/**
		 * The tick state shown in the checkbox; the click handler flips it and every result getter
		 * reads it.
		 */
		boolean selected;
	}
	
	/** dummy object which represents a line
	 * shown to divide techs and groups
	 */
	class LineOption extends OptionWrapper {
		// section this divider opens: 1 for groups, 2 for technicians
		int section;
		/**
		 * Example: LineOption(1) sorts ahead of every real group, and LineOption(2) ahead of every
		 * technician.
		 */
		LineOption(int section) { this.section = section; }
		
	}
	
	/** wrapper for technicians
	 */
	class TechOption extends OptionWrapper {
		
		TransientTechUser techUser ;
		
		public TechOption(TransientTechUser techUser, boolean selected) {
			this.selected = selected;
			this.techUser = techUser;
		}
		
		@Override
		public String toString()  {
			// A null or empty display name falls back to the login name.
			String displayName = techUser.displayName;
			return displayName != null && displayName.length() != 0 ? displayName : techUser.username;
		}
		
	}
	/** wrapper for groups of technicians
	 */
	class GroupOption extends OptionWrapper {
		
		TransientTechGroup group ;
		
		public GroupOption(TransientTechGroup group, boolean selected) {
			this.selected = selected;
			this.group = group;
		}

		@Override
		public String toString()  {
			return group.name;
		}
		
	}
	
	/**
	 * Example: the all-technicians group (section 0) sorts before LineOption(1) and any group
	 * (section 1), which sort before any technician (section 2).
	 */
	class TechGroupComparator implements Comparator<OptionWrapper> {

		public int compare(OptionWrapper o1, OptionWrapper o2) {
				
			// Options order by section: all technicians, groups, then technicians. A divider comes
			// first in the section it opens; same-kind options compare by display text, case-sensitively.
			int s1 = optionSection(o1), s2 = optionSection(o2);
			if (s1 != s2) {
				return s1 < s2 ? -1 : 1;
			} else if (o1 instanceof LineOption || o2 instanceof LineOption) {
				// Example: o1 a divider and o2 a group gives 0 - 1 = -1, so the divider comes
				// first; two dividers compare equal.
				return (o2 instanceof LineOption ? 1 : 0) - (o1 instanceof LineOption ? 1 : 0);
			} else {
				return o1.toString().compareTo(o2.toString());
				
			}
		}
		
	}

	/**
	 * Maps each option to its ordering bucket: the divider's own section, 0 for the
	 * all-technicians entry, 1 for other groups, and 2 for everything else.
	 */
	private int optionSection(OptionWrapper o) {
		if (o instanceof LineOption) return ((LineOption) o).section;
		if (o instanceof GroupOption) return ((GroupOption) o).group == ALL_TECHS ? 0 : 1;
		return 2;
	}

	protected JPanel getContentPanel() {

		rootComponent = new JPanel(new BorderLayout(QuaneVikLookAndFeel.scale(10),QuaneVikLookAndFeel.scale(10)));
		rootComponent.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
		
		optionList = new SimpleList<OptionWrapper>(new TechGroupComparator());
		// Anonymous subclass of the filter view that lets the dividers past every filter, so
		// section breaks stay visible while searching.
		optionWrapper = new FilterWrapper<OptionWrapper>(optionList) {
			protected boolean isIncluded(Object object) {
				// divider lines are never filtered out
				if (object instanceof LineOption) {
					return true;
				} 
					
				return super.isIncluded(object);
					
			}
		};
		
		optionJList = new JList();
		optionJList.setCellRenderer(new PickerListCellRenderer());
		// Single selection only controls row highlighting; ticks are held in the wrappers and
		// changed by the mouse listener.
		optionJList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		optionJList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				// If this was a chosen something, invert the selection
				
				JList list = (JList) event.getSource();
				int index = list.locationToIndex(event.getPoint());
				if (index != -1) 
				{
		            Object it =  list.getModel().getElementAt(index);
		            OptionWrapper wrapper = (OptionWrapper) it;
		            // The all-technicians row always toggles and keeps the shared flag in step;
		            // the whole list is repainted because the enabled look of every other row
		            // depends on that flag.
		            if(wrapper instanceof GroupOption && ((GroupOption)wrapper).group == ALL_TECHS)
		            {
		            	wrapper.selected = !wrapper.selected; // invert selection
		            	if(wrapper.selected)
		            		allTechniciansSelected = true;
		            	else
		            		allTechniciansSelected = false;
		            	list.repaint(); // repaint
		            }
		            else
		            {
		            	// While all-technicians is ticked, clicks on other rows are ignored,
		            	// matching the disabled look the renderer gives them.
		            	if(!allTechniciansSelected)
		            	{
					wrapper.selected = !wrapper.selected; // invert selection
					list.repaint(list.getCellBounds(index, index)); // repaint
		            	}
		            }
				}

			}
		});
		optionJList.setFixedCellHeight(QuaneVikLookAndFeel.scale(26));
		// The JList model reads through the filter view, not the raw list, so setFilter changes
		// the visible rows while the getters still see every option.
		optionListModel = new SimpleListModel<OptionWrapper>(optionWrapper);
		optionJList.setModel(optionListModel);
		filterField = new JSearchTextField(Language.get("SEARCH_TREE_TEXT"));
		filterField.addIcon(ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"), true, true, "CLEAR");
		filterField.addIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"), false, false, "SEARCH");
		
		// Typing in the search field reaches setFilter through this callback.
		filterField.setFilterListener(this);
		
		JPanel filterPanel = new JPanel(new GridLayout(1,1));
		filterPanel.add(filterField);
		SwingUtil.setHeight(filterField, QuaneVikLookAndFeel.scale(26));
		
		
		JScrollPane pane = new JScrollPane(optionJList);
		
		rootComponent.add(filterPanel, BorderLayout.NORTH);
		rootComponent.add(pane, BorderLayout.CENTER);
		
		JPanel userPanel=new JPanel(new GridLayout(1,1));
		userPanel.add(rootComponent);
		return userPanel;
		
	}
	/**
	 *  Puts in checkbox and icon for the technicians
	 */
	class PickerListCellRenderer extends ColorPropagatingPanel implements ListCellRenderer
	{
		
		private JCheckBox box = new JCheckBox();
		private JLabel label = new JLabel();
		
		public PickerListCellRenderer()
		{
			initUI();
		}

		private void initUI()
		{
			setLayout(new BorderLayout());
			add(box, BorderLayout.WEST);
			add(label,BorderLayout.CENTER);
		}

		/** Override color propagation
		 * @see utils.swing.components.ColorPropagatingPanel#setEnabled(boolean)
		 */
		@Override
		public void setEnabled(boolean enabled) 
		{
			super.setEnabled(enabled);
			box.setEnabled(enabled);
			label.setEnabled(enabled);
		}

		// We need custom cell renderer to display selection properly:
		public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus)
		{
			// The all-technicians row follows only the list's enabled state; every other row is
			// also disabled while that option is ticked.
			if(value instanceof GroupOption && ((GroupOption) value).group == ALL_TECHS)
			{
				setEnabled(list.isEnabled());
			}
			else
			{
				setEnabled(!allTechniciansSelected&&list.isEnabled());
			}
			
			box.setSelected(isObjectSelected(value));
			setFont(list.getFont());
			if (isSelected) 
			{
		    	this.setBackground(SHStyle.SELECTION_BACKGROUND);
		    	label.setForeground(UIManager.getColor("List.selectionForeground"));
		    } 
			else 
			{
		        setBackground(list.getBackground());
		        label.setForeground(UIManager.getColor("List.foreground"));
		    }

			if (value != null)
			{
				if (value instanceof TechOption){

					label.setIcon(ImageLoader.getImageIcon("images/svg/users/technician.svg,16"));
					label.setText(((TechOption)value).techUser.displayName);
				} else if (value instanceof GroupOption){
					
					label.setIcon(ImageLoader.getImageIcon("images/svg/users/group.svg,16"));
					label.setText(((GroupOption)value).group.name);
					
				} else {
					// Dividers get a new line component on every call, while other rows reuse this
					// panel.
					HorizontalLineLabel lineLabel =new HorizontalLineLabel();
					lineLabel.setSize(getSize());
					lineLabel.setPreferredSize(new Dimension(100,2));
					return  lineLabel;
				}

			} else {
		    	label.setIcon(null);
			}

			return this;
     }

	 /**
	  * Casts without a check, so every list value must be an OptionWrapper.
	  */
	 public boolean isObjectSelected(Object it){
	        OptionWrapper wrapper = (OptionWrapper) it;
	        return wrapper.selected;
	     
	   }

	}
	
	/** thread spawned to query the technician client and add them to the list
	 */
	class QueryServerForTechs extends Thread {
		private TechClient techClient;
		private int[] selectedGroupIDs;
		private int[] selectedTechIDs;
		
		/**
		 * Snapshot of the constructor flag: when true, every group and technician starts unticked.
		 */
		private boolean notifyAllTechnicins;
		
		public QueryServerForTechs(TechClient techClient, int[] selectedTechIDs, int[] selectedGroupIDs, boolean allTechniciansSelected)
		{
			this.techClient = techClient;
			this.selectedTechIDs = selectedTechIDs;
			this.selectedGroupIDs = selectedGroupIDs;
			this.notifyAllTechnicins = allTechniciansSelected;
		}
		
		/**
		 * A null id array means nothing was chosen before.
		 */
		private boolean isAlreadySelected(int id, int[] array) {

			if (array == null) {
				return false;
			} else {
				for (int i : array) {
					if (id == i) {
						return true;
					}
				}
			}
			
			return false;
		}
		
		public void run() 
		{
			// True when an earlier entry exists, so a divider is owed before the next section. It
			// is consumed when a divider is added and set again after a non-empty group list.
			// Example: with all-technicians allowed and no groups, it is still true when the first
			// technician arrives, so LineOption(2) goes in.
			boolean addLine = false;
			
			if(allowAllTechnicians) //add all techs option if necessary
			{
				optionList.add(new GroupOption(ALL_TECHS, notifyAllTechnicins));
				addLine = true;
			}
			try
			{
				
			// Groups and technicians are fetched in separate try blocks, so a failure fetching
			// groups still lets the technicians load.
			TransientTechGroup[] groups = techClient.getVisibleGroups();
			Arrays.sort(groups, SortWrapper.LEXICAL_COMPARATOR_IGNORE_CASE);
		
			for (TransientTechGroup group : groups)
			{
				if (addLine) 
				{
					optionList.add(new LineOption(1));
					addLine = false;
				}
				optionList.add(new GroupOption(group,!notifyAllTechnicins && isAlreadySelected(group.uniqueID,selectedGroupIDs)));
			}
			 
			 // No divider is owed after an empty group list, so nothing sits between
			 // all-technicians and the technicians except the one LineOption(2).
			 if (groups.length > 0)
				 addLine = true;
			
			 }
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			
			
			try
			{
			TransientTechUser[] technicians = techClient.getVisibleTechnicians();
			Arrays.sort(technicians, SortWrapper.LEXICAL_COMPARATOR_IGNORE_CASE);
			for (TransientTechUser user : technicians)
			{
				if (addLine) 
				{
					optionList.add(new LineOption(2));
					addLine = false;
				}
				// Example: with previous tech ids {4, 9}, technician 9 starts ticked unless
				// all-technicians was preselected.
				optionList.add(new TechOption(user,!notifyAllTechnicins &&  isAlreadySelected(user.uniqueID,selectedTechIDs)));
			}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			
		}
	}
	
	/** Returns true if we enabled the notify all technicians option
	 * 
	 */
	public boolean notifyAllTechnicians()
	{
		// Scans for the shared all-technicians wrapper by identity; it returns false before the
		// loader has added it or when it is not allowed.
		for (OptionWrapper wrapper : optionList) 
		{
			if(wrapper instanceof GroupOption )
			{
				GroupOption go = (GroupOption) wrapper;
				if(go.group == ALL_TECHS && go.selected)
					return true;
			}
		}
		return false;
	}
	
	public String[] getGroupNames()
	{
		ArrayList<String> result = new ArrayList<String>();
		for (OptionWrapper wrapper : optionList) 
		{
			// The all-technicians entry is a GroupOption too, so when it is ticked its translated
			// name is part of this result.
			if(wrapper instanceof GroupOption && wrapper.selected)
			{
				result.add(((GroupOption)wrapper).group.name);
			}
		}
		return result.toArray(new String[0]);
	}

	public String[] getTechNames()
	{
		ArrayList<String> result = new ArrayList<String>();
		for (OptionWrapper wrapper : optionList) 
		{
			if(wrapper instanceof TechOption && wrapper.selected)
			{
				String displayName = ((TechOption)wrapper).techUser.displayName;
				String loginName = ((TechOption)wrapper).techUser.username;
				
				// Same fallback as TechOption.toString: the login name replaces a null or empty
				// display name.
				if(displayName == null || displayName.length() == 0)
				{
					result.add(loginName);
				}
				else
				{
					result.add(displayName);
				}
			}
		}
		return result.toArray(new String[0]);
	}
	
	public int[] getChosenTechnicians() 
	{
		ArrayList<Integer> result = new ArrayList<Integer>();

		for (OptionWrapper wrapper : optionList) 
		{
            if (wrapper instanceof TechOption && wrapper.selected) 
            {
                result.add(((TechOption) wrapper).techUser.uniqueID);
            }
		}
		
		// Unboxes into a primitive array; nothing ticked or nothing loaded yet gives an empty
		// array.
		int[] resultArray = new int[result.size()];
		for (int i = 0; i < result.size(); ++i) 
		{
			resultArray[i] = result.get(i);
        }
		
		return resultArray;
	}

	public int[] getChosenGroups() 
	{
		ArrayList<Integer> result = new ArrayList<Integer>();

		for (OptionWrapper wrapper : optionList) 
		{
            // A ticked all-technicians entry is included here with its id of -1.
            if (wrapper instanceof GroupOption && wrapper.selected) 
            {
                result.add(((GroupOption) wrapper).group.uniqueID);
            }
		}
		
		int[] resultArray = new int[result.size()];
		for (int i = 0; i < result.size(); ++i) 
		{
			resultArray[i] = result.get(i);
        }
		
		return resultArray;
	}
	
	/** Basic horizontal line as a JComponent */
	private class HorizontalLineLabel extends JLabel {
		
		public void paintComponent(Graphics g) {
			// Draws the divider across the full width at half the row height.
			int y = this.getHeight()/2;
			g.setColor(SHStyle.LIGHT_GRAY_HORIZONTAL_LINE);
			g.drawLine(0, y, this.getWidth(), y);
		}
		
	}
	
	/**
	 * Matching is case-insensitive, and the fromSearchPress flag is not used, so typing and
	 * pressing search filter the same way.
	 */
	public void setFilter(String text, boolean fromSearchPress) {
		optionWrapper.setCaseSensitive(false);
		optionWrapper.setFilterText(text);
	}
	
	/**
	 * Manual test harness against a test client: opens a picker with nothing preselected, then
	 * opens a second one seeded from the first one's results.
	 */
	public static void main(String args[]) throws Exception  {
		
		Language.loadTranslations();
		TechClient techClient = AccessPanelTester.getTechClient();
		
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		frame.setVisible(true);
		TechnicianPicker dialog = new TechnicianPicker(techClient,null,null);
		dialog.showDialog(SwingUtil.getRootPaneContainer(frame));
		
		// Reseeds the second picker either with all-technicians preselected or with the chosen
		// tech and group ids.
		if(dialog.notifyAllTechnicians())
			dialog = new TechnicianPicker(techClient,true);
		else
			dialog = new TechnicianPicker(techClient,dialog.getChosenTechnicians(),dialog.getChosenGroups());
		
		dialog.showDialog(SwingUtil.getRootPaneContainer(frame));
	}

}

/*
 * Shows server events in a grouped table list under a toolbar with a details toggle, a button that
 * creates a new event, and a search field. Group selection arrives through setSelectedGroups and
 * is passed to the table list on the Swing event thread, and model callbacks trigger the same
 * refresh when the changed group is a selected group or lies inside one. Search input goes through
 * setFilter into one delayed FilterSetter thread, which gathers rapid calls and then installs a
 * text filter on the model that fills a results group. The pending thread and its filter and
 * deadline are shared across threads under setFilterLock.
 */
package com.syrorio.shelp.tech.alerts.events.server;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.ServerEvent;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.contents.ContentsMetrics;
import com.syrorio.shelp.tech.alerts.AlertPanelListener;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertModelChangeListener;
import com.syrorio.shelp.tech.alerts.alerts.model.FilterAlertResultsGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.filters.TextAlertFilter;
import com.syrorio.shelp.tech.alerts.alerts.utils.AlertSelection;
import com.syrorio.shelp.tech.alerts.alerts.utils.ServerEventAlertSelection;
import com.syrorio.shelp.tech.alerts.events.AlertContentsPanelInterface;
import com.syrorio.shelp.tech.alerts.events.server.contents.ServerEventsTableGroupList;
import com.syrorio.shelp.tech.alerts.events.server.model.ServerEventsTreeModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import utils.swing.SwingUtil;
import utils.swing.components.JIconTextField;
import utils.swing.components.JSearchTextField;
import utils.swing.components.messagefields.MessageFieldHandler;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ServerEventsContentsPanel implements 
MessageFieldHandler.FilterListener,
AlertModelChangeListener,
ActionListener,
AlertContentsPanelInterface
{
	
	/**
	 * Holds the toolbar at NORTH and the table list at CENTER.
	 */
	private JPanel rootComponent = new JPanel(new BorderLayout());
	
	/**
	 * In the shown code this always refers to eventsTableGroupList; it is the list that is
	 * reinitialised on selection and filter changes.
	 */
	private ServerEventsTableGroupList currentContentsPanel;
	private ServerEventsTableGroupList eventsTableGroupList;
	private AlertPanelListener alertPanelListener;
	private ServerEventsTreeModel eventsModel;
	private GbPanel buttonPanel;
	
	public Component getRootComponent()
	{
		return rootComponent;
	}
	
	/**
	 * The filter thread still waiting for its deadline, or null when none is waiting; while it
	 * exists, further setFilter calls only update it.
	 */
	private FilterSetter delayedFilterSetter = null;
	/**
	 * Guards delayedFilterSetter and FilterSetter's filter and deadline, and is the monitor
	 * FilterSetter waits on.
	 */
	private Object setFilterLock = new Object();
	private ButtonListener buttonListener = new ButtonListener();
	
	private JToggleButton toggleDetailsButton;
	private JButton newEventsButton;
	
	private JSearchTextField filterField;
	private ResourceContainerGroup resultsGroup;
	private TextAlertFilter searchFilter;
	/**
	 * Null until the first selection; when set, its first element is the parent group for newly
	 * created events.
	 */
	private ResourceContainerGroup[] selectedGroups;
	
	private boolean isDetailsPanelVisible = true;
	
	/**
	 * Both fields are assigned before initUI because initUI registers with the model and hands the
	 * listener to the table list.
	 */
	public ServerEventsContentsPanel(ServerEventsTreeModel machineInterface, AlertPanelListener listener)
	{		
		this.alertPanelListener = listener;
		this.eventsModel = machineInterface;
		initUI();
	}

	@Override
	public void setDetailsPanelIsShowing(boolean isDetailsPanelVisible)
	{
		this.isDetailsPanelVisible = isDetailsPanelVisible;
		// A programmatic setSelected does not fire an ActionEvent, so this does not call back into
		// alertPanelListener.
		toggleDetailsButton.setSelected(isDetailsPanelVisible);
		setDetailsButtonTooltip();
	}
	
	/**
	 * The tooltip follows the button's selected state, not the stored flag.
	 */
	public void setDetailsButtonTooltip()
	{
		if (toggleDetailsButton.isSelected())
		{
			toggleDetailsButton.setToolTipText(Language.get("HIDE_DETAILS_TOOLTIP"));
		}
		else
		{
			toggleDetailsButton.setToolTipText(Language.get("SHOW_DETAILS_TOOLTIP"));
		}
	}
	
	@Override
	public void updateUIWithMetrics(ContentsMetrics metrics)
	{
	}
	
	private void initUI()
	{	
		
		// Temporary group that receives the matches of the current search; it is replaced when
		// results are saved from the search icon.
		resultsGroup = FilterAlertResultsGroup.newResultsGroup(Language.get("SEARCH_RESULTS"));
		searchFilter = new TextAlertFilter(resultsGroup);
		
		eventsTableGroupList = new ServerEventsTableGroupList(alertPanelListener);
		eventsModel.addModelChangeListener(eventsTableGroupList);
		currentContentsPanel = eventsTableGroupList;
		
		// Must come after currentContentsPanel is assigned, because initButtonPanel calls
		// updateSelectedView, which uses it.
		initButtonPanel();

		rootComponent.add(eventsTableGroupList.getRootComponent(), BorderLayout.CENTER);
		rootComponent.add(buttonPanel, BorderLayout.NORTH);
		
		newEventsButton.addActionListener(buttonListener);
		toggleDetailsButton.addActionListener(buttonListener);
		
		// The first view shows the model's root groups, since selectedGroups is still null here.
		eventsTableGroupList.initUI(eventsModel, eventsModel.getRootGroups());
		// Gives selection a non-null value so isAlertSelected can be called before any real
		// selection.
		setSelectedAlerts(ServerEventAlertSelection.EMPTY);
	}
	
	private void initButtonPanel()
	{
		
		buttonPanel = new GbPanel(new ScaledInsets(3, 3, 3, 3));
		buttonPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARK);
		Border outer = SHBorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.GROUP_TITLE_BORDER_TOP);
		Border inner = SHBorderFactory.createEmptyBorder(2, 2, 2, 2);
		buttonPanel.setBorder(SHBorderFactory.createCompoundBorder(outer, inner));
		
		toggleDetailsButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/dialogs/information-square-green.svg,16"));
		
		newEventsButton = new JButton(Language.get("NEW_SERVER_EVENT"))
		{
			@Override
			public Dimension getPreferredSize()
			{
				Dimension d = super.getPreferredSize();
				// Keeps the button's own width but takes the toggle button's height so the two sit
				// level in the toolbar.
				return new Dimension(d.width, toggleDetailsButton.getPreferredSize().height);
			}
		};
		
		setDetailsButtonTooltip();
		
		toggleDetailsButton.setSelected(true);
		updateSelectedView();
		
		filterField = new JSearchTextField(Language.get("SEARCH_TREE_TEXT"));
		filterField.addIcon(ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"), true, true, "CLEAR");
		filterField.addIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"), false, false, "SEARCH");
		filterField.setFilterListener(this);
		
		// Clicking the search icon keeps the current results as a permanent, renamed group
		filterField.addIconClickListener(new JIconTextField.IconClickListener()
		{
			@Override
			public void iconClicked(String id)
			{
				if (id.equals("SEARCH"))
				{
					// An empty search field has nothing to save, so the click is ignored.
					if (filterField.getText().length() > 0)
					{
						// The old group is kept and a fresh one is swapped in first, so later
						// searches fill the new group while the saved one keeps its contents under
						// the search text as its name.
						ResourceContainerGroup groupToSave = resultsGroup;
						resultsGroup = FilterAlertResultsGroup.newResultsGroup(Language.get("SEARCH_RESULTS"));
						eventsModel.moveGroupToFinalChild(groupToSave);
						eventsModel.renameGroup(groupToSave, filterField.getText().trim());
						if (groupToSave instanceof FilterAlertResultsGroup)
						{
							((FilterAlertResultsGroup) groupToSave).setTemporary(false);
						}
						filterField.setText(null);
						filterField.changeIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"), "SEARCH");
						filterField.repaint();
						alertPanelListener.renameSelectedNode(groupToSave);
						eventsModel.notifyFilterProcessorChange();
					}
				}
			}
		});
		
		filterField.setSize(250, 24);
		filterField.setPreferredSize(new Dimension(250, 24));
		SwingUtil.setWidth(filterField, 250);
		
		// Column counter for the grid; the search field gets the only nonzero x weight and an EAST
		// anchor, so it sits at the right while the buttons stay left.
		int X = 0;

		buttonPanel.add(toggleDetailsButton,X++, 0,1,1,0,1,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(3,3,3,3));
		buttonPanel.add(newEventsButton,X++, 0,1,1,0,1,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(3,8,3,3));
		buttonPanel.add(filterField, X++, 0,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(3,0,3,3));
	}

	@Override
	public void setSelectedGroups(ResourceContainerGroup[] selectedGroups)
	{
		// Arrays.equals compares element by element and treats two nulls as equal, so choosing the
		// same groups again does not rebuild the list.
		if (Arrays.equals(selectedGroups, this.selectedGroups))
		{
			return;
		}
		this.selectedGroups = selectedGroups;
		refreshSelectedGroups();
	}

	/**
	 * The runnable reads selectedGroups when it runs, not when it is scheduled, so a newer
	 * selection made before it runs is the one shown.
	 */
	private void refreshSelectedGroups()
	{
		Runnable work = new Runnable()
		{
			public void run()
			{
				currentContentsPanel.initUI(eventsModel, ServerEventsContentsPanel.this.selectedGroups);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
		{
			work.run();
		}
		else
		{
			SwingUtilities.invokeLater(work);
		}
	}
	
	@Override
	public void setSelectedGroup(ResourceContainerGroup selectedGroup)
	{
		setSelectedGroups(new ResourceContainerGroup[]{selectedGroup});
	}

	class ButtonListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();
			
			if (source == newEventsButton)
			{
				Runnable task = new Runnable()
				{
					public void run()
					{
						// Runs on a new background thread; without a selection the event goes into
						// the available machines group, otherwise into the first selected group
						// with that group's path set on its name.
						ServerEvent alert = new ServerEvent();
						MachineName name = new MachineName(Language.get("ALERT_NEW_NAME"));
						alert.setName(name);
						ResourceContainerGroup alertGroup = eventsModel.getAvailableMachinesGroup();
						if (selectedGroups!=null)
						{
							alertGroup = selectedGroups[0];
							String[] path = eventsModel.getGroupPath(alertGroup);
							name.setGroup(path);
						}
						eventsModel.addElements(new ServerEvent[]{alert});
						
						AlertSelection selection = new ServerEventAlertSelection();
						selection.addMachines(alertGroup, new ServerEvent[]{alert});
						// The runnable itself is passed as the source of the selection change.
						alertPanelListener.setSelectedElements(this, selection, true);
						alertPanelListener.ensureElementSelected(alertGroup, alert);
						alertPanelListener.alertCreated(alert);
					}
				};
				
				new Thread(task).start();
			}
			else
			if (source == toggleDetailsButton)
			{
				// The selected state has already flipped when the action fires, so it is the new
				// visibility.
				boolean shouldShowDetails = toggleDetailsButton.isSelected();
				alertPanelListener.setDetailsPanelVisiblity(shouldShowDetails);
			}
		}
	}
	
	/**
	 * Hides the current list, points back to the table list, reloads it for the current selection
	 * and shows it again.
	 */
	public void updateSelectedView()
	{
		currentContentsPanel.setVisible(false);
		currentContentsPanel = eventsTableGroupList;
		currentContentsPanel.initUI(eventsModel, selectedGroups);
		currentContentsPanel.setVisible(true);
	}
	/**
	 * The first call creates and starts the thread; later calls before its deadline only replace
	 * the text and move the deadline. Example: three keystrokes at 0, 200 and 400 ms with
	 * immediately false move the deadline to 900 ms and produce a single filter run.
	 */
	public void setFilter(String filter,boolean immediately)
	{
		synchronized (setFilterLock)
		{			
			if (delayedFilterSetter==null)
			{
				delayedFilterSetter = new FilterSetter(filter,immediately);
			}
			else
			{
				delayedFilterSetter.setFilter(filter,immediately);
			}
		}
	}
	// Applies the search filter after a short delay so that fast typing is coalesced
	class FilterSetter extends Thread
	{
		private long endTime;
		private String filter;
		public FilterSetter(String filter,boolean immediately)
		{
			// The thread starts inside the constructor; when created from setFilter, run blocks
			// until that caller releases setFilterLock.
			super("FilterSetter");
			setFilter(filter,immediately);
			start();
		}
		public void setEndTime(long time)
		{
			this.endTime = time;
		}
		public void setFilter(String filter,boolean immediately)
		{
			synchronized (setFilterLock)				
			{
				this.filter = filter;
				if (!immediately)
				{
					this.endTime = System.currentTimeMillis()+500;
				}
				else
				{
					this.endTime = System.currentTimeMillis();
				}
				// Wakes a waiting run so it measures the remaining time again from the new
				// deadline.
				setFilterLock.notify();
			}
		}
		public void run()
		{
			synchronized (setFilterLock)
			{
				// The loop checks again after each wakeup because notify or a spurious wakeup can
				// end the wait early; Math.max keeps the timeout at least 1 ms, since wait(0)
				// would wait with no time limit.
				while (System.currentTimeMillis()<this.endTime)
				{
					try
					{
						setFilterLock.wait(Math.max(1, this.endTime-System.currentTimeMillis()));	
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				clearSearchResults();
				String[] newFilter = null;
				if (this.filter!=null && this.filter.trim().length()!=0)
				{
					// Example: "Disk  Full" becomes the terms "disk" and "full".
					newFilter = filter.toLowerCase().split("\\s+");
					for (int i=0; i<newFilter.length; i++)
					{
						newFilter[i] = newFilter[i].trim();
					}
				}
				// A null or blank filter removes the results filter and restores the search icon
				// instead of installing one.
				if (newFilter==null)
				{
					eventsModel.removeFilter(resultsGroup);
					filterField.changeIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"), "SEARCH");
					filterField.repaint();
					// Clearing the field while still holding the lock means a setFilter call that
					// arrives now waits, finds null and starts a new thread rather than updating
					// this finished one.
					delayedFilterSetter = null;
					return;
				}
				final String[] finalFilter = newFilter;
				// The model and field changes for a new filter are made on the event thread.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						filterField.changeIcon(ImageLoader.getImageIcon("images/svg/general/star.svg,16"), "SEARCH");
						filterField.repaint();
						// Empties the results group, points the filter at it with the new terms,
						// installs it on the model, then selects the results group and reloads the
						// list.
						eventsModel.removeAllGroupsAndMachines(resultsGroup);
						searchFilter.setRoot(resultsGroup);
						searchFilter.setConjunctionFilters(finalFilter);
						eventsModel.addFilterProcessor(searchFilter, resultsGroup, true);
						alertPanelListener.setSelectedGroups(ServerEventsContentsPanel.this, new ResourceContainerGroup[]{resultsGroup});
						currentContentsPanel.initUI(eventsModel, selectedGroups);
					}
				});
				delayedFilterSetter = null;
			}
		}
	}
	
	public void clearSearchResults()
	{
		// Removes only the child groups of the results group; a null result means there are none.
		ResourceContainerGroup[] groupsIn = eventsModel.getGroupsIn(resultsGroup);
		if (groupsIn!=null)
		{
			eventsModel.removeGroups(groupsIn);
		}
	}

	@Override
	public void groupsRemoved(ResourceContainerGroup parentGroup,
			ResourceContainerGroup[] removedChildren, int[] removedIndices)
	{
		// Refreshes only when the changed parent is a selected group or lies below one.
		if (isSelectedGroup(parentGroup))
		{
			refreshSelectedGroups();
		}
	}

	@Override
	public void groupsAdded(ResourceContainerGroup parentGroup,
			ResourceContainerGroup[] insertedChildren, int[] insertedIndices)
	{
		if (isSelectedGroup(parentGroup))
		{
			refreshSelectedGroups();
		}
	}

	@Override
	public void groupsChanged(ResourceContainerGroup parentGroup,
			ResourceContainerGroup[] insertedChildren, int[] insertedIndices)
	{
	}
	
	private boolean isSelectedGroup(ResourceContainerGroup group)
	{
		// True when the group or one of its ancestors equals a selected group; the null check ends
		// the recursion at the top. Example: with A selected and C under B under A, C fails, then
		// B, then A matches.
		if (selectedGroups==null || group==null) return false;
		for (ResourceContainerGroup selectedGroup : selectedGroups)
		{
			if (selectedGroup.equals(group))
			{
				return true;
			}
			else
			if (isSelectedGroup(group.getParent()))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void machinesChanged(ResourceContainerGroup parent,
			ResourceContainer[] inserted,
			ResourceContainer[] removed,
			ResourceContainer[] updated,
			Machine.MachineChanges updateResults)
	{
	}

	private AlertSelection selection;

	@Override
	public void setSelectedAlerts(AlertSelection selection)
	{
		this.selection = selection;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	@Override
	public void filterProcessorChanged()
	{
	}

	@Override
	public boolean isAlertSelected(ResourceContainer alert)
	{
		// Only a selection of exactly one element counts; with two or more elements this returns
		// false even if the alert is one of them.
		if (selection.getMachineCount()==1 && selection.getAllElements()[0].equals(alert))
		{
			return true;
		}
		return false;
	}

	@Override
	public void ensureAlertIsSelected(ResourceContainerGroup group,ResourceContainer machine)
	{
		// Selects the available machines group first, with no source, then asks the list to select
		// the machine within the given group.
		this.alertPanelListener.setSelectedGroup(null, eventsModel.getAvailableMachinesGroup());
		currentContentsPanel.ensureMachineIsSelected(group, machine);
	}
	
}

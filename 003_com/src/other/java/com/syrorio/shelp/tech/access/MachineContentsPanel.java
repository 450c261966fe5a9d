/*
 * Hosts the access panel's machine contents area: a card panel that switches between a grid and a
 * table view of the machines in the selected tree groups, above a toolbar with a view toggle, a
 * details toggle, optional launch-profile and report buttons, and a search field. The tree drives
 * it through setSelectedGroups, and model change events arrive through the listener interface.
 * Typing in the search field goes through a debouncing FilterSetter thread, which parses the terms
 * and then, on the Swing event thread, installs a text filter that fills a dedicated results group
 * and selects that group. Selection state is shared by the toolbar, the filter thread and the
 * report thread through the instance fields.
 */
package com.syrorio.shelp.tech.access;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.contents.ContentsMetrics;
import com.syrorio.shelp.tech.access.contents.grid.GridGroupList;
import com.syrorio.shelp.tech.access.contents.table.TableGroupList;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineModelChangeListener;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.access.model.machine.filters.TextMachineFilter;
import com.syrorio.shelp.tech.access.model.subgroups.FilterResultsGroup;
import com.syrorio.shelp.tech.access.utils.MachineSelection;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupsList;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;
import com.syrorio.shelp.tech.reporting.ReportingClient;
import com.syrorio.shelp.util.swing.ShSearchTextField;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import utils.progtools.arrays.ArrayUtils;
import utils.string.SearchTermSplitter;
import utils.swing.SwingUtil;
import utils.swing.components.JIconTextField;
import utils.swing.components.JSearchTextField;
import utils.swing.components.messagefields.MessageFieldHandler;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.switches.Switches;

public class MachineContentsPanel implements MessageFieldHandler.FilterListener, MachineModelChangeListener, ActionListener {
	private JPanel rootComponent = new JPanel(new BorderLayout());
	/**
	 * Whichever of machineGrid or machineTable is on screen; updateSelectedView switches it, and
	 * selection and filter updates always re-initialise this one.
	 */
	private AbstractGroupsList<MachineGroup, Machine> currentContentsPanel;
	private AbstractGroupsList<MachineGroup, Machine> machineGrid;
	private TableGroupList machineTable;
	private CardLayout contentsCardLayout;
	private AccessPanelListener accessPanelListener;
	private MachineTreeModel machineModel;
	private JPanel cardPanel;
	private GbPanel buttonPanel;
	
	
	public Component getRootComponent() {
		return rootComponent;
	}
	/**
	 * The pending debounce thread, or null when none is waiting. It is read and written only while
	 * holding setFilterLock, so each burst of keystrokes is handled by a single thread.
	 */
	private FilterSetter delayedFilterSetter = null;
	private final Object setFilterLock = new Object();
	private ButtonListener buttonListener = new ButtonListener();
	private JButton toggleTableGridButton;
	private JToggleButton toggleDetailsButton;
	private JButton launchProfilePopup;


	private JButton generateReportButton;
	/**
	 * True when the table card is shown; the view toggle flips it and updateSelectedView applies
	 * it.
	 */
	private boolean isTableSelected = true;
	private JSearchTextField filterField;
	/**
	 * Group that receives live search hits. The search icon can promote it to an ordinary group,
	 * and a fresh one then takes its place.
	 */
	private MachineGroup resultsGroup;
	private TextMachineFilter searchFilter;
	/**
	 * Groups last selected in the tree; null until the first setSelectedGroups call.
	 */
	private MachineGroup[] selectedGroups;
	private boolean isDetailsPanelVisible = true;
	/**
	 * Machines picked inside the contents view. Set to MachineSelection.EMPTY during construction
	 * and on every group change, so isMachineSelected can dereference it.
	 */
	private MachineSelection selection;
	
	public MachineContentsPanel(MachineTreeModel machineInterface, AccessPanelListener listener) {
		this.accessPanelListener = listener;
		this.machineModel = machineInterface;
		initUI();
	}
	
	
	public void setDetailsPanelIsShowing(boolean isDetailsPanelVisible) {
		this.isDetailsPanelVisible = isDetailsPanelVisible;
		this.toggleDetailsButton.setSelected(isDetailsPanelVisible);
		setDetailsButtonTooltip();
	}
	
	
	private void initContentsMetrics() {
	}
	
	/**
	 * The report button is enabled only when the shown contents hold at least one machine, for
	 * example machineCount 0 disables it and 3 enables it.
	 */
	public void updateUIWithMetrics(ContentsMetrics metrics) {
		this.generateReportButton.setEnabled(metrics.machineCount > 0);
		this.generateReportButton.repaint();
	}


	
	/**
	 * Order matters here: currentContentsPanel must be set before initButtonPanel, because that
	 * method calls updateSelectedView, which hides and re-initialises the current panel. The
	 * models are registered as change listeners before either view is initialised with the root
	 * groups.
	 */
	private void initUI() {
		initContentsMetrics();
		resultsGroup = FilterResultsGroup.newResultsGroup(Language.get("SEARCH_RESULTS"));
		searchFilter = new TextMachineFilter(resultsGroup);
		machineGrid = new GridGroupList(accessPanelListener);
		machineGrid.initUI(this.machineModel, machineModel.getRootGroups());
		machineModel.addModelChangeListener(machineGrid);
		machineTable = new TableGroupList(accessPanelListener);
		machineModel.addModelChangeListener(machineTable);
		contentsCardLayout = new CardLayout();
		cardPanel = new JPanel(contentsCardLayout);
		cardPanel.add(machineGrid.getRootComponent(), "GRID");
		cardPanel.add(machineTable.getRootComponent(), "TABLE");
		currentContentsPanel = machineTable;
		initButtonPanel();
		rootComponent.add(cardPanel, BorderLayout.CENTER);
		rootComponent.add(buttonPanel, BorderLayout.NORTH);
		toggleTableGridButton.addActionListener(buttonListener);
		toggleDetailsButton.addActionListener(buttonListener);
		launchProfilePopup.addActionListener(buttonListener);
		generateReportButton.addActionListener(buttonListener);
		// The table is the starting view, so it is filled with the root groups here, after the
		// toolbar exists. The grid is filled separately a few lines earlier.
		machineTable.initUI(this.machineModel, machineModel.getRootGroups());
		setSelectedMachines(MachineSelection.EMPTY);
	}
	
	
	/**
	 * Builds the toolbar in a single GridBag row. X advances only for the buttons actually added,
	 * so switched-off buttons leave no gap, and the search field takes the remaining width on the
	 * east side.
	 */
	private void initButtonPanel() {
		buttonPanel = new GbPanel(new ScaledInsets(3,3,3,3));
		buttonPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARK);
		Border outer = SHBorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.GROUP_TITLE_BORDER_TOP);
		Border inner = SHBorderFactory.createEmptyBorder(2,2,2,2);
		buttonPanel.setBorder(SHBorderFactory.createCompoundBorder(outer, inner));
		toggleTableGridButton = new JButton(ImageLoader.getImageIcon("images/svg/general/grid.svg,16"));
		toggleDetailsButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/dialogs/information-square-green.svg,16"));
		launchProfilePopup = new JButton(ImageLoader.getImageIcon(Icons.ACCESS_LAUNCH_PROFILE));
		launchProfilePopup.setToolTipText(Language.get("LAUNCH_PROFILE_TOOLTIP"));
		generateReportButton = new JButton(ImageLoader.getImageIcon("images/svg/arrows/share.svg,16"));
		generateReportButton.setToolTipText(Language.get("GENERATE_REPORT_TOOLTIP"));
		generateReportButton.setEnabled(false);
		
		toggleDetailsButton.setSelected(true);
		setDetailsButtonTooltip();
		
		isTableSelected = true;
		updateSelectedView();
		
		filterField = new ShSearchTextField();
		filterField.setFilterListener(this);
		filterField.addIconClickListener(new JIconTextField.IconClickListener() {
			public void iconClicked(String id) {
				// A search hit is saved only when the field holds text. The old results group
				// becomes a permanent child group named after the trimmed text, and the model is
				// told the filter changed. searchFilter is re-rooted to the new results group on
				// the next filter run, not here.
				if (id.equals("SEARCH") && filterField.getText().length() > 0) {
					// Convert the selected filter into an ordinary group and take a new selected filter group
					MachineGroup groupToSave = resultsGroup;
					resultsGroup = FilterResultsGroup.newResultsGroup(Language.get("SEARCH_RESULTS"));
					machineModel.moveGroupToFinalChild(groupToSave);
					machineModel.renameGroup(groupToSave, filterField.getText().trim());
					if (groupToSave instanceof FilterResultsGroup) {
						((FilterResultsGroup)groupToSave).setTemporary(false);
					}
					filterField.setText(null); // clear the field
					filterField.changeIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"), "SEARCH");
					filterField.repaint();
					accessPanelListener.renameSelectedNode(groupToSave);
					machineModel.notifyFilterProcessorChange();
				}
			}
		});
		// Sizes are passed through the look-and-feel scale so that the 250 by 26 field grows with
		// display scaling.
		filterField.setSize(QuaneVikLookAndFeel.scale(250), QuaneVikLookAndFeel.scale(26));
		filterField.setPreferredSize(filterField.getSize());
		SwingUtil.setWidth(filterField, filterField.getSize().width);
		int X = 0;
		buttonPanel.add(toggleTableGridButton, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(3,3,3,3));
		buttonPanel.add(toggleDetailsButton, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(3,3,3,3));
		if (Switches.SH_raAppProfileShortcut) {
			buttonPanel.add(launchProfilePopup, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(3,3,3,3));
		}
		if (Switches.SH_remoteAccessReport) {
			buttonPanel.add(generateReportButton, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(3,3,3,3));
		}
		buttonPanel.add(filterField, X++, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(2,0,2,3));
	}

	
	/**
	 * An identical array, compared element by element, returns at once. Otherwise the machine
	 * selection is reset and the current view is rebuilt on the event thread, either directly when
	 * already on it or queued. The Runnable reads the field at run time, so a later call made
	 * before it runs wins.
	 */
	public void setSelectedGroups(final MachineGroup[] selectedGroups) {
		if (Arrays.equals(selectedGroups, this.selectedGroups)) return; // don't do anything if we're reselecting the same node.
		this.selectedGroups = selectedGroups;
		setSelectedMachines(MachineSelection.EMPTY);
		Runnable work = new Runnable() {
			public void run() {
				currentContentsPanel.initUI(machineModel, MachineContentsPanel.this.selectedGroups);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			work.run();
		} else {
			SwingUtilities.invokeLater(work);
		}
	}
	public void setSelectedGroup(MachineGroup selectedGroup) {
		setSelectedGroups(new MachineGroup[] {selectedGroup});
	}
	
	
	
	/**
	 * The launch-profile button is shown only when the permissions allow persistent connections.
	 */
	public void updateUIWithPermissions(TechGroupPermissions permissions) {
		launchProfilePopup.setVisible(permissions.canInstallPersistentConnection());
		launchProfilePopup.repaint();
	}
	
	
	public void setShowSessions(boolean showSessionsTable) {
		this.machineTable.setShowSessions(showSessionsTable);
	}
	
	
	/**
	 * Dispatches all toolbar clicks by comparing the event source with each button.
	 */
	class ButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source == toggleTableGridButton) {
				isTableSelected = !isTableSelected;
				updateSelectedView();
			} else if (source == generateReportButton) {
				
				// Collects the report scope on a separate thread. Explicitly picked machines take
				// priority. Without them, selecting the all, online or offline group sets the
				// matching flag and sends no IDs; any other group sends the IDs of all its
				// descendant machines.
				new Thread("ReportRequestThread") {
					@Override
					public void run() {
						// Make it simple: if the user has done a selection of any number of machine nodes, we will get the 
						// report for members of those nodes, and ignore what's selected in the tree.
						// However if there's no selection, we look at what's selected in the tree.
						// This allows the user to not select anything in the tree, but to get a report for selected machines
						// (which cannot be done by selecting a subgroup in the tree).

						
						boolean reportOnAllMachines = false;
						boolean reportOnOnlineMachines = false;
						boolean reportOnOfflineMachines = false;
						ArrayList<String> machineIDs = new ArrayList<>();
						if(selection == null || selection.machineCount == 0) {
							reportOnAllMachines = ArrayUtils.contains(selectedGroups, machineModel.getAvailableMachinesGroup());
							reportOnOnlineMachines = ArrayUtils.contains(selectedGroups, machineModel.getOnlineFilterGroup());
							reportOnOfflineMachines = ArrayUtils.contains(selectedGroups, machineModel.getOfflineFilterGroup());
							if(!reportOnAllMachines && !reportOnOnlineMachines && !reportOnOfflineMachines) {
								for(MachineGroup group : selectedGroups) {
									Iterator<Machine> descendentElements = machineModel.getDescendentElements(group);
									while(descendentElements.hasNext()) {
										machineIDs.add(((Machine)descendentElements.next()).getMachineID());
									}
								}
							}
						} else {
							for(Machine m : selection) {
								machineIDs.add(m.getMachineID());
							}
						}
						ReportingClient.showAccessPanelReportDialog(SwingUtil.getRootPaneContainer(rootComponent), accessPanelListener.getTechClient(), reportOnAllMachines, reportOnOnlineMachines, reportOnOfflineMachines, machineIDs.toArray(new String[] {}));
					};
				}.start();
			} else if (source == launchProfilePopup) {
				accessPanelListener.showPreconfiguredAccessApps();
			} else if (source == toggleDetailsButton) {
				// The toggle's own selected state is the source of truth; the listener shows or
				// hides the details panel, and the tooltip is refreshed to match.
				boolean shouldShowDetails = toggleDetailsButton.isSelected();
				accessPanelListener.setDetailsPanelVisiblity(shouldShowDetails);
				setDetailsButtonTooltip();
			}
		}
	}
	
	
	/**
	 * The toggle button's icon and tooltip always name the view you would switch to. For example,
	 * when the table is showing, the button offers the grid. The newly shown panel is
	 * re-initialised with the current selectedGroups, which may still be null during construction.
	 */
	public void updateSelectedView() {
		currentContentsPanel.setVisible(false);
		if (!isTableSelected) {
			contentsCardLayout.show(cardPanel, "GRID");
			currentContentsPanel = machineGrid;
			toggleTableGridButton.setIcon(ImageLoader.getImageIcon("images/svg/general/table.svg,16"));
			toggleTableGridButton.setToolTipText(Language.get("SWITCH_TABLE_VIEW"));
			toggleTableGridButton.repaint();
			currentContentsPanel.initUI(this.machineModel, selectedGroups);
		} else {
			contentsCardLayout.show(cardPanel, "TABLE");
			currentContentsPanel = machineTable;
			toggleTableGridButton.setIcon(ImageLoader.getImageIcon("images/svg/general/grid.svg,16"));
			toggleTableGridButton.setToolTipText(Language.get("SWITCH_GRID_VIEW"));
			toggleTableGridButton.repaint();
			currentContentsPanel.initUI(this.machineModel, selectedGroups);
		}
		currentContentsPanel.setVisible(true);
	}
	
	public void setDetailsButtonTooltip() {
		if(toggleDetailsButton.isSelected()) {
			toggleDetailsButton.setToolTipText(Language.get("HIDE_DETAILS_TOOLTIP"));
		} else {
			toggleDetailsButton.setToolTipText(Language.get("SHOW_DETAILS_TOOLTIP"));
		}
		
	}
	
	
	/**
	 * Debounces filter input. Each setFilter call moves endTime forward, 500 ms ahead or to now
	 * when the change must apply immediately. For example, keys typed at t=0 and t=200 set endTime
	 * to 500 and then 700, so the filter runs once at about t=700.
	 */
	class FilterSetter extends Thread {
		private long endTime;
		private String filter;

		/**
		 * Starting the thread inside the constructor is safe here because the caller holds
		 * setFilterLock. run cannot enter its synchronized block until delayedFilterSetter has
		 * been assigned.
		 */
		public FilterSetter(String filter, boolean immediately) {
			super("FilterSetter");
			setFilter(filter, immediately);
			this.start();
		}

		
		public void setEndTime(long time) {
			endTime = time;
		}


		public void setFilter(String filter, boolean immediately) {
			synchronized (setFilterLock) {
				this.filter = filter;
				if (!immediately) {
					endTime = System.currentTimeMillis() + 500L;
				} else {
					endTime = System.currentTimeMillis();
				}
				// Wakes the waiting run loop so that it recomputes its wait against the new
				// endTime.
				setFilterLock.notify();
			}
		}
		
		
		@Override
		public void run() {
			String[] newFilter = null;
			synchronized (setFilterLock) {
				// The timeout is kept at least 1 ms, since wait(0) would block until notified,
				// and endTime can move while waiting.
				while (System.currentTimeMillis() < endTime) {
					try {
						setFilterLock.wait(Math.max(1, endTime-System.currentTimeMillis()));
					} catch (InterruptedException e) {
						// An interrupt does not end the wait; the loop simply checks endTime
						// again.
						e.printStackTrace();
					}
				}
				// A null or blank filter leaves newFilter null, which later selects the branch
				// that removes the filter.
				if (filter == null || filter.trim().length() == 0) {
					// the new filter is null (or empty); no need to filter.
				} else {
					if (Switches.SH_handleQuotesInAccessFilter) {
						SearchTermSplitter sts = new SearchTermSplitter();
						ArrayList<String> terms = sts.splitTerms(filter);
						newFilter = new String[terms.size()];
						newFilter = terms.toArray(newFilter);
					} else {
						// Without quote handling, the terms are lowercased and split on
						// whitespace, so "Web Server" becomes the two terms "web" and "server".
						newFilter = filter.toLowerCase().split("\\s+");
						for (int i=0; i<newFilter.length; i++) {
							newFilter[i] = newFilter[i].trim();
						}
					}
				}
				// Clearing this while still holding the lock makes the next setFilter call start a
				// fresh thread instead of updating one that is finishing.
				delayedFilterSetter = null;
			}
			if (newFilter == null) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						clearSearchResults();
						machineModel.removeFilter(resultsGroup);
						filterField.changeIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"), "SEARCH");
						filterField.repaint();
					}
				});
			} else {
				String[] finalFilter = newFilter;
				// On the event thread, the old sub-results are cleared, the icon changes to a star
				// so that clicking it saves the search, and the results group is emptied. The
				// filter is then re-rooted and given the terms as conjunctions, registered with
				// the model, and the results group is selected in the tree.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						clearSearchResults();
						filterField.changeIcon(ImageLoader.getImageIcon("images/svg/general/star.svg,16"), "SEARCH");
						filterField.repaint();
						machineModel.removeAllGroupsAndMachines(resultsGroup);
						searchFilter.setRoot(resultsGroup);
						searchFilter.setConjunctionFilters(finalFilter);
						machineModel.addFilterProcessor(searchFilter, resultsGroup, true);
						accessPanelListener.setSelectedGroups(MachineContentsPanel.this, new MachineGroup[] {resultsGroup});
						currentContentsPanel.initUI(machineModel, selectedGroups);
					}
				});
				
			}
		}
	}


	/**
	 * Removes only the child groups of the results group; the results group itself stays.
	 */
	public void clearSearchResults() {
		MachineGroup[] groupsIn = machineModel.getGroupsIn(resultsGroup);
		if (groupsIn!=null) machineModel.removeGroups(groupsIn);
	}
	
	@Override
	public void setFilter(String filter, boolean cancelPreviousFiltersAndApplyImmediately) {
		synchronized (setFilterLock) {
			if (delayedFilterSetter!=null) {
				delayedFilterSetter.setFilter(filter, cancelPreviousFiltersAndApplyImmediately);
			} else {
				delayedFilterSetter = new FilterSetter(filter, cancelPreviousFiltersAndApplyImmediately);
			}
		}
	}


	@Override
	public void groupsRemoved(MachineGroup parentGroup, MachineGroup[] removedChildren, int[] removedIndices) {
		// Re-select if one of the selected subgroups has been removed
		if (isSelectedGroup(parentGroup)) {
			setSelectedGroups(selectedGroups);
		}
	}


	@Override
	public void groupsAdded(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) {
		if (isSelectedGroup(parentGroup)) {
			setSelectedGroups(selectedGroups);
		}
	}
	
	@Override
	public void groupsChanged(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) {}


	/**
	 * Returns true when the group or any of its ancestors equals one of the selected groups. Each
	 * recursive step moves to the parent and ends when that parent is null.
	 */
	private boolean isSelectedGroup(MachineGroup group) {
		if (selectedGroups == null || group == null) return false;
		for (MachineGroup selectedGroup : selectedGroups) {
			if (selectedGroup.equals(group)) {
				return true;
			}
			if (isSelectedGroup(group.getParent())) return true;
		}
		return false;
	}


	@Override
	public void machinesChanged(MachineGroup parent, Machine[] inserted, Machine[] removed, Machine[] updated, Machine.MachineChanges updateResults) {
		this.machineTable.machinesChanged(parent, inserted, removed, updated, updateResults);
	}
	
	
	public void setSelectedMachines(TreeSelection<MachineGroup, Machine> selection) {
		this.selection = (MachineSelection) selection;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {}
	
	@Override
	public void filterProcessorChanged() {}
	/**
	 * True only when exactly one machine is selected and it equals the given machine; a selection
	 * of two or more always returns false.
	 */
	public boolean isMachineSelected(Machine machine) {
		if (this.selection.getMachineCount() == 1 && this.selection.getAllElements()[0].equals(machine)) return true;
		return false;
	}
	/**
	 * First has the listener select the group, then asks the current view to select the machine
	 * within it.
	 */
	public void ensureMachineIsSelected(MachineGroup group, Machine machine) {
		accessPanelListener.setSelectedGroup(null, group);
		currentContentsPanel.ensureMachineIsSelected(group, machine);
	}


	/**
	 * Sets the field text and applies the filter immediately, skipping the 500 ms delay, all on
	 * the event thread.
	 */
	public void debugSetSearchString(final String s) {
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			filterField.setText(s);
			setFilter(s, true);
		}});
	}
}

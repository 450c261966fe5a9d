/*
 * Shows alert groups in a table under a toolbar that holds a details toggle, a new-alert button
 * and a search field. The alert tree model notifies both the table list and this panel of changes,
 * and group selections from outside are handed to the table on the Swing event thread. Search text
 * passes through one delaying worker thread. After the pause it clears old results, splits the
 * text into lowercase words and installs a text filter on a temporary results group; clicking the
 * search icon keeps that group as a permanent, renamed group. New alerts are built on a background
 * thread, added under the first selected group and then selected; the button handler reads the
 * client, so setTechClient must have run first.
 */
package com.syrorio.shelp.tech.alerts.alerts;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.alertlocs.AllMachinesAloc;
import com.syrorio.shelp.proxy.types.alerts.BasicAlert;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.contents.ContentsMetrics;
import com.syrorio.shelp.tech.alerts.AlertPanelListener;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.contents.table.AlertTableGroupList;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertModelChangeListener;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertTreeModel;
import com.syrorio.shelp.tech.alerts.alerts.model.FilterAlertResultsGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.filters.TextAlertFilter;
import com.syrorio.shelp.tech.alerts.alerts.utils.AlertSelection;
import com.syrorio.shelp.tech.alerts.alerts.utils.LocatedAlertSelection;
import com.syrorio.shelp.tech.alerts.events.AlertContentsPanelInterface;
import com.syrorio.shelp.tech.gstarted.TrialUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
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
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Acts as the search field's filter listener and as a model change listener; its own
 * actionPerformed does nothing, because button clicks go through ButtonListener instead.
 */
public class AlertContentsPanel implements MessageFieldHandler.FilterListener, AlertModelChangeListener, ActionListener, AlertContentsPanelInterface {
	private JPanel rootComponent = new JPanel(new BorderLayout());
	/**
	 * The card now on show; the table is the only card, so this is always set to
	 * alertsTableGroupList.
	 */
	private AlertTableGroupList currentContentsPanel;
	private AlertTableGroupList alertsTableGroupList;
	private CardLayout contentsCardLayout;
	private AlertPanelListener alertPanelListener;
	private AlertTreeModel alertModel;
	private JPanel cardPanel;
	private GbPanel buttonPanel;

	public Component getRootComponent() {
		return rootComponent;
	}
	
	/**
	 * The pending filter thread, or null when none is waiting; it is read, created and cleared
	 * only while setFilterLock is held.
	 */
	private FilterSetter delayedFilterSetter = null;
	private Object setFilterLock = new Object();
	private ButtonListener buttonListener = new ButtonListener();
	private JToggleButton toggleDetailsButton;
	private JButton newAlertButton;
	private boolean isTableSelected = true;
	private JSearchTextField filterField;
	private ResourceContainerGroup resultsGroup;
	private TextAlertFilter searchFilter;
	/**
	 * Null until the first selection arrives; a new alert goes into the first entry.
	 */
	private ResourceContainerGroup[] selectedGroups;
	private boolean isDetailsPanelVisible = true;
	private AlertSelection selection;
	private TechClient client;
	/**
	 * Builds the whole UI at once, so the model must already be able to return its root groups.
	 */
	public AlertContentsPanel(AlertTreeModel machineInterface, AlertPanelListener listener) {
		super();
		this.alertPanelListener = listener;
		this.alertModel = machineInterface;
		initUI();
	}

	public void setTechClient(TechClient client) {
		this.client = client;
		alertsTableGroupList.setAlertLiveInfoProvider(client);
		// Hides the new-alert button unless the user's permissions allow managing alerts.
		newAlertButton.setVisible(client.getTechUser().getPermissions().canManageAlerts());
		newAlertButton.repaint();
	}

	@Override
	public void setDetailsPanelIsShowing(boolean isDetailsPanelVisible) {
		this.isDetailsPanelVisible = isDetailsPanelVisible;
		// setSelected on a toggle button fires no ActionEvent, so this does not loop back to the
		// listener through ButtonListener.
		toggleDetailsButton.setSelected(isDetailsPanelVisible);
		setDetailsButtonTooltip();
	}
	
	public void setDetailsButtonTooltip() {
		if (toggleDetailsButton.isSelected()) {
			toggleDetailsButton.setToolTipText(Language.get("HIDE_DETAILS_TOOLTIP"));
		} else {
			toggleDetailsButton.setToolTipText(Language.get("SHOW_DETAILS_TOOLTIP"));
		}
	}
	@Override
	public void updateUIWithMetrics(ContentsMetrics metrics) {
		//don't care
	}

	/**
	 * Initializes the components of this panel. 
	 */
	private void initUI() {
		// The filter stays bound to this group until a saved search swaps in a new one and the
		// next filter run re-roots it.
		resultsGroup = FilterAlertResultsGroup.newResultsGroup(Language.get("SEARCH_RESULTS"));
		searchFilter = new TextAlertFilter(resultsGroup);
		//initialize the table panel displayed underneath the button panel.
		
		alertsTableGroupList = new AlertTableGroupList(alertPanelListener);
		// The table listens to the model directly; this panel does not forward model events to it.
		alertModel.addModelChangeListener(alertsTableGroupList);
		
		contentsCardLayout = new CardLayout();

		cardPanel = new JPanel(contentsCardLayout);
		cardPanel.add(alertsTableGroupList.getRootComponent(), "TABLE");

		// Must be set before initButtonPanel, because that calls updateSelectedView, which hides
		// this panel and shows the card.
		currentContentsPanel = alertsTableGroupList;

		initButtonPanel();
		rootComponent.add(cardPanel, BorderLayout.CENTER);
		rootComponent.add(buttonPanel, BorderLayout.NORTH);
		// Listeners can be attached only here, since both buttons are created inside
		// initButtonPanel.
		newAlertButton.addActionListener(buttonListener);
		toggleDetailsButton.addActionListener(buttonListener);
		// At start-up selectedGroups is still null, so the table is filled with the model's root
		// groups instead.
		alertsTableGroupList.initUI(alertModel,alertModel.getRootGroups());
		// Starts from an empty selection so isAlertSelected never reads a null selection.
		setSelectedAlerts(LocatedAlertSelection.EMPTY);
	}

	/**
	 * Builds the button bar with the details toggle, the new alert button and the search field.
	 */
	private void initButtonPanel() {
		buttonPanel = new GbPanel(new ScaledInsets(3,3,3,3));
		buttonPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARK);
		Border outer = SHBorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.GROUP_TITLE_BORDER_TOP);
		Border inner = SHBorderFactory.createEmptyBorder(2, 2, 2, 2);
		buttonPanel.setBorder(SHBorderFactory.createCompoundBorder(outer,inner));
		newAlertButton = new JButton(Language.get("NEW_ALERT")) {
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				// Uses the toggle button's actual height so both buttons in the bar line up.
				return new Dimension(d.width,toggleDetailsButton.getSize().height);
			}
		};
		
		toggleDetailsButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/dialogs/information-square-green.svg,16"));
		setDetailsButtonTooltip();
		toggleDetailsButton.setSelected(true);
		isTableSelected = true;

		updateSelectedView();
		
		filterField = new JSearchTextField(Language.get("SEARCH_TREE_TEXT"));
		filterField.addIcon(ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"), true, true, "CLEAR");
		filterField.addIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"), false, false, "SEARCH");
		filterField.setFilterListener(this);
		filterField.addIconClickListener(new JIconTextField.IconClickListener() {
			/**
			 * When the search button is clicked, keep the search results as a permanent group in the tree.
			 */
			public void iconClicked(String id) {
				// Saving only takes place for non-empty text; the current results group becomes a
				// permanent group and a fresh one takes its place for later searches.
				if (id.equals("SEARCH") && filterField.getText().length()>0) {
					ResourceContainerGroup groupToSave = resultsGroup;
					resultsGroup = FilterAlertResultsGroup.newResultsGroup(Language.get("SEARCH_RESULTS"));
					// The saved group is moved to the end, renamed to the trimmed search text and
					// marked as no longer temporary.
					alertModel.moveGroupToFinalChild(groupToSave);
					alertModel.renameGroup(groupToSave, filterField.getText().trim());
					if (groupToSave instanceof FilterAlertResultsGroup) {
						((FilterAlertResultsGroup)groupToSave).setTemporary(false);
					}
					filterField.setText(null);					
					filterField.changeIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"), "SEARCH");
					filterField.repaint();
					alertPanelListener.renameSelectedNode(groupToSave);
					alertModel.notifyFilterProcessorChange();
				}
			}
		});
		// Fixes the field at 250 by 26 scaled pixels for both its size and its preferred size.
		filterField.setSize(QuaneVikLookAndFeel.scale(250), QuaneVikLookAndFeel.scale(26));
		filterField.setPreferredSize(filterField.getSize());
		SwingUtil.setWidth(filterField, filterField.getSize().width);
		int X = 0; //column index
		// The columns are 0, 1 and 2 in turn; only the search field has weightx 1, so it takes the
		// spare width and sits on the east side.
		buttonPanel.add(toggleDetailsButton, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, 0, new Insets(3,3,3,3));
		buttonPanel.add(newAlertButton, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, 0, new Insets(3,5,3,3));
		buttonPanel.add(filterField, X++, 0, 1, 1, 1, 1, GridBagConstraints.EAST, 0, new Insets(2,0,2,3));
	}

	@Override
	public void setSelectedGroups(ResourceContainerGroup[] selectedGroups) {
		// Arrays.equals compares element by element, so an equal array, or two nulls, causes no
		// redraw.
		if (Arrays.equals(selectedGroups, this.selectedGroups)) return;
		this.selectedGroups = selectedGroups;
		refreshSelectedGroups();
	}

	private void refreshSelectedGroups() {
		// The runnable reads the field when it runs, so if several calls are queued, the latest
		// selection is what gets shown.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				currentContentsPanel.initUI(alertModel,AlertContentsPanel.this.selectedGroups);
			}
		});
	}


	@Override
	public void setSelectedGroup(ResourceContainerGroup selectedGroup) {
		// Wraps one group as a one-element array, so the equality check in setSelectedGroups still
		// applies.
		setSelectedGroups(new ResourceContainerGroup[] {selectedGroup});
    }

	/**
	 * Basic class to catch button events.
	 *
	 */
	class ButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source == newAlertButton) {
				// When the client does not allow alerts and no business or enterprise trial is
				// running, a popup is shown and no alert is made.
				if (!client.allowsAlerts() && !TrialUtils.amTriallingBizOrEnt()) {
					TrialUtils.alertsDisallowedPopup(SwingUtil.getRootPaneContainer(rootComponent),rootComponent,client);
				} else {
					// The alert is built and added on a new thread, not on the event thread that
					// delivered the click.
					Runnable task = new Runnable() {
						public void run() {
							LocatedAlert alert = new LocatedAlert(new BasicAlert());
							alert.setLocation(new AllMachinesAloc(), null);
							MachineName name = new MachineName(Language.get("ALERT_NEW_NAME"));
							alert.setName(name);
							// The alert goes into the available-machines group unless a selection
							// exists; then it takes the first selected group, and its name carries
							// that group's path.
							ResourceContainerGroup alertGroup = alertModel.getAvailableMachinesGroup();
							if (selectedGroups!=null) {
								alertGroup = selectedGroups[0];
								String[] path = alertModel.getGroupPath(alertGroup);
								name.setGroup(path);
							}
							alertModel.addElements(new LocatedAlert[] {alert});
							AlertSelection selection = new LocatedAlertSelection();
							selection.addMachines(alertGroup, new ResourceContainer[] {alert});
							// The selection is pushed first, then the group is made to show the
							// alert, and only then are listeners told the alert was created.
							alertPanelListener.setSelectedElements(this, selection,true);
							alertPanelListener.ensureElementSelected(alertGroup, alert);
							alertPanelListener.alertCreated(alert);
						}
					};
					new Thread(task).start();
				}
			} else 
			if (source == toggleDetailsButton) {
				// By the time the action fires, the toggle already holds its new state, so
				// isSelected is the wanted visibility.
				boolean shouldShowDetails = toggleDetailsButton.isSelected();
				alertPanelListener.setDetailsPanelVisiblity(shouldShowDetails);
			} 

		}
	}

	/**
	 * Hides the old card, shows the table card and rebuilds it from the current selectedGroups.
	 */
	public void updateSelectedView() {
		currentContentsPanel.setVisible(false);
		contentsCardLayout.show(cardPanel, "TABLE");
		currentContentsPanel = alertsTableGroupList;
		currentContentsPanel.initUI(alertModel, this.selectedGroups);
		currentContentsPanel.setVisible(true);
	}
	
	/**
	 * Whenever the text in the search field changes, cause the result list to be updated.
	 */
	@Override
	public void setFilter(String filter, boolean immediately) {
		// Reuses the waiting thread if there is one. For example, typing "ab" quickly starts a
		// thread due at now+500 ms on "a", and "b" only moves the text and due time to a new
		// now+500 ms.
		synchronized(setFilterLock) {
			if (delayedFilterSetter!=null) {
				delayedFilterSetter.setFilter(filter,immediately);
			} else {
				delayedFilterSetter = new FilterSetter(filter, immediately);
			}
		}
	
	}

	/**
	 * This thread sets the filter for the alert tree after a short delay. A filter that arrives before the
	 * thread has applied the pending one replaces it and restarts the delay, so filters aren't processed too often.
	 *
	 */
	class FilterSetter extends Thread {
		private long endTime;
		private String filter;
		public FilterSetter(String filter, boolean immediately) {
			super("FilterSetter");
			setFilter(filter,immediately);
			this.start();
		}
		public void setEndTime(long time) {
			this.endTime = time;
		}
		
		public void setFilter(String filter, boolean immediately) {
			// Runs under the same lock as run(), so a change never lands halfway through the
			// thread's wait check.
			synchronized(setFilterLock) {
				this.filter = filter;
				if (!immediately) {
					this.endTime = System.currentTimeMillis()+500; //wait half a second between set filters
				} else {
					this.endTime = System.currentTimeMillis();
				}
				// Wakes the waiting thread so it recomputes the time left from the new endTime.
				setFilterLock.notify();

			}
		}
		/**
		 * Actually set the filter.
		 */
		public void run() {
			synchronized(setFilterLock) {
				// wait releases the lock while sleeping, which lets setFilter update the filter
				// and time. Math.max keeps the argument at least 1 ms, because wait(0) would wait
				// until notified with no timeout.
				while(System.currentTimeMillis()<endTime) {
					try {
						setFilterLock.wait(Math.max(1, endTime-System.currentTimeMillis()));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Queued before the filter update below; invokeLater runs tasks in order, so old
				// result subgroups are removed first.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						clearSearchResults();
					}
				});
				String[] newFilter = null;
				// Null or blank text means no filter. Otherwise, for example, "Disk  Full" becomes
				// {"disk", "full"}.
				if (filter == null || filter.trim().length()==0) {
					newFilter = null;
				} else {
					newFilter = filter.toLowerCase().split("\\s+");
					for (int i=0;i<newFilter.length;i++) {
						newFilter[i] = newFilter[i].trim();
					}
				}
				if (newFilter==null) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// A blank filter detaches the search processor from the results group
							// and restores the magnifying-glass icon.
							alertModel.removeFilter(resultsGroup);
							filterField.changeIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"), "SEARCH");
							filterField.repaint();
						}
					});
					// Cleared while still holding the lock, so a later setFilter either reached
					// this thread before its wait ended or starts a fresh thread.
					delayedFilterSetter = null;
					return;
				} else {
					final String[] finalFilter = newFilter;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// The star icon keeps the id "SEARCH", so clicking it now saves the
							// current results as a permanent group.
							filterField.changeIcon(ImageLoader.getImageIcon("images/svg/general/star.svg,16"), "SEARCH");
							filterField.repaint();
							// Empties the results group, re-roots the filter on the current
							// results group, installs the word filter and selects the results
							// group so the table shows the matches.
							alertModel.removeAllGroupsAndMachines(resultsGroup);
							searchFilter.setRoot(resultsGroup);
							searchFilter.setConjunctionFilters(finalFilter);
							alertModel.addFilterProcessor(searchFilter, resultsGroup, true);
							alertPanelListener.setSelectedGroups(AlertContentsPanel.this, new ResourceContainerGroup[] {resultsGroup});
							currentContentsPanel.initUI(alertModel, selectedGroups);
						}
					});
				}
				delayedFilterSetter = null;
				return;
			}
		}
	}
	
	public void clearSearchResults() {
		// Removes only the subgroups inside the results group; nothing happens when the model
		// returns null.
		ResourceContainerGroup[] groupsIn = alertModel.getGroupsIn(resultsGroup);
		if (groupsIn!=null) {
			alertModel.removeGroups(groupsIn);
		}
	}

	/** 
	 * If the parent group is selected or lies under a selected group, refresh the displayed groups.
	 */
	@Override
	public void groupsRemoved(ResourceContainerGroup parentGroup, ResourceContainerGroup[] removedChildren,int[] removedIndices) {
		// Only rebuilds the table when the change falls inside what is on show.
		if (isSelectedGroup(parentGroup)) {
			refreshSelectedGroups();
		}
	}

	/** 
	 * If the parent group is selected or lies under a selected group, refresh the displayed groups.
	 */
	@Override
	public void groupsAdded(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) {
		if (isSelectedGroup(parentGroup)) {
			refreshSelectedGroups();
		}
	}

	@Override
	public void groupsChanged(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) {
	}

	/**
	 * True when the group or any of its ancestors equals a selected group. For example, with A
	 * selected, C under B under A gives C, then B, then A, which is true; the recursion ends at a
	 * null parent.
	 */
	private boolean isSelectedGroup(ResourceContainerGroup group) {
		if (selectedGroups==null||group==null) return false;
		for (ResourceContainerGroup selectedGroup : selectedGroups) {
			if (selectedGroup.equals(group)) return true;
			if (isSelectedGroup(group.getParent())) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void machinesChanged(ResourceContainerGroup parent,
			ResourceContainer[] inserted, ResourceContainer[] removed,
			ResourceContainer[] updated, Machine.MachineChanges updateResults) {
	}

	@Override
	public void setSelectedAlerts(AlertSelection selection) {
		this.selection = selection;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	@Override
	public void filterProcessorChanged() {
		//do nothing. 
	}

	@Override
	public boolean isAlertSelected(ResourceContainer alert) {
		// True only when exactly one element is selected and it equals the given alert; a multiple
		// selection always gives false.
		if (selection.getMachineCount() == 1 && selection.getAllElements()[0].equals(alert)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void ensureAlertIsSelected(ResourceContainerGroup group, ResourceContainer machine) {
	
		// Selects the group first, with a null source, so the table holds that group before it is
		// asked to select the alert.
		alertPanelListener.setSelectedGroup(null, group);
		currentContentsPanel.ensureMachineIsSelected(group, machine);
	}

}

/*
 * Builds a three-pane screen (hierarchy, contents, details) that switches between a
 * monitoring-alerts mode and a server-events mode. Two toggle buttons flip a CardLayout of
 * hierarchy trees and swap which contents and details panels fill the other panes. Selection and
 * edit callbacks from those sub-panels come back here and are routed to whichever panels are
 * current. Divider positions, min/max state and the alert model's XML are persisted through
 * LocalProperties and TechProperties, the XML save being delayed and merged. The constructor
 * builds the UI, then setTechClient applies permissions, loads saved state in the background and
 * supplies the client that the queued update and delete tasks call.
 */
package com.syrorio.shelp.tech.alerts;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.ThreadPool;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.LocalProperties;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.TechUIInterfaceAPI;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.contents.ContentsMetrics;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.alerts.alerts.AlertContentsPanel;
import com.syrorio.shelp.tech.alerts.alerts.AlertDetailsPanel;
import com.syrorio.shelp.tech.alerts.alerts.AlertHierarchyPanel;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertModelChangeAdapter;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertTreeModel;
import com.syrorio.shelp.tech.alerts.alerts.utils.AlertSelection;
import com.syrorio.shelp.tech.alerts.events.AlertContentsPanelInterface;
import com.syrorio.shelp.tech.alerts.events.server.ServerEventsContentsPanel;
import com.syrorio.shelp.tech.alerts.events.server.ServerEventsDetailsPanel;
import com.syrorio.shelp.tech.alerts.events.server.ServerEventsHierarchyPanel;
import com.syrorio.shelp.tech.alerts.events.server.model.ServerEventsTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractHierarchyPanel;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import utils.loggingframework.events.EventRepository;
import utils.swing.SwingUtil;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.HierarchyPanel;

/**
 * Serves as the listener for its own sub-panels, as the resize listener of the root
 * HierarchyPanel, and as the action listener of the alerts, events and new-group buttons.
 */
public class AlertsPanel implements AlertPanelListener, HierarchyPanel.HierarchyResizeListener,
		ActionListener {
	/**
	 * Created with this as its resize listener, so divider moves arrive in hierarchyResized; the
	 * three panes filled in initUI come from this object.
	 */
	private HierarchyPanel rootComponent = new HierarchyPanel(this);
	public JComponent getRootComponent() {
		return rootComponent.getRootComponent();
	}

	private AlertHierarchyPanel alertsHierarchyPanel;
	private ServerEventsHierarchyPanel serverEventsHierarchyPanel;

	private ServerEventsTreeModel serverEventsModel;
	private AlertTreeModel alertModel;

	private AlertContentsPanel alertContentsPanel;
	private ServerEventsContentsPanel serverEventsContentsPanel;
	
	private ServerEventsDetailsPanel serverEventsDetailsPanel;
	private JScrollPane eventsDetailsScrollPane;

	private AlertDetailsPanel alertDetailsPanel;
	private JScrollPane alertDetailsScrollPane;
	
	/**
	 * These two point at either the alert panels or the server-event panels, and only
	 * showAlertsPanels and showServerEventsPanels change them.
	 */
	private AlertContentsPanelInterface currentContentsPanel;
	private AbstractAlertsDetailsPanel currentDetailsPanel;
	
	/**
	 * While true, setSelectedElements drops every selection; nothing is replayed when it is set
	 * back to false.
	 */
	private boolean isBatchSelection = false;
	private TechClient client;
	private TechUIInterfaceAPI techUiInterface;
	private MachineTreeModel machineModel;
	private JToggleButton alertsButton;
	private JToggleButton eventsButton;
	private JButton newGroupButton;
	private JPanel treesPanel;
	private CardLayout treesLayout;
	/**
	 * Null until initUI calls showAlertsPanels, so that first call passes the already-showing
	 * guard.
	 */
	private AbstractHierarchyPanel<ResourceContainerGroup, ResourceContainer> currentHierarchyPanel;
	private GbPanel buttonsTopPanel;
	
	public AlertsPanel(AlertTreeModel alertsModel,
			ServerEventsTreeModel serverEventsModel,
			MachineTreeModel machineModel,
			TechUIInterfaceAPI techUiInterface) {
		alertModel = alertsModel;
		this.serverEventsModel = serverEventsModel;
		this.machineModel = machineModel;
		this.techUiInterface = techUiInterface;
		initUI();
		// Registered after initUI, so the contents and details panels are already listening to the
		// alert model before this save listener is added.
		alertModel.addModelChangeListener(new SaveStateListener());
		// The minimum height comes from the server-events details panel's button bar, so a
		// collapsed details pane still shows that bar.
		rootComponent.setDetailsPanelMinimumHeight(serverEventsDetailsPanel.getButtonBarHeight());
	}

	/**
	 * Returns the alert model while the alerts tree is the current card and the server-events
	 * model otherwise; rename, move and group-filter lookups all go through this.
	 */
	public AbstractTreeModel<ResourceContainerGroup, ResourceContainer> getModelForCurrentHierarchy() {
		if (currentHierarchyPanel == alertsHierarchyPanel) {
			return alertModel;
		}
		return serverEventsModel;
	}
	
	public void alertChanged(LocatedAlert la) {
		alertDetailsPanel.alertChanged(la);
	}

	public void setTechClient(TechClient client) {
		this.client = client;
		alertDetailsPanel.setTechClient(client);
		serverEventsDetailsPanel.setTechClient(client);
		alertContentsPanel.setTechClient(client);
		// The mode switch is shown only when the user has both permissions; with just one there is
		// nothing to switch between.
		boolean showButtons = client.getTechUser().getPermissions().canViewAllAlerts() && client.getTechUser().getPermissions().canManageServerEvents();
		buttonsTopPanel.setVisible(showButtons);
		alertsButton.setVisible(showButtons);
		eventsButton.setVisible(showButtons);
		// Cards are rebuilt from permissions, using the same names that treesLayout.show uses.
		// With neither permission the card panel is left empty.
		treesPanel.removeAll();
		if (client.getTechUser().getPermissions().canViewAllAlerts()) {
			treesPanel.add(alertsHierarchyPanel.getRootComponent(),"Alerts");
		}
		if (client.getTechUser().getPermissions().canManageServerEvents()) {
			treesPanel.add(serverEventsHierarchyPanel.getRootComponent(),"Events");
		}
		// Only in the events-only case is the mode changed; otherwise the alerts mode chosen in
		// initUI stays.
		if (!client.getTechUser().getPermissions().canViewAllAlerts()
				&& client.getTechUser().getPermissions().canManageServerEvents()) {
			showServerEventsPanels();
		}
		newGroupButton.setVisible(client.getTechUser().getPermissions().canManageAlerts());
		alertDetailsPanel.updateUIWithPermissions(client.getPermissions());
		// Saved model state, layout sizes and email templates are loaded off the caller's thread.
		new LoadConfigurationThread().start();
	}
	
	/**
	 * Loads the saved alert model XML, restores divider positions and details state, then asks the
	 * client for email templates only when the repository holds none. A failed XML load is logged
	 * and the layout is restored anyway.
	 */
	private class LoadConfigurationThread extends Thread {
		public void run() {
			String accessPanelConfigXML = TechProperties.INSTANCE
			.getProp(TechProperties.ALERT_PANEL_CONFIG);
			try {
				alertModel.loadFromXML(accessPanelConfigXML);
			} catch (Throwable t) {
				System.out.println("[AlertPanel] Load of alert panel state failed: " + t.getMessage());
				t.printStackTrace();
			}
			loadAndSetHierarchyLayoutSize();
			try {
				if (EventRepository.INSTANCE.getEmailTemplateSize() == 0) {
					// Request email templates for all events
					client.getTemplateEmailsForEvents(
							EventRepository.INSTANCE.getAllEventInstances());
				}
			} catch (Exception e) {
				
			}
			
		}
	}
	
	/**
	 * Stores positions unscaled in both stores. The hierarchy value is written without a save,
	 * then each store gets a delayed save call (1000 for local, 3000 for the deprecated tech
	 * keys). For example left 200, centre 600, min true, max false stores "200,600" and
	 * "true,false".
	 */
	public void saveHierarchyPosition(int unscaledLeft, int unscaledCentre, boolean min, boolean max, boolean isUserResizing) {
		if (CentralDebugging.HIERARCHY_SAVING) {
			System.out.println("[AlertsPanel][HierarchySaving] " + unscaledLeft + "," + unscaledCentre
					+ "," + min+ "," + max+ "," + isUserResizing);	
		}
		
		LocalProperties.INSTANCE.setPropNoSave(LocalProperties.PROP_ALERT_HIERARCHY,
				unscaledLeft + "," + unscaledCentre);
		
		LocalProperties.INSTANCE.setPropAndSaveIn(
				LocalProperties.PROP_ALERT_MIN_MAX, min + "," + max, 1000);
		
		TechProperties.INSTANCE.setPropNoSave(TechProperties.DEPRECATED_PROP_ALERT_HIERARCHY,
				unscaledLeft + "," + unscaledCentre);
		
		TechProperties.INSTANCE.setPropAndSaveIn(
				TechProperties.DEPRECATED_PROP_ALERT_MIN_MAX, min + "," + max, 3000);
		// Only user-driven resizes are passed on to the alert details panel.
		if (isUserResizing) {
			alertDetailsPanel.userResizing();
		}
	}
	
	/**
	 * Hides details only when the flag is present and parses false; a missing flag keeps the
	 * current state. Each value is read from LocalProperties first and from the deprecated
	 * TechProperties key only when the local one is absent.
	 */
	private void loadAndSetHierarchyLayoutSize() {
		String isVisible = TechProperties.INSTANCE
				.getProp(TechProperties.ALERT_PANEL_DETAILS_VISIBLE);
		if (isVisible != null && !Boolean.parseBoolean(isVisible)) {
			setDetailsPanelVisiblity(false);	
		}
		String property = LocalProperties.INSTANCE.getProp(
				LocalProperties.PROP_ALERT_HIERARCHY);
		if (property == null) {
			property = TechProperties.INSTANCE.getProp(
					TechProperties.DEPRECATED_PROP_ALERT_HIERARCHY);
		}
		
		String minMax = LocalProperties.INSTANCE.getProp(
				LocalProperties.PROP_ALERT_MIN_MAX);
		if (minMax == null) {
			minMax = TechProperties.INSTANCE.getProp(
					TechProperties.DEPRECATED_PROP_ALERT_MIN_MAX);
		}
		System.out.println("[AlertsPanel] Layout sizes are " + property + " [" + minMax + "]");
		// Stored values are unscaled, so "200,600" restores as scale(200) and scale(600). A value
		// that does not split into exactly two parts is ignored, and a parse failure is only
		// logged.
		if (property != null) {
			String[] sizes = property.split(",");
			if (sizes.length == 2) {
				try { 
					int leftSize = Integer.parseInt(sizes[0]);
					int centreSize = Integer.parseInt(sizes[1]);
					rootComponent.setDividerLocations(
							QuaneVikLookAndFeel.scale(leftSize),
							QuaneVikLookAndFeel.scale(centreSize));
				} catch (Throwable t) {
					System.out.println("[AlertsPanel] Unable to load hierarchy size configuration '" + property + "'");
				}
			}
		}
		if (minMax != null) {
			String[] sizes = minMax.split(",");
			if (sizes.length == 2) {
				try { 
					boolean min = Boolean.parseBoolean(sizes[0]);
					boolean max = Boolean.parseBoolean(sizes[1]);
					max = false;  // Never restore the maximised state
					// Min/max is applied to the alert details panel in either mode.
					alertDetailsPanel.setMinMax(min,max);
				} catch (Throwable t) {
					System.out.println("[AlertsPanel] Unable to load hierarchy size configuration '" + property + "'");
				}
			}
		}
	}

	private void initUI() {

		// Initiate hierarchy components
		alertsHierarchyPanel = new AlertHierarchyPanel(alertModel, this);
		serverEventsHierarchyPanel = new ServerEventsHierarchyPanel(serverEventsModel, this);
		// Each tree's own button bar is hidden; the shared newGroupButton above the cards calls
		// addNewGroup on the current tree instead.
		alertsHierarchyPanel.showButtonBar(false);
		serverEventsHierarchyPanel.showButtonBar(false);
		
		// Initiate contents components
		alertContentsPanel = new AlertContentsPanel(alertModel,this);
		// Each contents and details panel listens only to the model of its own mode.
		alertModel.addModelChangeListener(alertContentsPanel);
		serverEventsContentsPanel = new ServerEventsContentsPanel(serverEventsModel,this);
		serverEventsModel.addModelChangeListener(serverEventsContentsPanel);
		// Initiate details components
		alertDetailsPanel = new AlertDetailsPanel(machineModel,this);
		alertDetailsPanel.setModel(alertModel);
		alertModel.addModelChangeListener(alertDetailsPanel);
		alertDetailsScrollPane = new JScrollPane(alertDetailsPanel
				.getRootComponent());
		alertDetailsScrollPane.setBorder(null);
		
		serverEventsDetailsPanel = new ServerEventsDetailsPanel(machineModel,this);
		serverEventsDetailsPanel.setModel(serverEventsModel);
		serverEventsModel.addModelChangeListener(serverEventsDetailsPanel);
		eventsDetailsScrollPane = new JScrollPane(serverEventsDetailsPanel
				.getRootComponent());
		eventsDetailsScrollPane.setBorder(null);


		// A 1x1 GridLayout makes the single child of each pane fill it, which is why the show
		// methods remove the old child before adding the new one.
		rootComponent.getContentsPanel().setLayout(new GridLayout(1, 1));
		rootComponent.getDetailsPanel().setLayout(new GridLayout(1, 1));
		rootComponent.getHierarchyPanel().setLayout(new GridLayout(1, 1));
		 JPanel hierarchySwitcherPanel = new JPanel(new BorderLayout());
	        alertsButton = new JToggleButton(Language.get("MONITORING_ALERTS_TAB"));
	     eventsButton = new JToggleButton(Language.get("EVENT_ALERTS_TAB"));
	     newGroupButton = new JButton(ImageLoader.getImageIcon("images/svg/general/add.svg,16"));
	     
	        // The ButtonGroup keeps the two toggles exclusive; the segmented group only changes
	        // how they look.
	        ButtonGroup group = new ButtonGroup();
	        group.add(alertsButton);
	        group.add(eventsButton);
	        SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(new AbstractButton[] {alertsButton,eventsButton});
	        alertsButton.addActionListener(this);
	        eventsButton.addActionListener(this);
	        newGroupButton.addActionListener(this);
	        buttonsTopPanel = new GbPanel(new ScaledInsets(2,3,2,5));
	        buttonsTopPanel.add(alertsButton, 0, 0, 1, 1, 1, 1, GridBagConstraints.EAST, 0, new Insets(0,3,0,0));
	        buttonsTopPanel.add(eventsButton, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, 0, new Insets(0,0,0,3));
	        buttonsTopPanel.add(newGroupButton, 2, 0, 1, 1, 0, 1, GridBagConstraints.EAST, 0);
	        SwingUtil.setSizesToTallest(new JComponent[] {alertsButton,eventsButton,newGroupButton});
	        buttonsTopPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARK);
	        buttonsTopPanel.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(
	        		0, 0, 1, 0, AccessStyle.GROUP_TITLE_BORDER_TOP),
	        		SHBorderFactory.createEmptyBorder(3,0,3,0)));
	        
	        // Card names "Alerts" and "Events" must match those used by treesLayout.show and by
	        // setTechClient when it rebuilds the cards.
	        treesLayout = new CardLayout();
	        treesPanel = new JPanel(treesLayout);
	        treesPanel.add(alertsHierarchyPanel.getRootComponent(),"Alerts");
	        treesPanel.add(serverEventsHierarchyPanel.getRootComponent(),"Events");
	        
	        hierarchySwitcherPanel.add(treesPanel,BorderLayout.CENTER);
	        hierarchySwitcherPanel.add(buttonsTopPanel,BorderLayout.NORTH);
	        rootComponent.getHierarchyPanel().add(hierarchySwitcherPanel);
	        // The screen always starts in alerts mode; setTechClient may switch it later.
	        showAlertsPanels();
	}

	/**
	 * Does nothing if alerts are already showing. Otherwise it updates the toggles, shows the
	 * card, retargets the current panels and swaps the panes' children.
	 */
	private void showAlertsPanels() {
		if (currentHierarchyPanel == alertsHierarchyPanel) {
			return;
		}
		
		// Set buttons correctly
		alertsButton.setSelected(true);
		eventsButton.setSelected(false);
		treesLayout.show(treesPanel,"Alerts");
		newGroupButton.setToolTipText(alertsHierarchyPanel.getAddButtonTooltip());
		
		currentHierarchyPanel = alertsHierarchyPanel;
		currentContentsPanel = alertContentsPanel;
		currentDetailsPanel = alertDetailsPanel;
		rootComponent.getContentsPanel().removeAll();
		rootComponent.getDetailsPanel().removeAll();
		rootComponent.getContentsPanel().add(alertContentsPanel.getRootComponent());
		rootComponent.getDetailsPanel().add(alertDetailsScrollPane);
		
		// The pane children changed, so layout must be redone and the area repainted before the
		// swap shows.
		rootComponent.getRootComponent().revalidate();
		rootComponent.getRootComponent().repaint();
		// A null source means neither the contents nor the hierarchy panel is skipped, so both
		// select the model's available-machines group.
		setSelectedGroups(null, new ResourceContainerGroup[] {alertModel.getAvailableMachinesGroup()});
	}

	/**
	 * Mirror of showAlertsPanels for server events, with the same guard and the same swap order.
	 */
	private void showServerEventsPanels() {
		if (currentHierarchyPanel == serverEventsHierarchyPanel) {
			return;
		}
		// Set buttons correctly
		alertsButton.setSelected(false);
		eventsButton.setSelected(true);
		treesLayout.show(treesPanel,"Events");
		newGroupButton.setToolTipText(serverEventsHierarchyPanel.getAddButtonTooltip());
		
		currentHierarchyPanel = serverEventsHierarchyPanel;
		currentContentsPanel = serverEventsContentsPanel;
		currentDetailsPanel = serverEventsDetailsPanel;
		rootComponent.getContentsPanel().removeAll();
		rootComponent.getDetailsPanel().removeAll();
		rootComponent.getContentsPanel().add(serverEventsContentsPanel.getRootComponent());
		rootComponent.getDetailsPanel().add(eventsDetailsScrollPane);
		
		rootComponent.getRootComponent().revalidate();
		rootComponent.getRootComponent().repaint();
		setSelectedGroups(null, new ResourceContainerGroup[] {serverEventsModel.getAvailableMachinesGroup()});
	}
	
	/**
	 * The selection is cast to AlertSelection, so it must be one or null. The details panel picks
	 * by count: null or 0 clears it, 1 calls setSelectedAlert, and 3 calls setSelectedAlerts.
	 */
	public void setSelectedElements(Object source,
			TreeSelection<ResourceContainerGroup, ResourceContainer> selection,
			boolean updateUI) {
		if (isBatchSelection) {
			return; // Selections made during a batch selection are ignored
		}
		currentContentsPanel.setSelectedAlerts((AlertSelection) selection);
		if (selection == null || selection.getMachineCount() == 0) {
			currentDetailsPanel.initUIWithNoSelection();
		} else {
			if (selection.getMachineCount() == 1) {
				currentDetailsPanel.setSelectedAlert(selection);
			} else {
				currentDetailsPanel.setSelectedAlerts(selection);
			}
		}
	}

	/**
	 * The panel that raised the change is skipped, so a selection is not echoed back to its
	 * source. Only the first group's filter ancestor reaches the details panel; an empty array
	 * sends null.
	 */
	public void setSelectedGroups(Object source, ResourceContainerGroup[] selectedGroups) {
		if (source != currentContentsPanel) {
			currentContentsPanel.setSelectedGroups(selectedGroups);
		}
		if (source != currentHierarchyPanel) {
			currentHierarchyPanel.setSelectedGroups(selectedGroups);
		}
		// Get the first ancestor filter of the first selected group
		// and let details panel know about it
		TreeNodeFilterProcessor selectedFilterProcessor = null;
		if (selectedGroups.length > 0) {
			selectedFilterProcessor = getModelForCurrentHierarchy().getFilterAncestor(selectedGroups[0]);
		}
		currentDetailsPanel.setAncestorFilterProcessor(selectedFilterProcessor);
	}

	/**
	 * Same source-skipping routing as setSelectedGroups, without updating the details filter.
	 */
	public void setSelectedGroup(Object source, ResourceContainerGroup selectedGroup) {
		if (source != currentContentsPanel) {
			currentContentsPanel.setSelectedGroup(selectedGroup);
		}
		if (source != currentHierarchyPanel) {
			currentHierarchyPanel.setSelectedGroup(selectedGroup);
		}
	}

	public TechClient getTechClient() {
		return client;
	}

	/**
	 * Serializes only the alert model; server-event groups are not part of this saved state.
	 */
	public String saveStateToXML() {

		StringBuffer xml = new StringBuffer();
		alertModel.saveToXML(xml);
		return xml.toString();
	}

	public void notifyOfContentsStatsChange(ContentsMetrics stats) {
		// Skips the update if no contents panel is current yet.
		if (currentContentsPanel != null) {
			currentContentsPanel.updateUIWithMetrics(stats);
		}
	}

	public void setElementName(ResourceContainerGroup parent,
			ResourceContainer machine, MachineName newAlertName) {
		// Whether the element was selected is read before the rename, because the rename may
		// change the selection; afterwards the selection is restored in the current mode.
		boolean restoreSelection = currentContentsPanel.isAlertSelected(machine);
		getModelForCurrentHierarchy().renameElement(parent, machine, newAlertName);
		if (restoreSelection) {
			currentContentsPanel.ensureAlertIsSelected(parent, machine);
		}
		// Tell the client of this change
		tp.runAsync(new AlertUpdate(machine));
	}

	public void moveElements(ResourceContainer[] machines,
			ResourceContainerGroup group) {
		System.out.println("[AlertPanel] Moving " + machines.length + " alerts to " + group);
		// The group path comes from the model of the tab that is showing. Only the
		// names change here, and the server is updated asynchronously.
		String[] newPath = getModelForCurrentHierarchy().getGroupPath(group);	
		for (ResourceContainer c : machines) {
			c.getName().setGroup(newPath);
		}
		// All moved elements go to the server as one queued update.
		tp.runAsync(new AlertUpdate(machines));
	}

	public boolean isDetailsPanelVisible() {
		return rootComponent.isDetailsPanelVisible();
	}

	/**
	 * Persists the flag immediately; loadAndSetHierarchyLayoutSize calls this with false to
	 * restore a hidden details pane.
	 */
	public void setDetailsPanelVisiblity(boolean isVisible) {
		rootComponent.setDetailsPanelVisible(isVisible);
		currentContentsPanel.setDetailsPanelIsShowing(isVisible);
		TechProperties.INSTANCE.setPropAndSave(TechProperties.ALERT_PANEL_DETAILS_VISIBLE, Boolean.toString(isVisible));
	}

	public void setContentsPanelVisible(boolean visible) {
		rootComponent.setContentsPanelVisible(visible);
	}

	public void setHierarchyPanelVisible(boolean visible) {
		rootComponent.setHierarchyPanelVisible(visible);
	}

	/**
	 * Non-null while a delayed save is pending; read and written only under SAVE_LOCK.
	 */
	SaveXMLThread currentSaveThread = null;
	Object SAVE_LOCK = new Object();
	
	/**
	 * Only filter-processor changes trigger a save. Changes arriving while a save thread exists
	 * are merged into it, since that thread serializes the model only after its delay.
	 */
	public class SaveStateListener extends AlertModelChangeAdapter {

		public void filterProcessorChanged() {
			synchronized (SAVE_LOCK) {
				if (currentSaveThread == null) {
					currentSaveThread = new SaveXMLThread();
				}
			}
			
		}
		
	}
	
	/**
	 * Starts itself from its constructor, so the listener only has to create it.
	 */
	class SaveXMLThread extends Thread {
		public SaveXMLThread() {
			super("Alert Panel Save Thread");
			start();
		}
		
        /**
         * Waits 1000 ms, then serializes and saves under the lock and clears the field in the same
         * block, so a change that waits on the lock during the save sees null and starts a new
         * save.
         */
        public void run() {
        	System.out.println("[AlertPanel] Requested state save.");
           try{
                    Thread.sleep(1000);
                }catch(InterruptedException e){
                    e.printStackTrace();
                }
             synchronized (SAVE_LOCK) {
            	 String xml = saveStateToXML();
         		TechProperties.INSTANCE.setPropAndSave(TechProperties.ALERT_PANEL_CONFIG,xml);
         		currentSaveThread = null;  
			}
        }
     }

	/**
	 * Callers set this true around a group of programmatic selections and false afterwards so the
	 * panels are not refreshed for each one.
	 */
	public void setBatchSelection(boolean isBatchSelection) {
		this.isBatchSelection = isBatchSelection;
	}

	/**
	 * A centre location of 0 or less is not stored. Positions are unscaled first, so 300 at scale
	 * 1.5 is stored as 200 and is rescaled on the next load.
	 */
	public void hierarchyResized(int leftSplitLocation, int centreSplitLocation) {
		if (centreSplitLocation > 0) {
			// Unscale before saving into properties
			int unscaledLeft = QuaneVikLookAndFeel.unscale(leftSplitLocation);
			int unscaledCentre = QuaneVikLookAndFeel.unscale(centreSplitLocation);
			
			LocalProperties.INSTANCE.setPropAndSaveIn(LocalProperties.PROP_ALERT_HIERARCHY,
					unscaledLeft + "," + unscaledCentre, 1000);
			TechProperties.INSTANCE.setPropAndSaveIn(TechProperties.DEPRECATED_PROP_ALERT_HIERARCHY,
					unscaledLeft + "," + unscaledCentre, 3000);
		}
		
		
	}

	/**
	 * Always targets the alerts tree, whichever mode is showing.
	 */
	public void renameSelectedNode(ResourceContainerGroup nodeValue) {
		alertsHierarchyPanel.renameSelectedNode(nodeValue);
	}

	/**
	 * Update and delete requests to the client run on this pool rather than on the caller's
	 * thread.
	 */
	ThreadPool tp = new ThreadPool("AlertSave",1,100,5);
	
	public void alertDeleted(ResourceContainer la) {
		tp.runAsync(new AlertsDelete(new ResourceContainer[] {la}));
	}
	
	public void alertsDeleted(ResourceContainer[] alerts) {
		tp.runAsync(new AlertsDelete(alerts));
	}
	
	public void alertUpdated(ResourceContainer la) {
		tp.runAsync(new AlertUpdate(la));
	}
	
	/**
	 * Sends one or more changed elements to the client; the log line names only the first.
	 */
	class AlertUpdate implements Runnable {
		ResourceContainer[] alerts;

		AlertUpdate(ResourceContainer alert) {
			alerts = new ResourceContainer[] {alert};
		}
		
		AlertUpdate(ResourceContainer[] alert) {
			alerts = alert;
		}
		
		public void run() {
			System.out.println("[Alerts] Updating " + alerts[0].getName());
			client.updateAlerts(alerts);
		}
		
	}

	/**
	 * Sends a deletion of the given elements to the client in one call.
	 */
	class AlertsDelete implements Runnable {

		ResourceContainer[] alerts;

		AlertsDelete(ResourceContainer[] alerts) {
			this.alerts = alerts;
		}

		public void run() {
			System.out.println("[Alerts] Deleting " + alerts.length + " alerts");
			client.deleteAlerts(alerts);
		}
	}
	
	/**
	 * Unlike update and delete, creation calls the client directly on the caller's thread.
	 */
	public void alertCreated(ResourceContainer alert) {
		client.newAlert(alert);
	}

	public void ensureElementSelected(ResourceContainerGroup group, ResourceContainer element) {
		currentContentsPanel.ensureAlertIsSelected(group,element);
	}

	/**
	 * Minimized collapses the details pane to the alert details button bar height plus 1, in
	 * either mode.
	 */
	public void setDetailsPanelState(boolean min, boolean max) {
		rootComponent.setDetailsPanelState(min, max, alertDetailsPanel.getButtonBarHeight()+1);
		if (min) {
			alertDetailsPanel.setShowOnlyButtonBar(true);
		} else {
			alertDetailsPanel.setShowOnlyButtonBar(false);
		}
		
	}

	/**
	 * Looks the machine up by ID in the machine model and hands it to the tech UI to show.
	 */
	public void showMachineInUI(String machineID) {
		Machine machine = machineModel.getElementWithID(machineID);
			techUiInterface.showMachine(machine);
	}

	/**
	 * Cancelling leaves everything unchanged. On the event dispatch thread the model removal runs
	 * on a new thread, otherwise inline; the details panel is then cleared and the server deletion
	 * is queued.
	 */
	public void removeAlerts(final ResourceContainer[] alerts) {
		boolean isOK = SHGlassOptionPane.showOkCancelDialog(
				SwingUtil.getRootPaneContainer(rootComponent.getRootComponent()),
				Language.get("ALERT_DELETE_ENTIRE_MSG_ALL"), Language.get("ALERT_DELETE_ENTIRE"), 
				ImageLoader.getImageIcon("images/svg/general/trash.svg,48"), 
				Language.get("DELETE"), Language.get("CANCEL"));
		if (!isOK) {
			return;
		}
		Runnable task = new Runnable() {
			public void run() {
				alertModel.removeElements(alerts);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			new Thread(task).start();
		} else {
			task.run();
		}
		alertDetailsPanel.initUIWithNoSelection();
		alertsDeleted(alerts);
	}

	/**
	 * Toggle clicks switch modes, and the new-group button adds a group to whichever tree is
	 * current.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == eventsButton) {
			showServerEventsPanels();
		} else if (e.getSource() == alertsButton) {
			showAlertsPanels();
		} else if (e.getSource() == newGroupButton) {
			currentHierarchyPanel.addNewGroup();
		}
		
	}
}

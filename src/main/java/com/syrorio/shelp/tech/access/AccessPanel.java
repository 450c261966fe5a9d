/*
 * Builds a three-pane Swing view (hierarchy, contents, details) over one shared machine tree model
 * and turns the user's actions in those panes into calls on a TechClient. Selections from the
 * hierarchy and contents panes come back into this class, which passes them to the other panes and
 * asks a static background monitoring thread for details when exactly one machine is selected.
 * Connections, big screenshots, auto-update requests and state saves each run on a thread of their
 * own. Bulk stop, upgrade and toolbox runs appear as temporary filter groups whose service
 * listeners set per-machine icons and remove the groups when done. The constructor must run before
 * setTechClient, because most actions use the client stored there; layout and tree state go to two
 * property stores, and tree saves are merged by a lock-guarded save thread.
 */
package com.syrorio.shelp.tech.access;

import com.syrorio.CentralDebugging;
import com.syrorio.profiles.keysets.GroupAccessKeyset;
import com.syrorio.sdesktop.SessionPerformance;
import com.syrorio.sgateway.common.AbstractServiceUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.common.properties.LocalProperties;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.common.properties.WindowBoundsUtil;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResult;
import com.syrorio.shelp.common.toolbox.ToolBoxStatus;
import com.syrorio.shelp.proxy.MiniClient;
import com.syrorio.shelp.proxy.common.ToolBoxConstants;
import com.syrorio.shelp.proxy.techclient.MachineResponseListener;
import com.syrorio.shelp.proxy.techclient.MonitoringOnlyException;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.NetAdapter;
import com.syrorio.shelp.tech.TechUIInterfaceAPI;
import com.syrorio.shelp.tech.access.contents.ContentsMetrics;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineModelChangeAdapter;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.access.model.machine.filters.RunToolMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.StopMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.UpdateMachineFilter;
import com.syrorio.shelp.tech.access.model.subgroups.IconnedMachineGroup;
import com.syrorio.shelp.tech.access.model.subgroups.RunToolMachineGroup;
import com.syrorio.shelp.tech.access.service.ServiceUIListener;
import com.syrorio.shelp.tech.access.utils.MachineMetadataUtil;
import com.syrorio.shelp.tech.access.utils.MachineSelection;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertTreeModel;
import com.syrorio.shelp.tech.gstarted.MonitoringOnlyUtil;
import com.syrorio.shelp.tech.gstarted.TrialUtils;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;
import com.syrorio.shelp.tech.portforward.AppTunnelUI;
import com.syrorio.shelp.tech.portforward.AppTunnelUIRepository;
import com.syrorio.tests.Testing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import dortanix.jwutils.test.JWTesting;

import valriza.message.Message;
import utils.progtools.MapOfLists;
import utils.progtools.OnDemandThreadPool;
import utils.string.SafeCmp;
import utils.swing.ScaledShadowImagePanel;
import utils.swing.SwingUtil;
import utils.swing.components.animated.arrow.ArrowAnimatedIcon;
import utils.swing.components.animated.arrow.ArrowedProgressBar;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ColorUtils;
import utils.swing.images.ImageLoader;
import utils.swing.layout.CardPanel;
import utils.swing.layout.GbPanel;
import utils.swing.layout.HierarchyPanel;
import utils.switches.Switches;

/**
 * Encapsulates the Access panel where we Monitor our machines.
 */
public class AccessPanel implements AccessPanelListener, HierarchyPanel.HierarchyResizeListener
{
	/**
	 * Holds the hierarchy, contents and details sub-panels and reports divider moves back to this
	 * object, which is passed in as its resize listener.
	 */
	private final HierarchyPanel rootComponent = new HierarchyPanel(this);
	/**
	 * Runs model removals asynchronously when they are requested on the event dispatch thread, so
	 * stop and forget operations don't block the UI while the model changes.
	 */
	private final OnDemandThreadPool uiThreadPool = new OnDemandThreadPool("AccessPanel", 2, 1, 5);
	
	/**
	 * Status icons set on a machine's UI metadata when a stop, upgrade or toolbox run finishes;
	 * the padlock covers both credential and machine-password results.
	 */
	private final Icon computerPadlock = ImageLoader.getImageIcon("images/svg/general/lock.svg,16");
	private final Icon computerIconOk = ImageLoader.getImageIcon("images/svg/general/ok.svg,16");
	private final Icon computerIconError = ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16");
	/**
	 * One animated icon instance is set on every machine being processed, so all in-progress
	 * machines show the same animation.
	 */
	private final ArrowAnimatedIcon progressBar = new ArrowAnimatedIcon();
			
	/**
	 * Retrieve the Swing JComponent representing the Monitor panel.
	 */
	public JComponent getRootComponent() { return rootComponent.getRootComponent(); }
	
	static public boolean TESTING = false;
	static public BufferedImage TEST_THUMB;
	static public BufferedImage TEST_SCREEN;

	/**
	 * Shared by the contents, details and hierarchy panels; each is registered as a change
	 * listener in initUI, and SaveStateListener is registered after them.
	 */
	private final MachineTreeModel machineModel;
	private final AlertTreeModel alertModel;
	
	/**
	 * Holds the machine details root component; initUI wraps this card panel, not the details
	 * panel itself, in the scroll pane.
	 */
	CardPanel detailsCards = new CardPanel();
	private MachineDetailsPanel machineDetailsPanel;
	private MachineContentsPanel machineContentsPanel;
	
	/**
	 * Stays null until setTechClient; most actions dereference it directly, so they must not be
	 * reached before the client is set.
	 */
	private TechClient client;
	private MachineHierarchyPanel hierarchyPanel;
	private final TechUIInterfaceAPI techUiInterface;
	
	/**
	 * Points at the most recently constructed panel, because the constructor overwrites it.
	 */
	public static AccessPanel INSTANCE;
	
	/**
	 * Static, so it is shared by every instance; each construction replaces it with a newly
	 * started thread.
	 */
	private static MonitoringRequestThread mrt;
	/**
	 * Prepare the panel.
	 */
	public AccessPanel(MachineTreeModel machinesModel, AlertTreeModel alertModel, TechUIInterfaceAPI techUiInterface)
	{
		// INSTANCE is published before the UI is built, so it refers to a partly built panel until
		// the constructor returns.
		INSTANCE = this;
		
		machineModel = machinesModel;
		this.alertModel = alertModel;
		this.techUiInterface = techUiInterface;
		
		// The monitoring thread is started before initUI because setSelectedElements, reachable
		// from the UI, calls mrt.setDetailsRequiredFor.
		mrt = new MonitoringRequestThread();
		mrt.start();
		
		// initUI must run before the next two lines, since they use machineDetailsPanel, which it
		// creates.
		initUI();
		
		// Registered after the panels' own listeners, so filter-processor changes reach the views
		// before a save is scheduled.
		machineModel.addModelChangeListener(new SaveStateListener());
		rootComponent.setDetailsPanelMinimumHeight(machineDetailsPanel.getButtonBarHeight());
	}
	
	/**
	 * Prepare objects for use with the given client.
	 */
	public void setTechClient(TechClient client)
	{
		// The client goes to both this panel and the monitoring thread before the permission
		// updates, and configuration loading starts last so the saved tree is loaded into a model
		// whose panels already know the permissions.
		this.client = client;
		mrt.setTechClient(client);		
		machineDetailsPanel.updateUIWithPermissions(client.getPermissions());
		hierarchyPanel.updateUIWithPermissions(client.getPermissions());
		// Loading runs on its own thread, so the caller returns before the saved tree and layout
		// are applied.
		new LoadConfigurationThread().start();
	}
	
	/**
	 * Test hook: collects the available machines whose lower-cased name contains the marker text,
	 * connects to one chosen at random by shuffling, then blocks the caller for five seconds so
	 * the session can start.
	 */
	public void testLaunchOneSession()
	{
		ArrayList<Machine> available = new ArrayList<Machine>();
		MachineGroup mg = machineModel.getAvailableMachinesGroup();
		
		Iterator<Machine> it = machineModel.getDescendentElements(mg);
		while (it.hasNext())
		{
			Machine machine = it.next();
			if (machine.isAvailable())
			{
				try 
				{
					String name = machine.getMachineName().getName();
					
					if (name.toLowerCase().contains("accepttestsessions"))
					{
						System.out.println("[TESTING] adding machine " + name + " to available list");
						available.add(machine);
					}
				}
				catch (Exception x)
				{
					
				}
			}
		}
		
		Collections.shuffle(available);
		Machine machine = available.get(0);
		System.out.println("[TESTING] Launching session to "+machine.getMachineName());
		connectToMachine(machine);
		try { Thread.sleep(5 * 1000); } catch (Exception x) {}	
	}
	
	/**
	 * Test hook: selects each machine in the available group in turn with a one-second pause so
	 * the details panel refreshes for it, collects the machines that are available, and, when the
	 * testing flag is set, launches sessions to at most two of them picked at random (five
	 * available gives two launches, one available gives one).
	 */
	public void testCycleUi()
	{
		ArrayList<Machine> available = new ArrayList<Machine>();
		
		MachineGroup mg = machineModel.getAvailableMachinesGroup();
		
		Iterator<Machine> it = machineModel.getDescendentElements(mg);
		while (it.hasNext())
		{
			Machine machine = it.next();
			
			MachineSelection sel = new MachineSelection();
			sel.addMachines(mg, new Machine[] { machine });
			System.out.println("[TESTING] selecting machine "+machine.getMachineName());
			setSelectedElements(this, sel, true);
			
			try { Thread.sleep(1000); } catch (Exception x) {}
			
			if (machine.isAvailable())
			{
				System.out.println("[TESTING] adding machine to available list");
				available.add(machine);
			}
		}
		if (Testing.queryTestingBoolean("TEST_TECHUI_CYCLEUI_LAUNCH_ACCESS_SESSIONS"))
		{
			Collections.shuffle(available);
			for (int i=0;i<Math.min(2,available.size());i++)
			{
				Machine machine = available.get(i);
				System.out.println("[TESTING] Launching session to "+machine.getMachineName());
				
				JWTesting.reportAttempt("Launch Session","",5 * 60 * 1000);
				
				connectToMachine(machine);
				try { Thread.sleep(5 * 1000); } catch (Exception x) {}	
			}
		}
		try { Thread.sleep(10 * 1000); } catch (Exception x) {}
	}
	
	/**
	 * Save the state of the machine details panel when the hierarchy is resized.
	 */
	public void saveHierarchyPosition(int unscaledLeft, int unscaledCentre, boolean min, boolean max, boolean isUserResizing)
	{
		if (CentralDebugging.HIERARCHY_SAVING)
			System.out.println("[AccessPanel][HierarchySaving] "+unscaledLeft+","+unscaledCentre+","+min+","+max+","+isUserResizing);
		
		LocalProperties.INSTANCE.setPropNoSave(LocalProperties.PROP_ACCESS_HIERARCHY, unscaledLeft+","+unscaledCentre);
		LocalProperties.INSTANCE.setPropAndSaveIn(LocalProperties.PROP_ACCESS_MIN_MAX, min+","+max, 1000);
		TechProperties.INSTANCE.setPropNoSave(TechProperties.DEPRECATED_PROP_ACCESS_HIERARCHY, unscaledLeft+","+unscaledCentre);
		TechProperties.INSTANCE.setPropAndSaveIn(TechProperties.DEPRECATED_PROP_ACCESS_MIN_MAX, min+","+max , 3000);
		
		// Only a resize made by the user is forwarded to the details panel; programmatic layout
		// changes are stored but not reported.
		if (isUserResizing)
			machineDetailsPanel.userResizing();
	}
	
	/**
	 * Restores the saved tree state and then the pane layout; each step has its own catch, so a
	 * broken configuration document still lets the layout restore run.
	 */
	private class LoadConfigurationThread extends Thread
	{
		public void run()
		{
			String accessPanelConfigXML = TechProperties.INSTANCE.getProp(TechProperties.ACCESS_PANEL_CONFIG);
			
			try { machineModel.loadFromXML(accessPanelConfigXML); }
			catch (Throwable t) { System.out.println("[AccessPanel] Load of access panel state failed: "+t.getMessage()); t.printStackTrace(); }
						
			try { loadAndSetHierarchyLayoutSize(); }
			catch (Throwable t) { t.printStackTrace(); }
		}
	}
	
	/**
	 * Reads the saved layout, preferring the local store and falling back to the older tech store
	 * for each value. The details pane is hidden only when its stored flag parses as false; a
	 * missing flag leaves it as it is. A divider value such as "250,600" is split into two ints
	 * and scaled to the current look-and-feel; values that don't have exactly two parts are
	 * ignored, and unparsable numbers are logged.
	 */
	private void loadAndSetHierarchyLayoutSize()
	{
		String isVisible =  TechProperties.INSTANCE.getProp(TechProperties.ACCESS_PANEL_DETAILS_VISIBLE);
		if (isVisible != null)
		{
			if (!Boolean.parseBoolean(isVisible))
				setDetailsPanelVisiblity(false);
		}
		
		String property = LocalProperties.INSTANCE.getProp(LocalProperties.PROP_ACCESS_HIERARCHY);
		if (property == null)
			property = TechProperties.INSTANCE.getProp(TechProperties.DEPRECATED_PROP_ACCESS_HIERARCHY);
		
		String minMax = LocalProperties.INSTANCE.getProp(LocalProperties.PROP_ACCESS_MIN_MAX);
		if (minMax == null)
			minMax = TechProperties.INSTANCE.getProp(TechProperties.DEPRECATED_PROP_ACCESS_MIN_MAX);
				
		System.out.println("[AccessPanel] Layout sizes are "+property+" ["+minMax+"]");
		
		if (property != null)
		{
			String sizes[] = property.split(",");
			if (sizes.length == 2)
			{
				try 
				{
					int leftSize = Integer.parseInt(sizes[0]);
					int centreSize = Integer.parseInt(sizes[1]);

					rootComponent.setDividerLocations(QuaneVikLookAndFeel.scale(leftSize), QuaneVikLookAndFeel.scale(centreSize));
				}
				catch (Throwable t)
				{
					System.out.println("[AccessPanel] Unable to load hierarchy size configuration '"+property+"'");
				}
			}
		}
		if (minMax != null)
		{
			String sizes[] = minMax.split(",");
			if (sizes.length == 2)
			{
				try 
				{
					// Boolean.parseBoolean never throws and yields false for anything but "true",
					// so a corrupt min/max value falls back to not minimised.
					boolean min = Boolean.parseBoolean(sizes[0]);
					boolean max = Boolean.parseBoolean(sizes[1]);
					
					// always start in unmaximized state
					max = false;

					machineDetailsPanel.setMinMax(min, max);
				}
				catch (Throwable t)
				{
					System.out.println("[AccessPanel] Unable to load hierarchy size configuration '"+property+"'");
				}
			}
		}
	}

	/**
	 * Wrap the details panel in a scroll pane when enabled, or unwrap it from its scroll pane when disabled.
	 */
	public void setDetailsPanelScrollPaneEnabled(boolean enabled)
	{
		if (rootComponent.getDetailsPanel().getComponentCount() > 0)
		{
			Component component = rootComponent.getDetailsPanel().getComponent(0);
            if (enabled && (component instanceof JScrollPane))
                return; // already on
            else if (!enabled && !(component instanceof JScrollPane))
                return; // already off

            if (component instanceof JScrollPane)
            {
                Component view = ((JScrollPane)component).getViewport().getView();
                if (view == null)
                    view = ((JScrollPane)component).getViewport().getView();
                rootComponent.getDetailsPanel().removeAll();
                rootComponent.getDetailsPanel().add(view);
            }
            else
            {
                JScrollPane detailsScrollPane = new JScrollPane(component);
                detailsScrollPane.setBorder(null);
                rootComponent.getDetailsPanel().removeAll();
                rootComponent.getDetailsPanel().add(detailsScrollPane);
            }
            rootComponent.getDetailsPanel().revalidate();
            rootComponent.getDetailsPanel().repaint();
		}
	}
	
	public void showInHistoryPanel(AbstractSession abstractSession)
	{
	}
		
	/**
	 * Prepare the user interface.
	 */
	private void initUI()
	{
		machineContentsPanel = new MachineContentsPanel(machineModel, this);
		machineDetailsPanel = new MachineDetailsPanel(this, machineModel, alertModel);
		
		machineModel.addModelChangeListener(machineDetailsPanel);
		machineModel.addModelChangeListener(machineContentsPanel);

		rootComponent.getContentsPanel().setLayout(new GridLayout(1,1));
		rootComponent.getContentsPanel().add(machineContentsPanel.getRootComponent());
		
		// Adding the details root to the card panel before wrapping the panel in a scroll pane
		// makes the whole card panel, not one card, scroll.
		detailsCards.add(machineDetailsPanel.getRootComponent());
		
		JScrollPane detailsScrollPane = new JScrollPane(detailsCards);
		detailsScrollPane.setBorder(null);
		rootComponent.getDetailsPanel().setLayout(new GridLayout(1,1));
		rootComponent.getDetailsPanel().add(detailsScrollPane);
		
		
		hierarchyPanel = new MachineHierarchyPanel(machineModel, this);
		setSelectedGroups(null, new MachineGroup[] { machineModel.getAvailableMachinesGroup() });
		rootComponent.getHierarchyPanel().setLayout(new GridLayout(1,1));
		rootComponent.getHierarchyPanel().add(hierarchyPanel.getRootComponent());
	}
	
	/**
	 * Set the machines that are selected (clicked, highlighted).
	 */
	public void setSelectedElements(Object source, TreeSelection<MachineGroup,Machine> selection, boolean updateUI)
	{
		if (isBatchSelection)
			return;

		machineContentsPanel.setSelectedMachines(selection);

		if (selection == null || selection.getMachineCount() == 0)
				machineDetailsPanel.initUIWithNoSelection();
		else
		{
			// Over the limit, even one selected machine uses the multi-machine view, so no
			// single-machine details are requested.
			if (getTechClient().amOverMachineLimit())
			{
				machineDetailsPanel.setSelectedMachines(selection);
			}
			else
			{
				if (selection.getMachineCount() == 1)
				{	
					machineDetailsPanel.setSelectedMachine(selection);
					mrt.setDetailsRequiredFor(selection.iterator().next());
				}
				else	
				{
					machineDetailsPanel.setSelectedMachines(selection);
				}
			}
		}
	}
	
	/**
	 * Set the currently selected set of groups.
	 */
	public void setSelectedGroups(final Object source, final MachineGroup[] selectedGroups)
	{
	    // Execute within EDT via an invoke later runnable
		if (!SwingUtilities.isEventDispatchThread())
		{
		    SwingUtilities.invokeLater(new Runnable()
		    {
                public void run()
                {
                    setSelectedGroups(source, selectedGroups);
                }		        
		    });
		    return;
		}

		if (source != machineContentsPanel)
		    machineContentsPanel.setSelectedGroups(selectedGroups);
		
		if (source != hierarchyPanel)
		    hierarchyPanel.setSelectedGroups(selectedGroups);
		
		
		TreeNodeFilterProcessor selectedFilterProcessor = null;
		if (selectedGroups.length > 0)
			selectedFilterProcessor = machineModel.getFilterAncestor(selectedGroups[0]);

		machineDetailsPanel.setAncestorFilterProcessor(selectedFilterProcessor);
		machineDetailsPanel.setSelectedMachine(null);
	}

	/**
	 * Set a single group to be the currently selected item (or null)
	 */
	public void setSelectedGroup(final Object source, final MachineGroup selectedGroup)
	{
	    if (!SwingUtilities.isEventDispatchThread())
	    {
	        SwingUtilities.invokeLater(new Runnable()
	        {
                public void run()
                {
                    setSelectedGroup(source, selectedGroup);
                }	            
	        });
	        return;
	    }
	    
		if (source != machineContentsPanel)
		    machineContentsPanel.setSelectedGroup(selectedGroup);
		
		if (source != hierarchyPanel)
		    hierarchyPanel.setSelectedGroup(selectedGroup);
	}
	
	/**
	 * Get the current technical client.
	 */
	public TechClient getTechClient()
	{
		return client;
	}
	
	/**
	 * Rename the currently selected node.
	 * @param nodeValue
	 */
	public void renameSelectedNode(MachineGroup nodeValue)
	{
		hierarchyPanel.renameSelectedNode(nodeValue);
	}

	/**
	 * Save the machine tree state.
	 */
	private String saveStateToXML()
	{
		StringBuffer xml = new StringBuffer();
		
		machineModel.saveToXML(xml);
		
		return xml.toString();
	}
	
	/**
	 * Check if we should display any warnings from this machine and if we do
	 * show them. We only show these warnings when we attempt to connect to the
	 * machine.
	 * 
	 * @param machine
	 * @return false if we should abort
	 */
    private boolean checkAndShowWarnings(Machine machine)
    {
        MachineInfo info = machine.getMachineInfo();
        String warnings = info==null ? null : info.getWarnings();
        if (warnings != null && warnings.length() > 0)
        	return SHGlassOptionPane.showConfirmDialog((RootPaneContainer)getRootComponent().getRootPane().getParent(), warnings, Language.get("NOTIFICATIONS"), null, Language.get("YES"));
        else
        	return true;
    }	
	
	/**
	 * Connect to the named machine.
	 */
	public void connectToMachine(Machine machine)
	{
		if (machine.isHeadless())
			connectToMachine(machine, null, 4, false, false);
		else
			connectToMachine(machine, null, 0, false, false);
	}
	
	/**
	 * Connect to the named machine and the given Windows session ID.
	 */
	public void connectToMachine(Machine machine, String windowsSessionID)
	{
		connectToMachine(machine, windowsSessionID, 0, false, false);
	}

	/**
	 * Connect to the named machine in the specified mode.
	 */
	public void connectToMachine(final Machine machine, final String windowsSessionIDRequested, final int mode, final boolean requestConnection, final boolean viewOnly)
	{
		connectToMachine(machine, windowsSessionIDRequested, mode, requestConnection, viewOnly, null);
	}
	
	/**
	 * Connect to the named machine in the specified mode.
	 */
	public void connectToMachine(final Machine machine, final String windowsSessionIDRequested, final int mode, final boolean requestConnection, final boolean viewOnly, final TechClient.PortForwardRequest portForwardRequest)
	{
		if (client.amOverMachineLimit())
		{
			TrialUtils.overMachineLimitPopup((RootPaneContainer)getRootComponent().getRootPane().getParent(),
						getRootComponent(), client);
			return;
		}
		
		new Thread("ConnectMachineThread")
		{
			public void run ()
			{
				if (machine.isAvailable() && !machine.needsUpgrading())
				{
					if (!checkAndShowWarnings(machine))
						return;

					String windowsSessionID = windowsSessionIDRequested;
					// An empty session ID is treated like no session ID, so callers may pass
					// either.
					if (windowsSessionID != null && windowsSessionID.length() == 0)
						windowsSessionID = null;
					
					try
					{	
						// A connection request is required when either the caller asks for one or
						// the user's permissions demand one; the timeout comes from the tech user.
						boolean mustRequestConnection = requestConnection || client.getTechUser().getPermissions().mustRequestConnection();
						long timeout = client.getTechUser().requestConnectionTimeout;
						
						client.startClient(machine.getMachineID(),  true, true, mode, mustRequestConnection, timeout, viewOnly, WindowBoundsUtil.getDesiredWindowBounds(), windowsSessionID, portForwardRequest);
					}
					catch (MonitoringOnlyException x)
					{
						MonitoringOnlyUtil.disallowedPopup((RootPaneContainer)getRootComponent().getRootPane().getParent(), getRootComponent());
					}
					catch (Exception e)
					{
						e.printStackTrace();
						SHGlassOptionPane.showMessageDialog((RootPaneContainer)getRootComponent().getRootPane().getParent(),
								Language.get("CONNECTION_FAILED")+": "+e, Language.get("CONNECTION_FAILED"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
					}
				}
			}
		}.start();
	}
	
	/**
	 * Terminate the named session.
	 * @param object
	 */
	public void terminateSession(AbstractSession object)
	{
		try
		{
			if (object instanceof AccessSession)
			{
				AccessSession session = (AccessSession)object;
				try
				{
					if (session.isAppTunnelSession())
					{
						System.out.println("[AccessPanel] Terminating app tunnel first");
						AppTunnelUI.AppTunnelMessageListener[] allListeners = AppTunnelUIRepository.INSTANCE.getAllListenersFor(session.getMachine().getMachineID());
						for (AppTunnelUI.AppTunnelMessageListener listener:allListeners)
						{
							if (listener.matches(session))
							{
								System.out.println("[AccessPanel] App tunnel match found. Terminating now.");
								listener.terminate();
								break;
							}
						}
					}
				}
				catch (Throwable t)
				{
					t.printStackTrace();;
				}
				
				client.killSession(session);
				Machine machine = session.getMachine();
				machine.getActiveSessions().remove(session);
				
				machineModel.updateMachine(machine);
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Notify the panel that the model's stats have changed.
	 */
	public void notifyOfContentsStatsChange(ContentsMetrics stats)
	{
		if (machineContentsPanel != null)
			machineContentsPanel.updateUIWithMetrics(stats);
	}

	/**
	 * Rename the provided machine.
	 */
	public void setElementName(MachineGroup parent, Machine machine, MachineName newMachineName)
	{
		client.renameMachine(machine.getMachineID(), newMachineName);
		boolean restoreSelection = machineContentsPanel.isMachineSelected(machine);
		machineModel.renameElement(parent, machine, newMachineName);		
	    if (restoreSelection)
	        machineContentsPanel.ensureMachineIsSelected(parent, machine);
	}

	/**
	 * Switch the monitoring state of the machines in the provided selection.
	 */
	public void setMonitoring(MachineSelection machine, boolean on)
	{
		ArrayList<String> ids = new ArrayList<String>();
		for (Machine m : machine)
			ids.add(m.getMachineID());
		try
		{
			client.switchMonitoring(on, ids);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Move several elements to the given group.
	 */
	public void moveElements(Machine[] machines, MachineGroup group)
	{
		System.out.println("[AccessPanel] Moving "+machines.length+" machines to "+group);
		client.moveMachines(machines, machineModel.getGroupPath(group));
	}
	
	/**
	 * Return whether the details panel is visible.
	 */
	public boolean isDetailsPanelVisible()
	{
		return rootComponent.isDetailsPanelVisible();
	}
	
	/**
	 * Switch the visibility of the details panel.
	 */
	public void setDetailsPanelVisiblity(boolean isVisible)
	{
		rootComponent.setDetailsPanelVisible(isVisible);
		machineContentsPanel.setDetailsPanelIsShowing(isVisible);
		TechProperties.INSTANCE.setPropAndSave(TechProperties.ACCESS_PANEL_DETAILS_VISIBLE, Boolean.toString(isVisible));
	}
	
	/**
	 * Shared between the overlay's click handler, the zoom button and BigScreenRequestThread;
	 * clearing it ends the fetch loop after its current pass.
	 */
	private boolean bigScreenshotON = false;
	/**
	 * Show a big screenshot.
	 */
	public void showBigScreenshot(Machine machine)
	{
		System.out.println("[AccessPanel] Showing large screenshot");
		
		JRootPane rootPane = SwingUtilities.getRootPane(rootComponent.getRootComponent());
		RootPaneContainer container = (RootPaneContainer)rootPane.getParent();
		final JLayeredPane layeredPane = container.getLayeredPane();
		layeredPane.setOpaque(true);
		
		final GbPanel test = new GbPanel()
		{
			public void paintComponent (Graphics g)
			{
				// Fills with semi-transparent grey before painting children, so the content
				// underneath stays dimly visible.
				g.setColor(new Color(100, 100, 100, 150));
				g.fillRect(0, 0, getWidth(), getHeight());
				super.paintComponent(g);
			}
		};
		
		ArrowedProgressBar bar = new ArrowedProgressBar(Color.WHITE);
		bar.getRootComponent().setOpaque(false);
		bar.on();
		test.setLayout(new GridLayout(1,1));
		test.add(bar.getRootComponent(), 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		test.setOpaque(false);
		test.setBounds(container.getContentPane().getBounds());
		container.getLayeredPane().addComponentListener(new ComponentAdapter()
				{
					public void componentResized (ComponentEvent e)
					{
						test.setBounds(e.getComponent().getBounds());
					}
				});
		test.addMouseListener(new MouseAdapter()
		{
			public void mouseReleased (MouseEvent e)
			{
				bigScreenshotON = false;
				layeredPane.remove(test);
				layeredPane.revalidate();
				layeredPane.repaint();
			}
		});
				
		bigScreenshotON = true;
		layeredPane.add(test, JLayeredPane.MODAL_LAYER);
		layeredPane.revalidate();
		layeredPane.repaint();
		
		synchronized(BIG_SCREEN_LOCK)
		{
			if (bigScreenRequestThread != null)
				bigScreenRequestThread.die();
			bigScreenRequestThread = new BigScreenRequestThread(machine, test, machineDetailsPanel.getSelectedScreen());
		}
	}
	
	/**
	 * Guards replacement of bigScreenRequestThread, so two calls to showBigScreenshot can't both
	 * leave a live fetch thread behind.
	 */
	private final Object BIG_SCREEN_LOCK = new Object();
	private BigScreenRequestThread bigScreenRequestThread = null;
	
	/**
	 * Fetches full-size screenshots for one machine until the overlay closes or die is called. The
	 * constructor starts the thread itself.
	 */
	private class BigScreenRequestThread extends Thread
	{
		private final Machine machine;
		/**
		 * Set by die() from another thread and polled by the loop; it is read without
		 * synchronisation.
		 */
		private boolean die = false;
		private final GbPanel contentPanel;
		private final int screenSelectionStart;
		
		BigScreenRequestThread (Machine machine, GbPanel test, int screenSelectionStart)
		{
			super("BigScreenRequestThread");
			contentPanel = test;
			this.machine = machine;
			this.screenSelectionStart = screenSelectionStart;
			start();
		}
		
		public void die()
		{
			die = true;
		}
		
		/**
		 * Builds one image panel that is reused on every pass, with screen arrows only when the
		 * machine reports more than one screen. The loop then fetches an image, posts a swap of
		 * the overlay content to the image panel, sets the image and its width, and paces itself
		 * before the next fetch.
		 */
		public void run ()
		{
			final ScaledShadowImagePanel imagePanel = new ScaledShadowImagePanel(null);
			imagePanel.useDarkerBorder();
			imagePanel.setCenter(true);
			imagePanel.setShowHoverZoom(false);
			imagePanel.setColor(AccessStyle.TREE_SELECTION_COLOR, ColorUtils.getTransparentVersion(AccessStyle.TREE_SELECTION_COLOR, 150));
			
			MachineInfo info = machine.getMachineInfo();
			if (info != null)
				imagePanel.setShowArrows(info.getScreenCount() > 1, info.getScreenCount(), screenSelectionStart);
			else
				imagePanel.setShowArrows(false, 0, screenSelectionStart); // should not happen
			
			imagePanel.setOpaque(false);
			imagePanel.setBackground(new Color(0, 0, 0, 0));
			imagePanel.setShadowPanelListener(new ScaledShadowImagePanel.ShadowPanelListener() {
				// Zoom closes the overlay the same way a click does, detaching the panel from
				// whatever parent it has at that moment.
				public void zoomPressed ()
				{
					bigScreenshotON = false;
					Container layeredPane = contentPanel.getParent();
					if (layeredPane != null)
					{
						layeredPane.remove(contentPanel);
						layeredPane.repaint();
					}
				}
				
				// Arrows switch the monitored screen with the big flag set, so later fetches
				// return the new screen.
				public void leftPressed() { changeMonitoredScreen(machine.getMachineID(), false, true); }
				public void rightPressed() { changeMonitoredScreen(machine.getMachineID(), true, true); }
			});

			while (bigScreenshotON && !die)
			{
				// request and update image...
				long T = System.currentTimeMillis();
				try
				{
					System.out.println("[AccessPanel] Requesting big screenshot");
					final Image bigScreen = client.getBigScreen(machine.getMachineID());
					SwingUtilities.invokeLater(new Runnable() { public void run () { contentPanel.removeAll(); contentPanel.add(imagePanel, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE); contentPanel.revalidate(); contentPanel.repaint(); }});
					imagePanel.setImage(bigScreen);
					imagePanel.setWidth(bigScreen.getWidth(null));
					// Rechecked after the blocking fetch so a replaced thread stops before
					// repainting over its successor's panel.
					if (die)
						return;
					contentPanel.revalidate();
					contentPanel.repaint();
				}
				catch (Exception e) { e.printStackTrace(); }
				T = System.currentTimeMillis() - T;
				System.out.println("[AccessPanel] Took "+T+"ms to fetch big screenshot");
				try 
				{
					// With the switch on, each cycle aims for 20 ms: a 5 ms fetch sleeps 15 ms and
					// a 30 ms fetch doesn't sleep. Otherwise it waits at least 500 ms or as long
					// as the fetch took: 200 ms gives 500, 800 ms gives 800.
					if  (Switches.SH_1575_bigScreensAsap)
					{
						long delta = 20 - T;
						if (delta > 0)
							Thread.sleep(delta);
					}
					else
						Thread.sleep(Math.max(500, T)); 
				} 
				catch (Exception x) {}
			}
		}
	}

	/**
	 * Show the upgrade dialog for the named machines
	 */
	public void upgradeMachines(Machine[] machine)
	{
		ArrayList<Machine> machineList = new ArrayList<Machine>(machine.length);
		Collections.addAll(machineList, machine);	
		
		final MachineGroup updateGroup = IconnedMachineGroup.newIconnedGroup(Language.get("UPGRADING")+"...", ImageLoader.getImageIcon("images/svg/machine-state/upgrade.svg,16"));
        ServiceUIListener upgradeListener = new StopOrUpdateServiceListener(updateGroup, false);
		UpdateMachineFilter filter = new UpdateMachineFilter(getTechClient(), machineList, updateGroup, upgradeListener);

        machineModel.addFilterProcessor(filter, updateGroup, false);		
	}

	/**
	 * Set the machines to auto update their services.
	 * 
	 * @param machines
	 * @param autoUpdate
	 */
	public void setAutoUpdating(final Machine[] machines, final boolean autoUpdate) 
	{
		System.out.println("[AccessPanel] Auto restart "+machines.length+" machines is "+autoUpdate);
		
		// spawn a new thread to do this
		new Thread("AutoRestartThread")
		{
			public void run ()
			{
				try { client.setAutoUpdateServices(machines, autoUpdate); }
				catch (Exception e) { e.printStackTrace(); }
			}	
		}.start();
	}
	
	/**
	 * Configuration, visibility and app display requests are passed straight to the details panel
	 * or the root layout.
	 */
	public void configureRemoteMachinesNotification(Machine[] availableMachines)
	{
		machineDetailsPanel.configureNotification(availableMachines);
	}

	public void configureRemoteMachine(Machine machine)
	{
		machineDetailsPanel.configureMachine(machine);
	}

	public void showPreconfiguredAccessApps ()
	{
		machineDetailsPanel.showPreconfiguredAccessApps();
	}

	public void setContentsPanelVisible(boolean visible)
	{
		rootComponent.setContentsPanelVisible(visible);
	}

	public void setHierarchyPanelVisible(boolean visible)
	{
		rootComponent.setHierarchyPanelVisible(visible);
	}

	/**
	 * Sends one notification request covering every listed machine ID; failures are only logged.
	 */
	public void doRemoteMachinesNotification(Machine[] machines, String heading, String message)
	{
		ArrayList<String> ids = new ArrayList<String>();
		for (Machine machine : machines)
			ids.add(machine.getMachineID());
		try
		{
			client.doRemoteMachineNotifications(ids, heading, message);
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
	}
	
	/**
	 * Puts machines into groups by network: a WAN address equal to one of the machine's own
	 * adapter addresses, or the loopback address, maps to the shared "(server network)" key; any
	 * other WAN address, including null, is used as the key itself.
	 */
	private String getWanID (String wan, NetAdapter[] lans)
	{
		for (NetAdapter lan : lans)
			if (SafeCmp.equal(wan, lan.ip))
				return "(server network)";
		if (wan != null && wan.equals("127.0.0.1"))
			return "(server network)";
		return wan;
	}

	/**
	 * Wakes offline machines through online machines on the same network. Online machines with
	 * info are grouped by getWanID. For each offline machine with info, three senders are drawn at
	 * random from the group with the same key (duplicates are possible, so with two candidates one
	 * sends at least twice) and each buffers a wake request carrying the target's adapters. All
	 * buffered requests are then sent in one flush.
	 */
	public void doWakeOnLan(Machine[] offlineMachines)
	{
		MapOfLists<String,Machine> map = new MapOfLists<String,Machine>(true);
		Iterator<Machine> onlines = machineModel.getDescendentElements(machineModel.getOnlineFilterGroup());
		while (onlines.hasNext())
		{
			Machine online = onlines.next();
			MachineInfo info = online.getMachineInfo();
			if (info != null)
			{
				String wanip = info.getWanIP();
				NetAdapter[] na = info.getNetAdapters();
				String wanID = getWanID(wanip, na);
				if (CentralDebugging.MUPLOAD_WOL)
					System.out.println("[WOL] Online machine "+online.getMachineName()+" = "+wanID);
				map.add(wanID, online);
			}
		}
		Random r = new Random();
		for (Machine offline : offlineMachines)
		{
			MachineInfo info = offline.getMachineInfo();
			if (info != null)
			{
				if (CentralDebugging.MUPLOAD_WOL)
					System.out.println("[WOL] Asked to wake "+offline.getMachineName());
				String wanip = info.getWanIP();
				NetAdapter[] na = info.getNetAdapters();
				for (int i=0;i<na.length;i++)
					if (CentralDebugging.MUPLOAD_WOL)
						System.out.println("[WOL] Will wake "+na[i].ip+" / "+na[i].mac);
				String wanID = getWanID(wanip, na);
				if (CentralDebugging.MUPLOAD_WOL)
					System.out.println("[WOL] target WAN ID is "+wanID);
				List<Machine> possible = map.get(wanID);
				if (possible == null)
				{
					if (CentralDebugging.MUPLOAD_WOL)
						System.out.println("[WOL] no online machines that appear to be able to wake target");
				}
				else
				{
					for (int z=0;z<3;z++)
					{
						Machine from = possible.get(r.nextInt(possible.size()));
						client.bufferWolRequest(from, na);
					}
				}
			}
			else
			{
				if (CentralDebugging.MUPLOAD_WOL)
					System.out.println("[WOL] No machine info for "+offline.getMachineName());
			}
		}
		
		try
		{
			client.doBufferedWolsNow();
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
	}

	/**
	 * Asks for confirmation only when enabling the stop; clearing it goes straight to the client.
	 */
	public void setStopWhenNextOnline(Machine[] machines, boolean stop)
	{
		if (stop)
		{
			boolean isOK = SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(rootComponent.getRootComponent()), 
					Language.get("DISABLE_SG_SERVICE_CONFIRM2"),
					Language.get("DISABLE_SG_SERVICE2"), 
					ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"),
					Language.get("KICK_USER"), 
					Language.get("CANCEL")
					);
			if (!isOK)
				return;
		}
        
		ArrayList<String> machineIDs = new ArrayList<String>();
		for (Machine m : machines)
			machineIDs.add(m.getMachineID());
        try { client.setStopOnNextRegister(machineIDs.toArray(new String[0]), stop); }
        catch (Exception ex) { ex.printStackTrace(); }
	}

	/**
	 * After confirmation, forget the offline machines and stop the available ones.
	 */
	public void stopOrForgetMachines(Machine[] machines)
	{
		int availableCount = 0;
		int offlineCount = 0;
		for (Machine m : machines)
		{
			if (m.isAvailable())
				availableCount++;
			else
				offlineCount++;
		}
		
		boolean allForget = offlineCount == machines.length;
		boolean isOK = false;
		
		if (!allForget)
		{
			isOK = SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(rootComponent.getRootComponent()), 
					Language.get("DISABLE_SG_SERVICE_CONFIRM2"),
					Language.get("DISABLE_SG_SERVICE2"), 
					ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"),
					Language.get("KICK_USER"), 
					Language.get("CANCEL")
					);
		}
		else
		{
			isOK = SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(rootComponent.getRootComponent()), 
					Language.get("FORGET_SG_SERVICE_CONFIRM2"),
					Language.get("FORGET_SG_SERVICE2"), 
					ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"),
					Language.get("ACCESS_FORGET"), 
					Language.get("CANCEL")
					);
		}
		
		if (!isOK)
			return;
		
		ArrayList<Machine> offline = new ArrayList<Machine>();
		ArrayList<Machine> stop = new ArrayList<Machine>();
		for (Machine machine : machines)
		{
			if (!machine.isAvailable())
				offline.add(machine);
			else
				stop.add(machine);
		}
		
		final Machine[] offlineMachineArray = offline.toArray(new Machine[0]);
		Runnable task = new Runnable()
		{
			public void run ()
			{
				machineModel.removeElements(offlineMachineArray);
			}
		};
		// On the event dispatch thread the model removal goes to the pool; elsewhere it runs
		// inline before the server call.
		if (SwingUtilities.isEventDispatchThread())
			uiThreadPool.runAsync(task);
		else
			task.run();
		
		try { client.removeOfflineMachine(offlineMachineArray); }
		catch (Exception ex) { ex.printStackTrace(); }
		
		if (stop.size() > 0)
		{
			MachineGroup stopGroup = IconnedMachineGroup.newIconnedGroup(Language.get("STOP_SG_STOPPING")+"...",
					ImageLoader.getImageIcon("images/svg/computing/power-off.svg,16"));
	        ServiceUIListener stopListener = new StopOrUpdateServiceListener(stopGroup, true);
			StopMachineFilter filter = new StopMachineFilter(getTechClient(), stop, stopGroup, stopListener);

	        machineModel.addFilterProcessor(filter, stopGroup, false);
		}
	}
	 
	/**
	 * Used by both upgrade and stop groups; isStop decides whether a finished machine leaves the
	 * model entirely or only the filter. machineGroup can be replaced through setRoot, and
	 * filterProcessor must be set before any upgrade machine is cleared.
	 */
	private class StopOrUpdateServiceListener implements ServiceUIListener
	{
		private MachineGroup machineGroup;
		private TreeNodeFilterProcessor filterProcessor;
		private final boolean isStop;

		public StopOrUpdateServiceListener(MachineGroup machineGroup, boolean isStop)
		{
			this.isStop = isStop;
			this.machineGroup = machineGroup;
		}
		public void setRoot(MachineGroup group) {
			machineGroup = group;
		}
		
		public void startedProcessing(Machine machine) {
			MachineUIMetadata metadata = MachineMetadataUtil.getMetadataFor(machine);
			metadata.setIcon(progressBar);
		}
		
		/**
		 * The result is an Integer code. Success shows a tick and clears the machine two seconds
		 * later on a new Timer thread. Credential and machine-password failures show a padlock,
		 * errors show a warning, and any other code leaves the progress icon in place.
		 */
		public void endedProcessing(Machine machine, Object resultObject) 
		{
			int result = (Integer)resultObject;
			
			if (result == AbstractServiceUtil.RESULT_OK)
			{
				MachineUIMetadata metadata = MachineMetadataUtil.getMetadataFor(machine);
				metadata.setIcon(computerIconOk);
				
				machineContentsPanel.getRootComponent().repaint();
				
				Timer timer = new Timer();
				timer.schedule(new TimerTask() 
				{
					public void run() 
					{
						clearMachine(machine);
					}
				}, 2000);
			}
			else
			{
				MachineUIMetadata metadata = MachineMetadataUtil.getMetadataFor(machine);
				if (result == AbstractServiceUtil.RESULT_CREDENTIALS)
					metadata.setIcon(computerPadlock);
				else if (result == AbstractServiceUtil.RESULT_MACHINE_PASSWORD)
					metadata.setIcon(computerPadlock);
				else if (result == AbstractServiceUtil.RESULT_ERROR)
					metadata.setIcon(computerIconError);
				
				machineContentsPanel.getRootComponent().repaint();
			}
		}
		
		/**
		 * Stop: the machine is removed from the model, off the event dispatch thread when called
		 * from it. Upgrade: its icon metadata is cleared and it is taken out of the filter, which
		 * has to be an UpdateMachineFilter.
		 */
		private void clearMachine(Machine machine)
		{
			if (isStop)
			{
				Runnable task = new Runnable()
				{
					public void run ()
					{
						machineModel.removeElements(new Machine[] { machine });
					}
				};
				
				if (SwingUtilities.isEventDispatchThread())
					uiThreadPool.runAsync(task);
				else
					task.run();
			}
			else
			{
				machine.setUIMetadata(null);
				machineContentsPanel.getRootComponent().repaint();
				machineModel.removeMachineFromFilter(machine, filterProcessor);	
				((UpdateMachineFilter)filterProcessor).removeMachine(machine);
			}
		}
		
		/**
		 * Removes the temporary group and everything in it, then reselects the available machines
		 * group so the user isn't left on a group that no longer exists.
		 */
		public void finish() {
			machineModel.removeAllGroupsAndMachines(machineGroup);
			setSelectedGroup(AccessPanel.this, machineModel.getAvailableMachinesGroup());
		}
		public void setFilterProcessor(TreeNodeFilterProcessor filterProcessor) {
			this.filterProcessor = filterProcessor;
		}
		public void removeMachineFromList(Machine machine) {
			clearMachine(machine);
		}
		
	}

	/**
	 * Tracks a toolbox run group; results and status updates go to the RunToolMachineFilter's UI,
	 * so setFilterProcessor must have been called before any response arrives.
	 */
	private class RunToolServiceListener implements ServiceUIListener
	{
		private MachineGroup machineGroup;
		private TreeNodeFilterProcessor filterProcessor;
	
		public RunToolServiceListener(MachineGroup machineGroup)
		{
			this.machineGroup = machineGroup;
		}
		
		public void startedProcessing(Machine machine) {
			MachineUIMetadata metadata = MachineMetadataUtil.getMetadataFor(machine);
			metadata.setIcon(progressBar);
		}
		
		public void setRoot(MachineGroup group) {
			machineGroup = group;
		}
		
		/**
		 * Unlike the stop and upgrade listener, a finished machine stays in the group with a tick
		 * or error icon until it is removed explicitly; any non-empty pre-launch error counts as
		 * failure.
		 */
		public void endedProcessing(Machine machine, Object resultObject) 
		{
			ToolBoxResult result = (ToolBoxResult)resultObject;
			((RunToolMachineFilter)filterProcessor).getUi().setResult(machine, result);
			
			MachineUIMetadata metadata = MachineMetadataUtil.getMetadataFor(machine);
			if (result.preLaunchError != null && result.preLaunchError.length() > 0)
				metadata.setIcon(computerIconError);
			else
				metadata.setIcon(computerIconOk);
				
			machineContentsPanel.getRootComponent().repaint();
		}
		
		public void finish() {
			machineModel.removeAllGroupsAndMachines(machineGroup);
			setSelectedGroup(AccessPanel.this, machineModel.getAvailableMachinesGroup());
		}
		public void setFilterProcessor(TreeNodeFilterProcessor filterProcessor) {
			this.filterProcessor = filterProcessor;
		}
		/**
		 * Removing the last machine can cause the group to disappear from the model; when it has,
		 * finish reselects the available group.
		 */
		public void removeMachineFromList(Machine machine) {
			machine.setUIMetadata(null);
			machineContentsPanel.getRootComponent().repaint();
			machineModel.removeMachineFromFilter(machine, filterProcessor);	
			((RunToolMachineFilter)filterProcessor).removeMachine(machine);
			
			if (!machineModel.groupExistsEquals(null, machineGroup))
				finish(); // the group no longer exists, so finish up
		}
		
		public void updateProcessing(Machine machine, ToolBoxStatus statusUpdate) 
		{
			((RunToolMachineFilter)filterProcessor).getUi().updateStatus(machine, statusUpdate);
		}
		
	}
		
	/**
	 * Non-null while a save is pending; changes made during the wait are folded into that save
	 * instead of starting another thread.
	 */
	private SaveXMLThread currentSaveThread = null;
	private final Object SAVE_LOCK = new Object();
	
	/**
	 * Each filter-processor change asks for a save, but a new thread is created only when none is
	 * pending.
	 */
	private class SaveStateListener extends MachineModelChangeAdapter
	{
		public void filterProcessorChanged()
		{
			synchronized(SAVE_LOCK)
			{
				if (currentSaveThread == null)
					currentSaveThread = new SaveXMLThread();
			}
		}
	}
	
	/**
	 * Starts itself on construction and waits one second so bursts of changes share one save: five
	 * changes within that second give a single write. The XML is generated and stored under
	 * SAVE_LOCK, and the field is cleared there, so the next change schedules a fresh save.
	 */
	private class SaveXMLThread extends Thread
	{
		public SaveXMLThread ()
		{
			super("Access Panel Save Thread");
			start();
		}
		
		public void run ()
		{
			System.out.println("[AccessPanel] Requested state save.");
			
			try { Thread.sleep(1000); }
			catch (InterruptedException e) { e.printStackTrace(); }
			
			
			synchronized(SAVE_LOCK)
			{
				String xml = saveStateToXML();
				System.out.println(xml);
				TechProperties.INSTANCE.setPropAndSave(TechProperties.ACCESS_PANEL_CONFIG, xml);
				currentSaveThread = null;
			}
		}
	}
	/**
	 * While true, setSelectedElements ignores all calls, so a batch of selection changes doesn't
	 * refresh the details panel for each step.
	 */
	private boolean isBatchSelection = false;
	public void setBatchSelection (boolean isBatchSelection)
	{
		this.isBatchSelection = isBatchSelection;		
	}

	public JPopupMenu getMachineConnectionMenu(final Machine machine)
	{
		return getMachineConnectionMenu(machine, null);
	}

	/**
	 * Builds the connection popup for one machine. View-only is offered only for machines with a
	 * screen. File transfer and terminal are always listed but disabled when the permission is
	 * missing; terminal follows the diagnostics permission. Diagnostics and request-connection are
	 * left out when the group access keyset is enabled, and request is also left out for headless
	 * machines. Headless machines use different mode values for file transfer and diagnostics. A
	 * client must be set.
	 */
	public JPopupMenu getMachineConnectionMenu(final Machine machine, final String sessionID)
	{
		boolean isHeadless = machine.isHeadless();
		JPopupMenu popup = new JPopupMenu();

		boolean diagnosticsEnabled = client.getPermissions().canUseDiagnostics();
		boolean fileTransferEnabled = client.getPermissions().canUseFileTransfer();
		
		if (!isHeadless)
			popup.add(new JMenuItem(new AbstractAction(Language.get("CONNECT_OPTION_VIEW_ONLY"), ImageLoader.getImageIcon("images/svg/technology/screen.svg,20")) 
			{
				public void actionPerformed(ActionEvent e) 
				{
					connectToMachine(machine, sessionID, 0, false, true);	
				}
			}));
		
		JMenuItem item = new JMenuItem(new AbstractAction(Language.get("CONNECT_OPTION_FILE_TRANSFER"), ImageLoader.getImageIcon("images/svg/files-folders/copy-files.svg,20")) 
				{
					public void actionPerformed(ActionEvent e) 
					{
						connectToMachine(machine, sessionID, isHeadless ? 6 : 1, false, false);	
					}
				});
		popup.add(item);
		if (!fileTransferEnabled)
			item.setEnabled(false);
		
		if (!GroupAccessKeyset.isEnabled())
		{
			item = new JMenuItem(new AbstractAction(Language.get("CONNECT_OPTION_DIAGNOSTICS"), ImageLoader.getImageIcon("images/svg/charts/meter.svg,20")) 
					{
						public void actionPerformed(ActionEvent e) 
						{
							connectToMachine(machine, sessionID, isHeadless ? 7 : 2, false, false);	
						}
					});
			popup.add(item);
			if (!diagnosticsEnabled)
				item.setEnabled(false);
		}
		
		item = new JMenuItem(new AbstractAction(Language.get("CONNECT_OPTION_TERMINAL"), ImageLoader.getImageIcon("images/svg/computing/terminal.svg,20")) 
				{
					public void actionPerformed(ActionEvent e) 
					{
						connectToMachine(machine, sessionID, 4, false, false);	
					}
				});
		popup.add(item);
		if (!diagnosticsEnabled)
			item.setEnabled(false);
		
		
		if (!GroupAccessKeyset.isEnabled() && !isHeadless)
		{
			popup.add(new JPopupMenu.Separator());
			popup.add(new JMenuItem(new AbstractAction(Language.get("CONNECT_OPTION_REQUEST"), ImageLoader.getImageIcon("O[images/svg/chat/chat-question.svg,20 | images/svg/dialogs/question.svg,10]")) 
				{
					public void actionPerformed(ActionEvent e) 
					{
						connectToMachine(machine, sessionID, 0, true, false);	
					}
				}));
		}
		
		return popup;
	}

	/**
	 * Failures are logged only; the caller isn't told the notes weren't saved.
	 */
	public void setNotes(Machine machine, String newText)
	{
		try { client.setNotes(machine, newText); }
		catch (Throwable t) { System.out.println("[WARNING] Unable to save notes for "+machine.getMachineID()); t.printStackTrace(); }
	}
	
	public void setWarnings(Machine machine, String newText)
	{
		try { client.setWarnings(machine, newText); }
		catch (Throwable t) { System.out.println("[WARNING] Unable to save warnings for "+machine.getMachineID()); t.printStackTrace(); }
	}

	/**
	 * Switch the monitoring of an entire group on or off.
	 */
	public void setMonitoring(MachineGroup group, boolean on)
	{
		ArrayList<String> ids = new ArrayList<String>();
		for (Machine machine : group.getElements())
			ids.add(machine.getMachineID());
		try
		{
			client.switchMonitoring(on, ids);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	public void setMonitoring(Machine machine, boolean on)
	{
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(machine.getMachineID());
		try
		{
			client.switchMonitoring(on, ids);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Test hook that opens a mini session and prints whether it is elevated; all failures are
	 * logged only.
	 */
	public void testMiniSession(Machine machine)
	{
		try
		{
			System.out.println("TESTING - requesting mini session to "+machine.getMachineID());
			MiniClient mc = client.startMiniSession(machine.getMachineID());
			System.out.println("TESTING - got back MiniClient");
			System.out.println(mc.isElevated());
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	/**
	 * Retrieve the service logs via SecMsg for the provided machine with the given password.
	 * @throws Exception
	 */
	public byte[] getServiceLogsFor(Machine machine, String password) throws Exception
	{
		return client.getLogsViaSecMsg(machine.getMachineID(), password);
	}


	/**
	 * Ignores layouts where the centre divider is at zero or less. Positions are stored in
	 * unscaled units, so loadAndSetHierarchyLayoutSize can scale them for whatever display is in
	 * use next time.
	 */
	public void hierarchyResized(int leftSplitLocation, int centreSplitLocation)
	{
		if (centreSplitLocation > 0)
		{
			int unscaledLeft = QuaneVikLookAndFeel.unscale(leftSplitLocation);
			int unscaledCentre = QuaneVikLookAndFeel.unscale(centreSplitLocation);
			
			LocalProperties.INSTANCE.setPropAndSaveIn(LocalProperties.PROP_ACCESS_HIERARCHY, unscaledLeft+","+unscaledCentre, 1000);
			TechProperties.INSTANCE.setPropAndSaveIn(TechProperties.DEPRECATED_PROP_ACCESS_HIERARCHY, unscaledLeft+","+unscaledCentre, 3000);
		}
	}

	/**
	 * Nothing is sent unless the user confirms the block dialog.
	 */
	public void setBlockMachine(Machine[] machines)
	{
		boolean isOK = SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(rootComponent.getRootComponent()), 
				Language.get("BLOCK_DESC"),
				Language.get("BLOCK_TITLE"), 
				ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"),
				Language.get("ACCESS_BLOCK"), 
				Language.get("CANCEL")
				);
		
		
		if (!isOK)
			return;
		try
		{
			client.addBlockedMachines(machines);
		}
		catch (Exception ex) { ex.printStackTrace(); }
	}

	/**
	 * Queues the toolbox run on the server for when the machines next come online; failures are
	 * only logged.
	 */
	public void setRunToolBoxWhenNextOnline(Machine[] machines, boolean enable, ToolBoxItem item, int maximumSessionsToUse)
	{
		try
		{
			System.out.println("[AccessPanel] Asked to queue toolbox run for "+machines.length+" machines");
			client.setRunToolWhenNextOnline(machines, enable, item, maximumSessionsToUse);
		}
		catch (Exception ex) { ex.printStackTrace(); }
	}
	
	public void setMigrateWhenNextOnline(Machine[] offlineMachines, boolean enable, String add,
			String remove)
	{
		try
		{
			System.out.println("[AccessPanel] Asked to queue migrate offline services.");
			System.out.println("[AccessPanel] Migration count is "+offlineMachines.length+" add:"+add+", remote:"+remove);
			client.setMigrateWhenNextOnline(offlineMachines, enable, add, remove);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Migrates services on machines that are online now; the offline variant above queues the same
	 * change for their next connection.
	 */
	public void migrateServices (Machine[] availableMachines, String add, String remove)
	{
		try
		{
			System.out.println("[AccessPanel] Asked to migrate services.");
			System.out.println("[AccessPanel] Migration count is "+availableMachines.length+" add:"+add+", remote:"+remove);
			client.migrateServices(availableMachines, add, remove);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private ToolBox toolBox;
	public void setToolBox(ToolBox toolBox)
	{
		this.toolBox = toolBox;
	}

	public ToolBox getCurrentToolBox()
	{
		return toolBox;
	}

	/**
	 * Only machines whose OS base type matches the item's target go into the temporary run group,
	 * and the group is selected so its progress is shown. Resources are synced before the run. The
	 * returned run ID is stored on the filter, and if the request throws, every machine still
	 * pending is ended with an error result.
	 */
	public void runToolBoxItem(Machine[] selected, ToolBoxItem item, int maximumSessionsToUse)
	{
		ArrayList<Machine> machineList = new ArrayList<Machine>(selected.length);

		for (Machine m : selected)
		{
			if (item.getTargetOperatingSystem() == m.getOsBaseType())
				machineList.add(m);
		}
		MachineGroup updateGroup = RunToolMachineGroup.newRunToolMachineGroup(item.getName()+"...", ImageLoader.getImageIcon("images/svg/general/box.svg,16"));
		// When the name is taken, single spaces are appended one at a time: "Tool..." becomes
		// "Tool... " and then "Tool...  " until the model has no equal group.
		String suffix = " ";

		// pick a group name that is not already in use
		while (machineModel.groupExistsEquals(null, updateGroup))
		{
			updateGroup = RunToolMachineGroup.newRunToolMachineGroup(item.getName()+"..."+suffix, ImageLoader.getImageIcon("images/svg/general/box.svg,16"));
			suffix += " ";
		}
		RunToolServiceListener runToolListener = new RunToolServiceListener(updateGroup);
		RunToolMachineFilter filter = new RunToolMachineFilter(getTechClient(), machineList, updateGroup, runToolListener, item);
	
		machineModel.addFilterProcessor(filter, updateGroup, false);
		
		System.out.println("[AccessPanel] Requesting toolbox item "+item.getName()+" to be run on "+selected.length+" machines");
		
		setSelectedGroup(this, updateGroup);
		
		// Creating the listener marks every selected machine as started, so all of them show the
		// progress icon before the request is sent.
		ToolboxItemResponseListener listener = new ToolboxItemResponseListener(selected, runToolListener);
		ToolBoxConstants.syncResources(client, null, item, null);
		try 
		{ 
			long runID = client.runToolboxItem(selected, item, listener, maximumSessionsToUse); 
			filter.setRunID(runID);
		}
		catch (Exception x) 
		{
			x.printStackTrace();
			listener.endProcessingOfUnfinishedMachines(x);
		}
	}
	
	
	/**
	 * Keeps the machines that haven't reported a final result, so a failed request can end exactly
	 * those. The list lock covers both the response path and the error path.
	 */
	private class ToolboxItemResponseListener implements MachineResponseListener
	{		
		private final ArrayList<Machine> machinesList = new ArrayList<Machine>();
		
		private final RunToolServiceListener runToolListener;
		
		public ToolboxItemResponseListener(Machine[] selected, RunToolServiceListener runToolListener)
		{
			this.runToolListener = runToolListener;
			
			for (Machine m : selected)
			{
				synchronized (machinesList)
				{
					machinesList.add(m);
				}
				runToolListener.startedProcessing(m);
			}
		}
		
		/**
		 * Every machine still pending gets the same error result, built once from the exception.
		 */
		public void endProcessingOfUnfinishedMachines(Exception reason)
		{
			synchronized (machinesList)
			{
				ToolBoxResult error = ToolBoxResult.createErrorResult(reason);
				for (Machine m : machinesList)
					runToolListener.endedProcessing(m, error);
			}
		}
		
		public void machineResponse(String machineID, Message response) 
		{	
			if (CentralDebugging.MUPLOAD_RUN_RESPONSE_VERBOSE_TC)
				System.out.println("[MUpload] Machine "+machineID+" responded with "+response.toPretty(PC.REFS));
			
			// This single fixed message type is read as a progress status; every other type is
			// treated as the final result for that machine.
			if (response.getType() == 1589706790)
			{
				ToolBoxStatus statusUpdate = ToolBoxStatus.fromMessage(response);
				
				Machine m = machineModel.getElementWithID(machineID);
				runToolListener.updateProcessing(m, statusUpdate);
			}
			else
			{
				// remove the machine from the unfinished list before notifying the listener
				Machine m = machineModel.getElementWithID(machineID);
				
				synchronized (machinesList)
				{
					machinesList.remove(m);
				}
				// Since the machine is already off the pending list, a later
				// endProcessingOfUnfinishedMachines won't report it a second time.
				ToolBoxResult responseResult = ToolBoxResult.fromMessage(response);
				runToolListener.endedProcessing(m, responseResult);
			}
		}
	}


	/**
	 * Show a present or past alert in the live UI.
	 * 
	 * @param selectedAlert
	 */
	public void showAlertInUI(LocatedAlert selectedAlert)
	{
		techUiInterface.showAlert(selectedAlert);
	}


	/**
	 * Ensure that the provided machine is selected.
	 * 
	 * @param group
	 * @param machine
	 */
	public void ensureElementSelected(MachineGroup group, Machine machine)
	{
	    machineContentsPanel.ensureMachineIsSelected(group, machine);		
	}

	/**
	 * Adjust the minimised / maximised state of the details panel.
	 */
	public void setDetailsPanelState(boolean min, boolean max)
	{
		rootComponent.setDetailsPanelState(min, max, machineDetailsPanel.getButtonBarHeight() + 1);
		if (min)
			machineDetailsPanel.setShowOnlyButtonBar(true);
		else 
			machineDetailsPanel.setShowOnlyButtonBar(false);
	}

	/**
	 * Return true if the named machine is currently marked as a favourite.
	 */
	public boolean isMachineFavourite(Machine machine)
	{
		return machineModel.isMachineFavourite(machine);
	}

	/**
	 * Set whether the provided machine is a favourite and save the panel state.
	 */
	public void setMachineFavourite(Machine machine, boolean favourite)
	{
		machineModel.setMachineFavourite(machine, favourite);
		synchronized(SAVE_LOCK)
		{
		    if (currentSaveThread == null)
				currentSaveThread = new SaveXMLThread();
		}	
	}

	/**
	 * Set the search string to search for the named machine. This is only to be called as part of automated testing.
	 * @param s
	 */
	public void debugSetSearchString(String s)
	{
		machineContentsPanel.debugSetSearchString(s);
	}

	/**
	 * Subscribe to additional expensive thumbnails. 
	 * 
	 * @param paintedMachines
	 */
	public void subscribeToExpensiveThumbs(ArrayList<Machine> paintedMachines)
	{
		if (client != null)
			client.subscribeToMachinesExpensive(paintedMachines, machineDetailsPanel.getSelectedMachine());
	}

	/**
	 * Change the index of the screen being viewed for the given machine in the given direction.
	 * @param machineID
	 * @param next
	 */
	public void changeMonitoredScreen(String machineID, boolean next, boolean big)
	{
		client.switchMonitoredScreen(machineID, next, big);
	}

	/**
	 * Passed straight to the client, and its exceptions go to the caller.
	 */
	@Override
	public SessionPerformance[] getPerformanceStatsFor(String[] allIDS) throws Exception
	{
		return client.getPerformanceStatsFor(allIDS);
	}
	
}

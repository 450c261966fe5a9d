/*
 * Provides a Swing controller for a machine-access tab. It builds a three-pane layout (group
 * hierarchy, machine contents, machine details) over one shared MachineTreeModel and keeps the
 * panes' selections in step. Connections, screenshots and bulk service work go through a
 * TechClient on background threads. Stop, upgrade and toolbox runs each appear as a temporary
 * filter group in the model, with per-machine status icons, and toolbox results are kept per
 * machine ID. Layout and model state are saved to properties. The constructor builds the UI and
 * starts the monitoring thread; setTechClient must then be called before any method that uses the
 * client, and it also triggers the load of the saved configuration.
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
import com.syrorio.shelp.proxy.TechGroupPermissions;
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
import com.syrorio.shelp.tech.access.model.machine.filters.ConnectedMachineFilter;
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
import com.syrorio.shelp.tech.toolbox.ToolBoxResultWrapper;
import com.syrorio.shelp.util.progress.SHProgressAnimatedIcon;
import com.syrorio.tests.Testing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import dortanix.jwutils.test.JWTesting;

import utils.message.Message;
import utils.message.MessageUtils;
import utils.progtools.MapOfLists;
import utils.progtools.OnDemandThreadPool;
import utils.string.Base64;
import utils.string.SafeCmp;
import utils.swing.ScaledShadowImagePanel;
import utils.swing.SwingUtil;
import utils.swing.components.animated.arrow.ArrowedProgressBar;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ColorUtils;
import utils.swing.images.ImageLoader;
import utils.swing.layout.CardPanel;
import utils.swing.layout.GbPanel;
import utils.swing.layout.HierarchyPanel;
import utils.switches.LocalSwitches;
import utils.switches.Switches;
import utils.udp.Acculog;

/**
 * 
 * Access tab for connecting to machines.
 * 
 *
 */
public class AccessPanel implements AccessPanelListener, HierarchyPanel.HierarchyResizeListener{

	/**
	 * Hands this panel to the HierarchyPanel as its resize listener, so divider moves come back
	 * through hierarchyResized; it supplies the hierarchy, contents and details sub-panels that
	 * initUI fills.
	 */
	private final HierarchyPanel rootComponent=new HierarchyPanel(this);
	/**
	 * Runs model removals off the event dispatch thread when stopOrForgetMachines or clearMachine
	 * is called on it; on any other thread those removals run inline instead.
	 */
	private final OnDemandThreadPool uiThreadPool=new OnDemandThreadPool("AccessPanel", 2, 1, 5);
	/**
	 * Status icons set on a machine's UI metadata by the service listeners: the padlock for
	 * credential or machine-password results, the tick for success, the warning for errors, and
	 * the animated progress icon while a machine is being processed.
	 */
	private final Icon computerPadlock=ImageLoader.getImageIcon("images/svg/general/lock.svg,16");
	private final Icon computerIconOk=ImageLoader.getImageIcon("images/svg/general/ok.svg,16");
	private final Icon computerIconError=ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16");
	private final Icon progressBar=new SHProgressAnimatedIcon();
	
	public JComponent getRootComponent() {
		return rootComponent.getRootComponent();
	}
	
	public static boolean TESTING=false;
	public static BufferedImage TEST_THUMB, TEST_SCREEN;
	/**
	 * Shared by all three panes; each pane registers as a change listener on it, so updating the
	 * model is how this class refreshes them.
	 */
	private final MachineTreeModel machineModel;
	private final AlertTreeModel alertModel;
	/**
	 * Holds the details panel; initUI wraps it in a scroll pane, and
	 * setDetailsPanelScrollPaneEnabled can later unwrap or rewrap whatever is the first child of
	 * the details area.
	 */
	CardPanel detailsCards=new CardPanel();

	private MachineDetailsPanel machineDetailsPanel;
	private MachineContentsPanel machineContentsPanel;
	private TechClient client;
	private MachineHierarchyPanel hierarchyPanel;
	private final TechUIInterfaceAPI techUiInterface;
	/**
	 * Points at the most recently constructed panel; the constructor overwrites it on each
	 * construction.
	 */
	public static AccessPanel INSTANCE;
	/**
	 * Static, so every construction replaces it with a new started thread; setTechClient passes
	 * the client on to it, and setSelectedElements asks it for details whenever exactly one
	 * machine is selected.
	 */
	private static MonitoringRequestThread mrt;
	
	public AccessPanel(
			MachineTreeModel machinesModel,
			AlertTreeModel alertModel,
			TechUIInterfaceAPI techUiInterface
	) {
		INSTANCE = this;
		this.machineModel=machinesModel;
		this.alertModel=alertModel;
		this.techUiInterface=techUiInterface;
		// The monitoring thread is started before initUI, so it exists by the time initUI's first
		// selection calls run.
		mrt=new MonitoringRequestThread();
		mrt.start();
		// initUI must run before the next two lines, because they use machineDetailsPanel, which
		// initUI creates.
		initUI();
		// From here on, every filter-processor change in the model schedules a debounced XML save
		// through SaveXMLThread.
		machineModel.addModelChangeListener(new SaveStateListener());
		rootComponent.setDetailsPanelMinimumHeight(machineDetailsPanel.getButtonBarHeight());
	}
	
	public void setTechClient(TechClient client) {
		// Until this runs, client is null, and methods that dereference it (connectToMachine,
		// terminateSession, the monitoring and migration calls) throw; only
		// subscribeToExpensiveThumbs checks for null.
		this.client=client;
		mrt.setTechClient(client);
		// The same permission object is pushed into all three panes, so their enabled actions
		// match the client that was just set.
		this.machineDetailsPanel.updateUIWithPermissions(client.getPermissions());
		this.machineContentsPanel.updateUIWithPermissions(client.getPermissions());
		this.hierarchyPanel.updateUIWithPermissions(client.getPermissions());
		// The saved model and layout are restored only once a client exists, on a separate thread
		// so the caller is not blocked.
		new LoadConfigurationThread().start();
	}
	
	public void testLaunchOneSession() {
		
		// Collects the available machines under the available-machines group whose lower-cased
		// name contains either test marker, picks one at random and connects to it. At least one
		// machine must match, because available.get(0) throws IndexOutOfBoundsException on an
		// empty list.
		ArrayList<Machine> available = new ArrayList<>();
		MachineGroup mg = machineModel.getAvailableMachinesGroup();
		// Walks every machine below the group, not only its direct children; the cast to
		// Iterator<Machine> is unchecked.
		Iterator<Machine> it = (Iterator<Machine>)machineModel. getDescendentElements(mg);
		boolean first = false;
		while(it.hasNext()) {
			Machine machine = it.next();
			if(machine.isAvailable()) {
				try {
					String name = machine.getMachineName().getName();
					System.out.println("Machine Name: " + name);
					// For example, "LabAcceptTestSessions01" lower-cases to a string containing
					// "accepttestsessions" and is kept, while "Lab01" is skipped.
					if(!name.toLowerCase().contains("accepttestsessions") && !name.toLowerCase().contains("allowtestsessions")) continue;
					System.out.println("[TESTING] adding machine "+name+" to available list");
					available.add(machine);
				} catch(Exception x) {
					System.out.println("Unable to check machine name: " + x);
					if(first) {
						first = false;
						x.printStackTrace();
					}
				}
			}
		}
		
		// Shuffling makes get(0) a random pick among the matches.
		Collections.shuffle(available);
		Machine machine = available.get(0);
		System.out.println("[TESTING] Launching session to " +machine.getMachineName());
		 // connectToMachine only starts a background thread and returns, so the five-second sleep
		 // holds the caller while the launch proceeds.
		 connectToMachine(machine);
		try {
			Thread.sleep(5000);
		}catch(Exception e) {}
		
	}
	
	public ArrayList<Machine> simulationGetMachinesMatching(Pattern match) {
		// Uses Matcher.matches, so the whole name must fit the pattern: "lab.*" accepts "lab7" but
		// not "xlab7". Machines whose name lookup throws are skipped silently, and the returned
		// list is shuffled and may be empty.
		ArrayList<Machine> available = new ArrayList<>();
		MachineGroup mg = machineModel.getAvailableMachinesGroup();
		Iterator<Machine> it = (Iterator<Machine>)machineModel. getDescendentElements(mg);
		while(it.hasNext()) {
			Machine machine = it.next();
			if(machine.isAvailable()) {
				try {
					String name = machine.getMachineName().getName();
					if(!match.matcher(name).matches()) continue;
					available.add(machine);
				} catch(Exception x) {
					
				}
			}
		}
		Collections.shuffle(available);
		System.out.println("[Simulation] Found " + available.size()+" matching machines");
		return available;
	}
	
	public void simulationLaunchOneSession(Machine machine, Message message) {
		System.out.println("[Simulation] Launching session to " +machine.getMachineName());
		// The message is serialised to bytes and Base64-encoded so it can travel as the string
		// value of the "Simulation.Step" custom property, which the seven-argument
		// connectToMachine passes on to startClient.
		String b64 = Base64.byteArrayToBase64(MessageUtils.messageToBytes(message));
		Properties custom = new Properties();
		custom.setProperty("Simulation.Step", b64);
		System.out.println("[Simulation] Custom properties: " + custom);
		// Passes mode 0, no forced connection request, full control and no port forward; only the
		// custom properties differ from a plain connection.
		connectToMachine(machine, null, 0, false, false, null, custom);
	}
	
	public void testCycleUi() {
		ArrayList<Machine> available = new ArrayList<>();
		MachineGroup mg = machineModel.getAvailableMachinesGroup();
		// Walks every machine under the available group and selects each one alone, pausing one
		// second per machine, so the calling thread is blocked for roughly one second per machine.
		Iterator<Machine> it = (Iterator<Machine>)machineModel. getDescendentElements(mg);
		while(it.hasNext()) {
			Machine machine = it.next();
			
			MachineSelection sel=new MachineSelection();
			sel.addMachines(mg, new Machine[]{machine});
			System.out.println("[TESTING] selecting machine "+machine.getMachineName());
			// Goes through the normal selection path, so it does nothing while a batch selection
			// is active.
			setSelectedElements(this, sel, true);
			
			try { Thread.sleep(1000); } catch(Exception e) {}
			
			// Only machines that are available are kept as launch candidates; unavailable ones are
			// still selected above.
			if(machine.isAvailable()) {
				System.out.println("[TESTING] adding machine to available list");
				available.add(machine);
			}
		}
		
		if(Testing.queryTestingBoolean("TEST_TECHUI_CYCLEUI_LAUNCH_ACCESS_SESSIONS")) {
			Collections.shuffle(available);
			
			// The loop is capped at two launches: with five candidates it launches two, with one
			// it launches one, and with none it launches nothing.
			for(int i=0;i<Math.min(2, available.size()); i++) {
				Machine machine = available.get(i);
				System.out.println("[TESTING] Launching session to " +machine.getMachineName());
				JWTesting.reportAttempt("Launch Session", "", 300000);
				 connectToMachine(machine);
				try {
					Thread.sleep(5000);
				}catch(Exception e) {}
			}
			
		}
		try {
			Thread.sleep(10000);
		}catch(Exception e) {}
	}

	@Override
	public void saveHierarchyPosition(int unscaledLeft, int unscaledCentre, boolean min, boolean max, boolean isUserResizing) {
		// Called with values already unscaled. For left 200, centre 600, min false and max true it
		// stores "200,600" and "false,true" in both the local properties and the deprecated tech
		// properties.
		if(CentralDebugging.HIERARCHY_SAVING){
			System.out.println("[AccessPanel][HierarchySaving] "+unscaledLeft+","+unscaledCentre+","+min+","+max+","+isUserResizing);
		}
		// The hierarchy value is set without a save of its own; the min/max call on the next line
		// in each store is the one that carries a save delay argument (1000 locally, 3000 for the
		// tech properties).
		LocalProperties.INSTANCE.setPropNoSave(LocalProperties.PROP_ACCESS_HIERARCHY, unscaledLeft+","+unscaledCentre);
		LocalProperties.INSTANCE.setPropAndSaveIn(LocalProperties.PROP_ACCESS_MIN_MAX, min+","+max, 1000);
		// also kept in the deprecated tech properties
		TechProperties.INSTANCE.setPropNoSave(TechProperties.DEPRECATED_PROP_ACCESS_HIERARCHY, unscaledLeft+","+unscaledCentre);
		TechProperties.INSTANCE.setPropAndSaveIn(TechProperties.DEPRECATED_PROP_ACCESS_MIN_MAX, min+","+max, 3000);

		// Only resizes the user drives are forwarded to the details panel; programmatic changes
		// are just stored.
		if(isUserResizing) {
			machineDetailsPanel.userResizing();
		}
	}
	
	private class LoadConfigurationThread extends Thread{
		/**
		 * Each step has its own catch, so a failed model load is logged and the layout sizes are
		 * still restored afterwards.
		 */
		public void run(){
			String accessPanelConfigXML = TechProperties.INSTANCE.getProp(TechProperties.ACCESS_PANEL_CONFIG);
			try{
				machineModel.loadFromXML(accessPanelConfigXML); // will be null if we cannot get it
			}catch(Throwable t){
				System.out.println("[AccessPanel] Load of access panel state failed: "+t.getMessage());
				t.printStackTrace();
			}
			try{
				loadAndSetHierarchyLayoutSize();
			}catch(Throwable t){
				t.printStackTrace();
			}
		}
	}

	/**
	 * Restores, in this order, details visibility, divider positions and the minimised state. Each
	 * value is looked up in the local properties first and falls back separately to the deprecated
	 * tech property.
	 */
	private void loadAndSetHierarchyLayoutSize(){
		// null means the value has never been set
		String isVisible = TechProperties.INSTANCE.getProp(TechProperties.ACCESS_PANEL_DETAILS_VISIBLE);
		// Only a stored value that parses as false hides the panel. Because parseBoolean treats
		// anything other than "true" (ignoring case) as false, a stored "no" also hides it, while
		// null or "true" leaves the panel showing.
		if(isVisible != null && !Boolean.parseBoolean(isVisible)) {
			setDetailsPanelVisiblity(false);
		}

		// try the local property first
		String property = LocalProperties.INSTANCE.getProp(LocalProperties.PROP_ACCESS_HIERARCHY);
		if(property==null){
			// fall back to the deprecated one
			property = TechProperties.INSTANCE.getProp(TechProperties.DEPRECATED_PROP_ACCESS_HIERARCHY);
		}

		String minMax=LocalProperties.INSTANCE.getProp(LocalProperties.PROP_ACCESS_MIN_MAX);
		if(minMax==null){
			// fall back to the deprecated one
			minMax = TechProperties.INSTANCE.getProp(TechProperties.DEPRECATED_PROP_ACCESS_MIN_MAX);
		}
		System.out.println("[AccessPanel] Layout sizes are " + property+" ["+minMax+"]");
		if(property!=null){
			// Stored values are unscaled and are scaled here for the current look-and-feel, the
			// inverse of hierarchyResized. For example, "200,600" becomes scale(200) and
			// scale(600); a value that does not split into exactly two parts is ignored, and a
			// non-number is caught and logged.
			String sizes[] = property.split(",");
			if(sizes.length==2){
				try{
					int leftSize = Integer.parseInt(sizes[0]);
					int centreSize = Integer.parseInt(sizes[1]);
					rootComponent.setDividerLocations(QuaneVikLookAndFeel.scale(leftSize), QuaneVikLookAndFeel.scale(centreSize));
				}catch(Throwable t){
					System.out.println("[AccessPanel] Unable to load hierarchy size configuration '"+property+"'");
				}
			}
		}
		if(minMax!=null){
			String sizes[] = minMax.split(",");
			if(sizes.length==2){
				try{
					boolean min = Boolean.parseBoolean(sizes[0]);
					boolean max = Boolean.parseBoolean(sizes[1]);
					max = false; // never start maximised
					// Only the minimised flag survives: a stored "true,true" reaches setMinMax as
					// (true, false).
					machineDetailsPanel.setMinMax(min, max);
				}catch(Throwable t){
					System.out.println("[AccessPanel] Unable to load hierarchy size configuration '"+property+"'");
				}
			}
		}
	}

	@Override
	public void setDetailsPanelScrollPaneEnabled(boolean enabled) {
		// Toggles whether the first child of the details area sits inside a scroll pane. It does
		// nothing when the area is empty or already in the requested state, and only component 0
		// is looked at.
		if(rootComponent.getDetailsPanel().getComponentCount()>0){
			Component component = rootComponent.getDetailsPanel().getComponent(0);
			// if we want to enable and the component is already a JScrollPane return
			if(enabled && component instanceof JScrollPane) return;
			// if we want to disable and we're not a JScrollPane return
			if(!enabled && !(component instanceof JScrollPane)) return;
			if(component instanceof JScrollPane){
				// Unwrapping puts the scroll pane's viewport view straight back into the details
				// area in place of the scroll pane.
				Component view = ((JScrollPane)component).getViewport().getView();
				if(view==null) view =  ((JScrollPane)component).getViewport().getView();
				rootComponent.getDetailsPanel().removeAll();
				rootComponent.getDetailsPanel().add(view);
			}else{
				// Wrapping reuses the existing component, and the border is removed in the same
				// way as the scroll pane built in initUI.
				JScrollPane detailsScrollPane= new JScrollPane(component);
				detailsScrollPane.setBorder(null);
				rootComponent.getDetailsPanel().removeAll();
				rootComponent.getDetailsPanel().add(detailsScrollPane);
			}
			// The children were swapped after layout, so revalidate and repaint are needed for the
			// change to show.
			rootComponent.getDetailsPanel().revalidate();
			rootComponent.getDetailsPanel().repaint();
		}
	}
	
	@Override
	public void showInHistoryPanel(AbstractSession abstractSession) {
		// Only forwards to the owning tech UI, which decides how the session is shown in history.
		techUiInterface.showSessionInHistory(abstractSession);
	}

	/**
	 * Initialise Swing components.
	 */
	private void initUI(){

		// contents panel
		this.machineContentsPanel=new MachineContentsPanel(machineModel, this);

		// details panel
		this.machineDetailsPanel=new MachineDetailsPanel(this, this.machineModel, this.alertModel);

		// Both panes must be registered as model listeners, since model updates (for example
		// updateMachine after a session is killed) are how they learn of changes.
		machineModel.addModelChangeListener(machineDetailsPanel);
		machineModel.addModelChangeListener(machineContentsPanel);

		// A one-by-one GridLayout makes the single child fill the whole pane.
		rootComponent.getContentsPanel().setLayout(new GridLayout(1,1));
		rootComponent.getContentsPanel().add(machineContentsPanel.getRootComponent());

		detailsCards.add(machineDetailsPanel.getRootComponent());
		JScrollPane detailsScrollPane= new JScrollPane(detailsCards);
		detailsScrollPane.setBorder(null);
		rootComponent.getDetailsPanel().setLayout(new GridLayout(1,1));
		rootComponent.getDetailsPanel().add(detailsScrollPane);

		// groups panel
		hierarchyPanel = new MachineHierarchyPanel(this.machineModel, this);
		// The null source differs from both panes, so both receive the initial available-machines
		// selection. This line must follow the creation of hierarchyPanel, because
		// setSelectedGroups calls into it; off the event dispatch thread, the call is deferred
		// through invokeLater.
		setSelectedGroups(null,new MachineGroup[]{this.machineModel.getAvailableMachinesGroup()});
		rootComponent.getHierarchyPanel().setLayout(new GridLayout(1,1));
		rootComponent.getHierarchyPanel().add(hierarchyPanel.getRootComponent());
	}
	
	@Override
	public void setSelectedElements(Object source, TreeSelection<MachineGroup, Machine> selection, boolean updateUI) {
		// While a batch selection is active, the call is dropped entirely; neither pane is updated
		// until a later call arrives after setBatchSelection(false).
		if(isBatchSelection) return;
		machineContentsPanel.setSelectedMachines(selection);
		
		// A null selection and an empty one are treated the same: the details panel shows its
		// no-selection state.
		if(selection==null || selection.getMachineCount()==0) {
			machineDetailsPanel.initUIWithNoSelection();
		} else {
			// Over the machine limit, even a single machine is shown in the multi-selection view,
			// and no details are requested from the monitoring thread.
			if(getTechClient().amOverMachineLimit()) {
				//show many selected if over machine limit
				machineDetailsPanel.setSelectedMachines(selection);
				return;
			}
			// Only a single selection asks the monitoring thread for that machine's details;
			// multi-selections show aggregated details only.
			if(selection.getMachineCount()==1) {
				machineDetailsPanel.setSelectedMachine(selection);
				mrt.setDetailsRequiredFor(selection.iterator().next());

			} else {
				machineDetailsPanel.setSelectedMachines(selection);
			}
		}
	}
	
	@Override
	public void setSelectedGroups(Object source, final MachineGroup[] selectedGroups) {
		// Re-posts itself to the event dispatch thread when called from elsewhere, so every pane
		// update runs on that thread; the original caller returns before the selection is applied.
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setSelectedGroups(source, selectedGroups);
				}
			});
			return;
		}

		TreeNodeFilterProcessor<MachineGroup, Machine> selectedFilterProcessor = null;
		// Only the first group decides the filter ancestor. An empty array leaves the processor
		// null, which hides sessions and clears the details filter; a null array is not allowed.
		if(selectedGroups.length>0) {
			selectedFilterProcessor = machineModel.getFilterAncestor(selectedGroups[0]);
		}
		// The sessions view is turned on only when the selected group sits under the
		// connected-machines filter; instanceof is false for null.
		boolean isActiveSessionSelection = selectedFilterProcessor instanceof ConnectedMachineFilter ;
		machineContentsPanel.setShowSessions(isActiveSessionSelection);
		// The source checks stop the selection being echoed back into the pane that raised it,
		// which would otherwise call back here again.
		if(source!=machineContentsPanel) {
			machineContentsPanel.setSelectedGroups(selectedGroups);
		}
		if(source!=hierarchyPanel) {
			hierarchyPanel.setSelectedGroups(selectedGroups);
		}
		machineDetailsPanel.setAncestorFilterProcessor(selectedFilterProcessor);
		// After any group change, the details panel is reset to show no single machine.
		machineDetailsPanel.setSelectedMachine(null);
	}

	@Override
	public void setSelectedGroup(final Object source, final MachineGroup selectedGroup) {
		// Mirrors setSelectedGroups for one group, but leaves the details panel and the sessions
		// flag untouched; calls from other threads are re-posted to the event dispatch thread.
		if(SwingUtilities.isEventDispatchThread()) {
			if(source!=hierarchyPanel) {
				hierarchyPanel.setSelectedGroup(selectedGroup);
			}
			
			if(source!=machineContentsPanel) {
				machineContentsPanel.setSelectedGroup(selectedGroup);
			}
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setSelectedGroup(source, selectedGroup);
				}
			});
		}
	}

	@Override
	public TechClient getTechClient() {
		return client;
	}

	@Override
	public void renameSelectedNode(MachineGroup nodeValue) {
		// Delegates to the hierarchy pane, which owns the tree editor.
		hierarchyPanel.renameSelectedNode(nodeValue);
	}

	private String saveStateToXML() {
		// The model appends its own XML; this runs under SAVE_LOCK, inside SaveXMLThread.
		StringBuffer xml=new StringBuffer();
		machineModel.saveToXML(xml);
		return xml.toString();
	}

	/** Display any warnings that may relate to a machine - returns true to continue / false to abort. */
	private boolean checkAndShowWarnings(Machine machine) {
		// Runs on the connection thread. A machine with no info, or with null or empty warnings,
		// passes straight through; otherwise the answer from the confirm dialog decides whether
		// the connection continues.
		MachineInfo info = machine.getMachineInfo();
		String warnings = info==null ? null : info.getWarnings();
		if(warnings!=null && warnings.length()>0) {
			return SHGlassOptionPane.showConfirmDialog(((RootPaneContainer)getRootComponent().getRootPane().getParent()), warnings, Language.get("NOTIFICATIONS"), null, Language.get("YES"));
		}
		return true;
	}

	@Override
	public void connectToMachine(Machine machine) {
		// Headless machines connect with mode 4, the value the terminal menu item also passes;
		// others connect with mode 0, as the view-only and request items do.
		if(machine.isHeadless()) {

			connectToMachine(machine, null, 4, false, false);
		} else {

			connectToMachine(machine, null, 0, false, false);
		}
	}

	@Override
	public void connectToMachine(Machine machine, String windowsSessionID) {

		// An explicit session ID is passed on, and the mode stays 0 whether or not the machine is
		// headless.
		connectToMachine(machine, windowsSessionID, 0, false, false);
	}
	
	@Override
	public void connectToMachine(Machine machine, String windowsSessionIDRequested, int mode, boolean requestConnection, boolean viewOnly)  {
		// Each shorter overload fills the remaining arguments with null, and all of them end in
		// the seven-argument version.
		connectToMachine(machine, windowsSessionIDRequested, mode, requestConnection, viewOnly, null);
	}

	@Override
	public void connectToMachine(Machine machine, String windowsSessionIDRequested, int mode, boolean requestConnection, boolean viewOnly, TechClient.PortForwardRequest portForwardRequest) {
		connectToMachine(machine,windowsSessionIDRequested,mode,requestConnection,viewOnly,portForwardRequest, null);
	}

	/**
	 * Checks the machine limit on the caller's thread, so the limit popup appears without starting
	 * a thread; everything else runs on a new thread, so dialogs and network calls do not block
	 * the caller. The client must already be set.
	 */
	public void connectToMachine(Machine machine, String windowsSessionIDRequested, int mode, boolean requestConnection, boolean viewOnly, TechClient.PortForwardRequest portForwardRequest, Properties customProps) {
		if(this.client.amOverMachineLimit()) {
			TrialUtils.overMachineLimitPopup((RootPaneContainer) getRootComponent().getRootPane().getParent(), getRootComponent(), this.client);
			return;
		}
		if(LocalSwitches.DEV_acculogSessionLaunch) {
			Acculog.log("[Tech UI] Connection requested to "+machine);
		}
		new Thread("ConnectMachineThread"){
			public void run(){
				//for large lists check if on here as well - in case it changed
				if(!machine.isAvailable() || machine.needsUpgrading()) {
					return;
				}

				// If the user declines the warnings dialog, nothing is started.
				if(!checkAndShowWarnings(machine)) return;

				String windowsSessionID=windowsSessionIDRequested;
				// An empty session ID means the same as none: "" becomes null, while "2" is passed
				// through unchanged.
				if(windowsSessionID!=null && windowsSessionID.length()==0) windowsSessionID=null;

				try {
					// Permissions are cloned for the machine's group, so group-specific rules
					// apply to this connection only.
					TechGroupPermissions machineSpecificPermissions = client.getTechUser().getPermissions().cloneForMachineGroup(machine.getName().getGroup());

					// A connection request is made if either the caller asks for one or the group
					// permissions require it; the caller cannot turn off a requirement that comes
					// from the permissions.
					boolean mustRequestConnection=requestConnection || machineSpecificPermissions.mustRequestConnection();

					long timeout = client.getTechUser().requestConnectionTimeout;

					// The saved desired window bounds, the normalised session ID, the port-forward
					// request and the custom properties are all passed to the client in one call.
					client.startClient(machine.getMachineID(), true, true, mode, mustRequestConnection, timeout, viewOnly, WindowBoundsUtil.getDesiredWindowBounds(),windowsSessionID, portForwardRequest, customProps);
				} catch (MonitoringOnlyException x) {
					MonitoringOnlyUtil.disallowedPopup((RootPaneContainer) getRootComponent().getRootPane().getParent(), getRootComponent());
				} catch (Exception e) {
					e.printStackTrace();

					SHGlassOptionPane.showMessageDialog((RootPaneContainer)getRootComponent().getRootPane().getParent(), Language.get("CONNECTION_FAILED")+": "+e, Language.get("CONNECTION_FAILED"),
							ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"),Language.get("CLOSE"));
				}
			}
		}.start();
	}

	@Override
	public void terminateSession(AbstractSession object) {
		// Only AccessSession objects are handled; any other session type is ignored. Everything is
		// wrapped in a catch-all, so failures are printed and never reach the caller.
		try{
			if(object instanceof AccessSession){
				AccessSession session = (AccessSession)object;
				try {
					// For app-tunnel sessions, the first tunnel listener for this machine that
					// matches the session is terminated before the session itself. Failures in
					// that step are caught separately, so the session is still killed.
					if(session.isAppTunnelSession()) {
						System.out.println("[AccessPanel] Terminating app tunnel first");
						AppTunnelUI.AppTunnelMessageListener[] allListeners = AppTunnelUIRepository.INSTANCE.getAllListenersFor(session.getMachine().getMachineID());
						for(AppTunnelUI.AppTunnelMessageListener listener : allListeners) {
							if(listener.matches(session)) {
								System.out.println("[AccessPanel] App tunnel match found. Terminating now.");
								listener.terminate();
								break;
							}
						}
					}
				}catch(Throwable t) {
					t.printStackTrace();
				}
				// Kills the session, removes it from the machine's client-side session list, and
				// then calls updateMachine so every listening pane redraws without it.
				client.killSession(session);
				Machine machine = session.getMachine();
				machine.getActiveSessions_ClientOnly().remove(session);
				machineModel.updateMachine(machine); //force an update
			}
		}catch(Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void notifyOfContentsStatsChange(ContentsMetrics stats) {
		// Metrics that arrive before the contents panel has been assigned are dropped.
		if(machineContentsPanel!=null){
			machineContentsPanel.updateUIWithMetrics(stats);
		}
	}

	@Override
	public void setElementName(MachineGroup parent, Machine machine, MachineName newMachineName) {
		// Renames the machine on the server first and then in the local model. Whether the machine
		// was selected is read before the model rename, and the selection is restored after it.
		client.renameMachine(machine.getMachineID(), newMachineName);
		
		// remember the selection so it can be restored after the rename
		boolean restoreSelection = machineContentsPanel.isMachineSelected(machine);
		
		machineModel.renameElement(parent, machine, newMachineName);
		
		if(restoreSelection) {
			machineContentsPanel.ensureMachineIsSelected(parent, machine);
		}
	}

	@Override
	public void setMonitoring(MachineSelection selection, boolean on) {
		// Collects the IDs so the client is called once for the whole selection; a failure is
		// printed and the call returns normally.
		ArrayList<String> ids= new ArrayList<>();
		for(Machine machine : selection) {
			ids.add(machine.getMachineID());
		}
		try {
			client.switchMonitoring(on, ids);
		} catch(Exception e) {
			e.printStackTrace(); // keep on error
		}
	}

	@Override
	public void moveElements(Machine[] machines, MachineGroup group) {
		// Only sends the move, with the target group expressed as its path in the model; the local
		// model is not changed here.
		System.out.println("[AccessPanel] Moving "+machines.length+" machines to "+group);
		client.moveMachines(machines, machineModel.getGroupPath(group));
	}

	@Override
	public boolean isDetailsPanelVisible() {
		return rootComponent.isDetailsPanelVisible();
	}

	@Override
	public void setDetailsPanelVisiblity(boolean isVisible) {
		// Saves the flag as "true" or "false", which loadAndSetHierarchyLayoutSize reads back on
		// the next start.
		rootComponent.setDetailsPanelVisible(isVisible);
		machineContentsPanel.setDetailsPanelIsShowing(isVisible);
		TechProperties.INSTANCE.setPropAndSave(TechProperties.ACCESS_PANEL_DETAILS_VISIBLE, Boolean.toString(isVisible));
	}

	/**
	 * Shared between the overlay's handlers on the event dispatch thread and the
	 * BigScreenRequestThread loop; clearing it by a click or by zoom makes the loop stop after its
	 * current pass.
	 */
	private boolean bigScreenshotON=false;
	@Override
	public void showBigScreenshot(Machine machine) {
		// Lays a translucent overlay on the modal layer of the window's layered pane, showing a
		// progress arrow until the first image arrives. Clicking the overlay removes it, and a new
		// request thread replaces any earlier one, starting from the screen currently selected in
		// the details panel.
		System.out.println("[AccessPanel] Showing large screenshot");
		JRootPane rootPane = SwingUtilities.getRootPane(rootComponent.getRootComponent());
		RootPaneContainer container=(RootPaneContainer) rootPane.getParent();
		JLayeredPane layeredPane = container.getLayeredPane();
		layeredPane.setOpaque(true);

		GbPanel test=new GbPanel(){
			public void paintComponent(Graphics g){
				// The grey fill has alpha 150 out of 255, about 59 percent opaque, so the window
				// shows dimly behind the screenshot.
				g.setColor(new Color(100,100,100,150));
				g.fillRect(0,0,getWidth(),getHeight());
				super.paintComponent(g);
			}
		};
		ArrowedProgressBar bar = new ArrowedProgressBar(Color.WHITE);
		bar.getRootComponent().setOpaque(false);
		bar.on();
		test.setLayout(new GridLayout(1,1));
		test.add(bar.getRootComponent(),0,0,1,1,1,1,10,1);

		test.setOpaque(false);
		// Starts at the content pane's size and then follows every resize of the layered pane
		// through the listener below.
		test.setBounds(container.getContentPane().getBounds());
		container.getLayeredPane().addComponentListener(new ComponentAdapter(){
			public void componentResized(ComponentEvent e) {
				test.setBounds(e.getComponent().getBounds());
			}
		});

		test.addMouseListener(new MouseAdapter(){
			public void mouseReleased(MouseEvent e) {
				bigScreenshotON=false;
				layeredPane.remove(test);
				layeredPane.revalidate();
				layeredPane.repaint();
			}
		});

		bigScreenshotON=true;
		layeredPane.add(test, JLayeredPane.MODAL_LAYER);
		layeredPane.revalidate();
		layeredPane.repaint();

		// The old thread is swapped for the new one under the lock, so concurrent calls each stop
		// the thread they replace.
		synchronized(BIG_SCREEN_LOCK){
			if(bigScreenRequestThread!=null) {
				bigScreenRequestThread.die();
			}
			bigScreenRequestThread=new BigScreenRequestThread(machine, test, machineDetailsPanel.getSelectedScreen());
		}
	}

	private final Object BIG_SCREEN_LOCK=new Object();
	private BigScreenRequestThread bigScreenRequestThread=null;

	/**
	 * Starts itself in its constructor and polls the client for full-size screenshots while the
	 * overlay is showing and die() has not been called.
	 */
	private class BigScreenRequestThread extends Thread {

		private final Machine machine;
		/**
		 * Set by die(); checked at the top of each loop pass and again after a new image has been
		 * set.
		 */
		private boolean die=false;
		private final GbPanel contentPanel;
		private final int screenSelectionStart;

		BigScreenRequestThread(Machine machine, GbPanel test, int screenSelectionStart) {
			super("BigScreenRequestThread");
			this.contentPanel=test;
			this.machine=machine;
			this.screenSelectionStart=screenSelectionStart;
			start();
		}

		public void die(){
			die=true;
		}

		public void run(){
			// Created once per thread and reused for every frame, so the same panel is re-added to
			// the overlay on each pass.
			final ScaledShadowImagePanel imagePanel = new ScaledShadowImagePanel(null);
			imagePanel.useDarkerBorder();
			imagePanel.setCenter(true);
			imagePanel.setShowHoverZoom(false);
			imagePanel.setColor(AccessStyle.TREE_SELECTION_COLOR, ColorUtils.getTransparentVersion(AccessStyle.TREE_SELECTION_COLOR, 150));
			MachineInfo info=machine.getMachineInfo();
			if(info!=null) {
				// Arrows are shown only for machines with more than one screen: with 2 screens
				// they are shown, starting at the screen chosen in the details panel; without
				// machine info there are none.
				imagePanel.setShowArrows(info.getScreenCount()>1, info.getScreenCount(), screenSelectionStart);
			} else {
				imagePanel.setShowArrows(false, 0, screenSelectionStart);
			}
			imagePanel.setOpaque(false);
			imagePanel.setBackground(new Color(0, 0, 0, 0));
			imagePanel.setShadowPanelListener(new ScaledShadowImagePanel.ShadowPanelListener(){
				public void zoomPressed() {
					// Zoom clears the shared flag so the loop ends after its current pass, and
					// removes the overlay from whatever parent it has.
					bigScreenshotON=false;
					Container layeredPane = contentPanel.getParent();
					if(layeredPane!=null) {
						layeredPane.remove(contentPanel);
						layeredPane.repaint();
					}
				}
				public void leftPressed() {
					// Left and right ask the client to switch the monitored screen with big set to
					// true, so later fetches return the newly chosen screen.
					changeMonitoredScreen(machine.getMachineID(), false, true);
				}
				public void rightPressed() {
					changeMonitoredScreen(machine.getMachineID(), true, true);
				}
			});
			while(bigScreenshotON && !die){
				long T=System.currentTimeMillis();
				try {
					System.out.println("[AccessPanel] Requesting big screenshot");
					// A blocking fetch; any exception is printed and the loop carries on after the
					// usual delay.
					Image bigScreen = client.getBigScreen(machine.getMachineID());
					// Swapping from the progress arrow to the image panel is done on the event
					// dispatch thread; it repeats on every pass and re-adds the same panel each
					// time.
					SwingUtilities.invokeLater(new Runnable(){
						public void run() {
							contentPanel.removeAll();
							contentPanel.add(imagePanel,0,0,1,1,1,1,10,0);
							contentPanel.revalidate();
							contentPanel.repaint();
						}
					});
					imagePanel.setImage(bigScreen);
					// Image.getWidth(null) returns -1 if the width is not yet known, so the panel
					// receives whatever width is known at this moment.
					imagePanel.setWidth(bigScreen.getWidth(null));

					if(die) return;

					contentPanel.revalidate();
					contentPanel.repaint();
				}catch(Exception e){
					e.printStackTrace(); // keep on error
				}
				// T now holds how long the fetch took, in milliseconds, and sets the delay below.
				T=System.currentTimeMillis()-T;
				System.out.println("[AccessPanel] Took "+T+"ms to fetch big screenshot");
				try{
					// With the switch on, the loop sleeps only for what is left of a 20 ms budget:
					// a 5 ms fetch sleeps 15 ms, and a 30 ms fetch does not sleep. Otherwise it
					// waits max(500, T): a 200 ms fetch waits 500 ms, and an 800 ms fetch waits
					// 800 ms.
					if(Switches.SH_1575_bigScreensAsap) {
						long delta = 20-T;
						if(delta>0) Thread.sleep(delta);
					}else {
						Thread.sleep(Math.max(500, T));
					}
				}catch(Exception e){
					
				}
			}
		}
	}

	@Override
	public void upgradeMachines(Machine[] machine) {
		// Adds a temporary "UPGRADING..." group to the model, driven by an UpdateMachineFilter
		// over the given machines. Its listener, built with isStop false, clears finished machines
		// out of the filter but leaves them in the model.
		ArrayList<Machine> machineList=new ArrayList<>(machine.length);
		Collections.addAll(machineList, machine);
		MachineGroup updateGroup = IconnedMachineGroup.newIconnedGroup(Language.get("UPGRADING")+"...", ImageLoader.getImageIcon("images/svg/machine-state/upgrade.svg,16"));
		ServiceUIListener upgradeListener=new StopOrUpdateServiceListener(updateGroup,false);
		UpdateMachineFilter filter = new UpdateMachineFilter(getTechClient(), machineList, updateGroup, upgradeListener);
		machineModel.addFilterProcessor(filter, updateGroup, false);
	}

	@Override
	public void setAutoUpdating(final Machine[] machines, final boolean autoUpdate){
		// The client call runs on its own thread so the caller is not blocked; errors are only
		// printed.
		System.out.println("[AccessPanel] Auto restart "+machines.length+" machines is "+autoUpdate);
		new Thread("AutoRestartThread"){
			public void run(){
				try {
					client.setAutoUpdateServices(machines,autoUpdate);
				} catch (Exception e) {
					e.printStackTrace(); // keep on error
				}
			}
		}.start();
	}

	@Override
	public void configureRemoteMachinesNotification(Machine[] availableMachines) {
		// The notification and configuration actions below delegate to the details panel, which
		// owns their dialogs.
		machineDetailsPanel.configureNotification(availableMachines);
	}

	@Override
	public void configureRemoteMachine(Machine machine) {
		machineDetailsPanel.configureMachine(machine);
	}

	@Override
	public void showPreconfiguredAccessApps() {
		machineDetailsPanel.showPreconfiguredAccessApps();
	}

	@Override
	public void setContentsPanelVisible(boolean visible) {
		// Showing and hiding the contents and hierarchy panes is handled by the HierarchyPanel
		// layout.
		rootComponent.setContentsPanelVisible(visible);
	}

	@Override
	public void setHierarchyPanelVisible(boolean visible) {
		rootComponent.setHierarchyPanelVisible(visible);
	}

	@Override
	public void doRemoteMachinesNotification(Machine[] machines, String heading, String message) {
		// Sends one client call for all the machines; errors are printed, not reported back to the
		// caller.
		ArrayList<String> ids = new ArrayList<>();
		for(Machine machine : machines) {
			ids.add(machine.getMachineID());
		}
		try {
			client.doRemoteMachineNotifications(ids, heading, message);
		} catch(Exception x) {
			x.printStackTrace();
		}
	}

	private String getWanID(String wan, NetAdapter[] lans) {
		for(NetAdapter lan : lans) {
			if(SafeCmp.equal(wan,lan.ip)) return "(server network)";
		}
		if(wan!=null && wan.equals("127.0.0.1")) return "(server network)";
		return wan;
	}

	@Override
	public void doWakeOnLan(Machine[] offlineMachines) {
		// First maps each network key to the online machines that share it, so each offline
		// machine can be woken by an online machine on the same network.
		MapOfLists<String, Machine> map=new MapOfLists(true);

		Iterator<Machine> onlines = machineModel.getDescendentElements(machineModel.getOnlineFilterGroup());
		while(onlines.hasNext()) {
			Machine online = onlines.next();
			MachineInfo info = online.getMachineInfo();
			if(info!=null) {
				String wanip = info.getWanIP();
				NetAdapter[] na = info.getNetAdapters();
				String wanID = getWanID(wanip, na);
				if(CentralDebugging.MUPLOAD_WOL)System.out.println("[WOL] Online machine "+online.getMachineName()+" = "+wanID);
				map.add(wanID, online);
			}
		}

		Random r = new Random();
		// Offline machines without info are skipped. For the others, every adapter's IP and MAC is
		// printed when debugging is on, and the adapters are passed to the waking requests.
		for(Machine offline : offlineMachines) {
			MachineInfo info = offline.getMachineInfo();
			if(info!=null) {
				if(CentralDebugging.MUPLOAD_WOL)System.out.println("[WOL] Asked to wake "+offline.getMachineName());
				String wanip = info.getWanIP();
				NetAdapter[] na = info.getNetAdapters();
				for (NetAdapter aNa : na) {
					if (CentralDebugging.MUPLOAD_WOL)
						System.out.println("[WOL] Will wake " + aNa.ip + " / " + aNa.mac);
				}
				String wanID = getWanID(wanip, na);
				if(CentralDebugging.MUPLOAD_WOL)System.out.println("[WOL] target WAN ID is "+wanID);

				List possible = map.get(wanID);
				// With no online machine on the same network key, the machine is skipped and only
				// a debug line is printed.
				if(possible==null) {
					if(CentralDebugging.MUPLOAD_WOL)System.out.println("[WOL] no online machines that appear to be able to wake target");
				} else {
					// Makes three random draws with replacement, so one candidate yields three
					// requests from itself, and three candidates may repeat one of them.
					for(int z=0;z<3;z++){
						Machine from = (Machine)possible.get(r.nextInt(possible.size()));
						client.bufferWolRequest(from, na);
					}
				}
			} else {
				if(CentralDebugging.MUPLOAD_WOL)System.out.println("[WOL] No machine info for "+offline.getMachineName());
			}
		}

		try {
			// All requests are buffered in the loop and sent together here, once; a failure is
			// printed.
			client.doBufferedWolsNow();
		} catch(Exception x) {
			x.printStackTrace();
		}

	}

	@Override
	public void setStopWhenNextOnline(Machine[] machines, final boolean stop, boolean showConfirmation) {
		// Confirmation is asked for only when turning stopping on and the caller requests it;
		// turning it off never prompts.
		if(showConfirmation && stop) {
			boolean isOK=SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(rootComponent.getRootComponent()), Language.get("DISABLE_SG_SERVICE_CONFIRM2"), Language.get("DISABLE_SG_SERVICE2"), ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"), Language.get("KICK_USER"), Language.get("CANCEL"));
			if(!isOK) {
				return;
			}
		}
		ArrayList<String> machineIDs= new ArrayList<>();
		for(Machine m : machines) {
			machineIDs.add(m.getMachineID());
		}
		try {
			client.setStopOnNextRegister(machineIDs.toArray(new String[0]), stop);
		}catch(Exception ex) {
			ex.printStackTrace(); // keep on error
		}
	}

	@Override
	public void stopOrForgetMachines(Machine[] machines, boolean showConfirmation) {
		// Available machines are stopped and offline ones are forgotten. The confirmation text
		// depends on whether every machine is offline.
		int availableCount=0;
		int offlineCount=0;
		for(Machine m : machines) {
			if(m.isAvailable()) {
				availableCount++;
			} else {
				offlineCount++;
			}
		}
		// For example, 3 machines with 1 available gives allForget false and the stop dialog,
		// while 3 offline gives the forget dialog. An empty array also counts as all-forget, since
		// 0 equals 0.
		boolean allForget = offlineCount==machines.length;
		if(showConfirmation) {
			boolean isOK=false;
			if(!allForget) {
				isOK=SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(rootComponent.getRootComponent()), Language.get("DISABLE_SG_SERVICE_CONFIRM2"), Language.get("DISABLE_SG_SERVICE2"), ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"), Language.get("KICK_USER"), Language.get("CANCEL"));
			}else {
				isOK=SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(rootComponent.getRootComponent()), Language.get("FORGET_SG_SERVICE_CONFIRM2"), Language.get("FORGET_SG_SERVICE2"), ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"), Language.get("ACCESS_FORGET"), Language.get("CANCEL"));
			}
			if(!isOK) {
				return;
			}
		}

		// two separate groups
		ArrayList<Machine> offline = new ArrayList<>();
		ArrayList<Machine> stop = new ArrayList<>();

		for (Machine machine : machines) {
			if (!machine.isAvailable()) {
				offline.add(machine);
			} else {
				stop.add(machine);
			}
		}

		final Machine[] offlineMachineArray = offline.toArray(new Machine[0]);
		Runnable task= new Runnable() {
			public void run() { machineModel.removeElements(offlineMachineArray); }
		};
		// On the event dispatch thread, the model removal goes to the pool; on any other thread it
		// runs inline before the server call.
		if(SwingUtilities.isEventDispatchThread()) {
			uiThreadPool.runAsync(task);
		} else {
			task.run();
		}

		try{
			// The server is told to drop offline machines even when the array is empty.
			client.removeOfflineMachine(offlineMachineArray);
		}catch(Exception ex){
			ex.printStackTrace(); // keep on error
		}

		// The temporary stopping group and its StopMachineFilter are created only when at least
		// one machine is available.
		if(stop.size()>0) {
			MachineGroup stopGroup = IconnedMachineGroup.newIconnedGroup(Language.get("STOP_SG_STOPPING")+"...", ImageLoader.getImageIcon("images/svg/computing/power-off.svg,16"));
			ServiceUIListener stopListener=new StopOrUpdateServiceListener(stopGroup,true);
			StopMachineFilter filter = new StopMachineFilter(getTechClient(), stop, stopGroup, stopListener);
			machineModel.addFilterProcessor(filter, stopGroup, false);
		}
	}

	/**
	 * Shared by the stop and upgrade flows. isStop decides how finished machines are cleared,
	 * setRoot can replace the group that finish() removes, and setFilterProcessor must be called
	 * before any machine is cleared in upgrade mode.
	 */
	private class StopOrUpdateServiceListener implements ServiceUIListener{
		private MachineGroup machineGroup;
		private TreeNodeFilterProcessor filterProcessor;
		private final boolean isStop;
		public StopOrUpdateServiceListener(MachineGroup machineGroup, boolean isStop) {
			this.isStop=isStop;
			this.machineGroup=machineGroup;
		}
		
		@Override
		public void setRoot(MachineGroup group) {
			this.machineGroup = group;
		}

		@Override
		public void startedProcessing(Machine machine){
			// Shows the animated progress icon while the service works on the machine.
			MachineUIMetadata metadata = MachineMetadataUtil.getMetadataFor(machine);
			metadata.setIcon(progressBar);
		}

		@Override
		public void endedProcessing(Machine machine, Object resultObject){
			// The result must be an Integer. OK shows the tick and clears the machine two seconds
			// later; credential and machine-password results show the padlock, errors show the
			// warning, and those machines stay listed. Any other code leaves the progress icon in
			// place.
			int result=((Integer)resultObject).intValue();
			if(result==AbstractServiceUtil.RESULT_OK) {
				
				MachineUIMetadata metadata = MachineMetadataUtil.getMetadataFor(machine);
				metadata.setIcon(computerIconOk);
				machineContentsPanel.getRootComponent().repaint();

				// The TimerTask runs on the timer's own thread rather than the event dispatch
				// thread, so in stop mode clearMachine removes the machine from the model inline.
				Timer timer= new Timer();
				timer.schedule(new TimerTask(){
					public void run(){
						clearMachine(machine);
					}
				},2000);
			} else {
				MachineUIMetadata metadata = MachineMetadataUtil.getMetadataFor(machine);
				if(result==AbstractServiceUtil.RESULT_CREDENTIALS) {
					metadata.setIcon(computerPadlock);
				} else if(result==AbstractServiceUtil.RESULT_MACHINE_PASSWORD) {
					metadata.setIcon(computerPadlock);
				} else if(result==AbstractServiceUtil.RESULT_ERROR) {
					metadata.setIcon(computerIconError);
				}
				machineContentsPanel.getRootComponent().repaint();
			}
		}

		/**
		 * In stop mode, the machine is removed from the model entirely. In upgrade mode, its
		 * metadata is cleared and it is dropped only from this filter's view and list, so it stays
		 * in the model; the cast needs the filter set through setFilterProcessor to be an
		 * UpdateMachineFilter.
		 */
		private void clearMachine(final Machine machine){
			// remove from model or from filter
			if(isStop){
				// remove it if stop

				
				Runnable task = new Runnable() {
					
					@Override
					public void run() {
						machineModel.removeElements(new Machine[]{machine});
						
					}
				};
				
				
				if(SwingUtilities.isEventDispatchThread()) {
					uiThreadPool.runAsync(task);
				}else {
					task.run();
				}
			}else{
				machine.setUIMetadata(null);
				machineContentsPanel.getRootComponent().repaint();
				machineModel.removeMachineFromFilter(machine, filterProcessor);
				// from filter
				((UpdateMachineFilter)filterProcessor).removeMachine(machine);
			}
		}
		
		@Override
		public void finish() {
			// Removes the temporary group together with its contents, then selects the
			// available-machines group again so the view does not stay on a group that no longer
			// exists.
			machineModel.removeAllGroupsAndMachines(machineGroup);
			setSelectedGroup(AccessPanel.this, machineModel.getAvailableMachinesGroup());
		}

		@Override
		public void setFilterProcessor(TreeNodeFilterProcessor filterProcessor) {
			this.filterProcessor=filterProcessor;
		}
		
		@Override
		public void removeMachineFromList(Machine machine) {
			clearMachine(machine);
		}		
	}
	
	/**
	 * Tracks one toolbox run. runID is the local counter from runToolBoxItem, and serverSideRunID
	 * stays -1 until the client returns the server's ID; per-machine results live in
	 * toolRunRepository, keyed by machine ID and matched on runID.
	 */
	private class RunToolServiceListener implements ServiceUIListener, ToolBoxResultWrapper.ServerRunIDProvider{
		private final long runID;
		private long serverSideRunID=-1;
		private final ToolBoxItem item;
		private MachineGroup machineGroup;
		private TreeNodeFilterProcessor filterProcessor;
		public RunToolServiceListener(MachineGroup machineGroup, long runID, ToolBoxItem item) {
			this.machineGroup=machineGroup;
			this.runID=runID;
			this.item=item;
		}

		@Override
		public void startedProcessing(Machine machine){
			// Creates the machine's result wrapper for this run (createIfRequired true) and
			// attaches the tool, so later status and result calls find it.
			MachineUIMetadata metadata = MachineMetadataUtil.getMetadataFor(machine);
			metadata.setIcon(progressBar);
			ToolBoxResultWrapper toolRun = getToolRun(machine, runID, this, filterProcessor, true);
			toolRun.tool=item;
		}

		@Override
		public void setRoot(MachineGroup group) {
			this.machineGroup = group;
		}
		
		@Override
		public void endedProcessing(Machine machine, Object resultObject){
			// Looks up the wrapper without creating one. A non-empty pre-launch error gives the
			// warning icon, and anything else, including an empty string, gives the tick.
			ToolBoxResult result = ((ToolBoxResult)resultObject);
			ToolBoxResultWrapper toolRun = getToolRun(machine, runID, this, filterProcessor, false);
			if(toolRun!=null) {
				toolRun.updateStatus(result);
			}

			MachineUIMetadata metadata = MachineMetadataUtil.getMetadataFor(machine);
			if(result.preLaunchError!=null && result.preLaunchError.length()>0){
				metadata.setIcon(computerIconError);
			} else {
				metadata.setIcon(computerIconOk);
			}
			
			machineContentsPanel.getRootComponent().repaint();
		}
		
		@Override
		public void finish() {
			machineModel.removeAllGroupsAndMachines(machineGroup);
			setSelectedGroup(AccessPanel.this, machineModel.getAvailableMachinesGroup());
		}

		@Override
		public void setFilterProcessor(TreeNodeFilterProcessor filterProcessor) {
			this.filterProcessor=filterProcessor;
		}
		
		@Override
		public void removeMachineFromList(Machine machine) {
			// Drops the machine from the view and from the RunToolMachineFilter's list. Once the
			// run's group no longer exists in the model, finish() removes it and reselects the
			// available-machines group.
			machine.setUIMetadata(null);
			machineContentsPanel.getRootComponent().repaint();
			machineModel.removeMachineFromFilter(machine, filterProcessor);
			// from filter
			((RunToolMachineFilter)filterProcessor).removeMachine(machine);
			if(!machineModel.groupExistsEquals(null, machineGroup)) {
				finish();
			}
		}

		/**
		 * Passes intermediate status to the wrapper and tells the details panel, so open run views
		 * can refresh; unknown runs are ignored.
		 */
		public void updateProcessing(Machine machine, ToolBoxStatus statusUpdate) {
			ToolBoxResultWrapper toolRun = getToolRun(machine, runID, this, filterProcessor, false);
			if(toolRun!=null) {
				toolRun.updateStatus(statusUpdate);
				machineDetailsPanel.notifyToolboxChange(toolRun);
			}
		}

		/**
		 * Receives the ID that client.runToolboxItem returned, so wrappers can report it through
		 * getServerSideRunID.
		 */
		public void serverServerSideRunID(long serverSideRunID) {
			this.serverSideRunID=serverSideRunID;
		}
		
		@Override
		public long getServerSideRunID() {
			return serverSideRunID;
		}
	}

	/**
	 * Non-null while a save is pending; SAVE_LOCK guards it, so at most one SaveXMLThread is
	 * waiting at any time.
	 */
	private SaveXMLThread currentSaveThread=null;
	private final Object SAVE_LOCK=new Object();
	/**
	 * Set from outside through setToolBox and only handed back by getCurrentToolBox.
	 */
	private ToolBox toolBox;


	private class SaveStateListener extends MachineModelChangeAdapter{
		/**
		 * Debounces saves: while a save is pending, further changes are folded into it rather than
		 * starting another thread.
		 */
		public void filterProcessorChanged() {
			// fire off a save once listeners all done
			synchronized(SAVE_LOCK){
				if(currentSaveThread==null) {
					currentSaveThread=new SaveXMLThread();
				}
			}
		}
	}

	private class SaveXMLThread extends Thread{
		/**
		 * Starts itself in its constructor, so creating it is enough to schedule a save.
		 */
		public SaveXMLThread() {
			super("Access Panel Save Thread");
			start();
		}
		public void run(){
			System.out.println("[AccessPanel] Requested state save.");
			try{
				// The one-second wait gathers a burst of changes: changes at 0, 200 and 700 ms
				// produce one thread and one save, at about 1000 ms.
				Thread.sleep(1000);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
			// Serialising and clearing the field under the lock means a change that arrives while
			// saving waits, then starts a fresh thread and is saved too.
			synchronized(SAVE_LOCK){
				String xml = saveStateToXML();
				System.out.println(xml);
				TechProperties.INSTANCE.setPropAndSave(TechProperties.ACCESS_PANEL_CONFIG, xml);
				currentSaveThread=null;
			}
		}
	}

	/**
	 * While true, setSelectedElements ignores every call.
	 */
	private boolean isBatchSelection=false;
	@Override
	public void setBatchSelection(boolean isBatchSelection) {
		this.isBatchSelection=isBatchSelection;
	}

	@Override
	public JPopupMenu getMachineConnectionMenu(final Machine machine) {
		return getMachineConnectionMenu(machine, null);
	}
	
	@Override
	public JPopupMenu getMachineConnectionMenu(final Machine machine, final String sessionID) {
		
		// Builds a fresh menu on each call. Items that need a permission stay visible but are
		// disabled, except diagnostics in the trimmed UI, which is hidden. Headless machines get
		// different mode values for file transfer and diagnostics, and have no view-only or
		// request items.
		final boolean isHeadless = machine.isHeadless();
		JPopupMenu popup = new JPopupMenu();
		

		// Permissions are read once, when the menu is built, so a menu that is already open does
		// not follow later permission changes.
		boolean diagnosticsEnabled = client.getPermissions().canUseDiagnostics();
		boolean fileTransferEnabled = client.getPermissions().canUseFileTransfer();
		
		if(!isHeadless){
			popup.add(new JMenuItem(new AbstractAction(Language.get("CONNECT_OPTION_VIEW_ONLY"),ImageLoader.getImageIcon("images/svg/technology/screen.svg,20")){
				@Override
				public void actionPerformed(ActionEvent e) {
					connectToMachine(machine, sessionID, 0, false, true);
				}
			}));
		}

		JMenuItem item1=new JMenuItem(new AbstractAction(Language.get("CONNECT_OPTION_FILE_TRANSFER"), ImageLoader.getImageIcon("images/svg/files-folders/copy-files.svg,20")){
			@Override
			public void actionPerformed(ActionEvent e) {
				// File transfer passes mode 1, or 6 for headless machines; it is always listed but
				// disabled without the file-transfer permission.
				connectToMachine(machine, sessionID, !isHeadless?1:6, false, false);
			}
		});
		popup.add(item1);
		if(!fileTransferEnabled) {
			item1.setEnabled(false);
		}
		
		// With the trimmed UI and no permission, the diagnostics item is hidden. With the trimmed
		// UI and permission, it is shown enabled. With the full UI and no permission, it is shown
		// disabled. It uses mode 2, or 7 for headless machines.
		if(!GroupAccessKeyset.useTrimmedUI() || getTechClient().getPermissions().canUseDiagnostics()) {
			JMenuItem item3 = new JMenuItem(new AbstractAction(Language.get("CONNECT_OPTION_DIAGNOSTICS"), ImageLoader.getImageIcon("images/svg/charts/meter.svg,20")){
				@Override
				public void actionPerformed(ActionEvent e) {
					connectToMachine(machine, sessionID, !isHeadless?2:7, false, false);
				}
			});
			popup.add(item3);
			if(!diagnosticsEnabled) {
				item3.setEnabled(false);
			}
		}
		
		// The terminal item is always added, with mode 4, and is enabled by the diagnostics
		// permission rather than a permission of its own.
		JMenuItem item3 = new JMenuItem(new AbstractAction(Language.get("CONNECT_OPTION_TERMINAL"), ImageLoader.getImageIcon("images/svg/computing/terminal.svg,20")){
			@Override
			public void actionPerformed(ActionEvent e) {
				connectToMachine(machine, sessionID, 4, false, false);
			}
		});
		popup.add(item3);
		if(!diagnosticsEnabled) {
			item3.setEnabled(false);
		}
		
		// The connection-request item exists only in the full UI for machines with a display; it
		// passes requestConnection true with mode 0.
		if(!GroupAccessKeyset.useTrimmedUI() && !isHeadless) {
			popup.add(new JPopupMenu.Separator());

			popup.add(new JMenuItem(new AbstractAction(Language.get("CONNECT_OPTION_REQUEST"),ImageLoader.getImageIcon("O[images/svg/chat/chat-question.svg,20 | images/svg/dialogs/question.svg,10]")) {
				public void actionPerformed(ActionEvent e) {
					connectToMachine(machine, sessionID, 0, true, false);
				}
			}));
		}
		
		return popup;
	}

	@Override
	public void setNotes(Machine machine, String newText) {
		// A failed save is printed and swallowed, so the caller gets no signal that the notes were
		// not stored; setWarnings below works the same way.
		try{
			client.setNotes(machine, newText);
		}catch(Throwable t){
			System.out.println("[WARNING] Unable to save notes for "+machine.getMachineID());
			t.printStackTrace();
		}
	}

	@Override
	public void setWarnings(Machine machine, String newText) {
		try{
			client.setWarnings(machine, newText);
		}catch(Throwable t){
			System.out.println("[WARNING] Unable to save warnings for "+machine.getMachineID());
			t.printStackTrace();
		}
	}

	@Override
	public void setMonitoring(MachineGroup group, boolean on) {
		// As in the other setMonitoring overloads, the IDs are collected first so the client is
		// called only once.
		ArrayList<String> ids= new ArrayList<>();
		for(Machine machine : group.getElements()) {
			ids.add(machine.getMachineID());
		}
		try {
			client.switchMonitoring(on, ids);
		} catch(Exception e) {
			e.printStackTrace(); // keep on error
		}	
	}

	@Override
	public void setMonitoring(Machine machine, boolean on) {
		ArrayList<String> ids= new ArrayList<>();
		ids.add(machine.getMachineID());
		try {
			client.switchMonitoring(on, ids);
		} catch(Exception e) {
			e.printStackTrace(); // keep on error
		}
	}

	@Override
	public void testMiniSession(Machine machine) {
		// A diagnostic entry point: it opens a mini session and prints whether it is elevated; any
		// failure is printed.
		try{
			System.out.println("TESTING - requesting mini session to "+machine.getMachineID());
			MiniClient mc = client.startMiniSession(machine.getMachineID());
			System.out.println("TESTING - got back MiniClient");
			System.out.println(mc.isElevated());
		}catch(Throwable t){
			t.printStackTrace();
		}
	}

	@Override
	public byte[] getServiceLogsFor(Machine machine, String password) throws Exception {
		// Unlike most calls here, client failures are passed on to the caller.
		return client.getLogsViaSecMsg(machine.getMachineID(), password);
	}

	/**
	 * Stores the divider positions unscaled as "left,centre", so they are not tied to the current
	 * UI scale; a centre position of zero or less is ignored and nothing is saved.
	 */
	public void hierarchyResized(int leftSplitLocation, int centreSplitLocation) {

		// ignore a zero centre location
		if(centreSplitLocation>0){
			int unscaledLeft = QuaneVikLookAndFeel.unscale(leftSplitLocation);
			int unscaledCentre = QuaneVikLookAndFeel.unscale(centreSplitLocation);
			LocalProperties.INSTANCE.setPropAndSaveIn(LocalProperties.PROP_ACCESS_HIERARCHY, unscaledLeft+","+unscaledCentre, 1000);
			// also kept in the deprecated tech properties
			TechProperties.INSTANCE.setPropAndSaveIn(TechProperties.DEPRECATED_PROP_ACCESS_HIERARCHY, unscaledLeft+","+unscaledCentre, 3000);
		}

	}

	/**
	 * Blocks the given machines after confirmation.
	 */
	@Override
	public void setBlockMachine(Machine[] machines) {
		// The machines are blocked only after the user confirms; a failure from the client is
		// printed.
		boolean isOK=SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(rootComponent.getRootComponent()), Language.get("BLOCK_DESC"), Language.get("BLOCK_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"), Language.get("ACCESS_BLOCK"), Language.get("CANCEL"));
		if(!isOK) {
			return;
		}
		try {
			client.addBlockedMachines(machines);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void setRunToolBoxWhenNextOnline(Machine[] machines, boolean enable, ToolBoxItem item, int maximumSessionsToUse) {
		// Queueing, like the migration calls below, only forwards to the client and prints
		// failures.
		try{
			System.out.println("[AccessPanel] Asked to queue toolbox run for "+machines.length+" machines");
			client.setRunToolWhenNextOnline(machines, enable, item, maximumSessionsToUse);
		}catch(Exception ex){
			ex.printStackTrace(); // keep on error
		}
	}


	@Override
	public void setMigrateWhenNextOnline(Machine[] offlineMachines, boolean enable, String add, String remove){
		try{
			System.out.println("[AccessPanel] Asked to queue migrate offline services.");
			System.out.println("[AccessPanel] Migration count is "+offlineMachines.length+" add:"+add+", remote:"+remove);
			client.setMigrateWhenNextOnline(offlineMachines, enable, add, remove);
		}catch(Exception e){
			e.printStackTrace(); // keep on error
		}
	}

	@Override
	public void migrateServices(final Machine[] availableMachines, final String add, final String remove){
		try{
			System.out.println("[AccessPanel] Asked to migrate services.");
			System.out.println("[AccessPanel] Migration count is "+availableMachines.length+" add:"+add+", remote:"+remove);
			client.migrateServices(availableMachines, add, remove);
		}catch(Exception e){
			e.printStackTrace(); // keep on error
		}
	}

	public void setToolBox(ToolBox toolBox) {
		this.toolBox=toolBox;
	}

	@Override
	public ToolBox getCurrentToolBox() {
		return toolBox;
	}

	/**
	 * Incremented on each runToolBoxItem call, giving each run a local ID that tells its wrappers
	 * apart when one machine has several runs.
	 */
	private long runCount=0;


	@Override
	public void runToolBoxItem(Machine[] machines, ToolBoxItem item, int maximumSessionsToUse) {
		// Only machines whose OS base type matches the item's target go into the run group, but
		// the response listener and the client call receive the full machines array.
		ArrayList<Machine> machineList = new ArrayList<>(machines.length);
		for(Machine m: machines) {
			if(item.getTargetOperatingSystem()==m.getOsBaseType()) {
				machineList.add(m);
			}
		}

		MachineGroup updateGroup = RunToolMachineGroup.newRunToolMachineGroup(item.getName()+"...", ImageLoader.getImageIcon("images/svg/general/box.svg,16"));
		String suffix=" ";
		// Appends spaces until the group name is unused: if "Backup..." exists, it tries
		// "Backup... " and then "Backup...  ".
		while(machineModel.groupExistsEquals(null, updateGroup)) {
			updateGroup = RunToolMachineGroup.newRunToolMachineGroup(item.getName()+"..."+suffix, ImageLoader.getImageIcon("images/svg/general/box.svg,16"));
			suffix+=" ";
		}
		// The post-increment gives the first run ID 0, the next one 1, and so on.
		RunToolServiceListener runToolListener = new RunToolServiceListener(updateGroup,(runCount++),item);
		RunToolMachineFilter filter = new RunToolMachineFilter(getTechClient(), machineList, updateGroup, runToolListener, item);
		machineModel.addFilterProcessor(filter, updateGroup, false);

		System.out.println("[AccessPanel] Requesting toolbox item "+item.getName()+" to be run on "+machines.length+" machines");
		// Selects the new group, so the view switches to the run as it starts.
		setSelectedGroup(this, updateGroup);
		
		// Building the response listener calls startedProcessing for every machine, creating their
		// wrappers and progress icons before the run is sent.
		ToolboxItemResponseListener listener = new ToolboxItemResponseListener(machines, runToolListener);
		ToolBoxConstants.syncResources(client, null, item, null);
		try {
			// The returned server ID is stored in the run listener, so wrappers can report it.
			long serverSideRunID = client.runToolboxItem(machines, item, listener, maximumSessionsToUse);
			listener.setServerSideRunID(serverSideRunID);
		} catch(Exception x) {
			x.printStackTrace();
			// If the run cannot be sent, every machine still waiting is ended with an error result
			// built from the exception.
			listener.endProcessingOfUnfinishedMachines(x);
		}
	}
	
	private class ToolboxItemResponseListener implements MachineResponseListener{

		/**
		 * Holds the machines with no final response yet; every access locks the list itself.
		 */
		private final ArrayList<Machine> machinesList=new ArrayList<>();
		private final RunToolServiceListener runToolListener;
		public ToolboxItemResponseListener(Machine[] machines, RunToolServiceListener runToolListener) {
			this.runToolListener=runToolListener;
			for(Machine m : machines) {
				synchronized(machinesList) {
					machinesList.add(m);
				}
				runToolListener.startedProcessing(m);
			}
		}
		
		public void endProcessingOfUnfinishedMachines(Exception reason) {
			synchronized(machinesList) {
				ToolBoxResult error = ToolBoxResult.createErrorResult(reason);
				for(Machine m : machinesList) {
					runToolListener.endedProcessing(m, error);
				}
			}
		}
		
		@Override
		public void machineResponse(String machineID, Message response) {
			if(CentralDebugging.MUPLOAD_RUN_RESPONSE_VERBOSE_TC) System.out.println("[MUpload] Machine " + machineID + " responded with " + response.toPretty(PC.REFS));
			// status update message type
			if(response.getType()==1589706790) {
				ToolBoxStatus statusUpdate = ToolBoxStatus.fromMessage(response);
				// The machine is looked up in the model by ID. If it is not found, only a warning
				// is printed and the null is passed on.
				Machine m = (Machine) machineModel.getElementWithID(machineID);
				if(m==null) {
					System.out.println("[Warning] Couldn't find machine with ID " + machineID);
				}
				
				runToolListener.updateProcessing(m, statusUpdate);
			} else {
				Machine m = (Machine) machineModel.getElementWithID(machineID);
				// A final result removes the machine from the waiting list, so a later failure
				// does not report it again.
				synchronized(machinesList) {
					machinesList.remove(m);
				}
				
				ToolBoxResult responseResult = ToolBoxResult.fromMessage(response);
				runToolListener.endedProcessing(m, responseResult);
			}
		}

		public void setServerSideRunID(long serverSideRunID) {
			runToolListener.serverServerSideRunID(serverSideRunID);
		}
	}

	@Override
	public void showAlertInUI(LocatedAlert alert) {
		techUiInterface.showAlert(alert);
	}

	@Override
	public void ensureElementSelected(MachineGroup group, Machine element) {
		// Sets the contents-pane selection and the single-machine details directly, bypassing
		// setSelectedElements, so neither the batch flag nor the monitoring thread is involved.
		machineContentsPanel.ensureMachineIsSelected(group, element);

		MachineSelection selection=new MachineSelection();
		selection.addMachines(group, new Machine[]{element});
		this.machineDetailsPanel.setSelectedMachine(selection);
	}

	@Override
	public void ensureElementSelected(String machineID) {
		// An unknown ID is ignored; otherwise the machine's group is found by name before it is
		// selected.
		Machine machine = machineModel.getElementWithID(machineID);
		if(machine!=null) {
			MachineGroup group = machineModel.getGroup(machine.getMachineName().getGroup(), false);
			ensureElementSelected(group, machine);
		}
	}

	@Override
	public void setDetailsPanelState(boolean min, boolean max) {
		// Minimised shows only the details button bar, and the height passed to the layout is one
		// more than that bar's height.
		rootComponent.setDetailsPanelState(min, max,machineDetailsPanel.getButtonBarHeight()+1);
		if(min) {
			machineDetailsPanel.setShowOnlyButtonBar(true);
		} else {
			machineDetailsPanel.setShowOnlyButtonBar(false);
		}
	}

	@Override
	public boolean isMachineFavourite(Machine machine) {
		return machineModel.isMachineFavourite(machine);
	}

	@Override
	public void setMachineFavourite(Machine machine, boolean favourite) {
		// Schedules the same debounced save that SaveStateListener uses, so the favourite state is
		// written to the configuration XML.
		machineModel.setMachineFavourite(machine, favourite);
		synchronized(SAVE_LOCK){
			if(currentSaveThread==null) {
				currentSaveThread=new SaveXMLThread();
			}
		}
	}
	
	public void debugSetSearchString(String s) {
		machineContentsPanel.debugSetSearchString(s);
	}

	@Override
	public void subscribeToExpensiveThumbs(ArrayList<Machine> paintedMachines) {
		// Ignored until a client is set; the machine currently selected in the details panel is
		// passed along with the painted machines.
		if(client!=null) client.subscribeToMachinesExpensive(paintedMachines, machineDetailsPanel.getSelectedMachine());
	}

	@Override
	public void changeMonitoredScreen(String machineID, boolean next, boolean big) {
		client.switchMonitoredScreen(machineID, next, big);
	}

	@Override
	public SessionPerformance[] getPerformanceStatsFor(String[] allIDS) throws Exception {
		return client.getPerformanceStatsFor(allIDS);
	}
	
	/**
	 * Maps a machine ID to its toolbox result wrappers, with one wrapper per run ID; every access
	 * synchronises on this map.
	 */
	private final HashMap<String,ArrayList<ToolBoxResultWrapper>> toolRunRepository = new HashMap<>();

	@Override
	public boolean hasToolRuns(Machine machine) {
		// Returns false both for a machine with no entry and for one whose list is now empty.
		synchronized(toolRunRepository) {
			ArrayList<ToolBoxResultWrapper> toolBoxResultWrappers = toolRunRepository.get(machine.getMachineID());
			return toolBoxResultWrappers!=null && toolBoxResultWrappers.size()>0;
		}
	}

	@Override
	public ToolBoxResultWrapper[] getToolRuns(Machine machine) {
		// Returns a copy as an array, so callers can iterate it without holding the lock; a
		// machine with no entry gives an empty array.
		synchronized(toolRunRepository) {
			ArrayList<ToolBoxResultWrapper> toolBoxResultWrappers = toolRunRepository.get(machine.getMachineID());
			if(toolBoxResultWrappers==null) {
				return new ToolBoxResultWrapper[0];
			}
			return toolBoxResultWrappers.toArray(new ToolBoxResultWrapper[0]);
		}
	}
	
	public ToolBoxResultWrapper getToolRun(Machine machine, long runID, ToolBoxResultWrapper.ServerRunIDProvider serverRunIDProvider, TreeNodeFilterProcessor filterProcessor, boolean createIfRequired) {
		// Searches the machine's wrappers one by one for the run ID. If none matches and creation
		// is allowed, a new wrapper is built and stored; otherwise null is returned. For example,
		// with runs 0 and 2 stored, asking for 1 creates a new one.
		synchronized(toolRunRepository) {
			ArrayList<ToolBoxResultWrapper> toolBoxResultWrappers = toolRunRepository.get(machine.getMachineID());
			
			if(toolBoxResultWrappers!=null) {
				for(ToolBoxResultWrapper wrapper : toolBoxResultWrappers) {
					if(wrapper.getInternalRunID()==runID) {
						return wrapper;
					}
				}
			}
			
			if(!createIfRequired) return null;
			ToolBoxResultWrapper newWrapper = new ToolBoxResultWrapper(runID,serverRunIDProvider, filterProcessor);
			// addToolRun takes the same monitor again; Java's intrinsic locks are re-entrant, so
			// this does not deadlock.
			this.addToolRun(machine,newWrapper);
			return newWrapper;
		}
	}

	@Override
	public void addToolRun(Machine machine, ToolBoxResultWrapper wrapper) {
		// Creates the machine's list the first time a wrapper is added for it.
		synchronized(toolRunRepository) {
			 ArrayList<ToolBoxResultWrapper> toolBoxResultWrappers = toolRunRepository.get(machine.getMachineID());
			if(toolBoxResultWrappers==null) {
				toolBoxResultWrappers=new ArrayList<>();
				toolRunRepository.put(machine.getMachineID(), toolBoxResultWrappers);
			}
			toolBoxResultWrappers.add(wrapper);
		}
	}

	@Override
	public void removeToolRun(Machine machine, ToolBoxResultWrapper wrapper) {
		// A machine with no list returns early without notifying anyone. Otherwise, after the
		// wrapper is removed and outside the lock, the run's listener drops the machine, which
		// needs the wrapper's filter processor to be a RunToolMachineFilter.
		synchronized(toolRunRepository) {
			 ArrayList<ToolBoxResultWrapper> toolBoxResultWrappers = toolRunRepository.get(machine.getMachineID());
			 if(toolBoxResultWrappers==null) return;
			 toolBoxResultWrappers.remove(wrapper);
		}
		((RunToolMachineFilter)wrapper.getFilterProcessor()).getServiceUIListener().removeMachineFromList(machine);
	}

	@Override
	public void showToolRunDialog(Machine machine, JButton source) {
		// The dialog belongs to the details panel; this only passes the machine and the button it
		// is anchored to.
		machineDetailsPanel.showToolRunDialog(machine, source);
	}

	
}

/*
 * Shows diagnostics for a remote machine in tabs: stats, processes, info, console and TCP ports.
 * Services and registry tabs are added once the remote reports a "win" OS. setConnected is the
 * main entry point. It registers StatsListener, asks for the OS, and may start stats collection.
 * setCollectDiagnostics sends the start command, carrying the fast/slow flag, or the stop command,
 * and StatsListener decodes incoming stats into the stats and process panels. Focus changes switch
 * between the fast and slow rate. Each child's enabled state comes from the panel's own state
 * combined with the view and control permission flags, recomputed in updateEnabled.
 */
package com.syrorio.sdesktop.client.gui.diagnostics;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.client.gui.GUI;
import com.syrorio.sdesktop.client.gui.HintOverlayManager;
import com.syrorio.sdesktop.client.gui.diag.PortProxyPanel;
import com.syrorio.sdesktop.client.gui.diag.ProcessTablePanel;
import com.syrorio.sdesktop.client.gui.diag.RegistryPanel;
import com.syrorio.sdesktop.client.gui.diag.ServicesPanel;
import com.syrorio.sdesktop.client.gui.diag.StatsPanel2;
import com.syrorio.sdesktop.client.gui.diag.SysInfoPanel;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ReconnectableClientController;
import com.syrorio.sdesktop.util.PortRedirector;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.techclient.ClientFeatures;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import valriza.message.Message;

import utils.osstats.OsStats;
import utils.osstats.Stats;
import utils.osstats.types.BasicInfo;
import utils.ostools.OS;
import utils.swing.customlaf.SHLF;
import utils.swing.images.ImageLoader;

public class DiagnosticsPanel extends JPanel implements HintOverlayManager.HintOverlayListener {


	/**
	 * The single boolean sent with the start-stats command.
	 */
	private boolean fastCollection = false;
	/**
	 * Whether stats have been requested. setConnected re-applies it on every call.
	 */
	private boolean collectingDiagnostics = false;
	private boolean connected = false;
	ReconnectableClientController con;
	GUI gui;

	private JTabbedPane tabs = new JTabbedPane();

	private RegistryPanel registryPanel;
	private StatsInterface stats;
	private SysInfoPanel infos;
	ConsolePanel console;

	private ProcessTablePanel processTable;

	private ServicesPanel servicesPanel;

	private JPanel portContainer;
	private PortProxyPanel portPanel;
	/**
	 * Centre hints reach the console only when this is true.
	 */
	private boolean terminalMode = false;

	/**
	 * Both permission flags stay false until setCanControlAndView runs.
	 */
	private boolean controlEnabled;
	private boolean viewEnabled;

	/**
	 * Replaces the "please wait" label with the real port panel. updateEnabled then applies the
	 * current permissions to the new panel.
	 */
	public void setPortRedirector(PortRedirector redir) {
		portPanel = new PortProxyPanel(gui, con.getController(), redir);
		portContainer.removeAll();
		portContainer.add(portPanel);
		portContainer.revalidate();
		portContainer.repaint();

		updateEnabled();
	}

	/**
	 * The data panels start disabled. The final setEnabled(false) makes the whole view start
	 * disabled until setConnected.
	 */
	public DiagnosticsPanel(ReconnectableClientController con, GUI gui) {
		this.con = con;
		this.gui = gui;

		infos	  		= new SysInfoPanel(con.getController());
		console  		= new ConsolePanel(con);
		processTable	= new ProcessTablePanel(con.getController(), gui);
		stats 	  		= new StatsPanel2();
		servicesPanel	= new ServicesPanel(con.getController(), gui);
		registryPanel	= new RegistryPanel(con.getController());
		portContainer   = new JPanel();

		portContainer.setLayout(new GridLayout(1,1));
		portContainer.add(new JLabel(Language.get("PORT_PANEL_PLEASE_WAIT")));

		stats.setNoDataMessage(Language.get("NO_DATA_MESSAGE"));

		stats.setEnabled(false);
		processTable.setEnabled(false);
		servicesPanel.setEnabled(false);
		registryPanel.setEnabled(false);

		// The services and registry panels are told they are on Windows only when their tab is
		// selected.
		tabs.addChangeListener(x -> {if (tabs.getSelectedComponent() == registryPanel) {
			registryPanel.connectedToWindows();
		} else if (tabs.getSelectedComponent() == servicesPanel) {
			servicesPanel.connectedToWindows();
		}});

		initGraphics();
		setEnabled(false);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		updateEnabled();
	}

	/**
	 * Example: enabled, with view true and control false, turns stats and info on and console and
	 * ports off. Processes, services and registry follow the enabled state alone.
	 */
	private void updateEnabled() {

		final boolean enabled = isEnabled();
		tabs.setEnabled(enabled);
		stats.setEnabled(enabled && viewEnabled);
		infos.setEnabled(enabled && viewEnabled);
		if (portPanel != null)
			portPanel.setEnabled(enabled && controlEnabled);
		console.setEnabled(enabled && controlEnabled);
		processTable.setEnabled(enabled);
		servicesPanel.setEnabled(enabled);
		registryPanel.setEnabled(enabled);
	}


	/**
	 * The command is sent only while collecting and when a controller exists. Otherwise the flag
	 * is just stored and goes out with the next start command.
	 */
	public void setCollectionRate(boolean fast) {
		fastCollection = fast;
		if (collectingDiagnostics && con.hasController()) {
			System.out.println("[DiagnosticsPanel] Requesting rate change (" + fastCollection + ")");
			con.getController().sendAsyncRemoteCommand(new Message(MSG.COMMAND_SEND_STATS, new boolean[]{fastCollection}), "stats");
		} 
	}

	/**
	 * Drops to the slow rate while the panel is out of focus.
	 */
	public void hasLostFocus() {
		if (collectingDiagnostics) {
			setCollectionRate(false);
		}
	}

	/**
	 * On the first focus, if collection is off, the rate is set to fast first so that the start
	 * command that follows carries fast.
	 */
	boolean firstFocus = true;
	public void hasReceivedFocus() {

		if (firstFocus) {
			firstFocus = false;
			if (! collectingDiagnostics) {
				gui.getNorthPanel().setMonitoringOn(true);
				setCollectionRate(true);
				setCollectDiagnostics(true);
			} else {
				setCollectionRate(true);
			}
		} else if (collectingDiagnostics) {
			setCollectionRate(true);
		}

		// Hands focus to the terminal when the console tab is the one showing.
		if (tabs.getSelectedComponent() == console.getRootComponent()) {
			console.grabFocus();
		}
	}

	/**
	 * Collection starts only when connected. Any other case, including a request to collect while
	 * disconnected, takes the stop branch, which sends stop if a controller exists and disables
	 * the stats and process panels. The info panel gets the combined flag.
	 */
	public void setCollectDiagnostics(boolean collectDiagnostics) {
		collectingDiagnostics = collectDiagnostics;

		if (collectDiagnostics && connected) {
			if (con.hasController()) {
				con.getController().sendAsyncRemoteCommand(new Message(MSG.COMMAND_SEND_STATS, new boolean[]{fastCollection}), "stats");
			}
			stats.setEnabled(true);
			stats.setNoDataMessage(Language.get("NO_DATA_MESSAGE_WAITING"));
			stats.repaint();
			processTable.setEnabled(true);

			servicesPanel.startTableUpdate();

		} else {
			if (con.hasController()) {
				con.getController().sendAsyncRemoteCommand(new Message(MSG.COMMAND_STOP_SENDING_STATS), "stats");
			}

			stats.setEnabled(false);
			stats.setNoDataMessage(Language.get("NO_DATA_MESSAGE"));
			stats.repaint();
			processTable.setEnabled(false);

			servicesPanel.stopTableUpdate();
		}
		infos.diagnosticsOn(connected && collectDiagnostics);
	}

	/**
	 * Appends the two Windows tabs after the existing ones.
	 */
	public void enableTargetWindows() {
		tabs.addTab(Language.get("WINDOWS_SERVICES"), ImageLoader.getImageIcon(TechnicianIcons.DIAG_TAB_SERVICES), servicesPanel);
		tabs.addTab(Language.get("WINDOWS_REGISTRY"), ImageLoader.getImageIcon(TechnicianIcons.DIAG_TAB_REGISTRY), registryPanel);
	}

	// Externally callable function to set the stats
	public void setStats(Stats s, byte[] currentLoadAverages) {

		// Basic info goes to the stats panel before the data update. Process statistics go to the
		// process table.
		stats.setMachineBasicInfo(s.getBasicInfo());
		stats.diagnosticsDataUpdated(s, currentLoadAverages);

		processTable.setProcessStatistics(s.getProcessStatistics());
	}


	// Adds the Windows-only tabs when the target reports a Windows OS
	class OsListener implements CommandResponseListener {
		@Override
		public void response(Message m) {
			// The first message field is compared with "win" ignoring case.
			if (m.getType() == MSG.COMMAND_GETOS) {
				final String os = (String) m.get(0);
				if (os.equalsIgnoreCase("win")) {
					enableTargetWindows();
				}
			}
		}
	}

	/**
	 * A stats message holds a nested stats message and then a byte array of load averages, read in
	 * that order. Decoding errors are printed, not thrown. A failure reply is only logged.
	 */
	class StatsListener implements CommandResponseListener {
		@Override
		public void response(Message m) {
			if (m.getType() == MSG.COMMAND_STATS) {

				try {
					if (CentralDebugging.DIAGNOSTICS_ALL_MESSAGES)
						System.out.println(m.toPretty(null));

					final Message statsMessage = m.getNextMessage();
					final byte[] loadAverages = m.getNextByteArray();
					Stats s = OsStats.fromMessage(statsMessage);
					setStats(s, loadAverages);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (m.getType() == MSG.COMMAND_STATS_FAIL) {
				System.out.println("Stats Command Response Failed.");
			}
		}
	}


	/**
	 * Order: enabled state first, then the info and port panels. On connect, StatsListener is
	 * registered as an ongoing listener under "stats" and the OS is queried. Unless
	 * diagnosticsStartsOff is set, collection starts at the slow rate. The last call re-applies
	 * the current flag, so a disconnect sends stop and disables the panels. Any Throwable is
	 * printed.
	 */
	public void setConnected(boolean connected) {
		this.connected = connected;
		console.setConnected(connected);
		setEnabled(connected);
		// Forward it onto the various pieces that need it.

		try {
			if (infos != null) {
				if (connected) infos.connected();
			}

			if (portPanel != null) {
				portPanel.setConnected(connected);
			}
			if (connected && con.hasController()) {
				con.getController().registerOngoingListener(new StatsListener(), "stats");
				con.getController().doAsyncRemoteCommand(new OsListener(), new Message(MSG.COMMAND_GETOS));
			}
			if (connected && !ClientFeatures.diagnosticsStartsOff) {

				gui.getNorthPanel().setMonitoringOn(true);
				setCollectionRate(false);
				setCollectDiagnostics(true);
			}

			setCollectDiagnostics(collectingDiagnostics);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Sets the tab order. Any tab change calls hasReceivedFocus, which can raise the rate to fast.
	 */
	private void initGraphics() {
		setLayout(new BorderLayout());
		add("Center", tabs);

		tabs.addTab(Language.get("STATS"), ImageLoader.getImageIcon(TechnicianIcons.DIAG_TAB_STATS), stats.getRootComponent());
		tabs.addTab(Language.get("PROCESSES"), ImageLoader.getImageIcon(TechnicianIcons.DIAG_TAB_PROCS), processTable);
		tabs.addTab(Language.get("INFO"), ImageLoader.getImageIcon(TechnicianIcons.DIAG_TAB_INFO), infos);
		tabs.addTab(Language.get("CONSOLE"), ImageLoader.getImageIcon(TechnicianIcons.DIAG_TAB_CONSOLE), console.getRootComponent());
		tabs.addTab(Language.get("TCPPORTS"), ImageLoader.getImageIcon(TechnicianIcons.DIAG_TAB_PORTS), portContainer);

		tabs.addChangeListener(x -> hasReceivedFocus());
	}

	/**
	 * Without port-forwarding permission, the ports tab is removed on the event thread.
	 */
	public void setTechnicianPermissions(TechGroupPermissions permissions) {
		if (! permissions.canUsePortForwarding()) {
			SwingUtilities.invokeLater(()-> {
				tabs.remove(portContainer);
				tabs.revalidate();
			});
		}
	}

	/**
	 * Control rights also go to the services, process and registry panels. updateEnabled then
	 * applies both flags.
	 */
	public void setCanControlAndView(GUI.GUIControlPermissions controlPermissions) {
		this.controlEnabled = controlPermissions.canFileTransferOrDiagnosticsControl();
		this.viewEnabled = controlPermissions.canFileTransferOrDiagnosticsView();
		servicesPanel.setControlEnabled(controlEnabled);
		processTable.setControlEnabled(controlEnabled);
		registryPanel.setControlEnabled(controlEnabled);
		updateEnabled();
	}

	/**
	 * The console's first call here opens its first terminal tab.
	 */
	public void setRemoteOS(OS remoteOS) {
		console.setRemoteOS(remoteOS);
	}

	/**
	 * The methods this panel calls on its stats view; StatsPanel2 is the one built in the
	 * constructor.
	 */
	public interface StatsInterface {
		void setNoDataMessage(String message);
		void setEnabled(boolean enabled);
		void repaint();
		void diagnosticsDataUpdated(Stats stats, byte[] currentLoadAverages);
		JComponent getRootComponent();
		void setMachineBasicInfo(BasicInfo basicInfo);
	}

	public void setDedicatedTerminalMode() {
		terminalMode  = true;
	}

	/**
	 * Top and bottom hints are ignored. A centre hint is forwarded only in dedicated terminal mode
	 * and only when it has a message.
	 */
	@Override
	public void updateHints(HintOverlayManager.Hint centreHint, HintOverlayManager.Hint topHint, HintOverlayManager.Hint bottomHint) {
		if (centreHint != null && centreHint.message != null && terminalMode) {
			console.updateHints(centreHint);
		}
	}

	@Override
	public Dimension getMinimumSize() {
		// 400 by 400, scaled by the look and feel.
		return SHLF.scaledDimension(400, 400);
	}

	public ConsolePanel getConsole() {
		return console;
	}

}

/*
 * Builds a tabbed diagnostics view of a remote machine and keeps its sub-panels' enabled state in
 * step with connection and permissions. The constructor creates every sub-panel disabled and
 * initGraphics lays out the tabs. connected() enables the panel, registers StatsListener under the
 * "stats" key and asks for the remote OS, and OsListener adds the Windows tabs when the reply is
 * "win". setCollectDiagnostics sends start or stop commands under that same key, and StatsListener
 * decodes each stats reply into the stats view and process table. The panel's own enabled state
 * and the view and control flags all meet in updateEnabled.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.CentralDebugging;
import com.syrorio.ClientManagement;
import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.client.gui.diag.ConsolePanel;
import com.syrorio.sdesktop.client.gui.diag.CustomerInfoPanel;
import com.syrorio.sdesktop.client.gui.diag.PortProxyPanel;
import com.syrorio.sdesktop.client.gui.diag.ProcessTablePanel;
import com.syrorio.sdesktop.client.gui.diag.RegistryPanel;
import com.syrorio.sdesktop.client.gui.diag.ServicesPanel;
import com.syrorio.sdesktop.client.gui.diag.StatsPanel;
import com.syrorio.sdesktop.client.gui.diag.StatsPanel2;
import com.syrorio.sdesktop.client.gui.diag.SysInfoPanel;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.util.PortRedirector;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechGroupPermissions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import valriza.message.Message;
import utils.osstats.OsStats;
import utils.osstats.Stats;
import utils.osstats.types.BasicInfo;
import utils.swing.images.ImageLoader;
import utils.switches.Switches;

public class DiagnosticsPanel extends JPanel {
	/**
	 * Guards both adding the TCP ports tab and removing it in setTechnicianPermissions.
	 */
	static final boolean PORT_REDIRECTION_ENABLED = true;

	/**
	 * Lets either StatsPanel or StatsPanel2, chosen by a switch in the constructor, sit behind one
	 * field.
	 */
	public interface StatsInterface {

		void setNoDataMessage(String text);

		public void setEnabled(boolean enabled);

		public void repaint();

		public void diagnosticsDataUpdated(Stats st);

		public Component getRootComponent();

		void setMachineBasicInfo(BasicInfo basicInfo);

	}

	ClientController con;
	GUI gui;
	JTabbedPane tabs = new JTabbedPane();
	RegistryPanel registryPanel;
	StatsInterface stats;
	SysInfoPanel infos;
	CustomerInfoPanel cust;
	ConsolePanel console;
	ProcessTablePanel processTable;
	ServicesPanel servicesPanel;
	JPanel portContainer;
	PortProxyPanel portPanel;

	/**
	 * Both flags start false, so the view and control sub-panels stay disabled even after
	 * connected() until setCanControlAndView sets them.
	 */
	private boolean controlEnabled;
	private boolean viewEnabled;

	/**
	 * Swaps the "please wait" label for a live panel; revalidate and repaint are needed because
	 * the container may already be on screen. portPanel.connected() is called from connected()
	 * only if this method ran first.
	 */
	public void setPortRedirector(
			PortRedirector redir
	) {

		this.portPanel = new PortProxyPanel(gui, con, redir);
		portContainer.removeAll();
		portContainer.add(portPanel);
		portContainer.revalidate();
		portContainer.repaint();

		updateEnabled();
	}

	public DiagnosticsPanel(ClientController con, GUI gui) {
		this.con = con;
		this.gui = gui;
		infos = new SysInfoPanel(con);
		cust = new CustomerInfoPanel();
		console = new ConsolePanel(con);
		processTable = new ProcessTablePanel(con, gui);
		if(Switches.SH_diagnostics_improvements) {
			stats = new StatsPanel2();
		} else {
			stats = new StatsPanel();
		}
		servicesPanel = new ServicesPanel(con, gui);
		registryPanel = new RegistryPanel(con);
		portContainer = new JPanel();
		// A 1x1 grid makes the single child fill the whole tab.
		portContainer.setLayout(new GridLayout(1, 1));
		portContainer.add(new JLabel(Language.get("PORT_PANEL_PLEASE_WAIT")));


		stats.setNoDataMessage(Language.get("NO_DATA_MESSAGE"));
		stats.setEnabled(false);
		processTable.setEnabled(false);
		servicesPanel.setEnabled(false);
		registryPanel.setEnabled(false);
		initGraphics();
		setEnabled(false);
	}

	/**
	 * Overridden so that every change of the panel's own state cascades to the sub-panels.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		updateEnabled();
	}

	/**
	 * Stats, info and customer views need the view flag, while console and port proxy need the
	 * control flag. Example: enabled, canView false and canControl true leaves stats, infos and
	 * cust disabled but console and portPanel enabled. The last three panels follow only the panel
	 * state and get their control limit through setControlEnabled.
	 */
	private void updateEnabled() {
		final boolean enabled = this.isEnabled();
		tabs.setEnabled(enabled);
		stats.setEnabled(enabled && viewEnabled);
		infos.setEnabled(enabled && viewEnabled);
		cust.setEnabled(enabled && viewEnabled);
		if(portPanel!=null)portPanel.setEnabled(enabled && controlEnabled);
		console.setEnabled(enabled && controlEnabled);
		processTable.setEnabled(enabled);
		servicesPanel.setEnabled(enabled);
		registryPanel.setEnabled(enabled);
	}

	/**
	 * Only the enabling branch touches servicesPanel, by asking it for a table update. The
	 * stopping branch leaves it as it is.
	 */
	public void setCollectDiagnostics(boolean collectDiagnostics) {
		if(collectDiagnostics) {
			// ask the remote side to start sending stats
			if(con!=null) con.sendAsyncRemoteCommand(new Message(MSG.COMMAND_SEND_STATS), "stats");
			stats.setEnabled(true);
			stats.setNoDataMessage(Language.get("NO_DATA_MESSAGE_WAITING"));
			stats.repaint();
			processTable.setEnabled(true);
			servicesPanel.requestTableUpdate();
		} else {
			// ask the remote side to stop sending stats
			if(con!=null) con.sendAsyncRemoteCommand(new Message(MSG.COMMAND_STOP_SENDING_STATS), "stats");
			stats.setEnabled(false);
			stats.setNoDataMessage(Language.get("NO_DATA_MESSAGE"));
			stats.repaint();
			processTable.setEnabled(false);
		}
		infos.diagnosticsOn(collectDiagnostics);
	}

	/**
	 * Appends the two tabs after whatever tabs initGraphics added, so they land at the end.
	 */
	public void enableTargetWindows() {
		tabs.addTab(Language.get("WINDOWS_SERVICES"), ImageLoader.getImageIcon("images/svg/general/table.svg,24"), servicesPanel);
		tabs.addTab(Language.get("WINDOWS_REGISTRY"), ImageLoader.getImageIcon("images/svg/security/key.svg,24"), registryPanel);
		servicesPanel.connectedToWindows();
		registryPanel.connectedToWindows();
	}

	/**
	 * s must be non-null. The stats view is updated before the process table.
	 */
	public void setStats(Stats s) {

		stats.diagnosticsDataUpdated(s);
		processTable.setProcessStatistics(s.getProcessStatistics());
	}
	class OsListener implements CommandResponseListener {
		@Override
		public void response(Message m) {
			// reply to the operating system name request
			if(m.getType()==MSG.COMMAND_GETOS) {
				// A first value that is not a String throws ClassCastException, and a null one
				// throws NullPointerException.
				String os = (String)m.get(0);
				if(os.equalsIgnoreCase("win")) enableTargetWindows();
			}
		}
		
	}
	class StatsListener implements CommandResponseListener {
		@Override
		public void response(Message m) {
			// stats delivered successfully or failed
			if(m.getType()==MSG.COMMAND_STATS) {
				try {
					if(CentralDebugging.DIAGNOSTICS_ALL_MESSAGES) System.out.println(m.toPretty(null));
					// The stats travel as the message nested after the response itself.
					Message statsMessage = m.getNextMessage();
					Stats s = OsStats.fromMessage(statsMessage);
					// the stats carry the remote machine's hardware, which the stats view lists
					setBasicInfo(s.getBasicInfo());
					DiagnosticsPanel.this.setStats(s);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(m.getType()==MSG.COMMAND_STATS_FAIL) {
				System.out.println("Stats Command Response Failed.");
			}
			
		}
	}
	/**
	 * console.connected() and setEnabled(true) run outside the try. A Throwable in infos or port
	 * setup skips the listener registration and the OS request.
	 */
	public void connected() {
		console.connected();
		this.setEnabled(true);
		try {
			infos.connected();
			if(portPanel!=null) portPanel.connected();
			if(con!=null) {
				con.registerOngoingListener(new StatsListener(), "stats");
				con.doAsyncRemoteCommand(new OsListener(), new Message(MSG.COMMAND_GETOS));
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void initGraphics() {
		this.setLayout(new BorderLayout());
		add("Center", tabs);
		tabs.addTab(Language.get("STATS"), ImageLoader.getImageIcon("images/svg/charts/bar.svg,24"), stats.getRootComponent());
		tabs.addTab(Language.get("PROCESSES"), ImageLoader.getImageIcon("images/svg/computing/window.svg,24"), processTable);
		tabs.addTab(Language.get("INFO"), ImageLoader.getImageIcon("images/svg/charts/bar.svg,24"), infos);
		// The customer tab exists only under isQuaneVik, so tab indices differ between builds.
		if(ClientManagement.isQuaneVik())
		tabs.addTab(Language.get("CUSTOMER"), ImageLoader.getImageIcon("images/svg/users/profile.svg,24"), cust);
		tabs.addTab(Language.get("CONSOLE"), ImageLoader.getImageIcon("images/svg/computing/terminal.svg,24"), console.getRootComponent());
		if(PORT_REDIRECTION_ENABLED) tabs.addTab(Language.get("TCPPORTS"), ImageLoader.getImageIcon("images/svg/arrows/left-right.svg,24"), portContainer);
		// Fires on every tab switch, so selecting the console tab hands it keyboard focus.
		tabs.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				hasReceivedFocus();
			}
		});
	}

	public void hasReceivedFocus() {
		// An identity check against the console's root component.
		if(tabs.getSelectedComponent()==console.getRootComponent()) {
			console.grabFocus();
		}
	}

	/**
	 * Removal is queued on the event thread with invokeLater. The tab is never re-added, and a
	 * null permissions object throws.
	 */
	public void setTechnicianPermissions(
			TechGroupPermissions permissions
	) {

		if(PORT_REDIRECTION_ENABLED && !permissions.canUsePortForwarding()) {
			SwingUtilities.invokeLater(
				new Runnable() {
					@Override
					public void run() {
						tabs.remove(portContainer);
						tabs.revalidate();
					}
				}
			);
		}
	}

	/**
	 * The flags are stored before updateEnabled so it reads the new values.
	 */
	public void setCanControlAndView(boolean canControl, boolean canView) {
		this.controlEnabled = canControl;
		this.viewEnabled = canView;
		servicesPanel.setControlEnabled(canControl);
		processTable.setControlEnabled(canControl);
		registryPanel.setControlEnabled(canControl);
		updateEnabled();
	}

	public void setRemoteOS(
			int remoteOsBase,
			int remoteOsVariant
	) {
		console.setRemoteOS(remoteOsBase, remoteOsVariant);
	}

	public void setBasicInfo(
			BasicInfo basicInfo
	) {
		// Called by StatsListener before each setStats, so the hardware info precedes the data it
		// describes.
		stats.setMachineBasicInfo(basicInfo);
	}
}

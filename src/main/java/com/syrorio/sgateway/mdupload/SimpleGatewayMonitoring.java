package com.syrorio.sgateway.mdupload;

import com.syrorio.sgateway.SimpleGatewayServiceTesting;
import com.syrorio.shelp.common.toolbox.ToolResourceLocator;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.AlertInput;
import com.syrorio.shelp.proxy.types.GlobalEvents;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import dortanix.jwutils.JWGenericIPC;
import dortanix.jwutils.JWSockIPC;
import dortanix.jwutils.JWSockIPCListener;
import dortanix.updater.JWLaunchProperties;

import utils.message.MessageUtils;
import utils.osstats.OsStats;
import utils.osstats.Stats;
import utils.osstats.av.SecurityProduct;
import utils.osstats.sort.ProcessStatComparator;
import utils.osstats.types.BasicInfo;
import valriza.message.Message;

/**
 * The "Remote Access Monitoring" app, which the remote access service starts through
 * SimpleGatewayMonitoringClient: a process of its own connected back over JWSockIPC, or, when
 * multi-tenanting, a thread group of the service on a JWLocalIPC. While monitoring is on it samples
 * this machine's statistics, broadcasts them for the server (CPU and memory, disks and the busiest
 * processes) and feeds them to the machine's alerts, whose triggers and resets it broadcasts too.
 * Requests come in on channel 2 and broadcasts go out on channel 1; it ends when the link closes.
 */
public class SimpleGatewayMonitoring implements JWSockIPCListener, AlertInput {

	static final long STATS_INTERVAL_MS = 10000;
	/** How many of the busiest processes the server is sent */
	static final int TOP_PROCESSES = 5;

	private final JWGenericIPC ipc;
	private final OutputStream broadcastOut;
	private final Stats stats;
	private volatile MonitoringState state = MonitoringState.OFF;
	/** The alerts the server set on this machine, by ID; their sub-alerts are not here */
	private volatile HashMap<String, Alert> alerts = new HashMap<String, Alert>();
	private volatile boolean closed = false;

	SimpleGatewayMonitoring(JWGenericIPC ipc, SimpleGatewayServiceTesting testingOrNull) {
		this.ipc = ipc;
		this.broadcastOut = ipc.getOutChannel((short) 1);
		this.stats = testingOrNull != null ? testingOrNull.createStats() : OsStats.getOsStats();
	}

	public static void main(String[] args) throws Exception {
		JWLaunchProperties.setUpTestProperties();
		main(args, null, null);
		System.exit(0);
	}

	/**
	 * Runs until the link to the service closes; with no link given, connects to the service that
	 * started this app.
	 */
	public static void main(String[] args, JWGenericIPC ipc, SimpleGatewayServiceTesting testingOrNull) throws Exception {
		JWSockIPC sockIPC = null;
		if (ipc == null) {
			System.out.println("[Monitoring] Connecting to service " + JWLaunchProperties.getProperty("SimpleGatewayServiceID"));
			sockIPC = JWSockIPC.connectChild();
			sockIPC.setupMultipleChannels();
			ipc = sockIPC;
		}
		SimpleGatewayMonitoring monitoring = new SimpleGatewayMonitoring(ipc, testingOrNull);
		if (sockIPC != null) {
			sockIPC.setupPingsAndReportClosure(monitoring, (short) 999, 20000);
		}
		monitoring.run();
	}

	private void run() {
		Thread sampler = new Thread("MonitoringStats") {
			public void run() {
				sampleLoop(JWLaunchProperties.getBooleanProperty("SimpleGatewayNow", false));
			}
		};
		sampler.setDaemon(true);
		sampler.start();
		try {
			InputStream in = ipc.getInChannel((short) 2);
			while (!closed) {
				handleRequest(MessageUtils.readMessage(in));
			}
		} catch (IOException x) {
			System.out.println("[Monitoring] Link to the service closed (" + x + ")");
		} finally {
			ipcClosed();
		}
	}

	private void handleRequest(Message m) {
		if (m.getType() == 1589727298) {
			state = MonitoringState.forIndex(m.getNextInt());
			System.out.println("[Monitoring] Monitoring state is now " + state);
		} else if (m.getType() == 1589731349) {
			setAlerts(m);
		} else if (m.getType() == 1589727265) {
			System.out.println("[Monitoring] State dump: monitoring " + state + ", " + alerts.size() + " alerts");
			for (Alert alert : alerts.values()) {
				System.out.println(alert.toString(2));
			}
		} else if (m.getType() == 1589727267) {
			final String title = m.getNextString(), contents = m.getNextString();
			System.out.println("[Monitoring] Popup from " + m.getNextString() + ": " + title + " - " + contents);
			if (!GraphicsEnvironment.isHeadless()) {
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, contents, title, JOptionPane.INFORMATION_MESSAGE));
			}
		} else {
			System.out.println("[Monitoring] Ignoring request " + m.getType());
		}
	}

	/**
	 * The alert set (each alert, then the resource locator last) replaces the one held; an alert
	 * kept under the same ID keeps its state.
	 */
	private void setAlerts(Message m) {
		HashMap<String, Alert> previous = alerts, current = new HashMap<String, Alert>();
		ArrayList<AlertInput> inputs = new ArrayList<AlertInput>();
		for (int i = 0; i < m.length() - 1; i++) {
			Alert alert = ResourceSerialiser.alertFromMessage(m.getNextMessage());
			Alert old = previous.get(alert.getID());
			if (old != null) {
				alert.copyTriggeredStateFrom(old);
			}
			current.put(alert.getID(), alert);
			inputs.add(alert);
		}
		ToolResourceLocator.loadSingletonFrom(m.getNextMessage());
		inputs.add(this);
		alerts = current;
		System.out.println("[Monitoring] " + current.size() + " alerts set");
		GlobalEvents.get().setAllAlerts(inputs);
	}

	private void sampleLoop(boolean now) {
		while (!closed) {
			if (!now) {
				try {
					Thread.sleep(STATS_INTERVAL_MS);
				} catch (InterruptedException x) {
					return;
				}
			}
			now = false;
			if (state.isOn()) {
				try {
					stats.update();
					broadcast(basicStats(stats));
					broadcast(detailedStats(stats));
					GlobalEvents.get().machineStats(stats);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * CPU and memory use in percent, then the wifi rate and signal when the machine has wifi.
	 */
	static Message basicStats(Stats stats) {
		Message m = new Message(1589727241);
		m.append(stats.getCpuUsagePercent());
		m.append(stats.getMemoryUsedPercent());
		if (stats.getWifiMbitRate() > 0) {
			m.append(stats.getWifiMbitRate());
			m.append(stats.getWifiSignalPercent());
		}
		return m;
	}

	/**
	 * The disks (name and percent used) and the busiest processes (name and percent CPU), as pairs.
	 */
	static Message detailedStats(Stats stats) {
		Message disks = new Message();
		for (Stats.DiskSpaceStatistic disk : stats.getMeaningfulDriveList(null)) {
			disks.append(disk.name);
			disks.append(disk.getDiskUsagePercent());
		}
		Stats.ProcessStatistic[] all = stats.getProcessStatistics().clone();
		Arrays.sort(all, new ProcessStatComparator());
		Message procs = new Message();
		for (int i = all.length - 1; i >= Math.max(0, all.length - TOP_PROCESSES); i--) {
			procs.append(all[i].name);
			procs.append((double) all[i].cpuPercentage);
		}
		Message m = new Message(1589727248);
		m.append(disks);
		m.append(procs);
		return m;
	}

	/**
	 * The machine's details, as one multiple message (MU_MULTIPLE): its OS, host name with network
	 * adapters, console user, hardware and uptime.
	 */
	public static Message details() {
		Message all = new Message(1589727254);
		Message os = new Message(1589727236);
		MonitoringMessages.appendOSInfo(os);
		all.append(os);
		Message host = new Message(1589727250);
		MonitoringMessages.appendHostname(host);
		all.append(host);
		Message user = new Message(1589727233);
		MonitoringMessages.appendUsername(user);
		all.append(user);
		BasicInfo hardware = BasicInfo.getBasicInfo();
		Message hw = new Message(1589727257);
		hw.append(hardware.toMessage());
		all.append(hw);
		Message uptime = new Message(1589727255);
		uptime.append(hardware.getUptime());
		all.append(uptime);
		return all;
	}

	private void broadcast(Message m) {
		try {
			synchronized (broadcastOut) {
				MessageUtils.writeMessage(broadcastOut, m);
			}
		} catch (IOException x) {
			System.out.println("[Monitoring] Unable to broadcast to the service (" + x + ")");
			ipc.close();
		}
	}

	@Override
	public void ipcClosed() {
		closed = true;
		ipc.close();
	}

	// ---- the alerts' events: those of the alerts the server set go to it ----

	@Override
	public void alertTriggered(Alert alert) {
		if (alerts.containsKey(alert.getID())) {
			Message m = new Message(1589731350);
			m.append(alert.getID());
			broadcast(m);
		}
	}

	@Override
	public void alertReset(Alert alert) {
		if (alerts.containsKey(alert.getID())) {
			Message m = new Message(1589731351);
			m.append(alert.getID());
			broadcast(m);
		}
	}

	@Override
	public void timePassed() {
	}

	@Override
	public void machineStats(Stats stats) {
	}

	@Override
	public void securityStats(ArrayList<SecurityProduct> stats) {
	}
}

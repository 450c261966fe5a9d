/*
 * Connects this process to a monitoring program and exchanges messages with it. setOn launches the
 * monitor in one of three ways: forking it, starting it through the gateway service's session
 * launcher, or, in multi-tenanting mode, running its main method on a thread in this process. It
 * then opens an IPC channel to it. Requests go out as Messages on out channel 2, either directly
 * under REQ_LOCK or queued on fwdPool, while BroadcastReader reads channel 1 and passes each
 * message to the broadcast listener. setOn must connect before any send method is used, and
 * terminateMonitoringConnection closes and clears the channel.
 */
package com.syrorio.sgateway.mdupload;

import com.syrorio.CentralDebugging;
import com.syrorio.sgateway.RaLoggingMT;
import com.syrorio.sgateway.SimpleGatewayID;
import com.syrorio.sgateway.SimpleGatewayService;
import com.syrorio.sgateway.SimpleGatewayServiceTesting;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.common.toolbox.ToolResourceLocator;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;
import com.syrorio.tests.Acculog;
import com.syrorio.tests.TestConfig;
import com.syrorio.tests.Testing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import valriza.message.Message;
import utils.message.MessageUtils;

import dortanix.jwutils.JWGenericIPC;
import dortanix.jwutils.JWLocalIPC;
import dortanix.jwutils.JWSockIPC;
import dortanix.jwutils.JWSockIPCListener;
import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import utils.ostools.OS;
import utils.progtools.OnDemandThreadPool;
import utils.switches.LocalSwitches;

/**
 * Implements JWSockIPCListener so that setupPingsAndReportClosure can register this instance, and
 * the socket IPC then calls ipcClosed when the channel closes.
 */
public class SimpleGatewayMonitoringClient implements JWSockIPCListener {

	private SimpleGatewayService sgService;

	/**
	 * Null whenever no channel is open, and isOnAndConnected tests only this field; setOn assigns
	 * it, while terminateMonitoringConnection and a failing setOn reset it to null.
	 */
	private JWGenericIPC ipc;

	private MonitoringBroadcastListener broadcast;

	/**
	 * Serialises setOn with the direct senders (sendClock, requestPopup, requestStateDump,
	 * sendAlerts) so their writes to channel 2 cannot interleave; tasks queued on fwdPool write
	 * without taking it.
	 */
	private final Object REQ_LOCK = new Object();

	public long forceSubProcessUntil = 0;
	public long nextMonitoringLaunchAllowed = 0;

	private final boolean launchInSession;

	/**
	 * Stays OFF until setOn turns it on; BroadcastReader keeps reading only while this reports
	 * isOn.
	 */
	private MonitoringState monitoringState = MonitoringState.OFF;

	private BroadcastReader breader;

	/**
	 * forwardMonitoringState and forwardRequest queue their writes here so callers return without
	 * waiting on the channel.
	 */
	private final OnDemandThreadPool fwdPool = new OnDemandThreadPool("MonitoringRequestForwarding", 1, 500, 5);

	/**
	 * Separates a deliberate shutdown from a failure: terminateMonitoringConnection sets it, setOn
	 * clears it before connecting, and ipcClosed and BroadcastReader stay quiet while it is true.
	 */
	private boolean terminated = false;

	public SimpleGatewayMonitoringClient(boolean launchInSession) {
		this.launchInSession = launchInSession;
	}

	/**
	 * @return the Monitoring State requested (or active) for the EXE process
	 */
	public MonitoringState getRequestedMonitoringState() {
		return monitoringState;
	}

	/**
	 * @return Whether there is a connected monitoring IPC channel
	 */
	public boolean isOnAndConnected() {
		return ipc != null;
	}

	/**
	 * Starts or stops monitoring depending on the required state.
	 */
	public void setOn(
			Object ddlogID
			, MonitoringState requiredState
			, MonitoringBroadcastListener broadcast
			, SimpleGatewayID sgid
			, boolean immediate) throws Exception {
		setOn(null, ddlogID, requiredState, broadcast, sgid, immediate);
	}

	/**
	 * Starts or stops monitoring depending on the required state, launching and
	 * connecting to the monitoring process if it is not yet connected.
	 */
	public void setOn(
			SimpleGatewayServiceTesting testingOrNull
			, Object ddlogID
			, MonitoringState requiredState
			, MonitoringBroadcastListener broadcast
			, SimpleGatewayID sgid
			, boolean immediate) throws Exception {

		// Under this test switch the state is forced to ON_FULL, and if monitoring is already on
		// the call returns without forwarding anything.
		if (Testing.amTesting() && TestConfig.getBoolean("P_forceRaMonitoringAlwaysOn")) {
			requiredState = MonitoringState.ON_FULL;
			if (monitoringState.isOn())
				return;
		}

		try {

			if (RaLoggingMT.amLoggingPerSGID())
				RaLoggingMT.registerSgid(sgid.getID());

			synchronized (REQ_LOCK) {

				// When an on state is requested and a channel already exists, the launch is
				// skipped and only the new state is stored and forwarded, so moving between on
				// levels reuses the same channel.
				if (requiredState.isOn()) {

					if (!isOnAndConnected()) {

						System.out.println("[Monitoring] Starting monitoring (launchInSession:" + launchInSession + ")");

						this.broadcast = broadcast;

						Properties lprops = new Properties();

						lprops.setProperty("launch_in_session", Boolean.toString(launchInSession));

						// Disable normal UI windows
						lprops.setProperty("show_no_ui", "true");

						// The monitor will run inside this process, so every launch-in-session key
						// is removed from the launch properties.
						if (TestConfig.getBoolean("P_raMultiTenanting")) {
							// In multi-tenanting deployments, we are launching inside current process
							lprops.remove("launch_in_session");
							lprops.remove("launch_in_specific_session");
							lprops.remove("gu_set_launch_in_session");
							lprops.remove("gu_set_launch_in_specific_session");

							// run this type of monitoring at low priority
							lprops.setProperty("procpri_low", "true");
						}

						if (sgid == null)
							lprops.setProperty("SimpleGatewayServiceID", "");
						else
							lprops.setProperty("SimpleGatewayServiceID", sgid.getID());

						// The key is written only when immediate is true; otherwise it is left out
						// of the properties.
						if (immediate)
							lprops.setProperty("SimpleGatewayNow", String.valueOf(immediate));

						// Cleared before connecting so that failures on the new channel are
						// reported rather than treated as deliberate.
						terminated = false;

						System.out.println("[Monitoring] Initialising IPC (mt: " + TestConfig.getBoolean("P_raMultiTenanting") + ")");

						JWSockIPC.setupForIPC(lprops, !TestConfig.getBoolean("P_raMultiTenanting"));

						if (TestConfig.getBoolean("P_raMultiTenanting")) {

							// Run the monitoring main method in its own thread group with its own launch properties

							final ThreadGroup monitoringTG = new ThreadGroup("SGMonitoring " + sgid.getID() + " " + new Date());
							if (RaLoggingMT.amLoggingPerSGID())
								RaLoggingMT.registerSgid(monitoringTG, sgid.getID());

							JWLaunchProperties.setPropertyMapFor(monitoringTG, lprops);

							System.out.println("[Monitoring] using JWLocalIPC");

							// With local IPC the same JWLocalIPC object is given to main and
							// assigned to ipc before the thread starts, and no ping or closure
							// reporting is set up.
							if (RaLoggingMT.USE_LOCAL_IPC) {

								final JWLocalIPC localIPC = new JWLocalIPC();
								ipc = localIPC;

								final Thread monitoringMain = new Thread(monitoringTG, () -> {
									try {
										SimpleGatewayMonitoring.main(new String[0], localIPC, testingOrNull);
									} catch (Exception e) {
										e.printStackTrace();
									}
								});

								monitoringMain.start();

							} else {

								// Here main receives no IPC object and the connection is made over
								// sockets via connectParent, using the lprops prepared by
								// setupForIPC.
								final Thread monitoringMain = new Thread(monitoringTG, () -> {
									try {
										SimpleGatewayMonitoring.main(new String[0], null, testingOrNull);
									} catch (Exception e) {
										e.printStackTrace();
									}
								});

								monitoringMain.start();

								JWSockIPC sockIPC = JWSockIPC.connectParent(lprops);

								System.out.println("[Monitoring] Setting up multiple channels");
								sockIPC.setupMultipleChannels();

								sockIPC.setupPingsAndReportClosure(this, (short)999, 20000);

								ipc = sockIPC;

							}

						} else {

							// sgService stays null unless launchMonitoringUsingSessionLauncher has
							// been called, in which case the launch goes through the service
							// instead of a fork.
							if (sgService == null) {

								forkMonitoringProcess(lprops);

							} else {

								sgService.launchMonitoringProcessViaSessionLauncher(launchInSession, lprops);

							}

							System.out.println("[Monitoring] using JWSockIPC");
							JWSockIPC sockIPC = JWSockIPC.connectParent(lprops);
							ipc = sockIPC;

							System.out.println("[Monitoring] Setting up multiple channels");
							sockIPC.setupMultipleChannels();

							sockIPC.setupPingsAndReportClosure(this, (short)999, 20000);

						}

						monitoringState = requiredState;
						// Created only after ipc is assigned, because its constructor starts the
						// thread, which reads channel 1 at once.
						breader = new BroadcastReader();

					}

					if (LocalSwitches.DEV_acculogToolsAndScriptingAPI)
						Acculog.log("Monitoring process is alive and ready to use - " + ipc);

					// Runs for both new and existing connections, so every on request pushes its
					// state to the monitor.
					monitoringState = requiredState;

					forwardMonitoringState(monitoringState);

				}
				else {
					System.out.println("[Monitoring] Ending monitoring");
					monitoringState = MonitoringState.OFF;
					// If no reader was ever created, the interrupt inside
					// terminateMonitoringConnection throws and that exception is swallowed there.
					terminateMonitoringConnection();
				}
			}

		}
		catch (Exception xx) {
			// Any failure closes and clears a partly opened channel so that isOnAndConnected
			// reports false and a later setOn tries the launch again; the exception is then
			// rethrown to the caller.
			try {
				ipc.close();
			}
			catch (Throwable t) {
			}
			ipc = null;

			throw xx;
		}
	}

	public static void forkMonitoringProcess(Properties lprops) throws Exception {
		System.out.println("[Monitoring] Forking monitoring process");

		final String appName = "Remote Access Monitoring";
		// The final argument is false only on macOS.
		JWSystem.forkVirtualApp(appName, lprops, new String[0], false, !OS.isMacOS());
	}

	/**
	 * Sends the clock to the monitor on a separate thread, unless a send is already in progress.
	 */
	public void sendClockAsync(String server, long clock) {
		// Only one ClockSend runs at a time; a clock passed in while a send is running is dropped,
		// not queued.
		if (curClockSend == null) {
			curClockSend = new ClockSend(server, clock);
			curClockSend.start();
		}
	}

	public boolean isUserSession() {
		return launchInSession;
	}

	ClockSend curClockSend = null;
	class ClockSend extends Thread {
		final String server;
		final long clock;
		public ClockSend(String server, long clock) {
			this.server = server;
			this.clock = clock;
		}
		public void run() {
			try {
				sendClock(server, clock);
			}
			finally {
				// Cleared in finally so that a failed send does not block later clock sends.
				curClockSend = null;
			}
		}
	}

	private void sendClock(String server, long clock) {
		synchronized (REQ_LOCK) {

			// Channel 2 carries requests to the monitor and channel 1 carries its broadcasts back;
			// a write failure on channel 2 ends the whole connection.
			OutputStream out = ipc.getOutChannel((short) 2);

			Message m = new Message(1589727266);
			m.append(server);
			m.append(clock);
			try {
				MessageUtils.writeMessage(out, m);
			}
			catch (IOException x) {
				x.printStackTrace();
				System.out.println("[Monitoring] Unable to send clock to monitor, will terminate monitoring connection");
				terminateMonitoringConnection();
			}
		}
	}

	/**
	 * Asks the monitor to show a popup.
	 */
	public void requestPopup(String title, String contents, String server) {
		synchronized (REQ_LOCK) {
			OutputStream out = ipc.getOutChannel((short) 2);

			Message m = new Message(1589727267);
			m.append(title);
			m.append(contents);
			m.append(server);
			try {
				MessageUtils.writeMessage(out, m);
			}
			catch (IOException x) {
				x.printStackTrace();
				System.out.println("[Monitoring] Unable to send popup request to monitor, will terminate monitoring connection");
				terminateMonitoringConnection();
			}
		}
	}
	/**
	 * Requests a state dump from the monitor.
	 */
	public void requestStateDump() {
		synchronized (REQ_LOCK) {
			OutputStream out = ipc.getOutChannel((short) 2);

			Message m = new Message(1589727265);

			try {
				MessageUtils.writeMessage(out, m);
			}
			catch (IOException x) {
				x.printStackTrace();
				System.out.println("[Monitoring] Unable to send state dump request to monitor, will terminate monitoring connection");
				terminateMonitoringConnection();
			}
		}
	}

	/**
	 * Sends alerts and their resource locator to the monitor.
	 */
	public void sendAlerts(ArrayList<Alert> glo, ToolResourceLocator locator) {
		synchronized (REQ_LOCK) {

			OutputStream out = ipc.getOutChannel((short) 2);

			Message m = new Message(1589731349);
			// Each alert is serialised in list order and the locator is appended last, so an empty
			// list sends only the locator.
			for (Alert ai : glo)
				m.append(ResourceSerialiser.alertToMessage(ai));
			m.append(locator.toMessage());
			try {
				MessageUtils.writeMessage(out, m);
			}
			catch (IOException x) {
				x.printStackTrace();
				System.out.println("[Monitoring] Unable to send alerts to monitor, will terminate monitoring connection");
				terminateMonitoringConnection();
			}
		}
	}

	public void terminateMonitoringConnection() {
		System.out.println("[Monitoring] Terminating monitoring connection");
		// Set before closing so that the closure report and the reader's IOException caused by
		// this close are treated as expected.
		terminated = true;
		if (ipc != null)
			ipc.close();

		ipc = null;
		try {
			// The interrupt wakes the reader; the catch also covers a reader that was never
			// created.
			breader.interrupt();
		}
		catch (Exception x) {
		}
	}

	private void forwardMonitoringState(final MonitoringState monitoringState) {

		if (!isOnAndConnected())
			return;

		// The state is captured as a parameter, but ipc is read only when the task runs, after the
		// connection check.
		fwdPool.runAsync(()->{
			OutputStream out = ipc.getOutChannel((short)2);

			try {

				Message msg = new Message(1589727298);

				msg.append(monitoringState.index);

				MessageUtils.writeMessage(out, msg);

			}
			catch (IOException x) {

				x.printStackTrace();
				System.out.println("[Monitoring] Unable to forward monitoring state request to monitor, will terminate monitoring connection");
				terminateMonitoringConnection();
			}
		});

	}

	/**
	 * Forwards a tool API request to the monitoring process asynchronously.
	 * @return false if the monitoring process is not connected
	 */
	public boolean forwardRequest(final Message message, final String toolApiRef) {

		// False means nothing was queued; true means only that the write was queued, not that it
		// was delivered.
		if (!isOnAndConnected()) {

			if (LocalSwitches.DEV_acculogToolsAndScriptingAPI)
				Acculog.log("Unable to forward request to monitoring process (not running) - " + message.toPretty(PC.REFS));

			return false;
		}

		if (LocalSwitches.DEV_acculogToolsAndScriptingAPI)
			Acculog.log("Forwarding request to monitoring process " + message.toPretty(PC.REFS));

		fwdPool.runAsync(()->{
			OutputStream out = ipc.getOutChannel((short)2);

			try {
				Message msg = new Message(1589727284);
				msg.append(toolApiRef);
				msg.append(message);

				MessageUtils.writeMessage(out, msg);
			}
			catch (IOException x) {
				x.printStackTrace();
				System.out.println("[Monitoring] Unable to forward request to monitor, will terminate monitoring connection");
				terminateMonitoringConnection();
			}
		});

		return true;
	}

	public void launchMonitoringUsingSessionLauncher(SimpleGatewayService sgService) {
		this.sgService = sgService;
	}

	class BroadcastReader extends Thread {
		public BroadcastReader() {
			super("MonitoringBroadcastReader");
			start();
		}
		@Override
		public void run() {
			System.out.println("[BroadcastReader] Starting...");
			try {
				InputStream in = ipc.getInChannel((short) 1);

				try {
					// State is checked again after each read, so a message that arrives after
					// monitoring is switched off is dropped rather than broadcast.
					while (monitoringState.isOn()) {
						Message m = MessageUtils.readMessage(in);
						if (CentralDebugging.PX_DETAILED_MONITORING)
							System.out.println("[BroadcastReader] Read " + m);
						if (monitoringState.isOn()) {
							if (CentralDebugging.PX_DETAILED_MONITORING)
								System.out.println("[BroadcastReader] Broadcasting " + m);
							broadcast.broadcast(m);
						}
					}
				} catch (IOException x) {

					// An IOException after a deliberate termination is silent; a SocketException
					// cause gets a one-line log, and anything else prints a stack trace.
					if (!terminated) {
						Throwable cause = x.getCause();
						if (cause != null && cause instanceof SocketException)
							System.out.println("[BroadcastReader] Closed - " + cause.getMessage());
						else
							x.printStackTrace();
					}

				}
			}
			finally {
				System.out.println("[BroadcastReader] Finished");
			}
		}
	}

	@Override
	public void ipcClosed() {
		// Called when the socket channel closes; a warning is printed only if the close was not
		// requested through terminateMonitoringConnection.
		if (!terminated)
			System.out.println("[Monitoring] WARNING: Monitoring process failed...");
	}

}

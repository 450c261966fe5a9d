/*
 * Drives one technician-side remote session from start to close. The constructor builds a GUI (a
 * HeadlessGUI only when both the argument and a switch allow it) and a Controller, then wires each
 * to the other and loads native libraries. connectToProxy runs connect, which logs in (prompting
 * in a loop until a TechClient is created) and prefetches the avatar, debugging properties and
 * toolbox. It then joins a preconnected or new session and hands the connected NodeLink and
 * streams to the Controller. The settings are kept in previousSettings so the inner reconnect
 * listener can rerun connect with amReconnecting set, while startTime survives those reconnects.
 * Closing goes through closeRequested or forceCloseRequested, which gather statistics with
 * reportStats and send them, with any session summary, through the web transactor under one shared
 * lock.
 */
package com.syrorio.sdesktop;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;
import com.syrorio.ClientManagement;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.nodelink.utils.BandwidthBuckets;
import com.syrorio.nodelink.utils.RTTBuckets;
import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.client.controller.Controller;
import com.syrorio.sdesktop.client.controller.IgnoredCommandResponseListener;
import com.syrorio.sdesktop.client.controller.MultiController;
import com.syrorio.sdesktop.client.gui.CloseSessionAdvancedDialog;
import com.syrorio.sdesktop.client.gui.CloseSessionDialog;
import com.syrorio.sdesktop.client.gui.GUI;
import com.syrorio.sdesktop.client.gui.HeadlessGUI;
import com.syrorio.sdesktop.common.FileTransferStats;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.shelp.common.ConnectedTarget;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.ProxyConnectSettings;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.common.login.TechUiLoginGlassDialog;
import com.syrorio.shelp.common.properties.ServerProperties;
import com.syrorio.shelp.common.properties.SessionProperties;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.customer.ParameterHandler;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientAdapter;
import com.syrorio.shelp.proxy.techclient.TechClientListener;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.tech.TechHelpUIIPCHandler;
import com.syrorio.shelp.tech.admin.subsections.simulation.Simulation;
import com.syrorio.shelp.tech.admin.subsections.simulation.SimulationStep;
import com.syrorio.shelp.tech.admin.subsections.simulation.steps.SessionsStep;
import com.syrorio.shelp.tech.authentication.TOTPCodeEntryGlassDialog;
import com.syrorio.shelp.tech.authentication.TwoTierCodeEntryGlassDialog;
import com.syrorio.shelp.tech.gstarted.MonitoringOnlyUtil;
import com.syrorio.shelp.util.SHelpNodelinkPatcher;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.shelp.util.WebTransactor;
import com.syrorio.utils.NativeLibraryLoader;
import com.syrorio.utils.NativeScreenUtil;
import com.jw.AuxConfig;
import com.jw.SHJWUtil;

import java.awt.Image;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.swing.JFrame;

import dortanix.hidden.JWNativeAPI;
import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import utils.message.Message;
import utils.message.MessageUtils;
import utils.ostools.OS;
import utils.ostools.osx.OSXAdapter;
import utils.ostools.osx.OSXApplicationUtil;
import utils.progtools.time.Time;
import utils.string.Base64;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.switches.Switches;

/**
 * Acts as the TechClient listener for connection callbacks, the close listener handed to the GUI
 * and the performance reporter handed to the Controller, so all three route back into this one
 * object.
 */
public class SimpleDesktop extends TechClientAdapter implements CloseListener, SessionPerformanceReporter {
	
	/**
	 * Delegates to the GUI, so it only works once the constructor has assigned gui; the login and
	 * code entry dialogs below use it as their owner.
	 */
	public JFrame getFrame() {
		return gui.getParentFrame();
	}

	/**
	 * True only when the constructor argument and the SH_expose_as_a_service_dev_code switch are
	 * both set; in connect it also skips the keyboard hook and the macOS dock setup.
	 */
	private final boolean headless;
	/**
	 * Set in connect only when amReconnecting is false, so the elapsed time in closeRequested
	 * spans the whole session across reconnects.
	 */
	private long startTime;
	private ClientUserInterface gui;
	private Controller con;
	private WebTransactor wtrans;

	private NodeLink sock;
	/**
	 * Created at field initialisation, before the constructor body runs, so it can already be
	 * passed into the GUI; its methods read and change previousSettings.
	 */
	private SimpleDesktopReconnectListener reconnectListener=new SimpleDesktopReconnectListener();

	private TransientTechUser techUser;
	/**
	 * Avatar bytes fetched during connect; fetchAvatar sends nothing when this is null or empty.
	 */
	private byte[] avatarImage;
	/**
	 * The two network IDs are copied from the TechClient after the session connects and go into
	 * every SessionPerformance built by reportStats.
	 */
	private String techNetID;
	private String custNetID;
	/**
	 * Order matters: the Controller must exist before gui.init receives it, con.setGUI then
	 * completes the two-way link, and loadNativeLibraries comes last because it calls
	 * gui.initEventListeners.
	 */
	public SimpleDesktop(boolean applet,boolean headless) {
		this.headless=(headless&&Switches.SH_expose_as_a_service_dev_code);
		
		SessionProperties.INSTANCE.makeWritable();
		
		System.out.println("[SimpleDesktop] Starting GUI");
		if (this.headless) {
			this.gui=new HeadlessGUI();
		}
		else {
			this.gui=new GUI(applet,this,reconnectListener);
		}
		System.out.println("[SimpleDesktop] Started GUI");

		if (!Switches.SH_sessionsInTechUiProcess) {
			System.out.println("[SimpleDesktop] Registering MacOS");
			OSXApplicationUtil.macOSXRegistration(this.gui,false);
		}
		System.out.println("[SimpleDesktop] Registered MacOS");

		System.out.println("[SimpleDesktop] Starting Controller");
		con=new Controller(false);

		// With SH_multiControl set, the Controller is also registered with the shared
		// MultiController.
		if (Switches.SH_multiControl) MultiController.get().register(con);

		con.setSessionPerformanceReporter(this);

		System.out.println("[SimpleDesktop] Started Controller, Initing GUI");
		gui.init(con);
		System.out.println("[SimpleDesktop] Inited GUI");

		con.setGUI(gui);

		loadNativeLibraries();

	}

	/**
	 * Last settings object passed to connect; reconnect reuses this same object, and reportStats
	 * reads the username from it, writing "unknown" while it is still null.
	 */
	private ProxyConnectSettings previousSettings;

	public void sgUpdatingDuringConnect() {
		gui.remoteSideUpdating();
	}

	/**
	 * Any failure to show the overlay is only printed, so this callback never throws back to its
	 * caller.
	 */
	public void waitingForRemoteUserToAccept() {
		try {
			gui.setCentreGreyOverlay((Language.get("REMOTE_COMPUTER_WAIT_ACCEPT")+"..."),60*10000,true);
		} catch (Throwable t) {
			System.out.println("[SimpleDesktop] Unable to pass on message that SG is currently waiting for the remote user to accept the session: "+t);
			t.printStackTrace();
		}
	}

	/**
	 * Forwards the machine to every listener registered on the reconnect listener.
	 */
	@Override
	public void machineOnline(Machine machine) {
		System.out.println("[SDesktop] Machine online: "+machine);
		reconnectListener.notifyMachineOnline(machine);
	}

	/**
	 * Runs the full connection sequence for both first connections (from connectToProxy) and
	 * reconnects (from the reconnect listener); an exception inside the main try is shown as a
	 * CONNECTION_FAILED overlay and rethrown.
	 */
	private void connect(ProxyConnectSettings settings) throws Exception {

		// A non-empty Simulation.Step launch property is Base64 decoded into a Message and turned
		// into a SimulationStep; a decoding failure is printed and the connection carries on with
		// step left null.
		String simulationData=JWLaunchProperties.getProperty("Simulation.Step");

		SimulationStep step=null;
		if (simulationData.length()>0) {
			try {
				Message message=MessageUtils.bytesToMessage(Base64.base64ToByteArray(simulationData));
				step=Simulation.stepFromMessage(message);
			} catch (Exception x) {
				x.printStackTrace();
			}
		}

		// The Windows keyboard hook is only attempted with a visible GUI and native hooks enabled;
		// any failure is printed and the connection continues.
		if (!headless) {
			if (CentralDebugging.ENABLE_NATIVE_HOOKS) {
				try {
					setupKeyboardCapture();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		// Dock icon and foreground failures on macOS are swallowed without logging, so they never
		// stop the connection.
		if (OS.isMacOS()&&!headless) {

			System.out.println("[SimpleDesktop] Setting dock icon");

			try {

				NativeScreenUtil.showMacOSXDockApplication();
				
				OSXAdapter.requestForeground(true);

				Image image=ImageLoader.getAsImage("images/svg/logos/quanevik-blue.svg,256");
				OSXAdapter.setDockIcon(image);

			} catch (Throwable x) {
			}

			System.out.println("[SimpleDesktop] Set dock icon");

		}

		gui.startup(settings);

		// initTime is taken on every attempt and passed to the TechClient connect call, whereas
		// startTime is kept from the first connection.
		long initTime=System.currentTimeMillis();

		if (!settings.amReconnecting) {
			startTime=System.currentTimeMillis();
		}

		try { 

			// Stored before any network work, so a later reconnect can reuse these settings even
			// if this attempt fails.
			previousSettings=settings;

			// Two separate patcher connections are opened to the same host and port; both are
			// passed on to the Controller later, one as direct and one as replace.
			SHelpNodelinkPatcher patcherDirect=SHelpNodelinkPatcher.establishConnection(settings.host,settings.port);
			SHelpNodelinkPatcher patcherReplace=SHelpNodelinkPatcher.establishConnection(settings.host,settings.port);

			System.out.println("[SimpleDesktop] Creating TechClient");

			// Missing or invalid credentials switch to the interactive login loop; otherwise a
			// single attempt is made with the given credentials.
			boolean mustDoLogin=false;
			if (settings.credentials==null||!settings.credentials.isValid()) {
				System.out.println("[SimpleDesktop] Incomplete credentials passed in. Will request login credentials now.");
				mustDoLogin=true;
			}

			TechClient tc;
			if (mustDoLogin) {
				boolean first=true;
				boolean previousPasswordIncorrect=false;
				String authenticationRejectionReason=null;
				tc=null;
				// Loops until a TechClient is created: after a WrongPasswordException the next
				// prompt shows the wrong-password flag and rejection reason, and after any other
				// failure it prompts again with neither. A cancelled dialog exits the process
				// inside requestLoginCredentials, and an unreachable server throws out of the loop
				// into the outer catch.
				while (tc==null) {
					System.out.println("[SimpleDesktop] Requesting login credentials");
					settings.credentials=requestLoginCredentials(SHJWUtil.getUpdateURLProtocol()+"://"+settings.host+":"+settings.port+"/",first,previousPasswordIncorrect,authenticationRejectionReason);
					System.out.println("[SimpleDesktop] Got login credentials ["+settings.getUsername()+"]");
					first=false;
					previousPasswordIncorrect=false;
					authenticationRejectionReason=null;
					try {
						tc=new TechClient("NO LANGFILE NEEDED",Language.DEFLANG,settings.host,settings.port,settings.credentials,true,this,gui.getNodeLinkStatusListener());
					}
					catch (Exception x) {
						System.out.println("[SimpleDesktop] Unable to create TechClient");
						x.printStackTrace();
						previousPasswordIncorrect=(x instanceof TechClient.WrongPasswordException);
						if (previousPasswordIncorrect) {
							authenticationRejectionReason=((TechClient.WrongPasswordException)x).reason;
						}
					}
				}
				// The new session ID becomes the credentials' session token and is also passed to
				// the IPC handler when one exists.
				settings.credentials.setSessionToken(tc.getSessionID());
				setNewSessionToken(tc.getSessionID());

				try {
					gui.setCentreGreyOverlay(Language.get("WAITING_FOR_REMOTE_COMPUTER"),60*5000,true);
				} catch (Throwable t) {}
			}
			else {
				// With valid credentials there is no retry: a constructor failure goes straight to
				// the outer catch.
				try {
					gui.setCentreGreyOverlay(Language.get("WAITING_FOR_REMOTE_COMPUTER"),60*5000,true);
				} catch (Throwable t) {}
				tc=new TechClient("NO LANGFILE NEEDED",Language.DEFLANG,settings.host,settings.port,settings.credentials,true,this,gui.getNodeLinkStatusListener());
				settings.credentials.setSessionToken(tc.getSessionID());
				setNewSessionToken(tc.getSessionID());
			}

			// A monitoring-only TechClient shows the SORRY_LIC_NOT_MESSAGE overlay and popup,
			// waits one second and ends the process, so nothing below runs for it.
			if (tc.isMonitoringOnly()) {
				try {
					gui.setCentreGreyOverlay(Language.get("SORRY_LIC_NOT_MESSAGE"),60*5000,false);
				} catch (Throwable t) {}

				MonitoringOnlyUtil.disallowedPopup(gui.getParentFrame(),gui.getParentFrame());
				try {
					Thread.sleep(1000);
				} catch (Exception x) {
				}
				System.exit(0);
			}

			System.out.println("[SimpleDesktop] Setting up Web Transactor");
			wtrans=tc.createWebTransactor();
			System.out.println("[SimpleDesktop] Done");

			// For a non-mobile machine target, a machine-online event from the web transactor
			// triggers a silent GUI reconnect.
			if (settings.isMachine && !settings.isMobile) {
				wtrans.listenForEvents(settings.customerOrMachineID, new TechClientAdapter() {
					public void machineOnline(Machine machine) {
						System.out.println("[WTrans] Service restarted, reconnecting");
						gui.silentReconnect("Service restarted");
					}
				});
			}

			con.setWebTransactor(wtrans);

			con.setPreviouslyConnectedID(settings.customerOrMachineID,settings.isMachine);

			// Window bounds are restored only on the first connection, so a reconnect leaves the
			// window where it is; a failure here is printed and ignored.
			try {
				if (!settings.amReconnecting) {
					gui.loadBoundsOfWindow();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}

			techUser=tc.getTechUser();

			// The batch call is made before the avatar, debugging-properties and toolbox fetches,
			// and the Time lap logs how long those fetches took together.
			System.out.println("[SimpleDesktop] Prefetching batch of requests");
			tc.batchLoadAvatarDebuggingAndToolBox(techUser.username);

			Time time=new Time();

			System.out.println("[SimpleDesktop] Checking for avatar image for technician "+techUser.username);
			avatarImage=tc.getAvatarImage(techUser.username);
			techUser.avatarBytes=avatarImage;

			System.out.println("[SimpleDesktop] Loading centralised debugging properties");
			tc.loadCentralisedDebuggingProperties();

			System.out.println("[SimpleDesktop] Loading toolbox");
			ToolBox box=tc.fetchToolBox();
			gui.setToolBox(box);

			System.out.println("[SimpleDesktop] Loading prefetched properties took "+time.lap());

			// A no_preconnection value of "yes" (any case) clears preconnectedID and deletes the
			// property, so only this one connection skips the preconnected session.
			if (JWLaunchProperties.getProperty("no_preconnection").equalsIgnoreCase("yes")) {
				System.out.println("[SimpleDesktop] Forcing no preconnection");
				settings.preconnectedID=null;
				JWLaunchProperties.deleteProperty("no_preconnection");
			}
			
			BCUtil sessionBCU;
			
			// A preconnected session ID is consumed: it is cleared from settings before
			// connecting, so a reconnect using the same settings object opens a new session
			// instead.
			if (JWLaunchProperties.isNonEmpty(settings.preconnectedID)) {
				System.out.println("[SimpleDesktop] Connecting TechClient to existing session");
				String tmpID=settings.preconnectedID;
				settings.preconnectedID=null;
				sessionBCU=tc.connect(tmpID,initTime,settings);
			}
			else {
				System.out.println("[SimpleDesktop] Connecting TechClient to new session");
				// The machine filter is checked before the customer filter; the looked-up ID and
				// isMachine overwrite the settings, and because settings is previousSettings,
				// reconnects reuse the looked-up target.
				if (JWLaunchProperties.isNonEmpty(settings.directMachineByFilter)) {
					settings.customerOrMachineID=tc.getConnectionIDUsingFilter(settings.directMachineByFilter,true);
					settings.isMachine=true;
				}
				else if (JWLaunchProperties.isNonEmpty(settings.directCustomerByFilter)) {
					settings.customerOrMachineID=tc.getConnectionIDUsingFilter(settings.directCustomerByFilter,false);
					settings.isMachine=false;
				}
				System.out.println("[SimpleDesktop] Connecting TechClient to new session");
				sessionBCU=tc.connect(initTime,settings);
			}

			techNetID=tc.getTechNetID();
			custNetID=tc.getCustNetID();

			// The window title is built from the customer or machine name plus the OS summary,
			// depending on which session type the connected target is; any other target leaves the
			// title unchanged.
			if (ConnectedTarget.TARGET!=null) {
				if (ConnectedTarget.TARGET instanceof SupportSession) {
					SupportSession session=(SupportSession)ConnectedTarget.TARGET;
					gui.setSessionTitle(session.getCustomer().getUsefulHumanReadableName()+" - "+session.getOSSummary());
				}
				else if (ConnectedTarget.TARGET instanceof AccessSession) {
					AccessSession session=((AccessSession)ConnectedTarget.TARGET);
					gui.setSessionTitle(session.getMachine().getMachineName().getName()+" - "+session.getOSSummary());
				}
			}
			tc.setLinkStatusListener(gui.getNodeLinkStatusListener());

			try {
				gui.setCentreGreyOverlay(Language.get("REMOTE_COMPUTER_READY_JOINING"),60*5000,true);
			} catch (Throwable t) {}

			System.out.println("[SimpleDesktop] Got connection to customer");

			// From here TechProperties and SessionProperties use the web transactor as their
			// remote store.
			setWebTransactorAsBackingStore(wtrans);

			// The connected NodeLink is taken before its streams, and all three are handed to the
			// Controller with the two patchers.
			sock=tc.getConnectedSocketAndInvalidateTC();
			OutputStream out=tc.getConnectedOutputStream();
			InputStream in=tc.getConnectedInputStream();

			System.out.println("[SimpleDesktop] Beginning controller connection");

			// The technician name falls back to the login username when it is null or empty.
			if (settings.techname==null||settings.techname.length()==0) settings.techname=settings.getUsername();
			// Non-machine sessions turn reconnection off; for machine sessions the flag keeps
			// whatever value it had.
			if (!settings.isMachine) reconnectListener.allowedToReconnect=false;

			gui.setTechnicianDetails(techUser);
			gui.setTechnicianPermissions(techUser.getPermissions(),settings.shouldRequestControl);

			con.connectToProxy(settings,patcherDirect,patcherReplace,sock,in,out,gui.getNLOptimisationFeed(),sessionBCU,techUser);

			// The password specification from the Controller is saved into previousSettings, so
			// reconnects carry it.
			previousSettings.pspec=con.getPasswordSpecification();

			gui.setCentreGreyOverlay(Language.DEFLANG.getString("CONNECTED_OK"),2500,false);

			fetchAvatar();

			gui.setWebTransactor(wtrans);
			// For a simulation run, the original Base64 step string is forwarded to the remote
			// side as an async command, and a SessionsStep also starts a thread that applies the
			// step and later ends the process.
			if (step!=null) {
				Message message=new Message(-1061158781);
				message.append(simulationData);
				con.sendAsyncRemoteCommand(message,"simulation");

				if (step instanceof SessionsStep) {
					SessionsStep sessionsStep=(SessionsStep)step;
					new SessionsStepRun(sessionsStep).start();
				}

			}
		}
		catch (Exception x) {
			// The failure message stays for 25 seconds; in a simulation run MARK_SIM_FAILED is
			// printed and the GUI quits before the exception is rethrown.
			x.printStackTrace();
			
			gui.setCentreGreyOverlay((Language.get("CONNECTION_FAILED")+": "+x.getMessage()),25*1000,false);
			if (step!=null) {
				System.out.println("[Simulation] Connection failed, exiting");
				System.out.println("MARK_SIM_FAILED");
				gui.quit();
			}
			throw x;
		}
	}

	/**
	 * Does nothing when no IPC handler exists; an IOException while notifying is only printed.
	 */
	private void setNewSessionToken(byte[] sessionID) {
		if (TechHelpUIIPCHandler.INSTANCE!=null) {
			try {
				TechHelpUIIPCHandler.INSTANCE.notifyNewSessionID(sessionID);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Applies the step's update delay and colour depth, and switches to a fixed transport unless
	 * the type is -1. It then sleeps getQuitMins minutes (2 gives 2*60*1000 = 120000 ms), prints
	 * the byte totals and quits the GUI silently, while a second thread calls System.exit 60
	 * seconds after that.
	 */
	class SessionsStepRun extends Thread {
		SessionsStep step;

		public SessionsStepRun(SessionsStep step) {
			this.step=step;
		}

		public void run() {
			System.out.println("MARK_SIM_RUNNING");
			System.out.println("[Simulation] Setting update delay to " +step.getFpsDelay());
			con.setUpdateDelay(step.getFpsDelay());
			System.out.println("[Simulation] Setting colour depth to " +step.getColdepth());
			con.setColourDepth(step.getColdepth());
			if (step.getTransportType()!=-1) {
				System.out.println("[Simulation] Switching to transport type "+step.getTransportType());
				con.switchTransports(step.getTransportType(),step.getTransportType());
			}
			else {
				System.out.println("[Simulation] Leaving transport type as best available");
			}
			try {
				Thread.sleep((long)(step.getQuitMins()*60*1000));	
			} catch (Exception x) {}

			System.out.println("MARK_SIM_COMPLETE");
			System.out.println("MARK_SIM_BANDWIDTH_SENT "+con.getTotalBytesSent());
			System.out.println("MARK_SIM_BANDWIDTH_RECEIVED "+con.getTotalBytesReceived());

			new Thread() {
				public void run() {
					try {
						Thread.sleep(1000*60);
					} catch (Exception x) {}
					System.exit(0);
				}
			}.start();
			
			((GUI)gui).silentQuit();
		}

	}

	private void setWebTransactorAsBackingStore(WebTransactor wtrans) {
		TechProperties.INSTANCE.setRemoteStore(wtrans);
		SessionProperties.INSTANCE.setRemoteStore(wtrans);
	}

	/**
	 * Uses the bytes already fetched in connect: it shows them locally and sends them with the
	 * username and display name to the remote side, ignoring any response. Any failure is
	 * swallowed so the connection still completes.
	 */
	private void fetchAvatar() {
		try {
			if (avatarImage!=null&&avatarImage.length>0) {
				System.out.println("[SimpleDesktop] Received avatar. Setting in local UI.");
				gui.setTechnicianAvatar(avatarImage);
				System.out.println("[SimpleDesktop] Sending avatar to customer.");

				Message setAvatarMessage=new Message(-1061158871);
				setAvatarMessage.append(avatarImage);
				setAvatarMessage.append(techUser.username);
				setAvatarMessage.append(techUser.displayName);

				con.doAsyncRemoteCommand(new IgnoredCommandResponseListener(),setAvatarMessage);
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Handed to the GUI at construction; it controls whether a full reconnect is allowed, what it
	 * targets and who hears about machines coming online.
	 */
	public interface ReconnectListener {
		public void setAllowReconnect();
		public void setRemoteMachineReconnectTargetID(String remoteMachineID);
		public void reconnect() throws Exception;
		public void setDisableReconnect();
		public boolean canReconnect();
		public void addMachineOnlineListener(TechClientListener listener);
		public void notifyMachineOnline(Machine machine);
		public void removeMachineOnlineListener(TechClientListener techClientListener);
	}

	/**
	 * Holds the reconnect flag and the machine-online listeners; the listener list is guarded by
	 * its own monitor for adds, removes and notifications.
	 */
	private class SimpleDesktopReconnectListener implements ReconnectListener {

		/**
		 * Starts false; setAllowReconnect turns it on and connect turns it off for non-machine
		 * sessions.
		 */
		boolean allowedToReconnect=false;
		
		private final ArrayList<TechClientListener> listeners=new ArrayList<TechClientListener>();

		public void addMachineOnlineListener(TechClientListener listener) {
			synchronized(listeners) {
				listeners.add(listener);	
			}
		}

		/**
		 * Changes previousSettings in place so the next reconnect targets this machine; it relies
		 * on connect having already set previousSettings.
		 */
		public void setRemoteMachineReconnectTargetID(String remoteMachineID) {	
			previousSettings.isMachine=true;
			previousSettings.customerOrMachineID=remoteMachineID;
		}

		/**
		 * Calls each listener in registration order while holding the list lock.
		 */
		public void notifyMachineOnline(Machine machine) {
			synchronized(listeners) {
				for (TechClientListener listener:listeners) {
					listener.machineOnline(machine);				
				}
			}
		}

		public void removeMachineOnlineListener(TechClientListener listener) {
			synchronized(listeners) {
				listeners.remove(listener);
			}
		}

		@Override
		public void setAllowReconnect() {
			System.out.println("[ReconnectUtil] Allowing reconnections...");
			allowedToReconnect=true;
		}


		@Override
		public void setDisableReconnect() {
			System.out.println("[ReconnectUtil] Disabling reconnections...");
			allowedToReconnect=false;
		}

		@Override
		public boolean canReconnect() {
			System.out.println("[ReconnectUtil] CanReconnect = "+allowedToReconnect);
			return allowedToReconnect;
		}

		/**
		 * Clears the current connection, then reruns connect on previousSettings marked as a
		 * reconnect with retry off, which keeps startTime and the window bounds. On failure the
		 * connection is closed and the exception rethrown; only a success reaches gui.linkOK.
		 */
		@Override
		public void reconnect() throws Exception {

			System.out.println("[ReconnectUtil] Session full reconnect requested");
			con.clearConnection("session reconnect requested, closing current");
			System.out.println("[ReconnectUtil] Previous connection cleared. Calling reconnect.");

			try {
				previousSettings.retry=false;
				previousSettings.amReconnecting=true;			
				connect(previousSettings);
			} catch (Exception x) {
				con.closeConnection();
				throw x;
			}

			gui.linkOK(null);
		}
	}

	/**
	 * Entry point for the first connection: the GUI is prepared with setupPostPreload and then
	 * connect runs. A failure is only printed here because connect has already shown it in the
	 * overlay.
	 */
	public void connectToProxy(ProxyConnectSettings settings) {
		setupPostPreload();
		try {
			connect(settings);
		}
		catch (Exception x) {
			x.printStackTrace();
		}
	}

	private void setupPostPreload() {
		gui.setupPostPreload();
	}

	/**
	 * These three callbacks have empty bodies, so customer list changes, warning text and close
	 * callbacks from the TechClient do nothing here.
	 */
	@Override
	public void customerListChanged() {
	}

	@Override
	public void setWarningMessage(String text) {
	}

	@Override
	public void doClose() {
	}

	/**
	 * Closes without any dialog: end stats are reported, the web transactor deregistered, then the
	 * connection closed and the Controller terminated. Each step's failure is caught separately so
	 * the later steps still run.
	 */
	public void forceCloseRequested() {
		try {
			reportEndStats();
		} catch (Throwable t) {
		}
		try {
			wtrans.deregister();
		}
		catch (Exception x) {
			x.printStackTrace();
		}
		try {
			con.closeConnection();
			con.terminate();
		} catch (Throwable t) {
		}
	}

	/**
	 * Returns whether the session should close, which is false only when the user declines in a
	 * close dialog. Auto refresh is paused while asking and resumed if the user stays, and any
	 * unexpected Throwable is printed and treated as close.
	 */
	public boolean closeRequested(boolean sessionActive) {

		boolean justClose=true;

		try {
			gui.setAutoRefresh(false);
		} catch (Throwable t) {
		}

		// The advanced dialog is used only when PROP_SS_ENABLE is set; a failure reading it leaves
		// this false and the simple dialog is used.
		boolean advancedCloseDialog=false;

		try {
			advancedCloseDialog=ServerProperties.INSTANCE.getBooleanProp(ServerProperties.PROP_SS_ENABLE);
		}
		catch (Exception x) {
			x.printStackTrace();
		}

		try {

			AbstractSession session=ConnectedTarget.TARGET;

			// For a customer session with a target, the target's toString names it; otherwise the
			// machine ID from ConnectedTarget is used.
			boolean customerSession=ClientManagement.isQuaneVik();
			String targetName="";
			if (customerSession&&session!=null) {
				targetName=session.toString();
			}
			else {
				targetName=ConnectedTarget.getMachineID();
			}

			String chatText=getChatText();

			// Measured from startTime, so time spent before any reconnects is included.
			long ellapsedTime=System.currentTimeMillis()-startTime;

			String comments="";
			String customerEmailAddressOption="";

			boolean skipSessionSummaryEvent=false;
			
			if (advancedCloseDialog) {

				boolean includeTechComments=ServerProperties.INSTANCE.getBooleanProp(ServerProperties.PROP_SS_TECH_COMMENT);
				boolean allowSkip=ServerProperties.INSTANCE.getBooleanProp(ServerProperties.PROP_SS_ALLOW_SKIP);
				boolean emailCustom=ServerProperties.INSTANCE.getBooleanProp(ServerProperties.PROP_SS_CUSTOM_EMAIL);

				String custEmailDetail=ServerProperties.INSTANCE.getProp(ServerProperties.PROP_SS_CUSTOM_EMAIL_DETAIL);
				String customerEmailAddress="";

				// isQuaneVik means the target is a SupportSession, so the cast relies on that.
				if (customerSession) {
					Customer customer=((SupportSession)session).getCustomer();
					// The customer's email address is read from the detail field named by
					// PROP_SS_CUSTOM_EMAIL_DETAIL.
					customerEmailAddress=customer.getValue(custEmailDetail,true);
				}

				gui.disableFullScreenMode();
				CloseSessionAdvancedDialog dialog=new CloseSessionAdvancedDialog(null,includeTechComments,emailCustom,customerEmailAddress,allowSkip);
				
				dialog.setLocationRelativeTo(gui.getParentFrame());
				dialog.toFront();
				dialog.setVisible(true);

				// OK and Skip both close. Skip clears comments and email and also suppresses the
				// session summary. OK sends the email address only when the send option was
				// ticked.
				justClose=(dialog.isOK()||dialog.isSkip());
				skipSessionSummaryEvent=dialog.isSkip();
				if (justClose) {
					if (dialog.isOK()) {
						comments=dialog.comments;
						customerEmailAddressOption=dialog.sendCustomerEmailOption?dialog.customerEmailAddressOption:"";
					}
					else {
						comments="";
						customerEmailAddressOption="";
					}
				}

			}
			else {

				// Started before the simple dialog, it records how many windows the frame owns
				// and, after 6 seconds, exits the process if that count has not grown. Setting
				// moreThan to -999 afterwards disarms it, because a window count can never be at
				// or below -999.
				HungExitThread het=new HungExitThread();
				het.start();

				((GUI)gui).disableFullScreenMode();
				if (sessionActive) {

					boolean showLock=false;
					CloseSessionDialog dialog=new CloseSessionDialog(gui.getParentFrame(),showLock);

					justClose=dialog.isOKPressed();
					System.out.println("[SimpleDesktop] Close session dialog returned close:"+justClose);
				}
				else {
					// An inactive session closes without asking.
					justClose=true;
				}

				het.moreThan=-999;

			}

			boolean perfSent=false;

			if (!justClose) { // close was not pressed
				gui.setAutoRefresh(true);
			}
			else { 
				
				// Unless tabbed sessions are on, the frame is hidden before saving. Unless Skip
				// was chosen, the summary is sent together with freshly built end statistics,
				// which counts as the performance report.
				if (!Switches.SH_tabbedSessions) getFrame().setVisible(false);
				if (!skipSessionSummaryEvent) {
					perfSent=true;
					System.out.println("[SimpleDesktop] Attempting to save session summary.");
					saveSessionSummary(customerSession,comments,chatText,targetName,customerEmailAddressOption,ellapsedTime,getEndStats());
				}
			}

			// When no summary carried the statistics, because the user stayed or chose Skip, the
			// end stats are reported on their own, so each call sends them exactly once.
			if (!perfSent) reportEndStats();

			// The web transactor is deregistered only when the session is actually closing.
			if (justClose) {
				try {
					wtrans.deregister();
				}
				catch (Exception x) {
					x.printStackTrace();
				}
			}
			
			System.out.println("[SimpleDesktop] Returning from closeRequested - result is "+justClose);
			return justClose;
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		return true;
	}

	/**
	 * Fills perf.remote from the first element of the reply; reportStats polls that field to learn
	 * that the reply has arrived.
	 */
	class PerfStatsPopulator implements CommandResponseListener {
		SessionPerformance perf;
		public PerfStatsPopulator(SessionPerformance perf) {
			this.perf=perf;
		}
		@Override
		public void response(Message m) {
			perf.remote=NodeLinkStats.fromBytes((byte[])m.get(0));
		}
	}

	private final Object perf_LOCK=new Object();
	/**
	 * Slice numbers start at 1 and rise by one for each reportStats call, incremented under
	 * perf_LOCK so concurrent reports never share a number.
	 */
	private int perf_N=1;

	public void reportInterimStats() {
		reportStats(false,true);
	}

	public void reportEndStats() {
		reportStats(true,true);
	}

	/**
	 * Builds the end snapshot without sending it, so closeRequested can attach it to the session
	 * summary instead.
	 */
	public SessionPerformance getEndStats() {
		return reportStats(true,false);
	}

	/**
	 * Builds a snapshot from the Controller, the GUI and the connected target. When a target
	 * exists it asks the remote side for its statistics and polls every 100 ms up to 50 times, so
	 * it can block for about 5 seconds and leaves remote null if no reply came. It then clears the
	 * Controller's session stats, and when report is set it sends the snapshot on a separate
	 * thread.
	 */
	public SessionPerformance reportStats(boolean isEnd,boolean report) {

		SessionPerformance perf=new SessionPerformance();

		synchronized(perf_LOCK) {
			perf.sliceID=perf_N++;
		}

		if (previousSettings!=null) {
			perf.techLogin=previousSettings.getUsername();
		}
		else {
			perf.techLogin="unknown";
		}

		perf.isEnd=isEnd;

		perf.remoteID=con.getCustomerOrMachineID();

		perf.techNetID=techNetID;
		perf.custNetID=custNetID;

		perf.nlSessionID=con.getSessionNLID();

		perf.apprtt=con.getAppRTTs().cloneSelf();

		FileTransferStats stats=gui.getFileTransferStats();
		if (stats!=null) {
			perf.totalFilesTransferred=stats.totalFilesTransferred;
			perf.totalBytesTransferred=stats.totalBytesTransferred;
		}

		BandwidthBuckets screenSizes=con.getScreenSizes();
		
		if (screenSizes!=null) perf.screensizes=screenSizes.cloneSelf();
		RTTBuckets rttBuckets=con.getScreenTimes();
		
		if (rttBuckets!=null) perf.screentimes=rttBuckets.cloneSelf();

		NodeLinkStats localNLStats=con.getLocalSessionStats();

		if (localNLStats!=null) {
			perf.local=localNLStats.cloneSelf();
			// Sample duration is now minus the local session start; a negative result is clamped
			// to 0 below.
			perf.sampleDuration=System.currentTimeMillis()-perf.local.sessionStarted;
		}

		if (perf.sampleDuration<0) perf.sampleDuration=0;

		perf.slowFiltering=(con.getFiltering() == 52);
		perf.colour=con.isColour();
		perf.colourDepth=con.getColourDepth();
		perf.updateDelayMs=con.getUpdateDelay(true);

		if (ConnectedTarget.TARGET!=null) {
			perf.shSessionID=ConnectedTarget.TARGET.getSessionID();

			ScreenDimension[] dimensions=con.getScreenDimensions();
			if (dimensions!=null) {
				// One rectangle per remote screen, taken from its physical bounds.
				perf.screenDimensions=new Rectangle[dimensions.length];
				for (int i=0;i<dimensions.length;i++) {
					perf.screenDimensions[i]=dimensions[i].getPhysicalBounds();	
				}
			}

			con.getRemoteSessionStats(new PerfStatsPopulator(perf));

			for (int i=0;i<50;i++) {
				try {
					Thread.sleep(100);
				} catch (Throwable t) {
				}
				if (perf.remote!=null) break;
			}
		}

		con.clearSessionStats();

		System.out.println(perf);

		if (report) {
			new SessionPerformanceThread(perf).start();
		}

		return perf;

	}

	/**
	 * Sending runs off the caller's thread, so reportStats returns without waiting for the
	 * network.
	 */
	class SessionPerformanceThread extends Thread {
		SessionPerformance perf;

		public SessionPerformanceThread(SessionPerformance perf) {
			this.perf=perf;
		}

		public void run() {
			this.setName("SessionPerfReportThread");
			sendSessionPerformance(perf);
		}
	}

	/**
	 * A null chat text from the GUI becomes an empty string, so the session summary never carries
	 * null here.
	 */
	private String getChatText() {

		String text=gui.getChatText();
		if (text==null) return "";

		return text;
	}

	/**
	 * moreThan is captured on the constructing thread from the frame's owned windows at
	 * construction time.
	 */
	class HungExitThread extends Thread {
		int moreThan;
		public HungExitThread() {
			moreThan=gui.getParentFrame().getOwnedWindows().length;
		}
		public void run() {
			this.setName("HungExitThread");
			try {
				Thread.sleep(6000);
			} catch (Exception x) {}
			// Exits when the count is at or below the captured value: for example, with 2
			// captured, still having 2 after 6 seconds exits, while having 3 keeps the process
			// running.
			if (gui.getParentFrame().getOwnedWindows().length<=moreThan) {
				System.exit(0);
			}
		}
	}

	/**
	 * Serialises performance sends and summary saves, so the two never go through the web
	 * transactor at the same time.
	 */
	private final Object SAVE_SESSION_LOCK=new Object();

	/**
	 * Nothing is sent while wtrans is null, and a failure is only printed.
	 */
	public void sendSessionPerformance(SessionPerformance perf) {
		try {
			synchronized(SAVE_SESSION_LOCK) {
				if (wtrans!=null) wtrans.sendSessionPerformance(perf);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	/**
	 * customerSession picks a support or access description, casting ConnectedTarget.TARGET
	 * accordingly. On any failure, including a null target or web transactor, the error is
	 * printed, and an error dialog is shown only if the frame is still visible, which after
	 * closeRequested happens only with tabbed sessions.
	 */
	public void saveSessionSummary(boolean customerSession,String comments,String chatText,String targetDetails,String customEmailAddress,long ellapsed,SessionPerformance perf) {
		try {
			synchronized(SAVE_SESSION_LOCK) {

				SessionDescription sd;

				if (customerSession) {
					SupportSession session=(SupportSession)ConnectedTarget.TARGET;

					sd=new SessionDescription.SupportSessionDescription(session.getCustomer());
				}
				else {
					AccessSession session=(AccessSession)ConnectedTarget.TARGET;
					sd=new SessionDescription.AccessSessionDescription(session.getMachine());
				}

				sd.technicianSummary=comments;
				sd.chatTranscript=chatText;
				sd.sessionDurationMS=ellapsed;
				sd.customEmailAddress=customEmailAddress;
				sd.setSessionID(ConnectedTarget.TARGET.getSessionID());

				wtrans.sendSessionSummary(sd,perf);

			}
		} catch (Throwable t) {
			System.out.println("[SimpleDesktop] Unable to save session summary: "+t.getMessage());
			t.printStackTrace();
			if (gui.getParentFrame().isVisible()) {
				System.out.println("[SimpleDesktop] Showing error dialog to notify user that the session has terminated");
				SHGlassOptionPane.showErrorDialog(gui.getParentFrame(),Language.get("ERROR_SAVING_SUMMARY_MSG"),Language.get("ERROR_SAVING_SUMMARY_TITLE"),ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"),Language.get("CLOSE"));
			}
		}
	}

	/**
	 * Blocks until the auxiliary download finishes, then loads the native library from the app
	 * folder, and only afterwards initialises the GUI's event listeners.
	 */
	public void loadNativeLibraries() {
		
		AuxConfig.blockUntilAuxDownloaded();
		
		System.out.println("[SimpleDesktop] Loading native libraries");

		NativeLibraryLoader.loadLibrary(JWSystem.getAppFolder());
		
		gui.initEventListeners();

		System.out.println("[NativeUtilsLoader] Done");
	}

	/**
	 * Only on Windows with a native API instance: the hook is installed on its own KeyboardHook
	 * thread, and it is enabled from the calling thread immediately after that thread starts.
	 */
	private void setupKeyboardCapture() {

		System.out.println("[NativeUtilsLoader] Setting up keyboard capture hook");

		if (OS.isWindows()&&JWNativeAPI.getInstance()!=null) {

			new Thread("KeyboardHook") {
				public void run() {
					System.out.println("[SimpleDesktop] Loading keyboard hook.");
					JWNativeAPI.getInstance().installKeyboardHookAndBlockThread(gui);
				}
			}.start();
			System.out.println("[SimpleDesktop] Enabling keyboard hook.");
			JWNativeAPI.getInstance().setKeyboardHookEnabled(true);
		}
		else {
			System.out.println("[NativeUtilsLoader] Cannot set up keyboard capture hook as NativeUtils was not initialised.");
		}
	}

	/**
	 * An email address selects the emailed-code dialog; a null address selects the TOTP dialog.
	 * Either way the dialog's code is returned.
	 */
	@Override
	public TechClientListener.TwoTierResponse requestTwoTierCode(boolean showIncorrectWarning,String emailAddress,boolean allowRemember) throws TwoTierCodeEntryGlassDialog.SwitchUserException {

		if (emailAddress!=null) {
			TwoTierCodeEntryGlassDialog dialog=new TwoTierCodeEntryGlassDialog(getFrame(), showIncorrectWarning,emailAddress,allowRemember);
			return dialog.getCode();
		}
		else {
			TOTPCodeEntryGlassDialog dialog=new TOTPCodeEntryGlassDialog(getFrame(),showIncorrectWarning,allowRemember);
			return dialog.getCode();
		}
	}

	/**
	 * Always uses the TOTP dialog, with the remember option off and the server's reply message
	 * shown.
	 */
	public TechClientListener.TwoTierResponse processAuthenticationChallenge(boolean showIncorrectWarning,String replyMessage) throws TwoTierCodeEntryGlassDialog.SwitchUserException {

		TOTPCodeEntryGlassDialog dialog=new TOTPCodeEntryGlassDialog(getFrame(),showIncorrectWarning,false,replyMessage);
		return dialog.getCode();

	}

	/**
	 * Adds a trailing slash when missing. A failure to fetch server parameters becomes an "Unable
	 * to contact server" exception, and a cancelled login, where the credentials come back null,
	 * exits the process.
	 */
	public TechCredentials requestLoginCredentials(String baseurl,boolean first, boolean previousPasswordIncorrect,String rejectionReason) throws Exception {

		System.out.println("[SimpleDesktop] Launching TechUiLoginDialog");

		if (!baseurl.endsWith("/")) baseurl+="/";

		ParameterHandler ph=new ParameterHandler(this.getFrame(),baseurl);
		
		try {
			ph.retrieveParametersFromServer();
		}
		catch (Exception x) {
			throw new Exception("Unable to contact server");
		}

		System.out.println("[SimpleDesktop] Launching Login dialog");
		TechUiLoginGlassDialog login=new TechUiLoginGlassDialog(this.getFrame(),null,first,previousPasswordIncorrect,rejectionReason);
		TechCredentials credentials=login.getCredentials();

		if (credentials==null) {
			System.out.println("[SimpleDesktop] User cancelled login, exiting");
			System.exit(0);
		}

		System.out.println("[SimpleDesktop] Got credentials "+credentials);

		return credentials;
	}

}

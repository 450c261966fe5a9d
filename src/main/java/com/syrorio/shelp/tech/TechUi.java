/*
 * Runs the technician console window. The constructor starts a background thread that builds the
 * panels, tabs and tree models. Meanwhile it loops through login attempts until one connection
 * succeeds, and only then does the constructor finish. The connection step waits for that build
 * thread, hands the new TechClient to every panel, and picks either the tabbed UI or the licence
 * pane. After that the instance, as the client's listener, routes pushed customer, machine, alert,
 * licence and notification events into the models and panels. The waiting and connected customer
 * arrays each have their own lock, machine updates are merged by ID and applied in timed batches,
 * and Swing changes are mostly posted to the event thread.
 */
package com.syrorio.shelp.tech;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;
import com.syrorio.SHPreloadUI;
import com.syrorio.ServerManagement;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.profiles.keysets.GroupAccessKeyset;
import com.syrorio.profiles.keysets.PresentKeyset;
import com.syrorio.sdemo.ui.DemoConfigPanel;
import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.util.DualNodeLinkStatus;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.ServerAuthenticityErrorDialog;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.common.login.TechUiLoginGlassDialog;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.video.VideoUtils;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.logging.targets.notifytech.NotifyTechTarget;
import com.syrorio.shelp.proxy.logging.targets.runtool.RunToolTarget;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientListener;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.ServerEvent;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.tech.access.AccessPanel;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.access.utils.MachineSelection;
import com.syrorio.shelp.tech.admin.AdministrationTab;
import com.syrorio.shelp.tech.alerts.AlertsPanel;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertTreeModel;
import com.syrorio.shelp.tech.alerts.alerts.utils.LocatedAlertSelection;
import com.syrorio.shelp.tech.alerts.events.server.model.ServerEventsTreeModel;
import com.syrorio.shelp.tech.appprofile.AppProfileUI;
import com.syrorio.shelp.tech.authentication.TOTPCodeEntryGlassDialog;
import com.syrorio.shelp.tech.authentication.TOTPRegistrationPanel;
import com.syrorio.shelp.tech.authentication.TwoTierCodeEntryGlassDialog;
import com.syrorio.shelp.tech.customer.CustomerQueuePanel;
import com.syrorio.shelp.tech.gstarted.GrayedOutTab;
import com.syrorio.shelp.tech.gstarted.NoLicensePane;
import com.syrorio.shelp.tech.gstarted.TrialUtils;
import com.syrorio.shelp.tech.history.HistoryPanel;
import com.syrorio.shelp.tech.history.SessionUploader;
import com.syrorio.shelp.tech.invitations.InvitationClient;
import com.syrorio.shelp.tech.notifiers.NotifierController;
import com.syrorio.shelp.tech.properties.ToolBoxPropertiesPanel;
import com.syrorio.shelp.tech.utils.FailoverDialog;
import com.syrorio.shelp.tech.video.TechVideoRepository;
import com.syrorio.shelp.util.ErrorDialogs;
import com.syrorio.shelp.util.HostStripper;
import com.syrorio.shelp.util.LogGatherer;
import com.syrorio.shelp.util.NodeLinkStatus;
import com.syrorio.shelp.util.TaggedPrintStream;
import com.syrorio.shelp.util.TimerPanel;
import com.syrorio.shelp.util.notifications.NotificationPanel;
import com.syrorio.shelp.util.progress.SHProgressIcons;
import utils.swing.components.ShPopupMenuButton;
import com.syrorio.tests.TestUtils;
import com.syrorio.tests.Testing;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.NativeLibraryLoader;
import com.jw.SHJWUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import dortanix.failover.FailoverListener;
import dortanix.failover.FailoverMonitor;
import dortanix.jwutils.JWSystem;
import dortanix.jwutils.swing.JWAutomate;
import dortanix.jwutils.test.JWTestControl;
import dortanix.jwutils.test.JWTestable;
import dortanix.jwutils.test.JWTesting;
import dortanix.updater.JWLaunchProperties;

import utils.files.FileLockUtil;
import utils.loggingframework.targets.TargetRepository;
import valriza.message.Message;
import utils.progtools.BatchingTimedThread;
import utils.progtools.BatchingTimedThreadLock;
import utils.progtools.StackTracer;
import utils.progtools.time.Time;
import utils.site.transact.TrialUtil;
import utils.string.HexData;
import utils.swing.SwingUtil;
import utils.swing.borders.LeftShadowBorder;
import utils.swing.components.SHSplitPane;
import utils.swing.components.SimpleTabbedPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.PanelGlassDialog;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;
import utils.switches.Switches;

/**
 * A single instance is the frame's window and resize listener, the TechClient listener, the
 * failover listener and the invite button's action listener. Because the constructor blocks until
 * a login succeeds, callbacks from the client can arrive before INSTANCE is assigned.
 */
public class TechUi implements GC, TechClientListener, ActionListener,
		WindowListener, TechUIInterfaceAPI, FailoverListener,
		ComponentListener {
	/** main frame */
	JFrame rpc;
	/** main frame container */
	Container top;

	/** the panel holding the active UI pane */
	JPanel main = new JPanel();
	
	/** administration tab content */
	AdministrationTab adminTab;
	
	/** protects customersWaiting from race conditions */
	private Object CUSTOMER_LIST_LOCK = new Object();
	
	/** protects customersConnected from race conditions */
	private Object CUSTOMER_CONNECTED_LOCK = new Object();

	/** customers waiting in the queue */
	Customer[] customersWaiting = new Customer[0];

	/** sessions currently connected */
	SupportSession[] customersConnected = new SupportSession[0];

	/** 'invite user' button with its options popup */
	ShPopupMenuButton binvite;

	/** Access tab ui */
	private AccessPanel accessPanel;
	
	/** model for the access tab */
	private MachineTreeModel machineModel;
	
	/** Alert tab ui */
	private AlertsPanel alertPanel;
	
	/** model for the alert tree */
	private AlertTreeModel alertModel;

	/** side notification panel */
	private SideNotificationPanel notificationPanel;

	/** panel that holds the queue of (unhandled) customers who have joined */
	CustomerQueuePanel customerQueuePanel;

	/** panel that holds the queue of customers who are in session */
	CustomerQueuePanel customerConnectedPanel;

	/** demo tab panel */
	DemoConfigPanel demoPanel;

	/** invitation client manages invitegui and invites */
	InvitationClient invitationClient;

	/** main tabbed panel */
	SimpleTabbedPanel tabs = new SimpleTabbedPanel();

	/** holds either sdemoPanel or tabs */
	JComponent tabsHolder = tabs.getRootComponent();
	
	/** the thread that updates the customer waiting timers */
	private Thread timerUpdaterThread;
	
	/**
	 * called to switch the technician back to a connecting screen (only switch up and down)
	 * @param forgetCredentials if true, the credentials are forgotten
	 */
	public void logoutTechnician(boolean forgetCredentials) {
		// Logout runs on its own thread, so the caller does not wait for the disconnect round trip
		// or for the logout listener's work.
		new Thread("LogoutThread") {
			public void run() {
				//dropped connections during the logout are ignored
				connectListener.setIgnore(true);
				// The ignore flag is cleared in finally. That way later link drops show the
				// disconnected dialog again even if forgetting credentials, disconnecting or the
				// listener throws.
				try {
					// Stored credentials are dropped before the disconnect, so the login pane that
					// the listener returns to does not find them again.
					if (forgetCredentials) TechUiLoginGlassDialog.forgetCredentials();
					disconnect("techui logout");
					logoutListener.logout();
				}finally {
					connectListener.setIgnore(false);
				}
			}
		}.start();
	}
	
	/**
	 * A new menu is built each time the invite button asks for its popup. Its two entries open the
	 * default invitation or the invitation repository; the repository is also what a plain click
	 * on the button opens.
	 */
	private JPopupMenu getInviteOptionsMenu() {
		JPopupMenu popup = new JPopupMenu();
		popup.add(new JMenuItem(new AbstractAction(Language.get("INVITE_OPTION_DEFAULT"),ImageLoader.getImageIcon("images/svg/general/magic.svg,20")) {
			public void actionPerformed(ActionEvent e) {
				doDefaultInvitation();
			}			
		}));
		popup.add(new JMenuItem(new AbstractAction(Language.get("INVITE_OPTION_CREATE"),ImageLoader.getImageIcon("images/svg/arrows/right-moving.svg,20")) {
			public void actionPerformed(ActionEvent e) {
				doInvitation();
			}			
		}));
		return popup;
	}
	
	/** shows the default invitation */
	private void doDefaultInvitation() {
		// invitationClient is only assigned in the connection step, after the TechClient exists,
		// and is null before that.
		invitationClient.showDefaultInvitation();
	}	
	
	/** set if the preloader failed for some reason */
	Throwable preloaderFailed = null;
	
	/** Builds the technician console structure (tabs, trees etc) without connecting to the server. More responsive user interface. */
	final Runnable asyncUILoader = new Runnable() {
		// Every Throwable is parked in preloaderFailed instead of ending the thread unseen. The
		// connection step later adds its stack trace as the detail of the generic load-error
		// dialog.
		public void run() {
			try {
				initUIPreTechClientConnect();
			}catch (Throwable  t) {
				preloaderFailed = t;
			}
		}
	};

	/**
	 * Null until the connection step builds it. customerListChanged, customerLiveListChanged and
	 * updateSessionCounts test for that before using it.
	 */
	TechClient client;
	
	/**
	 * Created by the build thread. logoutTechnician uses it to suppress disconnected dialogs while
	 * a logout is closing the link on purpose.
	 */
	private TechUIConnectListener connectListener;		

	/**
	 * Starts building the UI in the background, then loops until a connection succeeds. Any
	 * exception that init(curlang, ...) lets out sends the loop back to the login dialog.
	 */
	private void init(JFrame rpc, Container top, String host, String port, final boolean isDefaultPassword, TechCredentials defaultCredentials) {
		this.rpc = rpc;
		this.top = top;
		// Listening to main's size lets componentResized keep the floating notification panel
		// aligned with the tab content.
		main.addComponentListener(this);
		if (JWTesting.amTesting()) rpc.setTitle(JWSystem.getMyLogFile().getName()+" "+rpc.getTitle());
		FailoverMonitor.setListener(this);
		// Building the panels starts before any login dialog, so that work overlaps with the
		// technician typing credentials. The connection step joins asyncUIThread before it touches
		// the panels.
		asyncUIThread = new Thread(asyncUILoader);
		asyncUIThread.start();
		
		rpc.addWindowListener(this);
		
		// Starts empty, so unless the default-password path applies, the first pass falls through
		// to the login dialog.
		TechCredentials c = new TechCredentials();
		
		boolean success = false;
		boolean first = true;
		boolean wrongPassword = false;
		// Example: with isDefaultPassword set, pass one tries the OEM admin name and a fixed
		// password without a dialog. If that fails with WrongPasswordException, wrongPassword
		// becomes true and c becomes null. Pass two then shows the dialog with first false and the
		// wrong-password warning on.
		while (!success) {
			if (isDefaultPassword && first) {
				first = false;
				c.setUsername(OemBranding.OEM_ADMIN_USERNAME);
				c.setPassword("password");
			}else if (c == null || !c.hasUsername() || !c.hasPassword()) {
				System.out.println("[TechUI] no password specified, launching TechUiLoginDialog with default credentials "+defaultCredentials);
				System.out.println("[TechUI] Launching Login dialog");
				// first tells the dialog whether this is the initial prompt, and wrongPassword
				// tells it whether the previous attempt failed with WrongPasswordException.
				TechUiLoginGlassDialog login = new TechUiLoginGlassDialog(rpc, defaultCredentials, first, wrongPassword);
				first = false;
				// Host and port are normalised only on the dialog path; the default-password pass
				// uses them as they were given.
				host = HostStripper.strip(host);
				port = port.trim();
				c = login.getCredentials();
				System.out.println("[TechUI] Login Host: "+host);
				System.out.println("[TechUI] Login Port: "+port);
				System.out.println("[TechUI] Login: "+c);
			}
			// Each attempt clears top on the event thread. The connection step adds a new
			// notification wrapper to top every time, so without this, failed attempts would stack
			// their wrappers.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					top.removeAll();
				}
			});
			System.out.println("[TechUI] Got connection details, connecting now...");
			try {
				wrongPassword = false;
				Time.time(); //resets the timer
				// A session token from the default credentials is copied into whichever
				// credentials this pass uses, including ones typed into the dialog.
				if (defaultCredentials != null) c.setSessionToken(defaultCredentials.getSessionToken());
				init(Language.DEFLANG_ID, host, port, c, isDefaultPassword);
				success = true;
			}catch (Exception ex) {
				System.out.println(Time.time());
				System.out.println("[TechUI] Login failed - "+ex);
				ex.printStackTrace();
				success = false;
				// Only a wrong password turns on the warning for the next dialog. Connection,
				// licence or load failures reopen it without the warning.
				wrongPassword = ex instanceof TechClient.WrongPasswordException;
				// Clearing the credentials makes the next pass show the login dialog instead of
				// retrying the same values.
				c = null;
				// Removes the connecting spinner that the failed attempt put into main.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						main.removeAll();
					}
				});
			}
		}
	}

	/** returns the main notification panel that lives on the side */
	public NotificationPanel getNotificationPanel() {
		// Returns the wrapper that the connection step creates on the event thread; it is null
		// until that task has run.
		return mainPanelWithNotification;
	}
	
	/**
	 * creates UI to be launched before the TechClient connection is made
	 */
	private void initUIPreTechClientConnect() {
		new NotifierController(Language.DEFLANG);
		
		// Optional logging targets are registered by name when their switches are on, ready for
		// the logging framework to create them.
		if (Switches.TECH_NOTIFY_ACTION) {
			TargetRepository.INSTANCE.addTarget("NotifyTechTarget", NotifyTechTarget.class);
		}
		if (Switches.TECH_RUN_TOOL_ACTION) {
			TargetRepository.INSTANCE.addTarget("RunToolTarget", RunToolTarget.class);
		}
		
		// Overriding getPopupMenu makes the button rebuild its option menu through
		// getInviteOptionsMenu each time it opens.
		binvite = new ShPopupMenuButton(Language.get("INVITE_USER"), ImageLoader.getImageIcon("images/svg/general/invite.svg,20")) {
			public JPopupMenu getPopupMenu() {
				return getInviteOptionsMenu();
			}
		};
		
		// Plain clicks reach actionPerformed, which matches them against the button's source
		// button.
		binvite.addActionListener(this);
		// The true flag marks the waiting-queue panel, whose left buttons panel then receives the
		// invite button. The connected-sessions panel below is built with false.
		customerQueuePanel = new CustomerQueuePanel(true);
		JPanel leftButtonsPanel = customerQueuePanel.getLeftButtonsPanel();
		GbPanelWrapper wrapper = new GbPanelWrapper(leftButtonsPanel);
		// The invite button sits in cell 0,0 of that panel with horizontal weight 1, anchored west
		// and not stretched.
		wrapper.add(binvite,0,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE);
		customerConnectedPanel = new CustomerQueuePanel(false);

		// The status timer and the link status are paired, and that pair is paired again with
		// connectListener. Link events passed to dualNodeLinkStatus therefore reach both the
		// status display and the disconnected-dialog logic.
		TimerPanel timer = new TimerPanel(SHPreloadUI.PRELOADING);
		timer.showZeroData(false);
		timer.setFont(timer.getFont().deriveFont(Font.PLAIN));
		NodeLinkStatus nodelinkStatus = new NodeLinkStatus(Language.DEFLANG,SHPreloadUI.PRELOADING);
		DualNodeLinkStatus nodeLinkWithTimer = new DualNodeLinkStatus(nodelinkStatus, timer);
		connectListener = new TechUIConnectListener();
		dualNodeLinkStatus = new DualNodeLinkStatus(nodeLinkWithTimer,connectListener);
		
		// The status bar along the bottom of the main UI: three equal columns holding the timer,
		// the licence counters and the version label.
		lower = new JPanel();
		lower.setBorder(new CompoundBorder(SHBorderFactory.createMatteBorder(1,0,0,0,SHStyle.BORDER_COLOR),new EmptyBorder(1,1,1,1)));
		lower.setLayout(new GridLayout(1,3));
		
		String version = ClientBranding.get().getApplicationName(false);
		version += " "+Version.getExtendedUserFacing()+" ";
		JLabel versionLabel = new JLabel(version, SwingConstants.RIGHT);
		// The build date is added after the label has been built, so it shows only in the tooltip,
		// e.g. name and version on the label and name, version and build date on hover.
		version += " [" + Version.getBuildDate() + "]";
		versionLabel.setToolTipText(version);

		JPanel licensePanel = getLicenseInfoPanel();
		lower.add(timer);
		lower.add(licensePanel);
		lower.add(versionLabel);
		
		GbPanel shCustomerPanel = new GbPanel();
		GbPanel shConnectedPanel = new GbPanel();

		sdemoPanel = new JPanel();
		// Vertical split with the waiting queue on top and the connected sessions below;
		// configureTabs later adds it as the support tab.
		customerSplitPane = new SHSplitPane(JSplitPane.VERTICAL_SPLIT);
		customerSplitPane.setDividerLocation(0.6);

		customerSplitPane.setLeftComponent(shCustomerPanel);

		customerSplitPane.setRightComponent(shConnectedPanel);

		// no border around the split pane
		customerSplitPane.setBorder(null);
		// A resize weight of 0.5 gives each half the same share of any extra or lost height when
		// the pane is resized.
		customerSplitPane.setResizeWeight(0.5);
		customerSplitPane.setOneTouchExpandable(false);

		customerSplitPane.setContinuousLayout(true);
		
		System.out.println("[TechUI] Creating customer table");
		
		shCustomerPanel
				.add(customerQueuePanel.getRootComponent(), 0, 0, 1, 1, 1,
						1, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH);
		shConnectedPanel.add(customerConnectedPanel.getRootComponent(), 0, 0, 1, 1,1,1, GridBagConstraints.CENTER,GridBagConstraints.BOTH);

		// These three models are shared by the access, alerts, history and administration panels.
		// The connection step later gives them the client and fills them from server lists and
		// pushed events.
		machineModel = new MachineTreeModel();
		alertModel = new AlertTreeModel();
		eventsModel = new ServerEventsTreeModel();
		
		// createHistoryPanel also sets the historyPanel field, which the tab change listener and
		// showSessionInHistory depend on.
		historyPanelRoot = createHistoryPanel(machineModel);

		// A failure building the access panel is only printed, and the rest of the build goes on.
		try {
			accessPanel = new AccessPanel(machineModel,alertModel,this);
		}catch (Exception x) {x.printStackTrace();}
		
		alertPanel = new AlertsPanel(alertModel,eventsModel,machineModel,this);
		
		// demo stuff
		sdemoPanel.setLayout(new GridLayout(1,1));
		
		demoPanel = new DemoConfigPanel(rpc);
		sdemoPanel.add(demoPanel);
		
		//preferences stuff
		System.out.println("[TechUI] Creating tech preferences");
		preferencesTab = new TechOptionsPanel(this);
		
		//build toolbox UI
		System.out.println("[TechUI] Creating toolbox preferences");
		toolboxTab = new ToolBoxPropertiesPanel();
		
		System.out.println("[TechUI] Creating admin tab");
		adminTab = new AdministrationTab(rpc);

		tabs.setBorder(SHBorderFactory.createEmptyBorder());
		// previousSelectedTabComponent lives in the listener, so it can tell when the
		// administration tab is being left. Leaving it saves any pending changes, entering it
		// calls tabActive, and entering the history tab re-runs its current search.
		tabs.addChangeListener(new ChangeListener() {
			JComponent previousSelectedTabComponent;
			public void stateChanged(ChangeEvent e) {
				if (previousSelectedTabComponent != null && previousSelectedTabComponent == adminTab.getRootComponent()) adminTab.saveIfRequired();
				
				if (tabs.getSelectedComponent() == adminTab.getRootComponent()) {
					adminTab.tabActive();
				}
				if (tabs.getSelectedComponent() == historyPanel.getRootComponent()) {
					historyPanel.refreshCurrentSearch();
				}
				previousSelectedTabComponent = tabs.getSelectedComponent();
			}
		});
		
		//ticks the customer waiting times every second
		timerUpdaterThread = new Thread() {
			// Sleeps one second, then ticks the waiting times, forever. Any Throwable from a tick
			// is printed so the loop keeps running.
			public void run() {
				while (true) {
					try{Thread.sleep(1000);}catch (InterruptedException e) {}
					try {
						incrementCustomerWaitingTimes();
					}catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		};
		timerUpdaterThread.start();
	}

	/**
	 * @param host
	 *            may be hostname or IP
	 * @param port
	 *            must be an integer value (will be converted here)
	 * @param c
	 *            login credentials containing user and password information
	 */
	private void init(String curlang, String host, String port,
			TechCredentials c, boolean isDefaultPassword) throws Exception {
		// The "connecting" screen is posted to the event thread while this thread builds the
		// TechClient. Any failure here is reported and then rethrown to the login loop.
		try {
			System.out.println("[TechUi] Initialising Technician UI");
			long start = System.currentTimeMillis();
			// Stored for configureTabs, which hides the logout button, and for switchToMainUi,
			// which shows the welcome dialog.
			this.isDefaultPassword = isDefaultPassword;

			// Runs later on the event thread, so it can finish after the client has been created.
			// It puts a new notification wrapper around main into top and shows a spinner in main.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					mainPanelWithNotification = new NotificationPanel(main);
					mainPanelWithNotification.setDefaultWidth(QuaneVikLookAndFeel.scale(800));
					
					top.setLayout(new GridLayout(1, 1));
					top.add(mainPanelWithNotification.getRootComponent());
					top.setBackground(SHStyle.TECH_BACKGROUND);

					main.setLayout(new BorderLayout());

					JLabel connectingLabel = SHProgressIcons.getCircularInfiniteLabel(SHProgressIcons.SIZE_48);
					connectingLabel.setFont(SHStyle.mediumFont);
					connectingLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
					connectingLabel.setIconTextGap(20);
					String s = Language.get("CONNECTING");
					// Any "..." in the translated CONNECTING text is removed before it is shown
					// under the spinner.
					s = s.replace("...", "");
					
					connectingLabel.setText(s);
					connectingLabel.setHorizontalTextPosition(SwingConstants.CENTER);
					connectingLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
					
					GbPanel progressPanel = new GbPanel(new ScaledInsets(3, 3, 3, 3));
					progressPanel.setBackground(SHStyle.TECH_BACKGROUND);
					progressPanel.add(connectingLabel, 1, 0, 1, 1, 0, 0,
							GridBagConstraints.WEST,GridBagConstraints.NONE);
					main.add(BorderLayout.CENTER, progressPanel);
					main.setBackground(SHStyle.TECH_BACKGROUND);

					mainPanelWithNotification.getRootComponent().revalidate();
					mainPanelWithNotification.getRootComponent().repaint();
				}
			});
			
			System.out.println("[TechUI] Creating TechClient");
			// These message IDs are passed to the TechClient constructor as its list to prefetch.
			int[] messageIDsToPrefetch = new int[] {
				12000,
				13000,
				15000,
				14000,
				7000,
				40000,
				16000,
				100000,
				108000,
				34200,
				};
			// Integer.parseInt throws NumberFormatException for a port that is not a number. The
			// first catch below turns that into the invalid-port dialog.
			client = new TechClient(curlang, Language.DEFLANG, host, Integer.parseInt(port), c, false, this, dualNodeLinkStatus,messageIDsToPrefetch);
			LogGatherer.loadListener();
			LogGatherer.setTechClient(client);
			LogGatherer.setFrame(rpc);
			// Waits for the build thread, so every panel exists before it is given the client. If
			// that thread failed, the null panels throw below, and the generic catch attaches the
			// stored stack trace.
			asyncUIThread.join();
			customerQueuePanel.setTechClient(client);
			customerConnectedPanel.setTechClient(client);

			System.out.println("[TechUI] Updating server management");
			client.updateServerManagement();

			// The server's column headers are shared by both customer tables. The connected table
			// gets one extra column.
			String[] customerDetails = client.getCurrentlyConfiguredDetails();

			System.out.println("[TechUI] Populating invitation client");

			invitationClient = new InvitationClient(rpc, client, client.getVirtualServerHostname());
			
			if (dualNodeLinkStatus != null) {
				client.setLinkStatusListener(dualNodeLinkStatus);
			}

			// The waiting list is replaced and pushed to its panel under the same lock that the
			// one-second ticker holds, so the ticker never changes an array while the panel is
			// being handed it.
			synchronized (CUSTOMER_LIST_LOCK) {
				customersWaiting = client.getAdvancedCustomerList();
				customerQueuePanel.setCoreDetails(customerDetails);
				customerQueuePanel.setCustomers(customersWaiting);
			}

			System.out.println("[TechUI] Populating customer connected table");

			synchronized (CUSTOMER_CONNECTED_LOCK) {
				customersConnected = client.getAdvancedConnectedList();
				// Example: three server columns become a four-element array whose last entry is
				// the translated TECHNICIAN heading.
				String[] appendedDetails = new String[customerDetails.length + 1];
				System.arraycopy(customerDetails, 0, appendedDetails, 0,
						customerDetails.length);
				appendedDetails[customerDetails.length] = Language
						.get("TECHNICIAN");
				customerConnectedPanel.setCoreDetails(appendedDetails);
				// Without the right permission, only the technician's own sessions reach the
				// connected table.
				customersConnected = filterListAccordingToPermissions(customersConnected);
				customerConnectedPanel.setSessions(customersConnected);
			}

			System.out.println("[TechUI] Populating available machine tree");

			machineModel.setTechClient(client);
			accessPanel.setTechClient(client);
			
			alertModel.setTechClient(client);
			alertPanel.setTechClient(client);

			System.out.println("[TechUI] Populating demo UI");

			demoPanel.setTechClient(client);

			//tech preferences tab
			System.out.println("[TechUI] Populating tech preferences");
			preferencesTab.setTechClient(client);
			adminTab.setTechClient(client,machineModel);
			
			toolboxTab.setTechClient(client);
			// One fetched toolbox is shared by the toolbox tab and the access panel.
			toolBox = client.fetchToolBox();
			if (CentralDebugging.TOOLBOX_TECH) {
				System.out.println("[TechUI] Loaded toolbox:");
				System.out.println(toolBox.toXML());
			}
			toolboxTab.setToolBox(toolBox);
			accessPanel.setToolBox(toolBox);
			
			sessionUploader = new SessionUploader(client);
			// When the permissions demand that recordings always be uploaded, a polling thread
			// starts that feeds finished video files to sessionUploader.
			if (client.getPermissions().mustAlwaysUpload()) {
				new ContinualVideoQueuer().start();
			}
			// history storage
			historyPanel.setTechClient(sessionUploader,client);
			
			// configureTabs needs the client and creates notificationPanel. It must run before
			// startPostLoginThread, which loads notifications into that panel.
			configureTabs();
			
			// Licence mode 3 leads straight to the tabbed UI and any other mode to the licence
			// pane. licenseChanged switches over later if the mode becomes 3.
			if (client.getServerLicenseMode() == 3) {
				switchToMainUi();
			}else {
				switchToLicenseUi();
			}
			
			System.out.println("[TechUI] Total UI init time: "+(System.currentTimeMillis()-start)+"ms");


			// load tech console
			try {
				// Subscribe messages are held back while the whole machine list loads. The finally
				// block turns sending back on and sends the subscribe list once, even if loading
				// throws.
				client.ignoreSubscribeSends(true);
				synchronized (machineModel) {
					machineModel.addElements(client.getEntireMachineList_Expensive());
				}
			}finally {
				client.ignoreSubscribeSends(false);
				client.sendSubscribeList();
			}
			
			machineModel.addSessions(client.getRemoteAccessSessions_Expensive());
			// Alert loading has its own catch, so an alert failure is printed without failing the
			// login. Containers that are neither alerts nor events are dropped.
			try {
			ResourceContainer[] entireAlertList_Expensive = client.getEntireAlertList_Expensive();
			ArrayList<LocatedAlert> alertList = new ArrayList<LocatedAlert>();
			ArrayList<ServerEvent> eventList = new ArrayList<ServerEvent>();
			for (ResourceContainer rc : entireAlertList_Expensive) {
				if (rc instanceof LocatedAlert) {
					alertList.add((LocatedAlert) rc);
				}else if (rc instanceof ServerEvent) {
					eventList.add((ServerEvent) rc);
				}
			}
			System.out.println("[TechUI] Loaded Alert List of size: "+alertList.size());			
			System.out.println("[TechUI] Loaded Event List of size: "+eventList.size());			

			alertModel.addElements(alertList.toArray(new LocatedAlert[0]));
			eventsModel.addElements(eventList.toArray(new ServerEvent[0]));
			}catch (Throwable t) {
				t.printStackTrace();
			}
			
			// load notifications on a different thread

			startPostLoginThread();
			
			if (Testing.amTesting()) {
				new Thread(new TestingThread()).start();
			}
				

		} catch (NumberFormatException e) {
			// Every catch in this method rethrows, so the login loop in the outer init sees each
			// failure and prompts again. Only the dialog shown beforehand depends on the cause.
			e.printStackTrace();
			SHGlassOptionPane.showErrorDialog(rpc,
					Language.get("INVALID_LOGIN_PORT") + " (port=" + port
							+ ")", Language.get("INVALID_LOGIN_PORT"),
					ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
			throw e;
		}catch (TechClient.WrongPasswordException e) {
			// A wrong password is rethrown without a dialog here. The login loop instead turns on
			// the warning in the next login dialog.
			throw e;
		}catch (TechClient.QuitLoginException e) {
			throw e;
		}catch (ConnectException e) {
			e.printStackTrace();
			ErrorDialogs.ErrorGlassDialog dialog = new ErrorDialogs.ErrorGlassDialog(rpc,Language.get("ERROR_WHILE_CONNECTING"),null,true,true);
			// The connect error names the host and port that were tried, e.g. "localhost:5401"
			// when started from main.
			dialog.setText("The technician console failed to connect.","The technician console could not establish a connection to "+host+":"+port+".",null);
			dialog.setVisible(true);
			throw e;
		}catch (BCUtil.ServerAuthenticityException e) {
			e.printStackTrace();
			new ServerAuthenticityErrorDialog(rpc);
			throw e;
		}catch (TwoTierCodeEntryGlassDialog.SwitchUserException e) {
			e.printStackTrace();
			throw e;
		}catch (Exception e) {
			// For any other failure, the dialog shows the exception's simple class name, plus its
			// message when there is one. The build thread's stack trace is attached as detail if
			// that thread failed.
			String reason = null;
			if (preloaderFailed != null) {
				reason = StackTracer.getStacktrace(preloaderFailed);
			}
			ErrorDialogs.ErrorGlassDialog dialog = new ErrorDialogs.ErrorGlassDialog(rpc,Language.get("ERROR_WHILE_CONNECTING"),null,true,true);
			String s = e.getMessage();
			if (s == null) dialog.setText("The technician console failed to load.","An unexpected error has been encountered. Please notify support@vendor.example.<BR>("+e.getClass().getSimpleName()+")",reason);
			else dialog.setText("The technician console failed to load.","An unexpected error has been encountered. Please notify support@vendor.example.<BR>"+"("+e.getClass().getSimpleName()+","+s+")",reason);
			dialog.setVisible(true);
			e.printStackTrace();
			throw e;
		}
	}

	/** some configuration content that we load after login */
	private void startPostLoginThread() {
		// Notifications are loaded on their own thread after login so the console does not wait
		// for them. Each one is localised before loading, and a failure is only printed.
		new Thread("TechUI-PostLogin") {
			public void run() {
				//notifications tab
				try {
					Notification[] notifications = client.loadAllNotifications();
					for (Notification n : notifications) ClientNotificationUtil.localiseNotification(n);
					notificationPanel.load(notifications);
				}catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}.start();
	}

	/** computes the ui based on licences */
	public void configureTabs() {
		// The current tab's icon is remembered, and the same tab is selected again after the
		// rebuild, so licence-driven rebuilds keep the technician's place when that tab still
		// exists.
		Icon selectedIcon = tabs.getSelectedIcon();
		tabs.removeAll();
		// With the presentation-only keyset, the presentation panel itself becomes what
		// switchToMainUi shows, and tabs is not displayed.
		if (PresentKeyset.isEnabled()) {
			System.out.println("[TechUI] Setting presentation tab to primary view (no tabs - Present Only app profile)");
			tabsHolder = sdemoPanel;
		}else {
			// The support tab appears outside group access when the account is monitoring-only, or
			// when the server type allows it and the technician may give remote support.
			// Monitoring-only accounts see it greyed out with an upsell message.
			if (!GroupAccessKeyset.isEnabled() && (client.isMonitoringOnly() || (ServerManagement.isQuaneVik() && client.getPermissions().canRemoteSupport()))) {
				System.out.println("[TechUI] Adding support tab" + (client.isMonitoringOnly() ? " (forced)" : ""));
				tabs.addTab(Language.get("SUPPORT_TAB"), ImageLoader.getImageIcon("images/svg/users/queue.svg,24"), client.isMonitoringOnly() ? new GrayedOutTab(customerSplitPane, Language.get("UPSELL_NO_SESSION")) : customerSplitPane);
			}
			// The access tab needs the matching server type and remote access permission; group
			// access does not hide it.
			if (ServerManagement.isSimpleGateway() && client.getPermissions().canRemoteAccess()) {
				System.out.println("[TechUI] Adding access tab");
				tabs.addTab(Language.get("ACCESS_TAB"),ImageLoader.getImageIcon("images/svg/technology/screen.svg,24"), accessPanel.getRootComponent());
			}
			// The alerts tab needs any one of three alert permissions.
			if (!GroupAccessKeyset.isEnabled() && (client.getPermissions().canManageAlerts() || client.getPermissions().canManageServerEvents() || client.getPermissions().canViewAllAlerts())) {
				System.out.println("[TechUI] Adding alert tab");
				tabs.addTab(Language.get("ALERT_TAB"),ImageLoader.getImageIcon("images/svg/alert-flags/yellow.svg,24"), alertPanel.getRootComponent());
			}
			// The presentation tab is limited to one OEM branding. As with support,
			// monitoring-only accounts get a greyed-out copy.
			if (!GroupAccessKeyset.isEnabled() && OemBranding.OEM_IS_SH && (client.isMonitoringOnly() || (ServerManagement.isSimpleDemo() && client.getPermissions().canPresent()))) {
				System.out.println("[TechUI] Adding presentation tab" + (client.isMonitoringOnly() ? " (forced)" : ""));
				tabs.addTab(Language.get("PRESENT"),ImageLoader.getImageIcon("images/svg/general/bullhorn.svg,24"), client.isMonitoringOnly() ? new GrayedOutTab(sdemoPanel, Language.get("UPSELL_NO_PRESENT")) : sdemoPanel);
			}
			if (!GroupAccessKeyset.isEnabled() && client.getPermissions().showHistoryTab()) {
				if (client.isMonitoringOnly()) {
					tabs.addTab(Language.get("HISTORY"),ImageLoader.getImageIcon("images/svg/general/clock-simple.svg,24"), new GrayedOutTab(historyPanelRoot, Language.get("UPSELL_NO_HISTORY")));
				}else {
					tabs.addTab(Language.get("HISTORY"),ImageLoader.getImageIcon("images/svg/general/clock-simple.svg,24"), historyPanelRoot);
				}
			}
			// A new AppProfileUI is built on every call, so a licence change rebuilds this tab
			// from scratch.
			if (!GroupAccessKeyset.isEnabled() && client.canAdministerServer() && (client.allowsProvider() || TrialUtils.amTriallingBizOrEnt())) {
				AppProfileUI apu = new AppProfileUI(rpc,client);
				tabs.addTab(Language.get("PROVIDER_TAB"), ImageLoader.getImageIcon("images/svg/general/buildings.svg,24"),apu.getRootComponent(), false, false);
			}
			if (!GroupAccessKeyset.isEnabled()) {
				System.out.println("[TechUI] Adding toolbox");
				tabs.addTab(Language.get("TOOLBOX_TAB"), ImageLoader.getImageIcon("images/svg/general/box.svg,24"),toolboxTab.getRootComponent(), false, false);
			}
			
			// Each call replaces notificationPanel with a new instance, which
			// newNotificationReceived, flipNotificationPanel and componentResized then use.
			this.notificationPanel = new SideNotificationPanel(TechUi.this);
			notificationPanel.getRootComponent().setBorder(new LeftShadowBorder());
			notificationPanel.getRootComponent().setOpaque(false);
			
			if (notificationPanel != null) {
				notificationPanel.setTechClient(client);
			}
			
			// Sessions opened with the default password get no logout button.
			boolean showLogoutButton = !isDefaultPassword;
			
			if (!showLogoutButton) {
				preferencesTab.hideLogoutButton();
			}
			
			System.out.println("[TechUI] Adding technician preferences console");
			if (GroupAccessKeyset.isEnabled()) tabs.addTab(Language.get("PREFERENCES"),ImageLoader.getImageIcon("images/svg/general/preferences.svg,24"), preferencesTab);
			else tabs.addTab(Language.get("PREFERENCES"),ImageLoader.getImageIcon("images/svg/general/preferences.svg,24"), preferencesTab, false, false);
			// The right-hand notifications button toggles the floating side panel.
			// updateUnreadNotificationCount shows the unread count on it.
			if (!GroupAccessKeyset.isEnabled()) tabs.addRightButton(Language.get("NOTIFICATIONS"),ImageLoader.getImageIcon("images/svg/chat/chat-single.svg,24"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				flipNotificationPanel();
			}
			});
			
		}

		// The administration tab is added in both branches, for server administrators or group
		// administrators, outside group-access mode.
		if (!GroupAccessKeyset.isEnabled() && (client.canAdministerServer() || client.getTechUser().canAdministerGroup)) {
			System.out.println("[TechUI] Adding administration console");
			tabs.addTab(Language.get("ADMINISTRATION_TAB"),ImageLoader.getImageIcon("images/svg/general/gear.svg,24"), adminTab.getRootComponent());
		}
		tabs.selectTab(selectedIcon);
	}
	
	private void switchToLicenseUi() {
		// showingMainUi is left unchanged here, so a later call to switchToMainUi still replaces
		// this pane.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				System.out.println("[TechUI] Switching to License Setup UI");
				System.out.println("[TechUI] Updating Frame");
				System.out.flush();
				System.err.flush();
				main.removeAll();
				main.add(BorderLayout.CENTER,new NoLicensePane(client,client.getServerLicenseMode(),TechUi.this));
				main.revalidate();
				top.validate();
				top.repaint();
			}
		});
	}
	
	boolean showingMainUi = false;
	
	/**
	 * The flag is set on the calling thread before posting, so calls from both the connection step
	 * and licenseChanged post the swap only once.
	 */
	public void switchToMainUi() {
		if (showingMainUi) return;
		showingMainUi = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				System.out.println("[TechUI] Switching to Standard Tabs UI");
				System.out.println("[TechUI] Updating Frame");
				System.out.flush();
				System.err.flush();
				main.removeAll();
				main.add(BorderLayout.CENTER,tabsHolder);
				main.add(BorderLayout.SOUTH,lower);
				main.revalidate();
				top.repaint();
				// The welcome dialog for default-password sessions opens on the event thread once
				// the tabs are showing.
				if (isDefaultPassword) showDefaultPasswordDialog();

				if (client.shouldShowBackupWarning()) {
					getNotificationPanel().showWarning(Language.get("ADMIN_BACKUP_TC_WARNING"),null,true);
				}
			}
		});
	}

	/**
	 * disconnects from the server and disables the tray notifier
	 */
	public void disconnect(String reason) {
		// Each step swallows its own errors, so the tray notifier is disabled even when the client
		// is null or its disconnect throws.
		try {
			client.disconnect(reason);
		}catch (Throwable e) {
		}

		try {
			NotifierController.INSTANCE.tray.disable();
		}catch (Throwable t) {}
	}
	
	/**
	 * Static, so the testing sequence runs at most once per JVM, even when another TechUi is
	 * created after a logout.
	 */
	static boolean testRun = false;
	
	public void reconnectTechnician() throws Exception {
		System.out.println("[TechUI] Forced reconnect");
		// The same combined status listener is reused, so link events after a reconnect still
		// reach the status bar and the disconnected dialog. A failed reconnect propagates to the
		// caller.
		client.reconnect(false,dualNodeLinkStatus);
		// reload the machine list, et cetera
		try {
			// Machines and access sessions are fetched again after the reconnect. A failure here
			// is printed and does not undo the reconnect.
			machineModel.addElements(client.getEntireMachineList_Expensive());
			machineModel.addSessions(client.getRemoteAccessSessions_Expensive());
		}catch (Exception e) {e.printStackTrace();}
	}
	/**
	 * Drives automated runs from testing switches. Most branches end the process with System.exit;
	 * the deferral branch hands control to a remote host that calls call().
	 */
	class TestingThread implements Runnable, JWTestable {
		public void run() {
			if (testRun) return;
			testRun = true;
			try {
				System.out.println("[Testing] Testing TechUI");
				JWTesting.reportSuccess("TechUI Login");
				JWTesting.reportScreenshot("TechUI Login", main,false);
				
				if (Testing.queryTestingBoolean("TEST_QUIT_TECHUI_AFTER_LOGIN")) {
					// Math.random()*60000 cast to int gives a delay from 0 to 59999 ms, e.g. 0.5
					// becomes 30000.
					int sleep = (int) (Math.random()*60000);
					System.out.println("[Testing] TechUI, will quit after " + sleep);
					JWAutomate.sleep(sleep);
					System.out.println("[Testing] TechUI, quitting");
					System.exit(0);
				}else if (Testing.queryTestingBoolean("TEST_CLOSE_TECHUI_AFTER_LOGIN")) {
					int sleep = (int) (Math.random()*60000);
					System.out.println("[Testing] TechUI, will close gracefully after " + sleep);
					JWAutomate.sleep(sleep);
					try {
						System.out.println("[Testing] TechUI closing gracefully now");
						client.disconnect("test techUI closing gracefully");
						JWAutomate.sleep(5000);
					}catch (Throwable t) {}
					System.out.println("[Testing] TechUI, quitting");
					System.exit(0);
				}else if (Testing.queryTestingBoolean("TEST_TECHUI_LOGIN_DEFER_CONTROL")) {
					String deferHost = JWLaunchProperties.getProperty("TEST_TECHUI_LOGIN_DEFER_TO_HOST");
					System.out.println("[Testing] Deferring control to "+deferHost);
					// From here a remote test controller drives this console through call();
					// testControlConnectionFailed ends the process with status 1.
					JWTestControl.shareJWT(this, deferHost, TestUtils.TESTCONTROL_PORT);
				}else {
					System.out.println("[Testing] TechUI left in control...");
					JWTesting.reportScreenshot("TechUI Window", main, true);
					
					if (Testing.queryTestingBoolean("TEST_TECHUI_CYCLEUI_LAUNCH_ONE_ACCESS_SESSION") || Testing.queryTestingBoolean("TEST_TECHUI_LAUNCH_ONE_ACCESS_SESSION_QUIT")) {
						System.out.println("[Testing] Launching one access session");
						JWTesting.reportAttempt("Launch Session", "", 300000);
						accessPanel.testLaunchOneSession();
					}
					if (Testing.queryTestingBoolean("TEST_TECHUI_CHURN_ALERTS")) {
						
						System.out.println("[Testing] Churning alerts");

						ResourceContainer[] entireAlertList_Expensive = client.getEntireAlertList_Expensive();
						ArrayList<LocatedAlert> alertList = new ArrayList<LocatedAlert>();
						ArrayList<ServerEvent> eventList = new ArrayList<ServerEvent>();
						for (ResourceContainer rc : entireAlertList_Expensive) {
							if (rc instanceof LocatedAlert) {
								LocatedAlert la = (LocatedAlert) rc;
								// Names containing "notest" in any case are left out, e.g.
								// "NoTest-Disk"; only the remaining alerts are churned.
								if (la.getName().getName().toLowerCase().indexOf("notest") == -1) {
									alertList.add((LocatedAlert) rc);
								}
							}else if (rc instanceof ServerEvent) {
								ServerEvent la = (ServerEvent) rc;
								if (la.getName().getName().toLowerCase().indexOf("notest") == -1) {
									eventList.add((ServerEvent) rc);
								}
							}
						}
						System.out.println("[Testing] "+alertList.size()+" total alerts to churn");
						boolean active = true;
						// Forever: sets every churned alert to the current state, sends each one,
						// waits 30 s, then flips the state. Errors in one round are printed, and
						// the next round still runs.
						while (true) {
							try {
								for (LocatedAlert la : alertList) {
									la.setActive(active);
									System.out.println("[Testing] Churning "+la.getName().getName());
									client.updateAlerts(new ResourceContainer[] {la});
									JWTesting.reportStandaloneSuccess("Alert "+la.getName().getName()+" to "+(active ? "active" : "inactive"));									
								}
								JWTesting.reportStandaloneSuccess("Alerts switched to "+(active ? "active" : "inactive"));
							}catch (Exception x) {x.printStackTrace();}
							Thread.sleep(30000);
							active = !active;
						}
						
					}else if (Testing.queryTestingBoolean("TEST_TECHUI_CYCLEUI")) {
						System.out.println("[Testing] Cycling UI");
						testCycleUi();
					}
					if (Testing.queryTestingBoolean("TEST_TECHUI_WAIT_FOREVER")) {
						System.out.println("[Testing] Waiting forever");
						while (true) {
							Thread.sleep(5000);
						}
					}
					// The normal end of a test run: log out, allow three seconds for it, then exit
					// with status 0.
					System.out.println("[Testing] Logging out, exiting in 3...");
					logoutTechnician(false);
					Thread.sleep(3000);
					System.exit(0);
				}
			}catch (Exception x) {
				System.out.println("[Testing] ERROR: "+x);
				x.printStackTrace();
				System.exit(0);
			}
		}
		public String getTestableAppName() {
			return TestUtils.APP_TECH_UI;
		}
		/**
		 * Remote test commands are matched by name; unknown commands are only logged.
		 */
		public void call(String command, Message m) throws IOException {
			System.out.println("[JWTestable] command "+command+" "+m);
			if (command.equals(TestUtils.TU_CMD_launchAccessSession)) {
				accessPanel.testLaunchOneSession();
			}else if (command.equals(TestUtils.TU_CMD_launchCustomerSession)) {
				customerQueuePanel.testLaunchOneSession();
			}else if (command.equals(TestUtils.TU_CMD_testCycleUi)) {
				testCycleUi();
			}
		}
		public void testControlConnectionFailed() {
			System.out.println("[Testing] JWTestControl connection failed, exiting");
			try {
				JWTesting.reportFail("JWTestControl connection failed to TechUI","");
			}catch (Throwable t) {
				t.printStackTrace();
			}
			System.exit(1);
		}
	};
	
	/**
	 * Selects each tab in turn, waits three seconds, and screenshots it unless a remote controller
	 * holds control. It also runs the access and history panels' own cycles when their tabs come
	 * up.
	 */
	private void testCycleUi() {
		int tabCount = tabs.getTabCount();
		for (int i = 0; i < tabCount ; i++) {
			tabs.setSelectedIndex(i);
			try {
				Thread.sleep(3000);
			}catch (Exception e) {}
			if (!JWTestControl.amDeferred()) JWTesting.reportScreenshot("TechUI Tab "+i, main,true);
			if (tabs.getSelectedComponent() == accessPanel.getRootComponent()) {
				accessPanel.testCycleUi();
			}else if (tabs.getSelectedComponent() == historyPanel.getRootComponent()) {
				historyPanel.testCycleUi();
			}
		}
		JWTesting.reportSuccess("TechUI Cycle UI");
	}
	/**
	 * @param machineModel 
	 * @return the history panel for the "history" tab
	 */
	private JComponent createHistoryPanel(MachineTreeModel machineModel) {
		// Sets the historyPanel field as well. The root is returned separately so configureTabs
		// can wrap it in a greyed-out tab.
		this.historyPanel = new HistoryPanel(machineModel);
		return historyPanel.getRootComponent();
	}

	/**
	 * @param connectedList all connected sessions
	 * @return the sessions this technician may see (only their own unless permitted otherwise)
	 */
	private SupportSession[] filterListAccordingToPermissions(
			SupportSession[] connectedList) {
		// Technicians allowed to see other sessions, and server administrators, get the same array
		// back unfiltered.
		if (client.getPermissions().canViewOtherConnectedSessions())
			return connectedList;

		if (client.getTechUser().isServerAdmin())
			return connectedList;

		// Otherwise only sessions whose technician username equals the logged-in technician's are
		// kept. Example: sessions by alice, by bob, and one without a technician give alice a
		// one-element array.
		ArrayList<SupportSession> filteredList = new ArrayList<SupportSession>();
		for (int i = 0; i < connectedList.length; i++) {
			SupportSession session = connectedList[i];
			if (session != null
					&& session.getTechnicianUsername() != null
					&& session.getTechnicianUsername().equals(
							client.getTechUser().username)) {
				filteredList.add(session);
			}
		}

		SupportSession[] result = new SupportSession[filteredList.size()];
		filteredList.toArray(result);
		return result;
	}

	/**
	 * Shows active sessions against the session limit, with a key icon; updateSessionCounts fills
	 * it.
	 */
	private JLabel shLabel = new JLabel();
	/**
	 * Shows either registered machines against the machine limit or alerted machines against the
	 * alert limit, depending on the plan.
	 */
	private JLabel alertLabel = new JLabel();
	/**
	 * The foreground alertLabel had when the licence panel was built.
	 */
	private Color alertOrigColor;

	/**
	 * lower status panel holding the timer, licence info and version
	 */
	private JPanel lower;
	/** evaluation warning label is made available thru this field */
	private JLabel evaluationLabel = new JLabel();

	/**
	 * Lays the three licence labels out in one row. The evaluation label is drawn in dark red with
	 * a 7-pixel left gap.
	 */
	private JPanel getLicenseInfoPanel() {
		evaluationLabel.setForeground(Color.RED.darker());
		int column = 0;
		GbPanel panel = new GbPanel(new ScaledInsets(0, 3, 0, 3));
		panel.add(shLabel, column++, 0, 1, 1, 0, 1, GridBagConstraints.CENTER,GridBagConstraints.VERTICAL);
		panel.add(alertLabel, column++, 0, 1, 1, 0, 1, GridBagConstraints.CENTER,GridBagConstraints.VERTICAL);
		panel.add(evaluationLabel, column++, 0, 1, 1, 0, 1,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 7, 0, 0));

		alertOrigColor = alertLabel.getForeground();
		
		return panel;
	}

	/**
	 * Restarts the application only when the technician confirms and the welcome pane reports that
	 * a restart is needed. If forking the new instance throws, the error is printed and this
	 * instance keeps running.
	 */
	private void showDefaultPasswordDialog() {
		WelcomeDialog dialog = new WelcomeDialog(rpc,client);
		dialog.showDialog();
		if (dialog.isOK() && dialog.restartRequired()) {
			try {
				// The one-second sleep before exit gives the forked copy of this app time to
				// start.
				JWSystem.forkVirtualApp(JWSystem.getMyAppName(), null, null, false, true);
				Thread.sleep(1000);
				System.exit(0);
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * A glass dialog 600 wide without decoration, titled for the default password and confirmed
	 * with a GET_STARTED button. The welcome pane relabels that button when a restart becomes
	 * needed.
	 */
	public static class WelcomeDialog extends PanelGlassDialog {
		private final TechWelcomePane welcomePane;
		public boolean showDecoration() {
			return false;
		}
		public WelcomeDialog(RootPaneContainer rootPane, TechClient client) {
			super(rootPane, Language.get("DEFAULT_PASSWORD_TITLE_SH"), 600, Language.get("GET_STARTED"), null);
			setBackground(Color.white);
			this.welcomePane = new TechWelcomePane(client) {
				protected void setRestartButtonText(String restartInitialText) {
					WelcomeDialog.this.setOkButtonText(restartInitialText);
				}
			};
			setContentPanel(welcomePane);
		}
		public boolean restartRequired() {
			return welcomePane.getRestartRequired();
		}
	}

	/**
	 * Re-fetches and filters the connected sessions under their lock. It does nothing before the
	 * client exists or in test/debug mode, and fetch errors go to setWarningMessage, which only
	 * logs them.
	 */
	public void customerLiveListChanged() {
		Debugger.info("Live list changed");
		if (client == null)
			return;
		if (isTestOrDebug)
			return;
		try {
			synchronized (CUSTOMER_CONNECTED_LOCK) {
				customersConnected = client.getAdvancedConnectedList();
				customersConnected = filterListAccordingToPermissions(customersConnected);
				if (customersConnected != null) {
					customerConnectedPanel.setSessions(customersConnected);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			setWarningMessage(Language.get("ERROR_FETCHING_CUSTOMER_LIST")
					+ ": " + e);
		}
	}

	/**
	 * Run through invokeAndWait, so the waiting-queue panel is updated on the event thread and
	 * reads the array under its lock.
	 */
	class SetCustomers implements Runnable {
		public void run() {
			synchronized (CUSTOMER_LIST_LOCK) {
				customerQueuePanel.setCustomers(customersWaiting);
			}
		}
	}

	/**
	 * The list is fetched under the lock, but the lock is released before invokeAndWait.
	 * SetCustomers takes the same lock on the event thread, so holding it while waiting would
	 * block both threads.
	 */
	public void customerListChanged() {
		Debugger.info("Customer list changed");
		try {
			if (client == null)
				return;
			if (isTestOrDebug)
				return;

			synchronized (CUSTOMER_LIST_LOCK) {
				customersWaiting = client.getAdvancedCustomerList();
			}

			SwingUtilities.invokeAndWait(new SetCustomers());
			synchronized (CUSTOMER_LIST_LOCK) {
				// The tray notifier gets the same refreshed waiting list after the panel has been
				// updated.
				NotifierController.INSTANCE.updateCustomerList(customersWaiting);
			}
		} catch (Exception e) {
			e.printStackTrace();
			setWarningMessage(Language.get("ERROR_FETCHING_CUSTOMER_LIST")
					+ ": " + e);
		}
	}

	/**
	 * Replaces known placeholder keys in the text with their translations and only logs the
	 * result. For example "CONNECTED_SESSIONS: 3" is logged with the translated word in place of
	 * the key.
	 */
	public void setWarningMessage(String text) {
		text = text.replace("CONNECTED_SESSIONS", Language
				.get("CONNECTED_SESSIONS"));
		text = text.replace("EVAL_ALLOWED_NOLIMIT", Language
				.get("EVAL_ALLOWED_NOLIMIT"));
		text = text.replace("LIC_ALLOWED_NOLIMIT", Language
				.get("LIC_ALLOWED_NOLIMIT"));
		text = text
				.replace("EVAL_ALLOWED_LIMIT", Language.get("EVAL_ALLOWED_LIMIT"));
		text = text.replace("LIC_ALLOWED_LIMIT", Language
				.get("LIC_ALLOWED_LIMIT"));
		text = text.replace("VALID_LICENSE_EXPIRED", Language
				.get("VALID_LICENSE_EXPIRED"));

		Debugger.info("Set warning message - " + text);
	}

	/**
	 * handles various button pushes
	 */
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		// Only plain clicks on the invite button are handled here; the popup menu items have their
		// own actions.
		if (o == binvite.getSourceButton()) {
			doInvitation();
		}
	}

	private void doInvitation() {
		invitationClient.showInvitationRepository();
	}

	/**
	 * The demo panel is built by the startup thread, so a notification that arrives earlier is
	 * ignored.
	 */
	public void demoListChanged() {
		if (demoPanel != null) {
			demoPanel.demoListChanged();
		}
	}

	public void updateSessionCounts(
			boolean isJoinedSessionCounts,
			boolean isEvaluation,
			boolean isPlan2, 
			int allSessions,
			int maxSHSessions,
			int maxSGSessions,
			int alertedMachines,
			int alertLimit,
			int regMachines,
			int machineLimit
			)
	{
		// An evaluation licence shows the EVALUATION label; otherwise the label is cleared.
		if (isEvaluation) {
			evaluationLabel.setText(Language.get("EVALUATION"));
		} else {
			String eval = "";
			evaluationLabel.setText(eval);
		}
		String previous = shLabel.getText();
		// Example: 3 active sessions with a limit of 10 gives "3/10" plus three spaces. A log line
		// is printed only when that text differs from before.
		shLabel.setText((allSessions +"/"+maxSHSessions) + "   ");
		if (previous == null || !previous.equals(shLabel.getText())) {
			System.out.println("[TechClient] Received new session limits (active: "+allSessions+" sh:"+maxSHSessions+")");
		}
		shLabel.setIcon(ImageLoader.getImageIcon("images/svg/security/key.svg,16"));
		if (client != null && !GroupAccessKeyset.isEnabled()) {
			String text;
			// During a business trial, an alert limit of 0 is treated as 5000.
			if (alertLimit == 0 && TrialUtils.getTU().amTrialling(TrialUtil.FEATURE_BIZ)) alertLimit = 5000;
			if (isPlan2) {
				alertLabel.setIcon(ImageLoader.getImageIcon("images/svg/technology/screen.svg,16"));
				// Machine limits above one million show only the count, e.g. "250". Otherwise
				// "120/100" turns dark red because 120 exceeds 100, while "80/100" keeps shLabel's
				// colour.
				if (machineLimit > 1000000) {
					text = regMachines+"";
					alertLabel.setText(text);
					alertLabel.setForeground(shLabel.getForeground());
				}else {
					text = regMachines+"/"+machineLimit;
					if (regMachines > machineLimit) {
						alertLabel.setText(text);
						alertLabel.setForeground(Color.red.darker());
					}else {
						alertLabel.setText(text);
						alertLabel.setForeground(shLabel.getForeground());
					}
				}
			}else {
				// On the other plan, the label counts alerted machines against the alert limit,
				// with the same dark red when over. With neither plan, alertLabel is left as it
				// was.
				if (client.getServerLicense().isPlan1Management()) {
					alertLabel.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/yellow.svg,16"));
					text = alertedMachines+"/"+alertLimit;
					if (alertedMachines > alertLimit) {
						alertLabel.setText(text);
						alertLabel.setForeground(Color.red.darker());
					}else {
						alertLabel.setText(text);
						alertLabel.setForeground(shLabel.getForeground());
					}
				}
			}
		}
		if (adminTab != null) {
			adminTab.updateSessionLimit();
		}
	}
	
	/**
	 * Keeps at most one disconnected dialog, guarded by DIALOG_LOCK. Repeated drops update the
	 * existing dialog's dead flag, a restored link hides and forgets it, and the ignore flag
	 * silences drops during logout.
	 */
	class TechUIConnectListener implements NodeLinkStatusListener, DisconnectedDialog.DisconnectedListener {
		private DisconnectedDialog dialog = null;
		private final Object DIALOG_LOCK = new Object(); //controls access to dialog
		/** ignore dropped connections. Used as during a logout action, disconnects arrive. */
		private boolean ignore = false;
		public void setIgnore(boolean ignore) {
			this.ignore = ignore;
		}
		public void linkDown(NodeLink link, Throwable reason) {
			show(false);
		}
		private void show(boolean isDead) {
			synchronized (DIALOG_LOCK) {
				if (ignore) return;
				if (dialog != null) {
					dialog.setIsDead(isDead);
				} else {
					// The dialog gets a version URL built from the update protocol and the
					// client's host and port, ending in "/version".
					dialog = new DisconnectedDialog(rpc, this, isDead,
							SHJWUtil.getUpdateURLProtocol() + "://" + client.getHost() + ":"+ client.getPort() + "/version");
				}
			}
		}
		public void linkOK(NodeLink link) {
			synchronized (DIALOG_LOCK) {
				if (dialog != null) {
					dialog.setVisible(false);
					dialog = null;
				}
			}
		}
		public void linkDead(NodeLink link, String reason) {
			show(true);
		}
		public void doReconnect() throws Exception {
			reconnectTechnician();
		}
		/**
		 * The logout itself runs on its own thread, so the dialog is hidden right away while the
		 * disconnect is still going on.
		 */
		public void doLogout() {
			logoutTechnician(false);
			dialog.setVisible(false);
		}
	}

	public com.syrorio.shelp.proxy.techclient.TechClientListener.TwoTierResponse processAuthenticationChallenge(boolean showIncorrectWarning, String replyMessage) throws TwoTierCodeEntryGlassDialog.SwitchUserException {
		// The server's reply message is shown in the authenticator-code dialog, which returns what
		// the technician entered.
		TOTPCodeEntryGlassDialog dialog = new TOTPCodeEntryGlassDialog(rpc,showIncorrectWarning,false,replyMessage);
		return dialog.getCode();
	}
	
	public com.syrorio.shelp.proxy.techclient.TechClientListener.TwoTierResponse requestTwoTierCode(boolean showIncorrectWarning, String techEmailAddress, boolean allowRemember) throws TwoTierCodeEntryGlassDialog.SwitchUserException {
		// With a known email address, the technician is asked for the emailed code. Without one,
		// the authenticator-app code dialog is used.
		if (techEmailAddress != null) {
			TwoTierCodeEntryGlassDialog dialog = new TwoTierCodeEntryGlassDialog(rpc,showIncorrectWarning,techEmailAddress,allowRemember);
			return dialog.getCode();
		}else{
			TOTPCodeEntryGlassDialog dialog = new TOTPCodeEntryGlassDialog(rpc,showIncorrectWarning,allowRemember);
			return dialog.getCode();
		}
	}

	/**
	 * thread which scans the upload directory, and enqueues files to be
	 * uploaded to the server.
	 */
	class ContinualVideoQueuer extends Thread {
		/**
		 * Every 10 seconds it walks the video repository. Files whose lock file is currently
		 * locked are skipped until a later pass. For the others, the session ID and start time are
		 * read from the file name before the file is queued, and a parse or queue error is printed
		 * per file.
		 */
		public void run() {
			while (true) {
				try {
					Thread.sleep(10000);
				}catch (InterruptedException e) {
					e.printStackTrace();
				}
				TechVideoRepository.TechVideoIterator videoIterator = TechVideoRepository.getVideoIterator();
				while (videoIterator.hasNext()) {
					File target = videoIterator.next();
					System.out.println("[TechUI] Found video file "+target);
					File fileToLock = TechVideoRepository.getLockFileFor(target);
					System.out.println("[TechUI] Found lock file "+fileToLock);
					if (!FileLockUtil.isFileCurrentlyLocked(fileToLock)) {
						String sessionID = VideoUtils.getSessionIDFromFileName(target);
						try {
							long startTime = VideoUtils.getStartTimeFromFileName(target);
							sessionUploader.addFileToUpload(sessionID, startTime, target);
						}catch (Throwable t) {
							t.printStackTrace();
						}
					}else {
						System.out.println("[TechUI] "+target+" is locked. Skipping for now...");
					}
				}
			}
		}
	}

	public void machineAdded(Machine machine) {
		if (CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS) System.out.println("[TechUI][Machine] Added: "+machine);
		// Single-machine events are wrapped in one-element arrays for the model's bulk methods.
		machineModel.addElements(new Machine[] {machine});
	}

	public void machineRemoved(Machine machine) {
		if (CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS) System.out.println("[TechUI][Machine] Removed: "+machine);
		machineModel.removeElements(new Machine[] {machine});
	}

	public void machinesAdded(Machine[] machines) {
		if (CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS) System.out.println("[TechUI][Machine] Added: "+machines.length+" machines");
		machineModel.addElements(machines);
	}

	public void machinesRemoved(Machine[] machines) {
		if (CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS) System.out.println("[TechUI][Machine] Removed: "+machines.length+" machines");
		machineModel.removeElements(machines);
	}

	public void machineOnline(Machine machine) {
		if (CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS) System.out.println("[TechUI][Machine] Online: "+machine);
		// Online, offline, data and filter changes all go through the batched updateMachine rather
		// than touching the model directly.
		updateMachine(machine);
	}

	public void machineOffline(Machine machine) {
		if (CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS) System.out.println("[TechUI][Machine] Offline: "+machine);
		updateMachine(machine);
	}

	public void machineDataChanged(Machine machine) {
		if (CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS) System.out.println("[TechUI][Machine] DataChanged: "+machine);
		updateMachine(machine);
	}

	public void machineFilterableInfoChanged(Machine machine) {
		if (CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS) System.out.println("[TechUI][Machine] FilterableInfo: "+machine);
		updateMachine(machine);
	}

	public void sessionAdded(AccessSession session) {
		if (CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS) System.out.println("[TechUI][Machine] SessionAdded: "+session);
		machineModel.addSessions(new AccessSession[] {session});
	}

	public void sessionRemoved(AccessSession session) {
		if (CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS) System.out.println("[TechUI][Machine] SessionRemoved: "+session);
		machineModel.removeSessions(new AccessSession[] {session});
	}

	public void alertAdded(ResourceContainer alert) {
		if (CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS) System.out.println("[TechUI][Alert] Added: "+alert);
		// Alerts and server events live in separate models, so each container is sent by its
		// runtime type; any other type is only logged.
		if (alert instanceof LocatedAlert) {
			alertModel.addElements(new ResourceContainer[] {alert});
		}else if (alert instanceof ServerEvent) {
			eventsModel.addElements(new ResourceContainer[] {alert});
		}else {
			System.out.println("[TechUI] WARNING: Unknown alert type added "+alert.getClass());
		}
	}

	public void alertRemoved(ResourceContainer alert) {
		if (CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS) System.out.println("[TechUI][Alert] Removed: "+alert);
		if (alert instanceof LocatedAlert) {
			alertModel.removeElements(new ResourceContainer[] {alert});
		}else if (alert instanceof ServerEvent) {
			eventsModel.removeElements(new ResourceContainer[] {alert});
		}else {
			System.out.println("[TechUI] WARNING: Unknown alert type removed "+alert.getClass());
		}
	}

	/** number of repeated updates for the same machine within one batch */
	int dups = 0;
	/** machines waiting for a batched update, keyed by ID */
	HashMap<String, Machine> machinesToUpdate = new HashMap<String, Machine>();
	/**
	 * The batching lock that every machine-update batch thread is built on.
	 */
	BatchingTimedThreadLock machineUpdates = new BatchingTimedThreadLock(500);
	/**
	 * The batching lock's own monitor also guards machinesToUpdate and dups, so queueing and
	 * flushing use the same lock.
	 */
	Object machinesToUpdate_LOCK = machineUpdates.getLOCK();

	public void updateMachine(String id) {
		// The ID is looked up in the model; an unknown ID gives null, which the next overload
		// ignores.
		updateMachine(machineModel.getElementWithID(id));
	}

	/** queues a machine update, applied in batches */
	public void updateMachine(Machine machine) {
		// Updates are keyed by machine ID, so repeated updates before a flush collapse to the
		// latest object. Example: A, B, A leaves two entries and dups at 1.
		if (machine == null) return;
		synchronized (machinesToUpdate_LOCK) {
			int size = machinesToUpdate.size();
			machinesToUpdate.put(machine.getID(), machine);
			size = machinesToUpdate.size() - size;
			if (size == 0) dups++;
			// Each call makes a batch thread and asks it to start only if necessary. The batch
			// copies and clears the map under the lock, then applies the updates outside it so new
			// ones can queue meanwhile.
			new BatchingTimedThread(machineUpdates) {
				public void runNow() {
					int mydups = dups;
					long updateTime = System.currentTimeMillis();
					int mysize;
					Object[] machines;
					synchronized (machinesToUpdate_LOCK) {
						mysize = machinesToUpdate.size();
						machines = machinesToUpdate.values().toArray();
						machinesToUpdate.clear();
						dups = 0;
					}
					for (Object entry : machines) {
						Machine pending = (Machine) entry;
						try {
							machineModel.updateMachine(pending);
						}catch (Exception x) {
							x.printStackTrace();
						}
					}
					updateTime = System.currentTimeMillis() - updateTime;
					// Only batches that take more than 200 ms are logged, with the machine count
					// and the number of collapsed duplicates.
					if (updateTime > 200) {
						System.out.println("[TechUI] Machine updates took "+updateTime+"ms, "+mysize+" machines, "+mydups+" dups");
					}
				}
			}.startIfNecessary();
		}
	}

	public void alertChanged(ResourceContainer alert) {
		if (alert instanceof LocatedAlert) {
			alertModel.updateMachine(alert);
			alertPanel.alertChanged((LocatedAlert) alert);
			// Unless machines are told about alert changes separately, every machine the alert has
			// triggered is queued for a batched refresh.
			if (!Switches.SH_machineAlertUpdatesNotifiedSeparately) {
				ArrayList<String> ids = ((LocatedAlert) alert).getTriggeredMachines();
				for (String id : ids) updateMachine(id);
			}
		}else if (alert instanceof ServerEvent) {
			eventsModel.updateMachine(alert);
		}else {
			System.out.println("[TechUI] WARNING: Unknown alert type changed "+alert.getClass());
		}
	}

	/** adds a second to every waiting customer and refreshes the queue panels */
	private void incrementCustomerWaitingTimes() {
		// Each tick adds 1000 ms to every waiting customer, e.g. 59000 becomes 60000, then
		// repaints the queue. Empty or null lists are skipped.
		synchronized (CUSTOMER_LIST_LOCK) {
			if (customersWaiting != null && customersWaiting.length > 0) {
				for (Customer customer : customersWaiting) {
					customer.setWaitingFor(customer.getWaitingFor() + 1000);
				}
				customerQueuePanel.update();
			}
		}
		synchronized (CUSTOMER_CONNECTED_LOCK) {
			if (customersConnected != null && customersConnected.length > 0) {
				// The connected sessions are only repainted, with no change to their data, and
				// only when there is at least one.
				customerConnectedPanel.update();
			}
		}
	}

	// demo stuff
	private JPanel sdemoPanel;

	private ToolBox toolBox;

	/**
	 * Called after a logout; main passes null for it.
	 */
	private LogoutListener logoutListener;

	/**
	 * Shared by the TechClient, its link status listener and reconnectTechnician, so every link
	 * event reaches the status bar and the disconnected dialog.
	 */
	private DualNodeLinkStatus dualNodeLinkStatus;

	/**
	 * Created in the connection step and fed by ContinualVideoQueuer and the history panel.
	 */
	private SessionUploader sessionUploader;

	private TechOptionsPanel preferencesTab;

	private ToolBoxPropertiesPanel toolboxTab;

	/** session history panel */
	private HistoryPanel historyPanel;

	/** wraps the main panel with a notification area */
	protected NotificationPanel mainPanelWithNotification;

	/** root component of the history panel */
	private JComponent historyPanelRoot;

	/**
	 * The panel width is set before init because init blocks until a login succeeds. INSTANCE is
	 * assigned only after that.
	 */
	public TechUi(JFrame rpc, Container top, String host, String port, boolean isDefaultPassowrd, TechCredentials defaultCredentials, LogoutListener logoutListener) {
		NOTIFICATION_PANEL_WIDTH = QuaneVikLookAndFeel.scale(300);
		this.logoutListener = logoutListener;
		init(rpc, top, host, port, isDefaultPassowrd, defaultCredentials);
		INSTANCE = this;
	}

	/**
	 * Set once a technician has logged in.
	 */
	public static TechUi INSTANCE;

	public TechClient getTechClient() {
		return client;
	}

	/**
	 * Jumps between places in this window, such as the licences section of the administration
	 * tab.
	 */
	public TechUIRedirectionUtil getTechUIRedirection() {
		// A new redirection helper bound to this window is made on every call.
		return new TechUIRedirectionUtil(this);
	}

	/**
	 * Opens the administration tab on the given technician group.
	 */
	public void selectGroupInAdministrationTab(TechGroup group) {
		// The group is selected before the tab is shown, so the tab opens on it.
		adminTab.selectGroup(group);
		tabs.setSelectedComponent(adminTab.getRootComponent());
	}

	/**
	 * Built by the startup thread; configureTabs adds it directly, or greyed out, as the support
	 * tab.
	 */
	JSplitPane customerSplitPane;

	/**
	 * used for testing TechUI
	 */
	private boolean isTestOrDebug = false;

	/**
	 * Receives server events, kept apart from alertModel, which holds located alerts.
	 */
	private ServerEventsTreeModel eventsModel;

	private boolean isDefaultPassword;

	/**
	 * The connection step joins this thread before handing the client to any panel.
	 */
	private Thread asyncUIThread;

	/** called when the technician logs out and wants to return to the login pane */
	public static interface LogoutListener {
		public void logout();
	}

	/**
	 * Standalone harness: loads native libraries and translations, then logs into localhost port
	 * 5401 in a test frame with no default credentials and no logout listener.
	 */
	public static void main(String[] args) throws Exception {
		long start = System.currentTimeMillis();
		NativeLibraryLoader.loadLibrary(new File("lib"));
		Language.loadTranslations();
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		CentralDebugging.loadDebugSettings("TechUITesting", true);
		JPanel main = new JPanel(new GridLayout(1, 1));
		main.setBackground(SHStyle.TECH_BACKGROUND);
		frame.getContentPane().add(main);
		frame.setVisible(true);

		TechUi techUi = new TechUi(frame,main,"localhost","5401", false, null, null);
			System.out.println("TOOK "+(System.currentTimeMillis()-start)) ;
			start = System.currentTimeMillis();
			System.out.println("To create web transactor took "+(System.currentTimeMillis()-start));
			TaggedPrintStream outputStream = new TaggedPrintStream(System.out);
			System.setOut(outputStream);
			// Setting isTestOrDebug makes customerListChanged and customerLiveListChanged return
			// early.
			techUi.isTestOrDebug = true;
			techUi.isTestOrDebug = true;
			int size = 10;
			new ArrayList<>();
	}

	public void windowOpened(WindowEvent e) {
	}

	/**
	 * Disconnects when the window closes. Errors are swallowed, which also covers a close during
	 * login while client is still null.
	 */
	public void windowClosing(WindowEvent e) {
		try {
			System.out.println("[TechUI] Close detected. Cleaning up.");
			client.disconnect("techui window closed");
		}catch (Throwable ex) {}
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void peersChanged() {
		try {
			// Peer changes matter only to the administration tab; failures are printed.
			adminTab.peersChanged();
		}catch (Exception x) {x.printStackTrace();}
	}

	public void licenseChanged() {
		// The Thread object is used only as a Runnable: invokeLater runs its run method on the
		// event thread, and no thread is started.
		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				System.out.println("[TechUi] License changed, configuring tabs");
				configureTabs();
				// A licence that now reaches mode 3 moves the console from the licence pane to the
				// tabs. showingMainUi stops this from repeating.
				if (client.getServerLicenseMode() == 3 && !showingMainUi) {
					System.out.println("[TechUi] Switching to main UI");
					switchToMainUi();
				}
			}
		});
		try {
			// The administration tab is reloaded on the calling thread, apart from the tab rebuild
			// on the event thread.
			adminTab.loadExistingConfigIntoUI();
		}catch (Exception x) {x.printStackTrace();}
			
			
	}

	public void showAlert(LocatedAlert alert) {
		// The alert's group is fetched or created before it is selected, so an alert whose group
		// is not yet in the tree can still be shown. This runs on the calling thread.
		ResourceContainerGroup alertGroup = alertModel.getOrCreateGroup(alert.getName().getGroup());
		LocatedAlertSelection selection = new LocatedAlertSelection();
		selection.addMachines(alertGroup, new LocatedAlert[] {alert});
		alertPanel.setSelectedElements(this, selection,true);
		alertPanel.ensureElementSelected(alertGroup, alert);
		tabs.setSelectedComponent(alertPanel.getRootComponent());
	}
	
	public void showSessionInHistory(final AbstractSession abstractSession) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Posted to the event thread: the session is shown in history first, then the tab
				// is brought forward.
				historyPanel.showSessionInHistory(abstractSession);
				tabs.setSelectedComponent(historyPanel.getRootComponent());
			}
		});
	}

	public void showMachine(String machineID) {
		Machine machine = machineModel.getElementWithID(machineID);
		// An ID the machine model does not know is ignored.
		if (machine != null) showMachine(machine);
	}
	
	public void showMachine(final Machine machine) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Like showAlert, but posted to the event thread: get or create the group, select
				// the machine, make it visible, switch to the access tab.
				MachineGroup machineGroup = machineModel.getOrCreateGroup(machine.getName().getGroup());
				MachineSelection selection = new MachineSelection();
				selection.addMachines(machineGroup, new Machine[] {machine});
				accessPanel.setSelectedElements(this, selection,true);
				accessPanel.ensureElementSelected(machineGroup, machine);
				tabs.setSelectedComponent(accessPanel.getRootComponent());
			}
		});
	}

	public long mustFailoverTo(String newURL, long maxDelay, long autoSwitchTimeMS) {
		System.out.println("[Tech-HAF] Asked to fail over to "+newURL);
		FailoverDialog dialog = new FailoverDialog(rpc,maxDelay,autoSwitchTimeMS);
		dialog.showDialog();
		long option = dialog.getSelectedDelay();
		// A negative choice from the failover dialog is returned as 0.
		if (option < 0) option = 0;
		System.out.println("[Tech-HAF] User requested delay of "+option);
		return option;
	}

	public void prepareForRelaunch(String newURL) {
		System.out.println("[TechUi] Failover switch about to happen - setting properties");
		if (client != null) {
			TechCredentials techCredentials = client.getTechCredentials();
			// The logged-in username, password and session token (as hex) are stored as launch
			// properties, so the relaunched console can log in again on its own.
			JWLaunchProperties.overrideDynamicProperty("technician", techCredentials.getUsername());
			JWLaunchProperties.overrideDynamicProperty("password", techCredentials.getPassword());
			JWLaunchProperties.overrideDynamicProperty("sid", HexData.byteArrayToHexString(techCredentials.getSessionToken()));
		}
	}
	
	private void flipNotificationPanel() {
		// Toggles the floating panel on the frame's layered pane. If it is showing, it is removed
		// and the method returns; otherwise one is created if needed and added at the modal layer.
		JLayeredPane parentLayeredPane = SwingUtil.getParentLayeredPane(main);
		if (this.notificationPanel == null) {
			notificationPanel = new SideNotificationPanel(this);
			notificationPanel.getRootComponent().setBorder(SHBorderFactory.createMatteBorder(0, 1, 0, 0, SHStyle.BORDER_COLOR));
		}else{
			if (SwingUtil.containsComponent(parentLayeredPane, notificationPanel.getRootComponent())) {
				parentLayeredPane.remove(notificationPanel.getRootComponent());
				parentLayeredPane.repaint();
				return;
			}
		}
		// The panel is pinned to the right edge of the tab content. Example: content at x 0, width
		// 1200, and a panel width of 300 place it at x 900 with the content's full height.
		Rectangle r = tabs.getContentPanel().getBounds();
		notificationPanel.getRootComponent().setBounds(r.x+r.width-NOTIFICATION_PANEL_WIDTH,r.y,NOTIFICATION_PANEL_WIDTH,r.height);
		notificationPanel.getRootComponent().revalidate();
		parentLayeredPane.add(notificationPanel.getRootComponent(),JLayeredPane.MODAL_LAYER);
		parentLayeredPane.repaint();
	}
	/**
	 * Set by the constructor from a scaled 300, and shared by flipNotificationPanel and
	 * componentResized.
	 */
	private static int NOTIFICATION_PANEL_WIDTH;
	public void componentResized(ComponentEvent e) {
		// Before the first notification panel exists there is nothing to reposition.
		if (notificationPanel == null) return;
		Rectangle r = tabs.getContentPanel().getBounds();
		notificationPanel.getRootComponent().setBounds(r.x+r.width-NOTIFICATION_PANEL_WIDTH,r.y,NOTIFICATION_PANEL_WIDTH,r.height);
		notificationPanel.getRootComponent().revalidate();
	}
	public void componentMoved(ComponentEvent e) {}
	public void componentShown(ComponentEvent e) {}
	public void componentHidden(ComponentEvent e) {}

	public void newNotificationReceived(Notification newNotification) {
		// Each new notification also refreshes the unread count on the notifications button.
		notificationPanel.addNotification(newNotification);
		updateUnreadNotificationCount();
	}
	
	public void updateUnreadNotificationCount() {
		int unreadCount = notificationPanel.getUnreadCount();
		// The counter is attached to the right-hand button added under the NOTIFICATIONS label in
		// configureTabs.
		tabs.setTabCounter(Language.get("NOTIFICATIONS"), unreadCount);
	}

	
	public void sgUpdatingDuringConnect() {
		//nop
	}
	
	
	PanelGlassDialog totpAuthenticationPanelHandle = null;

	TOTPRegistrationPanel registrationPanel = null;
	
	public long requestAppAuthenticationSetup(String totpKey, String totpUsername, String hostname, int length) {
		// The first call builds and shows the registration dialog. Later calls, made after a
		// rejected code, only put the existing panel into its error state.
		if (totpAuthenticationPanelHandle == null) {
			totpAuthenticationPanelHandle = new PanelGlassDialog(rpc,Language.get("GROUP_APP"),650,null,null);
			registrationPanel = new TOTPRegistrationPanel(totpKey,length,totpUsername,hostname,ClientBranding.get().getApplicationName(true));
			totpAuthenticationPanelHandle.setContentPanel(registrationPanel.getRootComponent());
			totpAuthenticationPanelHandle.showDialog();
		}else {
			registrationPanel.setError();
		}
		String enteredCode = registrationPanel.getEnteredCode();
		// The entered code is returned as a number, or -1 when none was entered.
		if (enteredCode != null) {
			return Long.parseLong(enteredCode);
		}else{
			return -1l;
		}
	}

	public void closeAppAuthenticationSetup() {
		// The success state stays visible for one second before OK is pressed. Both handles are
		// then cleared, so the next setup request starts with a new dialog.
		registrationPanel.setOK();
		try{Thread.sleep(1000);}catch (InterruptedException e) {e.printStackTrace();}
		totpAuthenticationPanelHandle.okPressed();
		registrationPanel = null;
		totpAuthenticationPanelHandle = null;
	}

	public void configChanged() {
		// Configuration changes pushed by the server only affect the administration tab, which
		// fetches the new settings.
		adminTab.fetchConfigFromServer();
	}

	public void waitingForRemoteUserToAccept() {
		// NOP
	}
	
}

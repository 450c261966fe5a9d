/*
 * Launches the technician console. main first makes sure local override properties exist; when
 * none exist it writes defaults, forks a new instance and exits. It hands off to a forked
 * SessionUI when launch properties name a machine or filter or a group-access or remote-work mode
 * is active. Otherwise it applies scaling, theme, dock and logging settings and constructs the
 * console or its testing subclass. The constructor registers the URL scheme;
 * setupAndLaunchTechStandalone then builds the frame, connects to the server, gathers default
 * credentials and creates TechUi, and logout reruns that same setup on the existing frame.
 */
package com.syrorio.shelp.tech;

import com.syrorio.VersionUtil;
import com.syrorio.profiles.keysets.GroupAccessKeyset;
import com.syrorio.profiles.keysets.PresentKeyset;
import com.syrorio.profiles.keysets.RemoteWorkKeyset;
import com.syrorio.sdesktop.client.gui.MultiGUI;
import com.syrorio.shelp.common.CommonHelpUIInterface;
import com.syrorio.shelp.common.CommonStandalone;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.MatchedVersionServerUnavailableDialog;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.common.properties.WindowBoundsUtil.DesiredWindowBounds;
import com.syrorio.shelp.common.properties.LocalProperties;
import com.syrorio.shelp.common.properties.SessionProperties;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.common.properties.WindowBoundsUtil;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.util.OneClock;
import com.syrorio.shelp.util.UIUtils;
import com.syrorio.tests.Acculog;
import com.syrorio.tests.Testing;
import com.syrorio.utils.nativeutils.NativePlugin;
import com.syrorio.utils.nativeutils.NativeUtils;
import com.syrorio.utils.nativeutils.macos.NativeMacUtils;
import com.jw.AuxConfig;

import java.awt.BorderLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.im.InputContext;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import valriza.string.encoding.Base64;
import utils.string.HexData;

import dortanix.jwutils.JWInstallApp;
import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import utils.ostools.DesktopUtil;
import utils.ostools.OS;
import utils.progtools.SafeSystem;
import utils.progtools.net.URLParser;
import utils.progtools.threads.ThreadUtils;
import utils.stream.FixedByteBuffer;
import utils.swing.SwingUtil;
import utils.swing.components.animated.arrow.ArrowedProgressBar;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.ScalingUtil;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.switches.LocalSwitches;
import utils.switches.oem.OEMSwitches;

public class StandaloneTechnician extends CommonStandalone implements TechUi.LogoutListener {
	/**
	 * Returning null gives the panel no input context, so no input method is attached to it.
	 */
	JPanel main = new JPanel() {
		@Override
		public InputContext getInputContext() {
			return null;
		}
	};
	/**
	 * Created on the event thread inside showConnecting; null until that task has run.
	 */
	ArrowedProgressBar apb = null;

	protected TechUi techUI;

	public static void main(String[] args) throws InterruptedException {
		try {
			FixedByteBuffer.includeThreadGroup(true);
		} catch (Exception e) {
			// ignore
		}

		VersionUtil.printVersion("StandaloneTechnician", "Technician Console v");

		try {
			System.out.println("[Standalone Technician] Checking for local xmx props ("
					+ JWSystem.getLocalOverridesFile(JWSystem.getMyAppName()) + ")...");
			// Returns null when no override file exists, which triggers the first-run branch
			// below.
			Properties local = JWSystem.getLocalOverrides(JWSystem.getMyAppName());

			String LOCAL_OVERRIDES_VER = "local_overrides_version";
			String latestOverridesVer = "2";
			
			boolean forceOverrides = false;
			
			if (local != null) {
				String ver = local.getProperty(LOCAL_OVERRIDES_VER);
				
				if (ver == null) {
					forceOverrides = true;
				} else if (!ver.equals(latestOverridesVer)) {
					forceOverrides = true;
				}
			}

			// First run: three memory keys and override version 2 are written, then a new instance
			// is forked and this one exits after a 2-second pause. If the fork throws, this
			// process carries on starting up.
			if (local == null) {
				System.out.println(
						"[Standalone Technician] We have no local override props, going to set some and fork");
				local = new Properties();

				local.setProperty("xmx_pc_phys", "75");
				local.setProperty("xmx_min", "500");
				local.setProperty("xmx_max", "2000");
				local.setProperty(LOCAL_OVERRIDES_VER, latestOverridesVer);

				try {
					JWSystem.setLocalOverrides(JWSystem.getMyAppName(), local);
				} catch (Exception x) {
					x.printStackTrace();
				}

				try {
					JWSystem.forkVirtualApp(JWSystem.getMyAppName(), new Properties(), new String[] {}, false, true);
					Thread.sleep(2000);
					SafeSystem.exit(0);
				} catch (Exception x) {
					x.printStackTrace();
				}
			} else {
				System.out.println("[Standalone Technician] Local xmx props are in place (they exist)");
			}
		} catch (Exception x) {
			x.printStackTrace();
		}

		// Hand off to a SessionUI fork if a machine/filter was given or a direct-connect mode is active
		try {
			// Any failure anywhere in this hand-off, including from building the arguments or
			// forking, is swallowed, and the normal console start follows.
			if (JWLaunchProperties.getProperty("machine").length() > 0
					|| JWLaunchProperties.getProperty("machine_filter").length() > 0
					|| JWLaunchProperties.getProperty("customer_filter").length() > 0
					|| GroupAccessKeyset.connectToAnyAvailable() || RemoteWorkKeyset.isRemoteWorkEnabled()) {
				System.out.println("[StandaloneTechnician] Creating TechHelpUI arguments");

				// Create properties to pass into TechHelpUI
				TechHelpUIArguments targ = new TechHelpUIArguments();

				targ.setLanguage(JWInstallApp.getChosenLanguage());
				targ.setIsMachine(true);
				// Host and port are taken from the update URL.
				targ.setHostAndPortFromURL(JWSystem.getUpdateURL());

				if (JWLaunchProperties.getProperty("machine").length() > 0) {
					targ.setConnectCustomerOrMachineByID(JWLaunchProperties.getProperty("machine"));
				}
				if (JWLaunchProperties.getProperty("machine_filter").length() > 0) {
					targ.setConnectMachineFilter(JWLaunchProperties.getProperty("machine_filter"));
				}
				if (JWLaunchProperties.getProperty("customer_filter").length() > 0) {
					targ.setConnectCustomerFilter(JWLaunchProperties.getProperty("customer_filter"));
				}

				targ.setSHRetry(true);
				targ.setInitialSessionScreen();

				targ.setRequestAccess(false);
				targ.setViewOnly(false);

				// If both sid and sid64 are given, the sid64 value is set second and wins.
				if (JWLaunchProperties.getProperty("sid").length() > 0) {
					targ.setTTSessionID(HexData.hexStringToByteArray(JWLaunchProperties.getProperty("sid")));
				}
				if (JWLaunchProperties.getProperty("sid64").length() > 0) {
					targ.setTTSessionID(Base64.INSTANCE.base64ToByteArray(JWLaunchProperties.getProperty("sid64")));
				}

				// Username/password are passed on as given, without validation
				if (JWLaunchProperties.getProperty("technician").length() > 0) {
					targ.setUsername(JWLaunchProperties.getProperty("technician"));
				}
				if (JWLaunchProperties.getProperty("password").length() > 0) {
					targ.setPassword(JWLaunchProperties.getProperty("password"));
				}
				// Unlike the keys above, machinepwd only has to be present, so an empty value is
				// still passed on.
				if (JWLaunchProperties.getPropertyPossiblyNull("machinepwd") != null) {
					targ.setMachinePassword(JWLaunchProperties.getProperty("machinepwd"));
				}

				// The launch args are passed through unchanged; this process then exits after a
				// 2-second pause.
				JWSystem.forkVirtualApp("SessionUI", targ.getPopulatedProperties(), args, false, false);
				Thread.sleep(2000L);

				SafeSystem.exit(0);
			}
		} catch (Throwable e) {
			// ignore
		}

		try {
			// AUTODETECT enables uiScale only on Windows with more than one screen, YES always
			// enables it, and any other value leaves the property unset. It is set here, before
			// any frame exists.
			LocalProperties.YesNoDefault setting = LocalProperties.enableJavaUIScaling();
			
			if (setting == LocalProperties.YesNoDefault.AUTODETECT) {
				System.out.println("[StandaloneTechnician] Autodetecting OS scaling setting...");
				if (OS.isWindows() && isMultiMonitor()) {
					System.out.println("[StandaloneTechnician] Multi-monitor Windows - setting uiScale to true");
					System.setProperty("sun.java2d.uiScale.enabled", "true");
				}
			} else if (setting == LocalProperties.YesNoDefault.YES) {
				System.out.println("[StandaloneTechnician] Setting uiScale to true");
				System.setProperty("sun.java2d.uiScale.enabled", "true");
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		try {
			// Set before the console UI is built.
			OEMSwitches.DARK_THEME = LocalProperties.isDarkMode();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// Set up the dock icon
		try {
			// With the dock hidden, only macOS gets apple.awt.UIElement, which runs the app
			// without a dock icon.
			if (LocalProperties.showTechConsoleDock() == false) {
				if(OS.isMacOS()) {
					System.setProperty("apple.awt.UIElement", "true");
				}
			} else {
				System.out.println("[StandaloneTechnician] Setting dock icon");

				try {
					((NativeMacUtils) NativeUtils.getInstance()).showMacOSXDockApplication();
					DesktopUtil.requestForeground(true);

					Image image;

					// Purple icon in remote-work mode, blue otherwise.
					if (RemoteWorkKeyset.isRemoteWorkEnabled()) {
						image = ImageLoader.getAsImage(TechnicianIcons.SH_PURPLE_256);
					}
					else {
						image = ImageLoader.getAsImage(ClientBaseIcons.SH_BLUE_256);
					}

					DesktopUtil.setAppImage(image);
				} catch (Throwable e) {
					// ignore
				}

				System.out.println("[StandaloneTechnician] Set dock icon");
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		try {
			int scalingPercentage = LocalProperties.getScalingPercentageOverride();

			// A zero or negative override leaves scaling unforced.
			if (scalingPercentage > 0) {
				ScalingUtil.forceScalingPercentage(scalingPercentage);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		if (RemoteWorkKeyset.isRemoteWorkEnabled()) {
			try {
				Acculog.setJVM("RemoteWorkApp");
			} catch (Throwable e) {
			}

			if (LocalSwitches.DEV_acculogRemoteWork) {
				// The token is logged only when the developer switch is on.
				Acculog.log("[Remote Work] Remote Work app launched with token " + RemoteWorkKeyset.getRemoteWorkToken());
			}
		} else {
			try {
				Acculog.setJVM("TechUI");
			} catch (Throwable e) {
			}
		}

		AuxConfig.initAuxDownload();

		// A silent install stops here, after auxiliary download setup and before any window is
		// created.
		if (isSilentInstall(args)) {
			return;
		}

		System.out.println("[StandaloneTechnician] Checking mode");
		// Create the testing variant if we're testing
		if (Testing.amTesting()) {
			try {
				new StandaloneTechnicianTesting();
			} catch (Exception x) {
				x.printStackTrace();
			}
		} else {
			new StandaloneTechnician();
		}
	}
	
	private static boolean isMultiMonitor() {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] screens = ge.getScreenDevices();
		
		// True only with two or more screen devices.
		return screens.length > 1;
	}

	@Override
	protected MatchedVersionServerUnavailableDialog showUnavailableDialog() {
		return new TechServerUnavailableDialog();
	}

	@Override
	protected String getTitle() {
		// Precedence is remote work, then the trimmed group-access UI, then present mode, and
		// otherwise the standard title followed by the server name.
		if (RemoteWorkKeyset.isRemoteWorkEnabled()) {
			return Language.get("REMOTE_WORK_TITLE2");
		} else if (GroupAccessKeyset.useTrimmedUI()) {
			return Language.get("GROUP_ACCESS_TITLE");
		} else if (PresentKeyset.isEnabled()) {
			return Language.get("PRESENT_TITLE");
		} else {
			return Language.get("TECHNICIAN_STANDALONE_TITLE") + getTrimmedServerName();
		}
	}

	private String getTrimmedServerName() {
		try {
			String updateURL = JWSystem.getUpdateURL();
			URLParser parser = new URLParser(updateURL);
			String hostname = parser.getHostname();

			if (hostname.startsWith("www.")) {
				hostname = hostname.substring("www.".length());
			}

			if (hostname.length() <= 0) {
				return "";
			} else {
				return " - " + hostname;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return "";
		}
	}

	public StandaloneTechnician() throws InterruptedException {
		// The class name is passed to CommonStandalone before the clock thread starts.
		super(StandaloneTechnician.class.getName());

		OneClock.startClockThread();

		boolean doLaunch = true;

		// If registration throws, doLaunch stays true and the console still launches.
		try {
			doLaunch = TechURLHandler.registerURLScheme();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		if (doLaunch) {
			setupAndLaunchTechStandalone();
		} else {
			// URL scheme registration run only, so exit
			ThreadUtils.printMessageThenExit(10000);
		}
	}

	private void showConnecting() {
		// Queued on the event thread, so apb may still be null when this method returns; the null
		// check after connecting relies on that.
		SwingUtilities.invokeLater(() -> {
			main.setBackground(SHStyle.TECH_BACKGROUND);
			main.removeAll();
			main.invalidate();
			main.setLayout(new BorderLayout());

			apb = new ArrowedProgressBar();

			GbPanel progressPanel = new GbPanel(new ScaledInsets(3, 3, 3, 3));
			progressPanel.add(apb.getRootComponent(), 0, 0, 1, 1, 0, 0, 13, 0);
			apb.on();
			main.add(BorderLayout.CENTER, progressPanel);

			main.revalidate();
			main.repaint();
		});
	}

	/**
	 * Called from the constructor and again from logout. The frame is built only while mainFrame
	 * is null, but the content reset is queued every time.
	 */
	public void setupAndLaunchTechStandalone() {
		System.out.println("[StandaloneTechnician] Technician Standalone started");

		TechProperties.INSTANCE.makeWritable();

		if (mainFrame == null) {
			initFrame();
			UIUtils.initJOptionPaneTranslations();

			// Every move or resize of the frame saves its bounds.
			mainFrame.addComponentListener(new FrameResizeListener(mainFrame));

			int defaultWidth = getDesiredWidth(-1);
			int defaultHeight = getDesiredHeight(-1);

			// Bounds are derived with the defaults computed above and applied before the frame is
			// shown.
			DesiredWindowBounds desiredTechHelpUIWindowBounds = WindowBoundsUtil
					.getDesiredTechUIWindowBounds(defaultWidth, defaultHeight);

			WindowBoundsUtil.applyToWindow(mainFrame, desiredTechHelpUIWindowBounds);

			mainFrame.getContentPane().setBackground(SHStyle.TECH_BACKGROUND);
			mainFrame.setVisible(true);
		}

		SwingUtilities.invokeLater(() -> {
			main.removeAll();
			mainFrame.getContentPane().removeAll();

			main.setLayout(new GridLayout(1, 1));
			main.setBackground(SHStyle.TECH_BACKGROUND);

			mainFrame.getContentPane().add(main);
			mainFrame.getContentPane().validate();
			mainFrame.repaint();
		});

		try {
			showConnecting();
			// Connects first; helpUtil, connectHostname and connectPort read below come from
			// CommonStandalone after this call.
			establishConnectionToServer(false);

			if (apb != null) {
				apb.off();
			}

			// Defaults to false when the parameter is absent.
			boolean serverUsingDefaultPassword = helpUtil.getBooleanParameter("default_password", false);

			TechCredentials defaultCredentials = new TechCredentials();
			if (helpUtil.getStringParameterNullIfEmpty("technician") != null) {
				defaultCredentials.setUsername(helpUtil.getStringParameterNullIfEmpty("technician"));
			}
			// Username is set only when present, but password is set even when null.
			defaultCredentials.setPassword(helpUtil.getStringParameterNullIfEmpty("password"));

			System.out.println("[StandaloneTechnician] Default credentials are " + defaultCredentials);

			// The token is cleared, then set from sid, then from sid64. A malformed value is
			// ignored and keeps the previous token, and sid64 wins when both parse.
			defaultCredentials.setSessionToken(null);

			try {
				String val = helpUtil.getStringParameterNullIfEmpty("sid");
				if (val != null) {
					defaultCredentials.setSessionToken(HexData.hexStringToByteArray(val));
				}
			} catch (Throwable e1) {
				// ignore
			}

			try {
				String val = helpUtil.getStringParameterNullIfEmpty("sid64");
				if (val != null) {
					defaultCredentials.setSessionToken(Base64.INSTANCE.base64ToByteArray(val));
				}
			} catch (Throwable e1) {
				// ignore
			}
			
			// Subclass-provided defaults override the parameter values
			if (haveDefaultCredentials()) {
				defaultCredentials.setUsername(getDefaultUsername());
				defaultCredentials.setPassword(getDefaultPassword());
			}

			// This console is passed as TechUi's logout listener, which leads back to logout
			// below.
			techUI = new TechUi(mainFrame, main, connectHostname, String.valueOf(connectPort), serverUsingDefaultPassword, defaultCredentials, this);
		} catch (Error e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void logout() {
		// Session and technician properties and any prepared fork are cleared before setup reruns
		// on the existing frame.
		SessionProperties.INSTANCE.logout();
		TechProperties.INSTANCE.logout();

		try {
			JWSystem.clearPreparedFork();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		setupAndLaunchTechStandalone();
	}

	/**
	 * Saves the frame's bounds and maximized state on every move or resize.
	 */
	public static class FrameResizeListener extends ComponentAdapter {

		private final JFrame frame;

		public FrameResizeListener(JFrame frame) {
			this.frame = frame;
		}

		@Override
		public void componentResized(ComponentEvent e) {
			notifyForSave();
		}

		private void notifyForSave() {
			// Nothing is saved while the frame is hidden.
			if (frame.isShowing()) {
				Rectangle bounds = frame.getBounds();
				Point globalPosition = SwingUtil.getGlobalPosition(frame);
				bounds.setLocation(globalPosition);
				// Both bits of MAXIMIZED_BOTH must be set; a frame maximized in one direction only
				// counts as not maximized.
				boolean isMax = (frame.getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH;

				WindowBoundsUtil.saveLastTechUIBounds(bounds, isMax);
			}
		}

		@Override
		public void componentMoved(ComponentEvent e) {
			notifyForSave();
		}
	}

	@Override
	public boolean canClose() {
		System.out.println("[StandaloneTechnician] Request to close received");

		// When SYSTRAY_MIN is true the window is hidden (and on macOS the app too), and false is
		// returned so the app keeps running.
		boolean minimizeToTray = TechProperties.INSTANCE.getBooleanProp("SYSTRAY_MIN", false);

		if (minimizeToTray) {
			mainFrame.setVisible(false);
			
			NativePlugin p = NativeUtils.getInstance();
			
			if (p instanceof NativeMacUtils) {
				NativeMacUtils nmu = (NativeMacUtils) p;
				nmu.hideApplication();
			}
			
			return false;
		} else {
			// Otherwise running sessions are checked and quit; only when that reports true is
			// TechUi disconnected and closing allowed.
			boolean close = MultiGUI.checkAndQuitSessions();

			if (close) {
				System.out.println("[StandaloneTechnician] Close detected. Cleaning up.");

				if (techUI != null) {
					techUI.disconnect("techui window closed");
				}
			}

			return close;
		}
	}

	@Override
	public boolean quit() {
		return super.quit();
	}

	@Override
	public boolean isTechnicianConsole() {
		return true;
	}

	@Override
	public CommonHelpUIInterface initialiseHelpUI(JFrame rpc, boolean sdemoConnection, boolean isRescueSession) {
		// We aren't a helpui, so nothing to do here.
		return null;
	}

	/**
	 * Default hooks supply no credentials; the parameter values then stand.
	 */
	protected boolean haveDefaultCredentials() {
		return false;
	}
	
	protected String getDefaultUsername() {
		return null;
	}
	
	protected String getDefaultPassword() {
		return null;
	}
}

/*
 * Builds a Swing harness that lists its own methods whose names begin with "test" or "hidden",
 * found by reflection, next to a panel of scenario buttons, and runs the chosen scenario on a
 * background Driver thread. Each testcase method only fills a Properties object with launch flags
 * and login details; runOneTestcase then forks an app with those properties. Static fields shared
 * by the UI, the Driver and the testcase methods hold the target server's key hash, the admin
 * password, and a URL override and launch properties sent by test control. When launched with
 * TEST_SETUP_TECH_CLIENT it instead logs in once as a tech client, opens one remote client, prints
 * the remote time and exits.
 */
package com.syrorio.tests;

import com.syrorio.TestResourceBundle;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.techclient.RAClient;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientAdapter;
import com.syrorio.tests.suites.tests.LongChurnTest;
import com.syrorio.tests.suites.tests.SessionReconnectTest;
import com.syrorio.tests.suites.tests.SessionStageTest;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import dortanix.failover.FailoverMonitor;
import dortanix.jwutils.JWSystem;
import dortanix.jwutils.swing.JWAutomate;
import dortanix.jwutils.test.JWTestControl;
import dortanix.jwutils.test.JWTestable;
import dortanix.jwutils.test.JWTesting;
import dortanix.updater.JWLaunchProperties;

import utils.files.FileUtil;
import valriza.message.Message;
import utils.message.TypedMap;
import utils.osstats.OsStats;
import utils.osstats.Stats;
import utils.progtools.Counter;
import utils.progtools.net.URLParser;
import utils.stream.UrlFetch;
import utils.swing.aa.AntiAliasingEnforcer;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.listeners.SystemExitWindowListener;

/**
 * Test harness UI for launching technician client testcases, and a low level
 * test RAClient environment when launched with TEST_SETUP_TECH_CLIENT.
 */
public class TechTest {

	/**
	 * Time in milliseconds of the last stats refresh; starting at 0 makes the first updateStats
	 * call refresh at once.
	 */
	static long Tupdate = 0;

	/**
	 * Process limit quoted in the Long Mix button's title and description; in this class it
	 * appears only in those strings.
	 */
	static int PROCS_MAX = 8;

	// things we want to do periodically
	public static void updateStats() {
		// every 5 seconds update
		if (Tupdate + 5000 < System.currentTimeMillis()) {
			// Refresh happens only once more than 5000 ms have passed, e.g. Tupdate 10000 with the
			// clock at 14000 skips, while 15001 refreshes and moves Tupdate to 15001.
			stats.update();
			Tupdate = System.currentTimeMillis();
		}
	}

	/**
	 * OS statistics source, refreshed through updateStats.
	 */
	static Stats stats = OsStats.getOsStats();

	static TechClient tc;

	/**
	 * Host named in TEST_TECHUI_LOGIN_DEFER_TO_HOST by hiddenTestTechClientDeferControl; stays
	 * "none" until a defer is requested from the Test Control tab or made by ShareThread.
	 */
	static String deferredControlToHost = "none";

	/**
	 * The TestUI frame, used by the Driver thread as the parent of the dialogs it shows.
	 */
	static RootPaneContainer rpc;

	/**
	 * Update URL received through the setServerInfo command; when non-null, setupAutoLogin writes
	 * it into every launch.
	 */
	static String updateUrlOverride = null;
	/**
	 * Properties received through the setLaunchProps command; runOneTestcase copies each entry
	 * into every launch, and while this is null it only prints a warning.
	 */
	static Properties testLaunchProperties;

	/**
	 * Seeded in main with the start time, which is printed as [Seed], so the printed value
	 * identifies the sequence of this generator's choices; Math.random calls elsewhere are not
	 * covered by it.
	 */
	static Random r;

	public static void main(String args[]) throws Exception {
		FailoverMonitor.DEBUG_DISABLE = true;

		// Are we running merely to act as low level test RAClient
		if (JWLaunchProperties.getBooleanProperty("TEST_SETUP_TECH_CLIENT", false)) {
			System.out.println("TechTest used as a low level test environment, wil set up TechClient");
			// The login host and port are taken from the update URL; the technician and password
			// keys read below are the ones setupAutoLogin writes.
			URLParser up = new URLParser(JWSystem.getUpdateURL());
			System.out.println("URL is " + JWSystem.getUpdateURL());
			TechCredentials tc = new TechCredentials();
			tc.setUsername(JWLaunchProperties.getProperty("technician"));
			tc.setPassword(JWLaunchProperties.getProperty("password"));
			System.out.println("Logging in");
			TechClient techClient = new TechClient("en", new TestResourceBundle(), up.getHostname(), up.getPort(true), tc, false, new TechClientAdapter());

			String targetMachineID = JWSystem.getAppLaunchProperty("TEST_RACLIENT_TARGET");
			System.out.println("Target RAClient machine ID is " + targetMachineID);
			// An empty target ID skips the connection check and goes straight to the exit below.
			if (targetMachineID.length() > 0) {
				RAClient raClient;
				// For 50/50 chance to test either direct or patched clients
				if (Math.random() < 0.5) {
					System.out.println("[Testing] Will open a DIRECT client to target machine " + targetMachineID);
					raClient = techClient.getDirectRAClient(targetMachineID, 30000);
				} else {
					System.out.println("[Testing] Will open a PATCHED client to target machine " + targetMachineID);
					raClient = techClient.getRAClient(targetMachineID);
				}
				// we'll do something cheap and easy so at least we know we had
				// *a* connection
				// either direct or patched
				System.out.println("Remote time is: " + raClient.getRemoteTime());
				System.out.println("Exiting now, without explicit shutdown");
				// We will just go and leave it open until we die
			}

			System.out.println("TechTest exiting now");
			// System.exit ends the process with any client still open and no shutdown, which is
			// the no-cleanup termination the RAClient Leak Test scenario describes.
			System.exit(0);
		}

		// The report server is created before the UI because the Driver thread and every
		// runOneTestcase call use jwa.
		jwa = JWTesting.createReportServer();
		AntiAliasingEnforcer.tryToSetAllFontsAntialiased();
		QuaneVikFrame.setLnf();

		// Each declared method whose name begins with "test" or "hidden" is collected, so hidden
		// ones also get an Individual Tests button; getDeclaredMethods returns them in no set
		// order, so button order can differ between runs.
		Method[] methods = TechTest.class.getDeclaredMethods();

		for (int i = 0; i < methods.length; i++) {
			String name = methods[i].getName();
			if (name.startsWith("test") || name.startsWith("hidden")) {
				System.out.println("[Testcase] " + name);
				tests.add(methods[i]);
			}
		}

		long seed = System.currentTimeMillis();
		r = new Random(seed);

		System.out.println("[Seed] " + seed);
		// The frame is built last because its constructor makes buttons from tests, and a launch
		// from it relies on r being set.
		rpc = new TestUI();
	}

	/**
	 * Three-tab frame: scenario cards, the test-control deferral panel, and one button per
	 * reflected testcase. It also serves as the JWTestable endpoint through which test control
	 * sends server info, launch properties and TechUI start commands.
	 */
	static class TestUI extends JFrame implements ActionListener, JWTestable {
		JPanel top;
		JTabbedPane pane;
		JLabel shared;
		GbPanel login, main;
		GbPanel inds = new GbPanel();

		String adminPass;

		/**
		 * Individual Tests buttons; actionPerformed disables all of them once any test is started.
		 */
		ArrayList<JButton> buttons = new ArrayList<JButton>();
		/**
		 * Buttons enabled only while at least one instance of each of the three test apps is
		 * connected; SharedUpdate re-sets them on every refresh. Only the Long Mix card is added
		 * here.
		 */
		ArrayList<JButton> bigdriven = new ArrayList<JButton>();

		Insets is = new Insets(3, 3, 3, 3);
		/**
		 * Next free grid rows in main and inds; each add post-increments its counter so panels
		 * stack downward.
		 */
		int H = 0;
		int HI = 0;

		class SharedAppsUpdate extends Thread {
			@Override
			public void run() {
				// Loops for the life of the process, polling every 500 ms, and passes the text to
				// the event thread through invokeLater because the label and buttons are Swing
				// components.
				while (true) {
					try {
						Thread.sleep(500);
					} catch (Exception x) {
					}

					StringBuffer sb = new StringBuffer();
					sb.append("Shared Apps:  ");
					sb.append(" " + getCount(TestUtils.APP_RA_TEST) + " AccessTest" + delim());
					sb.append(" " + getCount(TestUtils.APP_RS_CUST_TEST) + " CustTest" + delim());
					sb.append(" " + getCount(TestUtils.APP_TECH_TEST) + " TechTest" + delim());
					sb.append(" " + getCount(TestUtils.APP_RA_SERVICE) + " Service" + delim());
					sb.append(" " + getCount(TestUtils.APP_RS_CUST) + " Customer" + delim());
					sb.append(" " + getCount(TestUtils.APP_TECH_UI) + " TechUi" + delim());
					sb.append(" " + getCount(TestUtils.APP_TECH_SESSION_GUI) + " Session");

					SwingUtilities.invokeLater(new SharedUpdate(sb.toString()));
				}
			}
		}

		String delim() {
			return ",   ";
		}

		String getCount(String name) {
			// Joins the available and connected counts, e.g. 2 available and 1 connected gives
			// "2/1".
			return JWTestControl.getAvailable(name) + "/" + JWTestControl.getConnected(name);
		}

		class SharedUpdate implements Runnable {
			String s;

			public SharedUpdate(String s) {
				this.s = s;
			}

			@Override
			public void run() {
				shared.setText(s);
				shared.repaint();

				// Valid only when the RA test, customer test and tech test apps each have at least
				// one connected instance, e.g. connected counts 1, 0 and 2 disable the buttons.
				boolean valid = true;

				if (JWTestControl.getConnected(TestUtils.APP_RA_TEST) == 0) {
					valid = false;
				}
				if (JWTestControl.getConnected(TestUtils.APP_RS_CUST_TEST) == 0) {
					valid = false;
				}
				if (JWTestControl.getConnected(TestUtils.APP_TECH_TEST) == 0) {
					valid = false;
				}

				for (int i = 0; i < bigdriven.size(); i++)
					bigdriven.get(i).setEnabled(valid);
			}

		}

		// System.exit on close
		public TestUI() {
			top = new JPanel();
			pane = new JTabbedPane();
			shared = new JLabel("Shared Apps: (please wait...)");
			login = new GbPanel();
			main = new GbPanel();

			addWindowListener(new SystemExitWindowListener());

			getContentPane().add(top);

			shared.setBorder(new EmptyBorder(3, 3, 3, 3));
			top.setLayout(new BorderLayout());
			top.add("Center", pane);
			JPanel tmp = new JPanel();
			tmp.setLayout(new BorderLayout());
			tmp.add("North", shared);
			top.add("North", tmp);

			// The updater starts before the tabs are built; its first update arrives at least 500
			// ms later on the event thread.
			new SharedAppsUpdate().start();

			pane.addTab("Tests", new JScrollPane(main));

			// tcon and tchost are instance field initializers, which run before this constructor
			// body, so they already exist here although declared further down.
			pane.addTab("Test Control", tcon);
			pane.addTab("Individual Tests", new JScrollPane(inds));

			tcon.add(new JLabel("Defer control to"), 0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, is);
			tcon.add(tchost, 1, 0, 2, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, is);
			JButton defer = new JButton("Defer Control");
			JButton deferAuto = new JButton("Defer Automatically");
			defer.addActionListener(this);
			deferAuto.addActionListener(this);
			tcon.add(defer, 1, 1, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, is);
			tcon.add(deferAuto, 2, 1, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, is);
			tcon.add(new JPanel(), 1, 3, 1, 1, 100, 100, GridBagConstraints.CENTER, GridBagConstraints.BOTH, is);

			// Each card's title is also its button label, and Driver picks a mode by checking
			// whether that label contains a key, so a title here must keep the substring Driver
			// looks for. Only the Long Mix card passes true.
			addButton("images/svg/security/shield.svg,48", "Stability Test x4 (1-2days)", "1) Run the specified number of sessions.\n"
					+ "2) Switch through all the connection options at least once.\n" + "3) Allow them to run for at least 5 minutes to check their stability.", false);
			addButton("images/svg/arrows/refresh.svg,48", "Patching Test x4 (1-2hrs)", "1) Run the specified number of sessions.\n"
					+ "2) Switch through all the connection options x1000 total as quickly as possible, then finish.", false);
			addButton("images/svg/technology/screen.svg,48", "images/svg/arrows/refresh.svg,24", "RA Install and Upgrade",
					"Tests RA installation and upgrades on the local machine.\n" + "Run ONLY ONE at a time otherwise they may interfere with each other.", false);

			addButton("images/svg/technology/screen.svg,48", "images/svg/computing/network.svg,24", "RAClient Leak Test", "Opens RAClients to the designated remote machine, both direct and patched.  Terminates them at random times without cleanup.\n"
					+ "The socket and NL connection will be left open so you should watch the thread and memory usage of the remote RA service.", false);

			addButton("images/svg/computing/monolith.svg,48", "images/svg/security/shield.svg,24", "Hung Socket Test (HTTP)",
					"Creates hundreds of (simulated) Remote Access Service ping attempts that will hang during the select phase for the server.\n"
							+ "The socket will be left open, verify the server times them out using check on server using PX_DEBUG_SOCKET_LEAKS or PX_DEBUG_SOCKET_ALL.",
					false);
			addButton("images/svg/computing/monolith.svg,48", "images/svg/security/shield.svg,24", "Hung Socket Test (HTTPS)",
					"Creates hundreds of (simulated) Remote Access Service ping attempts that will hang during the select phase for the server.\n"
							+ "The socket will be left open, verify the server times them out using check on server using PX_DEBUG_SOCKET_LEAKS or PX_DEBUG_SOCKET_ALL.", false);

			addButton("images/svg/computing/monolith.svg,48", "images/svg/computing/network.svg,24", "Server API Level Test",
					"Opens a tech client to the server, analyses the available machines for a HTTP, HTTPS and UDP service, then polls them quickly for configuration files.\n"
							+ "Runs a number of other tests to verify concurrent and fast API access.", false);

			addButton("images/svg/computing/window.svg,48", "images/svg/general/remove.svg,24", "Tech Quit Test (cont)", "Continuously launch TechUI and session instances over time that quit randomly or close before or after login.\n\n"
					+ "(Test result output is NOT meaningful, instead check server memory usage, thread count and dumps)", false);

			addButton("images/svg/computing/window.svg,48", "images/svg/arrows/refresh.svg,24", "Tech Session Launch Test", "Launch sessions continuously and ensure they connect correctly.", false);
			addButton("images/svg/alert-flags/yellow.svg,48", "Alert Churn (cont)", "Continuously churn all alerts on and off over time to create model updates to machines", false);
			addButton("images/svg/computing/window.svg,48", "images/svg/general/table.svg,24", "Session Concurrency Test (cont)",
					"Requires Tech Test clients to defer control to this host for test control.\n\n"
							+ "Launch the specified number of sessions and continuously reconnects them at the same time.\n\n"
							+ "(Test result output is NOT meaningful, instead check server for pauses etc)", false);
			addButton("images/svg/computing/window.svg,48", "images/svg/general/ok.svg,24", "Session Stage Test (cont)",
					"Requires Tech Test clients to defer control to this host for test control.\n\n" + "Launch the specified number of sessions and takes them through stages at the same time.\n\n"
							+ "(Test result output is NOT meaningful, instead check server for spikes etc)", false);
			addButton("images/svg/general/hourglass.svg,48", "Long Mix x" + PROCS_MAX + " (days)",
					"Requires RA Services Test clients to defer control to this host for test control.\n\n" + "1) Launch a selection of testcases, monitoring and sessions.\n"
							+ "2) Keep up to " + PROCS_MAX + " of them running continuously, varying everything possible including RA services going online/offline/changing configs/monitoring states/various types of forced failure etc", true);

			// Buttons are labelled with the exact method name; Driver's last branch hands that
			// label to runOneTestcase, which matches it ignoring case.
			for (int i = 0; i < tests.size(); i++) {
				Method m = tests.get(i);
				addSinglesButton("images/svg/dialogs/information.svg,48", m.getName(), "", false);
			}

			// Weighted filler rows take the spare height so the cards and buttons stay packed at
			// the top.
			main.add(new JPanel(), 0, H++, 1, 1, 1, 1000, GridBagConstraints.SOUTH, GridBagConstraints.VERTICAL, is);
			inds.add(new JPanel(), 0, HI++, 1, 1, 1, 1000, GridBagConstraints.SOUTH, GridBagConstraints.VERTICAL, is);

			setBounds(100, 100, 800, 800);
			setVisible(true);

			// Preset the server connection info, update, and password info if
			// available
			String deferHost = JWLaunchProperties.getProperty("DEFER_CONTROL");
			if (JWLaunchProperties.getBooleanProperty("AUTO_DEFER_CONTROL", false)) {
				System.out.println("[Testing] Will automatically defer test control if possible");
				new ShareThread(null).start();
			} else if (deferHost.length() > 0) {
				System.out.println("[Testing] Will automatically defer test control to " + deferHost);
				new ShareThread(deferHost).start();
			} else {
				System.out.println("[Testing] Listening for shared deferred test controls...");
				try {
					JWTestControl.listenForShared(TestUtils.TESTCONTROL_PORT, TestUtils.TESTCONTROL_MCPORT);
				} catch (IOException x) {
					x.printStackTrace();
				}
			}

			try {
				// A techTestTargetServer file in the working directory pre-fills the dialog with
				// the last non-empty target. Otherwise a trailing "technician/" is cut from the
				// update URL, e.g. "X/technician/" offers "X/". A blank answer falls back to the
				// update URL and leaves the file as it was.
				String target;
				File targetServer = new File("techTestTargetServer");
				System.out.println("[Testing] My server is " + JWSystem.getUpdateURL());
				if (targetServer.exists())
					target = SHGlassOptionPane.showInputDialog(this, "Target server (empty for default)", "Target Server URL", "Continue", FileUtil.readFileAsStringUTF8(targetServer));
				else {
					String url = JWSystem.getUpdateURL();
					if (url.endsWith("technician/"))
						url = url.substring(0, url.length() - "technician/".length());
					// Watch out for "technician" in your DIR NAME!!!
					target = SHGlassOptionPane.showInputDialog(this, "Target server (leave for default)", "Target Server URL", "Continue", url);
				}
				if (target.trim().length() == 0) {
					target = JWSystem.getUpdateURL();
				} else {
					FileUtil.writeFileAsStringUTF8(targetServer, target);
				}
				// The chosen target becomes update_url, and the text served at its /pubkeyhash
				// path is stored in serverPkhash, which setupAutoLogin puts into every launch. Any
				// exception here is only printed, leaving serverPkhash as it was.
				JWLaunchProperties.overrideDynamicProperty("update_url", target);
				System.out.println("[Testing] Target server is now " + target);
				serverPkhash = UrlFetch.grabAsUTF8(UrlFetch.buildUrlFrom(target, "/pubkeyhash"));
				System.out.println("[Testing] Target server pkhash is " + serverPkhash);
				JWLaunchProperties.overrideDynamicProperty("shpkhash", serverPkhash);
			} catch (Exception x) {
				x.printStackTrace();
			}

			// The admin password is remembered in techTestServerPass inside the shared folder, or
			// in the working directory if the shared-folder lookup throws; whatever is entered is
			// written back each time and copied to passw.
			try {
				File folder = new File(".");
				try {
					folder = JWSystem.getAllAppVersionsSharedFolder();
				} catch (Exception x) {
				}
				File adminPassFile = new File(folder, "techTestServerPass");
				if (adminPassFile.exists())
					adminPass = SHGlassOptionPane.showInputDialog(this, "Please enter the admin password", "Admin Password", "Continue", FileUtil.readFileAsStringUTF8(adminPassFile));
				else
					adminPass = SHGlassOptionPane.showInputDialog(this, "Please enter the admin password", "Admin Password", "Continue", "");
				passw = adminPass;
				FileUtil.writeFileAsStringUTF8(adminPassFile, adminPass);
			} catch (Exception x) {
				x.printStackTrace();
			}

		}

		/**
		 * Card without an overlay icon.
		 */
		public void addButton(String icon, String s, String desc, boolean requiresTestApps) {
			addButton(icon, null, s, desc, requiresTestApps);
		}

		/**
		 * Builds a bordered card with the icon spanning three rows on the left, then a bold title,
		 * a wrapped read-only description and the launch button. The border is 40 darker in red
		 * and green and 20 darker in blue than the panel, e.g. 238,238,238 gives 198,198,218.
		 */
		public void addButton(String icon, String overlay, String s, String desc, boolean requiresTestApps) {

			GbPanel panel = new GbPanel();
			Color g = panel.getBackground();
			g = new Color(g.getRed() - 40, g.getGreen() - 40, g.getBlue() - 20);
			LineBorder lb = new LineBorder(g, 1, true);
			panel.setBorder(new CompoundBorder(lb, new EmptyBorder(5, 5, 5, 5)));
			JButton button = new JButton(s);
			button.addActionListener(this);
			JTextArea jl = new JTextArea(desc);
			jl.setWrapStyleWord(true);
			jl.setLineWrap(true);
			jl.setFont(panel.getFont());
			jl.setBackground(panel.getBackground());
			jl.setForeground(panel.getForeground());
			jl.setEditable(false);
			// Removing the highlighter stops selection painting, so the text area looks like a
			// plain label.
			jl.setHighlighter(null);

			JLabel head = new JLabel(s);
			head.setFont(head.getFont().deriveFont(Font.BOLD));

			JLabel label;

			if (overlay != null)
				label = new JLabel(ImageLoader.getImageIcon(Icons.overlay(icon, overlay)));
			else
				label = new JLabel(ImageLoader.getImageIcon(icon));
			panel.add(label, 0, 0, 1, 3, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, is);
			panel.add(head, 1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, is);
			panel.add(jl, 1, 1, 1, 1, 100, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, is);
			panel.add(button, 1, 2, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, is);
			main.add(panel, 0, H++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, is);

			if (requiresTestApps)
				bigdriven.add(button);
		}

		/**
		 * Individual testcase button; the description is shown only as a tooltip, and the button
		 * is tracked in buttons so a run can disable all of them.
		 */
		public void addSinglesButton(String icon, String s, String desc, boolean requiresTestApps) {
			JButton button = new JButton(s);
			button.setToolTipText(desc);
			button.addActionListener(this);
			inds.add(button, 1, HI++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, is);
			buttons.add(button);
			if (requiresTestApps)
				bigdriven.add(button);
		}

		// test control tab
		GbPanel tcon = new GbPanel();
		JTextField tchost = new JTextField("localhost");
		/**
		 * Host that control was deferred to, set by the Defer Control button or by the host
		 * returned from the TESTCONTROL_MCPORT share.
		 */
		static String CONTROL_DEFERRED = null;

		/**
		 * With a host it shares control to that host on TESTCONTROL_PORT; with null it uses the
		 * TESTCONTROL_MCPORT form and records the host it returns. An IOException is only printed
		 * and deferredControlToHost keeps its earlier value.
		 */
		class ShareThread extends Thread {
			String target;

			public ShareThread(String target) {
				this.target = target;
			}

			public void run() {
				try {
					if (target != null) {
						JWTestControl.shareJWT(TestUI.this, target, TestUtils.TESTCONTROL_PORT);
						deferredControlToHost = target;
						SHGlassOptionPane.showMessageDialog(TestUI.this, "Deferred control to " + target + " OK", "Deferring Control", null, "Close");

					} else {
						CONTROL_DEFERRED = JWTestControl.shareJWT(TestUI.this, TestUtils.TESTCONTROL_MCPORT);
						deferredControlToHost = CONTROL_DEFERRED;
						SHGlassOptionPane.showMessageDialog(TestUI.this, "Deferred control to " + CONTROL_DEFERRED + " OK", "Deferring Control", null, "Close");
					}
				} catch (IOException x) {
					x.printStackTrace();
				}
			}
		}

		/**
		 * Dispatches on the button text with contains: the two deferral buttons are handled first
		 * and return. Any other label starts a test. "Defer Control" shares synchronously on the
		 * event thread and sets deferredControlToHost before trying, so the field holds the host
		 * even when the share fails.
		 */
		public void actionPerformed(ActionEvent e) {
			String text = ((JButton) e.getSource()).getText();

			if (text.contains("Defer Control")) {
				String host = tchost.getText();
				deferredControlToHost = host;
				try {
					JWTestControl.shareJWT(this, host, TestUtils.TESTCONTROL_PORT);
					CONTROL_DEFERRED = host;
					SHGlassOptionPane.showMessageDialog(this, "Deferring control to " + host, "Deferring Control", null, "Close");
				} catch (IOException x) {
					SHGlassOptionPane.showMessageDialog(this, "Failed to defer control to " + host + " (" + x + ")", "Failed to defer control", null, "Close");
				}
				return;
			} else if (text.contains("Defer Auto")) {
				new ShareThread(null).start();
				return;
			}

			// passw is reloaded from the locally entered password here, so a password received
			// through setServerInfo applies only until the next button-started run.
			passw = adminPass;

			// Only the Individual Tests buttons are disabled; scenario cards stay clickable and
			// each click starts another Driver.
			for (int i = 0; i < buttons.size(); i++)
				buttons.get(i).setEnabled(false);
			new Driver(text).start();
		}

		@Override
		public String getTestableAppName() {
			return TestUtils.APP_TECH_TEST;
		}

		/**
		 * setServerInfo reads the URL and then the password, the same order Driver appends them
		 * before callAll. startTechUi runs the hidden testcase on the calling thread.
		 * setLaunchProps replaces testLaunchProperties with the "all" group of the message. Any
		 * other command is ignored.
		 */
		@Override
		public void call(String command, Message message) throws IOException {
			// We may receive the admin password and a custom update URL here
			if (command.equals(TestUtils.TT_CMD_setServerInfo)) {
				try {
					updateUrlOverride = message.getNextString();
					passw = message.getNextString();
					System.out.println("TestControl set server admin password and update URL to " + updateUrlOverride);
				} catch (Exception x) {
					x.printStackTrace();
				}
				// This will queue a Tech client start login
			} else if (command.equals(TestUtils.TT_CMD_startTechUi)) {
				try {
					runOneTestcase(jwa, "hiddenTestTechClientDeferControl");
				} catch (Exception x) {
					x.printStackTrace();
				}
			} else if (command.equals(TestUtils.TT_CMD_setLaunchProps)) {
				TypedMap map = TypedMap.fromCompressedMessage(message);
				testLaunchProperties = map.getPropertiesCopy("all");
			}
		}

		/**
		 * Exits with status 1 when the test-control connection is lost; Throwable is caught around
		 * the report so the exit always runs.
		 */
		@Override
		public void testControlConnectionFailed() {
			System.out.println("[Testing] JWTestControl connection failed, exiting");
			try {
				JWTesting.reportFail("JWTestControl connection failed to TechTest", "");
			} catch (Throwable t) {
				t.printStackTrace();
			}
			System.exit(1);
		}

	};

	/**
	 * Runs one scenario per thread, taking the first branch whose key the label contains, so the
	 * order of checks decides ties. Unless a branch returns early, execution ends by opening the
	 * report browser when openBrowser is still true, waiting 20 s and calling noMoreTestcases. An
	 * exception from a branch is printed and that ending still runs.
	 */
	static class Driver extends Thread {
		String mode;

		public Driver(String mode) {
			this.mode = mode;
		}

		public void run() {
			boolean openBrowser = true;

			try {
				System.out.println("Asked to launch " + mode);
				if (mode.contains("Random Mix")) {
					// nothing is run for this mode
				} else if (mode.contains("Tech Session Launch Test")) {
					try {
						jwa.openBrowser();
					} catch (Exception x) {
						x.printStackTrace();
					}
					// Repeats every 30 s until the process ends, so the ending below is never
					// reached; launch exceptions are swallowed so one failure does not stop the
					// cycle.
					while (true) {
						try {
							runOneTestcase(jwa, "testCloseSession");
						} catch (Exception x) {
						}
						try {
							Thread.sleep(30000);
						} catch (Exception x) {
						}
					}

				} else if (mode.contains("Tech Quit Test")) {
					// r.nextInt(100) picks the case: 0 to 9 quit before login, 10 to 19 quit after
					// login, 20 to 29 close a session, and the other 70 split by Math.random into
					// about 35 percent each of random TechUI quit and session-patching quit, with
					// 14.4 s between launches.
					for (int i = 0; i < 10000000; i++) {
						int next = r.nextInt(100);
						if (next < 10) {
							runOneTestcase(jwa, "testQuitTechUiBeforeLoginAttempt");
						} else if (next < 20) {
							runOneTestcase(jwa, "testQuitTechUiAfterLogin");
						} else if (next < 30) {
							runOneTestcase(jwa, "testCloseSession");
						} else {
							if (Math.random() < 0.5) {
								runOneTestcase(jwa, "testTechUiRandomQuit");
							} else {
								runOneTestcase(jwa, "testRandomQuitSessionPatching");
							}
						}
						Thread.sleep(14400);
					}
				} else if (mode.contains("Alert Churn")) {
					runOneTestcase(jwa, "testChurnAlertUpdates");
				} else if (mode.contains("Session Quit Test")) {
					openBrowser = false;
					for (int i = 0; i < 1000; i++) {
						// Values 0 to 9 launch the patching quit and 10 to 19 the close, about
						// half each; the second test matches every remaining value.
						int next = r.nextInt(20);
						if (next < 10)
							runOneTestcase(jwa, "testRandomQuitSessionPatching");
						else if (next < 20)
							runOneTestcase(jwa, "testCloseSession");
						Thread.sleep(14400);
					}
				} else if (mode.contains("Stability Test x4")) {
					for (int i = 0; i < 4; i++) {
						runOneTestcase(jwa, "testLongRunningSessionStability");
						Thread.sleep(1000);
					}
				} else if (mode.contains("RAClient Leak Test")) {
					openBrowser = false;
					// The entered ID is stored in raClientMachineID, which
					// testRaClientRandomTerminate passes on as TEST_RACLIENT_TARGET; 4000 launches
					// 20 s apart take about 80000 s, roughly 22 hours.
					raClientMachineID = SHGlassOptionPane.showInputDialog(rpc, "Target RA Service ID", "Target RA Service", "Continue", "SG_...");
					for (int i = 0; i < 4000; i++) {
						runOneTestcase(jwa, "testRaClientRandomTerminate");
						Thread.sleep(20000);
					}
				} else if (mode.contains("Hung Socket Test (HTTP)")) {
					openBrowser = false;
					String url = JWSystem.getUpdateURL();
					if (url.toLowerCase().startsWith("https://")) {
						url = "http" + url.substring(5);
					}
					FrameworkBattery.testHungSgSocketTimeouts(url, 300);
					SHGlassOptionPane.showMessageDialog(rpc, "300 HTTP sockets generated OK", "Complete", null, "Close");
				} else if (mode.contains("Hung Socket Test (HTTPS)")) {
					openBrowser = false;
					String url = JWSystem.getUpdateURL();
					if (url.toLowerCase().startsWith("http://")) {
						url = "https" + url.substring(4);
					}
					FrameworkBattery.testHungSgSocketTimeouts(url, 300);
					SHGlassOptionPane.showMessageDialog(rpc, "300 HTTPS (SSL) sockets generated OK", "Complete", null, "Close");
				} else if (mode.contains("SelectPool Timeout Test")) {
					openBrowser = false;
					String url = JWSystem.getUpdateURL();
					URLParser up = new URLParser(url);

					SHGlassOptionPane.showMessageDialog(rpc, "Opening 120 HTTP sockets and selectable queries (approx 2 mins)", "Ready", null, "Close");
					// Two rounds of 120, the false flag for the plain round and true for the SSL
					// one, matching the dialog texts before each.
					WdsSelectTimeoutTest.provokeSelectPoolTimeouts(120, 1000, false, up.getHostname(), up.getPort(true));

					SHGlassOptionPane.showMessageDialog(rpc, "Opening 120 HTTPS sockets and selectable queries (approx 2 mins)", "Ready", null, "Close");
					WdsSelectTimeoutTest.provokeSelectPoolTimeouts(120, 1000, true, up.getHostname(), up.getPort(true));

					SHGlassOptionPane.showMessageDialog(rpc, "All sockets complete, please wait 10 minutes and check for leaked sockets", "Complete", null, "Close");
				} else if (mode.contains("Server API Level Test")) {
					openBrowser = false;
					String url = JWSystem.getUpdateURL();
					URLParser up = new URLParser(url);

					// Results are read straight after construction; an empty error string is shown
					// as success, and the info text is shown in both cases.
					FrameworkBattery fb = new FrameworkBattery(up.getHostname(), up.getPort(true), passw);
					String errors = fb.getErrors();
					if (errors.length() == 0) {
						SHGlassOptionPane.showMessageDialog(rpc, "All tests completed OK\n" + fb.getInfo(), "Complete", null, "Close");
					} else {
						SHGlassOptionPane.showMessageDialog(rpc, "Tests completed with some errors:\n" + errors + "\n\n" + fb.getInfo(), "Complete", null, "Close");
					}

				} else if (mode.contains("RA Install and Upgrade")) {
					runOneTestcase(jwa, "testRaInstallAndUpgrade");
					// 15 * 60 * 1000 sets 900000 ms, fifteen minutes, as the inactivity timeout.
					jwa.setInactivityTimeout(15 * 60 * 1000);
				} else if (mode.contains("Patching Test x4")) {
					for (int i = 0; i < 4; i++) {
						runOneTestcase(jwa, "testConnectionPatching");
						Thread.sleep(1000);
					}
				} else if (mode.contains("Session Concurrency")) {
					// Both session scenarios need a connected Tech Test client, push this host's
					// update_url and passw to all of them, then ask for a session count.
					// Non-numeric input makes parseInt throw, which the outer catch prints.
					// Returning skips the browser and noMoreTestcases.
					if (JWTestControl.getConnected(TestUtils.APP_TECH_TEST) == 0) {
						SHGlassOptionPane.showMessageDialog(rpc, "Please launch one or more Tech Test clients and defer control to this host", "No Tech Test clients available", null, "Close");
						return;
					} else {
						openBrowser = false;
						Message msg = new Message();
						msg.append(JWLaunchProperties.getProperty("update_url"));
						msg.append(passw);
						JWTestControl.callAll(TestUtils.APP_TECH_TEST, TestUtils.TT_CMD_setServerInfo, msg);
						String ret = SHGlassOptionPane.showInputDialog(rpc, "Enter the number of required sessions", "Remote Access Sessions", "Launch", "2");
						SessionReconnectTest srt = SessionReconnectTest.createSessionReconnectTest(Integer.parseInt(ret));
						srt.launch();
						return;
					}
				} else if (mode.contains("Session Stage")) {
					if (JWTestControl.getConnected(TestUtils.APP_TECH_TEST) == 0) {
						SHGlassOptionPane.showMessageDialog(rpc, "Please launch one or more Tech Test clients and defer control to this host", "No Tech Test clients available", null, "Close");
						return;
					} else {
						openBrowser = false;
						Message msg = new Message();
						msg.append(JWLaunchProperties.getProperty("update_url"));
						msg.append(passw);
						JWTestControl.callAll(TestUtils.APP_TECH_TEST, TestUtils.TT_CMD_setServerInfo, msg);
						String ret = SHGlassOptionPane.showInputDialog(rpc, "Enter the number of required sessions", "Remote Access Sessions", "Launch", "2");
						SessionStageTest sst = SessionStageTest.createSessionStageTest(Integer.parseInt(ret), rpc);
						sst.launch();
						return;
					}
				} else if (mode.contains("Long Mix")) {
					// Only Tech Test connections are checked here, though the Long Mix button is
					// enabled only while all three test apps are connected.
					if ((JWTestControl.getConnected(TestUtils.APP_TECH_TEST) == 0)) {
						SHGlassOptionPane.showMessageDialog(rpc, "Please launch one or more Tech Test and RA Service instances and defer control to this host", "No Tech Test clients available", null, "Close");
						return;
					} else {
						LongChurnTest.createLongChurnTest(false).launch();
						return;
					}
				} else {
					// Any other label is a reflected method name from the Individual Tests tab.
					runOneTestcase(jwa, mode);
				}

			} catch (Throwable t) {
				System.out.println("***ERROR executing " + mode + ": " + t);
				t.printStackTrace();
			}
			if (openBrowser)
				try {
					jwa.openBrowser();
				} catch (Exception x) {
					x.printStackTrace();
				}
			// The 20 s pause comes before noMoreTestcases is reported to the report server.
			JWAutomate.sleep(20000);
			jwa.noMoreTestcases();
			System.out.println("[Testing] All Testing FINISHED");
		}
	};

	/**
	 * Filled once in main from the reflected methods; both the Individual Tests buttons and
	 * runOneTestcase read it.
	 */
	static ArrayList<Method> tests = new ArrayList<Method>();
	/**
	 * Launch count per method name, shown in the log before each run.
	 */
	static Counter counter = new Counter();
	/**
	 * Report server from main, shared by TestUI, Driver and every launch.
	 */
	static JWTesting jwa;

	/**
	 * 
	 * @param name
	 *            - can be null for random selection
	 * @throws Exception
	 */

	public static void runOneTestcase(JWTesting jwa, String name) throws Exception {
		// With a name the list is searched ignoring case; with null a random entry is chosen.
		// Props are built in layers: two base flags, then any test-control properties, which can
		// overwrite them, then the testcase method's own settings. The app named by TEST_VAPP, or
		// the technician app, is then forked with them.
		Method m = null;
		if (name != null) {
			for (int i = 0; i < tests.size(); i++) {
				System.out.println("[Testing] Checking vs " + tests.get(i).getName());
				if (tests.get(i).getName().equalsIgnoreCase(name)) {
					System.out.println("[Testing] Matched: " + tests.get(i));
					m = tests.get(i);
					break;
				}
			}
		} else {
			int choice = r.nextInt(tests.size());
			m = tests.get(choice);
		}
		// The count is read before it is incremented, so a method's first run prints x0.
		System.out.println("[Testing] running testcase " + name + " / " + m.getName() + " (already run x" + counter.getInt(m.getName(), 0) + ")");
		counter.add(m.getName(), 1.0);

		Properties props = new Properties();
		props.setProperty("TEST_AM_TESTING", "true");
		props.setProperty("RANDOMISE_CONNECTION_TYPES", "true");

		// This is where we pick up props sent from test control
		if (testLaunchProperties != null) {
			// Entries with the same key as a base flag replace it, e.g. RANDOMISE_CONNECTION_TYPES
			// sent as false overrides the true set above.
			Iterator it = testLaunchProperties.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				String value = testLaunchProperties.getProperty(key);
				System.out.println("[Testing] Setting launch property sent from test control: " + key + "=" + value);
				props.setProperty(key, value);
			}
		} else {
			System.out.println("[Testing] WARNING no test launch properties, if this is a local test and we didn't defer control that is OK");
		}

		jwa.prepareTestInstance(props);
		// Testcase methods are instance methods, so a new TechTest is made for each call while
		// their shared state stays in static fields. The call must come before TEST_VAPP is read,
		// because some testcases set it.
		m.invoke(new TechTest(), props);
		System.out.println("[Testing] Launching with props: " + props);

		// Launch into virtual app if defined, otherwise TechUI must be used
		String vapp = props.getProperty("TEST_VAPP");
		// The forked app gets an empty argument array; all configuration travels in props.
		if (vapp != null) {
			JWSystem.forkVirtualApp(vapp, props, new String[0]);
		} else {
			JWSystem.forkVirtualApp(OemBranding.OEM_TECHNICIAN_APP_NAME, props, new String[0]);
		}

		// This lets a little be done so that things are ready for us to grab
		// them
		// promptly
		Thread.sleep(2000);
	}

	/**
	 * This is the testcase that gets run remotely by test control
	 * 
	 * @param props
	 */
	public void hiddenTestTechClientDeferControl(Properties props) {
		// Runs when test control sends startTechUi, and also appears in Individual Tests because
		// of its "hidden" prefix. Without a prior defer, the host written below is "none".
		setupAutoLogin(props);

		// sets techui to log in and defer control after login
		props.setProperty("TEST_TECHUI_LOGIN_DEFER_CONTROL", "true");
		props.setProperty("TEST_TECHUI_LOGIN_DEFER_TO_HOST", deferredControlToHost);

		JWTesting.reportAttempt("TechUI Login", "", 60000);
	}

	/**
	 * Launched four times, 1 s apart, by the Stability Test x4 card.
	 */
	public void testLongRunningSessionStability(Properties props) {
		setupAutoLogin(props);
		// Do not defer control afterwards
		props.setProperty("TEST_TECHUI_LOGIN_LOGOUT", "true");
		// The login attempt is reported before the session flags are added; all of them still end
		// up in the same props before the fork.
		JWTesting.reportAttempt("TechUI Login", "", 60000);

		props.setProperty("TEST_TECHUI_CYCLEUI_LAUNCH_ONE_ACCESS_SESSION", "true");
		props.setProperty("TEST_SESSIONS_CHECK_CONN_STABILITY", "true");
	}

	/**
	 * Launched four times by the Patching Test x4 card.
	 */
	public void testConnectionPatching(Properties props) {
		setupAutoLogin(props);
		// Do not defer control afterwards
		props.setProperty("TEST_TECHUI_LOGIN_LOGOUT", "true");
		JWTesting.reportAttempt("TechUI Login", "", 60000);

		props.setProperty("TEST_TECHUI_CYCLEUI_LAUNCH_ONE_ACCESS_SESSION", "true");
		props.setProperty("TEST_SESSIONS_CHECK_PATCHING", "true");
	}

	/**
	 * Chosen at random by the Tech Quit Test and Session Quit Test scenarios.
	 */
	public void testRandomQuitSessionPatching(Properties props) {
		setupAutoLogin(props);
		// Do not defer control afterwards
		props.setProperty("TEST_TECHUI_LOGIN_LOGOUT", "true");
		JWTesting.reportAttempt("TechUI Login", "", 60000);

		props.setProperty("TEST_TECHUI_LAUNCH_ONE_ACCESS_SESSION_QUIT", "true");
		props.setProperty("TEST_SESSIONS_CHECK_PATCHING", "true");
	}

	/**
	 * Launched every 30 s by Tech Session Launch Test and at random by the quit scenarios.
	 */
	public void testCloseSession(Properties props) {
		setupAutoLogin(props);
		// Do not defer control afterwards
		props.setProperty("TEST_TECHUI_LOGIN_LOGOUT", "true");
		JWTesting.reportAttempt("TechUI Login", "", 60000);

		// Cyclic launch - will join agent then immeidately close free window
		props.setProperty("TEST_TECHUI_CYCLEUI_LAUNCH_ONE_ACCESS_SESSION", "true");
		props.setProperty("TEST_SESSIONS_DO_NOTHING_DISCONNECT", "true");
	}

	public void testChurnAlertUpdates(Properties props) {
		setupAutoLogin(props);
		// Do not defer control afterwards
		props.setProperty("TEST_TECHUI_LOGIN_LOGOUT", "true");
		JWTesting.reportAttempt("TechUI Login", "", 60000);

		props.setProperty("TEST_TECHUI_CHURN_ALERTS", "true");
	}

	/**
	 * No login attempt is reported, since the TechUI is set to quit before trying to log in.
	 */
	public void testQuitTechUiBeforeLoginAttempt(Properties props) {
		setupAutoLogin(props);
		// Do not defer control afterwards
		props.setProperty("TEST_QUIT_TECHUI_BEFORE_LOGIN_ATTEMPT", "true");
	}

	/**
	 * Launches to and waits at the main login screen then quits
	 * 
	 * @param props
	 */
	public void testQuitTechUiAfterLogin(Properties props) {
		setupAutoLogin(props);
		// Do not defer control afterwards
		props.setProperty("TEST_TECHUI_LOGIN_LOGOUT", "true");
		JWTesting.reportAttempt("TechUI Login", "", 60000);

		props.setProperty("TEST_QUIT_TECHUI_AFTER_LOGIN", "true");
	}

	/**
	 * Launches the TechUI with a random exit time bomb
	 * 
	 * @param props
	 */
	public void testTechUiRandomQuit(Properties props) {
		setupAutoLogin(props);
		// The time bomb is set through JWLaunchProperties rather than in props, with a value drawn
		// by Testing.getFrontWeightedRandom(15000, 90000).
		JWLaunchProperties.overrideProperty("exit_timebomb", "" + Testing.getFrontWeightedRandom(15000, 90000));
		// Do not defer control afterwards
		props.setProperty("TEST_TECHUI_LOGIN_LOGOUT", "true");
		JWTesting.reportAttempt("TechUI Login", "", 60000);

		props.setProperty("TEST_TECHUI_CYCLEUI", "true");
		props.setProperty("TEST_TECHUI_WAIT_FOREVER", "true");
	}

	/**
	 * Not chosen by any Driver scenario; it runs only from its Individual Tests button.
	 */
	public void testCloseTechUiAfterLogin(Properties props) {
		setupAutoLogin(props);
		// Do not defer control afterwards
		props.setProperty("TEST_TECHUI_LOGIN_LOGOUT", "true");
		JWTesting.reportAttempt("TechUI Login", "", 60000);

		props.setProperty("TEST_CLOSE_TECHUI_AFTER_LOGIN", "true");
	}

	public void testTechUiLoginLogout(Properties props) {
		setupAutoLogin(props);
		// Do not defer control afterwards AT ALL
		props.setProperty("TEST_TECHUI_LOGIN_LOGOUT", "true");
		JWTesting.reportAttempt("TechUI Login", "", 60000);
	}

	/**
	 * TEST_VAPP makes runOneTestcase fork SgSetupUtility instead of the technician app, with
	 * launch_elevate set to true.
	 */
	public void testRaInstallAndUpgrade(Properties props) {
		setupAutoLogin(props);
		props.setProperty("TEST_VAPP", "SgSetupUtility");
		props.setProperty("launch_elevate", "true");
	}

	/**
	 * serverPkhash is set by the TestUI constructor, passw by the constructor, actionPerformed and
	 * setServerInfo, and raClientMachineID by the RAClient Leak Test dialog; each is null until
	 * then.
	 */
	static String serverPkhash, passw, raClientMachineID;

	/**
	 * Launches AutoTest as a low level tech client to the target RA service,
	 * with a random exit time bomb
	 * 
	 * @param props
	 */
	public void testRaClientRandomTerminate(Properties props) {
		// Forks AutoTest with TEST_SETUP_TECH_CLIENT and the chosen target, the two keys main's
		// low-level branch reads to open a single client.
		setupAutoLogin(props);
		props.setProperty("TEST_VAPP", "AutoTest");

		props.setProperty("TEST_SETUP_TECH_CLIENT", "true");
		props.setProperty("TEST_RACLIENT_TARGET", raClientMachineID);
		JWLaunchProperties.overrideProperty("exit_timebomb", "" + Testing.getFrontWeightedRandom(15000, 90000));
	}

	static Font font;

	/**
	 * Called first by every testcase so login details are in props before the case adds its own
	 * flags. The URL override is written both into props and process-wide through
	 * JWLaunchProperties, and the technician name is always the admin username.
	 */
	public void setupAutoLogin(Properties props) {
		// Override update property if set
		if (updateUrlOverride != null) {
			System.out.println("Overriding update URL to " + updateUrlOverride);
			props.setProperty("update_url", updateUrlOverride);
			JWLaunchProperties.overrideDynamicProperty("update_url", updateUrlOverride);
		}
		// server specific public key hash
		props.setProperty("shpkhash", serverPkhash);

		// setup standard tech login details
		props.setProperty("technician", OemBranding.OEM_ADMIN_USERNAME);
		props.setProperty("password", passw);
	}

}

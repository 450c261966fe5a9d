/*
 * Drives the technician app's test suite from a Swing window: it finds the test cases by
 * reflection, launches each one as a forked virtual app configured through Properties, and can
 * also act as a one-shot RAClient probe. main either takes the probe path and exits, or collects
 * every test/hidden method into tests, seeds the shared Random r and builds TestUI. A button press
 * passes the button's text to a Driver thread, which picks cases and calls runOneTestcase; that
 * method invokes the case method to fill the launch properties and then forks the app. The static
 * fields r, passw, serverPkhash, updateUrlOverride, testLaunchProperties and deferredControlToHost
 * are shared by the window, the Driver threads and remote test-control calls, so main must fill
 * tests and r before any Driver runs. The CPU burn buttons start and stop threads kept in the
 * shared cpus list.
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
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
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
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import dortanix.failover.FailoverMonitor;
import dortanix.jwutils.JWSystem;
import dortanix.jwutils.swing.JWAutomate;
import dortanix.jwutils.test.JWTestControl;
import dortanix.jwutils.test.JWTestable;
import dortanix.jwutils.test.JWTesting;
import dortanix.updater.JWLaunchProperties;

import utils.files.FileUtil;
import utils.message.Message;
import utils.message.TypedMap;
import utils.osstats.OsStats;
import utils.osstats.Stats;
import utils.progtools.Counter;
import utils.progtools.net.URLParser;
import utils.stream.UrlFetch;
import utils.swing.aa.AntiAliasingEnforcer;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.AnimCardPanel;
import utils.swing.layout.GbPanel;
import utils.swing.listeners.SystemExitWindowListener;

public class TechTest
{
	/**
	 * Time of the last stats refresh in milliseconds; starting at 0 makes the first updateStats
	 * call refresh at once.
	 */
	static long Tupdate = 0;
	/**
	 * Only appears in the Long Mix button's label and description text.
	 */
	static int PROCS_MAX = 8;
	static Stats stats = OsStats.getOsStats();
	static TechClient tc;
	/**
	 * The TestUI window, used as the parent of dialogs opened from Driver and from the CPU burn
	 * runnables; it is assigned only after the TestUI constructor returns.
	 */
	static RootPaneContainer rpc;
	/**
	 * Set by a remote test controller through call(setServerInfo); while non-null, setupAutoLogin
	 * points every forked app and this JVM at this URL.
	 */
	static String updateUrlOverride = null;
	/**
	 * Properties received from a remote controller through call(setLaunchProps); runOneTestcase
	 * copies them into every launch, over its own defaults.
	 */
	static Properties testLaunchProperties;
	
	/**
	 * Throttles stats.update to at most one refresh every 5000 ms. For example, with Tupdate at
	 * 10000 a call at 14000 does nothing, while a call at 15001 refreshes and moves Tupdate to
	 * 15001.
	 */
	public static void updateStats()
	{
		if (Tupdate + 5000<System.currentTimeMillis())
		{
			stats.update();
			Tupdate = System.currentTimeMillis();
		}
	}
	
	/**
	 * Filled by main with the discovered test and hidden methods; runOneTestcase looks up cases
	 * here by name or picks one at random.
	 */
	static ArrayList<Method> tests = new ArrayList<Method>();
	/**
	 * Per-method launch counts, shown in runOneTestcase's log line as "already run xN".
	 */
	static Counter counter = new Counter();
	static JWTesting jwa;
	/**
	 * Host typed on the Test Control tab; the Defer Control button sends control to it.
	 */
	static JTextField tchost = new JTextField("localhost");
	static GbPanel tcon = new GbPanel();
	static Font font;
	/**
	 * Admin password handed to forked apps as "password". The constructor sets it from a dialog,
	 * every test button press copies adminPass into it again, and a remote setServerInfo call can
	 * replace it.
	 */
	static String passw;
	/**
	 * Hash fetched from the target server's /pubkeyhash in the TestUI constructor; setupAutoLogin
	 * passes it on as shpkhash.
	 */
	static String serverPkhash;
	static TestUI testui;	
	public static void main(String[] args) throws Exception
	{		
		FailoverMonitor.DEBUG_DISABLE = true;
		// testRaClientRandomTerminate sets this same property for the app it forks. With it set,
		// this process opens one RAClient and exits instead of building the test window.
		if (JWLaunchProperties.getBooleanProperty("TEST_SETUP_TECH_CLIENT", false))
		{
			// e.g. when we are testing RAClients etc
			System.out.println("TechTest used as a low level test environment, will set up TechClient");
			// The server host and port come from the update URL, and the login comes from the
			// technician and password launch properties, the same keys that setupAutoLogin fills
			// in.
			URLParser parser = new URLParser(JWSystem.getUpdateURL());
			System.out.println("URL is "+JWSystem.getUpdateURL());
			TechCredentials creds = new TechCredentials();
			creds.setUsername(JWLaunchProperties.getProperty("technician"));
			creds.setPassword(JWLaunchProperties.getProperty("password"));			
			System.out.println("Logging in");
			TechClient client = new TechClient("en",new TestResourceBundle(),parser.getHostname(),parser.getPort(true),creds,false,new TechClientAdapter());		
			
			// An empty target skips the RAClient entirely, and the process goes straight to exit.
			String targetMachineID = JWSystem.getAppLaunchProperty("TEST_RACLIENT_TARGET");
			System.out.println("Target RAClient machine ID is "+targetMachineID);
			if (targetMachineID.length()>0)
			{
				RAClient ras;
				// A coin flip chooses between the direct client (called with 30000L) and the
				// patched client, so repeated launches exercise both connection paths.
				if (Math.random()<0.5)
				{
					System.out.println("[Testing] Will open a DIRECT client to target machine "+targetMachineID);
					ras = client.getDirectRAClient(targetMachineID,30000L);
				}
				else
				{
					System.out.println("[Testing] Will open a PATCHED client to target machine "+targetMachineID);
					ras = client.getRAClient(targetMachineID);
				}
				// The remote time call makes one real round trip. The client is never closed and
				// System.exit ends the process with the connection still open, which is the
				// behaviour the RAClient Leak Test describes.
				System.out.println("Remote time is: "+ras.getRemoteTime());
				System.out.println("Exiting now, without explicit shutdown");
			}	
			System.out.println("TechTest exiting now");
			System.exit(0);
		}

		
		// This single JWTesting instance is shared: Driver, runOneTestcase and
		// testRaInstallAndUpgrade all use jwa.
		jwa = JWTesting.createNewTest();
		
		AntiAliasingEnforcer.tryToSetAllFontsAntialiased();
    	QuaneVikFrame.setLnf();
		// Every declared method whose name starts with test or hidden is collected, including the
		// hidden ones, which get buttons on the Individual Tests tab as well. The order depends on
		// getDeclaredMethods.
		Method[] methods = TechTest.class.getDeclaredMethods();
		for (int i=0;i<methods.length;i++)
		{
			String name = methods[i].getName();
			if (name.startsWith("test") || name.startsWith("hidden"))
			{
				System.out.println("[Testcase] "+name);
				tests.add(methods[i]);
			}
		}
		
		// The seed is printed so the sequence of choices made through r in this run is on record;
		// Math.random calls are not covered by it.
		long seed = System.currentTimeMillis();
		r = new Random(seed);
		System.out.println("[Seed] "+seed);
		
		// The constructor asks for the target server and admin password before it returns, so rpc
		// is still null during those dialogs and they pass the frame itself as parent.
		testui = new TestUI();
		rpc = testui;
	}
	
	/**
	 * Stays "none" until control is deferred. hiddenTestTechClientDeferControl forwards it to the
	 * forked TechUI as the host to defer to.
	 */
	static String deferredControlToHost = "none";

	/**
	 * Main test window with three tabs. It also serves as the JWTestable that a remote test
	 * controller reaches through call().
	 */
	static class TestUI extends JFrame implements ActionListener, JWTestable
	{
		/**
		 * Card panel holding the whole window content; showCard and removeCard place a component
		 * over the tabs and go back from it.
		 */
		AnimCardPanel top = new AnimCardPanel();
		public void showCard(JComponent card)
		{
			top.showInstantCard(card);		
		}
		public void removeCard()
		{
			top.back();		
		}
		
		JTabbedPane pane = new JTabbedPane();		
		JLabel shared = new JLabel("Shared Apps: (please wait...)");
		GbPanel login = new GbPanel();
		GbPanel inds = new GbPanel();
		GbPanel main = new GbPanel();
		
		String adminPass;
		
		/**
		 * buttons holds the Individual Tests buttons, which are disabled as soon as any Driver
		 * starts. bigdriven holds buttons that SharedUpdate enables only while the core test apps
		 * are connected.
		 */
		ArrayList<JButton> buttons = new ArrayList<JButton>();
		ArrayList<JButton> bigdriven = new ArrayList<JButton>();
		
		Insets is = new ScaledInsets(3,3,3,3);		
		/**
		 * Next free grid row in the main panel (H) and in the inds panel (HI); each added row
		 * post-increments its counter.
		 */
		int H=0;
		int HI=0;
				
		/**
		 * Polls JWTestControl every 500 ms for the whole life of the process and builds the status
		 * line. It hands the text to the event thread through SharedUpdate, because Swing
		 * components are updated there.
		 */
		class SharedAppsUpdate extends Thread
		{
			public void run()
			{
				while (true)
				{
					try
					{
						Thread.sleep(500);
					}
					catch(Exception x){}
					
					StringBuffer sb = new StringBuffer();
					sb.append("Shared Apps:  ");
					
					// Each entry reads available/connected: two available and one connected
					// AccessTest apps give " 2/1 AccessTest,   ".
					sb.append(" "+getCount(TestUtils.APP_RA_TEST)+" AccessTest"+delim());
					sb.append(" "+getCount(TestUtils.APP_RS_CUST_TEST)+" CustTest"+delim());
					sb.append(" "+getCount(TestUtils.APP_TECH_TEST)+" TechTest"+delim());

					sb.append(" "+getCount(TestUtils.APP_RA_SERVICE)+" Service"+delim());
					sb.append(" "+getCount(TestUtils.APP_RS_CUST)+" Customer"+delim());
					sb.append(" "+getCount(TestUtils.APP_TECH_UI)+" TechUi"+delim());
					sb.append(" "+getCount(TestUtils.APP_TECH_SESSION_GUI)+" Session");
					SwingUtilities.invokeLater(new SharedUpdate(sb.toString()));
				}
			}
		}
		
		String delim()
		{
			return ",   ";
		}
		
		String getCount(String name)
		{
			return JWTestControl.getAvailable(name)+"/"+JWTestControl.getConnected(name);
		}
		
		/**
		 * Runs on the event thread, setting the status label and the enabled state of bigdriven in
		 * one step.
		 */
		class SharedUpdate implements Runnable
		{
			String s;
			public SharedUpdate(String s)
			{
				this.s = s;
			}
			public void run()
			{
				shared.setText(s);
				shared.repaint();
				
				// true if we have the core apps available
				boolean valid = true;
				// Big driven tests need at least one connected AccessTest, CustTest and TechTest
				// app; if any of the three counts is zero, every bigdriven button is disabled.
				if (JWTestControl.getConnected(TestUtils.APP_RA_TEST) ==0 ||
					JWTestControl.getConnected(TestUtils.APP_RS_CUST_TEST) == 0 ||
					JWTestControl.getConnected(TestUtils.APP_TECH_TEST) ==0)
				{
					valid = false;
				}
				for (int i=0;i<bigdriven.size();i++)
				{
					bigdriven.get(i).setEnabled(valid);
				}
			}
		}
		
		
		
		public TestUI()
		{
			addWindowListener(new SystemExitWindowListener());
			setTitle("JWTesting");
			getContentPane().add(top);
		
			
			shared.setBorder(SHBorderFactory.createEmptyBorder(3,3,3,3));
			top.setLayout(new BorderLayout());
			top.add("Center",pane);
			JPanel tmp = new JPanel();
			tmp.setLayout(new BorderLayout());
			tmp.add("North",shared);			
			top.add("North",tmp);
			
			// The status thread starts before the buttons exist; SharedUpdate only reads bigdriven
			// as it stands on each tick.
			new SharedAppsUpdate().start();			
			
			pane.addTab("Tests",new JScrollPane(main));
			pane.addTab("Test Control",tcon);
			pane.addTab("Individual Tests",new JScrollPane(inds));
			
			
			tcon.add(new JLabel("Defer control to"),0,0,1,1,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,is);
			tcon.add(tchost,1,0,2,1,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,is);			
			JButton defer = new JButton("Defer Control");
			JButton deferAuto = new JButton("Defer Automatically"); 
			defer.addActionListener(this);
			deferAuto.addActionListener(this);
			tcon.add(defer,1,1,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE,is);
			tcon.add(deferAuto,2,1,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE,is);
			// Filler panel with weight 100 takes up the spare space so the defer controls stay in
			// the top-left corner.
			tcon.add(new JPanel(),1,3,1,1,100,100,GridBagConstraints.CENTER,GridBagConstraints.BOTH,is);
			
			// The button text also acts as the command. actionPerformed gives it to Driver, which
			// matches it with contains(), so editing a label can send the press to a different
			// branch or to runOneTestcase as a method name.
			addButton("images/svg/security/shield.svg,48","Stability Test x4 (1-2days)","1) Run the specified number of sessions.\n2) Switch through all the connection options at least once.\n3) Allow them to run for at least 5 minutes to check their stability.",false);
			addButton("images/svg/arrows/refresh.svg,48","Patching Test x4 (1-2hrs)","1) Run the specified number of sessions.\n2) Switch through all the connection options x1000 total as quickly as possible, then finish.",false);
			addButton("images/svg/technology/screen.svg,48","images/svg/arrows/refresh.svg,24","RA Install and Upgrade","Tests RA installation and upgrades on the local machine.\nRun ONLY ONE at a time otherwise they may interfere with each other.",false);
			addButton("images/svg/technology/screen.svg,48","images/svg/computing/network.svg,24","RAClient Leak Test","Opens RAClients to the designated remote machine, both direct and patched.  Terminates them at random times without cleanup.\nThe socket and NL connection will be left open so you should watch the thread and memory usage of the remote RA service.",false);
			addButton("images/svg/computing/monolith.svg,48","images/svg/security/shield.svg,24","Hung Socket Test (HTTP)","Creates hundreds of (simulated) Remote Access Service ping attempts that will hang during the select phase for the server.\nThe socket will be left open, verify the server times them out using check on server using PX_DEBUG_SOCKET_LEAKS or PX_DEBUG_SOCKET_ALL.",false);
			addButton("images/svg/computing/monolith.svg,48","images/svg/security/shield.svg,24","Hung Socket Test (HTTPS)","Creates hundreds of (simulated) Remote Access Service ping attempts that will hang during the select phase for the server.\nThe socket will be left open, verify the server times them out using check on server using PX_DEBUG_SOCKET_LEAKS or PX_DEBUG_SOCKET_ALL.",false);


			addButton("images/svg/computing/monolith.svg,48","images/svg/computing/network.svg,24","Server API Level Test","Opens a tech client to the server, analyses the available machines for a HTTP, HTTPS and UDP service, then polls them quickly for configuration files.\nRuns a number of other tests to verify concurrent and fast API access.",false);
			addButton("images/svg/computing/window.svg,48","images/svg/general/remove.svg,24","Tech Quit Test (cont)","Continuously launch TechUI and session instances over time that quit randomly or close before or after login.\n\n(Test result output is NOT meaningful, instead check server memory usage, thread count and dumps)",false);
			addButton("images/svg/computing/window.svg,48","images/svg/arrows/refresh.svg,24","Tech Session Launch Test","Launch sessions continuously and ensure they connect correctly.",false);
			addButton(Icons.TEST_ALERTS,"Alert Churn (cont)","Continuously churn all alerts on and off over time to create model updates to machines",false);
			// Passing on and off runnables turns this into a toggle. Selecting it starts burnCPU
			// on a new thread, and deselecting it starts stopAllCPUs.
			addButton("images/svg/charts/meter.svg,48",null,"CPU Burn (95%)","Artificially absorb CPU and vary it either manually or on a given frequency",false,new Runnable(){public void run(){burnCPU();}},new Runnable(){public void run(){stopAllCPUs();}});
			addButton("images/svg/charts/meter.svg,48","images/svg/general/hourglass.svg,24","CPU Burn (95%) on/off","Artificially absorb CPU and vary it either manually or on a given frequency",false,
					new Runnable(){public void run(){String input = SHGlassOptionPane.showInputDialog(rpc,"Seconds between on/off cycles","Burn CPU","Continue","25-35");
					int minSecs;
					int maxSecs;
					if (input.indexOf("-")!=-1)
					{
						String[] out = input.split("-");
						minSecs = Integer.parseInt(out[0]);
						maxSecs = Integer.parseInt(out[1]);	
					}
					else
					{
						minSecs = Integer.parseInt(input);
						maxSecs = minSecs;
					}
					burnCPU(minSecs,maxSecs);}},new Runnable(){public void run(){stopAllCPUs();}});
			addButton("images/svg/computing/window.svg,48","images/svg/general/table.svg,24","Session Concurrency Test (cont)","Requires Tech Test clients to defer control to this host for test control.\n\nLaunch the specified number of sessions and continuously reconnects them at the same time.\n\n(Test result output is NOT meaningful, instead check server for pauses etc)",false);
			addButton("images/svg/computing/window.svg,48","images/svg/general/ok.svg,24","Session Stage Test (cont)","Requires Tech Test clients to defer control to this host for test control.\n\nLaunch the specified number of sessions and takes them through stages at the same time.\n\n(Test result output is NOT meaningful, instead check server for spikes etc)",false);
			// This is the only button shown with requiresTestApps true, so it is enabled only
			// while the core test apps are connected.
			addButton("images/svg/general/hourglass.svg,48","Long Mix x"+PROCS_MAX+" (days)","Requires RA Services Test clients to defer control to this host for test control.\n\n1) Launch a selection of testcases, monitoring and sessions.\n2) Keep up to "+PROCS_MAX+" of them running continuously, varying everything possible including RA services going online/offline/changing configs/monitoring states/various types of forced failure etc",true);
			

			
			// One plain button per discovered method, labelled with the method name; Driver's last
			// branch runs that name through runOneTestcase.
			for (int i=0;i<tests.size();i++)
			{
				Method m = (Method)tests.get(i);
				addSinglesButton("images/svg/dialogs/information.svg,48",m.getName(),"",false);
			}
			
		
			// Bottom filler rows with weight 1000 push the buttons in each tab to the top.
			main.add(new JPanel(),0,H++,1,1,1,1000,GridBagConstraints.SOUTH,GridBagConstraints.VERTICAL,is);
			
			inds.add(new JPanel(),0,HI++,1,1,1,1000,GridBagConstraints.SOUTH,GridBagConstraints.VERTICAL,is);
			
			

			
			// Default bounds are 800x800 at (100,100). A screen under 900 pixels high gets y=0 and
			// 90% of its height (768 gives 691). A screen under 900 wide gets a 5% margin and 90%
			// of its width.
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize(); 
			Rectangle bounds = new Rectangle(100,100,800,800);
			if (screen.height<900)
			{
				bounds.y = 0;
				bounds.height = (int)(screen.height*0.9); 				
			}
			if (screen.width<900)
			{
				bounds.x = (int)(screen.width*0.05); 
				bounds.width = (int)(screen.width*0.9); 				
			}
			setBounds(bounds);
			setVisible(true);
			
			// Chooses one of three test-control roles. AUTO_DEFER_CONTROL finds a controller
			// through the multicast port, DEFER_CONTROL names a controller host, and otherwise
			// this window listens so that other instances can defer to it.
			String deferHost = JWLaunchProperties.getProperty("DEFER_CONTROL");
			if (JWLaunchProperties.getBooleanProperty("AUTO_DEFER_CONTROL",false))
			{
				System.out.println("[Testing] Will automatically defer test control if possible");
				new ShareThread(null).start();
			}
			else if (deferHost.length()>0)
			{
				System.out.println("[Testing] Will automatically defer test control to "+deferHost);
				new ShareThread(deferHost).start();
			}
			else
			{			
				// wait for defer requests asking us to control their servers
				System.out.println("[Testing] Listening for shared deferred test controls...");
				try
				{
					JWTestControl.listenForShared(TestUtils.TESTCONTROL_PORT,TestUtils.TESTCONTROL_MCPORT);
				}
				catch (IOException x)
				{
					x.printStackTrace();
				}
			}			
						
			try
			{			
				// The file techTestTargetServer in the working directory remembers the last chosen
				// target and pre-fills the dialog. Without it, the update URL is offered with any
				// trailing "technician/" cut off, so a URL ending ".../technician/" is offered as
				// the same URL ending in "/".
				File targetServer = new File("techTestTargetServer");
				System.out.println("[Testing] My server is "+JWSystem.getUpdateURL());
				String target;
				if (targetServer.exists())
				{				
					target = SHGlassOptionPane.showInputDialog(this,"Target server (empty for default)", "Target Server URL", "Continue", FileUtil.readFileAsStringUTF8(targetServer));
				}
				else
				{
					String url = JWSystem.getUpdateURL();
					if (url.endsWith("technician/"))
					{
						url = url.substring(0,url.length()-"technician/".length());
					}
					target = SHGlassOptionPane.showInputDialog(this,"Target server (leave for default)", "Target Server URL", "Continue", url);				
				}
				// A blank answer falls back to this JVM's update URL and leaves the file
				// untouched; any other answer is saved for the next launch.
				if (target.trim().length()==0)
				{
					// use the default URL that was used to enter this JVM
					target = JWSystem.getUpdateURL();
				}
				else
				{
					// update the record
					FileUtil.writeFileAsStringUTF8(targetServer,target);
				}
				// then override the update url and fetch the server's public key hash
				JWLaunchProperties.overrideDynamicProperty("update_url",target);
				System.out.println("[Testing] Target server is now "+target);
				// Any failure in this block, including this fetch, is only printed, and
				// serverPkhash then keeps its earlier value.
				serverPkhash = UrlFetch.grabAsUTF8(UrlFetch.buildUrlFrom(target,"/pubkeyhash"));
				System.out.println("[Testing] Target server pkhash is "+serverPkhash);
				JWLaunchProperties.overrideDynamicProperty("shpkhash",serverPkhash);
			}
			catch(Exception x)
			{
				x.printStackTrace();
			}
			try
			{								
				// The password file is kept in the shared app-versions folder; the current
				// directory is used if that lookup throws.
				File folder = new File(".");
				try
				{
					folder = JWSystem.getAllAppVersionsSharedFolder();
				}
				catch (Exception x){
					
				}
				
				File adminPassFile = new File(folder,"techTestServerPass");
				if (adminPassFile.exists())
				{				
					// The dialog is pre-filled with the saved password, and whatever is entered is
					// written back to the file and copied into passw.
					adminPass = SHGlassOptionPane.showInputDialog(this,"Please enter the admin password", "Admin Password", "Continue", FileUtil.readFileAsStringUTF8(adminPassFile));
				}
				else
				{
					adminPass = SHGlassOptionPane.showInputDialog(this,"Please enter the admin password", "Admin Password", "Continue", "");				
				}
				passw = adminPass;
				FileUtil.writeFileAsStringUTF8(adminPassFile,adminPass);
			}
			catch(Exception x)
			{
				x.printStackTrace();
			}
		}
		
		/**
		 * Shorthand for a card with no overlay icon and no on/off actions, which gives a plain
		 * push button.
		 */
		public void addButton(String icon, String s, String desc,boolean requiresTestApps)
		{
			addButton(icon,null,s,desc,requiresTestApps);
		}
		
		public void addButton(String icon, String overlay, String s, String desc,boolean requiresTestApps)
		{
			addButton(icon,overlay,s,desc,requiresTestApps,null,null);
		}
		
		/**
		 * Builds one card: an icon (with an optional overlay), a bold title, a wrapped read-only
		 * description and the control. The card is added as the next row of the Tests tab.
		 */
		public void addButton(String icon, String overlay, String s, String desc,boolean requiresTestApps,final Runnable on, final Runnable off)
		{
			GbPanel panel = new GbPanel();
			Color g = panel.getBackground();
			// The border colour is the background darkened by 40/40/20; a 238,238,238 background
			// gives 198,198,218.
			g = new Color(g.getRed()-40,g.getGreen()-40,g.getBlue()-20);
			LineBorder lb = new LineBorder(g,1,true);
			panel.setBorder(new CompoundBorder(lb,SHBorderFactory.createEmptyBorder(5,5,5,5)));
			JComponent button;
			// Without runnables the button is routed to actionPerformed and so to Driver. With
			// them, a toggle runs on or off on a new thread, so the dialogs and burn loops stay
			// off the event thread.
			if (on==null && off==null)
			{
				final JButton pushy = new JButton(s);
				pushy.addActionListener(this);				
				button = pushy;					
			}
			else
			{
				final JToggleButton toggle = new JToggleButton(s);
				toggle.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
							{
								if (toggle.isSelected())
								{
									if (on!=null)
									{
										new Thread(on).start();
									}								
								}
								else
								{
									if (off!=null)
									{
										new Thread(off).start();
									}
								}
								
							}});	
				button = toggle;
			}
			JTextArea jl = new JTextArea(desc);
			jl.setWrapStyleWord(true);
			jl.setLineWrap(true);
			jl.setFont(panel.getFont());
			jl.setBackground(panel.getBackground());
			jl.setForeground(panel.getForeground());
			jl.setEditable(false);
			// A read-only text area with no highlighter and the panel's colours wraps long
			// descriptions while looking like a label.
			jl.setHighlighter(null);
			
			JLabel head = new JLabel(s);
			head.setFont(head.getFont().deriveFont(Font.BOLD));
			JLabel label;
			if (overlay!=null)
			{
				label = new JLabel(ImageLoader.getImageIcon(Icons.overlay(icon, overlay)));
			}
			else
			{
				label = new JLabel(ImageLoader.getImageIcon(icon));
			}
			panel.add(label,0,0,1,3,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,is);
			panel.add(head,1,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE,is);			
			panel.add(jl,1,1,1,1,100,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,is);
			panel.add(button,1,2,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE,is);
			main.add(panel,0,H++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,is);			
			// The cast to JButton means requiresTestApps can be true only in the form without
			// runnables.
			if (requiresTestApps)
			{
				bigdriven.add((JButton)button);
			}
		}
		/**
		 * Buttons on the Individual Tests tab, with the description as tooltip; they are kept in
		 * buttons so that one press can disable them all.
		 */
		public void addSinglesButton(String icon, String s, String desc,boolean requiresTestApps)
		{
			JButton b = new JButton(s);
			b.setToolTipText(desc);
			b.addActionListener(this);
			inds.add(b,1,HI++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,is);
			buttons.add(b);
			
			if (requiresTestApps)
			{
				bigdriven.add(b);
			}
		}
		
		
		/**
		 * Host that control was deferred to; ShareThread and the Defer Control button record it
		 * here.
		 */
		static String CONTROL_DEFERRED = null;
		/**
		 * Defers test control away from the event thread. With a host, it shares to that host on
		 * TESTCONTROL_PORT; with null, shareJWT on the multicast port returns the controller it
		 * reached, and that host is recorded.
		 */
		class ShareThread extends Thread
		{
			String target;
			public ShareThread(String target)
			{
				this.target=target;
			}
			public void run()
			{
				try
				{
					if (target!=null)
					{
						JWTestControl.shareJWT(TestUI.this,target,TestUtils.TESTCONTROL_PORT);
						deferredControlToHost = target;
						SHGlassOptionPane.showMessageDialog(TestUI.this,"Deferred control to "+target+" OK", "Deferring Control", null, "Close");
					}
					else
					{
						CONTROL_DEFERRED = JWTestControl.shareJWT(TestUI.this, TestUtils.TESTCONTROL_MCPORT);
						deferredControlToHost = CONTROL_DEFERRED;
						SHGlassOptionPane.showMessageDialog(TestUI.this,"Deferred control to "+CONTROL_DEFERRED+" OK", "Deferring Control", null, "Close");
					}
				}
				catch(IOException x)
				{
					x.printStackTrace();
				}
			}
		}
		
		/**
		 * Only plain JButtons reach here, because toggles have their own listener. The first two
		 * branches handle the Test Control tab, and any other text starts a Driver. "Defer
		 * Automatically" does not contain "Defer Control", so it falls to the second test.
		 */
		public void actionPerformed(ActionEvent e)
		{
			String text = ((JButton)e.getSource()).getText();
			if (text.contains("Defer Control"))
			{
				String host = tchost.getText();
				// The host is recorded before sharing is tried, so deferredControlToHost keeps it
				// even when shareJWT throws.
				deferredControlToHost = host;
				try
				{
					JWTestControl.shareJWT(this,host,TestUtils.TESTCONTROL_PORT);
					CONTROL_DEFERRED = host;
					SHGlassOptionPane.showMessageDialog(this,"Deferring control to "+host,"Deferring Control",null,"Close");
				}
				catch(IOException x)
				{
					SHGlassOptionPane.showMessageDialog(this,"Failed to defer control to "+host+" ("+x+")","Failed to defer control",null,"Close");
				}
			} else if (text.contains("Defer Auto"))
			{
				new ShareThread(null).start();
			}
			else
			{
				// passw is refreshed from the password entered at startup, since a remote
				// setServerInfo may have replaced it. The individual buttons are then disabled,
				// and nothing in this class enables them again.
				passw = adminPass;
				for (int i=0;i<buttons.size();i++)
				{
					((JButton)buttons.get(i)).setEnabled(false);
				}
				new Driver(text).start();
			}
		}

		/**
		 * The name under which JWTestControl counts this app, which is the TechTest column of the
		 * status line.
		 */
		public String getTestableAppName()
		{
			return TestUtils.APP_TECH_TEST;
		}
		/**
		 * Handles commands from a remote controller. setServerInfo reads the URL and then the
		 * password, the order in which Driver's Session Concurrency and Session Stage append them.
		 * startTechUi launches the hidden defer-control case on the calling thread. setLaunchProps
		 * stores the "all" property set of a compressed TypedMap.
		 */
		public void call(String str, Message m) throws IOException
		{									
			//e.g. override what target server we're talking to
			if (str.equals(TestUtils.TT_CMD_setServerInfo))
			{
				try
				{
					updateUrlOverride = m.getNextString();
					passw = m.getNextString();
					System.out.println("TestControl set server admin password and update URL to "+updateUrlOverride);
				}
				catch(Exception x)
				{
					x.printStackTrace();
				}
			}
			else if (str.equals(TestUtils.TT_CMD_startTechUi))
			{
				try
				{
					runOneTestcase(jwa,"hiddenTestTechClientDeferControl");
				}
				catch(Exception x)
				{
					x.printStackTrace();
				}
			}
			else if (str.equals(TestUtils.TT_CMD_setLaunchProps))
			{
				TypedMap map = TypedMap.fromCompressedMessage(m);
				testLaunchProperties = map.getPropertiesCopy("all");		
			}
			
		}

		/**
		 * Losing the controller reports a failure and ends the process with exit code 1; a failure
		 * while reporting is printed and does not stop the exit.
		 */
		public void testControlConnectionFailed()
		{
			System.out.println("[Testing] JWTestControl connection failed, exiting");
			try { JWTesting.reportFail("JWTestControl connection failed to TechTest",""); }catch (Throwable t) {t.printStackTrace(); }
			System.exit(1);
		}

		
	}
	/**
	 * Set by the RAClient Leak Test dialog before its loop starts, and read by every
	 * testRaClientRandomTerminate launch.
	 */
	static String raClientMachineID;
	/**
	 * One thread per button press. mode is the button text, tested with contains() in the fixed
	 * order below, so the first key found in the text wins; "Stability Test x4 (1-2days)" matches
	 * "Stability Test x4".
	 */
	static class Driver extends Thread
	{
		String mode;
		public Driver(String mode)
		{
			this.mode=mode;
		}
		public void run()
		{
			boolean openBrowser = true;
			try
			{
				System.out.println("Asked to launch "+mode);
				// this is the whole thing, launched as a group
				if (mode.contains("Random Mix"))
				{
				}
				else if (mode.contains("Tech Session Launch Test"))
				{
					// Launches a close-session case every 30 s for ever and ignores every failure,
					// so this branch never reaches noMoreTestcases.
					while (true)
					{
						try
						{
							runOneTestcase(jwa,"testCloseSession");
						}
						catch(Exception x){}
						try
						{
							Thread.sleep(30000);
						}
						catch(Exception x){}
					}
				}
				else if (mode.contains("Tech Quit Test"))
				{
					// r.nextInt(100) gives 0-9 quit before login, 10-19 quit after login and 20-29
					// close session. Math.random splits the other 70% about evenly between the two
					// random-quit cases. At 14.4 s per round, ten million rounds last about 4.6
					// years, so in practice the loop runs for ever.
					for (int i=0;i<10000000;i++)
					{
						int next = r.nextInt(100);
						if (next<10)
						{
							runOneTestcase(jwa,"testQuitTechUiBeforeLoginAttempt");
						} else if (next<20)
						{
							runOneTestcase(jwa,"testQuitTechUiAfterLogin");
						} else if (next<30)
						{
							runOneTestcase(jwa,"testCloseSession");
						} 
						else if (Math.random()<0.5)
						{
							runOneTestcase(jwa,"testTechUiRandomQuit");
						}
						else
						{
							runOneTestcase(jwa,"testRandomQuitSessionPatching");
						}
						Thread.sleep(14400);
					}
				}
				else if (mode.contains("Alert Churn")) 
				{
					runOneTestcase(jwa,"testChurnAlertUpdates");
				}
				else if (mode.contains("Session Quit Test"))
				{
					openBrowser = false;
					// Two equal halves of nextInt(20): 0-9 random quit with patching and 10-19
					// close session, 1000 rounds 14.4 s apart.
					for (int i=0;i<1000;i++)
					{
						int next = r.nextInt(20);
						if (next<10)
						{
							runOneTestcase(jwa,"testRandomQuitSessionPatching");
						}
						else if (next<20)
						{
							runOneTestcase(jwa,"testCloseSession");
						}
						Thread.sleep(14400);
					}
				}
				else if (mode.contains("Stability Test x4"))
				{
					// Four stability sessions, each fork followed by runOneTestcase's 2 s pause
					// and then this 1 s pause.
					for (int i=0;i<4;i++)
					{
						runOneTestcase(jwa,"testLongRunningSessionStability");
						Thread.sleep(1000);
					}
				}
				else if (mode.contains("RAClient Leak Test"))
				{
					openBrowser = false;
					raClientMachineID = SHGlassOptionPane.showInputDialog(rpc,"Target RA Service ID", "Target RA Service", "Continue","SG_...");
					// 4000 launches 20 s apart plus 2 s each come to roughly 24 hours of RAClients
					// opened and killed at random times.
					for (int i=0;i<4000;i++)
					{
						runOneTestcase(jwa,"testRaClientRandomTerminate");
						Thread.sleep(20000);						
					}
				}
				else if (mode.contains("Hung Socket Test (HTTP)"))
				{
					openBrowser = false;
					String url = JWSystem.getUpdateURL();
					if (url.toLowerCase().startsWith("https://"))
					{
						url = "http"+url.substring(5);
					}
					FrameworkBattery.testHungSgSocketTimeouts(url,300);					
					SHGlassOptionPane.showMessageDialog(rpc,"300 HTTP sockets generated OK","Complete",null,"Close");
				}
				else if (mode.contains("Hung Socket Test (HTTPS)"))
				{
					openBrowser = false;
					String url = JWSystem.getUpdateURL();
					if (url.toLowerCase().startsWith("http://"))
					{
						url = "https"+url.substring(4);
					}
					FrameworkBattery.testHungSgSocketTimeouts(url,300);					
					SHGlassOptionPane.showMessageDialog(rpc,"300 HTTPS (SSL) sockets generated OK","Complete",null,"Close");
				}
				else if (mode.contains("SelectPool Timeout Test"))
				{
					openBrowser = false;
					String url = JWSystem.getUpdateURL();
					URLParser parser = new URLParser(url);
					
					SHGlassOptionPane.showMessageDialog(rpc,"Opening 120 HTTP sockets and selectable queries (approx 2 mins)","Ready",null,"Close");
					// Two passes of 120 sockets against the update URL's host and port, first with
					// false and then with true, as the messages around them say: HTTP, then HTTPS.
					WdsSelectTimeoutTest.provokeSelectPoolTimeouts(120,1000L,false,parser.getHostname(),parser.getPort(true));
					SHGlassOptionPane.showMessageDialog(rpc,"Opening 120 HTTPS sockets and selectable queries (approx 2 mins)","Ready",null,"Close");
					WdsSelectTimeoutTest.provokeSelectPoolTimeouts(120,1000L,true,parser.getHostname(),parser.getPort(true));
					SHGlassOptionPane.showMessageDialog(rpc,"All sockets complete, please wait 10 minutes and check for leaked sockets","Complete",null,"Close");					
				}
				else if (mode.contains("Server API Level Test"))
				{
					openBrowser = false;
					
					String url = JWSystem.getUpdateURL();
					URLParser parser = new URLParser(url);
					// The battery runs against the target host with the admin password, and its
					// errors are read right after it is built; an empty error string counts as a
					// full pass.
					FrameworkBattery battery = new FrameworkBattery(parser.getHostname(),parser.getPort(true),passw);
					String errors = battery.getErrors();
					if (errors.length()==0)
					{									
						SHGlassOptionPane.showMessageDialog(rpc,"All tests completed OK\n"+battery.getInfo(),"Complete",null,"Close");
					}
					else
					{
						SHGlassOptionPane.showMessageDialog(rpc,"Tests completed with some errors:\n"+errors+"\n\n"+battery.getInfo(),"Complete",null,"Close");
					}
				}
				else if (mode.contains("RA Install and Upgrade"))
				{
					runOneTestcase(jwa,"testRaInstallAndUpgrade");
					// The inactivity timeout is raised to 15*60*1000 = 900000 ms only after the
					// install case has been launched.
					jwa.setInactivityTimeout(15*60*1000);
				} 
				else if (mode.contains("Patching Test x4"))
				{
					String count = SHGlassOptionPane.showInputDialog(rpc,"Session Count (empty for default)", "Session Count", "Continue","4");
					// An empty answer keeps the default of 4 sessions; anything else is parsed as
					// the session count.
					int num = count.trim().length()==0 ? 4 : Integer.parseInt(count);
					for (int i=0;i<num;i++)
					{
						runOneTestcase(jwa, "testConnectionPatching");
						Thread.sleep(1000);						
					}
				}
				else if (mode.contains("Session Concurrency"))
				{					
					// Needs at least one connected TechTest client. The URL and password are sent
					// first so that each client's setupAutoLogin targets this server. The early
					// return skips the 20 s wait and noMoreTestcases, leaving the launched test to
					// run on.
					if (JWTestControl.getConnected(TestUtils.APP_TECH_TEST)==0)
					{
						SHGlassOptionPane.showMessageDialog(rpc, "Please launch one or more Tech Test clients and defer control to this host", "No Tech Test clients available", null, "Close");
						return;
					}
					
					openBrowser = false;
					// tell them how to contact us
					Message msg = new Message();
					msg.append(JWLaunchProperties.getProperty("update_url"));
					msg.append(passw);
					JWTestControl.callAll(TestUtils.APP_TECH_TEST,TestUtils.TT_CMD_setServerInfo,msg);					
					
					String ret = SHGlassOptionPane.showInputDialog(rpc,"Enter the number of required sessions", "Remote Access Sessions", "Launch","2");
					SessionReconnectTest.createSessionReconnectTest(Integer.parseInt(ret)).launch();
					
					return;
				}
				else if (mode.contains("Session Stage"))
				{					
					if (JWTestControl.getConnected(TestUtils.APP_TECH_TEST)==0)
					{
						SHGlassOptionPane.showMessageDialog(rpc, "Please launch one or more Tech Test clients and defer control to this host", "No Tech Test clients available", null, "Close");
						return;
					}
					
					openBrowser = false;
					// tell them how to contact us
					Message msg = new Message();
					msg.append(JWLaunchProperties.getProperty("update_url"));
					msg.append(passw);
					JWTestControl.callAll(TestUtils.APP_TECH_TEST,TestUtils.TT_CMD_setServerInfo,msg);					
					
					String ret = SHGlassOptionPane.showInputDialog(rpc,"Enter the number of required sessions", "Remote Access Sessions", "Launch","2");
					SessionStageTest.createSessionStageTest(Integer.parseInt(ret),rpc).launch();
					
					return;
				} 
				else if (mode.contains("Long Mix"))
				{
					// Only the TechTest client count is checked here, even though the message also
					// asks for RA Service instances.
					if (JWTestControl.getConnected(TestUtils.APP_TECH_TEST)==0)
					{
						SHGlassOptionPane.showMessageDialog(rpc, "Please launch one or more Tech Test and RA Service instances and defer control to this host", "No Tech Test clients available", null, "Close");
						return;
					}
					LongChurnTest.createLongChurnTest(false).launch();				
					return;
				}
				else
				{
					// Individual Tests buttons end up here, with mode being the method name.
					runOneTestcase(jwa,mode);
				}
			}
			catch(Throwable t)
			{
				System.out.println("***ERROR executing "+mode+": "+t);
				t.printStackTrace();
			}
			
			JWAutomate.sleep(20000L);
			
			jwa.noMoreTestcases();
			
			System.out.println("[Testing] All Testing FINISHED");	
			
		}
		
	}
	
	/**
	 * A name is matched without regard to case, and the first match wins; a null name picks any
	 * discovered method through r. The result is one forked app, with 2 s added after it.
	 */
	public static void runOneTestcase(JWTesting jwa,String name) throws Exception
	{
		Method method = null;
		if (name!=null)
		{
			for (int i=0;i<tests.size();i++)
			{
				System.out.println("[Testing] Checking vs "+tests.get(i).getName());
				if (tests.get(i).getName().equalsIgnoreCase(name))
				{
					System.out.println("[Testing] Matched: "+tests.get(i));
					method = tests.get(i);
					break;
				}
			}
		}
		else
		{
			int choice = r.nextInt(tests.size());
			method = tests.get(choice);			
		}
		
		System.out.println("[Testing] running testcase "+name+" / "+method.getName()+" (already run x"+counter.getInt(method.getName(),0)+")");		
		counter.add(method.getName(),1.0);
		// Properties are layered: the two defaults first, then any properties from the controller,
		// then whatever the test method sets, each layer overriding the one before.
		Properties props = new Properties();
		props.setProperty("TEST_AM_TESTING","true");
		props.setProperty("RANDOMISE_CONNECTION_TYPES","true");
		
		if (testLaunchProperties!=null)
		{
			Iterator it = testLaunchProperties.keySet().iterator();
			while (it.hasNext())
			{
				String key = (String)it.next();
				String value = testLaunchProperties.getProperty(key);
				System.out.println("[Testing] Setting launch property sent from test control: "+key+"="+value);
				props.setProperty(key,value);
			}
		}
		else
		{
			System.out.println("[Testing] WARNING no test launch properties, if this is a local test and we didn't defer control that is OK");			
		}
		
		
		// The case method runs on a fresh TechTest, so it shares only static state, and it fills
		// props before the app is forked.
		jwa.prepareTestInstance(props);
		method.invoke(new TechTest(),props);
		// keep the admin password out of the log
		Properties logged = new Properties();
		logged.putAll(props);
		if (logged.containsKey("password"))
		{
			logged.setProperty("password","***");
		}
		System.out.println("[Testing] Launching with props: "+logged);
		// A case can pick another virtual app through TEST_VAPP (the install test uses
		// SgSetupUtility and the leak test AutoTest); otherwise the OEM technician app is
		// launched.
		String vapp = props.getProperty("TEST_VAPP");
		if (vapp!=null)
		{
			JWSystem.forkVirtualApp(vapp,props,new String[0]);
		}
		else
		{
			JWSystem.forkVirtualApp(OemBranding.OEM_TECHNICIAN_APP_NAME,props,new String[0]);
		}
		Thread.sleep(2000);
	}
	
	/**
	 * Makes the forked TechUI log in and defer its own test control to the host recorded in
	 * deferredControlToHost; a remote startTechUi command launches this case.
	 */
	public void hiddenTestTechClientDeferControl(Properties props)
	{
		setupAutoLogin(props);
		props.setProperty("TEST_TECHUI_LOGIN_DEFER_CONTROL","true");
		props.setProperty("TEST_TECHUI_LOGIN_DEFER_TO_HOST",deferredControlToHost);
		JWTesting.reportAttempt("TechUI Login","",60000);
	}	
	
	/**
	 * Every case follows the same pattern: setupAutoLogin first, then its flags. Flags set after
	 * reportAttempt still reach the app, because runOneTestcase forks only after the method
	 * returns.
	 */
	public void testLongRunningSessionStability(Properties props)
	{
		setupAutoLogin(props);		
		props.setProperty("TEST_TECHUI_LOGIN_LOGOUT","true");

		JWTesting.reportAttempt("TechUI Login","",60000);		
		props.setProperty("TEST_TECHUI_CYCLEUI_LAUNCH_ONE_ACCESS_SESSION","true");
		props.setProperty("TEST_SESSIONS_CHECK_CONN_STABILITY","true");
	}
	public void testConnectionPatching(Properties props)
	{		
		setupAutoLogin(props);		
		props.setProperty("TEST_TECHUI_LOGIN_LOGOUT","true");
		JWTesting.reportAttempt("TechUI Login","",60000);
		props.setProperty("TEST_TECHUI_CYCLEUI_LAUNCH_ONE_ACCESS_SESSION","true");
		props.setProperty("TEST_SESSIONS_CHECK_PATCHING","true");
	}
	public void testRandomQuitSessionPatching(Properties props)
	{
		setupAutoLogin(props);
		props.setProperty("TEST_TECHUI_LOGIN_LOGOUT","true");
		JWTesting.reportAttempt("TechUI Login","",60000);					
		props.setProperty("TEST_TECHUI_LAUNCH_ONE_ACCESS_SESSION_QUIT","true");
		props.setProperty("TEST_SESSIONS_CHECK_PATCHING","true");
	}
	public void testCloseSession(Properties props)
	{	
		setupAutoLogin(props);		
		props.setProperty("TEST_TECHUI_LOGIN_LOGOUT","true");
		JWTesting.reportAttempt("TechUI Login","",60000);					
		props.setProperty("TEST_TECHUI_CYCLEUI_LAUNCH_ONE_ACCESS_SESSION","true");
		props.setProperty("TEST_SESSIONS_DO_NOTHING_DISCONNECT","true");
	}
	
	/**
	 * Shared Random seeded in main; Driver's random mixes and runOneTestcase's null-name pick both
	 * depend on it being set first.
	 */
	static Random r;
	
	
	public void testChurnAlertUpdates(Properties props) 
	{
		setupAutoLogin(props);		
		props.setProperty("TEST_TECHUI_LOGIN_LOGOUT","true");
		JWTesting.reportAttempt("TechUI Login","",60000);					
		props.setProperty("TEST_TECHUI_CHURN_ALERTS","true");
	}
	
	public void testQuitTechUiBeforeLoginAttempt(Properties props) 
	{
		setupAutoLogin(props);
		props.setProperty("TEST_QUIT_TECHUI_BEFORE_LOGIN_ATTEMPT","true");
	}
	
	public void testQuitTechUiAfterLogin(Properties props) 
	{
		setupAutoLogin(props);
		props.setProperty("TEST_TECHUI_LOGIN_LOGOUT","true");
		JWTesting.reportAttempt("TechUI Login","",60000);					
		props.setProperty("TEST_QUIT_TECHUI_AFTER_LOGIN","true");
	}
	
	public void testTechUiRandomQuit(Properties props) 
	{
		setupAutoLogin(props);		
		
		// The exit timer is set through JWLaunchProperties in this JVM rather than in props, from
		// getFrontWeightedRandom called with 15000 and 90000.
		JWLaunchProperties.overrideProperty("exit_timebomb",""+Testing.getFrontWeightedRandom(15000,90000));
		props.setProperty("TEST_TECHUI_LOGIN_LOGOUT","true");
		JWTesting.reportAttempt("TechUI Login","",60000);					
		props.setProperty("TEST_TECHUI_CYCLEUI","true");
		props.setProperty("TEST_TECHUI_WAIT_FOREVER","true");
	}
	
	public void testCloseTechUiAfterLogin(Properties props) 
	{
		setupAutoLogin(props);
		props.setProperty("TEST_TECHUI_LOGIN_LOGOUT","true");
		JWTesting.reportAttempt("TechUI Login","",60000);					
		props.setProperty("TEST_CLOSE_TECHUI_AFTER_LOGIN","true");
	}
	
	public void testTechUiLoginLogout(Properties props) 
	{
		setupAutoLogin(props);
		props.setProperty("TEST_TECHUI_LOGIN_LOGOUT","true");
		JWTesting.reportAttempt("TechUI Login","",60000);					
	}
	
	public void testRaInstallAndUpgrade(Properties props) 
	{
		setupAutoLogin(props);
		// this runs the auto setup app
		props.setProperty("TEST_VAPP","SgSetupUtility");
		props.setProperty("launch_elevate","true");
		props.setProperty("TEST_PARENT_PID",JWTesting.getMyPid());
		
		jwa.showSequentialUI(true);
	}
	public void testRaClientRandomTerminate(Properties props) 
	{
		setupAutoLogin(props);
		// AutoTest is launched with the same TEST_SETUP_TECH_CLIENT and TEST_RACLIENT_TARGET keys
		// that main reads on its RAClient path.
		props.setProperty("TEST_VAPP","AutoTest");
		props.setProperty("TEST_SETUP_TECH_CLIENT","true");
		props.setProperty("TEST_RACLIENT_TARGET",raClientMachineID);
		// exit at a random time
		JWLaunchProperties.overrideProperty("exit_timebomb",""+Testing.getFrontWeightedRandom(15000,90000));
	}

	
	/**
	 * A remote URL override is applied both to props and to this JVM's update_url. The forked app
	 * always logs in as the OEM admin user with passw and checks the server with serverPkhash.
	 */
	public void setupAutoLogin(Properties props)
	{
		if (updateUrlOverride!=null)
		{
			System.out.println("Overriding update URL to "+updateUrlOverride);
			props.setProperty("update_url",updateUrlOverride);
			JWLaunchProperties.overrideDynamicProperty("update_url",updateUrlOverride);
		}
		props.setProperty("shpkhash",serverPkhash);
		
		props.setProperty("technician",OemBranding.OEM_ADMIN_USERNAME);
		props.setProperty("password",passw);
	}

	/**
	 * shutdown only sets a flag; each burn thread sees it at its next loop check.
	 */
	static interface Stoppable
	{
		public void shutdown();
	}
	
	/**
	 * Control thread for the on/off burn. It alternates burn and rest phases of random length, and
	 * the SimpleCpuThreads follow its amBurning state.
	 */
	static class CpuThread extends Thread implements Stoppable
	{
		boolean stop=false;
		public void shutdown(){stop=true;}
		
		int minMillis = 0;
		int deltaMillis = 0;
		Random r = new Random();
		boolean amBurning = true;
		
		boolean amBurning()
		{
			return amBurning;
		}
		
		public CpuThread(int minSecs, int maxSecs)
		{
			// "25-35" gives minMillis 25000 and deltaMillis 10000, so getDelay returns 25000 to
			// 34999 ms. With equal bounds delta is 0 and every phase is exactly minSecs long.
			this.minMillis = minSecs*1000;
			this.deltaMillis = (maxSecs*1000)-minMillis;
			System.out.println("[CPU Burn] "+minMillis+" +"+deltaMillis);
		}
		int getDelay()
		{
			return minMillis+(deltaMillis>0 ? r.nextInt(deltaMillis) : 0);
		}
		
		public void run()
		{			
			// burn for a random delay, then pause for a random delay
			int delay = getDelay();
			
			System.out.println("[CPU Burn] On for "+(delay/1000));
			long nextPause = System.currentTimeMillis()+delay;
			while(!stop)
			{
				// Spinning 95 ms and then sleeping 5 ms keeps about 95% of one core busy, the
				// figure in the button label.
				long T = System.currentTimeMillis()+95;
				while (System.currentTimeMillis()<T){}
				try
				{
					Thread.sleep(5);
				}
				catch(Exception x){}
				
				// Once the burn phase is over, the thread rests for a new random delay with
				// amBurning false. finally restores true even if the sleep is interrupted, and
				// then a new burn length is drawn. A stop request made during the rest is seen
				// only after the rest ends.
				if (System.currentTimeMillis()>nextPause)
				{
					try
					{
						delay = getDelay();
						System.out.println("[CPU Burn] Off for "+(delay/1000));
						amBurning = false;
						Thread.sleep(delay);						
					}
					catch(Exception x){} finally
					{
						amBurning = true;
					}
					delay = getDelay();
					System.out.println("[CPU Burn] On for "+(delay/1000));
					nextPause = System.currentTimeMillis()+delay;
					
				}
			}
		}
	}
	
	/**
	 * Follower burn thread using the same 95/5 ms cycle. While cpus.get(0) is a CpuThread in its
	 * rest phase it idles in 100 ms steps; when slot 0 is not a CpuThread, as with the plain
	 * burnCPU, it logs that and burns without pause.
	 */
	static class SimpleCpuThread extends Thread implements Stoppable
	{
		boolean stop=false;
		CpuThread thread;
		
		public void shutdown(){stop=true;}
		
		boolean amBurning()
		{
			Stoppable thread = cpus.get(0);
			if (thread instanceof CpuThread)
			{
				return ((CpuThread)thread).amBurning();
			}
			else
			{
				System.out.println("cpu0 not a control thread "+thread);
			}
			return true;
		}
		
		public void run()
		{			
			// follow the control thread's on/off state
			while(!stop)
			{
				if (!amBurning())
				{
					try
					{
						Thread.sleep(100);
					}
					catch(Exception x){}
					continue;
				}
				
				long T = System.currentTimeMillis()+95;
				while (System.currentTimeMillis()<T){}				
				try
				{					
					Thread.sleep(5);
				}
				catch(Exception x){}				
			}
		}
	}
	
	/**
	 * Burn threads currently running; every burnCPU call stops and replaces the whole set.
	 */
	static ArrayList<Stoppable> cpus = new ArrayList<Stoppable>();
	
	/**
	 * Steady burn: one follower per available processor, with no control thread, so each of them
	 * burns continuously. Stopping the old set first keeps repeated toggles from stacking threads.
	 */
	static void burnCPU()
	{
		stopAllCPUs();
		int procs = Runtime.getRuntime().availableProcessors();
		for (int i=0;i<procs;i++)
		{
			SimpleCpuThread cpu = new SimpleCpuThread();
			cpu.start();
			cpus.add(cpu);
		}
	}
	
	/**
	 * On/off burn: the control thread goes first into slot 0 and is followed by one follower for
	 * each remaining processor; 8 processors give 1 CpuThread and 7 SimpleCpuThreads.
	 */
	static void burnCPU(int minSecs,int maxSecs)
	{
		stopAllCPUs();
		int procs = Runtime.getRuntime().availableProcessors();
		CpuThread cpu = new CpuThread(minSecs, maxSecs);
		cpu.start();
		cpus.add(cpu);
		
		for (int i=1;i<procs;i++)
		{
			SimpleCpuThread cpu1 = new SimpleCpuThread();
			cpu1.start();
			cpus.add(cpu1);
		}
	}
	
	/**
	 * Flags every thread and empties the list at once. Followers stop within about 100 ms, while a
	 * CpuThread stops only when its current rest sleep ends.
	 */
	static void stopAllCPUs()
	{
		for (Stoppable cpu:cpus)
		{
			cpu.shutdown();
		}
		cpus.clear();
	}
}

/*
 * A Swing window for the technician side of a remote support session: it builds north, centre,
 * east, south and west regions inside a frame (or an applet panel), forwards keyboard and mouse
 * input to the centre panel and the remote controller, and swaps the centre region between remote
 * screen, file transfer, diagnostics, VNC, terminal and headless views as recorded in the mode
 * field. Callers construct it, call init to create the panels, call startup to show a splash and
 * choose the first view, then call connected once the link is up. Link status, transport
 * switching, failover and reconnect callbacks update overlays and hand off to ReconnectHandler.
 * Panel visibility is toggled through F1, F2, F3 and F12 key codes and is remembered separately
 * for windowed and full-screen use.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.CdbgLauncher;
import com.syrorio.CdbgLauncherListener;
import com.syrorio.CentralDebugging;
import com.syrorio.ClientManagement;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.vis.NLOptimisationFeed;
import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.sdesktop.CloseListener;
import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.sdesktop.SplashGradientPanel;
import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.client.controller.IgnoredCommandResponseListener;
import com.syrorio.sdesktop.common.FileTransferStats;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.server.SessionInfoUpdater;
import com.syrorio.sdesktop.server.sounds.SHSounds;
import com.syrorio.sdesktop.util.ConnectionSpeedListener;
import com.syrorio.sdesktop.util.GuiConstants;
import com.syrorio.sdesktop.util.MainApplet;
import com.syrorio.sdesktop.util.MainPanel;
import com.syrorio.sdesktop.util.PortRedirector;
import com.syrorio.sdesktop.util.TabbedWindow;
import com.syrorio.shelp.common.ConnectedTarget;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.ProxyConnectSettings;
import com.syrorio.shelp.common.properties.SessionProperties;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.common.properties.WindowBoundsUtil;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.TechClientListener;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.tech.notifiers.NotificationOptionsPanel;
import com.syrorio.shelp.tech.utils.FailoverDialog;
import com.syrorio.shelp.tech.video.VideoRecorder;
import com.syrorio.shelp.tech.vnc.VNCConnectGlassDialog;
import com.syrorio.shelp.tech.vnc.VNCCredentialsGlassDialog;
import com.syrorio.shelp.util.ErrorDialogs;
import com.syrorio.shelp.util.RemoteMachinePasswordDialog;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.shelp.util.WebTransactor;
import com.syrorio.shelp.util.notifications.NotificationPanel;
import com.syrorio.tests.TestTreeModel;
import com.syrorio.tests.TestUtils;
import com.syrorio.tests.Testing;
import com.syrorio.utils.CursorInfo;
import com.syrorio.utils.DropDownComponent;
import com.syrorio.utils.NativeEventUtil;
import com.syrorio.utils.NativeLibraryLoader;
import com.syrorio.utils.keyhandling.KeyRequest;
import com.syrorio.utils.sound.SampledSound;
import com.jw.AuxConfig;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.sound.sampled.Mixer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.StyledDocument;

import dortanix.failover.FailoverListener;
import dortanix.failover.FailoverMonitor;
import dortanix.hidden.JWNativeAPI;
import dortanix.jwutils.JWSystem;
import dortanix.jwutils.swing.JWAutomate;
import dortanix.jwutils.test.JWTestControl;
import dortanix.jwutils.test.JWTestable;
import dortanix.jwutils.test.JWTesting;
import dortanix.updater.JWLaunchProperties;

import valriza.message.Message;
import utils.osstats.OsStats;
import utils.osstats.types.BasicInfo;
import utils.osstats.types.SessionInfo;
import utils.ostools.OS;
import utils.ostools.osx.OSXAdapter;
import utils.ostools.osx.OSXApplicationInterface;
import utils.swing.SwingUtil;
import utils.swing.components.SHSplitPane;
import utils.swing.components.animated.arrow.ArrowAnimatedIcon;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.listeners.SystemExitWindowListener;

/**
 * One object acts as the listener for keys, mouse, focus, window events, link status, the native
 * keyboard hook, debugger launch, native full screen and failover, so most methods here are thin
 * forwards to the panel objects created in initGraphics.
 */
public class GUI implements 
KeyListener,
 MouseListener,
 MouseMotionListener,
 WindowFocusListener,
 FocusListener,
 ClientUserInterface,
GuiConstants,
WindowListener,
NodeLinkStatusListener,
ConnectionSpeedListener,
OSXApplicationInterface,
JWNativeAPI.KeybookHookCallback,
CdbgLauncherListener,
OSXAdapter.OSXFullScreenListener,
FailoverListener

{
	/**
	 * Set once in the constructor to either mainwin or the applet, so layout code can address the
	 * five regions the same way in both hosting forms; mainwin itself is only assigned when not
	 * running as an applet.
	 */
	private final MainPanel mainpanel;
	private TabbedWindow mainwin;
	private MainApplet mainapplet;
	/**
	 * Assigned by init; it is null when init was given null, as main does, so some callers check
	 * it first and others rely on a controller being present.
	 */
	ClientController con;
	NorthPanel northp;
	private EastPanel eastp;
	private CommandPanel clipanel;
	private CentrePanel centrep;
	private FileTransferPanel ftp;
	private DiagnosticsPanel diag;
	private NotificationPanel northNotificationPanel;
	private final Color got_focus = Color.cyan;
	private final Color not_focus = Color.black;
	/**
	 * Keyboard focus is parked on this nearly invisible button in the west region so every key
	 * event reaches this class's KeyListener methods; its preferred size switches between 0x1 and
	 * 0x0 in flipWest, and its background shows focus state.
	 */
	private final JButton focus_holder = new JButton("");
	
	/**
	 * Sets the OS X dock icon to the current remote screen with the logo overlaid.
	 */
	private void updateIcon(){
				
		// On any other platform the method does nothing, so the periodic caller in main is
		// harmless elsewhere.
		if (OS.isMacOS()){
			System.out.println("[SimpleDesktop] Setting dock icon");

			try {
				Image iconImage;
				String icon_location = "images/svg/logos/quanevik-empty.svg,128";
				iconImage = ImageLoader.getAsImage(icon_location);
                
				// The icon is composed on a 256x256 canvas: the visible grab rectangle of the
				// remote screen is scaled to fill it, then the logo is drawn flush with the
				// bottom-right corner, at x = 256 minus the logo width; a 100-pixel-wide logo
				// would start at x = 156.
				BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
				BufferedImage screenImage = centrep.getScreenImage();
				Graphics2D g2d = image.createGraphics();
                try {               
                	Rectangle rect = centrep.getGrabRectangle();
                	// The ten-argument drawImage maps the source rectangle (rect.x, rect.y) to
                	// (rect.x + width, rect.y + height) onto the destination 0..256 square, so
                	// only the area the technician is currently viewing appears in the dock.
                	g2d.drawImage(screenImage, 0, 0, 256, 256, rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, null);
                	g2d.drawImage(iconImage, image.getWidth(null) - iconImage.getWidth(null), image.getHeight(null) - iconImage.getHeight(null), null);
                } finally {
                    g2d.dispose();
                }
                OSXAdapter.setDockIcon(image);
			}
			catch (Throwable t){
				t.printStackTrace();
			}
			
			System.out.println("[SimpleDesktop] Set dock icon");
		}
	}
	
	/**
	 * Standalone harness that shows the window without a live connection: it loads a sample
	 * screenshot, fakes two monitors, passes no-op close and reconnect listeners, and starts
	 * background threads that repaint the screen, refresh the dock icon and feed local OS
	 * statistics into the diagnostics panel.
	 */
	public static void main(String[] args) throws Exception{
		
		CentralDebugging.SHOW_KEY_INPUT_CODES = true;
		Language.loadTranslations();
		QuaneVikFrame.setLnf();
		
		Robot r = new Robot();
		r.createScreenCapture(new Rectangle(0, 0, 1440, 900));
		r.createScreenCapture(new Rectangle(0, 0, 1000, 600));

		
		// The first row of test machine details supplies the window title; only its first element
		// is used.
		String[] example = TestTreeModel.getMachineDetails()[0];
		String screenShotImage = "testing/sample_screenshots/windows/windows_2016.png";
		String name = example[0];
				
		BufferedImage test = ImageIO.read(new File(screenShotImage));
		
		// The screenshot is copied into an ARGB image so the repeated setScreenImage calls below
		// always receive the same image type, whatever format the PNG decoded to.
		BufferedImage bigScreen = new BufferedImage (test.getWidth(),test.getHeight(),BufferedImage.TYPE_INT_ARGB);
		
		Graphics2D g2d = bigScreen.createGraphics();
		try {
			g2d.drawImage(test, 0, 0, null);
		} finally{
			g2d.dispose();
		}

		int simulateScreens = 2;

		ScreenDimension [] screens = new ScreenDimension[simulateScreens];
		// Two side-by-side screens split the image width in half; for a 1920x1080 screenshot the
		// first covers x 0..959 and the second starts at x 960, each 960 wide and full height.
		screens [0] = new ScreenDimension(0,0,bigScreen.getWidth()/2,bigScreen.getHeight(),0,"");
		screens [1] = new ScreenDimension(bigScreen.getWidth()/2,0,bigScreen.getWidth()/2,bigScreen.getHeight(),1,"");

		// closeRequested always returns false here, so quit never proceeds to exit; the harness
		// process is ended by the SystemExitWindowListener added further down instead.
		final GUI gui = new GUI (false, new CloseListener() {
			
			@Override
			public void doClose() {
			}
			@Override
			public boolean closeRequested(boolean b) {
				return false;
			}
		},
			new SimpleDesktop.ReconnectListener() {

			
			@Override
			public void setAllowReconnect() {
				
			}

			@Override
			public void setDisableReconnect() {
				
			}

			@Override
			public boolean canReconnect() {
				return false;
			}

			@Override
			public void reconnect() throws Exception {
				
			}

			@Override
			public void addMachineOnlineListener(TechClientListener listener) {
				
			}

			@Override
			public void removeMachineOnlineListener(TechClientListener listener) {
				
			}

			@Override
			public void notifyMachineOnline(Machine machine) {
				
			}

		});

		// init with a null controller still builds every panel, which the following diag and gui
		// calls depend on.
		gui.init(null);	
		gui.diag.enableTargetWindows();

		
		// Main is inside the class, so it can set this private field directly; true means
		// Alt-modified F-keys are handled locally rather than sent to the remote side.
		gui.consumeHotkeysLocally = true;
		
		System.out.println("[NativeUtilsLoader] Setting up keyboard capture hook");
		
        AuxConfig.blockUntilAuxDownloaded();
        NativeLibraryLoader.loadLibrary(new java.io.File("."));
			
		// The native keyboard hook is only attempted on Windows and only when the native library
		// returned an instance after loading.
		if ( OS.isWindows() && null != JWNativeAPI.getInstance() ){
				
				new Thread("KeyboardHook"){

					@Override
					public void run(){
						System.out.println("[SimpleDesktop] Loading keyboard hook.");
						// This call does not return while the hook is active, hence the dedicated
						// thread; captured keys arrive at this GUI's keyEvent method.
						JWNativeAPI.getInstance().installKeyboardHookAndBlockThread(gui);
					}
					
				}.start();
				
				/* The hook blocks its own thread; enabling it starts capturing input */

				System.out.println("[SimpleDesktop] Enabling keyboard hook.");
				JWNativeAPI.getInstance().setKeyboardHookEnabled(true);
		}
					
	    else {
	    	System.out.println("[NativeUtilsLoader] Cannot set up keyboard capture hook as NativeUtils was not initialised.");
	    }
		
		gui.mainwin.getFrame().setSize(QuaneVikLookAndFeel.scale(780), QuaneVikLookAndFeel.scale(500));
		
		// With null settings startup picks mode 0, shows the splash and starts the thread that
		// later replaces it, so it must follow init.
		gui.startup(null);		
		// Runs with a null controller: the locking-key calls fail inside their own catch, and the
		// machine-info request is skipped by its null check.
		gui.connected();
		
		gui.diag.setPortRedirector(null);
		
		gui.diag.connected();
		gui.diag.setEnabled(true);
		
		gui.diag.setCanControlAndView(true,true);

		gui.diag.portPanel.setEnabled(true);
		
		gui.mainwin.getFrame().setTitle(name);
		
		//let it run forever
		new Thread(){
			
			@Override
			public void run(){
				
				while (true){		
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}	
					gui.updateIcon();
				}
			}
			
		}.start();

		//apply session info details
		
		new Thread(){
			
			@Override
			public void run(){
				// Session info is gathered off the event thread because collecting OS session
				// details may take time.
				SessionInfo test = SessionInfoUpdater.getSessionInfo();
				SessionInfoUpdater.updateSessionInfo(test, Machine.createTestMachine());
				gui.setSessionInfo(test);
			}
		}.start();
		
		
		TechGroupPermissions tgp = new TechGroupPermissions();
		gui.setTechnicianPermissions(tgp,false);
	
		// SCREEN_X, SCREEN_Y and SCREEN_COUNT start at zero, so this first call is never skipped
		// by the unchanged-size check in setScreenSize.
		gui.setScreenSize(0, 0, bigScreen.getWidth(),bigScreen.getHeight(), screens, 100);
		
		gui.mainwin.getFrame().addWindowListener( new SystemExitWindowListener());
		
		// The sound lookup result is only printed, showing what addMessage would play for a
		// customer chat message.
		SampledSound chatNotificationSound = NotificationOptionsPanel.getChatNotificationSound(TechProperties.INSTANCE.getMyProperties());
		System.out.println("GOT " + chatNotificationSound);
		
		// These static flags are set before setupPostPreload so the north panel's post-preload
		// setup sees the gateway configuration.
		ClientManagement.QUANEVIK = false;		
		ClientManagement.SIMPLEGATEWAY = true;
		
		gui.setupPostPreload();
		gui.northp.setRemoteOS(2, 0);
		
		gui.centrep.setPointerLocation(50, 50);
		
		// Simulates a frame stream: every second the whole image is re-sent with a single updated
		// region covering it; the first call also applies any stored initial zoom.
		new Thread(){

			@Override
			public void run(){
				gui.connected();
				gui.ftp.setCanControlAndView(true, true);
				gui.ftp.setEnabled(true);
				while( true ){
					gui.setScreenImage(bigScreen, new Rectangle[]{new Rectangle (0,0,bigScreen.getWidth(),bigScreen.getHeight())});
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}				
			}
		}.start();
		
		// Throwable is caught inside the loop so a failed statistics read only skips one
		// two-second round.
		new Thread(){

			@Override
			public void run(){
				while (true){
					try {
						Thread.sleep(2000);
						
						gui.diag.setStats(OsStats.getOsStats());
						gui.diag.setBasicInfo(BasicInfo.getBasicInfo());
						
					} catch (Throwable e) {
						e.printStackTrace();
					} 					
				}
			}
		}.start();
		
	}
	/**
	 * Builds a non-applet window with both listeners null.
	 */
	public GUI()
	{	
		this(false,null, null);	
	}
	
	/**
	 * With applet false a TabbedWindow frame is built and the listeners below are attached through
	 * mainwin. An applet GUI has no frame.
	 */
	public GUI(boolean applet, CloseListener closeListener, SimpleDesktop.ReconnectListener reconnectListener) {

		// Listeners are stored before anything else because ReconnectHandler, created at the end,
		// receives reconnectListener.
		this.closeListener = closeListener;
		this.reconnectListener = reconnectListener;
		this.applet = applet;

		// Under automated testing an exit thread is started, with 3600 when patching is being
		// checked and 300 otherwise, except when control is deferred to another host or connection
		// stability is being checked.
		if (Testing.amTesting() &&
				!Testing.queryTestingBoolean("TEST_TECHUI_LOGIN_DEFER_CONTROL") && 
				!Testing.queryTestingBoolean("TEST_SESSIONS_CHECK_CONN_STABILITY")) {
			if (Testing.queryTestingBoolean("TEST_SESSIONS_CHECK_PATCHING")) {
				Testing.startExitThread(3600);
			} else {
				Testing.startExitThread(300);
			}
		}
		
		if (!applet) {
			// The anonymous subclass makes TabbedWindow's own windowClosing do nothing, so closing
			// the frame only goes through this class's windowClosing and quit.
			mainwin = new TabbedWindow(ClientBranding.get().getApplicationName(false)) {
				@Override
				public void windowClosing(WindowEvent e) {
				}
			};
			// Zero is Swing's DO_NOTHING_ON_CLOSE, so the frame stays open unless quit agrees and
			// exit disposes it.
			mainwin.getFrame().setDefaultCloseOperation(0);
			mainwin.getFrame().addWindowListener(this);
			mainwin.getFrame().addWindowFocusListener(this);
			mainpanel = mainwin;
			mainwin.getFrame().setLocationRelativeTo(null);
			
			// The native full-screen listener is only registered when the frame could be made
			// full-screen capable; its callbacks are windowEnteredFullScreen and
			// windowExitedFullScreen.
			if (OSXAdapter.enableOSXFullscreen(mainwin.getFrame())) {
				OSXAdapter.addOSXFullScreenListener(mainwin.getFrame(), this);
			}
			
		} else {
			mainapplet = MainApplet.getApplet();
			mainpanel = mainapplet;
		}
		if (!applet) {
			// Every move or resize of the frame is persisted through ResizeListener.
			mainwin.getFrame().addComponentListener(new ResizeListener());
		}
		// For an applet getParentFrame returns null, so the reconnect handler then has no owner
		// frame.
		reconnectHandler = new ReconnectHandler(getParentFrame(), this, reconnectListener);
		// Registers this GUI so a launched debugger console triggers consoleLaunched, which asks
		// the controller for a remote debugger.
		if (CdbgLauncher.INSTANCE!=null){
			CdbgLauncher.INSTANCE.setCdbgLaunchedListener(this);
		}
	}
	
	@Override
	public void loadBoundsOfWindow() {
		// Saved bounds are applied unless startup already received identical bounds in its
		// settings and applied them, which avoids moving the window twice to the same place.
		WindowBoundsUtil.DesiredWindowBounds desiredWindowBounds = WindowBoundsUtil.getDesiredWindowBounds();
		if (desiredWindowBounds!=null){
			boolean alreadySet = false;
			if (connectSettings!=null && connectSettings.desiredWindowBounds!=null){
				if (connectSettings.desiredWindowBounds.equals(desiredWindowBounds)){
					alreadySet = true;
				}
			}
			if (!alreadySet){
				desiredWindowBounds.applyToWindow(mainwin.getFrame());
			}
		}
		
	}

	public void setCollectDiagnostics(boolean collectDiagnostics) {
		this.diag.setCollectDiagnostics(collectDiagnostics);
		
	}
	
	public StyledDocument getChatDocument(){
		return this.eastp.getChatDocument();
	}
	

	/**
	 * Each move or resize stores the frame bounds under PROP_LAST_WINDOW_SIZE as comma-separated
	 * x,y,width,height; a frame at (100,50) sized 780x500 is stored as "100,50,780,500".
	 */
	class ResizeListener extends ComponentAdapter{
		
		@Override
		public void componentResized(ComponentEvent e) {
			notifyForSave();
		}
		private void notifyForSave(){
			Rectangle bounds = mainwin.getFrame().getBounds();
			String result = bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height;				
			SessionProperties.INSTANCE.setPropAndSaveIn(SessionProperties.PROP_LAST_WINDOW_SIZE, result,3000);
		}
		@Override
		public void componentMoved(ComponentEvent e) {
			notifyForSave();
		}

	}
	
	/**
	 * Transport codes run from -1 (any) to 4; codes 0 and 1 are the two UDP variants with
	 * translated names, 2 to 4 have fixed names, and any other value yields "?".
	 * TestingThread.getTransportFor maps names back to the same codes.
	 */
	private String getTransportName(int type)
	{
		if (type==-1)
			return Language.get("TRANSPORT_ANY");
		if (type==0)
			return Language.get("TRANSPORT_UDP_DX");
		if (type==1)
			return Language.get("TRANSPORT_UDP_PX");
		if (type==2)
			return "TCP";
		if (type==3)
			return "SSL";
		if (type==4)
			return "HTTP";

		return "?";
	}

	/**
	 * (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#upgradeStarted(int, int)
	 */
	private int lastUpgradeLocal;
	@Override
	public void upgradeStarted(int local, int remote) {
		lastUpgradeLocal = local;
		
		// For the UDP codes 0 and 1 only the local transport is named; otherwise both ends are, so
		// upgradeStarted(2, 3) shows the switching text followed by "(TCP <to> SSL)". The overlay
		// is held for 60000 while the switch is in progress.
		if (local==0 || local==1)
			setTopLeftGreyOverlay(Language.get("TRYING_SWITCH")+" ("+getTransportName(local)+")",60000);
		else
			setTopLeftGreyOverlay(Language.get("TRYING_SWITCH")+" ("+getTransportName(local)+" "+Language.get("TRANSPORT_TO_TRANSPORT")+" "+getTransportName(remote)+")",60000);
	}

	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#upgradeFailed(boolean)
	 */
	@Override
	public void upgradeFailed(boolean firstStageWorked) {
		// firstStageWorked only selects between the two failure texts; both are shown for 5000.
		if (firstStageWorked==false)
			setTopLeftGreyOverlay(Language.get("TRIED_SWITCH_FAILED"),5000);
		else
			setTopLeftGreyOverlay(Language.get("TRIED_SWITCH_FAILED_SECOND"),5000);			
	}

	/**
	 * Upgrade was successful.
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#upgradeComplete()
	 */
	@Override
	public void upgradeComplete() {
		// Chooses the success text using the local transport saved by upgradeStarted, then lets
		// the east and north panels refresh their transport display.
		if (lastUpgradeLocal==0 || lastUpgradeLocal==1)
			setTopLeftGreyOverlay(Language.get("TRIED_SWITCH_OK_OPT"),5000);			
		else
			setTopLeftGreyOverlay(Language.get("TRIED_SWITCH_OK"),5000);
		eastp.upgradeComplete();
		northp.upgradeComplete();
	}

	/**
	 * Serves both as the yes/no listener and as the worker thread: answering with return code 1
	 * starts the thread, which switches to any transport (-1, -1) off the event thread. A Thread
	 * can be started only once, so recommendTcp creates a new instance for each question.
	 */
	private class TCPSwitchListener extends Thread implements NotificationPanel.NotificationPanelListener{

		@Override
		public void notificationClosed(int returnCode) {
			if (returnCode== 1){
				this.start();
			}
		}

		@Override
		public void run() {
			upgradeStarted(-1,-1);
			if (con.switchTransports(-1,-1))
				upgradeComplete();
			else
				upgradeFailed(false);
		}

	};
	
	/**
	 * (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#recommendTcp()
	 */
	@Override
	public void recommendTcp() {
		northNotificationPanel.showYesNoQuestion(Language.get("TCP_SWITCH_TITLE_ALT"),Language.get("TCP_SWITCH_QUESTION_1_ALT") +"\n" +Language.get("TCP_SWITCH_QUESTION_2_ALT"),new TCPSwitchListener(),false);
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#showSessionInfoDialog()
	 */
	@Override
	public void showSessionInfoDialog(){
		northp.showSessionInfoDialog();
	}
	
	/**
	 * Forces a reconnection without showing the reconnect dialog.
	 */
	public void forceReconnect(){
		// Suppressing the dialog before doReconnect keeps the reconnect silent; silentReconnect
		// and the test reconnect command rely on this.
		reconnectHandler.setShowReconnectDialog(false);
		reconnectHandler.doReconnect();				
	}

	/**
	 * May be set before initGraphics runs; initGraphics then passes it to EastPanel and also calls
	 * disableChat on the new panel.
	 */
	private boolean chatDisabled = false;
	@Override
	public void disableChat() {
		chatDisabled = true;
		System.out.println("[GUI] Disabling chat");
		this.eastp.disableChat();
		northp.disableChat();
	}

	private boolean rdpDisabled = false;
	private String title;
	private DropDownComponent.Notification trackingNotification;
	
	/**
	 * Besides disabling north controls, leaves the remote screen view for file transfer if that
	 * view is current; exceptions there are ignored, and the permission check inside
	 * setFileTransferMode may leave the view unchanged.
	 */
	@Override
	public void disableDesktop() {
		rdpDisabled = true;
		System.out.println("[GUI] Disabling Remote Desktop");
		
		updateContainer(this.mainpanel.centre_panel());
		northp.setControlsEnabled(false);
		if (isRemoteDesktopMode()){
			try {
				setFileTransferMode();
			} catch (Throwable t){}
		}
	}
	
	@Override
	public void setCanUninstallSG(boolean can) {
			northp.setCanUninstallSG(can);
	}
	
	@Override
	public void disableSGManagement() {
		northp.disableSGManagement();
	}

	/**
	 * Removes the tracking notification when one is showing; the field itself is cleared by the
	 * notification's own close listener.
	 */
	public void cancelTracking(){
		centrep.cancelTracking();
		if (trackingNotification!=null){
			northNotificationPanel.removeNotification(trackingNotification);
		}
		
	}
	/**
	 * captures the rectangle that the user has just defined on the screen and tracks it
	 */
	public void captureRectAndTrack() {
		centrep.captureRectAndTrack();
	}
	/**
	 * shows a cancellable message while tracking is running
	 */
	@Override
	public void notifyTrackingStarted() {
        // Only one tracking notification is shown at a time; pressing its Cancel button clears the
        // field, stops tracking and releases the north panel's tracking button.
        if (trackingNotification == null) {
            trackingNotification = northNotificationPanel.showStaticMessage(Language.get("TRACKING_MSG_TRACKING"), null,
                new ArrowAnimatedIcon(), new NotificationPanel.NotificationPanelListener() {
                    @Override
                    public void notificationClosed(int returnCode) {
                        trackingNotification = null;
                        cancelTracking();
                        releaseTrackingButton();
                    }
                }, true, Language.get("CANCEL"));
        }
	}
	/**
	 * Ignored until a controller has been supplied.
	 */
	@Override
	public void setAudioMixer(Mixer mixer){
		if (con!=null){
			con.setMixerForAudioOutput(mixer);
		}
	}
	/**
	 * (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#setSessionInfo(utils.osstats.types.SessionInfo)
	 */
	@Override
	public void setSessionInfo(SessionInfo info){
		eastp.setSessionInfo(info);
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#getFileTransferStats()
	 */
	@Override
	public FileTransferStats getFileTransferStats(){
		// Null before initGraphics has created the file transfer panel.
		if (ftp==null){
			return null;
		}
		return ftp.getFileTransferStats();
	}

	/**
	 * Alerts the technician that the tracked region has changed, flashing the notification until it is closed.
	 */
	@Override
	public void notifyTrackingAlarmed() {
        // The flashing thread is started first, and its constructor brings the frame to the front;
        // it only rings the bell until setNotification below gives it a colour to animate. Closing
        // the notification sets al.die, which ends the thread's loop.
        TrackingNotifyThread al = new TrackingNotifyThread();
        al.start();
        if (trackingNotification != null) {
            northNotificationPanel.removeNotification(trackingNotification);
        }

        trackingNotification = northNotificationPanel.showStaticMessage(Language.get("TRACKING_CHANGE_DETECTED"), null,
                ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"), new NotificationPanel.NotificationPanelListener() {
                    @Override
                    public void notificationClosed(int returnCode) {
                        trackingNotification = null;
                        releaseTrackingButton();
                        al.die = true;
                    }
                }, true, Language.get("CLOSE"));

        al.setNotification(trackingNotification);
    }

	@Override
	public void releaseTrackingButton() {
		northp.releaseTrackingButton();
	}
	/**
	 * (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#sendAllHotkeysToRemoteMachine(boolean)
	 */
	@Override	
	public void sendAllHotkeysToRemoteMachine(boolean sendHotkeys){
		// The two settings are inverses: sending all hotkeys remotely stops Alt+F1..F12 from
		// toggling panels locally, and the centre panel's overlay is switched off to match.
		consumeHotkeysLocally = !sendHotkeys;
		centrep.setUseOverlay(!sendHotkeys);
	}
	
	public void mapKeycodesToKeycodes(){
		centrep.mapKeycodesToKeycodes();
		setTopLeftGreyOverlay(Language.get("MAPPING_KEY_PRESSES"),1000);
	}
	
	public void mapCharactersToCharacters(){
		centrep.mapCharactersToCharacters();
		setTopLeftGreyOverlay(Language.get("MAPPING_TEXT_TYPED"),1000);
	}

	private void setController(ClientController gcon) {
		con = gcon;
	}

	/**
	 * The connection is closed before the controller is terminated; timeoutSession and ExitThread
	 * use the same order.
	 */
	public void terimateSession() {
		con.closeConnection();
		con.terminate();
	}

	/** The technician was inactive for longer than allowed (see ActivityTracker). */
	public void timeoutSession() {
		System.out.println("[GUI] Session timeout exceeded");
		setCentreGreyOverlay(Language.get("SESSION_TIMEOUT_1"), -1);
		terimateSession();
	}

	@Override
	public void init(ClientController gcon) {
	    // The public entry always performs a full initialisation, including focus capture and the
	    // full-screen capability check.
	    init(gcon, false);
	}

	/**
	 * Waits 2000 ms so the splash stays visible, then polls every 200 ms until initGraphics has
	 * created the notification panel, because that panel wraps the centre panel and replaces the
	 * splash. The swap and the requested view change happen on the event thread; an applet GUI has
	 * no splash and does nothing.
	 */
	private class SplashFlipperOffThread extends Thread{
		@Override
		public void run(){
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			while (northNotificationPanel==null){
				System.out.println("[SplashFlipper] Having to wait for notification panel");
				try{
					Thread.sleep(200);
				} catch (Exception e){}
			}

			SwingUtilities.invokeLater(new Runnable(){

				@Override
				public void run() {
					System.out.println("[SplashFlipper] Flipping splash off");
					if (!applet){
						mainwin.flipAllButCenter(true);
						mainpanel.centre_panel().removeAll();
						mainpanel.centre_panel().add(northNotificationPanel.getRootComponent());
						mainpanel.north_panel().revalidate();
						mainwin.getFrame().invalidate();
						mainwin.getFrame().validate();

						setRequestedMode();
					}
				}
			});
		}
	}

	
	/**
	 * When preloadingOnly is true only the controller and panels are set up; focus capture and the
	 * full-screen capability test are left for a later full init.
	 */
	private void init(ClientController gcon, boolean preloadingOnly) {

		setController(gcon);
		initGraphics();
		
		if (preloadingOnly){
			return;
		}

		System.out.println("[GUI] Getting key focus...");
		getKeyFocus();		
		System.out.println("[GUI] Checking full screen...");
		fullscreen_ok = mainpanel.isFullScreenCapable();
		System.out.println("[GUI] Setting screen size...");
		
	}

	public void start(){}
	/**
	 * Kept up to date by windowGainedFocus and windowLostFocus, and used by getKeyFocus so focus
	 * is not grabbed while another window is active.
	 */
	private boolean haveFocus = true;
	@Override
	public boolean hasFocus(){
		return mainpanel.hasFocus();
	}


	@Override
	public void setConnected(boolean connected,String host) {

		// Connected sessions with a title show that title; otherwise the branded application name
		// is used. Under testing the log file name is prefixed, giving for example "session.log
		// Title".
		if (!applet){
			if (connected && title!=null){
				if (JWTesting.amTesting()){
					mainwin.getFrame().setTitle(JWSystem.getMyLogFile().getName() + " " + this.title);			
				} else {
					mainwin.getFrame().setTitle(this.title);			
				}	    
			} else {
				if (JWTesting.amTesting()){
					mainwin.getFrame().setTitle(JWSystem.getMyLogFile().getName() + " " + ClientBranding.get().getApplicationName(false));
				} else {
					mainwin.getFrame().setTitle(ClientBranding.get().getApplicationName(false));
				}
			}
		}
		// For simple gateway sessions a successful connection re-enables reconnect, which
		// stopReconnectsForRemoteClose and quit can switch off.
		if (connected && ClientManagement.isSimpleGateway()){
			reconnectListener.setAllowReconnect();
		}
	}

	@Override
	public NLOptimisationFeed getNLOptimisationFeed() {
		return eastp;
	}

	/**
	 * (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#getNodeLinkStatusListener()
	 */
	@Override
	public NodeLinkStatusListener getNodeLinkStatusListener() {
		return this;
	}

	@Override
	public void setSessionTitle(String title) {
		this.title = title;

	}

	public void updateSessionStats() {
		eastp.updateSessionStats();
	}

	@Override
	public void firstConnect() {
		eastp.firstConnect();
	}

	/**
	 * Runs on every connection, including reconnects: panels are told first, Caps Lock and Scroll
	 * Lock are sent as released so remote lock state starts off, preferences are loaded once, and
	 * the remote OS is requested asynchronously for RemoteMachineInfoListener to fan out.
	 */
	@Override
	public void connected() {
		northp.connected();
		ftp.connected();		
		diag.connected();
		eastp.connected();
		centrep.connected();
		try{
			java.awt.Toolkit.getDefaultToolkit();

			// Any exception, including the NullPointerException raised when no controller is set,
			// is swallowed so the remaining connection steps still run.
			this.con.sendLockingKey(KeyEvent.VK_CAPS_LOCK, false);
			this.con.sendLockingKey(KeyEvent.VK_SCROLL_LOCK, false);
		}catch (Exception e){}

		loadStaticTechnicianPreferences();
		
		Message m = new Message (MSG.COMMAND_GET_MACHINE_INFO);

		if (this.con != null){
			this.con.doAsyncRemoteCommand(new RemoteMachineInfoListener(), m);
		}
		
		if (Testing.amTesting()) {
			JWTesting.reportSuccess("Launch Session");
			JWTesting.reportScreenshot("Launch Session", mainwin.getFrame(), false);
			new Thread(new TestingThread()).start();
		}
		
		// Registers this GUI for mustFailoverTo and prepareForRelaunch callbacks.
		FailoverMonitor.setListener(this);
		
		// Customer details are only loaded when the connected target is a support session rather
		// than another target type.
		if (ConnectedTarget.TARGET instanceof SupportSession){
			diag.cust.load( ((SupportSession)ConnectedTarget.TARGET).getCustomer() );
		}
		
	}

	/**
	 * The switch runs synchronously on the calling thread, showing the in-progress overlay before
	 * it and the success or failure overlay after.
	 */
	@Override
	public void switchTransports(int local,int remote)
	{
		upgradeStarted(local,remote);
		if (con.switchTransports(local,remote))
			upgradeComplete();
		else
			upgradeFailed(false);

	}
	
	/**
	 * Automated test driver started from connected under testing: it can disconnect or quit at
	 * random, hand control to a remote test host, or cycle through transports reporting each
	 * switch and stability result.
	 */
	class TestingThread implements Runnable,JWTestable {

		int connType;
		long connFails;
		@Override
		public void run() {
			System.out.println("[Testing] Testing thread launched");

			// Both do-nothing modes wait a random time below 30000 ms before leaving, the first
			// closing the connection before exiting.
			if (Testing.queryTestingBoolean("TEST_SESSIONS_DO_NOTHING_DISCONNECT")) {
				try {
					Thread.sleep((int) (Math.random()*30000.0));
				} catch (Exception e) {}

				con.closeConnection();
				System.exit(0);

			} else if (Testing.queryTestingBoolean("TEST_SESSIONS_DO_NOTHING_QUIT")) {
				try {
					Thread.sleep((int) (Math.random()*30000.0));
				} catch (Exception e) {}

				System.exit(0);
			}

			// In deferred mode this thread only registers with the remote test controller and
			// returns; later work arrives through call.
			if (Testing.queryTestingBoolean("TEST_TECHUI_LOGIN_DEFER_CONTROL")) {
				String deferHost = JWLaunchProperties.getProperty("TEST_TECHUI_LOGIN_DEFER_TO_HOST");

				System.out.println("[Testing] Deferring control to " + deferHost);

				try {
					JWTestControl.shareJWT(this, deferHost, TestUtils.TESTCONTROL_PORT);
				} catch (IOException x) {
					x.printStackTrace();
				}
				return;
			}

			// The outer loop never repeats because each pass ends with System.exit.
			for (;;) {

				/* First wait for the transport to establish */
				NodeLinkStats stats = con.getLocalSessionStats();
				int currType = stats.type;
				// The transport counts as stable when the type read 60 seconds later matches the
				// previous reading and no switch is in progress; for example readings 1 then 2
				// update currType and wait again, while 2 then 2 break out.
				for (;;) {
					System.out.println("[Testing] Waiting for transport stability (" + currType + ")");
					JWAutomate.sleep(60000);

					stats = con.getLocalSessionStats();
					if (currType == stats.type && !con.isSwitchingTransport()) break;
					currType = stats.type;
				}
				System.out.println("[Testing] Transport stable at (" + currType + "), continuing");

				setCanControlAndView(false, true);

				if (Testing.queryTestingBoolean("TEST_SESSIONS_CHECK_PATCHING")) {
					testSwitchTransportToAllSequentially(false);
				} else if (Testing.queryTestingBoolean("TEST_SESSIONS_CHECK_CONN_STABILITY")) {
					testSwitchTransportToAllSequentially(true);
				}

				JWTesting.reportScreenshot("Session Window", mainwin.getFrame(), true);
				JWTesting.reportScreenshot("East Panel", eastp, true);

				try {
					Thread.sleep(10000);
				} catch (Exception e) {}
				con.closeConnection();
				System.exit(0);
			}
		}
		@Override
		public String getTestableAppName() {
			return TestUtils.APP_TECH_SESSION_GUI;
		}
		/**
		 * Maps test-controller commands onto the transport tests, reconnect, or a connection close
		 * with reconnect disabled; unrecognised commands are ignored.
		 */
		@Override
		public void call(String command, Message m) throws IOException {
			if (command.equals(TestUtils.SS_CMD_terminate)) {
				exit();
			} else if (command.equals(TestUtils.SS_CMD_switchThroughAllTransports)) {
				testSwitchTransportToAllSequentially(false);
			} else if (command.equals(TestUtils.SS_CMD_checkStabilityAllTransports)) {
				testSwitchTransportToAllSequentially(true);				
			} else if (command.equals(TestUtils.SS_CMD_switchToRandomTransport)) {
				testSwitchTransportToRandom(false);
			} else if (command.equals(TestUtils.SS_CMD_checkStabilityRandomTransport)) {
				testSwitchTransportToRandom(true);			
			} else if (command.equals(TestUtils.SS_CMD_reconnect)) {
				forceReconnect();
			} else if (command.equals(TestUtils.SS_CMD_closeconnection)) {
				disableReconnect();
				con.closeConnection();
			}
		}
		@Override
		public void testControlConnectionFailed() {
			System.out.println("[Testing] JWTestControl connection failed, exiting");
			try {
				JWTesting.reportFail("JWTestControl connection failed to Session GUI", "");
			} catch (Throwable t) {
				t.printStackTrace();
			}

			System.exit(1);
		}

		void getCurrentConnectionType() {
			NodeLinkStats stats = con.getLocalSessionStats();
			connType = stats.type;
			System.out.println("[Testing] Current NL connection type is " + connType);
		}

		/**
		 * The timeout is turned into an absolute deadline, so 60000 allows about 30 polls two
		 * seconds apart. On a type change it waits four more seconds and records the current died
		 * count, the baseline checkConnectionStability compares against.
		 */
		boolean checkConnectionSwitched(long TOUT) {

			TOUT = System.currentTimeMillis() + TOUT;

			System.out.println("[Testing] Waiting for NL connection to switch...");

			while (System.currentTimeMillis() < TOUT) {
				JWAutomate.sleep(2000);
				NodeLinkStats stats = con.getLocalSessionStats();
				if (stats.type != connType) {
					System.out.println("[Testing] New NL connection type is " + stats.type + ", was " + connType);
					JWAutomate.sleep(4000);
					connFails = stats.diedTimes;
					return true;
				}	
			}
			System.out.println("[Testing] NL connection has not switched :(");
			return false;
		}

		/**
		 * The link passes if its died count is unchanged after the wait; the baseline comes from
		 * the last successful checkConnectionSwitched, so a switch must run first.
		 */
		boolean checkConnectionStability(long TOUT) {
			System.out.println("[Testing] Checking connection stability (" + (TOUT / 1000) + "s)...");
			JWAutomate.sleep(TOUT);
			NodeLinkStats stats = con.getLocalSessionStats();
			if (connFails == stats.diedTimes) {
				System.out.println("[Testing] Connection stability ok");
				return true;
			}
			System.out.println("[Testing] Connection stability FAILED x" + stats.diedTimes);
			return false;
		}

		/**
		 * UI automation by tooltip, menu and button text; the pauses give each menu or dialog time
		 * to appear before the next action.
		 */
		void openConnectionTuning() {
			JWAutomate.sleep(1500);
			JWAutomate.hitButtonTT(northp, "Tools Menu");
			JWAutomate.sleep(2500);
			JWAutomate.hitMenu(mainwin.getFrame(), "Tune Connection");
			JWAutomate.sleep(4500);
		}
		
		void snapshotConnectionStats(String name) {
			openConnectionTuning();
			northp.testTakeTuningSnapshot(name);
			JWAutomate.hitButton(mainwin.getFrame(), "Close");
			JWAutomate.sleep(1500);
		}

		void changeConnectionTypeViaUI(String match) {
			System.out.println("[Testing] Changing connection type to " + match);
			openConnectionTuning();
			Component sessionTab = JWAutomate.hitTab(mainwin.getFrame(), "Session");
			JWAutomate.sleep(1500);
			JWAutomate.hitList(sessionTab, match);
			JWAutomate.sleep(1500);
			JWAutomate.hitButton(sessionTab, "both");
			System.out.println("[Testing] Hit buttons to change connection type ok");
		}

		void changeConnectionType(int transport) {
			System.out.println("[Testing] Changing connection type to " + transport);
			switchTransports(transport, transport);
		}

		private String getRandomTransport() {

			String tmp[] = {
					"HTTP",
					"UDP via Server",
					"SSL",
					"TCP",
					"UDP Direct"
			};

			return tmp[(int) (Math.random()*tmp.length)];
		}

		/**
		 * The "udp direct" test comes before plain "udp", so "UDP Direct" maps to 0 and "UDP via
		 * Server" to 1; a name matching none of the substrings yields -1, meaning any transport.
		 */
		private int getTransportFor(String name) {

			name = name.toLowerCase();
			if (name.contains("http")) return 4;
			if (name.contains("ssl")) return 3;
			if (name.contains("tcp")) return 2;
			if (name.contains("udp direct")) return 0;
			if (name.contains("udp")) return 1;
			return -1;
		}

		int transportIDs[] = {
				4,
				1,
				3,
				2,
				0
		};
		void testSwitchTransportToRandom(boolean checkStability) {
			String chosen = getRandomTransport();
			testSwitchTransportTo(chosen, checkStability);
		}
		/**
		 * Both the overall and per-transport attempts are reported before switching; if the type
		 * does not change within 60000 the method returns without reporting success or checking
		 * stability.
		 */
		void testSwitchTransportTo(String type, boolean checkStability) {
			JWTesting.reportAttempt("Switch to _Total", "", 120000);
			JWTesting.reportAttempt("Switch to " + type, "", 120000);
			getCurrentConnectionType();
			
			int targetTransport = getTransportFor(type);
			
			System.out.println("[Testing] Identified target transport '" + type + "' as " + targetTransport);
			
			changeConnectionType(targetTransport);
			if (!checkConnectionSwitched(60000L)) {
				return;
			}
			JWTesting.reportSuccess("Switch to _Total");
			JWTesting.reportSuccess("Switch to " + type);
			if (checkStability) {
				testTransportStability(type);
			}
		}
		/**
		 * Eight names repeated 25 times give 200 switches, with i % 8 cycling through the order,
		 * so each transport is reached from several different predecessors.
		 */
		void testSwitchTransportToAllSequentially(boolean checkStability) {
			String order[] = {"HTTP", "UDP via Server", "TCP", "UDP Direct", "UDP via Server", "TCP", "HTTP", "UDP Direct"};
			for (int i=0; i<(order.length * 25); ++i) {
				String next = order[i % order.length];
				testSwitchTransportTo(next, checkStability);
			}
		}
		/**
		 * The 600000 stability wait fits inside the 720000 window reported for the attempt.
		 */
		void testTransportStability(String name) {
			JWTesting.reportAttempt("Stability testing _Total", "", 720000);
			JWTesting.reportAttempt("Stability testing " + name, "", 720000);
			if (!checkConnectionStability(600000L)) {
				return;
			}
			JWTesting.reportSuccess("Stability testing _Total");
			JWTesting.reportSuccess("Stability testing " + name);
		}
	}	
	private class RemoteMachineInfoListener implements CommandResponseListener {

		@Override
		public void response(Message m) 
		{
			// The reply carries the OS base at index 0 and the variant at index 1; remoteOsBase is
			// kept for keyEvent, which maps the native Windows keys according to it.
			remoteOsBase = (Integer) m.get(0);
			remoteOsVariant = (Integer) m.get(1);
			
			System.out.println("[GUI] Remote OS = "+remoteOsBase+" , "+ remoteOsVariant);
			
			northp.setRemoteOS(remoteOsBase, remoteOsVariant);
			eastp.setRemoteOS(remoteOsBase, remoteOsVariant);
			ftp.setRemoteOS(remoteOsBase, remoteOsVariant);
			centrep.setRemoteOS(remoteOsBase, remoteOsVariant);
			diag.setRemoteOS(remoteOsBase, remoteOsVariant);
		}
	}

	/**
	 * Guards against reapplying preferences, since connected also runs after every reconnect and
	 * would otherwise flip the panels again.
	 */
	private boolean loadedPreferencesFirstTime = false;
	private String initialZoomSetting = null;
	private void loadStaticTechnicianPreferences() {
		if (loadedPreferencesFirstTime) return;

		System.out.println("[GUI] Loading static technician preferences");
		boolean showChat = true;
		boolean showMenu = true;
		boolean showStatus = true;
		boolean enableEcho = true;
		boolean showRecording = true;
		// Only the value "off", in any case, hides an element; a missing preference leaves it
		// shown.
		String prop = TechProperties.INSTANCE.getProp(TechProperties.PROP_SHOW_CHAT);
		if (prop!=null && prop.equalsIgnoreCase("off"))
			showChat = false; //we know this pref is the same as keyPressed(F1)

		prop = TechProperties.INSTANCE.getProp(TechProperties.PROP_SHOW_MENU);
		if (prop!=null && prop.equalsIgnoreCase("off"))
			showMenu = false; //we know this pref is the same as keyPressed(F2)

		prop = TechProperties.INSTANCE.getProp(TechProperties.PROP_ENABLE_TEXT_ECHO);
		if (prop!=null && prop.equalsIgnoreCase("off"))
			enableEcho = false;

		prop = TechProperties.INSTANCE.getProp(TechProperties.PROP_SHOW_STATUS);
		if (prop!=null && prop.equalsIgnoreCase("off"))
			showStatus = false; //we know this pref is the same as keyPressed(F3)

		prop = TechProperties.INSTANCE.getProp(TechProperties.PROP_SHOW_RECORDING);
		if (prop!=null && prop.equalsIgnoreCase("off"))
			showRecording = false; 

		// Kept so setScreenImage can reapply the zoom once the first frame arrives, when the image
		// size is known.
		this.initialZoomSetting = TechProperties.INSTANCE.getProp(TechProperties.PROP_ZOOM);

		northp.loadStaticTechnicianPreferences();
		eastp.loadStaticTechnicianPreferences();
		setInitialZoom();

		// Panels start visible, so one toggle hides each; the public keyPressed(int) is used,
		// which does not store the change as a window-mode preference.
		if (!showChat )
			keyPressed(KeyEvent.VK_F1);
		if (!showMenu)
			keyPressed(KeyEvent.VK_F2);		
		if (!showStatus)
			keyPressed(KeyEvent.VK_F3);	
		if (!enableEcho)
			northp.turnOffTextEchoInitial();
		if (!showRecording)
			eastp.hideRecordingButtons();
		
		loadedPreferencesFirstTime = true;
	}


	/**
	 * "0" selects one-to-one, "1" fit all and "2" fit height; any other value changes nothing but
	 * still tells the controller the grab rectangle may have changed.
	 */
	private void setInitialZoom() {
		System.out.println("[SetInitialZoom] Initial Zoom = "+this.initialZoomSetting);

		if (this.initialZoomSetting!=null){
			if (this.initialZoomSetting.equals("0"))
				this.setFitOneToOne();
			else if (this.initialZoomSetting.equals("1"))
				this.setFitAll();
			else if (this.initialZoomSetting.equals("2"))
				this.setFitHeight();
			if (this.con!=null)
				con.notifyGrabRectangleHasChanged();
		}

	}
	/**
	 * Panels are created north, centre, east, then file transfer, diagnostics and command, each
	 * region using a single-cell GridLayout. The notification panel is built last from the centre
	 * panel; SplashFlipperOffThread waits for it before replacing the splash.
	 */
	private void initGraphics() {
		this.northp = new NorthPanel(con,this);	
		this.mainpanel.north_panel().setLayout(new GridLayout(1,1));
		this.centrep =  new CentrePanel(getParentFrame(),con,this);
		this.mainpanel.centre_panel().setLayout(new GridLayout(1,1));
		this.eastp = new EastPanel(con,this, chatDisabled);
		this.mainpanel.east_panel().setLayout(new GridLayout(1,1));

		// Hiding the east panel also hides the north panel's tools menu, and showing it restores
		// the menu.
		eastp.addComponentListener(new ComponentListener(){

			@Override
			public void componentHidden(ComponentEvent e) {
				northp.setToolsMenuVisible(false);
			}

			@Override
			public void componentMoved(ComponentEvent e) {}

			@Override
			public void componentResized(ComponentEvent e) {}

			@Override
			public void componentShown(ComponentEvent e) {
				northp.setToolsMenuVisible(true);
			}

		});

		this.ftp = new FileTransferPanel(con,this);	
		this.diag = new DiagnosticsPanel(con,this);	
		this.clipanel = new CommandPanel(con);
		// Traversal keys are disabled so Tab reaches keyPressed and can be sent to the remote side
		// instead of moving focus.
		focus_holder.setFocusCycleRoot(true);
		focus_holder.setFocusTraversalKeysEnabled(false);
		focus_holder.setPreferredSize(new Dimension(0,1));
		focus_holder.addKeyListener(this);
		focus_holder.addFocusListener(this);
		this.mainpanel.west_panel().setLayout(new GridLayout(1,1));

		centrep.addMouseListener(this);
		centrep.addMouseMotionListener(this);

		// Mouse listeners on both the centre panel and its image panel call getKeyFocus, pulling
		// focus back to the focus holder whenever the pointer moves over the remote screen.
		centrep.img_panel.addMouseListener(this);
		centrep.img_panel.addMouseMotionListener(this);	

		// A toolkit-wide listener receives every mouse-motion event in the application; it drives
		// the drop-down north panel.
		Toolkit.getDefaultToolkit().addAWTEventListener(this.fullscreenListener, AWTEvent.MOUSE_MOTION_EVENT_MASK);

		this.mainpanel.north_panel().add(northp);
		if (this.chatDisabled)
			this.eastp.disableChat();
		this.mainpanel.east_panel().add(eastp);
		this.mainpanel.west_panel().add(this.focus_holder);

		this.northNotificationPanel = new NotificationPanel(centrep);

	}
	/**
	 * Applies the mode chosen in startup once the splash is gone. Modes 1 to 3 are first reset to
	 * 0 so the target method treats the change as leaving the remote screen and saves panel and
	 * refresh state; mode 6 becomes 1 and then setHeadlessMode(true) sets 6. Mode 0 only acts when
	 * remote desktop is disabled.
	 */
	private void setRequestedMode() {
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				if (mode == 0 && rdpDisabled){
					setRemoteScreenMode();
				} else if (mode == 1){
					mode = 0;
					setFileTransferMode();
				} else if (mode == 2){
					mode = 0;
					setDiagnosticsMode();
				} else if (mode == 3){
					mode = 0;
					setVNCMode();
				} else if (mode == 4){
					mode = 4;
					setTerminalMode();
				} else if (mode == 6){
					mode = 1;
					setHeadlessMode(true);
				} else  if (mode == 7) {
					mode = 1;
					setHeadlessMode(false);					
				}
				
			}
		});
	}
	/**
	 * Clears all five regions, collapses the east region and shows only the diagnostics console,
	 * giving keyboard focus to the console.
	 */
	private void setTerminalMode() {
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				
				mainpanel.north_panel().removeAll();
				mainpanel.east_panel().removeAll();
				mainpanel.south_panel().removeAll();
				mainpanel.west_panel().removeAll();
				mainpanel.centre_panel().removeAll();
								
				mainpanel.flipPanel(mainpanel.east_panel(), false);
				mainpanel.centre_panel().add(diag.console.getRootComponent());				
				mainpanel.main_panel().revalidate();
				mainpanel.main_panel().repaint();
				mode = 4;
				modeScreenCapture = 0;
				diag.console.grabFocus();
			}
		});
	}

	/**
	 * Without file transfer permission nothing changes. Otherwise the east region collapses and
	 * the file transfer panel fills the centre; north panel mode and this mode become 6 with file
	 * transfer and 7 without.
	 */
	private void setHeadlessMode(final boolean fileTransfer){

		if (permissions!=null && !permissions.canUseFileTransfer())
			return;

		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				mainpanel.east_panel().removeAll();	
				mainpanel.flipPanel(mainpanel.east_panel(),false);
				mainpanel.centre_panel().removeAll();
				mainpanel.centre_panel().add(ftp);
				if (fileTransfer){
					northp.setMode(6);
				} else {
					northp.setMode(7);
				}
				mainpanel.centre_panel().revalidate();
				mainpanel.centre_panel().repaint();

				
				if (fileTransfer){
					mode = 6;					
				} else {
					mode = 7;										
				}
				
			}
		});
	}

	/**
	 * Does nothing while the window is inactive or the focus holder already has focus; every mouse
	 * event on the remote screen calls this.
	 */
	public void getKeyFocus() {
		if (haveFocus && !focus_holder.hasFocus()) {
			focus_holder.grabFocus();
			focus_holder.requestFocus();
		}
	}
	long t = 0;

	@Override
	public void showServerDisabledMessage(){
	}
	
	public void setDesktopScreenGray(boolean grey){
		centrep.img_panel.setGrayScale(grey);
	}

	@Override
	public void keyLayoutAvailable() {
		northp.keyLayoutAvailable();
	}

	@Override
	public Rectangle getGrabRectangle() {
		return centrep.getGrabRectangle();
	}

	@Override
	public void addMessage(String user, String host, String message) {
		eastp.addMessage(user, host, message);
		northp.incrementChatCount();
		
		System.out.println("Added message " + user + "@" + host + ": " + message);
		
		// Only messages not from a technician play the configured chat sound; a missing sound or
		// any playback error leaves the chat itself unaffected.
		if (!eastp.chatPanel.isTechnicianMessage(user, host)){
			
			try {
				SampledSound chatNotificationSound = NotificationOptionsPanel.getChatNotificationSound(TechProperties.INSTANCE.getMyProperties());
				System.out.println("[GUI] Notifying technician with sound " + chatNotificationSound);
				if (chatNotificationSound!=null){			
					SHSounds.play(chatNotificationSound);
				}
			} catch (Throwable t){
				System.out.println("[GUI] Unable to play new chat sound (" + t.getMessage() + ")");

			}
		}
		
	}

	public void setDefaultMode(){
		setRemoteScreenMode();
	}

	@Override
	public String getChatText() {
		return eastp.getChatText();
	}

	/**
	 * Tells the remote side to turn VNC off before showing the remote screen. It then restores the
	 * east panel and auto refresh if leaving the remote screen for file transfer or diagnostics
	 * had hidden or paused them.
	 */
	public void setRemoteScreenMode() {
		Message vncMessage = new Message(MSG.COMMAND_SWITCH_VNC);
		vncMessage.append(false);
    	if (this.con != null){
        	this.con.doAsyncRemoteCommand(new IgnoredCommandResponseListener(), vncMessage);
        }
		
		SwingUtilities.invokeLater(new Runnable(){
			
			@Override			
			public void run() {
				mainpanel.centre_panel().removeAll();
				mainpanel.centre_panel().add(centrep);
				northp.setMode(0);
				mainpanel.centre_panel().revalidate();
				mainpanel.centre_panel().repaint();
				// was_on and was_updating are set when leaving mode 0, so this undoes exactly what
				// that switch changed and then clears the east flag.
				if (!east_on && was_on) {
					was_on = false;
					keyPressed(KeyEvent.VK_F1);
				}
				if (northp.getAutoRefresh() == false && was_updating) {
					northp.trySetAutoRefreshState(true);
				}
				centrep.setShowScreenImage(true);		
				centrep.repaint();	
				mode = 0;
				modeScreenCapture = 0;
			}
		});

	}

	/**
	 * The disconnect command is only sent when a controller exists, but the local VNC state is
	 * always cleared and the view returns to the remote screen.
	 */
	public void disconnectVNCSession() {
		if (this.con != null) {
			Message vncMessage = new Message(MSG.COMMAND_DISCONNECT_VNC);
			this.con.doAsyncRemoteCommand(new IgnoredCommandResponseListener(), vncMessage);
		}
		vncSessionIsActive = false;
		northp.setIsRunningVNCSession(false);
		setRemoteScreenMode();
	}

	private boolean vncSessionIsActive = false;
	/**
	 * Runs in two phases: with no active session it asks for host and port, sends the switch
	 * request and continues in GetVNCCredentialsCommandListener; after a successful login
	 * ErrorDialogCommandListener marks the session active and calls this again, taking the second
	 * branch to show the screen in mode 3. A null host or port returns to the remote screen view.
	 */
	public void setVNCMode() {
		
		if(!vncSessionIsActive) {
			VNCConnectGlassDialog dialog = new VNCConnectGlassDialog();
			dialog.showDialog(getParentFrame());
			if (dialog.isOK() == true) {
				String hostname = dialog.getVNCHostname();
				String port = dialog.getVNCPort();
				if (hostname == null || port == null) {
					setRemoteScreenMode();
				} else {
					Message vncMessage = new Message(MSG.COMMAND_SWITCH_VNC);
					vncMessage.append(true);
					vncMessage.append(hostname);
					vncMessage.append(port);

					// Only the literal loopback names count as local.
					if (hostname.equals("127.0.0.1") || hostname.equals("localhost") ) {
						northp.setVNCLocalStatus(true);
					}
					else {
						northp.setVNCLocalStatus(false);
					}
					
					this.con.doAsyncRemoteCommand(new GetVNCCredentialsCommandListener(), vncMessage);
				}
			}
		} else {
			SwingUtilities.invokeLater(new Runnable(){
				
				@Override			
	    		public void run() {
					mainpanel.centre_panel().removeAll();
					mainpanel.centre_panel().add(centrep);
					mainpanel.centre_panel().revalidate();
					mainpanel.centre_panel().repaint();	

					if (!east_on && was_on) {
						was_on = false;
						keyPressed(KeyEvent.VK_F1);
					}
					if (northp.getAutoRefresh() == false && was_updating) {
						northp.trySetAutoRefreshState(true);
					}
					centrep.setShowScreenImage(true);
					centrep.repaint();
					
					mode = 3;
					modeScreenCapture = 3;
					northp.setMode(mode);

				}
			});
			
		}

		
		
	}	
	
	/**
	 * An error reply carries host, port and an optional message at indices 0 to 2. A normal
	 * reply's first field is the VNC security type; type 2 opens the credentials dialog with true
	 * passed to its constructor. Leaving both username and password empty returns to the remote
	 * screen view.
	 */
	private class GetVNCCredentialsCommandListener implements CommandResponseListener{
		@Override
		public void response(Message m) {
			if (m.getType() == MSG.ERROR) {
				String hostname = m.getAsString(0);
				String port = m.getAsString(1);
				String message = null;
				if (m.length() > 2) message = m.getAsString(2);
				ErrorDialogs.ErrorGlassDialog dialog = new ErrorDialogs.ErrorGlassDialog(getParentFrame(), Language.get("VNC_CANNOT_CONNECT_TITLE"));
				dialog.setText(Language.get("VNC_CANNOT_CONNECT_MSG", new Object[]{hostname + ":" + port}), message, null);
				dialog.showDialog();
			} else {
				int securityType = m.getAsInt(0);
				System.out.println("[GUI] Detected VNC security type as " + securityType);
				VNCCredentialsGlassDialog dialog = new VNCCredentialsGlassDialog(securityType == 2);
				dialog.showDialog(getParentFrame());
				if ((dialog.getVNCPassword() == null) && (dialog.getVNCUsername() == null)) {
					setRemoteScreenMode();
				} else {
					Message vncMessage = new Message(MSG.COMMAND_LOGIN_VNC);
					vncMessage.append(dialog.getVNCUsername());
					vncMessage.append(dialog.getVNCPassword());
					con.doAsyncRemoteCommand(new ErrorDialogCommandListener(), vncMessage);
				}
			}
		}

	}

	/**
	 * Handles the login reply: an error shows the authentication failure with the optional message
	 * at index 0, otherwise the session is marked active and the VNC view is shown.
	 */
	private class ErrorDialogCommandListener implements CommandResponseListener {
		@Override
		public void response(Message m) {
			if (m.getType() == MSG.ERROR) {
				String message = null;
				if (m.length() > 0) message = m.getAsString(0);
				ErrorDialogs.ErrorGlassDialog dialog = new ErrorDialogs.ErrorGlassDialog(getParentFrame(), Language.get("VNC_CANNOT_CONNECT_TITLE"));
				dialog.setText(Language.get("VNC_CANNOT_AUTHENTICATE_MSG"), message, null);
				dialog.showDialog();
			} else {
				setCentreGreyOverlay(Language.get("VNC_CONNECT_OK"),2000);
				vncSessionIsActive = true;

				// setVNCMode is rerun on the event thread after the north panel is told the
				// session is running, so its second branch sees vncSessionIsActive already true.
				SwingUtilities.invokeLater(new Runnable(){
					
					@Override			
		    		public void run() {
						northp.setIsRunningVNCSession(true);
						setVNCMode(); //the session is now active, so re-run this function to trigger the screen change
					}					
				});
			}
		}
	}

	
	/**
	 * Saved only when leaving the remote screen view, and read when setRemoteScreenMode or the VNC
	 * view returns to it.
	 */
	private boolean was_on = false;
	private boolean was_updating = false;
	private boolean canControl;
	
	/**
	 * Without diagnostics permission nothing changes.
	 */
	public void setDiagnosticsMode() {

		if (permissions!=null && !permissions.canUseDiagnostics() ){
			return;
		}

		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				mainpanel.centre_panel().removeAll();
				mainpanel.centre_panel().add(diag);
				mainpanel.centre_panel().revalidate();
				mainpanel.centre_panel().repaint();			
				// State is saved only when coming from the remote screen; moving from file
				// transfer to diagnostics keeps the values saved on the first switch, so returning
				// still restores them.
				if (mode == 0) {
					if (east_on) {
						was_on = true;
						keyPressed(KeyEvent.VK_F1);
					} else {
						was_on = false;
					}
					if (northp.getAutoRefresh() == true) {
						was_updating = true;
						northp.trySetAutoRefreshState(false);
					} else {
						was_updating = false;
					}
				}
				
				mode = 2;
				northp.setMode(mode);
				diag.hasReceivedFocus();
			}
		});

	}
	
	private boolean isRemoteDesktopMode(){
		return mode == 0;
	}

	/**
	 * Same structure as setDiagnosticsMode, gated by the file transfer permission and ending in
	 * mode 1.
	 */
	public void setFileTransferMode() {

		if (permissions!=null && !permissions.canUseFileTransfer() )
			return;
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				mainpanel.centre_panel().removeAll();
				mainpanel.centre_panel().add(ftp);
				mainpanel.centre_panel().revalidate();
				mainpanel.centre_panel().repaint();
				if (mode == 0){
					if (east_on){
						was_on = true;
						keyPressed(KeyEvent.VK_F1);
					} else {
						was_on = false;
					}
					if (northp.getAutoRefresh() == true){
						was_updating = true;
						northp.trySetAutoRefreshState(false);
					} else {
						was_updating = false;
					}
				}

				mode = 1;
				northp.setMode(mode);
			}
		});

	}
	
	@Override
	public void updateFTPJobFinished(int jobID){
		ftp.updateFTPJobFinished(jobID);
	}

	@Override
	public void updateFTPProgress(int jobID, boolean upload,String dir,String file,long sent, long max,long totalSent)
	{

		ftp.updateFTPProgress(jobID, upload,dir,file,sent,max,totalSent);

	}

	@Override
	public void updateFTPProgress(int jobID, long totalSize) {
		ftp.updateFTPProgress(jobID, totalSize);
	}

	@Override
	public void updateFTPProgressError(int jobID, String message) {
		ftp.updateFTPProgressError(jobID, message);		
	}
	/**
	 * Fans the control and view rights out to the centre, east, file transfer and diagnostics
	 * panels; the north panel is not included.
	 */
	@Override
	public void setCanControlAndView(boolean canControl, boolean canView) {
		System.out.println("[GUI] Set control and view " + canControl + ", " + canView);

		centrep.setCanControlAndView(canControl, canView);
		eastp.setCanControlAndView(canControl, canView);
		ftp.setCanControlAndView(canControl, canView);
		diag.setCanControlAndView(canControl, canView);
	}

	@Override
	public void setTextEcho(boolean b){
		this.centrep.setTextEcho(b);
	}
	@Override
	public void setTyping(String text){
		this.centrep.setTyping(text);
	}

	/**
	 * Under testing, unless control is deferred to another host, each overlay message also
	 * produces a screenshot report named after the message.
	 */
	@Override
	public void setTopLeftGreyOverlay(String message,long waitFor){

		centrep.showTopLeftGreyOverlayHint(message,waitFor);
		if (JWTesting.amTesting() && JWTestControl.amDeferred() == false) {
			JWTesting.reportScreenshot("Session Message '" + message + "'", mainwin.getFrame(), true);
		}
	}
	@Override
	public void setCentreGreyOverlay(String message,long waitFor){

		centrep.showCentreGreyOverlayHint(message,waitFor);
		if (JWTesting.amTesting() && JWTestControl.amDeferred() == false) {
			JWTesting.reportScreenshot("Session Message '" + message + "'", mainwin.getFrame(), true);
		}
	}

	private boolean updateWarningIsUp = false;
	private final Object uwt_LOCK = new Object();
	private UpdateWarningThread uwt = null;
	
	/**
	 * Waits 30000 ms, shows a modal update warning while updateWarningIsUp is true, then clears
	 * uwt under uwt_LOCK; an exception during the wait or dialog only resets the flag.
	 */
	class UpdateWarningThread extends Thread{

		final boolean showMessage = true;

		@Override
		public void run(){
			try{
				Thread.sleep(30000);
				boolean tmp =  showMessage;
				synchronized(uwt_LOCK){
					tmp = true;
				}
				if (tmp){
					updateWarningIsUp = true;
					SHGlassOptionPane.showMessageDialog(getParentFrame(), Language.get("UPDATE_WARNING_1")+"\n"+ Language.get("UPDATE_WARNING_2"),Language.get("UPDATE_WARNING_TITLE"),ImageLoader.getImageIcon("images/svg/dialogs/information.svg,48"));
					updateWarningIsUp = false;
				}
				synchronized(uwt_LOCK){
					uwt = null;
				}
			}catch(Exception e){
				updateWarningIsUp = false;
			}

		}


	}

	public void promptTest(){
		northNotificationPanel.showOkWarning("TEST","TEST1\nTEST2",null,true);		
	}

	/**
	 * The move-failure warning is shown at most once for the life of this GUI.
	 */
	private boolean alreadyPromptedForMmoveFailure = false;

	@Override
	public void promptMmoveFailure(){
		if (alreadyPromptedForMmoveFailure==false){
			alreadyPromptedForMmoveFailure = true;
			northNotificationPanel.showOkWarning(Language.get("MMOVE_FAILURE_TITLE"),Language.get("MMOVE_FAILURE_1"),null,true);
		}
	}

	/**
	 * A return code of 1 sends the console switch command; other answers do nothing.
	 */
	private class RDPSwitchListener implements NotificationPanel.NotificationPanelListener{
		@Override
		public void notificationClosed(int returnCode) {
			if (returnCode == 1){
				Message m = new Message(MSG.COMMAND_SWITCH_RDP_CONSOLE);
				con.doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);
			}
		}
	}

	/**
	 * Only connections to a machine are asked; connectSettings comes from startup.
	 */
	@Override
	public void promptForRdpConsoleSwitch() {
		
		if (connectSettings.isMachine==false)
			return;
				
		//account for launching on default console.
		String inSessionProp = JWLaunchProperties.getProperty("launch_in_specific_session");
		
		// The question is skipped when the launch property requests a specific session with any
		// value other than "false".
		if (inSessionProp==null || inSessionProp.equals("false") ){
			northNotificationPanel.showYesNoQuestion(Language.get("RDP_SWITCH_TITLE_ALT"),Language.get("RDP_SWITCH_QUESTION_1B") +"\n" +Language.get("RDP_SWITCH_QUESTION_2_ALT"),new RDPSwitchListener(),false);
		}
	}

	@Override
	public void setScreenImage(BufferedImage screen,Rectangle[] updatedRegions){
		centrep.setScreenImage(screen, updatedRegions);

		// The stored zoom is applied on the first frame only and then cleared, so later frames
		// never reset a zoom the technician has changed.
		if (this.initialZoomSetting!=null){
			setInitialZoom();
			this.initialZoomSetting = null;
		}

	}

    @Override
    public void clearScreenImage() {
        centrep.clearScreenImage();
    }

    /**
     * These hold the last remote width, height and screen count; the x and y arguments of
     * setScreenSize are not stored.
     */
    private int SCREEN_X = 0;
    private int SCREEN_Y = 0;
    private int SCREEN_COUNT = 0;
    private int SCREEN_REMOTE_SCALING_PERCENTAGE = 100;

	@Override
    public void setScreenSize(int x,int y,int w,int h, ScreenDimension[] screens, int remoteScalingPercentage) {
    	// A repeat call with the same width, height and number of screens returns at once; for
    	// example 1920x1080 with two screens sent twice updates the panels once.
    	if (SCREEN_X == w && SCREEN_Y == h && SCREEN_COUNT == screens.length) {
    		return;
    	} else {
    		SCREEN_X = w; SCREEN_Y = h;
        	SCREEN_COUNT = screens.length;
    		SCREEN_REMOTE_SCALING_PERCENTAGE = remoteScalingPercentage;
    	}
		
		centrep.setScreenSize(w,h,screens, SCREEN_REMOTE_SCALING_PERCENTAGE);
		northp.setScreenSize(w,h,screens);
		if (VideoRecorder.getInstance()!=null){
			VideoRecorder.getInstance().setScreenSize(w,h);
		}
	}

	/**
	 * The duplicate back-connection is only requested after the technician confirms the dialog.
	 */
	public void startDuplicateConnection(){
		
		boolean isOk = SHGlassOptionPane.showOkCancelDialog(
            getParentFrame(),
            Language.get("DUPLICATE_SESSION_MESSAGE"),
            Language.get("START_DUPLICATE_SESSION"),
            ImageLoader.getImageIcon("images/svg/arrows/split.svg,48"),
            Language.get("DUPLICATE_SESSION_OK") );

		if (isOk){
			con.requestDuplicateBackConnection();
		}
	}

	@Override
	public void exportScreen() {
		centrep.exportScreen();
	}
	/**
	 * Null for an applet, so dialogs created with it have no owner frame.
	 */
	@Override
	public JFrame getParentFrame(){
		if (!applet)
			return mainwin.getFrame();
		else
			return null;
	}

	@Override
	public void setPointerLocation(int x, int y)
	{
		centrep.setPointerLocation(x,y);
	}

	@Override
	public void addProgramPrintout(String data) {
		clipanel.addResponse(data);
	}

	@Override
	public void doLicenseWait(int eval_uses, int eval_wait) {
	}

	@Override
	public String requestMachinePassword() {

		final String pass = RemoteMachinePasswordDialog.showPasswordDialog(mainwin.getFrame());

		// Cancelling the password dialog suppresses the reconnect dialog and returns an empty
		// string rather than null to the caller.
		if (pass == null){
			reconnectHandler.setShowReconnectDialog(false);
		}

		if (pass==null){
			return "";
		}
		return pass;
	}

	/**
	 * If revalidate throws, the container is only invalidated; the repaint happens either way.
	 */
	private void updateContainer(JComponent c){
		try{
			c.revalidate();
		}catch (Exception x){
			c.invalidate();
		}
		c.repaint();
	}

	/**
	 * The focus holder is shown at 0x1 while any of the south, pinned north or east panels is
	 * visible and shrunk to 0x0 once all three are off; west_on prevents redundant relayouts.
	 */
	private void flipWest() {
		if (!south_on && !north_always_on && !east_on){
			//everything else is off, hide the focus holder
			if (west_on){
				west_on = false;
				this.focus_holder.setPreferredSize(new Dimension(0,0));
				updateContainer(this.mainpanel.west_panel());
			}
		} else {
			//something is on, show the focus holder again
			if (!west_on) {
				west_on = true;
				this.focus_holder.setPreferredSize(new Dimension(0,1));
				updateContainer(this.mainpanel.west_panel());
			}
		}
	}
	/**
	 * With local hotkeys enabled, Alt combined with F1, F2, F3 or F12 toggles the local UI and is
	 * not forwarded; any other key, including other Alt combinations, goes to the centre panel for
	 * the remote side. The Alt key itself is consumed after forwarding.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		if (com.syrorio.CentralDebugging.GUI_KEY_EVENTS_DEBUG)
			System.out.println("[GUI] KeyPressed: " + e + " hotkeys:"+consumeHotkeysLocally);
		
		int kcode = e.getKeyCode();
		
		if (consumeHotkeysLocally && e.isAltDown()){
			if (!keyPressed(kcode,true)){
				centrep.keyPressed(e);
			}
		} else {
			centrep.keyPressed(e);
		}		
		if (kcode==KeyEvent.VK_ALT){
			e.consume();
		}
	}

	
	/**
	 * Source component for key events created from the native keyboard hook.
	 */
	private static final JComponent NATIVE_UTILS_SOURCE = new JPanel();
	
	/**
	 * Handles a panel or full screen hotkey without recording it as a user preference.
	 */
	public boolean keyPressed(int kcode) {
		// Used by code-driven toggles such as preference loading and full screen, which should not
		// overwrite the stored per-mode preferences.
		return keyPressed(kcode,false);
		
	}
	/*
	 * Handles the panel and full screen hotkeys. When isUser is set the new panel state
	 * is stored as a preference for the current window mode.
	 */
	private boolean keyPressed(int kcode, boolean isUser) {
		
		// F1 toggles east, F2 switches the north panel between pinned and drop-down, F3 toggles
		// south and F12 toggles full screen; each of these four returns true even when F12 changes
		// nothing, and any other key returns false so the caller forwards it.
		if (kcode == KeyEvent.VK_F1) {
			System.out.println("[GUI] Flipping east panel to " + !east_on);
			
			east_on = !east_on;
			flipWest();
			mainpanel.flipPanel(mainpanel.east_panel(),east_on);
			if (isUser){
				prefChanged("EAST_PANEL", east_on);
			}
		} else if (kcode== KeyEvent.VK_F2){
			
			System.out.println("[GUI] Flipping north panel. Currently always on is " + north_always_on);
			
			// F2 does not hide the north panel outright: turnOffNorthPanel switches it to
			// drop-down mode, where FullscreenMouseMotionListener reveals it near the top edge.
			if (north_always_on == false) {
				turnOnNorthPanel();
			} else {
				turnOffNorthPanel();
			}
			
			if (isUser){
				prefChanged("NORTH_PANEL", north_always_on);
			} 
		} else if (kcode==KeyEvent.VK_F3){
			System.out.println("[GUI] Flipping south panel");
			
			south_on = !south_on;
			flipWest();
			mainpanel.flipPanel(mainpanel.south_panel(), south_on);					
			if (isUser){
				prefChanged("SOUTH_PANEL", south_on);
			}
		} else if (kcode==KeyEvent.VK_F12){
			System.out.println("[GUI] Flipping full screen mode");

			// Full-screen toggling needs the TabbedWindow frame, so it is ignored for an applet.
			if (!applet) {

				try {
					// A frame mode of 2 is treated as windowed and enters full screen; modes 0 and
					// 1 are treated as full screen and exit it, and full screen is only entered or
					// exited when fullscreen_ok is set.
					int mode = mainwin.getFrame().getMode();
					if (fullscreen_ok) {
						if (mode == 2) {
							this.enterFullScreen(true,true);
						} else if (mode == 1 || mode == 0) {
							this.exitFullScreen(true);
						}
					}
					System.out.println("[GUI] Done Flipping full screen mode");
				}
				catch (Throwable t) {
					System.out.println("[GUI] Error switching on fullscreen mode");
					t.printStackTrace();
				}
			}
		} else {
			// unknown key, return false
			return false;
		}
		
		// true if were a known key code, false otherwise.
		return true;
	}
	
	/**
	 * Records panel state so exitFullScreen can restore it, then hides visible panels by toggling
	 * them. The north panel is only switched to drop-down when forceDropDown is set, and the
	 * window itself only changes when modifyFullScreenState is set; the native full-screen
	 * callback passes false for both because the platform already resized the window. Saved
	 * full-screen preferences are applied last and may show panels again.
	 */
	private void enterFullScreen(boolean modifyFullScreenState, boolean forceDropDown){
		//set east, north panels to off                         
						
		east_on_prev = east_on;
		north_on_prev = north_always_on;
		south_on_prev = south_on;

		if (east_on){
			keyPressed(KeyEvent.VK_F1);
		}
		if (forceDropDown && north_always_on){
			keyPressed(KeyEvent.VK_F2);
		}
		if (south_on){
			keyPressed(KeyEvent.VK_F3);
		}
		centrep.setFullScreen(true);
		if (modifyFullScreenState){
			mainwin.setFullScreen(true);
		}
		try{
			if (fullscreen.get("MODIFIED")){
				applyPrefs(fullscreen);
			}
		} catch (NullPointerException npe){
			//"MODIFIED" has not been set yet
		}
		mainwin.getFrame().repaint();
	}
	
	/**
	 * Only panels that were visible before full screen and are hidden now are toggled back on, so
	 * a panel opened during full screen is left as it is.
	 */
	private void exitFullScreen(boolean modifyFullScreenState){
		centrep.setFullScreen(false);
		if (modifyFullScreenState){
			mainwin.setFullScreen(false);
		}
		if (!east_on && east_on_prev){
			keyPressed(KeyEvent.VK_F1);
		}
		if (!north_always_on && north_on_prev){
			keyPressed(KeyEvent.VK_F2);
		}
		if (!south_on && south_on_prev){
			keyPressed(KeyEvent.VK_F3);
		}
		try{
			if (windowed.get("MODIFIED")){
				applyPrefs(windowed);
			}
		} catch (NullPointerException npe){
			//"MODIFIED" has not been set yet
		}
		mainwin.getFrame().repaint();
	}
	
	/**
	 * All panels start visible; the _prev fields hold the state captured by enterFullScreen.
	 */
	private boolean north_on_prev = true;
	private boolean east_on_prev = true;
	private boolean south_on_prev = true;
	private boolean north_always_on = true;
	private boolean east_on = true;
	private boolean south_on = true;
	private boolean west_on = true;
	private boolean fullscreen_ok = false;
	/**
	 * True lets Alt+F-key hotkeys control the local window; sendAllHotkeysToRemoteMachine(true)
	 * sets it false.
	 */
	private boolean consumeHotkeysLocally = true;

	/**
	 * Only acts while in full screen, modes 0 or 1; F12 then toggles back to windowed.
	 */
	@Override
	public void disableFullScreenMode(){
		int mode = mainwin.getFrame().getMode();
		if (mode==1 || mode==0){			
			keyPressed(KeyEvent.VK_F12);
		}
	}
	
	/**
	 * Panel preferences are kept separately for windowed and full-screen use, and enterFullScreen
	 * and exitFullScreen apply the matching set.
	 */
	private final GUIPrefs windowed = new GUIPrefs();
	private final GUIPrefs fullscreen = new GUIPrefs();
	private TechGroupPermissions permissions;
	private TransientTechUser techUser;
	
	/**
	 * The current frame mode picks the set that is written, and the other set is filled only where
	 * it has no value yet. Example: hiding the east panel while windowed stores EAST_PANEL false
	 * in windowed and, if full screen had no EAST_PANEL, there too, so the first full-screen entry
	 * also hides it.
	 */
	private void prefChanged(String pref, boolean value) {

		int mode = mainwin.getFrame().getMode();

		if (mode == 2){
			//set explicitly in windowed mode, every pref set should be applied
			windowed.set(pref, value);
			windowed.set("MODIFIED", true);
			//if we haven't used fullscreen, fill the fullscreen pref from this one
			if (!fullscreen.exists(pref)){
				fullscreen.set(pref, value);
				fullscreen.set("MODIFIED", true);				
			}
		} else {
			//we're using fullscreen. make a note to remember the same when this screen loads.
			fullscreen.set(pref, value);
			fullscreen.set("MODIFIED", true);
			//if windowed isn't set, use the same prefs as fullscreen
			if (!windowed.exists(pref)){
				windowed.set(pref, value);
				windowed.set("MODIFIED", true);
			}
		}
	}

	/**
	 * A panel is toggled only when its stored value differs from its current state, and panels
	 * with no stored value are left unchanged.
	 */
	private void applyPrefs(GUIPrefs prefs) {
		//used to close the gaps between prefs and what is set.

		//guiPreferences can have null values, if they're null we do nothing.
		if (prefs.exists("NORTH_PANEL")){
			boolean north = prefs.get("NORTH_PANEL");			
			if (north){
				if (this.north_always_on==false){
					keyPressed(KeyEvent.VK_F2);
				}
			} else {
				if (this.north_always_on==true){
					keyPressed(KeyEvent.VK_F2);
				}
			}
		}
		if (prefs.exists("EAST_PANEL")){
			boolean east = prefs.get("EAST_PANEL");
			if (east){
				if (this.east_on==false){
					keyPressed(KeyEvent.VK_F1);					
				}
			} else {
				if (this.east_on==true){
					keyPressed(KeyEvent.VK_F1);
				}
			}
		}
		if (prefs.exists("SOUTH_PANEL")){
			boolean south = prefs.get("SOUTH_PANEL");
			if (south){
				if (this.south_on==false){
					keyPressed(KeyEvent.VK_F3);
				}
			} else {
				if (this.south_on==true){
					keyPressed(KeyEvent.VK_F3);
				}
			}
		}
	}
	
	/**
	 * north_always_on true means the north panel is pinned; false puts it in drop-down mode. Both
	 * methods return early when already in the requested state.
	 */
	@Override
	public void turnOnNorthPanel(){
		if (this.north_always_on==false){
			this.north_always_on = true;
			mainwin.setDropDownNorthPanel(false);
		}
	}
	
	@Override
	public void turnOffNorthPanel() {
		if (this.north_always_on){
			this.north_always_on = false;
			mainwin.setDropDownNorthPanel(true);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		if (CentralDebugging.GUI_KEY_EVENTS_DEBUG)
			System.out.println("[GUI] KeyReleased: " + e);
		centrep.keyReleased(e);
	}
	@Override
	public void keyTyped(KeyEvent e) {
		centrep.keyTyped(e);
	}
	/**
	 * Each mouse event over a registered component pulls keyboard focus back to the focus holder.
	 */
	@Override
	public void mouseEntered(MouseEvent e)
	{
		getKeyFocus();
	}
	@Override
	public void mouseExited(MouseEvent e)
	{
		getKeyFocus();
	}
	@Override
	public void mouseClicked(MouseEvent e)
	{
		getKeyFocus();
	}
	@Override
	public void mousePressed(MouseEvent e)
	{
		getKeyFocus();
	}
	@Override
	public void mouseReleased(MouseEvent e)
	{
		getKeyFocus();
	}
	@Override
	public void mouseDragged(MouseEvent e)
	{
		getKeyFocus();
	}
	@Override
	public void mouseMoved(MouseEvent e)
	{
		getKeyFocus();
	}

	/**
	 * The focus holder's colour shows whether key input is being captured: cyan with focus, black
	 * without.
	 */
	@Override
	public void focusGained(FocusEvent e) {
		focus_holder.setBackground(got_focus);
		focus_holder.repaint();	
	}
	@Override
	public void focusLost(FocusEvent e) {
		focus_holder.setBackground(not_focus);
		focus_holder.repaint();
	}
	@Override
	public void windowActivated(WindowEvent e) {}

	@Override
	public void windowClosed(WindowEvent e) {}

	/**
	 * Closing goes through quit, which may refuse and leave the window open because the frame's
	 * default close operation does nothing.
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		quit();
	}

	@Override
	public void windowDeactivated(WindowEvent e) {}

	@Override
	public void windowDeiconified(WindowEvent e) {}

	@Override
	public void windowIconified(WindowEvent e) {}

	@Override
	public void windowOpened(WindowEvent e) {}

	/**
	 * Hides and disposes the frame, starts ExitThread to close the connection in parallel, waits
	 * 4000 ms and then exits; every step has its own catch so one failure does not skip the rest,
	 * and Runtime.exit is a second attempt after System.exit.
	 */
	private void exit(){
		System.out.println("*** GUI Exit***");
		try{
			mainwin.setVisible(false);			
			mainwin.getFrame().dispose();
		}catch (Throwable t){try{t.printStackTrace();} catch (Throwable e){}}
		try{
			new ExitThread().start();
		}catch (Throwable t){try{t.printStackTrace();} catch (Throwable e){}}

		try{
			Thread.sleep(4000);
		}catch (Throwable t){try{t.printStackTrace();} catch (Throwable e){}}

		try{
			System.exit(0);
		}catch (Throwable t){try{t.printStackTrace();} catch (Throwable e){}}
		try{
			Runtime.getRuntime().exit(0);
		}catch (Throwable t){try{t.printStackTrace();} catch (Throwable e){}}
	}


	/**
	 * Closes and terminates the connection, hides the window and exits after 2000 ms; whichever of
	 * this thread and exit calls System.exit first ends the process.
	 */
	private class ExitThread extends Thread{
		@Override
		public void run(){
			try{
				con.closeConnection();
				con.terminate();
				mainwin.setVisible(false);
			}catch (Throwable t){try{t.printStackTrace();} catch (Throwable e){}}
			try{
				Thread.sleep(2000);
			}catch (Throwable t){try{t.printStackTrace();} catch (Throwable e){}}
			try{
				System.exit(0);
			}catch (Throwable t){try{t.printStackTrace();} catch (Throwable e){}}
			try{
				Runtime.getRuntime().exit(0);
			}catch (Throwable t){try{t.printStackTrace();} catch (Throwable e){}}
		}
	}
	/**
	 * linkOK becomes false so quit reports the session as inactive; panel errors are swallowed so
	 * ReconnectHandler is always informed.
	 */
	@Override
	public void linkDead(NodeLink link,String reason) {
		System.out.println("[GUI] Link Dead ("+ link +") " + reason);
		linkOK = false;
		try{
			centrep.linkDead(link,reason);
		} catch (Throwable e){}
		try{
			eastp.linkDead(link,reason);
		} catch (Throwable e){}
		reconnectHandler.nodeLinkDead();
	}

	@Override
	public void linkDown(NodeLink link,Throwable reason) {
		System.out.println("[GUI] Link Down ("+ link +") " + reason);
		linkOK = false;
		try{
			centrep.linkDown(link,reason);
		} catch (Throwable e){}
		try{
			eastp.linkDown(link,reason);
		} catch (Throwable e){}		
		reconnectHandler.nodeLinkDown();
	}

	@Override
	public void linkOK(NodeLink link) {
		System.out.println("[GUI] Link OK ("+ link +")");
		linkOK = true;
		try{
			centrep.linkOK(link);
		} catch (Throwable e){}
		try{
			eastp.linkOK(link);
		} catch (Throwable e){}		
		reconnectHandler.nodeLinkOK();
	}

	@Override
	public void connectionIsSlow(int tcpPortToOpen) {}

	private boolean linkOK = false;
	private final ReconnectHandler reconnectHandler;
	
	/**
	 * In drop-down mode the north panel appears when the pointer is within 3 pixels of the top and
	 * hides only once the pointer is lower than the north panel's height; between those limits
	 * nothing changes, so the panel does not flicker.
	 */
	class FullscreenMouseMotionListener implements AWTEventListener{

		private void flip(int diff){
			if (!north_always_on){
				if (diff<=3) {
					mainwin.dropDownNorthPanel(true);
				}
				else if (diff > northp.getHeight()) {
					mainwin.dropDownNorthPanel(false);
				}
			}
		}
		
		private boolean isChildOfNorthPanel( Object o ){
			if (o.getClass()==NorthPanel.class){
				return true;
			}
			if (o instanceof JComponent){
				JComponent jc = (JComponent)o;
				return isChildOfNorthPanel(jc.getParent());
			}
			return false;
		}
		
		@Override
		public void eventDispatched(AWTEvent event) {
			// The listener is registered only for mouse-motion events, so every event here is a
			// MouseEvent.
			MouseEvent e1 = (MouseEvent)event;
			int origin = 0;
			boolean ok = false;
			// Each source gets its own origin so diff is measured from the visible top: over the
			// image panel the scroll offset is subtracted, so with a viewport position of 200 an
			// event at y 202 gives diff 2 and drops the panel down.
			if (e1.getSource()==centrep.img_panel){
				origin = centrep.img_scroll.getViewport().getViewPosition().y;
				ok = true;
			} else if (e1.getSource()==mainwin){
				origin = mainwin.getFrame().getInsets().top;
				ok = true;
			} else if ( isChildOfNorthPanel(e1.getSource())){
				origin = 0;
				ok= true;
			} else if ( e1.getSource() instanceof SHSplitPane){ // split pane divider
				origin = 0;
				ok = true;
			}
			int diff = e1.getY() - origin;
			// Events from any other component use a diff of 100, which hides the drop-down panel
			// whenever it is shorter than 100 pixels and otherwise leaves it alone.
			if (!ok){
				diff = 100;
			}
			flip(diff);
		}
	}

	private final FullscreenMouseMotionListener fullscreenListener = new FullscreenMouseMotionListener();
	/**
	 * Application menu handlers for OS X.
	 */
	@Override
	public void about() {
	}
	@Override
	public void preferences() {
	}
    
	@Override
	public void stopReconnectsForRemoteClose() {
		reconnectListener.setDisableReconnect();	
	}

	private final com.syrorio.sdesktop.CloseListener closeListener;
	private final com.syrorio.sdesktop.SimpleDesktop.ReconnectListener reconnectListener;
	private boolean applet = false;
	private final MultiGUI multiGUI = new MultiGUI(this);

	@Override
	public boolean quit() {
		System.out.println("[GUI] Closing SessionUI");

		// The close listener is told whether the link is currently up and decides whether closing
		// may proceed; false leaves everything running and returns false.
		boolean sessonActive = linkOK;
		if (closeListener.closeRequested(sessonActive)){
			// Recording is finished, the close callback runs and reconnect is disabled before
			// exit, each step ignoring its own errors.
			try{
				System.out.println("[GUI] Close requested. Finishing recording.");
				if (VideoRecorder.getInstance()!=null){
					VideoRecorder.getInstance().finish();
				}
			}catch (Throwable t){}
			try{
				System.out.println("[GUI] Calling closeListener");
				closeListener.doClose();
			}catch (Throwable t){}
			try{
				System.out.println("[GUI] Disabling reconnect.");
				reconnectListener.setDisableReconnect();
			}catch (Throwable t){}			
			exit();
			multiGUI.closed();
			return true;
		}
		return false;
	}

	/**
	 * (non-Javadoc)
	 *
	 *
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#setAutoRefresh(boolean)
	 */
	@Override
	public void setAutoRefresh(boolean b) {
		// These setters check for null panels because they may be called before initGraphics has
		// created them.
		if (northp!=null){
			northp.trySetAutoRefreshState(b);
		}
	}
	/**
	 * (non-Javadoc)
	 *
	 *
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#setFitAll()
	 */
	@Override
	public void setFitAll() {
		if (this.centrep!=null){
			centrep.setFitAll();
		}
	}
	/**
	 * (non-Javadoc)
	 *
	 *
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#setFitHeight()
	 */
	@Override
	public void setFitHeight() {
		if (this.centrep!=null){
			centrep.setFitHeight();
		}
	}
	/**
	 * (non-Javadoc)
	 *
	 *
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#setFitOneToOne()
	 */
	@Override
	public void setFitOneToOne() {
		if (this.centrep!=null){
			centrep.setFitOneToOne();
		}
	}

	/**
	 * (non-Javadoc)
	 *
	 *
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#setResolutionPercentage(double)
	 */
	@Override
	public void setResolutionPercentage(double percentage) {
		if (this.centrep!=null){
			centrep.setResolutionPercentage(percentage);
		}

		if (this.northp!=null){
			northp.setResolutionPercentage(percentage);

		}
	}

	@Override
	public void disableReconnect() {
		if (reconnectListener != null) {
			reconnectListener.setDisableReconnect();
		}
	}

	@Override
	public void windowGainedFocus(WindowEvent e) {
		haveFocus = true;			
	}

	@Override
	public void windowLostFocus(WindowEvent e) {
		haveFocus = false;
		// Losing window focus asks the centre panel to release all keys, so keys held while focus
		// left are not reported as still pressed.
		if (centrep!=null)
			centrep.focusLostReleaseAllKeys();	
	}
	@Override
	public void setScreenPng(int x, int y, byte[] png) {
	}

	@Override
	public void setPortRedirector(PortRedirector redir) {
		this.diag.setPortRedirector(redir);

	}

	/**
	 * Handles keys captured by the native keyboard hook.
	 */
	@Override
	public void keyEvent(int keyCode, boolean down) {

		// Keys from the native hook are ignored unless the centre panel has control enabled. Tab
		// is turned into an Alt-Tab event for the normal key path, the two native Windows key
		// codes are mapped by remote OS base (0 to VK_WINDOWS, 1 to VK_META, others dropped),
		// Escape is sent directly, and Alt codes fall through to ordinary handling.
		if (!centrep.control_enabled) return;
		if (keyCode==KeyEvent.VK_TAB){
			try{
				// The event carries ALT_DOWN_MASK, so keyPressed sees Alt down; keyPressed(VK_TAB,
				// true) returns false and the event is forwarded to the centre panel. The 100 ms
				// pause runs on the hook's own thread.
				KeyEvent e = new KeyEvent(NATIVE_UTILS_SOURCE,0,System.currentTimeMillis(),KeyEvent.ALT_DOWN_MASK,KeyEvent.VK_TAB,KeyEvent.CHAR_UNDEFINED,0);
				Thread.sleep(100);
				System.out.println("[GUI] GUI sending TAB: " + keyCode);
				if (down)
					keyPressed(e);
				else
					keyReleased(e);

			}catch (Throwable t){
				t.printStackTrace();
			}
		} else if (keyCode==91 || keyCode == 92){
			// native left and right Windows keys
			if (remoteOsBase==0){
				System.out.println("[GUI] GUI sending WINDOWS key: " + keyCode);
				KeyRequest req = KeyRequest.getKeyRequestForCode(KeyEvent.VK_WINDOWS, down);
				this.con.sendKeyRequest(req);
			} else if (remoteOsBase == 1){
				System.out.println("[GUI] GUI sending OS X CMD key: " + keyCode);
				KeyRequest req = KeyRequest.getKeyRequestForCode(KeyEvent.VK_META, down);
				this.con.sendKeyRequest(req);				
			} else {
				System.out.println("[GUI] GUI detected WINDOWS key: " + keyCode + " but not sending " + this.remoteOsBase);
			}
		} else if (keyCode == KeyEvent.VK_ALT || keyCode == 164 || keyCode == 165){
			// ALT keys go through the normal key handling
		} else if (keyCode == KeyEvent.VK_ESCAPE){
			KeyRequest req = KeyRequest.getKeyRequestForCode(KeyEvent.VK_ESCAPE, down);
			this.con.sendKeyRequest(req);
		}
	}
	

	@Override
	public void setToolState(String toolClassName,boolean enabled) {
		this.eastp.setToolState(toolClassName, enabled);
	}
	
	@Override
	public void setSelectedScreen(int selectedScreen){
		con.setSelectedScreen(selectedScreen);
	}
	
	@Override
	public void setTechnicianAvatar(byte[] avatarBytes){
		// Relies on setTechnicianDetails having stored techUser, because the avatar is tagged with
		// its username and display name.
		this.eastp.chatPanel.setAvatar(avatarBytes,this.techUser.username, this.techUser.displayName);
	}
	
	@Override
	public void setTechnicianPermissions(TechGroupPermissions permissions, boolean shouldRequestControl){
		System.out.println("[GUI] Setting technician permissions");
		// Kept for the mode switches, which return early when file transfer or diagnostics are not
		// permitted; a null value means no restriction is applied.
		this.permissions = permissions;
		this.eastp.setTechnicianPermissions(permissions);
		this.diag.setTechnicianPermissions(permissions);
		this.northp.setTechnicianPermissions(permissions, shouldRequestControl);

	}
	
	@Override
	public void setTechnicianDetails(TransientTechUser techUser){
		this.techUser = techUser;
		this.eastp.setTechUser(techUser);
		this.northp.setTechUser(techUser);
		this.ftp.setTechnicianDetails(techUser);
	}

	public NorthPanel getNorthPanel() {
		return northp;
	}

	/** What the technician may do with files and diagnostics: control, or only view. */
	public static class GUIControlPermissions {
		/**
		 * Immutable pair of flags; both getters simply return the values passed to the
		 * constructor.
		 */
		private final boolean canControl, canView;

		public GUIControlPermissions(boolean canControl, boolean canView) {
			this.canControl = canControl;
			this.canView = canView;
		}

		public boolean canFileTransferOrDiagnosticsControl() {
			return canControl;
		}

		public boolean canFileTransferOrDiagnosticsView() {
			return canView;
		}
	}

	public TransientTechUser getTechUser() {
		return techUser;
	}
	
	public boolean isChatPanelVisible(){
		// The chat panel counts as visible only when the east region is shown and the east panel
		// reports its chat as visible.
		if (east_on){
			return this.eastp.isChatPanelVisible();
		}
		return false;
	}
	
	@Override
	public void consoleLaunched(){
		try{
			// Errors from the remote debugger request are printed and otherwise ignored.
			this.con.launchRemoteDebugger();
		}catch (Throwable t){
			t.printStackTrace();
		}
	}
		
	public void setFileTransferProgress(int cur, int tot){
		this.northp.setFileTransferProgress(cur,tot);
	}
	
	@Override
	public void setRemoteCursor(CursorInfo cInfo){
		centrep.img_panel.setCursor(cInfo);
	}
	@Override
	public void expectCustomerTerminate(){
		//the reconnect handler will handle the consequences of this.
		reconnectHandler.setExpectRemoteTerminate(true);
	}
	
	@Override
	public void expectReboot(){
		reconnectHandler.setExpectReboot(true);
	}

	@Override
	public void expectPowerOrLogoff(){
		reconnectHandler.setExpectLogoutShutdown(true);
	}
	
	@Override
	public void silentReconnect(String reason) {
		System.out.println("[SilentReconnect] Silently reconnecting now ("+reason+")");
		disableReconnect();
		forceReconnect();
	}
	@Override
	public void expectSleep() {
		reconnectHandler.setExpectSleep(true);
	}

	@Override
	public void expectWake() {
	}
	
	@Override
	public void expectSessionDeactivated(){
	}
	@Override
	public void expectSessionActivated(){
	}


	@Override
	public void initEventListeners() {

		if (mainwin!=null){
			if ( NativeEventUtil.getInstance()!=null){
				NativeEventUtil.getInstance().addEventListener(this.mainwin);
			}
		}
	}
	
	@Override
	public void showBlankScreenOrBlockedInputWarning(boolean enabled){
		eastp.chatPanel.setWarningLabelVisible(enabled);	
	}
	
	@Override
	public void toggleShowAllScreens(){
		centrep.toggleShowAllScreens();
	}
	
	@Override
	public void requestEntireScreenForRecording(){
		if (VideoRecorder.getInstance()!=null){
			VideoRecorder.getInstance().captureEntireScreen(centrep.getScreenImage(),SCREEN_X,SCREEN_Y);
		}
	}
	
	@Override
	public void updateCustomerIsTyping(String displayName){
		// Names are cut to 40 characters before the typing text is appended, so a 55-character
		// name shows its first 40 characters followed by the translated typing suffix.
		if (displayName.length()>40){
			displayName = displayName.substring(0,40);
		}
		eastp.chatPanel.updateIsTyping(displayName+" " +Language.get("IS_TYPING")+"...");
	}
	@Override
	public void windowEnteredFullScreen(Window window) {
		// The platform has already switched the window, so neither the window state nor the north
		// panel is changed; only panels and saved preferences are.
		this.enterFullScreen(false,false);
	}
	@Override
	public void windowExitedFullScreen(Window window) {
		this.exitFullScreen(false);
	}
	
	@Override
	public void setToolBox(ToolBox box) {
		System.out.println("[GUI] Loaded Toolbox: " + box);
		eastp.toolBoxUI.load(box);
	}

	@Override
	public long mustFailoverTo(String newURL,long maxDelay, long autoSwitchTimeMS) {
		System.out.println("[Tech-HAF] Asked to fail over to " + newURL + "");
		// The dialog lets the technician choose a delay bounded by maxDelay; a negative choice is
		// returned as 0, meaning fail over without delay.
		FailoverDialog dialog = new FailoverDialog(mainwin.getFrame(),maxDelay,autoSwitchTimeMS);
		dialog.showDialog();
		long option = dialog.getSelectedDelay();
		if (option<0)
			option = 0;
		System.out.println("[Tech-HAF] Requested delay of "+option);
		return option;
	}

	@Override
	public void prepareForRelaunch(String newURL) {
		
		System.out.println("[Tech-HAF] Failing over in 5...");
		
		// The server is told about the failover first, and the five-second pause gives that
		// request time to go out before the launch properties are rewritten.
		this.con.sendFailoverRequest(newURL);
		
		try{
			Thread.sleep(5000);
		}catch (Exception exception){}
		
		JWLaunchProperties.overrideProperty("fover_so_mustwait", "yes");
		JWLaunchProperties.overrideProperty("no_preconnection", "yes");

		//set the host in the properties. 
		if (JWLaunchProperties.getPropertyPossiblyNull("TechHelpUiHost")!=null){
			try {
				System.out.println("[Tech-HAF] Overriding TechHelpUI HOST and PORT arguments");
				// Host and port come from the new URL; when it has no explicit port the protocol
				// default is used, so an https URL gives 443.
				URL target = new URL(newURL);
				JWLaunchProperties.overrideProperty("TechHelpUiHost", target.getHost());
				int port = target.getPort();
				if (port==-1){
					port = target.getDefaultPort();
				}
				JWLaunchProperties.overrideProperty("TechHelpUiPort", ""+port);
			} catch (MalformedURLException x) {
				x.printStackTrace();
			}
		} else {
			System.out.println("[Tech-HAF] TechHelpUI HOST and PORT arguments not present");
		}
		
	}
	@Override
	public void receivedTerminalOutput(byte[] data) {
		this.diag.console.receivedTerminalOutput(data);
	}
	
	
	/**
	 * remoteOsBase stays 0 until RemoteMachineInfoListener runs, so keyEvent treats the remote
	 * side as OS base 0 until then.
	 */
	private int remoteOsBase, remoteOsVariant;
	/**
	 * 0 remote screen, 1 file transfer, 2 diagnostics, 3 VNC, 4 terminal, 6 headless with file
	 * transfer and 7 headless without; the north panel is told the same value.
	 */
	private int mode = 0;
	private int modeScreenCapture = 0;
	
	private ProxyConnectSettings connectSettings;
	@Override
	public void startup(ProxyConnectSettings settings) {
		// Null settings mean mode 0, a first connection and no saved bounds.
		this.connectSettings = settings;
		if (settings==null){
			this.mode = 0;
		} else {
			this.mode = settings.initialMode;
		}
		northp.setMode(mode);
		if (settings!=null){
			System.out.println("[GUI] Desired window bounds are " + settings.desiredWindowBounds);			
			try{
				// Saved bounds are applied only on a first connection so a reconnect keeps the
				// window where the technician left it.
				if (settings.amReconnecting==false && settings.desiredWindowBounds!=null){
					settings.desiredWindowBounds.applyToWindow(mainwin.getFrame());
				}
			} catch (Throwable t){
				t.printStackTrace();
			}
			
		}
		
		if (!applet){
			// Only a first connection shows the splash and brings the frame forward; reconnects
			// keep the current view, and SplashFlipperOffThread later applies the requested mode.
			if (settings==null || settings.amReconnecting==false){
				
				mainwin.flipAllButCenter(false);
				mainpanel.centre_panel().setLayout(new GridLayout(1,1));
				mainpanel.centre_panel().add(new SplashGradientPanel(ClientBranding.get().getFullLogo(true)));

				EventQueue.invokeLater ( new Runnable(){
					@Override
					public void run(){
						SwingUtil.frameToFront(mainwin.getFrame());		        
					}					
				}
				);
				
				new SplashFlipperOffThread().start();
			}		
		}
		
	}
	@Override
	public void setupPostPreload() {
		// The north panel setup runs before the east panel's timer is started.
		northp.setupPostPreload();
		eastp.startTimer();		
	}
	@Override
	public void setWebTransactor(WebTransactor wtrans) {
		eastp.setWebTransactor(wtrans);
	}

	/**
	 * Flashes a notification between its own background and red (255, 50, 50) until die is set,
	 * stepping every 40 ms over 50 steps each way, about two seconds per direction, and ringing
	 * the bell at most every 4000 ms.
	 */
	public class TrackingNotifyThread extends Thread {
        private DropDownComponent.Notification notification;
        boolean die = false;
        private Color start = null;
        private float bChange;
        private float rChange;
        private float gChange;
        float steps = 50;
        Color end = new Color(255, 50, 50);

        public TrackingNotifyThread() {
            super("TrackingNotifyThread");
            try {
                if (!mainwin.getFrame().isActive()) {
                    SwingUtil.frameToFront(mainwin.getFrame());
                }
            } catch (Exception e) {
                System.out.println("[GUI] Unable to bring frame front.");
            }
        }

        /**
         * The per-channel step is the colour distance divided by 50; a red channel starting at 200
         * moves by (255 - 200) / 50 = 1.1 per step.
         */
        private void setNotification(DropDownComponent.Notification n) {
            notification = n;
            start = notification.getBackground();
            rChange = (end.getRed() - start.getRed()) / steps;
            gChange = (end.getGreen() - start.getGreen()) / steps;
            bChange = (end.getBlue() - start.getBlue()) / steps;
        }

        @Override
        public void run() {

            long nextBellTime = 0;
            boolean towardsRed = true;
            int step = 0;

            /* Alternate Red colour with normal colour till our tracking is dismissed */
            while (!die) {

                // The bell plays as soon as the loop starts because nextBellTime is 0, even before
                // setNotification has supplied a colour.
                if ((SHSounds.bell != null) && (System.currentTimeMillis() > nextBellTime)) {
                    SHSounds.play(SHSounds.bell);
                    nextBellTime = System.currentTimeMillis() + 4000 /* DelayUntilNextBell*/;
                }

                try {
                    Thread.sleep(40);
                } catch (Exception e) {
                }

                if (start != null) {
                    int r = start.getRed();
                    int g = start.getGreen();
                    int b = start.getBlue();
                    Color current;

                    // step rises to 50 while towardsRed and falls back to 0 otherwise, so step 50
                    // gives the full red and step 0 the original colour.
                    if (towardsRed) {
                        current = new Color((int) (r + rChange * step), (int) (g + gChange * step), (int) (b + bChange * step));
                        if (++step == steps) {
                            towardsRed = false;
                        }
                    } else {
                        current = new Color((int) (r + rChange * step), (int) (g + gChange * step), (int) (b + bChange * step));
                        if (--step == 0) {
                            towardsRed = true;
                        }
                    }
                    notification.setBackground(current);
                }
            }
        }
	};
}

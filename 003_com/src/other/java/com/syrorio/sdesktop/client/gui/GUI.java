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
import com.syrorio.sdesktop.client.controller.MultiController;
import com.syrorio.sdesktop.client.gui.tools.DisableGraphicsDriver;
import com.syrorio.sdesktop.common.FileTransferStats;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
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
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.tech.ActivityTracker;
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
import com.syrorio.shelp.util.progress.SHProgressAnimatedIcon;
import com.syrorio.tests.TestUtils;
import com.syrorio.tests.Testing;
import com.syrorio.utils.CursorInfo;
import com.syrorio.utils.DropDownComponent;
import com.syrorio.utils.NativeEventUtil;
import com.syrorio.utils.keyhandling.KeyRequest;
import com.syrorio.utils.sound.SampledSound;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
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
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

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
import utils.osstats.types.SessionInfo;
import utils.ostools.OS;
import utils.ostools.osx.OSXAdapter;
import utils.ostools.osx.OSXApplicationInterface;
import utils.progtools.MemoryCleaner;
import utils.swing.SwingUtil;
import utils.swing.components.SHSplitPane;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.switches.Switches;

/**
 * Session window of the technician client. Routes key and mouse events to the
 * ClientController and shows the remote screen, chat, file transfer and
 * diagnostics panels.
 *
 * @see ClientUserInterface
 */

public class GUI implements KeyListener, MouseListener, MouseMotionListener, WindowFocusListener, FocusListener, ClientUserInterface, GuiConstants, WindowListener, NodeLinkStatusListener, ConnectionSpeedListener, OSXApplicationInterface, JWNativeAPI.KeybookHookCallback, CdbgLauncherListener, OSXAdapter.OSXFullScreenListener, FailoverListener {



  //Modes = Remote Desktop (0), File Transfer (1), Diagnostics/Terminal (2), VNC Session (3), and Dedicated Terminal (4)

  private int mode = 0; //stores the current mode


  /**
   * Capture mode for the current view: 3 in VNC view, 0 otherwise.
   */
  private int modeScreenCapture = 0;


  /**
   * Holds the remote width passed to setScreenSize, not an x offset. It is sent to the video
   * recorder as the full capture width.
   */
  private int SCREEN_X = 0;
  /**
   * Holds the remote height from setScreenSize.
   */
  private int SCREEN_Y = 0;
  /**
   * Number of remote screens from the last accepted setScreenSize. It is part of the change check
   * there.
   */
  private int SCREEN_COUNT = 0;
  private int SCREEN_REMOTE_SCALING_PERCENTAGE = 100;

  private boolean haveFocus =true;

  private final MainPanel mainpanel;

  private TabbedWindow mainwin;

  private MainApplet mainapplet;

  private ActivityTracker activityTracker;

  private ClientController con;

  private NorthPanel northp;

  private EastPanel eastp;

  private CommandPanel clipanel;
  private CentrePanel centrep;
  private FileTransferPanel ftp;
  private DiagnosticsPanel diag;

  private NotificationPanel northNotificationPanel;


  private final ReconnectHandler reconnectHandler;

  private final FullscreenMouseMotionListener fullscreenListener = new FullscreenMouseMotionListener();

  private Object osxFullScreenListenerProxy = null;



  private boolean consumeHotkeysLocally = true;


  private final Color got_focus = Color.cyan;
  private final Color not_focus = Color.black;

  private final JButton focus_holder = new JButton("");


  private int remoteOsBase, remoteOsVariant; // info on the remote machine


  /**
   * false means the north panel is a drop-down shown only near the top edge.
   */
  private boolean north_always_on = true;   //have the four control panels been
  private boolean east_on = true;           //turned on and off.
  private boolean south_on = true;          //default is all showing
  private boolean west_on = true;           //

  private boolean north_on_prev = true;     //keep track of previous states
  private boolean east_on_prev = true;      // so that we can save the necessary
  private boolean south_on_prev = true;     // states when transitioning to
  //                                    // full screen

  private boolean fullscreen_ok = false;   //Full screen available

  private boolean applet = false;         // An Applet is being used



  private boolean linkOK = false;


  private final CloseListener closeListener;
  private final SimpleDesktop.ReconnectListener reconnectListener;



  private boolean vncSessionIsActive = false;



  private ProxyConnectSettings connectSettings;


  private HintOverlayManager hintManager = new HintOverlayManager();



  private ThreadGroup threadGroup;


  private boolean mobileSession = false;


  private boolean cleanup;


  private void updateIcon() {
    if (OS.isMacOS()){
      System.out.println("[SimpleDesktop] Setting dock icon");

      try{
        Image iconImage = ImageLoader.getAsImage("images/svg/logos/quanevik-empty.svg,128");
        BufferedImage image = new BufferedImage(256,256,BufferedImage.TYPE_INT_ARGB);
        BufferedImage screenImage = centrep.getScreenImage();


        Graphics2D g2d = image.createGraphics();
        try {

          Rectangle rect = centrep.getGrabRectangle();

          // The grab rectangle of the remote screen is scaled into the whole 256x256 icon.
          g2d.drawImage(screenImage,
              0,0, 256,256,
              rect.x,rect.y,rect.width,rect.height,
              null);

          // The logo is drawn with its bottom right corner on the icon's, e.g. a 128 wide logo
          // starts at x = 128.
          g2d.drawImage(iconImage , image.getWidth()-iconImage.getWidth(null), image.getHeight()-iconImage.getHeight(null), null);

        } finally {
          g2d.dispose();
        }

        OSXAdapter.setDockIcon(image);
      } catch (Throwable t){
        t.printStackTrace();
      }
      System.out.println("[SimpleDesktop] Set dock icon");
    }
  }



  /**
   * Calls {@link #GUI(boolean, CloseListener, SimpleDesktop.ReconnectListener)} with applet set to false and null listeners.
   */

  public GUI () {
    this(false, null, null);
  }


  static boolean firstLoad = true;
  private int lastUpgradeLocal;

  /**
   * Creates a new GUI instance, ready to be initialised by the caller (by calling {@link #init(ClientController)})
   * @param applet currently true if this GUI will live inside a Java applet.
   * @param closeListener optional close listener. If specified then the listener should veto the close if it returns false.
   */

  public GUI(boolean applet, CloseListener closeListener, SimpleDesktop.ReconnectListener reconnectListener) {
    this.closeListener = closeListener;
    this.reconnectListener = reconnectListener;

    this.applet = applet;


    // Kept so cleanupMemory can stop the threads this session started.
    threadGroup = Thread.currentThread().getThreadGroup();



    if (Testing.amTesting()){
      if (!Testing.queryTestingBoolean("TEST_TECHUI_LOGIN_DEFER_CONTROL") &&
          !Testing.queryTestingBoolean("TEST_SESSIONS_CHECK_CONN_STABILITY")) {
        // Test runs exit after 3600 s when checking patching and after 300 s otherwise. Deferred
        // control and stability runs have no time limit.
        if (Testing.queryTestingBoolean("TEST_SESSIONS_CHECK_PATCHING")) {
          // Exit after one hour if testing TCP patching check only
          Testing.startExitThread(3600);
        } else {
          // Exit after five minutes otherwise
          Testing.startExitThread(300);
        }
      }
    }


    if (!applet) {
      //----------------------------------------------
      // CREATE THE MAIN WINDOW
      //----------------------------------------------

      mainwin = new TabbedWindow(ClientBranding.get().getApplicationName(false)) {
        // Closing is routed only through this GUI's windowClosing, which calls quit() and lets the
        // close listener veto it.
        @Override
        public void windowClosing(WindowEvent e) {
          //noop
        }
      };
      // The frame never closes by itself; see windowClosing and quit.
      mainwin.getFrame().setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      mainwin.getFrame().addWindowListener(this);
      mainwin.getFrame().addWindowFocusListener(this);
      mainpanel = mainwin;


      if (!Switches.SH_tabbedSessions) {
        mainwin.getFrame().setLocationRelativeTo(null);
      }


      if (OSXAdapter.enableOSXFullscreen(mainwin.getFrame())) {
        osxFullScreenListenerProxy = OSXAdapter.addOSXFullScreenListener(mainwin.getFrame(), this);
      }
    }
    else {
      mainapplet = MainApplet.getApplet();
      mainpanel = mainapplet;
    }

    if (!applet) {
      mainwin.getFrame().addComponentListener(new ResizeListener());
    }

    reconnectHandler = new ReconnectHandler(getParentFrame(),this,reconnectListener);

    if (CdbgLauncher.INSTANCE != null) {
      CdbgLauncher.INSTANCE.setCdbgLaunchedListener(this);
    }

  }


  @Override
  public void loadBoundsOfWindow(){
    WindowBoundsUtil.DesiredWindowBounds desiredWindowBounds = WindowBoundsUtil.getDesiredWindowBounds();
    if (desiredWindowBounds != null){
      boolean alreadySet = false;
      // Bounds already carried in the connect settings were applied at startup, so they are not
      // applied twice.
      if (connectSettings != null && connectSettings.desiredWindowBounds != null && connectSettings.desiredWindowBounds.equals(desiredWindowBounds)){
        alreadySet = true;
      }
      if (!alreadySet){
        desiredWindowBounds.applyToWindow(mainwin.getFrame());
      }
    }

  }



  /**
   * Enables or disables the collection of diagnostics in the diagnostics panel.
   * @param collectDiagnostics whether to enable collection of diagnostics.
   */
  public void setCollectDiagnostics(boolean collectDiagnostics){
    diag.setCollectDiagnostics(collectDiagnostics);
  }



  public StyledDocument getChatDocument(){
    return eastp.getChatDocument();
  }





  public void timeoutSession () {
    System.out.println("[GUI] Session timeout exceeded");
    this.setCentreGreyOverlay(Language.get("SESSION_TIMEOUT_1"), -1, false); //Session Timeout Exceeded
    this.terminateSession(Language.get("SESSION_TIMEOUT_1"));
  }



  class ResizeListener extends ComponentAdapter {
    @Override
    public void componentResized(ComponentEvent e) {
      notifyForSave();
    }

    private void notifyForSave(){
      Rectangle bounds = mainwin.getFrame().getBounds();
      // Saved as "x,y,width,height", e.g. "100,50,1280,800". It is written on every move and
      // resize event.
      String result = bounds.x+","+bounds.y+","+bounds.width+","+bounds.height;

      SessionProperties.INSTANCE.setPropAndSaveIn(SessionProperties.PROP_LAST_WINDOW_SIZE, result, 3000);
    }

    @Override
    public void componentMoved(ComponentEvent e) {
      notifyForSave();
    }
  }




  /**
   * -1 means any transport and is what the TCP switch prompt requests. 2, 3 and 4 are shown as
   * fixed English names. Any unlisted code shows "?".
   */
  private String getTransportName(int type){
    if (type==-1){
      return Language.get("TRANSPORT_ANY");
    }

    if (type==0){
      return Language.get("TRANSPORT_UDP_DX");
    }
    if (type==1){
      return Language.get("TRANSPORT_UDP_PX");
    }
    if (type==5){
      return Language.get("TRANSPORT_TCP_DX");
    }

    if (type==2){
      return "TCP"; //not a standard internal lang string for now
    }

    if (type==3){
      return "SSL"; //not a standard internal lang string for now
    }

    if (type==4){
      return "HTTP"; //not a standard internal lang string for now
    }






    return "?";
  }



  @Override
  public void upgradeStarted(int local,int remote){

    this.lastUpgradeLocal = local;

    setTopLeftGreyOverlay(Language.get("TRYING_SWITCH")+" ("+getTransportName(local)+")", 60000);


    // UDP direct (0), UDP via server (1) and TCP direct (5), or matching ends, show one transport
    // name. Otherwise both are shown, e.g. local 2 and remote 3 give "(TCP <to> SSL)". The overlay
    // above stays up to 60000 ms until replaced by the result.
    if (local==0 || local==1 || local==5 || local==remote){
      setTopLeftGreyOverlay(Language.get("TRYING_SWITCH")+" ("+getTransportName(local)+")", 60000);

    }
    else {
      setTopLeftGreyOverlay(Language.get("TRYING_SWITCH")+" ("+getTransportName(local)+" "+Language.get("TRANSPORT_TO_TRANSPORT")+ " "+getTransportName(remote)+")", 60000);

    }
  }

  @Override
  public void upgradeFailed(boolean firstStageWorked){

    if (!firstStageWorked){
      setTopLeftGreyOverlay(Language.get("TRIED_SWITCH_FAILED"),5000 );
    }

    else{
      setTopLeftGreyOverlay(Language.get("TRIED_SWITCH_FAILED_SECOND"), 5000);

    }
  }

  @Override
  public void upgradeComplete(){
    // Only UDP direct and UDP via server get the _OPT success message.
    if (lastUpgradeLocal==0 || lastUpgradeLocal==1){

      setTopLeftGreyOverlay(Language.get("TRIED_SWITCH_OK_OPT"),5000);
    }

    else{
      setTopLeftGreyOverlay(Language.get("TRIED_SWITCH_OK"),5000);


    }
    eastp.upgradeComplete();
    northp.upgradeComplete();

  }


  private class TCPSwitchListener extends Thread implements NotificationPanel.NotificationPanelListener{

    public TCPSwitchListener(){
      super("TCPSwitchListener");
    }

    @Override
    public void notificationClosed(int returnCode) {
      // Return code 1 is the yes answer. A thread can be started only once, so recommendTcp
      // creates a new listener for each prompt.
      if (returnCode==1){
        start();
      }
    }

    @Override
    public void run(){

      upgradeStarted(-1, -1);

      if (con.switchTransports(-1, -1)){
        upgradeComplete();
      }
      else{
        upgradeFailed(false);
      }
    }
  }


  @Override
  public void recommendTcp(){
    northNotificationPanel.showYesNoQuestion(Language.get("TCP_SWITCH_TITLE_ALT") ,
        Language.get("TCP_SWITCH_QUESTION_1_ALT") + "\n" +
            Language.get("TCP_SWITCH_QUESTION_2_ALT")
        ,new TCPSwitchListener(), false);
  }





  @Override
  public void showSessionInfoDialog(){
    northp.showSessionInfoDialog();
  }


  public void forceReconnect(){


    // Marks the session disconnected and hides the reconnect dialog, since reconnecting here is
    // deliberate.
    setConnected(false, false, null);
    reconnectHandler.setShowReconnectDialog(false);

    if (northp.canReconnectToRAS()){
      setCentreGreyOverlay(new String[]{Language.get("RECONNECT_RAS_1"),Language.get("RECONNECT_RAS_2")}, 15000, true);

    }else{
      setCentreGreyOverlay(Language.get("RECONNECTING") , 5000, true);
    }

    reconnectHandler.doReconnect();
  }


  private boolean chatDisabled = false;
  @Override
  public void disableChat(){
    chatDisabled = true;
    System.out.println("[GUI] Disabling chat");
    eastp.disableChat();
    northp.disableChat();
  }


  private boolean rdpDisabled = false;

  @Override
  public void disableDesktop(){
    rdpDisabled = true;
    System.out.println("[GUI] Disabling Remote Desktop");

    updateContainer(mainpanel.centre_panel());
    northp.disableRemoteDesktop();

    // Leaving remote desktop mode is attempted, and any failure is ignored. Without file transfer
    // permission the mode stays.
    if (isRemoteDesktopMode()){
      try{
        setFileTransferMode();
      }catch (Throwable t){

      }
    }


  }

  private String title;



  @Override
  public void setCanUninstallSG(boolean can){
    northp.setCanUninstallSG(can);
  }


  private DropDownComponent.Notification trackingNotification;


  public void cancelTracking(){
    centrep.cancelTracking();
    if (trackingNotification !=null){
      northNotificationPanel.removeNotification(trackingNotification);
    }

  }



  public void captureRectAndTrack(){
    centrep.captureRectAndTrack();
  }


  @Override
  public void notifyTrackingStarted(){
    // Only one tracking notification is shown at a time; closing it cancels tracking.
    if (trackingNotification==null){
      trackingNotification = northNotificationPanel.showStaticMessage(Language.get("TRACKING_MSG_TRACKING"), null, new SHProgressAnimatedIcon(), new NotificationPanel.NotificationPanelListener() {

        @Override
        public void notificationClosed(int returnCode) {
          trackingNotification = null;
          cancelTracking();
          releaseTrackingButton();
        }

      },true, Language.get("CANCEL"));
    }

  }



  @Override
  public void setAudioMixer(Mixer mixer){
    if (con!=null){
      con.setMixerForAudioOutput(mixer);
    }
  }


  @Override
  public void setSessionInfo(SessionInfo info){
    eastp.setSessionInfo(info);
  }



  @Override
  public FileTransferStats getFileTransferStats(){
    if (ftp==null){
      return null;
    }
    return ftp.getFileTransferStats();
  }




  @Override
  public void notifyTrackingAlarmed(){
    TrackingNotifyThread al = new TrackingNotifyThread();
    al.start();


    if (trackingNotification !=null){
      northNotificationPanel.removeNotification(trackingNotification);
    }
    // Any existing tracking notification is replaced; closing this one stops the flashing thread
    // through die.
    trackingNotification = northNotificationPanel.showStaticMessage(Language.get("TRACKING_CHANGE_DETECTED"), null, ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"), new NotificationPanel.NotificationPanelListener() {
      @Override
      public void notificationClosed(int returnCode) {
        trackingNotification = null;
        releaseTrackingButton();
        al.die = true;
      }}, true, Language.get("CLOSE"));
    al.setNotification(trackingNotification);



  }

  @Override
  public void releaseTrackingButton(){
    northp.releaseTrackingButton();
  }

  @Override
  public void sendAllHotkeysToRemoteMachine(boolean sendHotkeys) {
    // The maximum we can do is consume keys
    consumeHotkeysLocally = !sendHotkeys;

    // The overlay is shown while hotkeys stay local.
    centrep.setUseOverlay(!sendHotkeys);


  }


  /**
   * Switches the centre panel to sending key presses as key codes.
   * @param showOverlay whether to show a hint about the change
   */
  public void mapKeycodesToKeycodes (boolean showOverlay) {
    centrep.mapKeycodesToKeycodes();
    if (showOverlay){
      setTopLeftGreyOverlay(Language.get("MAPPING_KEY_PRESSES"),1000);
    }
  }



  /**
   * Switches the centre panel to sending typed characters.
   * @see #mapKeycodesToKeycodes(boolean)
   */

  public void mapCharactersToCharacters (boolean showOverlay) {
    centrep.mapCharactersToCharacters();
    if (showOverlay){
      setTopLeftGreyOverlay(Language.get("MAPPING_TEXT_TYPED"),1000);
    }
  }


  /**
   * Sets the controller used by this GUI.
   */

  private void setController(ClientController gcon) {
    this.con = gcon;
  }



  /**
   * Terminate the current remote control session.
   */
  public void terminateSession() {
    terminateSession(null);
  }


  /**
   * Terminate the current remote control session. With tabbed sessions this calls {@link #quit()}.
   * @param userMessage if not null will be passed along to the customer dialog, if it appears.
   */
  public void terminateSession(final String userMessage) {
    // Runs on its own thread because closing the connection may block. With tabbed sessions it
    // goes through quit(), so the close listener still decides.
    new Thread("TerminateSession"){
      @Override
      public void run(){

        System.out.println("[GUI] Terminating session");

        if (Switches.SH_tabbedSessions){
          reconnectHandler.setShowReconnectDialog(false);
          quit();
        }
        else {
          setConnected(false, false, "");

          if (mainwin.isFullScreen()){
            exitFullScreen(true);
          }
          // Link events are muted before the connection is closed, so the resulting link drop does
          // not look like a failure needing reconnect.
          setIgnoreLinkEvents(true);
          disableReconnect();

          try {
            if (wtrans!=null){
              wtrans.stopPolling();
            }
          }catch (Throwable t){
            t.printStackTrace();
          }
          if (con != null){
            try {
              con.closeConnection(userMessage);
            }catch (Throwable t){
              t.printStackTrace();
            }

            try {
              con.terminate();
            }catch (Throwable t){
              t.printStackTrace();
            }


            // Cleared so ExitThread and later calls see no controller.
            con = null;
          }
        }
      }
    }.start();

  }



  @Override
  public void init(ClientController gcon){
    this.init(gcon, false);
  }

  private class SplashFlipperOffThread extends Thread{
    public SplashFlipperOffThread(){
      super("SplashFlipperOffThread");
    }

    @Override
    public void run(){

      try {
        Thread.sleep(2000);
      } catch (InterruptedException e) {e.printStackTrace();}

      // The notification panel is created by initGraphics, possibly after this thread starts.
      // Polling every 200 ms stops on cleanup so a closed session does not leave the thread
      // running.
      while(northNotificationPanel==null){
        System.out.println("[SplashFlipper] Having to wait for notification panel");

        try {
          Thread.sleep(200);
        }catch (Exception x){}

        if (cleanup){
          return;
        }
      }
      SwingUtilities.invokeLater(new Runnable(){
        @Override
        public void run(){
          System.out.println("[SplashFlipper] Flipping splash off");
          if (!applet){

            // The splash is replaced by the notification panel, which wraps the centre panel. Only
            // then is the requested starting mode applied.
            mainwin.flipAllButCenter(true);

            mainpanel.centre_panel().removeAll();
            mainpanel.centre_panel().add(northNotificationPanel.getRootComponent());

            mainpanel.north_panel().revalidate();
            mainwin.getFrame().invalidate();
            mainwin.getFrame().validate();

            setRequestedMode();
          }
        }});
    }
  }


  private void init(ClientController gcon, boolean preloadingOnly){
    setController(gcon);
    initGraphics();
    setConnected(true, false, null);

    if (preloadingOnly){
      return;
    }




    System.out.println("[GUI] Getting key focus...");
    getKeyFocus ();

    System.out.println("[GUI] Checking full screen...");
    fullscreen_ok = mainpanel.isFullScreenCapable() ;

    System.out.println("[GUI] Setting screen size...");




  }


  @Override
  public boolean hasFocus(){
    return mainpanel.hasFocus();
  }

  @Override
  public void setMobileSession(boolean b){
    this.mobileSession  = b;
  }

  /**
   * Updates the panels for a change of connection state. When connected, an activity tracker is started.
   *
   * @param first whether this is the first connection
   * @param connected whether the session is connected
   * @param host the connected host
   */

  @Override
  public void setConnected(boolean first, boolean connected, String host) {
    System.out.println("[GUI] SetConnected connected:"+connected+" first:"+first);

    // Any previous activity tracker is stopped on every state change; a new one is started only
    // when connected. setTechnicianDetails must have run before a connected call, because the
    // timeout comes from techUser.
    if (activityTracker!=null){
      activityTracker.die();
    }

    if (connected){
      if (wtrans!=null){
        wtrans.ensurePolling();
      }

      setIgnoreLinkEvents(false);

      activityTracker = new ActivityTracker(techUser.inactivityTimeout,this);
    }


    // The panels must already exist, so initGraphics has to run before any setConnected call (init
    // does this in order).
    eastp.setConnected(first, connected);
    northp.setConnected(first, connected);
    ftp.setConnected(connected);
    diag.setConnected(connected);
    centrep.setConnected(connected);


    // auto disable caps and scroll locks



    try {
      // Caps Lock and Scroll Lock are switched off on the remote machine on every connect.
      // Failures are ignored so they cannot block the rest of the connect handling.
      if (connected){
        con.sendLockingKey(java.awt.event.KeyEvent.VK_CAPS_LOCK, false);
        con.sendLockingKey(java.awt.event.KeyEvent.VK_SCROLL_LOCK, false);
      }
    }catch (Exception e){}




    if (connected){
      // Runs only once per GUI; reconnects keep the layout the technician has since chosen.
      loadStaticTechnicianPreferences();

      Message m = new Message(-1061158878);

      if (con != null){
        con.doAsyncRemoteCommand(new RemoteMachineInfoListener(), m);
      }

      if (Testing.amTesting()){
        JWTesting.reportSuccess("Launch Session");
        JWTesting.reportScreenshot("Launch Session", mainwin.getFrame(), false);



        new Thread(new TestingThread()).start();
      }



      if(!Switches.SH_sessionsInTechUiProcess){
        FailoverMonitor.setListener(this);
      }



      if (ConnectedTarget.TARGET instanceof SupportSession){
        diag.cust.load( ((SupportSession) ConnectedTarget.TARGET).getCustomer());
      }


      if (!applet){
        if (title!=null){
          if (JWTesting.amTesting()){
            mainwin.getFrame().setTitle(JWSystem.getMyLogFile().getName()+" "+title);
          }else{
            mainwin.getFrame().setTitle(title);
          }
        }
        else{
          if (JWTesting.amTesting()){
            mainwin.getFrame().setTitle(JWSystem.getMyLogFile().getName()+" "+ClientBranding.get().getApplicationName(false));

          }else{
            mainwin.getFrame().setTitle(ClientBranding.get().getApplicationName(false));

          }
        }
      }



      if (ClientManagement.isSimpleGateway()){
        reconnectListener.setAllowReconnect();
      }


    }
  }



  @Override
  public NLOptimisationFeed getNLOptimisationFeed(){
    return eastp;
  }

  @Override
  public NodeLinkStatusListener getNodeLinkStatusListener(){
    return this;
  }


  @Override
  public void setSessionTitle(String title){
    this.title = title;



    mainwin.setSessionTitle(title);



  }
  @Override
  public void setSessionScreenshot(BufferedImage image){
    mainwin.setSessionScreenshot(image);
  }

  public void updateSessionStats(){
    eastp.updateSessionStats();
  }


  @Override
  public void switchTransports(int local,int remote){

    this.upgradeStarted(local, remote);
    if (con.switchTransports(local, remote)){
      this.upgradeComplete();
    }
    else{
      upgradeFailed(false);
    }

  }


  class TestingThread implements Runnable, JWTestable {

    int connType;
    long connFails;

    @Override
    public void run(){

      System.out.println("[Testing] Testing thread launched");

      if (Testing.queryTestingBoolean("TEST_SESSIONS_DO_NOTHING_DISCONNECT")){
        // Random delay of 0 to 30 s before disconnecting.
        try { Thread.sleep((int)(Math.random()*30000));} catch(Exception e ) {}
        con.closeConnection();
        System.exit(0);
      }
      else if (Testing.queryTestingBoolean("TEST_SESSIONS_DO_NOTHING_QUIT")){
        try { Thread.sleep((int)(Math.random()*30000));} catch(Exception e ) {}
        System.exit(0);
      }

      if (Testing.queryTestingBoolean("TEST_TECHUI_LOGIN_DEFER_CONTROL")){

        String deferHost = JWLaunchProperties.getProperty("TEST_TECHUI_LOGIN_DEFER_TO_HOST");
        System.out.println("[Testing] Deferring control to "+deferHost);


        try {

          JWTestControl.shareJWT(this,deferHost,TestUtils.TESTCONTROL_PORT);

        } catch (IOException x) {
          x.printStackTrace();
        }

        // SessionGUI now under test control
        return;
      }


      /*
       * Wait for the transport to stabilise
       */

      NodeLinkStats stats = con.getLocalSessionStats();
      int currType = stats.type;

      // The transport counts as stable only when its type is unchanged over a whole minute and no
      // switch is in progress.
      while (true){
        System.out.println("[Testing] Waiting for transport stability ("+currType+")");
        JWAutomate.sleep(60 * 1000);
        stats = con.getLocalSessionStats();
        if (
            currType==stats.type &&
            con.isSwitchingTransport()==false
            ){
          System.out.println("[Testing] Transport stable at ("+currType+"), continuing");
          break;
        }else{
          currType = stats.type;
        }
      }


      setCanControlAndView(true, true, false, true);

      if (Testing.queryTestingBoolean("TEST_SESSIONS_CHECK_PATCHING")){
        testSwitchTransportToAllSequentially(false);
      }else if (Testing.queryTestingBoolean("TEST_SESSIONS_CHECK_CONN_STABILITY")){
        testSwitchTransportToAllSequentially(true);
      }

      JWTesting.reportScreenshot("Session Window", mainwin.getFrame(),true);
      JWTesting.reportScreenshot("East Panel", eastp, true);

      try {Thread.sleep(10 * 1000);} catch(Exception e ) {}
      con.closeConnection();
      System.exit(0);

    }


    public String getTestableAppName(){
      return TestUtils.APP_TECH_SESSION_GUI;
    }


    @Override
    public void call(String command, Message m) throws IOException{

      if (command.equals(TestUtils.SS_CMD_terminate)){
        exit();
      }else if (command.equals(TestUtils.SS_CMD_switchThroughAllTransports)){
        testSwitchTransportToAllSequentially(false);
      }else if (command.equals(TestUtils.SS_CMD_checkStabilityAllTransports)){
        testSwitchTransportToAllSequentially(true);
      }else if (command.equals(TestUtils.SS_CMD_switchToRandomTransport)){
        testSwitchTransportToRandom(false);
      }else if (command.equals(TestUtils.SS_CMD_checkStabilityRandomTransport)){
        testSwitchTransportToRandom(true);
      }else if (command.equals(TestUtils.SS_CMD_reconnect)){
        forceReconnect();
      }else if (command.equals(TestUtils.SS_CMD_closeconnection)){
        //socket will die normally
        disableReconnect();
        con.closeConnection();
      }

    }

    public void testControlConnectionFailed(){
      System.out.println("[Testing] JWTestControl connection failed, exiting");
      try {
        JWTesting.reportFail("JWTestControl connection failed to Session GUI", "");
      }catch (Throwable t) {
        t.printStackTrace();
      }
      System.exit(1);
    }





    void getCurrentConnectionType(){
      NodeLinkStats stats = con.getLocalSessionStats();
      connType = stats.type;
      System.out.println("[Testing] Current NL connection type is "+connType);
    }


    // Doesn't check for stability.
    boolean  checkConnectionSwitched(long TOUT){
      // TOUT is turned from a duration into an absolute deadline; the type is polled every 2 s
      // until then.
      TOUT = System.currentTimeMillis() + TOUT;

      System.out.println("[Testing] Waiting for NL connection to switch...");

      while (System.currentTimeMillis() < TOUT) {
        JWAutomate.sleep(2000);
        NodeLinkStats stats = con.getLocalSessionStats();
        if (stats.type != connType) {
          System.out.println("[Testing] New NL connection type is "+stats.type+", was "+connType);
          JWAutomate.sleep(4000); // wait for next test to start
          // The link death count at the moment of switching is the baseline
          // checkStabilityConnection compares against.
          connFails = stats.diedTimes;
          return true;
        }
      }


      System.out.println("[Testing] NL connection has not switched :(");
      return false;
    }

    boolean checkConnectionStability(long TOUT){
      System.out.println("[Testing] Checking connection stability ("+(TOUT / 1000)+"s)...");

      JWAutomate.sleep(TOUT);

      NodeLinkStats stats = con.getLocalSessionStats();
      // Stable means the link did not die even once during the wait.
      if (connFails == stats.diedTimes){
        System.out.println("[Testing] Connection stability ok");
        return true;
      }
      System.out.println("[Testing] Connection stability FAILED x"+stats.diedTimes);
      return false;
    }




    void openConnectionTuning(){
      JWAutomate.sleep(1500);
      JWAutomate.hitButtonTT(northp,"Tools Menu");
      JWAutomate.sleep(2500);
      JWAutomate.hitMenu(mainwin.getFrame(), "Tune Connection");
      JWAutomate.sleep(4500);

    }

    void snapshotConnectionStats(String name){
      openConnectionTuning();
      northp.testTakeTuningSnapshot(name);
      JWAutomate.hitButton(mainwin.getFrame(), "Close");
      JWAutomate.sleep(1500);


    }

    void changeConnectionTypeViaUI(String match){
      System.out.println("[Testing] Changing connection type to "+match);
      openConnectionTuning();


      Component sessionTab = JWAutomate.hitTab(mainwin.getFrame(), "Session");
      JWAutomate.sleep(1500);

      JWAutomate.hitList(sessionTab,match);
      JWAutomate.sleep(1500);

      JWAutomate.hitButton(sessionTab, "both");
      System.out.println("[Testing] Hit buttons to change connection type ok");

    }

    void changeConnectionType(int transport){
      System.out.println("[Testing] Changing connection type to "+transport);
      switchTransports(transport, transport);
    }




    private String getRandomTransport(){
      String[] tmp = {"HTTP","UDP via Server", "SSL", "TCP", "UDP Direct"};
      return tmp[(int)(Math.random() * tmp.length)];
    }


    /**
     * Order matters: "tcp direct" must be tested before "tcp" and "udp direct" before "udp",
     * otherwise both would fall into the broader match. "UDP via Server" maps to 1, and an
     * unmatched name gives -1.
     */
    private int getTransportFor(String name){
      name = name.toLowerCase();
      if (name.contains("http")){
        return 4;
      }
      else if (name.contains("ssl")){
        return 3;
      }
      else if (name.contains("tcp direct")){
        return 5;
      }
      else if (name.contains("tcp")){
        return 2;
      }
      else if (name.contains("udp direct")){
        return 0;
      }
      else if (name.contains("udp")){
        return 1;
      }
      return -1;
    }

    int[] transportIDs = {
        4,
        1,
        3,
        2,
        0,

    };


    @SuppressWarnings("unused")
    void testSwitchTransportToRandom(boolean checkStability){
      String chosen = getRandomTransport();
      testSwitchTransportTo(chosen, checkStability);
    }






    void testSwitchTransportTo(String type, boolean checkStability){

      JWTesting.reportAttempt("Switch to _Total", "", 120*1000);
      JWTesting.reportAttempt("Switch to "+type, "", 120*1000);

      getCurrentConnectionType();
      int targetTransport = getTransportFor(type);
      System.out.println("[Testing] Identified target transport '"+type+"' as "+targetTransport);

      changeConnectionType(targetTransport);

      if (!checkConnectionSwitched(60 * 1000)){

        //dont say success
        return;
      }

      JWTesting.reportSuccess("Switch to _Total");
      JWTesting.reportSuccess("Switch to "+type);


      if (checkStability){
        testTransportStability(type);
      }else{
        try {Thread.sleep(5 * 1000);} catch(Exception e ) {}
      }

    }






    void testSwitchTransportToAllSequentially(boolean checkStability){


      String[] order = {
          "UDP via Server",
          "HTTP",
          "TCP Direct",
          "TCP",
          "UDP Direct",
          "UDP via Server",
          "TCP",
          "HTTP",
          "UDP Direct",
          "TCP Direct"
      };

      // The 10 entry order is repeated 30 times, giving 300 switches. Each waits up to 60 s for
      // the switch, plus 10 minutes when stability is checked.
      for (int i=0; i < order.length *30; i++){
        String next = order[i % order.length];
        testSwitchTransportTo(next, checkStability);
      }
    }


    void testTransportStability(String name){

      JWTesting.reportAttempt("Stability testing _Total", "", 12*60*1000);
      JWTesting.reportAttempt("Stability testing "+name, "", 12*60*1000);

      if (!checkConnectionStability(10 * 60 * 1000)){

        // bail
        return;
      }
      JWTesting.reportSuccess("Stability testing _Total");
      JWTesting.reportSuccess("Stability testing "+name);

    }


  }

  private class RemoteMachineInfoListener implements CommandResponseListener{

    @Override
    public void response(Message m){




      setRemoteOS(
          (Integer)m.get(0),
          (Integer)m.get(1));

    }
  }



  /**
   * Sets the type of remote machine this GUI is talking to and passes it on to all panels.
   *@param osBase an integer indicating the operating system,
   *@param osVariant another int indicating the OS variant
   */

  public void setRemoteOS(Integer osBase, Integer osVariant) {
    this.remoteOsBase = osBase;
    this.remoteOsVariant = osVariant;

    System.out.println("[GUI] Remote OS = "+remoteOsBase+" , "+remoteOsVariant);

    northp.setRemoteOS(remoteOsBase, remoteOsVariant);
    eastp.setRemoteOS(remoteOsBase, remoteOsVariant);
    ftp.setRemoteOS(remoteOsBase, remoteOsVariant);
    centrep.setRemoteOS(remoteOsBase, remoteOsVariant);
    diag.setRemoteOS(remoteOsBase, remoteOsVariant);
  }



  private boolean loadedPreferencesFirstTime = false;

  private String initialZoomSetting =null;

  private void loadStaticTechnicianPreferences(){

    // The flag is set only at the end, so an exception midway lets the next connect retry.
    if( loadedPreferencesFirstTime ){
      return;
    }

    System.out.println("[GUI] Loading static technician preferences");

    String prop;

    boolean showChat = true;

    boolean showMenu = true;
    boolean showStatus = true;
    boolean enableEcho = true;
    boolean enableControl = true;
    boolean showRecording = true;

    prop = TechProperties.INSTANCE.getProp (TechProperties.PROP_SHOW_CHAT);
    if( prop != null ){
      if( prop.equalsIgnoreCase("off")){
        showChat = false;
      }
    }

    prop = TechProperties.INSTANCE.getProp (TechProperties.PROP_SHOW_MENU);
    if( prop != null ){
      if( prop.equalsIgnoreCase("off")){
        showMenu = false;
      }
    }

    prop = TechProperties.INSTANCE.getProp ( TechProperties.PROP_ENABLE_TEXT_ECHO );
    if( prop != null ){
      if( prop.equalsIgnoreCase("off")){
        enableEcho = false;
      }
    }

    prop = TechProperties.INSTANCE.getProp ( TechProperties.PROP_ENABLE_CONTROL );
    if( prop != null ){
      if( prop.equalsIgnoreCase("off")){
        enableControl = false;
      }
    }

    prop = TechProperties.INSTANCE.getProp(TechProperties.PROP_SHOW_STATUS);
    if( prop != null ){
      if( prop.equalsIgnoreCase("off")){
        showStatus = false;
      }
    }

    prop = TechProperties.INSTANCE.getProp(TechProperties.PROP_SHOW_RECORDING);
    if( prop != null ){
      if( prop.equalsIgnoreCase("off")){
        showRecording = false;
      }
    }

    initialZoomSetting = TechProperties.INSTANCE.getProp(TechProperties.PROP_ZOOM);

    northp.loadStaticTechnicianPreferences();
    eastp.loadStaticTechnicianPreferences();


    setInitialZoom();

    // Hidden through keyPressed(int), so these startup defaults are not recorded as window/full
    // screen preferences.
    if( !showChat ){ keyPressed(KeyEvent.VK_F1); }
    if( !showMenu ){ keyPressed(KeyEvent.VK_F2); }
    if( !showStatus ){ keyPressed(KeyEvent.VK_F3); }

    if( !enableControl ){
      northp.turnOffControlInitial();
    }

    if( !enableEcho ){
      northp.turnOffTextEchoInitial();
    }

    if (!showRecording){
      eastp.hideRecordingButtons();
    }



    loadedPreferencesFirstTime = true;
  }


  private void setInitialZoom (){
    System.out.println("[SetInitialZoom] Initial Zoom = "+this.initialZoomSetting);
    if( this.initialZoomSetting != null ){
      // "0" is one to one, "1" fit all and "2" fit height. Any other value changes nothing but
      // still notifies the controller.
      if( initialZoomSetting.equals("0")){
        setFitOneToOne();
      } else if( initialZoomSetting.equals("1")){
        setFitAll();
      }
      else if (initialZoomSetting.equals("2")){
        setFitHeight();
      }

      if (con!=null){
        con.notifyGrabRectangleHasChanged();
      }
    }
  }

  private void initGraphics () {

    centrep = new CentrePanel(getParentFrame(), con, this,  hintManager);
    mainpanel.centre_panel().setLayout(new GridLayout(1, 1));

    eastp = new EastPanel(con, this, chatDisabled);
    mainpanel.east_panel().setLayout(new GridLayout(1, 1));

    // The tools menu is shown only while the east panel is visible.
    eastp.addComponentListener(new ComponentListener(){
      @Override public void componentResized(ComponentEvent e) { }
      @Override public void componentMoved(ComponentEvent e)   { }

      @Override
      public void componentShown(ComponentEvent e) {
        northp.setToolsMenuVisible(true);
      }

      @Override
      public void componentHidden(ComponentEvent e) {
        northp.setToolsMenuVisible(false);
      }
    });

    ftp = new FileTransferPanel(con, this);

    diag = new DiagnosticsPanel(con, this);

    northp = new NorthPanel(con, this);
    mainpanel.north_panel().setLayout(new GridLayout(1, 1));

    // Set overlay callback on the panes
    hintManager.addOverlayListener(centrep);
    hintManager.addOverlayListener(northp);
    hintManager.addOverlayListener(diag);



    clipanel = new CommandPanel(con);



    // The focus holder is the component that actually receives key events for the session.
    // Traversal keys are disabled so Tab reaches keyPressed instead of moving focus. A 0x1 size
    // keeps it in the layout with almost no footprint.
    focus_holder.setFocusCycleRoot(true);
    focus_holder.setFocusTraversalKeysEnabled(false);
    focus_holder.setPreferredSize(new Dimension(0,1));

    focus_holder.addKeyListener(this);
    focus_holder.addFocusListener(this);
    mainpanel.west_panel().setLayout(new GridLayout(1, 1));

    centrep.addMouseListener (this);
    centrep.addMouseMotionListener (this);
    // Listeners sit on both the centre panel and its image panel, so any mouse event over the
    // remote screen regains key focus for the focus holder.
    centrep.img_panel.addMouseListener (this);
    centrep.img_panel.addMouseMotionListener (this);

    // A global AWT listener for every mouse motion in the application. It is removed again in
    // cleanupMemory; leaving it attached would keep this GUI reachable.
    Toolkit.getDefaultToolkit().addAWTEventListener(fullscreenListener, AWTEvent.MOUSE_MOTION_EVENT_MASK);

    mainpanel.north_panel().add(northp);

    if (chatDisabled){
      eastp.disableChat();
    }
    mainpanel.east_panel().add(eastp);

    mainpanel.west_panel().add(focus_holder);



    northNotificationPanel = new NotificationPanel(centrep);

  }

  private void setRequestedMode () {
    SwingUtilities.invokeLater(new Runnable () {
      @Override
      public void run () {
        // mode was set by startup from the connect settings. It is reset to 0 before each switch
        // because the file transfer and diagnostics setters only hide the east panel and pause
        // refresh when leaving mode 0.
        if (mode == 0 && rdpDisabled) setRemoteScreenMode();

        else if (mode == 1) {
          mode = 0;
          setFileTransferMode();
        }
        else if (mode == 2) {
          mode = 0;
          setDiagnosticsMode();
        }
        else if (mode == 3) {
          mode = 0;
          setVNCMode();
        }

        else if (mode == 4) {
          mode = 4;
          setTerminalMode();
        }



        else if (mode == 6){
          // Headless modes start from 1 and are set to 6 or 7 by setHeadlessMode itself.
          mode = 1;
          setHeadlessMode(true);

        }
        else if (mode == 7){
          mode = 1;
          setHeadlessMode(false);

        }


      }
    });
  }




  public void setTerminalMode () {


    SwingUtilities.invokeLater(new Runnable () {
      @Override
      public void run() {

        mainpanel.north_panel().removeAll();
        mainpanel.east_panel().removeAll();
        mainpanel.south_panel().removeAll();
        mainpanel.west_panel().removeAll();
        mainpanel.centre_panel().removeAll();

        mainpanel.flipPanel(mainpanel.east_panel(), false);




        mainpanel.centre_panel().add(diag.console.getRootComponent());

        diag.setDedicatedTerminalMode();

        mainpanel.main_panel().revalidate();
        mainpanel.main_panel().repaint();


        mode = 4;
        modeScreenCapture = 0;

        diag.console.grabFocus();




      }
    });


  }

  /**
   * fileTransfer = true -> File Transfer
   * fileTransfer = false -> Remote Desktop
   * @param fileTransfer
   */
  private void setHeadlessMode(final boolean fileTransfer) {

    // Both headless variants show the file transfer panel and are gated on file transfer
    // permission. Null permissions means none have been received yet, and the mode is allowed.
    if (permissions==null || permissions.canUseFileTransfer()){

      SwingUtilities.invokeLater(new Runnable () {
        @Override
        public void run () {
          mainpanel.east_panel().removeAll();
          mainpanel.flipPanel(mainpanel.east_panel(), false);

          mainpanel.centre_panel().removeAll();
          mainpanel.centre_panel().add(ftp);

          if (fileTransfer){
            northp.setMode(6);
          }else{
            northp.setMode(7);
          }

          mainpanel.centre_panel().revalidate();
          mainpanel.centre_panel().repaint();


          if (fileTransfer){
            mode = 6;
          }else{
            mode = 7;
          }


        }
      });
    }
  }





  /**
   * Gives the key focus to the focus holder while the window has focus.
   */
  public void getKeyFocus () {
    if (focus_holder != null) {
      // Focus is taken only while the window itself has focus, so mouse movement over an inactive
      // session window does not pull focus to it.
      if (haveFocus && !focus_holder.hasFocus()) {
        focus_holder.grabFocus();
        focus_holder.requestFocus();
      }
    }
  }

  long t=0;



  @Override
  public void showServerDisabledMessage(){

  }



  public void setDesktopScreenGray(boolean grey){
    centrep.img_panel.setGrayScale(grey);
  }



  @Override
  public void keyLayoutAvailable(){
    northp.keyLayoutAvailable();


  }

  @Override
  public Rectangle getGrabRectangle(){
    return centrep.getGrabRectangle();
  }





  /*
   * Add a chat message; plays the chat sound when it is not from the technician.
   */

  @Override
  public void addMessage(String user, String host, String message) {
    eastp.addMessage(user, host, message);
    northp.incrementChatCount();
    System.out.println("Added message "+user+ "@"+host+": "+message);


    if (!eastp.chatPanel.isTechnicianMessage(user, host)){
      try {
        SampledSound chatNotificationSound = NotificationOptionsPanel.getChatNotificationSound(TechProperties.INSTANCE.getMyProperties());
        System.out.println("[GUI] Notifying technician with sound "+chatNotificationSound);
        if (chatNotificationSound!=null){
          SHSounds.play(chatNotificationSound);
        }
      }
      catch (Throwable t){
        System.out.println("[GUI] Unable to play new chat sound ("+t.getMessage()+")");
      }
    }
  }



  /**
   * Currently sets remote desktop mode
   * @see #setRemoteScreenMode()
   */

  public void setDefaultMode () {
    setRemoteScreenMode();
  }





  @Override
  public String getChatText () {
    return eastp.getChatText();
  }



  public void setRemoteScreenMode () {

    // Sent with false before the view switches back, so a remote VNC relay is told to stop.
    // Without a controller only the local view changes.
    Message vncMessage = new Message(-1061158859);
    vncMessage.append(false);

    if (con != null) {
      con.doAsyncRemoteCommand(new IgnoredCommandResponseListener(), vncMessage);
    }


    SwingUtilities.invokeLater(new Runnable () {
      @Override
      public void run () {
        mainpanel.centre_panel().removeAll();
        mainpanel.centre_panel().add(centrep);

        northp.setMode(0);

        mainpanel.centre_panel().revalidate();
        mainpanel.centre_panel().repaint();


        // Restore screen layout from whatever mode was before
        if (!east_on && was_on) {
          was_on = false;
          keyPressed(KeyEvent.VK_F1);
        }
        if (!northp.getAutoRefresh() && was_updating) {
          northp.attemptToView(true);
        }


        centrep.setShowScreenImage(true);
        centrep.repaint();

        mode = 0;
        modeScreenCapture = 0;






      }
    });
  }


  public void disconnectVNCSession(){
    if (con != null) {
      Message vncMessage = new Message(-1061158857);
      con.doAsyncRemoteCommand(new IgnoredCommandResponseListener(), vncMessage);
    }
    vncSessionIsActive = false;
    northp.setIsRunningVNCSession(false);
    setRemoteScreenMode();
  }


  public void setVNCMode(){

    if (!vncSessionIsActive) {

      VNCConnectGlassDialog dialog = new VNCConnectGlassDialog();
      dialog.showDialog(getParentFrame());

      if (dialog.isOK()) {

        String hostname = dialog.getVNCHostname();
        String port = dialog.getVNCPort();

        if (hostname == null || port == null) {
          setRemoteScreenMode();
          return;
        }

        Message vncMessage = new Message(-1061158859);
        vncMessage.append(true);
        vncMessage.append(hostname);
        vncMessage.append(port);
        
        
        // Only these two exact strings mark the VNC target as local to the remote machine. Any
        // other form, such as an IPv6 loopback, is treated as another host.
        if( hostname.equals("127.0.0.1") || hostname.equals("localhost")  ) {
          northp.setVNCLocalStatus(true);
        } else {
          northp.setVNCLocalStatus(false);
        }

        con.doAsyncRemoteCommand(new GetVNCCredentialsCommandListener(), vncMessage);

      }

    } else {

      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          mainpanel.centre_panel().removeAll();
          mainpanel.centre_panel().add(centrep);

          mainpanel.centre_panel().revalidate();
          mainpanel.centre_panel().repaint();

          // Restore screen layout from whatever mode was before VNC
          if (!east_on && was_on) {
            was_on = false;
            keyPressed(KeyEvent.VK_F1);
          }
          if (!northp.getAutoRefresh() && was_updating) {
            northp.attemptToView(true);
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

  private class GetVNCCredentialsCommandListener implements CommandResponseListener{

    @Override
    public void response(Message m){

      // A response of this type is a failure carrying host, port and an optional detail string.
      // Any other type carries the VNC security type.
      if (m.getType() ==-286392320){

        String hostname = m.getAsString(0);
        String port = m.getAsString(1);
        String message = null;

        if (m.length() > 2){
          message = m.getAsString(2);
        }

        ErrorDialogs.ErrorGlassDialog dialog = new ErrorDialogs.ErrorGlassDialog(getParentFrame(), Language.get("VNC_CANNOT_CONNECT_TITLE"));
        dialog.setText(Language.get("VNC_CANNOT_CONNECT_MSG", hostname+":"+port), message, null);
        dialog.showDialog();

      }

      else {
        int securityType = m.getAsInt(0);

        System.out.println("[GUI] Detected VNC security type as " + securityType);


        // Only security type 2 sets the credentials dialog flag.
        VNCCredentialsGlassDialog dialog = new VNCCredentialsGlassDialog(securityType == 2);

        dialog.showDialog(getParentFrame());

        // Both fields null means the dialog was cancelled, and the view falls back to the remote
        // desktop.
        if (dialog.getVNCPassword() == null && dialog.getVNCUsername() == null) {
          setRemoteScreenMode();
          return;
        }

        Message vncMessage = new Message(-1061158858);
        vncMessage.append(dialog.getVNCUsername());
        vncMessage.append(dialog.getVNCPassword());
        con.doAsyncRemoteCommand(new ErrorDialogCommandListener(), vncMessage);
      }

    }
  }



  private class ErrorDialogCommandListener implements CommandResponseListener{

    @Override
    public void response(Message m){

      // Same failure type as for the connect request. Here the detail string is the first field
      // and is optional.
      if (m.getType()== -286392320){
        String message = null;
        if (m.length() > 0){
          message = m.getAsString(0);
        }
        ErrorDialogs.ErrorGlassDialog dialog = new ErrorDialogs.ErrorGlassDialog(getParentFrame(), Language.get("VNC_CANNOT_CONNECT_TITLE"));
        dialog.setText(Language.get("VNC_CANNOT_AUTHENTICATE_MSG"), message, null);
        dialog.showDialog();
      }

      else{
        setCentreGreyOverlay(Language.get("VNC_CONNECT_OK"), 2000, false);
        // With the flag set, setVNCMode takes its second branch and shows the screen in VNC mode
        // instead of prompting again.
        vncSessionIsActive = true;

        SwingUtilities.invokeLater(new Runnable(){
          @Override
          public void run() {
            northp.setIsRunningVNCSession(true);
            setVNCMode();
          }
        });


      }
    }
  }



  private boolean was_on = false;
  private boolean was_updating = false;

  public void setDiagnosticsMode () {


    if (permissions==null || permissions.canUseDiagnostics()){
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          mainpanel.centre_panel().removeAll();
          mainpanel.centre_panel().add(diag);

          mainpanel.centre_panel().revalidate();
          mainpanel.centre_panel().repaint();

          //If in desktop mode, simulate a F1 button press to hide the east panel
          if (mode == 0) {
            // Leaving the remote desktop hides the east panel and remembers whether it was open.
            // setRemoteScreenMode and the VNC view reopen it from was_on.
            if (east_on) {
              was_on = true;
              keyPressed(KeyEvent.VK_F1);
            } else {
              was_on = false;
            }


            // Auto refresh is paused while the remote screen is not visible, and resumed on return
            // from was_updating.
            if (northp.getAutoRefresh()) {
              was_updating = true;
              northp.attemptToView(false);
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
  }


  private boolean isRemoteDesktopMode(){
    return mode==0;
  }


  public void setFileTransferMode () {


    if (permissions==null || permissions.canUseFileTransfer()){

      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run(){
          mainpanel.centre_panel().removeAll();
          mainpanel.centre_panel().add(ftp);
          mainpanel.centre_panel().revalidate();
          mainpanel.centre_panel().repaint();

          //If in desktop mode, simulate a F1 button press to hide the east panel
          if (mode == 0) {

            if (east_on) {
              was_on = true;
              keyPressed(KeyEvent.VK_F1);
            } else {
              was_on = false;
            }

            if (northp.getAutoRefresh()) {
              was_updating = true;
              northp.attemptToView(false);
            } else {
              was_updating = false;
            }
          }

          mode = 1;
          northp.setMode(mode);


        }
      });
    }
  }

  @Override
  public void updateFTPJobFinished (int jobID) {
    // Update FTP Job finished
    ftp.updateFTPJobFinished (jobID);
  }

  @Override
  public void updateFTPProgress (int jobID, boolean upload, String dir,
      String file, long sent, long max, long transferred) {
    // Update FTP job progress
    ftp.updateFTPProgress (jobID, upload, dir, file, sent, max, transferred);
  }

  @Override
  public void updateFTPProgress (int jobID, long totalSize) {
    // Set the total job size
    ftp.updateFTPProgress (jobID, totalSize);
  }

  @Override
  public void updateFTPProgressError (int jobID, String message) {
    // Pass a file transfer error on to the panel
    ftp.updateFTPProgressError (jobID, message);
  }



  @Override
  public void setCanControlAndView(boolean controllingPermitted, boolean viewingPermitted, boolean controllingOn, boolean viewingOn) {



    System.out.println("[GUI] Set control:" + controllingOn + " (allowed:" + controllingPermitted + ") and view:"
        + viewingOn + "(allowed:" + viewingPermitted +")");
    // Null checks allow this call before initGraphics has built the panels.
    if (centrep!=null){centrep.setCanControlAndView(controllingPermitted, viewingPermitted, controllingOn, viewingOn);}
    if (eastp!=null){eastp.setCanControlAndView(controllingPermitted, viewingPermitted, controllingOn, viewingOn);}
    if (ftp!=null){ftp.setCanControlAndView(controllingPermitted, viewingPermitted, controllingOn, viewingOn);}
    if (diag!=null){diag.setCanControlAndView(controllingPermitted, viewingPermitted, controllingOn, viewingOn);}



  }

  @Override
  public void setTextEcho(boolean b) {
    centrep.setTextEcho(b);
  }



  @Override
  public void setTyping(String text){
    centrep.setTyping(text);
  }




  @Override
  public void setTopLeftGreyOverlay(String message, long waitFor) {
    hintManager.setTopHint(message, waitFor);
    // Screenshots are reported only when testing and not under deferred test control.
    if (JWTesting.amTesting() && !JWTestControl.amDeferred()){
      JWTesting.reportScreenshot("Session Message "+"'"+message+"'",  mainwin.getFrame() ,true);
    }
  }

  @Override
  public void setCentreGreyOverlay(String message, long waitFor, boolean showProgress) {
    setCentreGreyOverlay(new String[]{message}, waitFor, showProgress);
  }


  @Override
  public void setCentreGreyOverlay(String[] message, long waitFor, boolean showProgress) {
    if (CentralDebugging.GUI_OVERLAYS_DEBUG){
      System.out.println("[Overlays] Set centre overlay message:"+Arrays.toString(message)+" waitFor:"+waitFor+" showProgress:"+showProgress);
    }
    hintManager.setCentreHint(message, waitFor, showProgress);

    if (JWTesting.amTesting() && !JWTestControl.amDeferred()){
      JWTesting.reportScreenshot("Session Message "+"'"+Arrays.toString(message)+"'",  mainwin.getFrame() ,true);
    }
  }




  private boolean updateWarningIsUp = false;
  private final Object uwt_LOCK = new Object();

  private UpdateWarningThread uwt = null;

  class UpdateWarningThread extends Thread {
    public UpdateWarningThread(){
      super("UpdateWarningThread");
    }
    final boolean showMessage = true;
    @Override
    public void run(){

      try {
        Thread.sleep (30000);


        boolean tmp;

        synchronized (uwt_LOCK){
          tmp = showMessage;
        }


        if (tmp && true) {
          updateWarningIsUp = true;


          SHGlassOptionPane.showMessageDialog(
              getParentFrame() ,

              Language.get("UPDATE_WARNING_1")+"\n"+
                  Language.get("UPDATE_WARNING_2")
              ,Language.get("UPDATE_WARNING_TITLE")

              ,ImageLoader.getImageIcon("images/svg/dialogs/information.svg,48")

          );

          updateWarningIsUp = false;
        }
        synchronized (uwt_LOCK){
          uwt = null;
        }
      } catch (Exception e){
        updateWarningIsUp = false;
      }
    }
  }



  public void promptTest(){

    northNotificationPanel.showOkWarning("TEST", "TEST1\nTEST2", null, true);
  }



  private boolean alreadyPromptedForMmoveFailure = false;
  @Override
  public void promptMmoveFailure(){

    // Shown at most once per GUI.
    if (!alreadyPromptedForMmoveFailure){
      alreadyPromptedForMmoveFailure = true;
      northNotificationPanel.showOkWarning(Language.get("MMOVE_FAILURE_TITLE"), Language.get("MMOVE_FAILURE_1"), null, true);
    }
  }



  private class RDPSwitchListener implements NotificationPanel.NotificationPanelListener{
    @Override
    public void notificationClosed(int returnCode) {
      if (returnCode==1){

        Message m = new Message(-1061158890);


        con.doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);

      }
    }
  }




  @Override
  public void promptForRdpConsoleSwitch() {


    // Only machine sessions are offered the console switch, and only when not launched into a
    // specific session.
    if (!connectSettings.isMachine){
      return;
    }


    String propValue= JWLaunchProperties.getProperty("launch_in_specific_session");

    if (propValue==null || propValue.equals("false")) {

      northNotificationPanel.showYesNoQuestion(Language.get("RDP_SWITCH_TITLE_ALT") ,
          Language.get("RDP_SWITCH_QUESTION_1B")+ "\n" +
              Language.get("RDP_SWITCH_QUESTION_2_ALT")
          ,new RDPSwitchListener(), false);
    }
  }




  /**
   * Passes a new screen image to the centre panel and applies the initial
   * zoom setting the first time an image arrives.
   */

  @Override
  public void setScreenImage (BufferedImage screen, Rectangle[] updatedRegions) {
    centrep.setScreenImage(screen, updatedRegions);



    // The initial zoom is applied on the first image only, because zoom needs a screen to fit. It
    // is then cleared so later images keep the technician's zoom.
    if (initialZoomSetting != null) {
      setInitialZoom();
      initialZoomSetting = null;

    }

  }


  @Override
  public void clearScreenImage() {
    centrep.clearScreenImage();
  }

  @Override
  public void setScreenSize(int x, int y, int w, int h, ScreenDimension[] screens, int remoteScalingPercentage){

    // Only width, height and screen count are compared. A call that changes only x, y or the
    // scaling percentage returns here without storing or forwarding anything.
    if (SCREEN_X ==w && SCREEN_Y ==h && SCREEN_COUNT == screens.length){
      return;
    }

    SCREEN_X = w;
    SCREEN_Y = h;
    SCREEN_COUNT = screens.length;
    this.SCREEN_REMOTE_SCALING_PERCENTAGE = remoteScalingPercentage;

    centrep.setScreenSize(w, h, screens, SCREEN_REMOTE_SCALING_PERCENTAGE);
    northp.setScreenSize(w, h,screens);



    if (VideoRecorder.getInstance()!=null){
      VideoRecorder.getInstance().setScreenSize(w, h);
    }
  }




  public void startDuplicateConnection(){
    boolean isOk = SHGlassOptionPane.showOkCancelDialog(getParentFrame(),
        Language.get("DUPLICATE_SESSION_MESSAGE"),
        Language.get("START_DUPLICATE_SESSION"),
        ImageLoader.getImageIcon("images/svg/arrows/split.svg,48"),
        Language.get("DUPLICATE_SESSION_OK")
        );


    if (isOk){
      con.requestDuplicateBackConnection();
    }
  }





  @Override
  public void exportScreen(){
    centrep.exportScreen();
  }



  @Override
  public JFrame getParentFrame(){
    if (!applet) {
      return mainwin.getFrame();
    }
    return null;
  }

  /**
   * Passes the remote pointer location on to the centre panel.
   *
   * @param x the mouse horizontal position
   * @param y the mouse vertical position.
   */

  @Override
  public void setPointerLocation (int x, int y) {
    centrep.setPointerLocation(x,y);

  }



  /**Adds program output to the command panel.
   * @param data data to be added to the response panel console
   */
  @Override
  public void addProgramPrintout(String data) {
    clipanel.addResponse(data);
  }


  @Override
  public void doLicenseWait(int eval_uses, int eval_wait) {
    // Not used by this client GUI
  }


  /**
   * Asks the technician for the remote machine password. Cancelling disables the
   * reconnect dialog and returns an empty string.
   */
  @Override
  public String requestMachinePassword(){



    String pass = RemoteMachinePasswordDialog.showPasswordDialog(mainwin.getFrame());

    // Cancelling stops the reconnect dialog. The caller gets an empty string and cannot tell
    // cancel from an empty password.
    if (pass==null){
      reconnectHandler.setShowReconnectDialog(false);
    }

    if (pass==null){
      return "";
    }

    return pass;


  }

  private void updateContainer(JComponent c){

    try{
      // If revalidate throws, the container is at least marked invalid for the next layout pass.
      c.revalidate();
    }catch (Exception x){
      c.invalidate();
    }

    c.repaint();

  }

  private void flipWest(){
    // The west panel only holds the 0x1 focus holder. It is collapsed to 0x0 only when north, east
    // and south are all off, and restored as soon as any one is back.
    if (!south_on && !north_always_on && !east_on){
      if (west_on){
        west_on = false;
        focus_holder.setPreferredSize(new Dimension(0,0));

        updateContainer(mainpanel.west_panel());
      }
    }else{
      if (!west_on){
        west_on = true;
        focus_holder.setPreferredSize(new Dimension(0,1));

        updateContainer(mainpanel.west_panel());
      }
    }

  }

  // there are 2 keyPressed methods...
  @Override
  public void keyPressed (KeyEvent e) {
    if (CentralDebugging.GUI_KEY_EVENTS_DEBUG) System.out.println("[GUI] KeyPressed: " + e + " hotkeys:" + consumeHotkeysLocally);
    int kcode = e.getKeyCode();
    // With local hotkeys on, only Alt combinations are checked against the F1/F2/F3/F12 shortcuts.
    // Everything else, and any Alt combination that is not a shortcut, goes to the remote machine
    // through the centre panel.
    if (!consumeHotkeysLocally || !e.isAltDown()) {
      centrep.keyPressed(e);
    } else {
      if (!this.keyPressed(kcode,true)) {
        centrep.keyPressed(e);
      }
    }

    // A bare Alt press is consumed after it has been forwarded, so no later AWT listener acts on
    // it.
    if (kcode == KeyEvent.VK_ALT) e.consume();
  }





  public boolean keyPressed (int kcode) {

    return this.keyPressed(kcode,false);
  }




  /**
   * fromUser is true only for Alt+Fn typed by the technician. Programmatic toggles (preferences,
   * full screen, mode switches) pass false, so they never overwrite the remembered window/full
   * screen layout.
   */
  private boolean keyPressed(int kcode, boolean fromUser){
    if (kcode == KeyEvent.VK_F1) {
      System.out.println("[GUI] Flipping east panel to "+!east_on);
      east_on = !east_on;
      flipWest();
      mainpanel.flipPanel(mainpanel.east_panel(), east_on);

      if (fromUser){
        prefChanged("EAST_PANEL", east_on);
      }
    }

    else if (kcode == KeyEvent.VK_F2) {
      System.out.println("[GUI] Flipping north panel. Currently always on is "+north_always_on);
      if (!north_always_on) {
        turnOnNorthPanel();
      }
      else {
        turnOffNorthPanel();
      }
      if (fromUser){
        prefChanged("NORTH_PANEL", north_always_on);
      }
    }

    else if (kcode == KeyEvent.VK_F3) {
      System.out.println("[GUI] Flipping south panel");
      south_on = !south_on;
      flipWest();
      mainpanel.flipPanel(mainpanel.south_panel(), south_on);
      if (fromUser){
        prefChanged("SOUTH_PANEL", south_on);
      }
    }

    else if (kcode == KeyEvent.VK_F12) {
      System.out.println("[GUI] Flipping full screen mode");
      if (!applet) {
        try {
          // Shadows the mode field. This is the frame's window mode, where 2 is windowed (see
          // prefChanged) and 0 or 1 are full screen variants.
          int mode = mainwin.getFrame().getMode();

          if (fullscreen_ok) {

            // F12 only toggles when full screen was reported available at init. Otherwise the key
            // is still treated as handled and returns true.
            if (mode == 2) {
              enterFullScreen(true, true);

            } else if (mode == 1 || mode == 0) {

              exitFullScreen(true);
            }



          }
          System.out.println("[GUI] Done Flipping full screen mode");

        }catch(Throwable t) {
          System.out.println("[GUI] Error switching on fullscreen mode");
          t.printStackTrace();
        }

      }
    }


    else return false;
    return true;
  }




  /**
   * The previous panel states must be saved before the F-key toggles below change them;
   * exitFullScreen restores from these copies. When forceDropDown is false (OS X full screen
   * callback) the north panel keeps its current state.
   */
  private void enterFullScreen(boolean modifyFullScreenState, boolean forceDropDown){

    east_on_prev = east_on;
    north_on_prev = north_always_on;
    south_on_prev = south_on;


    if (east_on) {
      keyPressed(
          KeyEvent.VK_F1);
    }
    if (forceDropDown && north_always_on) {
      keyPressed(
          KeyEvent.VK_F2);
    }
    if (south_on) {
      keyPressed(
          KeyEvent.VK_F3);
    }

    centrep.setFullScreen(true);

    if (modifyFullScreenState){
      mainwin.setFullScreen(true);
    }

    try{
      // A NullPointerException here is taken to mean no layout was recorded for full screen, and
      // the default hiding above stands.
      if (fullscreen.get("MODIFIED")){
        applyPrefs(fullscreen);
      }
    }
    catch (NullPointerException e){
      // no prefs
    }

    mainwin.getFrame().repaint();
  }





  private void exitFullScreen(boolean modifyFullScreenState){
    centrep.setFullScreen(false);
    if (modifyFullScreenState) {
      mainwin.setFullScreen(false);
    }


    if (!east_on && east_on_prev) {
      keyPressed(
          KeyEvent.VK_F1);
    }
    if (!north_always_on && north_on_prev) {
      keyPressed(
          KeyEvent.VK_F2);
    }
    if (!south_on && south_on_prev) {
      keyPressed(
          KeyEvent.VK_F3);
    }

    try{
      // Recorded windowed preferences, if any, override the restored states. As at
      // enterFullScreen, a NullPointerException means nothing was recorded.
      if (windowed.get("MODIFIED")){
        applyPrefs(windowed);
      }
    }
    catch (NullPointerException e){
      //no prefs
    }

    mainwin.getFrame().repaint();
  }



  @Override
  public void disableFullScreenMode(){
    int mode = mainwin.getFrame().getMode();

    if (mode == 1 || mode == 0) {
      keyPressed(
          KeyEvent.VK_F12);
    }
  }




  private final GUIPrefs windowed = new GUIPrefs();
  private final GUIPrefs fullscreen = new GUIPrefs();

  private TechGroupPermissions permissions;

  private TransientTechUser techUser;

  /**
   * A panel change is stored for the layout currently in use (2 = windowed). It is copied to the
   * other layout only when that layout has no value yet. Example: hiding the east panel in a
   * window sets windowed EAST_PANEL=false, and also fullscreen EAST_PANEL=false if full screen had
   * no choice of its own.
   */
  private void prefChanged(String pref, boolean value){
    int mode = mainwin.getFrame().getMode();
    if (mode==2){
      windowed.set(pref, value);
      windowed.set("MODIFIED", true);
      if (!fullscreen.exists(pref)){
        fullscreen.set(pref, value);
        fullscreen.set("MODIFIED", true);
      }
    }else{
      fullscreen.set(pref, value);
      fullscreen.set("MODIFIED", true);
      if (!windowed.exists(pref)){
        windowed.set(pref, value);
        windowed.set("MODIFIED", true);
      }
    }
  }


  /**
   * Each toggle goes through keyPressed(int), so applying preferences does not record them again.
   */
  private void applyPrefs(GUIPrefs prefs){

    if (prefs.exists("NORTH_PANEL")){
      if (prefs.get("NORTH_PANEL")){
        if (!north_always_on)
          keyPressed(
              KeyEvent.VK_F2);

      }else{
        if (north_always_on)
          keyPressed(
              KeyEvent.VK_F2);
      }
    }

    if (prefs.exists("EAST_PANEL")){
      if (prefs.get("EAST_PANEL")){
        if (!east_on)
          keyPressed(
              KeyEvent.VK_F1);

      }else{
        if (east_on)
          keyPressed(
              KeyEvent.VK_F1);
      }
    }


    if (prefs.exists("SOUTH_PANEL")){
      if (prefs.get("SOUTH_PANEL")){
        if (!south_on)
          keyPressed(
              KeyEvent.VK_F3);

      }else{
        if (south_on)
          keyPressed(
              KeyEvent.VK_F3);
      }
    }
  }



  @Override
  public void turnOnNorthPanel(){
    if (!north_always_on) {
      north_always_on = true;

      mainwin.setDropDownNorthPanel(false);
    }
  }

  @Override
  public void turnOffNorthPanel(){
    if (north_always_on) {
      north_always_on = false;
      mainwin.setDropDownNorthPanel(true);
    }
  }




  @Override
  public void keyReleased (KeyEvent e) {
    if (CentralDebugging.GUI_KEY_EVENTS_DEBUG)  System.out.println("[GUI] KeyReleased: " + e);
    centrep.keyReleased(e);
  }

  @Override
  public void keyTyped (KeyEvent e) {
    centrep.keyTyped(e);
  }


/*
   * MouseListeners
   */

  @Override
  public void mouseEntered (MouseEvent e) {

    getKeyFocus();

  }

  @Override
  public void mouseExited (MouseEvent e) {
    getKeyFocus();
  }

  @Override
  public void mouseClicked (MouseEvent e) {
    getKeyFocus();
  }




  /**
   * Mouse listeners
   *
   * Mouse drag, press and release events all regain the key focus
   */

  @Override
  public void mousePressed (MouseEvent e) {
    getKeyFocus();
  }

  @Override
  public void mouseReleased (MouseEvent e) {
    getKeyFocus();
  }

  @Override
  public void mouseDragged (MouseEvent e) {
    getKeyFocus();
  }

  @Override
  public void mouseMoved(MouseEvent e) {
    getKeyFocus();
  }

  @Override
  public void focusGained (FocusEvent e) {
    focus_holder.setBackground(got_focus);

    focus_holder.repaint();
  }

  @Override
  public void focusLost (FocusEvent e) {
    if(focus_holder != null) {
      focus_holder.setBackground(not_focus);
      focus_holder.repaint();
    }
  }

  @Override
  public void windowActivated (WindowEvent e) {}

  @Override
  public void windowClosed (WindowEvent e) {}

  @Override
  public void windowClosing (WindowEvent e) {
    quit();
  }

  @Override
  public void windowDeactivated (WindowEvent e) {}

  @Override
  public void windowDeiconified (WindowEvent e) {}

  @Override
  public void windowIconified (WindowEvent e) {}

  @Override
  public void windowOpened (WindowEvent e) {}



  private void cleanupMemory(){
    // Ends the splash flipper's wait loop.
    cleanup = true; // used to disable loops

    System.out.println("[GUI] Cleaning up Controller memory");

    if (con!=null){
      con.cleanupMemory();
    }
    centrep.cleanupMemory();


    if (osxFullScreenListenerProxy!=null){
      OSXAdapter.removeOSXFullScreenListener(mainwin.getFrame(), osxFullScreenListenerProxy);
    }



    Toolkit.getDefaultToolkit().removeAWTEventListener(fullscreenListener);

    for (WindowListener listener:mainwin.getFrame().getWindowListeners()){
      mainwin.getFrame().removeWindowListener(listener);
    }
    for (WindowFocusListener listener:mainwin.getFrame().getWindowFocusListeners()){
      mainwin.getFrame().removeWindowFocusListener(listener);
    }


    for (MouseMotionListener listener:mainwin.getFrame().getMouseMotionListeners()){
      mainwin.getFrame().removeMouseMotionListener(listener);
    }


    for (ComponentListener listener:mainwin.getFrame().getComponentListeners()){
      mainwin.getFrame().removeComponentListener(listener);
    }

    for (FocusListener listener:mainwin.getFrame().getFocusListeners()){
      mainwin.getFrame().removeFocusListener(listener);
    }






    // In tabbed mode the frame is left in place.
    if (!Switches.SH_tabbedSessions){
      mainwin.getFrame().removeAll();
      mainwin.getFrame().dispose();
      mainwin.getFrame().getLayeredPane().removeAll();
      mainwin.getFrame().getContentPane().removeAll();

    }

    System.out.println("[GUI] My thread group is "+threadGroup.getName());

    final ThreadGroup tg = threadGroup;
    new Thread("CleanupChecker") {
      @Override public void run(){



        try{
          Thread.sleep(3000);

          System.out.println("[GUI] Cleaning up");

          MemoryCleaner.cleanThreads(tg);
          MemoryCleaner.cleanAndNullifyAll(con);
          MemoryCleaner.cleanAndNullifyAll(centrep);

          // Inside this anonymous thread, this is the CleanupChecker thread, not the GUI.
          MemoryCleaner.cleanAndNullifyAll(this);


          Thread.sleep(10000);
        }
        catch (Exception e){}

        for (int i=0; i<3; i++){
          System.out.println("[Session] Checking cleanup status...");
          // activeCount is only an estimate, so the array is doubled to leave room for threads
          // started meanwhile.
          final Thread[] list = new Thread[tg.activeCount()*2];
          tg.enumerate(list, true);
          for (Thread thread:list){
            if (thread!=null){
              // The first pass only waits. Threads still present on the two later passes, 20 s and
              // 40 s on, are logged with stack traces.
              if (i>0){
                System.out.println("[GUI] Thread still alive: "+thread.getName()+" / "+thread.getClass().getName());
                StackTraceElement[] elems = thread.getStackTrace();
                for (StackTraceElement elem:elems){
                  System.out.println("   - "+elem);
                }
              }
            }
          }

          try{
            Thread.sleep(20000);
          }
          catch (Exception e){}
        }
      }
    }.start();

  }






  private void exit(){
    System.out.println("*** GUI Exit***");



    if (Switches.SH_tabbedSessions){
      mainwin.closeTab();
    }
    else{

      try{
        System.out.println("[GUI] Hiding main window... (edt: "+SwingUtilities.isEventDispatchThread()+")");
        mainwin.setVisible(false);
        mainwin.dispose();
      }catch (Throwable t){
        try{
          t.printStackTrace();
        }catch (Throwable e){}
      }


    }


    // On this path the JVM is left running; only this session's resources are released.
    if (Switches.SH_sessionsInTechUiProcess){
      cleanupMemory();

      return;
    }



    try{
      System.out.println("[GUI] Launching exit thread");
      // ExitThread and this method both end the JVM. Whichever reaches System.exit first wins,
      // with this path waiting 2 s.
      new ExitThread().start();
    }catch (Throwable t){
      try{
        t.printStackTrace();
      }catch (Throwable e){}
    }

    try{
      System.out.println("[GUI] Waiting 4...");
      Thread.sleep(2000);
    }catch (Throwable t){
      try{
        t.printStackTrace();
      }catch (Throwable e){}
    }

    System.out.println("[GUI] Exit now.");



    try{
      System.exit(0);
    }catch (Throwable t){
      try{
        t.printStackTrace();
      }catch (Throwable e){}
    }

    try{
      // Reached only if System.exit threw, for example a SecurityException.
      Runtime.getRuntime().exit(0);
    }catch (Throwable t){
      try{
        t.printStackTrace();
      }catch (Throwable e){}
    }





  }



  private class ExitThread extends Thread{

    public ExitThread(){
      super("ExitThread");
    }



    @Override
    public void run(){

      try{
        System.out.println("[ExitThread] Cleaning up...");
        if (wtrans!=null){
          wtrans.stopPolling();
        }
        if (con!=null){
          con.closeConnection();
          con.terminate();
          con = null;
        }

        if (mainwin.isVisible()){
          System.out.println("[ExitThread] Hiding main window... (edt: "+SwingUtilities.isEventDispatchThread()+")");
          mainwin.setVisible(false);
          mainwin.dispose();
        }
      }catch (Throwable t){
        try{
          t.printStackTrace();
        }catch (Throwable e){}
      }

      try{
        System.out.println("[ExitThread] Waiting...");
        Thread.sleep(500);
      }catch (Throwable t){
        try{
          t.printStackTrace();
        }catch (Throwable e){}
      }

      try{
        System.out.println("[ExitThread] Exit now.");
        System.exit(0);
      }catch (Throwable t){
        try{
          t.printStackTrace();
        }catch (Throwable e){}
      }

      try{
        Runtime.getRuntime().exit(0);
      }catch (Throwable t){
        try{
          t.printStackTrace();
        }catch (Throwable e){}
      }

    }
  };



  /**
   * Set during deliberate termination; cleared by setConnected(true).
   */
  boolean ignoreLinkEvents = false;
  public void setIgnoreLinkEvents(boolean b){
    ignoreLinkEvents = b;
  }



  @Override
  public void linkDead(NodeLink link, String reason){

    // Link events are ignored after a deliberate terminate, so a dropped link then does not start
    // reconnect handling. setConnected(true) turns them back on.
    if (ignoreLinkEvents){
      return;
    }


    System.out.println("[GUI] Link Dead ("+link+") "+reason);

    linkOK = false;

    // Each panel is notified in its own try, so a failing panel cannot stop the reconnect handler
    // and the web transactor from being told.
    try{
      centrep.linkDead(link, reason);
    }
    catch (Throwable e){}

    try{
      eastp.linkDead(link, reason);
    }
    catch (Throwable e){}

    reconnectHandler.nodeLinkDead();





    if (wtrans!=null){
      wtrans.linkDied();
    }



  }


  @Override
  public void linkDown(NodeLink link, Throwable reason){


    if (ignoreLinkEvents){
      return;
    }


    System.out.println("[GUI] Link Down ("+link+") "+reason);

    linkOK = false;

    try{
      centrep.linkDown(link, reason);
    }
    catch (Throwable e){}

    try{
      eastp.linkDown(link, reason);
    }
    catch (Throwable e){}

    reconnectHandler.nodeLinkDown();





  }








  @Override
  public void linkOK(NodeLink link){


    if (ignoreLinkEvents){
      return;
    }


    System.out.println("[GUI] Link OK "+"("+link+")");

    linkOK = true;
    try{
      centrep.linkOK(link);
    }
    catch (Throwable e){}
    try{
      eastp.linkOK(link);
    }
    catch (Throwable e){}


    reconnectHandler.nodeLinkOK();





  }


  @Override
  public void connectionIsSlow(int tcpPortToOpen){
    // Do nothing

  }




  class FullscreenMouseMotionListener implements AWTEventListener{
    private void flip(int diff){
      if (!north_always_on){
        // Within 3 pixels of the top the drop-down north panel opens. It closes once the pointer
        // is lower than the north panel's height, and in between it stays as it is.
        if (diff<=3){
          mainwin.dropDownNorthPanel(true);
        }
        else if (diff>northp.getHeight()){
          mainwin.dropDownNorthPanel(false);
        }
      }
    }

    private boolean isChildOfNorthPanel(Object o){
      if (o.getClass()==NorthPanel.class){
        return true;
      }
      else if (o instanceof JComponent){
        JComponent jc = (JComponent)o;
        return isChildOfNorthPanel(jc.getParent());
      }
      return false;
    }
    @Override
    public void eventDispatched(AWTEvent event) {

      try{
        // Every mouse motion anywhere in the application counts as technician activity for the
        // inactivity tracker. A failure here must not stop the drop-down handling below.
        ActivityTracker.touch();
      }
      catch (Throwable t){
        t.printStackTrace();
      }

      MouseEvent e = (MouseEvent)event;
      int origin = 0;
      boolean ok = false;
      if (centrep!=null && e.getSource()==(centrep.img_panel)){
        // The image panel scrolls, so its y coordinates are offset by the viewport position.
        // Subtracting it measures from the visible top.
        origin = centrep.img_scroll.getViewport().getViewPosition().y;
        ok = true;
      }
      else if (e.getSource()==mainwin){
        // Frame coordinates include the title bar, so the top inset is subtracted.
        origin = mainwin.getFrame().getInsets().top;
        ok = true;
      }
      else if (isChildOfNorthPanel(e.getSource())){
        origin = 0;
        ok = true;
      }
      else if (e.getSource() instanceof SHSplitPane){
        origin = 0;
        ok = true;
      }
      // diff is the pointer's distance below the top of the visible area. Sources not listed above
      // are given 100, which hides the drop-down only when the north panel is shorter than 100.
      int diff = e.getY() - origin;
      if (!ok){
        diff =100;
      }
      flip(diff);
    }
  }

  @Override
  public void about(){

  }




  @Override
  public void preferences(){
  }




  @Override
  public void stopReconnectsForRemoteClose(){
    reconnectListener.setDisableReconnect();

    if (ConnectedTarget.TARGET instanceof AccessSession){
      AccessSession session = (AccessSession) ConnectedTarget.TARGET;

      try{
        wtrans.clearAccessHandlerTimeout(session.getMachine().getMachineID());
      }
      catch (Throwable t){
        t.printStackTrace();
      }
    }
  }


  /**
   * Stops polling, finishes any recording, notifies the close listener,
   * disables reconnects and exits without asking.
   */

  public void silentQuit(){
    try{
      if (wtrans!=null){
        wtrans.stopPolling();
      }
    }
    catch (Throwable e){}


    try {
      System.out.println("[GUI] Close requested. Finishing recording.");
      if (VideoRecorder.getInstance()!=null){
        VideoRecorder.getInstance().finish();
      }
    }catch (Throwable e){}


    try {
      System.out.println("[GUI] Calling closeListener");
      closeListener.doClose();
    }
    catch (Throwable e){}

    try {
      System.out.println("[GUI] Disabling reconnect.");
      reconnectListener.setDisableReconnect();
    }
    catch (Throwable e){}

    exit();
  }

  /**
   * This method will not immediately close the GUI, it will do so if {@link CloseListener#closeRequested(boolean) closeRequested(boolean)} returns true.
   *
   * @return {@inheritDoc}
   */
  @Override
  public boolean quit () {
    System.out.println("[GUI] Closing SessionUI");


    // Whether the link is currently up is passed so the close listener can choose to ask before
    // closing.
    boolean sessonActive = linkOK;
    // Without a close listener quit never closes and returns false.
    if (closeListener != null && closeListener.closeRequested(sessonActive)){
      silentQuit();
      return true;
    }

    return false;
  }



  @Override
  public void setAutoRefresh(boolean b) {
    if (northp!=null){
      northp.attemptToView(b);
    }
  }


  @Override
  public void setFitAll(){
    if (centrep!=null){
      centrep.setFitAll();
    }
  }


  @Override
  public void setFitHeight(){
    if (centrep!=null){
      centrep.setFitHeight();
    }
  }


  @Override
  public void setFitOneToOne () {
    if (centrep!=null){
      centrep.setFitOneToOne();
    }
  }


  @Override
  public void setResolutionPercentage(double percentage) {
    if (centrep!=null){
      centrep.setResolutionPercentage(percentage);
    }
    if (northp!=null){
      northp.setResolutionPercentage(percentage);
    }
  }




  @Override
  public void disableReconnect(){
    if (reconnectListener != null) {
      reconnectListener.setDisableReconnect();
    }
  }






  @Override
  public void windowGainedFocus(WindowEvent e){
    haveFocus = true;
  }

  @Override
  public void windowLostFocus(WindowEvent e){
    haveFocus = false;

    // call focus lost so that the client releases all
    // keys held down by user. Otherwise they may fire
    // automatically as soon as you get back into the client
    // window.

    if( centrep != null ){
      centrep.focusLostReleaseAllKeys();
    }


  }




  @Override
  public void setScreenPng(int x, int y, byte[] png){

  }




  @Override
  public void setPortRedirector(PortRedirector redir){
    diag.setPortRedirector(redir);
  }




  private static final JComponent NATIVE_UTILS_SOURCE = new JPanel();

  WebTransactor wtrans;

  public void keyEvent(int keyCode, boolean down){



    // Respect technician permissions
    if (!centrep.control_enabled){
      return;
    }

    // A native Tab is resent as an Alt+Tab event through keyPressed(KeyEvent). Tab is not a local
    // shortcut, so it reaches the remote machine after a 100 ms pause on the calling thread.
    if (keyCode==java.awt.event.KeyEvent.VK_TAB){
      try{
        KeyEvent event = new KeyEvent(
            /* source */    (Component)NATIVE_UTILS_SOURCE,
            /* id     */    0,
            /* when      */ System.currentTimeMillis(),
            /* modifiers */ KeyEvent.ALT_DOWN_MASK,
            /* keyCode  */ java.awt.event.KeyEvent.VK_TAB,
            /* keyChar  */ java.awt.event.KeyEvent.CHAR_UNDEFINED,
            /* keyLocation */ java.awt.event.KeyEvent.KEY_LOCATION_UNKNOWN);

        java.lang.Thread.sleep(100);

        System.out.println("[GUI] GUI sending TAB: "+keyCode);
        if (down){
          keyPressed(event);
        }else{
          keyReleased(event);
        }
      }catch (Throwable t){
        t.printStackTrace();
      }

    }else if (keyCode==91 || keyCode==92){ // native left / right Windows key codes
      // Remote OS base 0 gets the Windows key and base 1 gets Meta (logged as the OS X Command
      // key). Any other base drops the key.
      if (remoteOsBase == 0 ){
        System.out.println("[GUI] GUI sending WINDOWS key: "+keyCode);


        KeyRequest req = KeyRequest.getKeyRequestForCode(KeyEvent.VK_WINDOWS, down);


        // With multi control on, the key goes to all controlled sessions instead of just this
        // controller.
        if (Switches.SH_multiControl && MultiController.on()) {
          MultiController.get().sendKeyRequest(req);
        }
        else {
          con.sendKeyRequest(req);
        }


      }else if (remoteOsBase == 1){
        System.out.println("[GUI] GUI sending OS X CMD key: "+keyCode);


        KeyRequest req = KeyRequest.getKeyRequestForCode(KeyEvent.VK_META, down);


        if (Switches.SH_multiControl && MultiController.on()) {
          MultiController.get().sendKeyRequest(req);
        }
        else {
          con.sendKeyRequest(req);
        }




      }else{
        System.out.println("[GUI] GUI detected WINDOWS key: "+keyCode+" but not sending "+ remoteOsBase);
      }
    }

    else if (keyCode==KeyEvent.VK_ALT || keyCode==164 || keyCode==165) { // Alt and native left / right Alt key codes are ignored

    }

    else if (keyCode== KeyEvent.VK_ESCAPE){

      KeyRequest req = KeyRequest.getKeyRequestForCode(KeyEvent.VK_ESCAPE, down);


      if (Switches.SH_multiControl && MultiController.on()) {
        MultiController.get().sendKeyRequest(req);
      }
      else {
        con.sendKeyRequest(req);
      }




    }
  }

  @Override
  public void setToolState(Class toolClass, boolean on){
    eastp.setToolState(toolClass, on);
  }


  public Boolean isToolOn(Class toolClass){
    return eastp.isToolOn(toolClass);
  }

  @Override
  public void setSelectedScreen(int selectedScreen){
    con.setSelectedScreen(selectedScreen);
  }

  @Override
  public void setTechnicianAvatar(byte[] avatarBytes){
    eastp.chatPanel.setAvatar(avatarBytes, techUser.username, techUser.displayName);
  }

  @Override
  public void setTechnicianPermissions(TechGroupPermissions permissions, boolean shouldRequestControl){
    System.out.println("[GUI] Setting technician permissions");
    this.permissions = permissions;
    eastp.setTechnicianPermissions(permissions);
    diag.setTechnicianPermissions(permissions);
    northp.setTechnicianPermissions(permissions, shouldRequestControl);
  }

  @Override
  public void setTechnicianDetails(TransientTechUser techUser){
    this.techUser = techUser;
    eastp.setTechUser(techUser);
    northp.setTechUser(techUser);
    this.ftp.setTechnicianDetails(techUser);
  }


  public TransientTechUser getTechUser(){
    return techUser;
  }


  public boolean isChatPanelVisible(){
    // The chat counts as visible only while the east panel is shown.
    if (east_on){
      return eastp.isChatPanelVisible();
    }
    return false;
  }


  @Override
  public void consoleLaunched(){
    try{
      con.launchRemoteDebugger();
    }catch (Throwable t){
      t.printStackTrace();
    }
  }


  public void setFileTransferProgress(int cur,int tot){
    northp.setFileTransferProgress(cur,tot);

  }



  @Override
  public void setRemoteCursor(CursorInfo cInfo){
    centrep.img_panel.setCursor(cInfo);
  }


  @Override
  public void expectCustomerTerminate(){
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
  public void silentReconnect(String reason){
    System.out.println("[SilentReconnect] Silently reconnecting now ("+reason+")");
    disableReconnect();
    forceReconnect();
  }


  @Override
  public void expectSleep(){
    reconnectHandler.setExpectSleep(true);
  }



  @Override
  public void expectWake(){}

  @Override
  public void expectSessionDeactivated(){}
  @Override
  public void expectSessionActivated(){}

  @Override
  public void initEventListeners(){
    if (mainwin!=null && NativeEventUtil.getInstance()!=null){
      NativeEventUtil.getInstance().addEventListener(mainwin);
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

    System.out.println("[GUI] Requested entire screen image for recording");


    if (VideoRecorder.getInstance()!=null){
      VideoRecorder.getInstance().captureEntireScreen(centrep.getScreenImage(), SCREEN_X, SCREEN_Y);
    }else{
      System.out.println("[GUI] Video recorder appears to not be initialised yet");
    }
  }





  @Override
  public void updateCustomerIsTyping(String displayName) {

    // Long names are cut to 40 characters before " is typing..." is added. A null name throws
    // here.
    if (displayName.length() > 40){
      displayName = displayName.substring(0, 40);
    }

    eastp.chatPanel.updateIsTyping(displayName+" "+Language.get("IS_TYPING")+"...");
  }


  public void windowEnteredFullScreen(Window window) {
    enterFullScreen(false, false);

  }


  public void windowExitedFullScreen(Window window) {
    exitFullScreen(false);

  }


  @Override
  public void setToolBox(ToolBox box){
    System.out.println("[GUI] Loaded Toolbox: "+box);
    eastp.toolBoxUI.load(box);
  }





  public long mustFailoverTo(String newURL, long maxDelay, long autoSwitchTimeMS){

    System.out.println("[Tech-HAF] Asked to fail over to "+newURL);

    FailoverDialog dialog = new FailoverDialog(mainwin.getFrame(),  maxDelay, autoSwitchTimeMS);
    dialog.showDialog();
    long option = dialog.getSelectedDelay();

    // A negative delay from the dialog is treated as 0.
    if (option<0){
      option = 0;
    }

    System.out.println("[Tech-HAF] Requested delay of "+option);
    return option;
  }


  public void prepareForRelaunch(String newURL){

    System.out.println("[Tech-HAF] Failing over in 5...");

    con.sendFailoverRequest(newURL);

    try{
      // Gives the failover request 5 s to reach the remote side before the launch properties are
      // rewritten.
      Thread.sleep(5000);


    }
    catch (Exception e){}


    JWLaunchProperties.overrideProperty("fover_so_mustwait", "yes");
    JWLaunchProperties.overrideProperty("no_preconnection", "yes");


    if (JWLaunchProperties.getPropertyPossiblyNull("TechHelpUiHost")!=null){
      try{
        System.out.println("[Tech-HAF] Overriding TechHelpUI HOST and PORT arguments");
        URL target = new URL(newURL);
        JWLaunchProperties.overrideProperty("TechHelpUiHost",target.getHost());
        // getPort is -1 when the URL names no port, so the scheme default is used, e.g. 443 for
        // https.
        int port = target.getPort();
        if (port==-1){
          port = target.getDefaultPort();
        }
        JWLaunchProperties.overrideProperty("TechHelpUiPort",""+port);
      }
      catch (MalformedURLException x){
        x.printStackTrace();
      }
    }else{
      System.out.println("[Tech-HAF] TechHelpUI HOST and PORT arguments not present");
    }

  }


  @Override
  public void receivedTerminalOutput(byte[]data){
    diag.console.receivedTerminalOutput(data);
  }


  @Override
  public void startup(ProxyConnectSettings settings){
    connectSettings = settings;
    if (settings==null){
      mode = 0;
    }
    else{
      mode=settings.initialMode;
    }

    if (settings!=null){

      if (!settings.amReconnecting){
        northp.setMode(mode);
      }

      System.out.println("[GUI] Desired window bounds are "+settings.desiredWindowBounds);

      // Move to the prompted position


      try{
        if (!settings.amReconnecting){
          if (settings.desiredWindowBounds!=null){
            settings.desiredWindowBounds.applyToWindow(mainwin.getFrame());
          }
        }
      }
      catch (Throwable t){
        t.printStackTrace();
      }

    }

    // The splash is shown only on a fresh start; a reconnect keeps the current layout.
    if (!applet && (settings==null || !settings.amReconnecting)){
      mainwin.flipAllButCenter(false);

      mainpanel.centre_panel().setLayout(new GridLayout(1,1));
      mainpanel.centre_panel().add(new SplashGradientPanel(ClientBranding.get().getFullLogo(true)));



      EventQueue.invokeLater(new Runnable(){
        @Override
        public void run(){
          SwingUtil.frameToFront(GUI.this.mainwin.getFrame());
        }
      });


      new SplashFlipperOffThread().start();

    }


  }



  @Override
  public void setupPostPreload(){
    northp.setupPostPreload();
    eastp.startTimer();

  }



  @Override
  public void setWebTransactor(WebTransactor wtrans){


    // The previous transactor is stopped before being replaced, so two never poll at once.
    if (this.wtrans!=null){
      this.wtrans.stopPolling();
    }




    this.wtrans = wtrans;
    eastp.setWebTransactor(wtrans);


  }


  public class TrackingNotifyThread extends Thread {

    private DropDownComponent.Notification notification;

    boolean die = false;

    private Color start = null;
    private float bChange;
    private float rChange;
    private float gChange;

    float steps = 50;

    Color end = new Color (255,50,50);


    public TrackingNotifyThread(){
      super("TrackingNotifyThread");

      try{
        if (!mainwin.getFrame().isActive()){
          SwingUtil.frameToFront(mainwin.getFrame());
        }
      }
      catch (Exception e){
        System.out.println("[GUI] Unable to bring frame front.");
      }
    }


    private void setNotification(DropDownComponent.Notification n){
      notification = n;

      start  = notification.getBackground();

      // run() is started before this is called (see notifyTrackingAlarmed), so the loop skips
      // painting while start is null. Each per-frame delta is (end - start) / 50, so at step 50
      // the colour equals end exactly.
      rChange = (float)((float)end.getRed() - (float) start.getRed()) / steps;
      gChange = (float)((float)end.getGreen() - (float) start.getGreen()) / steps;
      bChange = (float)((float)end.getBlue() - (float) start.getBlue()) / steps;
    }

    @Override
    public void run(){


      long nextBellTime = 0;

      boolean towardsRed = true;
      int step = 0;
      while (true) {
        if (die) return;


        // The bell repeats at most every 4000 ms, independently of the 40 ms colour frames, until
        // die is set by closing the notification.
        if( SHSounds.bell != null && System.currentTimeMillis() > nextBellTime ){
          SHSounds.play(SHSounds.bell);
          nextBellTime = System.currentTimeMillis() + 4000;
        }

        try {
          Thread.sleep (40);
        } catch (Exception e) {}


        if (start!=null){

          Color current;

          int r = start.getRed();
          int g = start.getGreen();
          int b = start.getBlue();

          if (towardsRed){

            current = new Color (
                (int)(r + (rChange*step)),
                (int)(g + (gChange*step)),
                (int)(b + (bChange*step))
            );

            step++;

            // step is an int compared with the float steps (50), so the fade runs 0..50 frames
            // towards red and then 50..0 back. At 40 ms per frame each direction takes about 2 s.
            // Example: a start red of 200 with an end red of 255 gives rChange 1.1, so step 25
            // paints red (int)227.5 = 227.
            if (step == steps) {
              towardsRed = false;
            }
          }
          else {
            current = new Color (
                (int)(r + (rChange*step)),
                (int)(g + (gChange*step)),
                (int)(b + (bChange*step))
            );

            step--;

            if (step == 0) towardsRed = true;
          }




          notification.setBackground(current);


        }



      }

    }

  }



  @Override
  public void remoteSideUpdating(){
    try{
      // The overlay stays up to 10 minutes (600000 ms).
      setCentreGreyOverlay(Language.get("REMOTE_COMPUTER_UPDATING_JOINING")+"...", 10 * 60 * 1000, true);
    }
    catch (Throwable t){
      System.out.println("[SimpleDesktop] Unable to pass on message that SG is currently updating: "+t);
      t.printStackTrace();
    }
  }



  @Override
  public void notifySlowCapture(){

    final Boolean hardwareAccelerationDisabled = isToolOn(DisableGraphicsDriver.class);
    // Null means the tool state is unknown, and no prompt is shown. No prompt either when
    // acceleration is already disabled.
    if( hardwareAccelerationDisabled == null ){ return;}


    System.out.println("[GUI] Hardware acceleration disabled is currently " + hardwareAccelerationDisabled);

    if( hardwareAccelerationDisabled ){ return; }

    northNotificationPanel.showOkWarning(Language.get("SLOW_CAPTURE_TITLE"),
          Language.get("SLOW_CAPTURE_MESSAGE"),
          new NotificationPanel.NotificationPanelListener() {
            @Override
              public void notificationClosed(int returnCode) {
                // Return code 1 is the action button.
                if( returnCode == 1 ){
                  System.out.println("[GUI] Technician has chosen to disable hardware acceleration");
                  setToolState( DisableGraphicsDriver.class, true );
                }
           }
        }, true,  Language.get("SLOW_CAPTURE_ACTION") );

  }

  @Override
  public void setRemoteAccessServiceID( String machineID ) {
    reconnectListener.setRemoteMachineReconnectTargetID(machineID);
    northp.setCanReconnectToRAS(true);
  }




  public DiagnosticsPanel getDiagnosticsPanel(){
    return this.diag;
  }



  public NorthPanel getNorthPanel(){
    return this.northp;
  }



  public FileTransferPanel getFileTransferPanel(){
    return this.ftp;
  }



  public CentrePanel getCentrePanel() {
    return this.centrep;
  }





}

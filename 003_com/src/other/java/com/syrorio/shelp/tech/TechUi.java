/*
 * Runs the technician console: it logs the technician in, connects a TechClient to the server,
 * builds the tabs that the reported permissions and license allow, and routes the client's
 * callbacks into the panels. The constructor starts a background thread that builds every panel
 * not needing the server, then loops over login attempts until one connection succeeds. The
 * connecting init waits for that thread, gives the client to each panel, configures the tabs and
 * loads machines, alerts and notifications. The waiting and connected customer arrays are each
 * guarded by their own lock and shared with a once-per-second timer thread. Machine changes are
 * collected in a map and applied in batches by a timed thread.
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
import com.syrorio.profiles.model.AppProfile;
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
import com.syrorio.shelp.images.Icons;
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
import com.syrorio.shelp.util.swing.ShPopupMenuButton;
import com.syrorio.tests.TestUtils;
import com.syrorio.tests.Testing;
import com.syrorio.utils.NativeLibraryLoader;
import com.jw.SHJWUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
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
import java.util.regex.Pattern;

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
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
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
import utils.message.Message;
import utils.progtools.BatchingTimedThread;
import utils.progtools.BatchingTimedThreadLock;
import utils.progtools.OnDemandThreadPool;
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
 * This class is the entrypoint for the main technician console
 * Behaviour changes based on different permission and licensing levels obtained from the server
 * It glues together many disparate parts of the console
 *
 */

public class TechUi implements GC,TechClientListener,ActionListener,WindowListener,TechUIInterfaceAPI,FailoverListener,ComponentListener{
    /**
     * Static, so it is created once when the class loads and shared by every TechUi; the numeric
     * arguments go unchanged to OnDemandThreadPool.
     */
    public final static OnDemandThreadPool TECH_THREAD_POOL = new OnDemandThreadPool("TechPool",10,1,5);

    /**
     * Frame that owns every glass dialog this class opens; top is the container the whole console
     * is placed in, and it is cleared before each login attempt.
     */
    JFrame rpc;
    Container top;
    /**
     * Holds whatever the console currently shows: the connecting spinner, the license pane or the
     * tabs plus status bar. Its resize events reposition the side notification panel.
     */
    JPanel main=new JPanel();

    /**
     * Assigned only at the end of the constructor, after the login loop has succeeded, so it stays
     * null while the technician is still logging in.
     */
    public static TechUi INSTANCE;
        
    AdministrationTab adminTab;
    
    /**
     * Guards customersWaiting, which is read by the per-second timer thread and rewritten by
     * customer list callbacks.
     */
    private Object CUSTOMER_LIST_LOCK=new Object();
    /**
     * Guards customersConnected in the same way as the waiting list lock.
     */
    private Object CUSTOMER_CONNECTED_LOCK=new Object();
    /**
     * Starts as an empty array rather than null, so the timer thread has nothing to tick before
     * the first fetch from the server.
     */
    Customer customersWaiting[]=new Customer[0];
    SupportSession customersConnected[]=new SupportSession[0];
    ShPopupMenuButton binvite;
    private AccessPanel accessPanel;
    private MachineTreeModel machineModel;
    
    private AlertsPanel alertPanel;
    private AlertTreeModel alertModel;
    private SideNotificationPanel notificationPanel;

    CustomerQueuePanel customerQueuePanel;
    CustomerQueuePanel customerConnectedPanel;
    /**
     * Static and set by each constructor to 300 scaled for the display; flipNotificationPanel and
     * componentResized both use it as the side panel width.
     */
    private static int NOTIFICATION_PANEL_WIDTH;
    DemoConfigPanel demoPanel;
    InvitationClient invitationClient;
    
    SimpleTabbedPanel tabs=new SimpleTabbedPanel();
    /**
     * Component placed in the centre of main by switchToMainUi; configureTabs replaces it with the
     * presentation panel when only presenting is enabled.
     */
    JComponent tabsHolder=tabs.getRootComponent();
    private LogoutListener logoutListener;
    
    /**
     * When true, both customer list callbacks return at once; only main sets it.
     */
    private boolean isTestOrDebug=false;
    
    /**
     * Builds the server-independent UI; the connecting init joins it before handing the client to
     * panels it creates.
     */
    private Thread asyncUIThread;
    private Thread timerUpdaterThread;
    /**
     * Created on the event thread by the connecting init; updateAuthenticationStatusMessage
     * rewrites its text while authentication is in progress.
     */
    private JLabel connectingLabel;
    // The application profile panel, if shown
    private AppProfileUI appProfileUI=null;

    /**
     * Each step has its own try so the tray is still disabled when the client is null or its
     * disconnect throws; all errors are dropped.
     */
    public void disconnect(String reason){
    	try{ client.disconnect(reason); }catch(Throwable t){}
    	try{ NotifierController.INSTANCE.tray.disable(); }catch(Throwable t){}
    }
    /**
     * Blocks inside init until a login succeeds, so INSTANCE is set only for a connected console.
     */
    public TechUi(JFrame rpc, Container top, String host, String port, boolean isDefaultPassword,TechCredentials defaultCredentials, LogoutListener logoutListener){
        NOTIFICATION_PANEL_WIDTH=QuaneVikLookAndFeel.scale(300);
        this.logoutListener=logoutListener;
        init(rpc,top,host,port,isDefaultPassword,defaultCredentials);
        INSTANCE=this;
    }
    
    /**
     * Runs on its own thread. The connect listener is told to ignore link events during the
     * deliberate disconnect so no disconnected dialog appears, and finally restores it even if
     * logout throws.
     */
    public void logoutTechnician(boolean forgetCredentials){
        new Thread("LogoutThread"){
            @Override
            public void run(){
                connectListener.setIgnore(true);
                try{
                    if(forgetCredentials) TechUiLoginGlassDialog.forgetCredentials();
                    disconnect("techui logout");
                    logoutListener.logout();
                }finally{
                    connectListener.setIgnore(false);
                }
            }
        }.start();
    }

    /**
     * Built anew each time the invite button asks for its popup, giving a default invitation entry
     * and a create invitation entry.
     */
    private JPopupMenu getInviteOptionsMenu(){
        JPopupMenu popup=new JPopupMenu();
        popup.add(new JMenuItem(new AbstractAction(Language.get("INVITE_OPTION_DEFAULT"),ImageLoader.getImageIcon("images/svg/general/magic.svg,20")){
            public void actionPerformed(ActionEvent e){
                doDefaultInvitation();
            }
        }));
        popup.add(new JMenuItem(new AbstractAction(Language.get("INVITE_OPTION_CREATE"),ImageLoader.getImageIcon("images/svg/arrows/right-moving.svg,20")){
            public void actionPerformed(ActionEvent e){
                doInvitation();
            }
        }));
        return popup;
    }
    private void doDefaultInvitation(){
        invitationClient.showDefaultInvitation();
    }
    /**
     * Holds any throwable from the background UI build; the generic error handler in the
     * connecting init attaches it as the cause and shows its stack trace.
     */
    Throwable preloaderFailed=null;
    /**
     * Catches everything so a failure in the background build is recorded instead of ending the
     * thread silently.
     */
    final Runnable asyncUILoader=new Runnable(){
        public void run(){
            try{
                initUIPreTechClientConnect();
            }catch(Throwable t){
                preloaderFailed=t;
            }
        }
    };
    
    TechClient client;
    private JSplitPane customerSplitPane;
    private TechUIConnectListener connectListener;
    private HistoryPanel historyPanel;
    protected NotificationPanel mainPanelWithNotification;
    private NodeLinkStatusListener dualNodeLinkStatus;
    private SessionUploader sessionUploader;
    private TechOptionsPanel preferencesTab;
    private ToolBoxPropertiesPanel toolboxTab;
    
    private JComponent historyPanelRoot;
    private JPanel sdemoPanel;
    private JPanel lower;
    private ToolBox toolBox;
    private ServerEventsTreeModel eventsModel;
    
    private boolean isDefaultPassword;
    
    /**
     * Login loop. The first pass of a default-password launch tries the OEM admin username with a
     * fixed password; any later pass with no usable credentials shows the login dialog. A failed
     * attempt nulls the credentials, so the next pass shows the dialog again with the
     * wrong-password flag and the server's reason.
     */
    private void init(JFrame rpc, Container top, String host, String port,boolean isDefaultPassword,TechCredentials defaultCredentials){
        this.rpc=rpc;
        this.top=top;
        main.addComponentListener(this);
        // Under test runs the window title is prefixed with the log file name so windows can be
        // matched to their logs.
        if(JWTesting.amTesting()){
            rpc.setTitle(JWSystem.getMyLogFile().getName() + " " + rpc.getTitle());
        }
        // Registered before connecting so failover requests during or after login reach
        // mustFailoverTo.
        FailoverMonitor.setListener(this);
        
        // Started before the login dialog so the panels are built while the technician types
        // credentials.
        asyncUIThread=new Thread(asyncUILoader);
        asyncUIThread.start();

        // Window listener disconnects the client when the window is closed.
        rpc.addWindowListener(this);
            
        TechCredentials credentials=new TechCredentials();
        boolean success=false,first=true,wrongPassword=false;
        String rejectionReason=null;

        while(!success){
            if(isDefaultPassword&&first){
                first=false;
                credentials.setUsername(OemBranding.OEM_ADMIN_USERNAME);
                credentials.setPassword("password");
            }else if((credentials==null)||!credentials.hasUsername()||!credentials.hasPassword()){
                System.out.println("[TechUI] no password specified, launching TechUiLoginDialog with default credentials "+defaultCredentials);
                System.out.println("[TechUI] Launching Login dialog");
                // The dialog is told whether this is the first attempt, whether the last one had a
                // wrong password, and the server's rejection reason, if any.
                TechUiLoginGlassDialog login=new TechUiLoginGlassDialog(rpc,defaultCredentials,first,wrongPassword,rejectionReason);
                first=false;
                // Host and port are normalised only on the dialog path; the default-password pass
                // uses them as passed in.
                host=HostStripper.strip(host);
                port=port.trim();
                credentials=login.getCredentials();
                System.out.println("[TechUI] Login Host: "+host);
                System.out.println("[TechUI] Login Port: "+port);
                System.out.println("[TechUI] Login: "+credentials);
            }        
            // Clear the container on the event thread, after anything already queued there
            SwingUtilities.invokeLater(new Runnable(){
                @Override
                public void run(){
                    top.removeAll();
                }
            });
            System.out.println("[TechUI] Got connection details, connecting now...");
            try{
                wrongPassword=false;
                rejectionReason=null;
                // This call and the one in the catch bracket the attempt, so a failure log reports
                // how long the login took.
                Time.time();
                // The session token from the default credentials is copied onto every attempt,
                // including ones typed into the dialog.
                if(defaultCredentials!=null) credentials.setSessionToken(defaultCredentials.getSessionToken());
                // Throws on any failure; success is set only if it returns normally.
                init(Language.DEFLANG_ID,host,port,credentials,isDefaultPassword);
                success=true;
            }catch(Exception ex){
                System.out.println("[TechUI] Login failed - "+ex+" (login took "+Time.time()+")");
                ex.printStackTrace();
                success=false;
                // Only TechClient.WrongPasswordException sets the flag; other failures reopen the
                // dialog without the wrong-password warning.
                wrongPassword=(ex instanceof TechClient.WrongPasswordException);
                if(wrongPassword){
                    rejectionReason=((TechClient.WrongPasswordException)ex).reason;
                    if(rejectionReason==null){
                        System.out.println("[TechUI] Wrong password detected. No reason provided.");
                    }else{
                        System.out.println("[TechUI] Wrong password detected (reason: "+rejectionReason+")");
                    }
                }
                credentials=null;
                // Removes the spinner or partial UI left in main by the failed attempt, on the
                // event thread.
                SwingUtilities.invokeLater(new Runnable(){
                    @Override
                    public void run(){
                        main.removeAll();
                    }
                });
            }
        }
    }
    
    /**
     * Returns the NotificationPanel that wraps main, not the side panel; it is null until the
     * first connecting attempt's event-thread task has run.
     */
    public NotificationPanel getNotificationPanel(){
        return mainPanelWithNotification;
    }
    
    // Builds the parts of the UI that don't need the server connection,
    // run in the background while the technician logs in
    private void initUIPreTechClientConnect(){
        // Runs on the background thread started by init, so every object built here must not need
        // the TechClient.
        new NotifierController(Language.DEFLANG);
        
        // Install the NotifyTechTarget logging target
       if(Switches.TECH_NOTIFY_ACTION) TargetRepository.INSTANCE.addTarget("NotifyTechTarget", NotifyTechTarget.class);

        // Install the RunToolTarget logging target
       if(Switches.TECH_RUN_TOOL_ACTION) {
            TargetRepository.INSTANCE.addTarget("RunToolTarget", RunToolTarget.class);
        }
        // Clicking the button's main part reaches actionPerformed and opens the invitation
        // repository; its popup offers the default and create options.
        binvite=new ShPopupMenuButton(Language.get("INVITE_USER"),ImageLoader.getImageIcon("images/svg/general/invite.svg,20")){
            @Override
            public JPopupMenu getPopupMenu(){
                return getInviteOptionsMenu();
            }
        };
        binvite.addActionListener(this);
        
        // The panel built with true holds waiting customers and gets the invite button in its left
        // button area; the panel built with false shows connected sessions.
        customerQueuePanel=new CustomerQueuePanel(true);

        JPanel leftButtonsPanel=customerQueuePanel.getLeftButtonsPanel();
        GbPanelWrapper wrapper=new GbPanelWrapper(leftButtonsPanel);
        wrapper.add(binvite,0,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE);
        customerConnectedPanel=new CustomerQueuePanel(false);
        NodeLinkStatus nodelinkStatus=new NodeLinkStatus(Language.DEFLANG,SHPreloadUI.PRELOADING);        
        connectListener=new TechUIConnectListener();
        TimerPanel timer=null;
        // With showTimerPanel false, link-status events go only to connectListener; when true they
        // fan out through nested DualNodeLinkStatus objects to the status, the timer and the
        // listener.
        boolean showTimerPanel=false;
        if(showTimerPanel) {
            timer=new TimerPanel(SHPreloadUI.PRELOADING);
            timer.showZeroData(false);
            timer.setFont(timer.getFont().deriveFont(Font.PLAIN));
            DualNodeLinkStatus temp=new DualNodeLinkStatus(nodelinkStatus,timer);
            dualNodeLinkStatus=new DualNodeLinkStatus(temp,connectListener);
        }else {
            dualNodeLinkStatus=connectListener;
        }
        // Status bar with three equal cells, left to right: a timer or blank spacer, the license
        // counts and the version label.
        lower = new JPanel();
        lower.setBorder(new CompoundBorder(SHBorderFactory.createMatteBorder(1,0,0,0,SHStyle.BORDER_COLOR), SHBorderFactory.createEmptyBorder(1,1,1,1)));
        lower.setLayout(new GridLayout(1,3));
    
       // The label shows the application name and version; the tooltip adds the build date in
       // brackets.
       String version=ClientBranding.get().getApplicationName(false);
        version=version+" "+Version.getExtendedUserFacing()+" ";
        JLabel versionLabel=new JLabel(version,SwingUtilities.RIGHT);
        version=version+" ["+Version.getBuildDate()+"]";
        versionLabel.setToolTipText(version);
        JPanel licensePanel=getLicenseInfoPanel();
        if(showTimerPanel) lower.add(timer);
        else lower.add(new JPanel());
        lower.add(licensePanel);
        lower.add(versionLabel);


        GbPanel shCustomerPanel=new GbPanel();
        GbPanel shConnectedPanel=new GbPanel();
        
        sdemoPanel=new JPanel();
        
        // Waiting customers on top and connected sessions below, starting at a 60 percent divider;
        // resize weight 0.5 shares later size changes equally.
        customerSplitPane=new SHSplitPane(SHSplitPane.VERTICAL_SPLIT);
        customerSplitPane.setDividerLocation(0.6);
        customerSplitPane.setLeftComponent(shCustomerPanel);
        customerSplitPane.setRightComponent(shConnectedPanel);
        customerSplitPane.setBorder(null);
        customerSplitPane.setResizeWeight(0.5);
        customerSplitPane.setOneTouchExpandable(false);
        customerSplitPane.setContinuousLayout(true);
        
        System.out.println("[TechUI] Creating customer table");
        shCustomerPanel.add(customerQueuePanel.getRootComponent(),0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
        shConnectedPanel.add(customerConnectedPanel.getRootComponent(),0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);


        // Models shared by several panels: the machine model feeds the history, access and admin
        // tabs, the alert model feeds access and alerts.
        machineModel = new MachineTreeModel();
        alertModel = new AlertTreeModel();
        eventsModel = new ServerEventsTreeModel();
        
        historyPanelRoot=createHistoryPanel(machineModel);

        // A failure building the access panel is only printed, leaving accessPanel null for the
        // later steps that use it.
        try{
            accessPanel=new AccessPanel(machineModel,alertModel,this);
        }catch(Exception x){ x.printStackTrace(); }
        alertPanel=new AlertsPanel(alertModel,eventsModel,machineModel,this);
        sdemoPanel.setLayout(new GridLayout(1,1));
        demoPanel=new DemoConfigPanel(rpc);
        sdemoPanel.add(demoPanel);
        System.out.println("[TechUI] Creating tech preferences");
        preferencesTab=new TechOptionsPanel(this);
        System.out.println("[TechUI] Creating toolbox preferences");
        toolboxTab=new ToolBoxPropertiesPanel();
        System.out.println("[TechUI] Creating admin tab");
        adminTab=new AdministrationTab(rpc);
        
        tabs.setBorder(SHBorderFactory.createEmptyBorder());
        // Saves pending admin edits when leaving the admin tab, tells it when it becomes active
        // and refreshes the history search when history is selected; the previous tab is tracked
        // inside the listener.
        tabs.addChangeListener(new ChangeListener(){
            JComponent previousSelectedTabComponent;
            @Override
            public void stateChanged(ChangeEvent e){
                if((previousSelectedTabComponent!=null) && (previousSelectedTabComponent==adminTab.getRootComponent())){
                    adminTab.saveIfRequired();
                }
                if(tabs.getSelectedComponent()==adminTab.getRootComponent()) adminTab.tabActive();
                if(tabs.getSelectedComponent()==historyPanel.getRootComponent())historyPanel.refreshCurrentSearch();
                previousSelectedTabComponent=tabs.getSelectedComponent();
            }
            
        });
        
        // Once a second adds 1000 ms to each waiting customer's time and repaints both tables;
        // errors are printed so the loop keeps running.
        timerUpdaterThread=new Thread(){
            @Override
            public void run(){
                while(true){
                    try{
                        Thread.sleep(1000); 
                    }catch(InterruptedException x){}  // ignore
                    try{ 
                        incrementCustomerWaitingTimes(); 
                    }catch(Throwable t){ t.printStackTrace(); }
                }
            }
        };
        
        timerUpdaterThread.start();
        
    }
    
    
    /**
     * Makes one connection attempt and throws on any failure so the login loop can retry. It shows
     * a spinner, creates the client, waits for the background build, then fills the panels, tabs
     * and models in that order.
     */
    private void init(String curlang, String host, String portString, TechCredentials credentials, boolean isDefaultPassword) throws Exception {
        try{
            System.out.println("[TechUi] Initialising Technician UI");
            long start=System.currentTimeMillis();
            this.isDefaultPassword=isDefaultPassword;
            
            // The spinner UI is built on the event thread because the login loop runs on the
            // constructor's thread.
            SwingUtilities.invokeLater(new Runnable(){
                    public void run() {
                        // Create a panel to hold the UI and the notifications panel

                        mainPanelWithNotification=new NotificationPanel(main);
                        mainPanelWithNotification.setDefaultWidth(QuaneVikLookAndFeel.scale(800));

                        top.setLayout(new GridLayout(1,1));
                        top.add(mainPanelWithNotification.getRootComponent());
                        top.setBackground(SHStyle.TECH_BACKGROUND);
                        main.setLayout(new BorderLayout());
                        connectingLabel=SHProgressIcons.getCircularInfiniteLabel(SHProgressIcons.SIZE_48);
                        connectingLabel.setFont(SHStyle.mediumFont);
                        connectingLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
                        connectingLabel.setIconTextGap(20);

                        String s=Language.get("CONNECTING");
                        // The ellipsis is removed from the connecting text; the spinner icon is
                        // shown above it.
                        s=s.replace("...","");
                        connectingLabel.setText(s);
                        
                        connectingLabel.setHorizontalTextPosition(SwingUtilities.CENTER);
                        connectingLabel.setVerticalTextPosition(SwingUtilities.BOTTOM);
                        GbPanel progressPanel=new GbPanel(new ScaledInsets(3,3,3,3));
                        progressPanel.setBackground(SHStyle.TECH_BACKGROUND);
                        progressPanel.add(connectingLabel,1,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE);
                        main.add("Center",progressPanel);
                        main.setBackground(SHStyle.TECH_BACKGROUND);
                        mainPanelWithNotification.getRootComponent().revalidate();
                        mainPanelWithNotification.getRootComponent().repaint();
                    }
            });
            
            System.out.println("[TechUI] Creating TechClient");
            int[] messageIDsToPrefetch={
                    12000,
                    13000,
                    15000,
                    14000,
                    7000,
                    40000,
                    16000,
                    100000,
                    108000,
                    34200
            };
            // Integer.parseInt throws NumberFormatException for a bad port, handled below with the
            // invalid port dialog. This object becomes the client's listener, so callbacks can
            // arrive from here on.
            client=new TechClient(curlang,Language.DEFLANG,host,Integer.parseInt(portString),credentials,false,this,dualNodeLinkStatus,messageIDsToPrefetch);
            // LogGatherer is wired before the join. After the join every panel from the background
            // build exists; if that build threw, later calls on missing panels fail and reach the
            // generic handler with preloaderFailed as cause.
            LogGatherer.loadListener();
            LogGatherer.setTechClient(client);
            LogGatherer.setFrame(rpc);
            
            // wait for the preloading UI thread to finish
            asyncUIThread.join();

            // now the thread is joined, finish off the init of the UI by setting the techClient on all the objects requiring it
            
            customerQueuePanel.setTechClient(client);
            customerConnectedPanel.setTechClient(client);
            
            // Update the server management structure before the panels are populated
            System.out.println("[TechUI] Updating server management");
            client.updateServerManagement();
            
            // Column details are shared by both tables; the connected table gets one extra
            // TECHNICIAN column, so 4 details become 5 with TECHNICIAN last.
            String[] customerDetails=client.getCurrentlyConfiguredDetails();    
            
            System.out.println("[TechUI] Populating invitation client");
            invitationClient=new InvitationClient(rpc,client,client.getVirtualServerHostname());
            if(dualNodeLinkStatus!=null) client.setLinkStatusListener(dualNodeLinkStatus);
            // Set under the lock so the timer thread never ticks a list that is half installed.
            synchronized(CUSTOMER_LIST_LOCK){
                customersWaiting=client.getAdvancedCustomerList();
                customerQueuePanel.setCoreDetails(customerDetails);
                customerQueuePanel.setCustomers(customersWaiting);
            }
            System.out.println("[TechUI] Populating customer connected table");
            synchronized(CUSTOMER_CONNECTED_LOCK){
                customersConnected=client.getAdvancedConnectedList();
                // appending technician to customer info details
                String[] appendedDetails=new String[customerDetails.length+1];
                System.arraycopy(customerDetails,0,appendedDetails,0,customerDetails.length);
                appendedDetails[customerDetails.length]=Language.get("TECHNICIAN");
                customerConnectedPanel.setCoreDetails(appendedDetails);
                customersConnected=filterListAccordingToPermissions(customersConnected);
                customerConnectedPanel.setSessions(customersConnected);
            }
            System.out.println("[TechUI] Populating available machine tree");
            machineModel.setTechClient(client);
            accessPanel.setTechClient(client);
            alertModel.setTechClient(client);
            alertPanel.setTechClient(client);
            System.out.println("[TechUI] Populating demo UI");
            demoPanel.setTechClient(client);

            System.out.println("[TechUI] Populating tech preferences");
            preferencesTab.setTechClient(client);
            adminTab.setTechClient(client,machineModel);
            toolboxTab.setTechClient(client);
            
            // Fetched once and shared by the toolbox tab and the access panel.
            toolBox=client.fetchToolBox();
            if(CentralDebugging.TOOLBOX_TECH){
                System.out.println("[TechUI] Loaded toolbox:");
                System.out.println(toolBox.toXML());
            }
            toolboxTab.setToolBox(toolBox);
            accessPanel.setToolBox(toolBox);
            sessionUploader=new SessionUploader(client);
            // The uploader is created first because the video queuer started here passes files to
            // it.
            if(client.getPermissions().mustAlwaysUpload()){
                // tech should upload
                new ContinualVideoQueuer().start();
            }
            historyPanel.setTechClient(sessionUploader,client);
            configureTabs();
            // Server license mode 3 shows the tabs; any other mode shows the license setup pane.
            if(client.getServerLicenseMode()==3){
                switchToMainUi();
            }else{
                switchToLicenseUi();
            }
            
            System.out.println("[TechUI] Total UI init time: "+(System.currentTimeMillis()-start)+"ms");

            // Load machines before subscribing, then send the subscribe list

            try{
                // The finally resumes subscribe sends and sends one list even when loading the
                // machines throws; holding the model's monitor blocks other code that synchronises
                // on it.
                client.ignoreSubscribeSends(true);
                synchronized(machineModel){
                    Machine[] entireMachineList_expensive=client.getEntireMachineList_Expensive();
                    if(entireMachineList_expensive!=null){
                        System.out.println("[TechUI] Loaded Machine List of size: "+entireMachineList_expensive.length);
                        machineModel.addElements(entireMachineList_expensive);
                    }
                }
            }finally{
                client.ignoreSubscribeSends(false);
                client.sendSubscribeList();
            }
            // Remote access sessions are added once the machine list is in the model.
            machineModel.addSessions(client.getRemoteAccessSessions_Expensive());
            
            // create both alerts and events
            try{
                // The combined list is split by type into alerts and server events; a failure here
                // is printed and does not fail the login.
                ResourceContainer[] entireAlertList_Expensive=client.getEntireAlertList_Expensive();
                ArrayList<LocatedAlert> alertList=new ArrayList<LocatedAlert>();
                ArrayList<ServerEvent> eventList=new ArrayList<ServerEvent>();
                for(ResourceContainer rc:entireAlertList_Expensive){
                    if(rc instanceof LocatedAlert) alertList.add((LocatedAlert)rc);
                    else if(rc instanceof ServerEvent) eventList.add((ServerEvent)rc);
                }
                System.out.println("[TechUI] Loaded Alert List of size: "+alertList.size());
                System.out.println("[TechUI] Loaded Event List of size: "+eventList.size());
                alertModel.addElements(alertList.toArray(new LocatedAlert[0]));
                eventsModel.addElements(eventList.toArray(new ServerEvent[0]));
            }catch(Throwable t){ t.printStackTrace(); }

            // Notifications load on their own thread into the side panel that configureTabs has
            // just created.
            startPostLoginThread();
           
            if(Testing.amTesting()){
                new Thread(new TestingThread()).start();
            }

        }catch(NumberFormatException e){
            e.printStackTrace();
            SHGlassOptionPane.showErrorDialog(rpc, Language.get("INVALID_LOGIN_PORT")+" (port="+portString+")",Language.get("INVALID_LOGIN_PORT"),ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"),Language.get("CLOSE"));
            throw e;
        }catch(TechClient.WrongPasswordException e){
            throw e;
        }catch(TechClient.QuitLoginException e){
            throw e;
        }catch(ConnectException e){
            e.printStackTrace();
            ErrorDialogs.ErrorGlassDialog dialog=new ErrorDialogs.ErrorGlassDialog(rpc,Language.get("ERROR_WHILE_CONNECTING"), null, true,true);
            dialog.setText(
                    "The technician console failed to connect.",
                    "The technician console could not establish a connection to "+host+":"+portString+".",
                    null
            );
            dialog.setVisible(true);
            throw e;
        }catch(BCUtil.ServerAuthenticityException e){
            e.printStackTrace();
            new ServerAuthenticityErrorDialog(rpc);
            throw e;
        }catch(TwoTierCodeEntryGlassDialog.SwitchUserException e){
            e.printStackTrace();
            throw e;
        }catch(Exception e){

            String reason=null;
            if(preloaderFailed!=null){
                reason=StackTracer.getStacktrace(preloaderFailed);
            }
            e.initCause(preloaderFailed);
            e.printStackTrace();
            ErrorDialogs.ErrorGlassDialog dialog=new ErrorDialogs.ErrorGlassDialog(rpc,Language.get("ERROR_WHILE_CONNECTING"), null, true,true);
            String msg = e.getMessage();
           
            if(msg==null){
                dialog.setText(
                        "The technician console failed to load.",
                        "An unexpected error has been encountered. Please notify contact@helpdesk.example.<BR>("+e.getClass().getSimpleName()+")",
                        reason
                      );
            }else{
                dialog.setText(
                        "The technician console failed to load.",
                        "An unexpected error has been encountered. Please notify contact@helpdesk.example.<BR>("+e.getClass().getSimpleName()+","+msg+")",
                        reason
                );
            }
            dialog.setVisible(true);
            throw e;
        }
    }
    /**
     * Each notification is localised before the whole array is loaded into the side panel; any
     * failure is only printed.
     */
    private void startPostLoginThread() {
         new Thread("TechUI-PostLogin"){
             public void run(){
                 
                 try{
                    Notification[] notifications=client.loadAllNotifications();
                    for(Notification n:notifications) ClientNotificationUtil.localiseNotification(n);
                    notificationPanel.load(notifications);
                 }catch(Throwable t){ t.printStackTrace(); }
                 
             }
        }.start();
        
    }   
    /**
     * Rebuilds the tab set from the current permissions and license. The selected tab is
     * remembered by its icon and reselected at the end. When only presenting is enabled, the
     * presentation panel replaces the tabs and only the admin tab may still be added.
     */
    public void configureTabs(){
        Icon selectedIcon = tabs.getSelectedIcon();
        tabs.removeAll();
        
        if(PresentKeyset.isEnabled()) {
            System.out.println("[TechUI] Setting presentation tab to primary view (no tabs - Present Only app profile)");
            tabsHolder=sdemoPanel;
        }else {
            
            // The trimmed UI drops most tabs. Monitoring-only consoles get greyed-out tabs with an
            // upsell text instead of the real panel.
            if(!GroupAccessKeyset.useTrimmedUI()) {
                if(client.isMonitoringOnly()){
                    System.out.println("[TechUI] Adding support tab (forced)");
                    tabs.addTab(Language.get("SUPPORT_TAB"),ImageLoader.getImageIcon("images/svg/users/queue.svg,24"), new GrayedOutTab(customerSplitPane,Language.get("UPSELL_NO_SESSION")));
                }else if(ServerManagement.isQuaneVik() && client.getPermissions().canRemoteSupport()){
                    System.out.println("[TechUI] Adding support tab");
                    tabs.addTab(Language.get("SUPPORT_TAB"),ImageLoader.getImageIcon("images/svg/users/queue.svg,24"), customerSplitPane);
                }
            }
            // The access tab needs the gateway feature and the remote access permission, and it
            // appears even in the trimmed UI.
            if(ServerManagement.isSimpleGateway() && client.getPermissions().canRemoteAccess()){
                System.out.println("[TechUI] Adding access tab");
                tabs.addTab(Language.get("ACCESS_TAB"),ImageLoader.getImageIcon("images/svg/technology/screen.svg,24"), accessPanel.getRootComponent());
            }
            if(!GroupAccessKeyset.useTrimmedUI()) {
                // Any one of the three alert permissions is enough for the alert tab.
                if(client.getPermissions().canManageAlerts() || client.getPermissions().canManageServerEvents() || client.getPermissions().canViewAllAlerts()){
                    System.out.println("[TechUI] Adding alert tab");
                    tabs.addTab(Language.get("ALERT_TAB"),ImageLoader.getImageIcon(Icons.ALERT_TAB), alertPanel.getRootComponent());
                }
                if(OemBranding.OEM_IS_SH){
                    if(client.isMonitoringOnly()){
                        System.out.println("[TechUI] Adding presentation tab (forced)");
                        tabs.addTab(Language.get("PRESENT"),ImageLoader.getImageIcon("images/svg/general/bullhorn.svg,24"), new GrayedOutTab(sdemoPanel,Language.get("UPSELL_NO_PRESENT")));   
                    }else if(ServerManagement.isSimpleDemo() && client.getPermissions().canPresent()){
                        System.out.println("[TechUI] Adding presentation tab");
                        tabs.addTab(Language.get("PRESENT"),ImageLoader.getImageIcon("images/svg/general/bullhorn.svg,24"), sdemoPanel);
                    }
                }
                if(client.getPermissions().showHistoryTab()){
                    if(client.isMonitoringOnly()){
                        tabs.addTab(Language.get("HISTORY"),ImageLoader.getImageIcon("images/svg/general/clock-simple.svg,24"), new GrayedOutTab(historyPanelRoot,Language.get("UPSELL_NO_HISTORY")));   
                    }else{
                        tabs.addTab(Language.get("HISTORY"),ImageLoader.getImageIcon("images/svg/general/clock-simple.svg,24"), historyPanelRoot);
                    }
                }
               
            }
            // The provider tab needs server admin rights plus either provider support or a
            // business or enterprise trial; a new AppProfileUI is built on each call.
            if(!GroupAccessKeyset.useTrimmedUI() && client.canAdministerServer() && (client.allowsProvider() || TrialUtils.amTriallingBizOrEnt())){
                // The app profile settings panel
                appProfileUI = new AppProfileUI(rpc,client);
                tabs.addTab(Language.get("PROVIDER_TAB"),ImageLoader.getImageIcon("images/svg/general/buildings.svg,24"), appProfileUI.getRootComponent(), false, false);
            }

            if(!GroupAccessKeyset.useTrimmedUI()) {
                System.out.println("[TechUI] Adding toolbox");
                tabs.addTab(Language.get("TOOLBOX_TAB"),ImageLoader.getImageIcon("images/svg/general/box.svg,24"), toolboxTab.getRootComponent(), false, false);
            }
            
            // A new side panel is made on every call, replacing any earlier one.
            notificationPanel = new SideNotificationPanel(this);
            notificationPanel.getRootComponent().setBorder(new LeftShadowBorder());
            notificationPanel.getRootComponent().setOpaque(false);
            if(notificationPanel!=null){
                notificationPanel.setTechClient(client);
            }
        
            boolean showLogoutButton=true;
            // Default-password logins hide the logout button.
            if(isDefaultPassword) showLogoutButton=false;
            if(!showLogoutButton) preferencesTab.hideLogoutButton();
            System.out.println("[TechUI] Adding technician preferences console");
            if(GroupAccessKeyset.useTrimmedUI()) {
                tabs.addTab(Language.get("PREFERENCES"),ImageLoader.getImageIcon("images/svg/general/preferences.svg,24"), preferencesTab);
            }else{
                tabs.addTab(Language.get("PREFERENCES"),ImageLoader.getImageIcon("images/svg/general/preferences.svg,24"), preferencesTab,false,false);
            }
            if(!GroupAccessKeyset.useTrimmedUI()) {
                tabs.addRightButton(Language.get("NOTIFICATIONS"), ImageLoader.getImageIcon("images/svg/chat/chat-single.svg,24"), new ActionListener(){
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            flipNotificationPanel();
                        }
                });
            }
        }
        // Server admins and group admins get the admin tab, unless the trimmed UI is in use.
        if(!GroupAccessKeyset.useTrimmedUI() && (client.canAdministerServer() || client.getTechUser().canAdministerGroup)){
            System.out.println("[TechUI] Adding administration console");
            tabs.addTab(Language.get("ADMINISTRATION_TAB"),ImageLoader.getImageIcon("images/svg/general/gear.svg,24"),adminTab.getRootComponent());
        }
        tabs.selectTab(selectedIcon);
    }
    
    /**
     * Swaps main's content for the license setup pane on the event thread.
     */
    private void switchToLicenseUi(){
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                System.out.println("[TechUI] Switching to License Setup UI");
                System.out.println("[TechUI] Updating Frame");
                System.out.flush();System.err.flush();
                main.removeAll();
                main.add("Center",new NoLicensePane(client,client.getServerLicenseMode(),TechUi.this));
                main.revalidate();
                top.validate();
                top.repaint();
            }
        });
    }
    /**
     * Set on the calling thread before the event-thread task runs, so a second call returns at
     * once even if the first switch has not happened yet.
     */
    boolean showingMainUi=false;

    public void switchToMainUi() {
        if(showingMainUi) return;
        showingMainUi=true;
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                System.out.println("[TechUI] Switching to Standard Tabs UI");
                System.out.println("[TechUI] Updating Frame");
                System.out.flush();System.err.flush();
                main.removeAll();
                main.add("Center",tabsHolder);
                main.add("South",lower);
                main.revalidate();
                top.repaint();
                // The welcome dialog for default-password logins opens only after the tabs are on
                // screen.
                if(isDefaultPassword) showDefaultPasswordDialog();
                if(client.shouldShowBackupWarning()){
                    getNotificationPanel().showWarning(Language.get("ADMIN_BACKUP_TC_WARNING"), null, true);
                }
            }
        });
    }
    /**
     * Static, so the testing thread runs at most once per JVM.
     */
    static boolean testRun=false;
    

    /**
     * Reconnects with the same link-status listener and then re-adds machines and sessions; a
     * failure to reload is printed, but a failed reconnect is thrown to the caller.
     */
    public void reconnectTechnician() throws Exception{
        System.out.println("[TechUI] Forced reconnect");
        client.reconnect(false,dualNodeLinkStatus);
        // if those succeeded then repopulate the tables
        try{
            machineModel.addElements(client.getEntireMachineList_Expensive());
            machineModel.addSessions(client.getRemoteAccessSessions_Expensive());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void simulationLaunchOneSession(Machine machine, Message connectMessage){
        accessPanel.simulationLaunchOneSession(machine,connectMessage);
    }
    public ArrayList<Machine> simulationGetMachinesMatching(Pattern match){
        return accessPanel.simulationGetMachinesMatching(match);
    }

    /**
     * Selects the group first, then brings the admin tab to the front.
     */
    public void selectGroupInAdministrationTab(TechGroup group){
        adminTab.selectGroup(group);
        tabs.setSelectedComponent(adminTab.getRootComponent());
    }

    public void removeGroupAssociatedWith(AppProfile app, boolean saveConfig){
        adminTab.removeGroupAssociatedWith(app,saveConfig);
    }

    /**
     * Returns false when the provider tab was never built or the ID is null.
     */
    public boolean removeProfileByID(String associatedAppProfileID){
        if(appProfileUI!=null && associatedAppProfileID!=null){
            return appProfileUI.removeProfileByID(associatedAppProfileID);
        }
        return false;
    }

    /**
     * Does nothing when the admin tab does not exist.
     */
    public void switchToAdministrationTabMemoryConfig(){
        if(adminTab!=null){
            adminTab.switchToAdministrationTabMemoryConfig();
            tabs.setSelectedComponent(adminTab.getRootComponent());
        }
    }

    /**
     * Picks one test scenario from testing booleans, checked in order: quit, graceful close, hand
     * control to another host, or stay in control and run the requested checks before logging out.
     * Every path ends the JVM except handing over control.
     */
    class TestingThread implements Runnable,JWTestable{
        @Override
        public void run(){
            if(testRun) return;
            testRun=true;
           
            try{
                System.out.println("[Testing] Testing TechUI");
                JWTesting.reportSuccess("TechUI Login");
                JWTesting.reportScreenshot("TechUI Login",main,false);

                if (Testing.queryTestingBoolean("TEST_QUIT_TECHUI_AFTER_LOGIN")) {

					// Random wait from 0 up to just under 60000 ms, so several test consoles do
					// not quit together.
					int sleep = (int) (Math.random() * 60 * 1000);

					System.out.println("[Testing] TechUI, will quit after " + sleep);
					JWAutomate.sleep(sleep);
					System.out.println("[Testing] TechUI, quitting");
                     System.exit(0);
                       

           }else if (Testing.queryTestingBoolean("TEST_CLOSE_TECHUI_AFTER_LOGIN")) {

					int sleep = (int) (Math.random() * 60 * 1000);

					System.out.println("[Testing] TechUI, will close gracefully after " + sleep);
					JWAutomate.sleep(sleep);
					try{
						System.out.println("[Testing] TechUI closing gracefully now");
						client.disconnect("test techUI closing gracefully");
						JWAutomate.sleep(5000);
					}catch(Throwable t){}
					System.out.println("[Testing] TechUI, quitting");
					System.exit(0);

           } else if (Testing.queryTestingBoolean("TEST_TECHUI_LOGIN_DEFER_CONTROL")) {
			     // Hands this testable object to the host named in the launch properties, which
			     // then drives it through call.
			     String deferHost=JWLaunchProperties.getProperty("TEST_TECHUI_LOGIN_DEFER_TO_HOST");
                    System.out.println("[Testing] Deferring control to "+deferHost);
                    JWTestControl.shareJWT(this, deferHost, TestUtils.TESTCONTROL_PORT);

           }else {
                    System.out.println("[Testing] TechUI left in control...");

                    JWTesting.reportScreenshot("TechUI Window",main,true);
                    if(Testing.queryTestingBoolean("TEST_TECHUI_CYCLEUI_LAUNCH_ONE_ACCESS_SESSION")||Testing.queryTestingBoolean("TEST_TECHUI_LAUNCH_ONE_ACCESS_SESSION_QUIT")){
                        System.out.println("[Testing] Launching one access session");
                        JWTesting.reportAttempt("Launch Session", "", 5 * 60 * 1000);
                        accessPanel.testLaunchOneSession();
                    }

                    // Alerts and events whose names contain "notest", in any case, are skipped.
                    // Every 30 seconds the remaining alerts flip between active and inactive,
                    // forever.
                    if(Testing.queryTestingBoolean("TEST_TECHUI_CHURN_ALERTS")){
                        System.out.println("[Testing] Churning alerts");
                        ResourceContainer[] entireAlertList_Expensive = client.getEntireAlertList_Expensive();
                        ArrayList<LocatedAlert> alertList=new ArrayList<LocatedAlert>();
                        ArrayList<ServerEvent> eventList=new ArrayList<ServerEvent>();
                        for(ResourceContainer rc:entireAlertList_Expensive){
                            if(rc instanceof LocatedAlert){
                                LocatedAlert la = (LocatedAlert) rc;
                                if(la.getName().getName().toLowerCase().indexOf("notest")==-1) alertList.add((LocatedAlert)rc);
                            }else if(rc instanceof ServerEvent){
                                ServerEvent la = (ServerEvent) rc;
                                if(la.getName().getName().toLowerCase().indexOf("notest")==-1) eventList.add((ServerEvent)rc);
                            }
                        }
                        System.out.println("[Testing] "+alertList.size()+" total alerts to churn");
                        boolean active=true;
                        while(true){
                        	try{
                        		for(LocatedAlert la:alertList){
                        			la.setActive(active);
                        			System.out.println("[Testing] Churning "+la.getName().getName());
                                    client.updateAlerts(new ResourceContainer[]{la});
                        			JWTesting.reportStandaloneSuccess("Alert "+la.getName().getName()+" to "+(active?"active":"inactive"));
                        		}
                            	JWTesting.reportStandaloneSuccess("Alerts switched to "+(active?"active":"inactive"));
                            }catch(Exception x){ x.printStackTrace(); }
                            Thread.sleep(30000);
                            active=!active;
                        }
                    
                    }
                    if(Testing.queryTestingBoolean("TEST_TECHUI_CYCLEUI")){
                        System.out.println("[Testing] Cycling UI");
                        testCycleUi();
                    }
                    if(Testing.queryTestingBoolean("TEST_TECHUI_WAIT_FOREVER")){
                        System.out.println("[Testing] Waiting forever");
                        while(true){
                            Thread.sleep(5000);
                        }
                    }
                
            
                    // Default path: logs out without forgetting credentials, waits 3 seconds for
                    // that thread and exits.
                    System.out.println("[Testing] Logging out, exiting in 3...");
                    logoutTechnician(false);
                    Thread.sleep(3000);
                    System.exit(0);
           }
            
        }catch(Exception x){ 
                System.out.println("[Testing] ERROR: "+x); 
                x.printStackTrace();  
                System.exit(0); 
            }
        }
        
        public String getTestableAppName(){
            return TestUtils.APP_TECH_UI;
        }
        
        /**
         * Dispatches remote test commands by name; unknown commands are ignored.
         */
        @Override
        public void call(String str, Message m) throws IOException{
            System.out.println("[JWTestable] command "+str+" "+m);
            if(str.equals(TestUtils.TU_CMD_launchAccessSession)){
                accessPanel.testLaunchOneSession();
            }else if(str.equals(TestUtils.TU_CMD_launchCustomerSession)){
                customerQueuePanel.testLaunchOneSession();
            }else if(str.equals(TestUtils.TU_CMD_testCycleUi)){
                testCycleUi();
            }
        }
        
        /**
         * Reports the failure if it can, then exits with status 1.
         */
        public void testControlConnectionFailed(){
            System.out.println("[Testing] JWTestControl connection failed, exiting");
            try{ JWTesting.reportFail("JWTestControl connection failed to TechUI", ""); }catch(Throwable t){ t.printStackTrace(); }
            System.exit(1);
        }
        
        
    }
    
    /**
     * Selects each tab in turn, waits 3 seconds and takes a screenshot unless control was handed
     * over, then lets the access and history panels run their own cycles.
     */
    private void testCycleUi(){
        int N=tabs.getTabCount();
        for(int i=0;i<N;i++){
            tabs.setSelectedIndex(i);
            try{Thread.sleep(3000); }catch(Exception x){}
            if(!JWTestControl.amDeferred())  JWTesting.reportScreenshot("TechUI Tab "+i,main,true); 
            if(tabs.getSelectedComponent()==accessPanel.getRootComponent()){
                accessPanel.testCycleUi();
            }else if(tabs.getSelectedComponent()==historyPanel.getRootComponent()){
                historyPanel.testCycleUi();
            }
        }
        JWTesting.reportSuccess("TechUI Cycle UI");
    }
    
    /**
     * Assigns historyPanel as a side effect; the tab listener and the connecting init use that
     * field.
     */
    private JComponent createHistoryPanel(MachineTreeModel machineModel){
        historyPanel=new HistoryPanel(machineModel);
        return historyPanel.getRootComponent();
    }
    
    /**
     * Permission to see others' sessions, or server admin rights, returns the list unchanged.
     * Otherwise only sessions run by this technician are kept: with sessions by tech1, tech2 and
     * one with no username, only tech1's remains for tech1.
     */
    private SupportSession[] filterListAccordingToPermissions(SupportSession[] connectedList){
        if(client.getPermissions().canViewOtherConnectedSessions())  return connectedList;
        if(client.getTechUser().isServerAdmin()) return connectedList;
        ArrayList<SupportSession> filteredList=new ArrayList<SupportSession>();
        for(int i=0;i<connectedList.length;i++){
            SupportSession session=connectedList[i];
            if((session!=null) && (session.getTechnicianUsername()!=null) && (session.getTechnicianUsername().equals(client.getTechUser().username))){
                filteredList.add(session);
            }
        }
        SupportSession[] result=new SupportSession[filteredList.size()];
        filteredList.toArray(result);
        return result;
    }
    
    /**
     * Status bar labels filled in by updateSessionCounts: session count, alert or machine count,
     * and evaluation marker.
     */
    private JLabel shLabel=new JLabel();
   
    private JLabel alertLabel=new JLabel();
    private Color alertOrigColor;
    private JLabel evaluationLabel=new JLabel();
    
    /**
     * The three labels sit left to right; the evaluation label gets dark red text and extra left
     * inset.
     */
    private JPanel getLicenseInfoPanel(){
        evaluationLabel.setForeground(Color.RED.darker());
        int X=0;
        GbPanel panel=new GbPanel(new ScaledInsets(0,3,0,3));
        panel.add(shLabel,X++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.VERTICAL);
        panel.add(alertLabel,X++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.VERTICAL);
        panel.add(evaluationLabel,X++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.VERTICAL,new ScaledInsets(0,7,0,0));
        alertOrigColor=alertLabel.getForeground();

        return panel;
    }
    
    /**
     * If the welcome dialog ends with OK and needs a restart, a new instance of this app is forked
     * and this one exits after one second; a failed fork is printed and the console keeps running.
     */
    private void showDefaultPasswordDialog(){

        WelcomeDialog dialog=new WelcomeDialog(rpc,client);
        dialog.showDialog();
        if(dialog.isOK()){
            if(dialog.restartRequired()){
                try{
                    JWSystem.forkVirtualApp(JWSystem.getMyAppName(),null,null,false,true);
                    Thread.sleep(1000);
                    System.exit(0);
                }catch(Exception ex){ ex.printStackTrace(); }
            }
        }
    }
    
    /**
     * Dialog shown to default-password logins; the welcome pane can rename its OK button through
     * the overridden setRestartButtonText.
     */
    public static class WelcomeDialog extends PanelGlassDialog{

        private final TechWelcomePane welcomePane;
        
        public WelcomeDialog(RootPaneContainer rootPane, TechClient client){
            super(rootPane,Language.get("DEFAULT_PASSWORD_TITLE_SH"),640,Language.get("GET_STARTED"),null);
            setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
            welcomePane=new TechWelcomePane(client){
                protected void setRestartButtonText(String text){
                    WelcomeDialog.this.setOkButtonText(text);
                }
            };
            setContentPanel(welcomePane);
        }
        public boolean restartRequired(){
            return welcomePane.getRestartRequired();
        }

        public boolean showDecoration(){ return false; }
        
    }
    
    /**
     * Refetches and filters the connected sessions under their lock; a fetch error is printed and
     * passed to setWarningMessage.
     */
    @Override
    public void customerLiveListChanged(){
        System.out.println("[TechUI] Live list changed");
        if(client==null) return;
        if(isTestOrDebug) return;
        try{
            synchronized(CUSTOMER_CONNECTED_LOCK){
                customersConnected=client.getAdvancedConnectedList();
                customersConnected=filterListAccordingToPermissions(customersConnected);
                if(customersConnected!=null) customerConnectedPanel.setSessions(customersConnected);
            }
        }catch(Exception e){
            e.printStackTrace();
            setWarningMessage(Language.get("ERROR_FETCHING_CUSTOMER_LIST")+": "+e);
        }
    }
    
    /**
     * Runs on the event thread and reads the newest waiting list under its lock.
     */
    class SetCustomers implements Runnable{
        public void run(){
            synchronized(CUSTOMER_LIST_LOCK){
                customerQueuePanel.setCustomers(customersWaiting);
            }
        }
    }
    
    /**
     * Fetches the list under the lock, then waits for the event thread to put it in the table
     * before the notifier sees it.
     */
    @Override
    public void customerListChanged(){
        System.out.println("[TechUI] Customer list changed");
        try{
            if(client==null) return;
            if(isTestOrDebug) return;
            synchronized(CUSTOMER_LIST_LOCK){
                customersWaiting=client.getAdvancedCustomerList();
            }
            SwingUtilities.invokeAndWait(new SetCustomers());
            synchronized(CUSTOMER_LIST_LOCK){
                // need to do this after setting the copy in the table
                NotifierController.INSTANCE.updateCustomerList(customersWaiting);
            }
        }catch(Exception e){
            e.printStackTrace();
            setWarningMessage(Language.get("ERROR_FETCHING_CUSTOMER_LIST")+": "+e);
        }
    }

    /**
     * Replaces each placeholder token with its translation in sequence, so a translation
     * containing a later token is replaced too; the result is written to standard output.
     */
    public void setWarningMessage(String text){
            text=text.replace("CONNECTED_SESSIONS",Language.get("CONNECTED_SESSIONS"));
            text=text.replace("EVAL_ALLOWED_NOLIMIT",Language.get("EVAL_ALLOWED_NOLIMIT"));
            text=text.replace("LIC_ALLOWED_NOLIMIT",Language.get("LIC_ALLOWED_NOLIMIT"));
            text=text.replace("EVAL_ALLOWED_LIMIT",Language.get("EVAL_ALLOWED_LIMIT"));
            text=text.replace("LIC_ALLOWED_LIMIT",Language.get("LIC_ALLOWED_LIMIT"));
            text=text.replace("VALID_LICENSE_EXPIRED",Language.get("VALID_LICENSE_EXPIRED"));
            System.out.println("[TechUI] Set warning message - "+text);
    }
   
    /**
     * Only the invite button's main part is handled; its popup entries have their own actions.
     */
    @Override
    public void actionPerformed(ActionEvent e){
        Object o=e.getSource();
        if(o==binvite.getSourceButton()) doInvitation();
    }
    
    private void doInvitation(){
        invitationClient.showInvitationRepository();
    }

    
    public void demoListChanged(){
        if(demoPanel!=null) demoPanel.demoListChanged();
    }
    
    /**
     * Sets the session label such as "3/10   " and logs only when that text changes. Plan 2 shows
     * machines, for example 120/100 in error colour, or the plain count when the limit is above
     * 1000000. Plan 1 management shows alerted machines against the alert limit.
     */
    public void updateSessionCounts(boolean isJoinedSessionCounts,boolean isEvaluation, boolean isPlan2, int allSessions, int maxSHSessions, int maxSGSessions, int alertedMachines, int alertLimit,int regMachines,int machineLimit){
        if(isEvaluation){
            evaluationLabel.setText(Language.get("EVALUATION"));
        }else{
            evaluationLabel.setText("");
        }
        String previous=shLabel.getText();
        shLabel.setText(allSessions+"/"+maxSHSessions+"   ");
        if((previous==null) || !previous.equals(shLabel.getText())) System.out.println("[TechClient] Received new session limits (active: "+allSessions+" sh:"+maxSHSessions+")");
        shLabel.setIcon(ImageLoader.getImageIcon("images/svg/outlines/key.svg,14"));
        
         if(client!=null && !GroupAccessKeyset.useTrimmedUI()){ 
             // While trialling business features with no alert limit, show a limit of 5000
             if(alertLimit==0 && TrialUtils.getTU().amTrialling(TrialUtil.FEATURE_BIZ)) alertLimit=5000;
            if(isPlan2){
                alertLabel.setIcon(ImageLoader.getImageIcon("images/svg/outlines/monitor.svg,14"));
                if(machineLimit>1000000){
                    alertLabel.setText(""+regMachines);
                    alertLabel.setForeground(shLabel.getForeground());
                }else{
                    alertLabel.setText(regMachines+"/"+machineLimit);
                    if(regMachines>machineLimit){
                        alertLabel.setForeground(SHStyle.ERROR_TEXT_COLOR);
                    }else{
                        alertLabel.setForeground(shLabel.getForeground());
                    }
                }
            }else if(client.getServerLicenses().isPlan1Management()){
                alertLabel.setIcon(ImageLoader.getImageIconDisabled(Icons.ALERTS_SMALL));
                alertLabel.setText(alertedMachines+"/"+alertLimit);
                if(alertedMachines>alertLimit){
                    alertLabel.setForeground(SHStyle.ERROR_TEXT_COLOR);
                }else{
                    alertLabel.setForeground(shLabel.getForeground());
                }
            }   
        }
        if(adminTab!=null) adminTab.updateSessionLimit();
    }

    /**
     * Keeps at most one disconnected dialog. linkDown shows it as recoverable, linkDead marks it
     * dead, linkOK hides and drops it. Events are ignored while a deliberate logout is in
     * progress.
     */
    class TechUIConnectListener implements NodeLinkStatusListener,DisconnectedDialog.DisconnectedListener{
        private DisconnectedDialog dialog=null;
        private final Object DIALOG_LOCK=new Object();
        private boolean ignore=false;
        
        public void setIgnore(boolean ignore){
            this.ignore=ignore;
        }
        
        public void linkDown(NodeLink link, Throwable reason){
            show(false);
        }
        
        /**
         * Under the lock an existing dialog is only updated, so repeated link events do not stack
         * dialogs; a new one gets a version URL built from the client's host and port.
         */
        private void show(boolean isDead){
            synchronized(DIALOG_LOCK){
                if(ignore) return;
                if(dialog!=null){
                    dialog.setIsDead(isDead);
                }else{
                    dialog=new DisconnectedDialog(rpc,this,isDead,SHJWUtil.getUpdateURLProtocol()+"://"+client.getHost()+":"+client.getPort()+"/version");
                }
            }
        }
        public void linkOK(NodeLink link){
            synchronized(DIALOG_LOCK){
                if(dialog!=null){
                    dialog.setVisible(false);
                    dialog=null;
                }
            }
        }
        public void linkDead(NodeLink link, String reason){
            show(true);
        }
        public void doReconnect() throws Exception{
            reconnectTechnician();
        }
        /**
         * Logs out on a new thread and hides the dialog without waiting for the logout.
         */
        public void doLogout(){
            logoutTechnician(false);
            dialog.setVisible(false);
        }
    }

    /**
     * Asks for a TOTP code for the server's challenge, passing its reply message to the dialog.
     */
    @Override
    public TechClientListener.TwoTierResponse processAuthenticationChallenge(boolean showIncorrectWarning, String replyMessage) throws TwoTierCodeEntryGlassDialog.SwitchUserException{
        TOTPCodeEntryGlassDialog dialog=new TOTPCodeEntryGlassDialog(rpc,showIncorrectWarning,false,replyMessage);
        return dialog.getCode();
    }

    /**
     * A known email address selects the emailed-code dialog; otherwise the TOTP entry dialog is
     * used.
     */
    @Override
    public TechClientListener.TwoTierResponse requestTwoTierCode(boolean showIncorrectWarning, String techEmailAddress, boolean allowRemember) throws TwoTierCodeEntryGlassDialog.SwitchUserException{
        if(techEmailAddress!=null){
            TwoTierCodeEntryGlassDialog dialog=new TwoTierCodeEntryGlassDialog(rpc,showIncorrectWarning,techEmailAddress,allowRemember);
            return dialog.getCode();
        }
        TOTPCodeEntryGlassDialog dialog=new TOTPCodeEntryGlassDialog(rpc,showIncorrectWarning,allowRemember);
        return dialog.getCode();
    }
    
    /* (non-Javadoc)
     * @see com.syrorio.shelp.tech.TechUIInterfaceAPI#showAlert(com.syrorio.shelp.proxy.types.LocatedAlert)
     */
    @Override
    public void showAlert(LocatedAlert alert) {
        // Creates the alert's group if it is missing so the selection has a parent, selects the
        // alert, scrolls it into view and switches to the alerts tab.
        ResourceContainerGroup alertGroup = alertModel.getOrCreateGroup(alert.getName().getGroup());
        LocatedAlertSelection selection=new LocatedAlertSelection();
        selection.addMachines(alertGroup, new LocatedAlert[]{alert});
        alertPanel.setSelectedElements(this, selection, true);
        alertPanel.ensureElementSelected(alertGroup, alert);
        tabs.setSelectedComponent(alertPanel.getRootComponent());
    }
    
    /**
     * An ID not in the machine model is ignored.
     */
    public void showMachine(String machineID) {
        Machine machine = machineModel.getElementWithID(machineID);
        if (machine != null) {
            showMachine(machine);
        }
    }
    /* (non-Javadoc)
     * @see com.syrorio.shelp.tech.TechUIInterfaceAPI#showMachine(com.syrorio.shelp.proxy.types.Machine)
     */
    @Override
    public void showMachine(final Machine machine) {
        // Selection and tab switching run on the event thread, so this may be called from client
        // threads.
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run(){
                MachineGroup machineGroup = (MachineGroup) machineModel.getOrCreateGroup(machine.getName().getGroup());
                MachineSelection selection=new MachineSelection();
                selection.addMachines(machineGroup, new Machine[]{machine});
                accessPanel.setSelectedElements(this, selection, true);
                accessPanel.ensureElementSelected(machineGroup, machine);
                tabs.setSelectedComponent( accessPanel.getRootComponent());
            }
        });
       
    }
    
    /* (non-Javadoc)
     * @see com.syrorio.shelp.tech.TechUIInterfaceAPI#showSessionInHistory(com.syrorio.shelp.proxy.types.AbstractSession)
     */
    @Override
    public void showSessionInHistory(final AbstractSession abstractSession) {
        // Runs on the event thread; the history panel locates the session before its tab is
        // brought forward.
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run(){
                historyPanel.showSessionInHistory(abstractSession);
                tabs.setSelectedComponent( historyPanel.getRootComponent());
            }
        });
       
    }
    
    public static interface LogoutListener{
        public void logout();
    }
    
	@Override
	public void windowOpened(WindowEvent e) {}
	/**
	 * Disconnects the client when the window closes; errors are ignored.
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		try {
			System.out.println("[TechUI] Close detected. Cleaning up.");
			client.disconnect("techui window closed");
		} catch (Throwable e1) {}
	}
	@Override
	public void windowClosed(WindowEvent e) {}
	@Override
	public void windowIconified(WindowEvent e) {}
	@Override
	public void windowDeiconified(WindowEvent e) {}
	@Override
	public void windowActivated(WindowEvent e) {}
	@Override
	public void windowDeactivated(WindowEvent e) {}

    /**
     * Errors from the admin tab are printed so the client's callback is not affected.
     */
    @Override
    public void peersChanged() {
        try {
            adminTab.peersChanged();
        } catch (Exception x) { x.printStackTrace(); }
    }
    @Override
    public void licenseChanged() {
        SwingUtilities.invokeLater(new Thread(){
            public void run(){
                    System.out.println("[TechUi] License changed, configuring tabs");
                    configureTabs();
                    if(client.getServerLicenseMode()==3 && !showingMainUi){
                          System.out.println("[TechUi] Switching to main UI");
                         switchToMainUi();
                    }
            }
        });
        try{
            adminTab.loadExistingConfigIntoUI();
        }catch(Exception x){
            x.printStackTrace();
        }
    }
    
    /**
     * Returns the delay the user picked in the failover dialog; a negative choice becomes 0.
     */
    public long mustFailoverTo(String newURL,long maxDelay,long autoSwitchTimeMS) {
        System.out.println("[Tech-HAF] Asked to fail over to "+newURL);
        FailoverDialog dialog=new FailoverDialog(rpc,maxDelay,autoSwitchTimeMS);
        dialog.showDialog();
        long option=dialog.getSelectedDelay();
        if(option<0) option=0;
        System.out.println("[Tech-HAF] User requested delay of "+option);
        return option;
    }
    /**
     * Stores the current username, password and hex session token as launch properties so the
     * relaunched console can log in without asking.
     */
    public void prepareForRelaunch(String newURL) {
        System.out.println("[TechUi] Failover switch about to happen - setting properties");
        if(client!=null){
            TechCredentials tc=client.getTechCredentials();
            JWLaunchProperties.overrideDynamicProperty("technician",tc.getUsername());
            JWLaunchProperties.overrideDynamicProperty("password",tc.getPassword());
            JWLaunchProperties.overrideDynamicProperty("sid",HexData.byteArrayToHexString(tc.getSessionToken()));
        }
    }
    
    /**
     * Toggles the side panel on the modal layer of the frame's layered pane, at the right edge of
     * the tab content area: with content at x 0 and width 1200 and a width of 300, it sits at x
     * 900.
     */
    private void flipNotificationPanel(){
        JLayeredPane parentLayeredPane = SwingUtil.getParentLayeredPane(main);
        if(notificationPanel==null) {
            notificationPanel = new SideNotificationPanel(this);
            notificationPanel.getRootComponent().setBorder(SHBorderFactory.createMatteBorder(0, 1, 0, 0, SHStyle.BORDER_COLOR));
        } else if(SwingUtil.containsComponent(parentLayeredPane,notificationPanel.getRootComponent())) {
            parentLayeredPane.remove(notificationPanel.getRootComponent());
            parentLayeredPane.repaint();
            return;
        }
        Rectangle r = tabs.getContentPanel().getBounds();
        notificationPanel.getRootComponent().setBounds(r.x + r.width - NOTIFICATION_PANEL_WIDTH, r.y, NOTIFICATION_PANEL_WIDTH, r.height);
        notificationPanel.getRootComponent().revalidate();
        parentLayeredPane.add(notificationPanel.getRootComponent(), JLayeredPane.MODAL_LAYER);
        parentLayeredPane.repaint();
    }
    /**
     * Keeps the side panel aligned with the content area whenever main is resized, whether or not
     * it is shown.
     */
    public void componentResized(ComponentEvent e){
        
        if(notificationPanel==null ) return;
            Rectangle r = tabs.getContentPanel().getBounds();
            notificationPanel.getRootComponent().setBounds(r.x + r.width - NOTIFICATION_PANEL_WIDTH, r.y, NOTIFICATION_PANEL_WIDTH, r.height);
            notificationPanel.getRootComponent().revalidate();

    }
    public void componentMoved(ComponentEvent e){}
    public void componentShown(ComponentEvent e){}
    public void componentHidden(ComponentEvent e){}
    

    /**
     * The unread counter on the notifications button is updated after each addition.
     */
    @Override
    public void newNotificationReceived(Notification newNotification){
        notificationPanel.addNotification(newNotification);
        updateUnreadNotificationCount();
        
    }

    /**
     * Runs on the event thread; nothing happens before the spinner label exists.
     */
    @Override
    public void updateAuthenticationStatusMessage(String statusMessage){
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                if(connectingLabel!=null) connectingLabel.setText(statusMessage);
            }
        });
    }

    
    public void updateUnreadNotificationCount(){
         int unreadCount=notificationPanel.getUnreadCount();
         tabs.setTabCounter(Language.get("NOTIFICATIONS"), unreadCount);
    }

    @Override
    public void sgUpdatingDuringConnect(){
    }
    /**
     * Registration dialog handles: the first request opens the dialog and later requests, after a
     * rejected code, mark an error in the same panel. A null code returns -1; a non-numeric code
     * makes Long.parseLong throw.
     */
    PanelGlassDialog totpAuthenticationPanelHandle=null;
    TOTPRegistrationPanel registrationPanel=null;
    @Override
    public long requestAppAuthenticationSetup(String totpKey, String totpUsername,String hostname, int length){
       if(totpAuthenticationPanelHandle==null){
        totpAuthenticationPanelHandle= new PanelGlassDialog(rpc, Language.get("GROUP_APP"), 650,null,null);
            registrationPanel=new TOTPRegistrationPanel(totpKey, length, totpUsername, hostname, ClientBranding.get().getApplicationName(true));
            totpAuthenticationPanelHandle.setContentPanel(registrationPanel.getRootComponent());
            totpAuthenticationPanelHandle.showDialog(false);
        }else{
            registrationPanel.setError();
        }

        String enteredCode=registrationPanel.getEnteredCode();
        if(enteredCode!=null) return Long.parseLong(enteredCode);
        return -1;
    }
    
    /**
     * Shows the success state for one second before closing, then clears both handles so a later
     * setup starts a new dialog.
     */
    @Override
    public void closeAppAuthenticationSetup(){
        registrationPanel.setOK();
        try{ Thread.sleep(1000); }catch(InterruptedException e){ e.printStackTrace(); }
        totpAuthenticationPanelHandle.okPressed();
        registrationPanel=null;
        totpAuthenticationPanelHandle=null;
    }

    /**
     * Fetches only when no local ID is known or the server's is newer: local 5 with server 7
     * fetches, server 5 does not.
     */
    @Override
    public void configChangedOnServer(long serverConfigInstanceID) {
        if(adminTab!=null){
            synchronized(TechServerConfigManager.INSTANCE.SERVER_CONFIG_LOCK){
                Long currentID=TechServerConfigManager.INSTANCE.getServerConfigInstanceID();
                if(currentID==null || currentID<serverConfigInstanceID) adminTab.fetchConfigFromServer();
            }
        }
    }

    @Override
    public void waitingForRemoteUserToAccept(){
    }
    /**
     * Every 10 seconds scans the video repository; files whose lock file is free go to the
     * uploader with session ID and start time parsed from the file name, locked ones wait for a
     * later scan.
     */
    class ContinualVideoQueuer extends Thread{
        public void run(){
            while(true){
                try{
                    Thread.sleep(10000);
                }catch(InterruptedException e){
                    e.printStackTrace();
                }
                TechVideoRepository.TechVideoIterator videoIterator=TechVideoRepository.getVideoIterator();
                while(videoIterator.hasNext()){
                    File target=videoIterator.next();
                    System.out.println("[TechUI] Found video file "+target.getName());
                    File fileToLock=TechVideoRepository.getLockFileFor(target);
                    System.out.println("[TechUI] Found lock file "+fileToLock.getName());
                    if(FileLockUtil.isFileCurrentlyLocked(fileToLock)==false){
                        String sessionID=VideoUtils.getSessionIDFromFileName(target);
                        try{
                            long startTime=VideoUtils.getStartTimeFromFileName(target);
                            sessionUploader.addFileToUpload(sessionID,startTime,target);
                        }catch(Throwable t){
                            t.printStackTrace();
                        }
                    }else{
                        System.out.println("[TechUI] "+target+" is locked. Skipping for now...");
                    }
                }
                
            }
        }
    }
    /**
     * Machine add and remove callbacks go straight to the model; state changes below go through
     * the batched updateMachine.
     */
    public void machineAdded(Machine machine) {
        if(CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS){
            System.out.println("[TechUI][Machine] Added: "+machine);
        }
        machineModel.addElements(new Machine[]{machine});
    }
    public void machineRemoved(Machine machine) {
        if(CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS){
            System.out.println("[TechUI][Machine] Removed: "+machine);
        }
        machineModel.removeElements(new Machine[]{machine});
        
    }   
    public void machinesAdded(Machine[] machine) {
        if(CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS){
            System.out.println("[TechUI][Machine] Added: "+machine.length+" machines");
        }
        machineModel.addElements(machine);
    }
    public void machinesRemoved(Machine[] machine) {
        if(CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS){
            System.out.println("[TechUI][Machine] Removed: "+machine.length+" machines");
        }
        machineModel.removeElements(machine);
    }
    public void machineOnline(Machine machine) {
        if(CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS){
            System.out.println("[TechUI][Machine] Online: "+machine);
        }
        updateMachine(machine);
    }
    
    public void machineOffline(Machine machine) {
        if(CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS){
            System.out.println("[TechUI][Machine] Offline: "+machine);
        }
        updateMachine(machine);
    }
    
    @Override
    public void machineDataChanged(Machine machine) {
        if(CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS){
            System.out.println("[TechUI][Machine] DataChanged: "+machine);
        }
        updateMachine(machine);
    }
    @Override
    public void machineFilterableInfoChanged(Machine machine) {
        if(CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS){
            System.out.println("[TechUI][Machine] FilterableInfo: "+machine);
        }
        updateMachine(machine);
    }
    @Override
    public void sessionAdded(AccessSession session) {
        if(CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS){
            System.out.println("[TechUI][Machine] SessionAdded: "+session);
        }
        machineModel.addSessions(new AccessSession[]{ session });
    }
    @Override
    public void sessionRemoved(AccessSession session) {
        if(CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS){
            System.out.println("[TechUI][Machine] SessionRemoved: "+session);
        }
        machineModel.removeSessions(new AccessSession[]{ session });
    }
    /**
     * Alerts and server events live in separate models; an unknown type is only logged.
     */
    @Override
    public void alertAdded(ResourceContainer alert) {
        if(CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS){
            System.out.println("[TechUI][Alert] Added: "+alert);
        }
        if(alert instanceof LocatedAlert) alertModel.addElements(new ResourceContainer[]{ alert});
        else if(alert instanceof ServerEvent) eventsModel.addElements(new ResourceContainer[]{ alert});
        else System.out.println("[TechUI] WARNING: Unknown alert type added "+alert.getClass());
    }
    @Override
    public void alertRemoved(ResourceContainer alert) {
        if(CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS){
            System.out.println("[TechUI][Alert] Removed: "+alert);
        }
        if(alert instanceof LocatedAlert) alertModel.removeElements(new ResourceContainer[]{ alert});
        else if(alert instanceof ServerEvent) eventsModel.removeElements(new ResourceContainer[]{ alert});
        else System.out.println("[TechUI] WARNING: Unknown alert type removed "+alert.getClass());
        
    }
    /**
     * Counts updates for machines already waiting in the current batch; reset when a batch runs.
     */
    int dups=0;
    
    /**
     * Keyed by machine ID, so repeated changes to one machine before a batch runs collapse to its
     * latest object.
     */
    HashMap<String,Machine> machinesToUpdate=new HashMap<String,Machine>();
    /**
     * The 500 goes unchanged to the batching lock, and that lock's monitor also guards the pending
     * map and dups.
     */
    BatchingTimedThreadLock machineUpdates=new BatchingTimedThreadLock(500);
    Object machinesToUpdate_LOCK=machineUpdates.getLOCK();
    
    public void updateMachine(String id){
        updateMachine(machineModel.getElementWithID(id));
    }
    /**
     * A null machine, for example an unknown ID, is ignored. Three updates to machine A and one to
     * B before the batch runs leave 2 entries and dups of 2.
     */
    public void updateMachine(Machine m){
        if(m==null) return;
        synchronized(machinesToUpdate_LOCK){
        	int size=machinesToUpdate.size();
            machinesToUpdate.put(m.getID(),m);
            size=machinesToUpdate.size()-size;
            if(size==0) dups++;
            // Batch machine updates so that repeated changes are applied together
            new BatchingTimedThread(machineUpdates){
                // Takes and clears the pending machines under the lock, then updates the model
                // outside it so new changes can queue meanwhile; batches over 200 ms are logged.
                public void runNow(){

                    int mydups=dups;
                    long Tupdate=System.currentTimeMillis();
                    int mysize;
                    Object[] machines;
                    synchronized(machinesToUpdate_LOCK){
                    	mysize=machinesToUpdate.size();
                        machines=machinesToUpdate.values().toArray();
                        machinesToUpdate.clear();
                        dups=0;
                    }
                    for(Object oid:machines){
                        Machine m=(Machine)oid;
                        try{
                            machineModel.updateMachine(m);
                        }catch(Exception x){ x.printStackTrace(); }
                    }
                    
                    Tupdate=System.currentTimeMillis()-Tupdate;
                    if(Tupdate>200) System.out.println("[TechUI] Machine updates took "+Tupdate+"ms, "+mysize+" machines, "+mydups+" dups");
                }
            }.startIfNecessary();
        }
    }
    /**
     * Besides updating the alert, refreshes every machine it triggered unless machine alert
     * updates arrive separately.
     */
    @Override
    public void alertChanged(ResourceContainer alert) {
        if(alert instanceof LocatedAlert){
            alertModel.updateMachine(alert);
            alertPanel.alertChanged((LocatedAlert)alert);
            if(!Switches.SH_machineAlertUpdatesNotifiedSeparately){
                ArrayList<String> ids=((LocatedAlert)alert).getTriggeredMachines();
                for(String id:ids) updateMachine(id);
            }
        }else if(alert instanceof ServerEvent){
            eventsModel.updateMachine(alert);
        }else System.out.println("[TechUI] WARNING: Unknown alert type changed "+alert.getClass());    
    }
    
    /**
     * Adds 1000 ms to every waiting customer to match the timer's one-second sleep; the connected
     * table is only repainted.
     */
    private void incrementCustomerWaitingTimes(){
        synchronized(CUSTOMER_LIST_LOCK){
            if(customersWaiting!=null && customersWaiting.length>0 ){
                for(Customer customer:customersWaiting){
                    customer.setWaitingFor(customer.getWaitingFor()+1000);
                }
                customerQueuePanel.update();
            }
        }
        synchronized(CUSTOMER_CONNECTED_LOCK){
            if(customersConnected!=null && customersConnected.length>0 ){
                customerConnectedPanel.update();
            }
        }
        
    }
        /**
         * Debug harness: starts a test frame and a console with fake magic enabled on port 5401.
         * The constructor blocks until login succeeds, so the test flag and tagged output start
         * only after that.
         */
        public static void main(String[] args) throws Exception{
        TechClient.USE_FAKE_MAGIC=true;
        CentralDebugging.loadDebugSettings("TestTechUI",true);

                long start=System.currentTimeMillis();
                NativeLibraryLoader.loadLibrary(new File("lib"));

                Language.loadTranslations();

                final QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
                frame.setTitle("Technician Console - console.example");
                CentralDebugging.loadDebugSettings("TechUITesting",true);

                JPanel main = new JPanel(new GridLayout(1, 1));
                main.setBackground(SHStyle.TECH_BACKGROUND);
                frame.getContentPane().add(main);

                frame.setVisible(true);

                TechUi techUi = new TechUi(frame, main, "localhost", "5401",false,null,null);
                System.out.println("TOOK " + (System.currentTimeMillis() - start));

                start = System.currentTimeMillis();
                System.out.println("To create web transactor took " + (System.currentTimeMillis() - start));
                TaggedPrintStream outputStream = new TaggedPrintStream(System.out);
                System.setOut(outputStream);
                techUi.isTestOrDebug=true;

                int size = 10;
    }

}

/*
 * Builds the presenter-side Swing panel for one running demo session. The constructor shows a
 * waiting label, creates a DemoHelpUtil and starts a Connect thread that calls startCustomer on
 * it. When the helper receives customerConnectedNotice, initToDemoSession replaces the waiting
 * label with the sharing controls, the demo link panel and the attendee table, and starts a
 * PollerThread that reloads the attendee list every three seconds; a table model listener then
 * rewrites the column header with the current count. Button clicks arrive in actionPerformed,
 * which runs sharing changes and termination on the config panel's thread pool; stopPresentation
 * flags the poller to exit and calls the helper's cleanup.
 */
package com.syrorio.sdemo.ui;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdemo.AttendeeInfo;
import com.syrorio.sdemo.ProxiedClientController;
import com.syrorio.sdesktop.client.gui.SimpleTunePanel;
import com.syrorio.sdesktop.client.gui.TuneDialog;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.sdesktop.util.DualNodeLinkStatus;
import com.syrorio.shelp.common.CommonHelpUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.util.swing.ShPopupMenuButton;
import com.jw.SHJWUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import utils.progtools.OnDemandThreadPool;
import utils.swing.components.RoundBorderPanel;
import utils.swing.components.SHJTable;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.wrapper.SortWrapper;
import utils.switches.Switches;

/** session UI
 * single demo session initiator class
 */
public class DemoRunningPanel extends JPanel implements ActionListener, NodeLinkStatusListener {
    /**
     * Helper created in the constructor; it starts the connection and calls back into
     * initToDemoSession through customerConnectedNotice.
     */
    private DemoHelpUtil util;
    private TechClient client;
    /**
     * Controller bound to the client and the demo name; every screen request and every tuning
     * dialog goes through it.
     */
    private ProxiedClientController con;
    /**
     * These session values are sent to the server as customer details in getDemoCustomerType.
     */
    private String demoName;
    private String demoPass;
    private String demoDesc;
    private boolean secure;
    private boolean isPrivate;
    private boolean acceptDetails;
    
    private Icon startScreenSharingIcon = ImageLoader
            .getImageIcon("O[images/svg/technology/screen.svg,24 | images/svg/av/play.svg,16]");
    private Icon stopScreenSharingIcon = ImageLoader
            .getImageIcon("O[images/svg/technology/screen.svg,24 | images/svg/av/stop.svg,16]");

    /**
     * Content area whose children are swapped: first the waiting label, then the options and
     * attendee sections.
     */
    private GbPanel main = new GbPanel();

    private JLabel starting;
    private JButton tune;
    private JButton updatesOff;
    private ShPopupMenuButton updatesOn;
    private JButton terminate;
    /**
     * External link-status listener, paired with this panel in DualNodeLinkStatus so both receive
     * link events.
     */
    private NodeLinkStatusListener listener;
    private RootPaneContainer rpc;
    /**
     * Stays null until initToDemoSession runs, which is why stopPresentation checks it before
     * setting the exit flag.
     */
    private PollerThread pollerThread = null;
    /**
     * Unsorted backing list written by the poller; the table shows it through a SortWrapper.
     */
    private SimpleList<AttendeeInfo> attendeeList;
    private JTable attendeeTable;
    private JLabel updatesLabel;
    private String updatesStartText;
    private String updatesStopText;
    private DemoURLPanel demoUrlPanel;
    private DemoConfigPanel demoConfigPanel;
    private SimpleTunePanel detailsPanel;
    
    /**
     * Pool taken from the config panel; actionPerformed uses it so that requests to the server do
     * not run on the event thread.
     */
    private OnDemandThreadPool threadPool;
    
    public DemoRunningPanel(DemoConfigPanel demoConfigPanel, RootPaneContainer rpc, TechClient client, 
            String name, String desc, String pass, boolean secure, boolean acceptDetails, boolean isPrivate, 
            NodeLinkStatusListener listener) {
        super();
        this.demoConfigPanel = demoConfigPanel;
        threadPool = demoConfigPanel.getDemoThreadPool();
        
        this.rpc = rpc;
        this.client = client;
        demoName = name;
        demoPass = pass;
        demoDesc = desc;
        this.secure = secure;
        this.isPrivate = isPrivate;
        this.acceptDetails = acceptDetails;
        this.listener = listener;

        con = new ProxiedClientController(client, demoName);
        
        updatesStartText = Language.get("PRESENTATION_SHARE_SCREEN");
        updatesStopText = Language.get("PRESENTATION_NOSHARE_SCREEN");

        // A null password becomes "" so the details values built in getDemoCustomerType hold an
        // empty string rather than null.
        if (demoPass == null) {
            demoPass = "";
        }

        setLayout(new BorderLayout());
        add("Center", main);

        starting = new JLabel(Language.get("PLEASE_WAIT_PRESENTATION"),
                ImageLoader.getImageIcon("images/svg/general/world.svg,24"),
                JLabel.CENTER);
        // The waiting label fills main until initToDemoSession clears it with removeAll.
        main.add(starting, 0, 0, 1, 1, 100, 100, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE);


        System.out.println("[SDemo] creating new Demo connector");
        // The helper reads host and port from the client at construction, so the client must
        // already know its server.
        util = new DemoHelpUtil(rpc, client);        
        //connect to server
        try {
            System.out.println("[SDemo] initing Demo session");
            // Translations load on the calling thread; if this throws, Connect is never started
            // and the exception is only printed.
            util.loadTranslations();
            System.out.println("[SDemo] launching Demo session");
            // startCustomer runs on its own thread so the constructor returns without waiting for
            // the network.
            new Connect().start();
        } catch (Exception x) {
            System.out.println("[SDemo] Demo session failed to launch:");
            x.printStackTrace();
        }
    }
    
    /**
     * Waits three seconds, then enables the share button on the event thread and calls
     * detailsPanel.load() directly on this background thread; an interrupt during the sleep is
     * ignored and the thread carries on.
     */
    class DelayedEnableThread extends Thread {
        public void run(){
            try {
              Thread.sleep(3000);
            } catch (Throwable t) {
            }
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                    updatesOn.setEnabled(true);
                }
            });
            detailsPanel.load();
        }
    }
    
    /** initialization of Demo session UI
     * to Demo Dialog ...
     */
    private void initToDemoSession() {    	 
    	// Drops the waiting label; the new layout is built from scratch after the connect notice.
    	main.removeAll();
    	
    	updatesLabel = new JLabel(updatesStartText);
    	JLabel tuneLabel = new JLabel(Language.get("PRESENTATION_TUNE_DESC"));
    	JLabel terminateLabel = new JLabel(Language.get("PRESENTATION_END_DESC"));
    	
        // A new link panel is made on every call, using the secure flag and the session name.
        demoUrlPanel = new DemoURLPanel(secure);
        demoUrlPanel.setTechClient(client);
        demoUrlPanel.updateDemoURL(demoName);
         
        // The buttons are built only once; later calls reuse the same instances, so no listener is
        // registered twice.
        if (updatesOff == null) {

            // The popup menu is rebuilt by getUpdatesMenu each time it is requested, so screens
            // attached after start still show up.
            updatesOn = new ShPopupMenuButton(Language.get("STOP_SHARE_SCREEN"),
                    startScreenSharingIcon) {
                public JPopupMenu getPopupMenu() {
                    return getUpdatesMenu();
                }
            };
            // The size is measured while the button still carries the stop-sharing caption and is
            // pinned before it is relabelled, so the button keeps that width; updatesOff reuses
            // the same dimension, so swapping the two buttons does not shift the layout.
            Dimension dim = updatesOn.getPreferredSize();
            
            updatesOn.setPreferredSize(dim);
            updatesOn.setMinimumSize(dim);
            updatesOn.setMaximumSize(dim);

            updatesOn.addActionListener(this);
            updatesOn.setText(Language.get("SHARE_SCREEN"));
            updatesOn.setHorizontalAlignment(JButton.LEFT);
            // Kept disabled until DelayedEnableThread turns it on about three seconds later.
            updatesOn.setEnabled(false);
            // the button is only enabled after a short delay
            (new DelayedEnableThread()).start();

            updatesOff = new JButton(Language.get("STOP_SHARE_SCREEN"),
                    stopScreenSharingIcon);            

            updatesOff.setPreferredSize(dim);
            updatesOff.setMinimumSize(dim);
            updatesOff.setMaximumSize(dim);
            
            updatesOff.addActionListener(this);
            updatesOff.setHorizontalAlignment(JButton.LEFT);

            // first display starts with sharing off:
            // therefore this button is invisible at the start
            updatesOff.setVisible(false);
            
            // Always created, but placed in the layout only when the updated-tuning switch is off.
            tune = new JButton(Language.get("CONNECTION_SETTINGS"),
                    ImageLoader.getImageIcon("images/svg/computing/sliders.svg,24"));
            tune.addActionListener(this);
            tune.setHorizontalAlignment(JButton.LEFT);
            
            terminate = new JButton(Language.get("STOP_PRESENTATION"),
                    ImageLoader.getImageIcon("images/svg/general/remove.svg,24"));
            terminate.addActionListener(this);
            terminate.setHorizontalAlignment(JButton.LEFT);
        }

        JLabel demoLabel = new JLabel(demoName, JLabel.CENTER);
        demoLabel.setFont(this.getFont().deriveFont(QuaneVikLookAndFeel.scale(24f)));
        JLabel presentationActive = new JLabel(Language.get("PRESENTATION_ACTIVE"),
                JLabel.CENTER);
        JPanel paddy = new JPanel();
               
        GbPanel optionsPanel = new GbPanel(new ScaledInsets(2,2,2,2));
        // Row counter for the options panel; each add takes the next row.
        int Y=0;
        optionsPanel.add(demoLabel, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        optionsPanel.add(presentationActive, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
        optionsPanel.add(demoUrlPanel.getRootComponent(), 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new ScaledInsets(20, 0, 0, 0));

        //panels
        RoundBorderPanel buttonsPanel = new RoundBorderPanel();
        GridBagLayout gbl = new GridBagLayout();
        buttonsPanel.setLayout(gbl);
        // updatesOn and updatesOff share cell (0,0); only one is visible at a time, and
        // switchUpdatesOn and switchUpdatesOff swap them.
        gbl.setConstraints(updatesOn, new GridBagConstraints(0, 0, 1, 1, 0,1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 20, 0, 10), 0, 0));
        gbl.setConstraints(updatesOff, new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 20, 0, 10), 0, 0));
        gbl.setConstraints(updatesLabel, new GridBagConstraints(1, 0, 1, 1, 100, 100, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 10), 0, 0));
        // With the switch on, the details panel takes row 1 in place of the tune button and its
        // label.
        if (Switches.SH_updatedConnectionTuning) {
            detailsPanel = new SimpleTunePanel(con, null, true);
            gbl.setConstraints(detailsPanel, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 20, 0, 10), 0, 0));
        } else {
            gbl.setConstraints(tune, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 20, 0, 10), 0, 0));
            gbl.setConstraints(tuneLabel, new GridBagConstraints(1, 1, 1, 1, 100, 100, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 0, 0, 10), 0, 0));
        }
        gbl.setConstraints(terminate, new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(20, 20, 0, 10), 0, 0));
        gbl.setConstraints(terminateLabel, new GridBagConstraints(1, 2, 1, 1, 100, 100, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(20, 0, 0, 10), 0, 0));
        buttonsPanel.add(updatesOn);
        buttonsPanel.add(updatesOff);
        buttonsPanel.add(updatesLabel);
        if (Switches.SH_updatedConnectionTuning) {
            buttonsPanel.add(detailsPanel);
        } else {
            buttonsPanel.add(tune);
            buttonsPanel.add(tuneLabel);
        }
        buttonsPanel.add(terminate);
        buttonsPanel.add(terminateLabel);
        
        optionsPanel.add(buttonsPanel, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        
        // filler takes up the remaining height of the options section
        optionsPanel.add(paddy, 0, Y++, 1, 1, 1, 1000, GridBagConstraints.WEST, GridBagConstraints.BOTH);
        
        // new dynamic header
        String title;
        // A limit of Integer.MAX_VALUE is treated as no limit, so the header shows only the count,
        // as in "(0)"; with a limit of 25 it reads "(0 / 25)".
        if(client.getAttendeeLimit() == Integer.MAX_VALUE) {
        	title = Language.get("ATTENDEE_TABLE_NAME") + " (0)";
        } else {
        	title = Language.get("ATTENDEE_TABLE_NAME") + " (0 / " + client.getAttendeeLimit() + ")"; 
        }
               
        // One column, bound to the "name" property of AttendeeInfo and titled with the header
        // string above.
        TableStructure ts = TableStructure.createTableStructure(AttendeeInfo.class,
                new String[]{"name"},
                new String[]{title});

        //panel creation:
        attendeeList = new SimpleList<AttendeeInfo>();
        // Case-insensitive sorted view over attendeeList; the poller writes the plain list and the
        // table reads this view.
        SortWrapper<AttendeeInfo> sortedAttendeeList = new SortWrapper<AttendeeInfo>(attendeeList, SortWrapper.LEXICAL_COMPARATOR_IGNORE_CASE);
        SimpleTableModel slm = new SimpleTableModel(sortedAttendeeList, ts);
        attendeeTable = new SHJTable(0, ts.getColumnCount());        
        // The header count is refreshed on every model change, including each replacement of the
        // list by the poller.
        slm.addTableModelListener(headerChangeListener);
        // Rows shorter than a scaled 18 are raised to a scaled 22.
        if (attendeeTable.getRowHeight() < QuaneVikLookAndFeel.scale(18)) {
            attendeeTable.setRowHeight(QuaneVikLookAndFeel.scale(22));
        }
        attendeeTable.setModel(slm);
        attendeeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        ts.initTableDimensions(attendeeTable);        
        
        JScrollPane regpane = new JScrollPane(attendeeTable);

        regpane.setBorder(SHBorderFactory.createLineBorder(SHStyle.BORDER_COLOR));
        
        ts.initTableDimensions(attendeeTable);

        GbPanel attendeesPanel = new GbPanel();

        attendeesPanel.add(regpane, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

        // Horizontal weights of 10 against 100 give the attendee table most of the extra width.
        main.add(optionsPanel, 0, 0, 1, 1, 10, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
        main.add(attendeesPanel, 1, 0, 1, 1, 100, 10, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

        // The components are swapped after the panel may already be showing, so layout and
        // painting are forced here.
        invalidate();
        revalidate();
        repaint();//to ensure correct initial drawing
        
        // fetch attendees for demo every 3 seconds
        pollerThread = new PollerThread();
        pollerThread.start();
        
    }

    /**
     * Recomputes the title from attendeeList.size(); with 3 attendees and a limit of 10 it becomes
     * "(3 / 10)". Setting the header value alone does not repaint the header, so the repaint is
     * queued on the event thread.
     */
    private TableModelListener headerChangeListener = new TableModelListener() {
		public void tableChanged(TableModelEvent e) {
			String title;
			// new dynamic header
	        if(client.getAttendeeLimit() == Integer.MAX_VALUE) {
	        	title = Language.get("ATTENDEE_TABLE_NAME") + " (" + Integer.toString(attendeeList.size()) + ")";
	        } else {
	        	title = Language.get("ATTENDEE_TABLE_NAME") + " (" + Integer.toString(attendeeList.size()) + " / " + client.getAttendeeLimit() + ")";
	        }
	        // we need to trigger an redraw on the SH header for the updated title
	        attendeeTable.getColumnModel().getColumn(0).setHeaderValue(title);
	        SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					attendeeTable.getTableHeader().repaint();				
				}
			});
		}
	};
        
    /** builds the menu of screens that can be shared;
     * screen bounds are made relative to the top-left corner of the combined desktop
     */
    private JPopupMenu getUpdatesMenu() {
        // The first loop finds the bounding box of all screens; the second adds one entry per
        // screen, labelled with its display mode size, with its bounds shifted by minx and miny.
        // With one screen at x = -1920 and one at x = 0, each 1920 wide, minx is -1920, so the
        // left screen maps to x = 0 and the right one to x = 1920.
        JPopupMenu logoutMenu = new JPopupMenu();
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();

        int minx = 0, maxx = 0, miny = 0, maxy = 0;
        for (int i = 0; i < gs.length; i++) {
            Rectangle bounds = gs[i].getDefaultConfiguration().getBounds();
            // The first device seeds the extremes, so negative coordinates of screens placed left
            // of or above the primary are kept.
            if (i == 0) {
                minx = bounds.x;
                miny = bounds.y;
                maxx = bounds.x + bounds.width;
                maxy = bounds.y + bounds.height;
            } else {
                minx = Math.min(minx, bounds.x);
                miny = Math.min(miny, bounds.y);
                maxx = Math.max(maxx, bounds.x + bounds.width);
                maxy = Math.max(maxy, bounds.y + bounds.height);
            }
        }

        for (int i = 0; i < gs.length; i++) {
            DisplayMode dm = gs[i].getDisplayMode();
            int screenWidth = dm.getWidth();
            int screenHeight = dm.getHeight();
            String screenName = Language.get("SCREEN") + " " + (i + 1) + ": " + screenWidth + " x " + screenHeight;

            Rectangle bounds = gs[i].getDefaultConfiguration().getBounds();
            bounds.x -= minx;
            bounds.y -= miny;
            logoutMenu.add(new ScreenAction(screenName, bounds));
        }

        return logoutMenu;
    }
    
    /** menu action that starts sharing of one screen area
     */
    class ScreenAction extends AbstractAction {

        /**
         * Desktop-relative rectangle handed to switchUpdatesOn when this entry is chosen.
         */
        private Rectangle screenArea;

        ScreenAction(String text, Rectangle resolution) {
            super(text);
            this.screenArea = resolution;
        }

        public void actionPerformed(ActionEvent e) {
            // Invoked from the menu, so it calls switchUpdatesOn directly rather than through the
            // thread pool used by the plain button.
            switchUpdatesOn(screenArea);
        }
    }
   
    /* receptor dummy
     */
    public void linkDead(NodeLink link, String reason) {
    }

    /* receptor dummy
     */
    public void linkDown(NodeLink link, Throwable reason) {
    }

    /* receptor dummy
     */
    public void linkOK(NodeLink link) {
    }
    
    /** this triggers the starting of the Demo session
     * from the top level Thread so we can use the Thread's run
     * for any time-consuming network and device activity 
     */    
    class Connect extends Thread {
        /**
         * Only starts the customer; the UI switch happens when customerConnectedNotice is later
         * invoked on the helper.
         */
        public void run() {
            util.startCustomer();
            System.out.println("[SDemo] Demo session launched");
        }
    }

    /** thread the "implements the poller" for 1 demo session
     * basically:
     * in regular intervals, reads the list of attendees
     */
    class PollerThread extends Thread {
        /**
         * Set by stopPresentation; the loop checks it once per cycle, so the thread can still
         * finish one more sleep and fetch after the flag is set.
         */
        private boolean die = false;

        PollerThread() {
            super("PollerThread");
        }

        public void run() {
            while (die == false) {
                try {
                    // The sleep comes first, so the first fetch happens three seconds after start;
                    // an interrupt is only printed and the loop continues.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try {
                	// The whole list is replaced on each cycle, which fires the model events that
                	// update the header; any exception is printed and the next cycle tries again.
                	AttendeeInfo[] attendeeInfoForPresentation = client.getAttendeeInfoForPresentation(demoName);
                	attendeeList.setListContents(attendeeInfoForPresentation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** this tries to terminate the demo session
     * and to clean up anything live that may still be running 
     */
    public void stopPresentation() {
        System.out.println("Stopping presentation");
        if (pollerThread != null) {
            // The poller is only flagged, not joined, so this returns before the thread ends.
            pollerThread.die = true;
        }
        try{
            // Throwable is caught so a failing cleanup is only logged and never reaches the
            // caller.
            util.cleanup();
        }catch(java.lang.Throwable t){
            System.out.println("[DemoRunningPanel] Cleanup failed?");
            t.printStackTrace();
        }
    }

    /** this convenience function of start the screen sharing part
    * of the Demo session and sets the Demo UI to a state that reflects
    * this action
    */
    private void switchUpdatesOn(Rectangle screenArea) {
        // screenArea is null when the plain share button is used, or a desktop-relative rectangle
        // from ScreenAction. The label changes before the requests, so if a request throws, the
        // label shows the stop text while the start button stays visible.
        try {
            System.out.println("[DemoRunningPanel] Requesting specific screen area for presentation: " + screenArea);
            updatesLabel.setText(updatesStopText);
            // Continuous requesting is switched on before the first request is sent.
            con.setContinuousRequestScreen(true);
            con.requestScreenAsPngs(screenArea, true);
            updatesOn.setVisible(false);
            updatesOff.setVisible(true);
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /** this convenience function of reset the screen sharing part
    * of the Demo session and sets the Demo UI to a state that reflects
    * this action
    */
    private void switchUpdatesOff() {
        try {
            // Only continuous requesting is turned off; no further call is made to the controller.
            con.setContinuousRequestScreen(false);
            updatesLabel.setText(updatesStartText);
            updatesOff.setVisible(false);
            updatesOn.setVisible(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // util class for handling the Demo session
    class DemoHelpUtil extends CommonHelpUtil {

        /**
         * host and port are copied from the client once; codebase becomes, for example,
         * "<protocol>://h:8080/" with the protocol taken from SHJWUtil.
         */
        String host;
        int port;
        String codebase;

        DemoHelpUtil(RootPaneContainer rpc, TechClient client) {
            super(rpc, true);
            host = client.getHost();
            port = client.getPort();
            codebase = SHJWUtil.getUpdateURLProtocol() + "://" + host + ":" + port + "/";
        }

        public String getCodeBase() {
            return codebase;
        }

        public String getConnectURL() {
            return null;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public Customer getDemoCustomerType() {
            // Keys and values are paired by index, six each; the three booleans are sent as "true"
            // or "false".
            Customer customer = new Customer((byte) 2);
            customer.setDetailsKeys(new String[]{"SDemoName", "SDemoPass", 
                "SDemoDesc", "SDemoSecure", "SDemoPrivate", "SDemoDetails"});
            customer.setDetailsValues(new String[]{demoName, demoPass, demoDesc, secure+"", isPrivate+"", acceptDetails + ""});

            return customer;
        }

        public String getDemoName() {
            return demoName;
        }

        public void customerConnectedNotice(ConnectionSettings cSettings) {
            // Callback from the helper once the customer is connected; it builds the session UI
            // and starts the poller.
            initToDemoSession();
        }

        protected DualNodeLinkStatus initStatusListener() {
            // Link events go to both the external listener and this panel, whose own link methods
            // do nothing.
            return new DualNodeLinkStatus(listener, DemoRunningPanel.this);
        }
    }
    
    /** 
     * This is effectively the delegate of the action listener
     */
    public void actionPerformed(ActionEvent e) {
        // Dispatches on the event source; each branch matches one of the buttons built in
        // initToDemoSession.
        final Object o = e.getSource();
        if (o == tune) {
            if (Switches.SH_updatedConnectionTuning) {
                SimpleTunePanel.showDialog(rpc, con, null);
            } else {
                // In the older tuning path a resend of the screen is requested once setVisible
                // returns.
                TuneDialog tune_dialog = new TuneDialog(null, rpc, con, true, 0L);
                tune_dialog.setVisible(true);
                con.requestScreenResend();
            }
        } else if (o == updatesOn.getSourceButton()) {
        	// Run on the pool so that the screen requests do not block the event thread.
        	threadPool.runAsync(new Runnable() {
				public void run() {
					switchUpdatesOn(null);					
				}
			});
        } else if (o == updatesOff) {        	
        	threadPool.runAsync(new Runnable() {
				public void run() {
					switchUpdatesOff();					
				}
			});
        } else if (o == terminate) {
        	// Ending the session is handed to the config panel, keyed by the demo name.
        	threadPool.runAsync(new Runnable() {
				public void run() {
					demoConfigPanel.endPresentation(demoName);						
				}
			});
        }
    }
}

/*
 * Shows a running presentation. At first it shows a waiting label while a background thread opens
 * the session. When DemoHelpUtil.customerConnectedNotice is called, initToDemoSession swaps in the
 * screen-sharing controls, the presentation URL and an attendee table, then starts PollerThread.
 * PollerThread refreshes attendeeList every three seconds, and a table model listener keeps the
 * header count current. Screen sharing switches between two buttons that share one grid cell.
 * stopPresentation ends polling and disconnects any session controller held by DemoHelpUtil.
 */
package com.syrorio.sdemo.ui;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdemo.AttendeeInfo;
import com.syrorio.sdemo.ProxiedClientController;
import com.syrorio.sdesktop.client.gui.GUI;
import com.syrorio.sdesktop.client.gui.SimpleTunePanel;
import com.syrorio.sdesktop.client.gui.TuneDialog;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.sdesktop.util.DualNodeLinkStatus;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.server.controller.SDesktopServerController;
import com.syrorio.shelp.common.CommonHelpUIInterface;
import com.syrorio.shelp.common.CommonHelpUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Customer;
import utils.swing.components.ShPopupMenuButton;
import com.jw.SHJWUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import utils.swing.components.RoundBorderPanel;
import utils.swing.components.SHJTable;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.cui.types.ResultPair;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.wrapper.SortWrapper;
import utils.switches.Switches;

public class DemoRunningPanel extends JPanel implements ActionListener, NodeLinkStatusListener {

  DemoHelpUtil util;
  TechClient client;
  ProxiedClientController con;
  /**
   * Overwritten by the constructor, so this initial text is never used as a session name.
   */
  String demoName = "This is a test demo name";
  /**
   * Normalised to an empty string in the constructor when null, so getDemoCustomerType never sends
   * null for the password.
   */
  String demoPass = "";
  String demoDesc = "";
  boolean secure;
  boolean isPrivate;
  boolean acceptDetails;
  
  Icon startScreenSharingIcon =
  ImageLoader.getImageIcon(
      "O[images/svg/technology/screen.svg,24 | images/svg/av/play.svg,16]"
    );
  
  Icon stopScreenSharingIcon =
    ImageLoader.getImageIcon(
        "O[images/svg/technology/screen.svg,24 | images/svg/av/stop.svg,16]"
      );

  GbPanel main = new GbPanel();
  JLabel starting;
  JButton tune;
  JButton terminate;
  JButton updatesOff;
  ShPopupMenuButton updatesOn;
  
  /**
   * Combined with this panel in DemoHelpUtil.initStatusListener.
   */
  NodeLinkStatusListener listener;
  /**
   * Used as the owner of dialogs and, when it is a JFrame, as the parent frame for DemoHelpUtil.
   */
  RootPaneContainer rpc;

  /**
   * Stays null until initToDemoSession runs, which is the only place that creates the poller.
   */
  PollerThread pollerThread = null;

  private SimpleList attendeeList;
  private SortWrapper sortedAttendeeList;
  private JTable attendeeTable;
  private JLabel updatesLabel;
  private String updatesStartText;
  private String updatesStopText;
  private DemoURLPanel demoUrlPanel;

  private DemoConfigPanel demoConfigPanel;

  private SimpleTunePanel detailsPanel;


  /**
   * Stores the settings, shows a waiting label and starts opening the session on the Connect
   * thread, so the constructor returns before the session is up. The full controls appear only
   * later, when initToDemoSession is called back.
   */
  public DemoRunningPanel(
      DemoConfigPanel demoConfigPanel,
      RootPaneContainer rpc,
      TechClient client,
      String name,
      String desc,
      String pass,
      boolean secure,
      boolean acceptDetails,
      boolean isPrivate,
      NodeLinkStatusListener listener) {
    
    this.demoConfigPanel = demoConfigPanel;
    this.rpc = rpc;
    this.client = client;
    demoName = name;
    demoPass = pass;
    demoDesc = desc;
    this.secure = secure;
    this.isPrivate = isPrivate;
    this.acceptDetails = acceptDetails;
    this.listener = listener;
    con =
      new ProxiedClientController(client, demoName);

    updatesStartText = Language.get("PRESENTATION_SHARE_SCREEN");
    updatesStopText = Language.get("PRESENTATION_NOSHARE_SCREEN");

    if (demoPass == null) {
      demoPass = "";
    }

    this.setLayout(new BorderLayout());
    add("Center", main);

    // add starting/stopping comp
    starting =
      new JLabel(
        Language.get("PLEASE_WAIT_PRESENTATION"),
        ImageLoader.getImageIcon("images/svg/general/world.svg,24"),
        SwingConstants.CENTER);

    // Placeholder cell that initToDemoSession clears with main.removeAll.
    main.add(starting, 0, 0, 1, 1, 100, 100, GridBagConstraints.NORTHWEST,
        GridBagConstraints.NONE);

    System.out.println("[SDemo] creating new Demo connector");
    util =
      new DemoHelpUtil(
        rpc,
        client);

    // Only loadTranslations and the thread start are guarded here. An exception inside Connect.run
    // happens on the other thread and is not caught by this block. On failure the panel keeps
    // showing the waiting label.
    try {
      System.out.println("[SDemo] initing Demo session");
      util.loadTranslations();

      System.out.println("[SDemo] launching Demo session");
      new Connect().start();
    } catch (Exception x) {
      System.out.println("[SDemo] Demo session failed to launch:");
      x.printStackTrace();
    }
  }

  /**
   * Sleeps three seconds, enables updatesOn on the event dispatch thread, then calls
   * detailsPanel.load on this background thread.
   */
  class DelayedEnableThread extends Thread {
    public void run() {
      try {
        Thread.sleep(3000);
      } 
      catch(Throwable t) {
      }
      SwingUtilities.invokeLater(
        new Runnable() {
          public void run() {
            updatesOn.setEnabled(true);
          }
        }
      );
      
      detailsPanel.load();
    }
  }
  
  /**
   * Rebuilds main with the options column on the left and the attendee table on the right. Widgets
   * created inside the updatesOff null check are made only on the first call and reused
   * afterwards. The method ends by starting a new PollerThread.
   */
  private void initToDemoSession() {

    // Drops the waiting label added by the constructor.
    main.removeAll();

    updatesLabel = new JLabel(updatesStartText);
    JLabel tuneLabel = new JLabel(Language.get("PRESENTATION_TUNE_DESC"));
    JLabel terminateLabel = 
      new JLabel(Language.get("PRESENTATION_END_DESC"));
    demoUrlPanel = new DemoURLPanel(secure);
    demoUrlPanel.setTechClient(client);
    demoUrlPanel.updateDemoURL(demoName);

    // updatesOff doubles as an already-built marker. On a later call, the existing buttons and
    // their listeners are reused rather than added twice.
    if (updatesOff == null) {
      updatesOn = 
        new ShPopupMenuButton(Language.get("STOP_SHARE_SCREEN"),
          startScreenSharingIcon) {
          public JPopupMenu getPopupMenu() {
            return getUpdatesMenu();
          }
        };
      // The size is measured while the button shows the stop-sharing text, then fixed as
      // preferred, minimum and maximum. Changing the text to SHARE_SCREEN and swapping to
      // updatesOff, which gets the same size, therefore does not move the layout.
      Dimension dim = updatesOn.getPreferredSize();
      updatesOn.setPreferredSize(dim);
      updatesOn.setMinimumSize(dim);
      updatesOn.setMaximumSize(dim);
      updatesOn.addActionListener(this);
      updatesOn.setText(Language.get("SHARE_SCREEN"));
      updatesOn.setHorizontalAlignment(SwingConstants.LEFT);
      // Starts disabled; DelayedEnableThread enables it three seconds later.
      updatesOn.setEnabled(false);
      
      // enable after a short delay
      new DelayedEnableThread().start();
        
      updatesOff = new JButton(
          Language.get("STOP_SHARE_SCREEN"), stopScreenSharingIcon);
      updatesOff.setPreferredSize(dim);
      updatesOff.setMinimumSize(dim);
      updatesOff.setMaximumSize(dim);
      updatesOff.addActionListener(this);
      updatesOff.setHorizontalAlignment(SwingConstants.LEFT);
      updatesOff.setVisible(false);

      // create all the buttons, etc.
      tune =
        new JButton(
          Language.get("CONNECTION_SETTINGS"),
          ImageLoader.getImageIcon("images/svg/computing/sliders.svg,24"));
      
      tune.addActionListener(this);
      tune.setHorizontalAlignment(SwingConstants.LEFT);
  
      terminate =
        new JButton(
          Language.get("STOP_PRESENTATION"),
          ImageLoader.getImageIcon("images/svg/general/remove.svg,24"));

      terminate.addActionListener(this);
      terminate.setHorizontalAlignment(SwingConstants.LEFT);
    }

    JLabel demoLabel = new JLabel(demoName, SwingConstants.CENTER);
    
    demoLabel.setFont(
      getFont().deriveFont(QuaneVikLookAndFeel.scale(24f)));
      
    JLabel presentationActive = 
      new JLabel(Language.get("PRESENTATION_ACTIVE"), SwingConstants.CENTER);
    
    JPanel paddy = new JPanel();

    // create the overall layout of the panel
    GbPanel optionsPanel = new GbPanel(new ScaledInsets(2, 2, 2, 2));
    // Row counter for optionsPanel: the demo label takes row 0, the active notice row 1, the URL
    // panel row 2, the buttons row 3 and the filler row 4.
    int Y = 0;
    optionsPanel.add(demoLabel, 0, Y++, 1, 1, 1, 1,
      GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
    optionsPanel.add(presentationActive, 0, Y++, 1, 1, 1, 1,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

    optionsPanel.add(demoUrlPanel.getRootComponent(), 0, Y++, 1, 1, 1, 1,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(20, 0, 0, 0));

    RoundBorderPanel buttonsPanel = new RoundBorderPanel();
    GridBagLayout gbl = new GridBagLayout();
    buttonsPanel.setLayout(gbl);

    // updatesOn and updatesOff share cell (0,0). switchUpdatesOn and switchUpdatesOff keep exactly
    // one of them visible.
    gbl.setConstraints(updatesOn, new GridBagConstraints(0, 0, 1,
        1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 20, 0, 10), 0, 0));

    gbl.setConstraints(updatesOff, new GridBagConstraints(0, 0, 1,
        1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 20, 0, 10), 0, 0));

    gbl.setConstraints(updatesLabel, new GridBagConstraints(1, 0, 1,
        1, 100, 100, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 10), 0, 0));

    // With the switch on, the inline tuning panel takes row 1 in place of the tune button and its
    // label. In that case tune is created but never added to buttonsPanel.
    if(Switches.SH_updatedConnectionTuning) {
      // create the new tuning panel
      detailsPanel = new SimpleTunePanel(con, (GUI)null, true);

      gbl.setConstraints(detailsPanel, new GridBagConstraints(0, 1, 1,
        1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(5, 20, 0, 10), 0, 0));
    }
    else {
      gbl.setConstraints(tune, new GridBagConstraints(0, 1, 1,
        1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(5, 20, 0, 10), 0, 0));

      gbl.setConstraints(tuneLabel, new GridBagConstraints(1, 1, 1,
        1, 100, 100, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(5, 0, 0, 10), 0, 0));
    }

    gbl.setConstraints(terminate, new GridBagConstraints(0, 2, 1,
        1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(20, 20, 0, 10), 0, 0));

    gbl.setConstraints(terminateLabel, new GridBagConstraints(1, 2, 1,
        1, 100, 100, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(20, 0, 0, 10), 0, 0));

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

    optionsPanel.add(buttonsPanel, 0, Y++, 1, 1, 1, 1,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

    // The filler's weighty of 1000 takes almost all spare height, which keeps the rows above
    // packed at the top.
    optionsPanel.add(paddy, 0, Y++, 1, 1, 1, 1000,
        GridBagConstraints.WEST, GridBagConstraints.BOTH);

    String title = null;

    // An attendee limit of Integer.MAX_VALUE is shown as a bare count. For example, unlimited
    // gives "(0)" and a limit of 25 gives "(0 / 25)". headerChangeListener builds the same text
    // with the live count.
    if (client.getAttendeeLimit() == Integer.MAX_VALUE) {
      title = Language.get("ATTENDEE_TABLE_NAME") + " (0)";
    } else {
      title =
        Language.get("ATTENDEE_TABLE_NAME") + " (0 / "
            + client.getAttendeeLimit() + ")";
    }

    TableStructure ts =
      TableStructure.createTableStructure(AttendeeInfo.class,
        new String[] {
          "name"
        },
        new String[] {
          title
        });

    // create the list for the attendees
    attendeeList = new SimpleList();
    sortedAttendeeList = new SortWrapper(attendeeList,
      SortWrapper.LEXICAL_COMPARATOR_IGNORE_CASE);

    // The model wraps attendeeList, which PollerThread overwrites. Any event fired by slm reaches
    // headerChangeListener, which retitles the single column.
    SimpleTableModel slm = new SimpleTableModel(attendeeList, ts);

    // create the table
    attendeeTable = new SHJTable(0, ts.getColumnCount());

    // headerChangeListener is a field initializer, so it already exists before the constructor
    // body runs, even though it is declared further down.
    slm.addTableModelListener(headerChangeListener);

    // Rows shorter than scale(18) are raised to scale(22); taller rows are left as they are.
    if (attendeeTable.getRowHeight() < QuaneVikLookAndFeel.scale(18)) {
      attendeeTable.setRowHeight(QuaneVikLookAndFeel.scale(22));
    }

    attendeeTable.setModel(slm);

    // make table single selection
    attendeeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    ts.initTableDimensions(attendeeTable);

    JScrollPane regpane = new JScrollPane(attendeeTable);
    regpane.setBorder(SHBorderFactory.createLineBorder(SHStyle.BORDER_COLOR));
    regpane.getViewport().setBackground(Color.white);

    ts.initTableDimensions(attendeeTable);

    GbPanel attendeesPanel = new GbPanel();
    attendeesPanel.add(regpane, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH);

    // The options column gets weightx 10 and the attendee table 100, so most extra width goes to
    // the table.
    main.add(optionsPanel, 0, 0, 1, 1, 10, 0, GridBagConstraints.WEST,
        GridBagConstraints.BOTH);

    main.add(attendeesPanel, 1, 0, 1, 1, 100, 10, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH);

    // The component tree of main was replaced, so layout and painting must be refreshed.
    this.invalidate();
    this.revalidate();
    this.repaint();
    
    // Started last, because the poller writes into attendeeList, which is created just above.
    pollerThread = new PollerThread();
    pollerThread.start();
  }

  public void linkOK(NodeLink link) {
  }

  public void linkDown(NodeLink link, Throwable reason) {
  }

  public void linkDead(NodeLink link, String reason) {
  }


  /**
   * Rebuilt on each request, so the menu reflects the screens attached at the moment it opens. The
   * first loop finds the top-left corner of the union of all screen bounds. Each screen's
   * rectangle is then shifted by that corner. For example, a screen at (-1920,0) and one at (0,0)
   * give minx -1920, so their areas become x 0 and x 1920.
   */
  private JPopupMenu getUpdatesMenu() {
    JPopupMenu logoutMenu = new JPopupMenu();

    GraphicsEnvironment ge =
      GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] gs = ge.getScreenDevices();

    // loop to approximate the total screen area (which might be highly irregular
    // in shape)
    int minx = 0;
    int miny = 0;
    int maxx = 0;
    int maxy = 0;

    for (int i = 0; i < gs.length; i++) {
      Rectangle bounds = gs[i].getDefaultConfiguration().getBounds();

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

      // The label uses the display mode's pixel size and a one-based index, such as "<SCREEN> 1:
      // 1920 x 1080".
      String screenName = Language.get("SCREEN") + " " + (i + 1) + ": "
          + screenWidth + " x " + screenHeight;

      Rectangle bounds = gs[i].getDefaultConfiguration().getBounds();
      bounds.x -= minx;
      bounds.y -= miny;

      logoutMenu.add(new ScreenAction(screenName, bounds));
    }

    return logoutMenu;
  }


  /**
   * Menu entry that carries a screen rectangle already shifted relative to the combined top-left
   * corner. The empty rectangle from the field initializer is replaced by the constructor
   * argument.
   */
  class ScreenAction extends AbstractAction {
    private Rectangle screenArea = new Rectangle();

    public ScreenAction(String text, Rectangle resolution) {
      super(text);
      screenArea = resolution;
    }

    public void actionPerformed(ActionEvent e) {
      switchUpdatesOn(screenArea);
    }
  }


  class Connect extends Thread {
    public void run() {
      util.startCustomer();
      System.out.println("[SDemo] Demo session launched");
    }
  }



  /**
   * Loops until die is set, checking it once per iteration. A poll can therefore still run up to
   * three seconds after stopPresentation. Both an interrupted sleep and a failed fetch are
   * printed, and the loop carries on.
   */
  class PollerThread extends Thread {
    private boolean die = false;
    
    public PollerThread() {
      super("PollerThread");
    }
    
    public void run() {
      while (!die) {
        try {
          Thread.sleep(3000);
        } 
        catch (InterruptedException e) {
          e.printStackTrace();
        }

        try {
          AttendeeInfo[] attendeeInfoForPresentation = 
            client.getAttendeeInfoForPresentation(demoName);
          // Replaces the list contents with the server's current attendees for this presentation
          // name.
          attendeeList.makeEqualTo(attendeeInfoForPresentation);
        } 
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }


  /**
   * Expects initToDemoSession to have run, because pollerThread is assigned only there. Any
   * Throwable from cleanup is logged rather than thrown to the caller.
   */
  public void stopPresentation() {
    System.out.println("Stopping presentation");
    pollerThread.die = true;
    try {
      util.cleanup();
    }
    catch(Throwable t) {
      System.out.println("[DemoRunningPanel] Cleanup failed?");
      t.printStackTrace();
    }
  }


  private TableModelListener headerChangeListener = new TableModelListener() {
    public void tableChanged(TableModelEvent e) {
      String title = "";
      if (client.getAttendeeLimit() == Integer.MAX_VALUE) {
        title =
          Language.get("ATTENDEE_TABLE_NAME") + " ("
              + Integer.toString(attendeeList.size()) + ")";
      } else {
        title =
          Language.get("ATTENDEE_TABLE_NAME") + " ("
              + Integer.toString(attendeeList.size()) + " / "
              + client.getAttendeeLimit() + ")";
      }

      // Sets the header value directly on the column; the queued repaint below then draws it on
      // the event dispatch thread.
      attendeeTable.getColumnModel().getColumn(0).setHeaderValue(title);

      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          attendeeTable.getTableHeader().repaint();
        }
      });
    }
  };


  /**
   * A null area comes from pressing the main part of updatesOn; the menu entries pass a screen
   * rectangle. Continuous requests are switched on before the first request is sent. The
   * visibility swap only happens after both controller calls return without an exception.
   */
  public void switchUpdatesOn(Rectangle screenArea) {
    try {
      System.out.println(
        "[DemoRunningPanel] Requesting specific screen area for presentation: " 
        + screenArea
      );
      
      updatesLabel.setText(updatesStopText);
      con.setContinuousRequestScreen(true);
      con.requestScreenAsPngs(screenArea, true);
      updatesOn.setVisible(false);
      updatesOff.setVisible(true);
    }
    catch(Exception x) {
      x.printStackTrace();
    }
  }
  
  /**
   * Switches continuous screen requests off first, then restores the start text and shows
   * updatesOn again.
   */
  public void switchUpdatesOff() {
    try {
      con.setContinuousRequestScreen(false);
      updatesLabel.setText(updatesStartText);
      updatesOff.setVisible(false);
      updatesOn.setVisible(true);
    } 
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Connection helper bound to this panel. It supplies the host, port and presentation settings,
   * calls back into the panel when a customer connects, and shows connection errors over rpc.
   */
  class DemoHelpUtil extends CommonHelpUtil {
    String host;
    int port;
    String codebase;

    public DemoHelpUtil(RootPaneContainer rpc,
        TechClient client) {
      // A non-JFrame container gives the superclass a null frame.
      super(rpc instanceof JFrame ? (JFrame) rpc : null,
        true, false);
      host = client.getHost();
      port = client.getPort();
      // For host h and port 8080, this gives "<protocol>://h:8080/", with the protocol taken from
      // SHJWUtil.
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

    /**
     * Keys and values pair up by index. The three boolean settings are sent as the strings "true"
     * or "false".
     */
    public Customer getDemoCustomerType() {
      Customer customer = new Customer(Customer.TYPE_DEMO);

      customer.setDetailsKeys(
        new String[] {
          "SDemoName", "SDemoPass", "SDemoDesc", "SDemoSecure", "SDemoPrivate", "SDemoDetails"
        });
      customer.setDetailsValues(
        new String[] {
          demoName, demoPass, demoDesc, secure+"", isPrivate+"", acceptDetails+""
        });

      return customer;
    }
    
    public String getDemoName() {
      return demoName;
    }

    public void customerConnectedNotice(ConnectionSettings cSettings) {
      initToDemoSession();
    }

    /**
     * Starts sharing this machine's screen with the presentation's attendees.
     */
    public void startCustomer() {
      // An empty detail array and the normalised password, which is never null.
      detailsAccepted(new ResultPair[0], demoPass);
    }

    /**
     * Does nothing if the inherited controller has not been set yet.
     */
    public void cleanup() {
      if (controller != null) {
        controller.disconnect(false);
      }
    }

    /**
     * This panel is the presentation's only window, so the connection has no customer window of
     * its own; errors are shown over this panel.
     */
    protected CommonHelpUIInterface initialiseUI(JFrame mainFrame) {
      // Only the two error callbacks do anything visible, as dialogs over rpc. requestWindowClose
      // always allows closing, and there is no server user interface.
      return new CommonHelpUIInterface() {
        public void showServerDownDialog(String codeBase) {
          SHGlassOptionPane.showMessageDialog(rpc, Language.get("CONNECTION_FAILED") + ": " + codeBase, Language.get("CONNECTION_FAILED"), null);
        }
        public void showBadQueuePasswordError(String codeBase) {
          SHGlassOptionPane.showMessageDialog(rpc, Language.get("CONNECTION_FAILED"), Language.get("CONNECTION_FAILED"), null);
        }
        public void hideFrame() {}
        public void initialiseConnection(SDesktopServerController con, Customer customer) {}
        public void setConnected() {}
        public void startTimer() {}
        public boolean requestWindowClose() { return true; }
        public ServerUserInterface getServerUserInterface() { return null; }
        public NodeLinkStatusListener getStatusListener() { return initStatusListener(); }
        public void startConnector(boolean sdemo, CommonHelpUtil.RemoteSupportReconnectListener l) {}
        public void setNoChat() {}
      };
    }

    /**
     * Built from the listener given to the constructor and this panel, whose own linkOK, linkDown
     * and linkDead do nothing.
     */
    protected DualNodeLinkStatus initStatusListener() {
      return new DualNodeLinkStatus(listener,
        DemoRunningPanel.this);
    }

  }

  /**
   * updatesOn is matched through its getSourceButton(); the other controls are compared by
   * reference.
   */
  public void actionPerformed(ActionEvent e) {
    Object o = e.getSource();

    if (o == tune) {
      // The tuning dialog type follows the same switch as the layout in initToDemoSession.
      if(Switches.SH_updatedConnectionTuning) {
        SimpleTunePanel.showDialog(
          rpc, 
          con, 
          null
        );
      }
      else {
        TuneDialog tune_dialog = 
          new TuneDialog(
            null, 
            rpc, 
            con, 
            true,
            0L
          );
        tune_dialog.setVisible(true);
        // Runs once setVisible returns.
        con.requestScreenResend();
      }
    } else if(o == updatesOn.getSourceButton()) {
      switchUpdatesOn(null);
    } else if(o == updatesOff) {
      switchUpdatesOff();
    } else if (o == terminate) {
      // Ending the presentation is handed to the configuration panel together with this
      // presentation's name.
      demoConfigPanel.endPresentation(demoName);
    }
  }
}

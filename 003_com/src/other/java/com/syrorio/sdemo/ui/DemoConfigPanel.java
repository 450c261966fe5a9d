/*
 * A Swing panel for setting up a presentation (name, password, description and secure, private and
 * attendee-details flags), registering it or starting it live through a TechClient, and listing or
 * deleting registered presentations in a sorted table. Button clicks, key releases in the name
 * field, table selection and list reloads all lead to checkEnabled, which sets the buttons from
 * whether the typed name matches a listed presentation. Blocking client calls run on demoPool or a
 * plain thread, and their results are posted back to the event thread with invokeLater. Starting
 * swaps the form for a DemoRunningPanel, and initToNoPresentation swaps it back. updateList does
 * nothing until setTechClient has supplied a client.
 */
package com.syrorio.sdemo.ui;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.DemoInfo;
import com.syrorio.shelp.proxy.techclient.TechClient;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RootPaneContainer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.progtools.OnDemandThreadPool;
import utils.swing.SwingUtil;
import utils.swing.components.SHJTable;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.listener.ListEvent;
import utils.swing.simplelist.listener.ListListener;
import utils.swing.simplelist.wrapper.SortWrapper;

public class DemoConfigPanel extends JPanel implements ActionListener, ListSelectionListener, KeyListener,
    NodeLinkStatusListener, ListListener {
  /**
   * Runs the blocking client calls away from the event thread; getDemoThreadPool exposes it to
   * other code.
   */
  private OnDemandThreadPool demoPool = new OnDemandThreadPool("DemoPool", 5, 1, 5);

  // GUI
  private RootPaneContainer rpc;

  private TechClient client;


  private JLabel demoNameL;
  private JTextField demoName;
  private JTextArea demoDesc;
  private JLabel demoPassL;
  private JTextField demoPass;
  private JCheckBox forceSecure;
  private JCheckBox privateListed;
  private JCheckBox requestDetails;
  private JButton startPresentation;
  private JButton registerPresentation;
  private JButton deletePresentation;
  private GbPanel config;
  private DemoRunningPanel dp;
  /**
   * Reset to false when a presentation starts and set to true by endPresentation before stopping
   * it, so linkDead can tell a requested end from a lost link.
   */
  private boolean expectToEnd = false;

  /**
   * Holds the presentations exactly as the server returned them; getDemoByName searches this
   * unsorted list.
   */
  private SimpleList<DemoInfo> demoInfoList;
  /**
   * Case-insensitive sorted view that backs the table, so table row numbers index this view, not
   * demoInfoList.
   */
  private SortWrapper<DemoInfo> sortedDemoInfoList;
  private JTable registeredTable;
  private DemoURLPanel demoUrlPanel;

  public DemoConfigPanel(RootPaneContainer rpc) {
    this.rpc = rpc;
    setLayout(new BorderLayout());
    init();
  }

  public OnDemandThreadPool getDemoThreadPool() {
    return demoPool;
  }

  /**
   * Passes the client on to the URL panel, refreshes the URL from the current name, then restores
   * the form and asks for the presentation list.
   */
  public void setTechClient(TechClient client) {
    this.client = client;
    demoUrlPanel.setTechClient(client);
    demoUrlPanel.updateDemoURL(demoName.getText());
    initToNoPresentation();
  }

  private void init() {
    config = new GbPanel(new ScaledInsets(2, 2, 2, 2));

    GbPanel demoInformation = new GbPanel(new ScaledInsets(2, 2, 2, 2));

    demoUrlPanel = new DemoURLPanel(false);

    demoNameL = new JLabel(Language.get("PRESENTATION_NAME"));
    demoPassL = new JLabel(Language.get("PRESENTATION_PASSWORD_LABEL"));
    demoName = new JTextField(25);
    demoDesc = new JTextArea(10, 25);
    demoDesc.setBackground(demoName.getBackground());
    demoPass = new JTextField(25);

    forceSecure = new JCheckBox(Language.get("FORCE_PRESENTATION_SECURE"), false);
    privateListed = new JCheckBox(Language.get("PRIVATE_PRESENTATION"), false);
    requestDetails = new JCheckBox(Language.get("FORCE_ATTENDEES_DETAILS"), false);

    SwingUtil.setWidth(demoName, QuaneVikLookAndFeel.scale(300));
    SwingUtil.setWidth(demoPass, QuaneVikLookAndFeel.scale(300));

    // Row counter: only the second cell of each row increments it, so each label and its field
    // share a row.
    int Y = 0;


    demoInformation.add(demoNameL, 0, Y, 1, 1, 30, 10, GridBagConstraints.EAST, GridBagConstraints.NONE);
    demoInformation.add(demoName, 1, Y++, 1, 1, 30, 10, GridBagConstraints.WEST, GridBagConstraints.NONE);

    demoInformation.add(demoPassL, 0, Y, 1, 1, 30, 10, GridBagConstraints.EAST, GridBagConstraints.NONE);
    demoInformation.add(demoPass, 1, Y++, 1, 1, 30, 10, GridBagConstraints.WEST, GridBagConstraints.NONE);

    GbPanel attendeeNotes = new GbPanel();
    attendeeNotes.setBorder(SHBorderFactory.createEmptyBorder(5, 100, 0, 100));
    JScrollPane demoPane = new JScrollPane(demoDesc);
    demoPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    JLabel label = new JLabel(Language.get("PRESENTATION_DESC"));
    int YY = 0;
    attendeeNotes.add(label, 0, YY++, 2, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
    attendeeNotes.add(demoPane, 0, YY++, 2, 1, 100, 100, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
    attendeeNotes.add(requestDetails, 0, YY, 1, 1, 30, 10, GridBagConstraints.WEST, GridBagConstraints.NONE);
    attendeeNotes.add(privateListed, 1, YY++, 1, 1, 30, 10, GridBagConstraints.WEST, GridBagConstraints.NONE);
    attendeeNotes.add(forceSecure, 0, YY++, 1, 1, 30, 10, GridBagConstraints.WEST, GridBagConstraints.NONE);
    attendeeNotes.add(demoUrlPanel.getRootComponent(), 0, YY++, 2, 1, 30, 10, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL);

    // The large vertical weight makes the notes area take most of the extra height.
    demoInformation.add(attendeeNotes, 0, Y++, 2, 1, 10, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

    registerPresentation =
        new JButton(Language.get("REGISTER_PRESENTATION"), ImageLoader.getImageIcon("images/svg/general/clock-simple.svg,24"));
    // Both action buttons start disabled and stay so until checkEnabled sees a non-empty name.
    registerPresentation.setEnabled(false);
    startPresentation =
        new JButton(Language.get("START_PRESENTATION"), ImageLoader.getImageIcon("images/svg/general/bullhorn.svg,24"));
    startPresentation.setEnabled(false);

    startPresentation.setHorizontalAlignment(SwingConstants.LEFT);
    registerPresentation.setHorizontalAlignment(SwingConstants.LEFT);

    JPanel demoControl = new JPanel();
    demoControl.setLayout(new GridLayout(1, 2, QuaneVikLookAndFeel.scale(10), 0));
    demoControl.add(registerPresentation);
    demoControl.add(startPresentation);

    demoInformation.add(demoControl, 0, Y++, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);

    config.add(demoInformation, 0, 0, 1, 1, 1000, 100, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

    // bottom part - the presentation table
    GbPanel listPanel = new GbPanel();
    deletePresentation = new JButton(ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));
    deletePresentation.setEnabled(false);
    // Binds the columns to the DemoInfo properties name, attendeeCount, secure and started, with
    // localized headers.
    TableStructure ts = TableStructure.createTableStructure(DemoInfo.class, new String[] {
        "name", "attendeeCount", "secure", "started"
    }, new String[] {
        Language.get("DEMO_TABLE_NAME"), Language.get("DEMO_TABLE_ATTENDEES"), Language.get("DEMO_TABLE_SECURE"),
        Language.get("DEMO_TABLE_STARTED")
    });

    ts.setWidths(new int[] {
        200, 10, 10, 10
    });

    demoInfoList = new SimpleList<DemoInfo>();
    // Every list reload calls listAltered, which re-evaluates the buttons without moving the table
    // selection.
    demoInfoList.addListListener(this);
    sortedDemoInfoList = new SortWrapper<DemoInfo>(demoInfoList, SortWrapper.LEXICAL_COMPARATOR_IGNORE_CASE);

    SimpleTableModel slm = new SimpleTableModel(sortedDemoInfoList, ts);
    registeredTable = new SHJTable(0, ts.getColumnCount());

    // Raises the row height to a scaled 22 only when the look and feel gives less than a scaled
    // 18.
    if (registeredTable.getRowHeight() < QuaneVikLookAndFeel.scale(18))
      registeredTable.setRowHeight(QuaneVikLookAndFeel.scale(22));

    registeredTable.setModel(slm);
    registeredTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    ts.initTableDimensions(registeredTable);

    JScrollPane regpane = new JScrollPane(registeredTable);

    ts.initTableDimensions(registeredTable);

    listPanel.add(regpane, 0, 0, 1, 1, 1000, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
    listPanel.add(deletePresentation, 1, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.NONE);

    config.add(listPanel, 0, 1, 1, 1, 1000, 100, GridBagConstraints.CENTER, GridBagConstraints.BOTH);


    // listeners
    registerPresentation.addActionListener(this);
    startPresentation.addActionListener(this);
    privateListed.addActionListener(this);
    deletePresentation.addActionListener(this);
    demoName.addKeyListener(this);
    registeredTable.getSelectionModel().addListSelectionListener(this);
    forceSecure.addActionListener(this);
  }

  /**
   * Removes whatever is showing, such as a running presentation panel, puts the form back,
   * refreshes the buttons and starts an asynchronous list reload.
   */
  private void initToNoPresentation() {
    removeAll();
    add("Center", config);
    checkEnabled(true);
    updateList();
    revalidate();
    repaint();
  }

  public void demoListChanged() {
    updateList();
  }

  /**
   * Runs on the event thread after registration succeeded. A live presentation with this name
   * stops the start with an error dialog. Otherwise the running panel gets the trimmed name and
   * description but the password as typed. Any exception returns to the form.
   */
  private void startPresentation() {
    try {
      if (client.presentationHasStarted(demoName.getText())) {
        SHGlassOptionPane.showErrorDialog(rpc, Language.get("LIVE_PRESENTATION_EXISTS"),
            Language.get("LIVE_PRESENTATION_EXISTS_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"),
            Language.get("CLOSE"));
        return;
      } else {
        expectToEnd = false;
        removeAll();
        dp = new DemoRunningPanel(this, rpc, client, demoName.getText().trim(), demoDesc.getText().trim(),
            demoPass.getText(), forceSecure.isSelected(), requestDetails.isSelected(), privateListed.isSelected(), this);
        add("Center", dp);
        invalidate();
        revalidate();
        repaint();
      }
    }
    catch (Exception x) {
      x.printStackTrace();
      initToNoPresentation();
    }
  }

  /**
   * Registers first on the pool thread. A false result or an exception both leave createdOk false
   * and show the error dialog; only success posts startPresentation to the event thread.
   */
  private void startPresentationThreaded() {
    demoPool.runAsync(new Runnable() {
      public void run() {
        boolean createdOk = false;
        try {
          createdOk =
              client.registerPresentation(demoName.getText(), demoDesc.getText(), demoPass.getText(),
                  forceSecure.isSelected(), requestDetails.isSelected(), privateListed.isSelected());
        }
        catch (Exception e1) {
          e1.printStackTrace();
        }
        if (!createdOk) {
          SHGlassOptionPane.showErrorDialog(rpc, Language.get("LIVE_PRESENTATION_EXISTS"),
              Language.get("LIVE_PRESENTATION_EXISTS_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"),
              Language.get("CLOSE"));
        } else {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              startPresentation();
            }
          });
        }
        // Runs whether or not registration worked, re-enabling the start button that
        // actionPerformed disabled and then letting checkEnabled apply the usual rules.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            startPresentation.setEnabled(true);
            checkEnabled(true);
          }
        });
      }
    });
  }

  /**
   * Registers without starting. An exception skips the error dialog and the checkEnabled call, but
   * the list reload and the register button re-enable below still run.
   */
  private void registerPresentationThreaded() {
    demoPool.runAsync(new Runnable() {
      public void run() {
        try {
          boolean createdOk =
              client.registerPresentation(demoName.getText(), demoDesc.getText(), demoPass.getText(), forceSecure.isSelected(),
                  requestDetails.isSelected(), privateListed.isSelected());
          if (!createdOk) {
            SHGlassOptionPane.showErrorDialog(rpc, Language.get("LIVE_PRESENTATION_EXISTS"),
                Language.get("LIVE_PRESENTATION_EXISTS_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"),
                Language.get("CLOSE"));
          }
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              checkEnabled(true);
            }
          });
        }
        catch (Exception x) {
        }
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            updateList();
            // The reload posted by updateList ends in listAltered, so checkEnabled can disable
            // this button again once the new list contains the name.
            registerPresentation.setEnabled(true);
          }
        });
      }
    });
  }

  /**
   * Start and register disable their own button first so a second click cannot queue another
   * request. They also clean the name in the field before the pool thread reads it.
   */
  public void actionPerformed(ActionEvent e) {
    Object o = e.getSource();
    if (o == startPresentation) {
      startPresentation.setEnabled(false);
      demoName.setText(fixDemoName(demoName.getText()));
      startPresentationThreaded();
    } else if (o == forceSecure) {
      // Only the URL panel follows the secure flag here; the flag itself is read when registering.
      demoUrlPanel.setSSL(forceSecure.isSelected());
    } else if (o == registerPresentation) {
      registerPresentation.setEnabled(false);
      demoName.setText(fixDemoName(demoName.getText()));
      registerPresentationThreaded();
    } else if (o == privateListed) {
      // Toggling private re-runs checkEnabled because a private presentation cannot be registered,
      // only started.
      checkEnabled(true);
    } else if (o == deletePresentation) {
      // The delete button stays disabled when no row is selected until checkEnabled next runs.
      deletePresentation.setEnabled(false);
      int selectedRow = registeredTable.getSelectedRow();
      if (selectedRow >= 0) {
        // The selected row indexes the sorted view, the same list the table model shows.
        DemoInfo info = sortedDemoInfoList.get(selectedRow);
        if (info != null) {
          deletePresentationThreaded(info);
        }
      }
    }
  }

  /**
   * A presentation not yet started is deleted at once; a started one is deleted only if the user
   * confirms termination. Afterwards, even on failure, the delete button is re-enabled and the
   * list and buttons refreshed from this thread.
   */
  private void deletePresentationThreaded(final DemoInfo info) {
    new Thread() {
      public void run() {
        try {
          if (!info.started) {
            client.deletePresentation(info.name);
            registeredTable.getSelectionModel().clearSelection();
          } else {
            if (SHGlassOptionPane.showConfirmDialog(rpc, Language.get("TERMINATE_PRESENTATION"),
                Language.get("TERMINATE_PRESENTATION_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"),
                Language.get("FINISH"))) {
              client.deletePresentation(info.name);
              registeredTable.getSelectionModel().clearSelection();
            }
          }
        }
        catch (Exception x) {
          x.printStackTrace();
        }
        deletePresentation.setEnabled(true);
        updateList();
        checkEnabled(true);
      }
    }.start();
  }

  /**
   * Sets expectToEnd before stopping the running panel so the resulting link death shows no error.
   * It then shows the form, deletes the presentation on the server while ignoring any Throwable,
   * and finally reloads the list.
   */
  public void endPresentation(final String demoName) {
    demoPool.runAsync(new Runnable() {
      public void run() {
        expectToEnd = true;
        if (dp != null) {
          dp.stopPresentation();
        }
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            initToNoPresentation();
            checkEnabled(true);
          }
        });

        try {
          client.deletePresentation(demoName);
          registeredTable.getSelectionModel().clearSelection();
        }
        catch (Throwable x) {
        }

        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            // Called on the event thread, updateList hands itself back to the pool before
            // fetching.
            updateList();
          }
        });
      }
    });
  }

  public void keyPressed(KeyEvent event) {

  }

  /**
   * Each key release in the name field refreshes the URL and buttons and selects the matching
   * table row, if any.
   */
  public void keyReleased(KeyEvent event) {
    checkEnabled(true);
  }

  public void keyTyped(KeyEvent event) {
  }

  /**
   * Keeps letters and digits (Unicode, via Character.isLetterOrDigit) and the listed punctuation,
   * and drops every other character. For example "My Demo #1?" becomes "My Demo 1". Empty input
   * returns an empty string; null input throws a NullPointerException at name.length().
   */
  public static String fixDemoName(String name) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (Character.isLetterOrDigit(c))
        sb.append(c);
      else if ((c == ' ') || (c == '-') || (c == '_') || (c == '/') || (c == '\\') || (c == ',') || (c == '.')
          || (c == ':') || (c == ';') || (c == '!') || (c == '@') || (c == '$') || (c == '=') || (c == '*') || (c == '[')
          || (c == ']') || (c == '(') || (c == ')'))
        sb.append(c);
    }

    return sb.toString();
  }

  /**
   * Linear scan returning the first entry whose trimmed name equals the given name exactly, case
   * included; null entries and null names are skipped, and null is returned when nothing matches.
   */
  private DemoInfo getDemoByName(String name) {
    Iterator<DemoInfo> iter = demoInfoList.iterator();
    DemoInfo info;
    while (iter.hasNext()) {
      info = iter.next();
      if (info == null)
        continue;
      if ((info.name != null) && info.name.trim().equals(name))
        return info;
    }
    return null;
  }

  /**
   * Rules: unknown non-empty name enables start, and also register unless private is checked;
   * known started name enables only delete; known unstarted name enables start and delete. For
   * example "abc" absent with private checked enables only start. setSelection is false when the
   * call comes from a selection or list event, so the selection is not set again.
   */
  private void checkEnabled(boolean setSelection) {
    demoUrlPanel.updateDemoURL(demoName.getText());
    deletePresentation.setEnabled(false);
    String name = demoName.getText().trim();
    DemoInfo existingDemo = getDemoByName(name);
    if (existingDemo == null) {
      startPresentation.setEnabled(name.length() > 0);
      registerPresentation.setEnabled((name.length() > 0) && !privateListed.isSelected());
      if (setSelection)
        registeredTable.clearSelection();
    } else {
      // Index in the sorted view, matching the table row.
      int index = sortedDemoInfoList.indexOf(existingDemo);
      if (setSelection)
        registeredTable.getSelectionModel().setSelectionInterval(index, index);
      if (existingDemo.started) {
        startPresentation.setEnabled(false);
        registerPresentation.setEnabled(false);
        deletePresentation.setEnabled(true);
      } else {
        startPresentation.setEnabled(true);
        registerPresentation.setEnabled(false);
        deletePresentation.setEnabled(true);
      }
    }
  }

  /**
   * On the event thread it only resubmits itself to the pool and returns, so the server call never
   * blocks the UI. Off it, the list is fetched and swapped in on the event thread, which fires
   * listAltered. Without a client it returns quietly; a fetch exception is printed and the old
   * list stays.
   */
  private void updateList() {
    if (SwingUtilities.isEventDispatchThread()) {
      demoPool.runAsync(new Runnable() {
        public void run() {
          updateList();
        }
      });
      return;
    }
    try {
      if (client == null) {
        return;
      }

      final DemoInfo[] infos = client.getPresentationList();

      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          demoInfoList.setListContents(infos);
          // Enables this panel itself, not the individual buttons, which checkEnabled handles.
          setEnabled(true);
        }
      });
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Copies the stored settings into the form. The private checkbox is not loaded and keeps its
   * current state. checkEnabled(false) leaves the selection that triggered this alone.
   */
  private void loadSettingsFrom(DemoInfo info) {
    demoName.setText(info.name);
    demoDesc.setText(info.desc);
    demoPass.setText(info.pass);

    forceSecure.setSelected(info.secure);
    requestDetails.setSelected(info.details);
    demoUrlPanel.setSSL(info.secure);

    checkEnabled(false);
  }


  /**
   * The selected row indexes the sorted view; clearing the selection (row -1) leaves the form
   * unchanged.
   */
  public void valueChanged(ListSelectionEvent e) {
    int selectedRow = registeredTable.getSelectedRow();
    if (selectedRow >= 0) {
      DemoInfo info = sortedDemoInfoList.get(selectedRow);
      if (info != null) {
        loadSettingsFrom(info);
      }
    }
  }

  /**
   * Only an unexpected loss of the link shows the error and returns to the form; after
   * endPresentation it is ignored.
   */
  public void linkDead(NodeLink link, String reason) {
    if (!expectToEnd) {
      SHGlassOptionPane.showErrorDialog(rpc, Language.get("PRESENTATION_KILLED"),
          Language.get("PRESENTATION_KILLED_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"),
          Language.get("CLOSE"));
      initToNoPresentation();
    }
  }

  public void linkDown(NodeLink link, Throwable reason) {

  }

  public void linkOK(NodeLink link) {

  }

  /**
   * Fired when updateList swaps in new contents, so the buttons reflect whether the typed name is
   * now listed or started.
   */
  public void listAltered(ListEvent event) {
    checkEnabled(false);
  }
}

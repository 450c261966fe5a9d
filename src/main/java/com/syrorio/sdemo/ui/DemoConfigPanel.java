/*
 * A Swing panel for setting up a presentation (name, password, description and three flags),
 * registering or starting it through a TechClient, and listing the server's registered
 * presentations in a sorted table. setTechClient must be called before the buttons work:
 * updateList returns early while client is null, and every action calls client directly. The panel
 * swaps its content between the config form and a DemoRunningPanel built in startPresentation;
 * endPresentation and linkDead swap back through initToNoPresentation. checkEnabled is where
 * button states are reconciled with the typed name and the list, and it runs after key releases,
 * actions and list changes. expectToEnd tells a deliberate end apart from a lost link.
 */
package com.syrorio.sdemo.ui;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.DemoInfo;
import com.syrorio.shelp.proxy.techclient.TechClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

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

/**
 * Acts as its own listener for the buttons and checkboxes, name-field keys, table selection, list
 * changes and node link status, so each handler dispatches on the event source or on its own
 * method.
 */
public class DemoConfigPanel extends JPanel implements ActionListener, ListSelectionListener, KeyListener,
        NodeLinkStatusListener, ListListener {
    RootPaneContainer rpc;

    TechClient client;

    JLabel demoNameL;

    JTextField demoName;

    JTextArea demoDesc;

    JLabel demoPassL;

    JTextField demoPass;

    JCheckBox forceSecure;

    JCheckBox privateListed;

    JCheckBox requestDetails;

    JButton startPresentation;

    JButton registerPresentation;

    JButton deletePresentation;

    GbPanel config;

    DemoRunningPanel dp;

    /**
     * Set false when a running panel is built and true in endPresentation; linkDead only warns and
     * resets the form while it is false.
     */
    boolean expectToEnd = false;

    /**
     * Holds the raw presentation list as last fetched by updateList; getDemoByName searches it in
     * this unsorted order.
     */
    private SimpleList demoInfoList;

    /**
     * Case-insensitive sorted view over demoInfoList that backs the table model, so table row
     * numbers must be resolved through this wrapper, not through demoInfoList.
     */
    private SortWrapper sortedDemoInfoList;

    private JTable registeredTable;

    private DemoURLPanel demoUrlPanel;

    public DemoConfigPanel(RootPaneContainer rpc) {
        this.rpc = rpc;
        setLayout(new BorderLayout());
        init();
    }

    /**
     * The URL panel gets the client before its URL is refreshed, and initToNoPresentation then
     * shows the form and fetches the list for the first time.
     */
    public void setTechClient(TechClient client) {
        this.client = client;
        demoUrlPanel.setTechClient(client);
        demoUrlPanel.updateDemoURL(demoName.getText());
        initToNoPresentation();
    }

    private void init() {
        config = new GbPanel(new ScaledInsets(2, 2, 2, 2));

        { // Top panel for presentation name, password
            GbPanel demoInformation = new GbPanel(new ScaledInsets(2, 2, 2, 2));

            demoUrlPanel = new DemoURLPanel(false);

            demoNameL = new JLabel(Language.get("PRESENTATION_NAME"));
            demoPassL = new JLabel(Language.get("PRESENTATION_PASSWORD_LABEL"));
            demoName = new JTextField(25);
            demoDesc = new JTextArea(10, 25);
            // Gives the description area the text field's background so all inputs look alike.
            demoDesc.setBackground(demoName.getBackground());
            demoPass = new JTextField(25);
            forceSecure = new JCheckBox(Language.get("FORCE_PRESENTATION_SECURE"), false);
            privateListed = new JCheckBox(Language.get("PRIVATE_PRESENTATION"), false);
            requestDetails = new JCheckBox(Language.get("FORCE_ATTENDEES_DETAILS"), false);

            SwingUtil.setWidth(demoName, 300);
            SwingUtil.setWidth(demoPass, 300);

            // Row counter: the label and field of a pair share row Y, and the post-increment on
            // the second add moves to the next row.
            int Y = 0;
            demoInformation.add(demoNameL, 0, Y, 1, 1, 30, 10, 13, 0);
            demoInformation.add(demoName, 1, Y++, 1, 1, 30, 10, 17, 0);
            demoInformation.add(demoPassL, 0, Y, 1, 1, 30, 10, 13, 0);
            demoInformation.add(demoPass, 1, Y++, 1, 1, 30, 10, 17, 0);

            { // Attendee notices panel
                GbPanel attendeeNotes = new GbPanel();
                attendeeNotes.setBorder(SHBorderFactory.createEmptyBorder(5, 100, 0, 100));

                JScrollPane demoPane = new JScrollPane(demoDesc);
                demoPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
                JLabel label = new JLabel(Language.get("PRESENTATION_DESC"));

                int YY = 0;
                attendeeNotes.add(label, 0, YY++, 2, 1, 100, 1, 17, 2);
                attendeeNotes.add(demoPane, 0, YY++, 2, 1, 100, 100, 10, 1);

                attendeeNotes.add(requestDetails, 0, YY, 1, 1, 30, 10, 17, 0);
                attendeeNotes.add(privateListed, 1, YY++, 1, 1, 30, 10, 17, 0);
                attendeeNotes.add(forceSecure, 0, YY++, 1, 1, 30, 10, 17, 0);

                attendeeNotes.add(demoUrlPanel.getRootComponent(), 0, YY++, 2, 1, 30, 10, 10, 2);

                demoInformation.add(attendeeNotes, 0, Y++, 2, 1, 10, 1000, 10, 1);
            }

            { //START
                registerPresentation = new JButton(Language.get("REGISTER_PRESENTATION"),
                        ImageLoader.getImageIcon("images/svg/general/clock-simple.svg,24"));
                // Both buttons start disabled; checkEnabled enables them once a name is typed.
                registerPresentation.setEnabled(false);
                startPresentation = new JButton(Language.get("START_PRESENTATION"),
                        ImageLoader.getImageIcon("images/svg/general/bullhorn.svg,24"));
                startPresentation.setEnabled(false);
                startPresentation.setHorizontalAlignment(JButton.LEFT);
                registerPresentation.setHorizontalAlignment(JButton.LEFT);
                JPanel demoControl = new JPanel();
                demoControl.setLayout(new GridLayout(1, 2, 10, 0));
                demoControl.add(registerPresentation);
                demoControl.add(startPresentation);
                demoInformation.add(demoControl, 0, Y++, 2, 1, 0, 0, 10, 0);
            } // END START

            config.add(demoInformation, 0, 0, 1, 1, 1000, 100, 10, 1);
        }

        {
            GbPanel listPanel = new GbPanel();
            deletePresentation = new JButton(ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));
            deletePresentation.setEnabled(false);

            TableStructure ts = TableStructure
                    .createTableStructure(DemoInfo.class, new String[]{"name", "attendeeCount", "secure", "started"}, new String[]{
                            Language.get("DEMO_TABLE_NAME"),
                            Language.get("DEMO_TABLE_ATTENDEES"),
                            Language.get("DEMO_TABLE_SECURE"),
                            Language.get("DEMO_TABLE_STARTED")
                    });
            ts.setWidths(new int[]{200, 10, 10, 10});
            demoInfoList = new SimpleList();
            demoInfoList.addListListener(this);
            sortedDemoInfoList = new SortWrapper(demoInfoList, SortWrapper.LEXICAL_COMPARATOR_IGNORE_CASE);

            SimpleTableModel slm = new SimpleTableModel(sortedDemoInfoList, ts);

            registeredTable = new SHJTable(0, ts.getColumnCount());
            // Raises the row height to a scaled 22 only when the look and feel gives less than a
            // scaled 18.
            if (registeredTable.getRowHeight() < QuaneVikLookAndFeel.scale(18)) {
                registeredTable.setRowHeight(QuaneVikLookAndFeel.scale(22));
            }
            registeredTable.setModel(slm);
            // Single selection; delete and form loading act on one row.
            registeredTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            ts.initTableDimensions(registeredTable);

            JScrollPane regpane = new JScrollPane(registeredTable);
            regpane.getViewport().setBackground(Color.white);
            ts.initTableDimensions(registeredTable);

            listPanel.add(regpane, 0, 0, 1, 1, 1000, 1000, 10, 1);
            listPanel.add(deletePresentation, 1, 0, 1, 1, 1, 1, 11, 0);

            config.add(listPanel, 0, 1, 1, 1, 1000, 100, 10, 1);
        }

        registerPresentation.addActionListener(this);
        startPresentation.addActionListener(this);
        privateListed.addActionListener(this);
        deletePresentation.addActionListener(this);
        demoName.addKeyListener(this);
        registeredTable.getSelectionModel().addListSelectionListener(this);
        forceSecure.addActionListener(this);
    }

    // shows the configuration panel again and refreshes the list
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
     * Asks the server whether a live presentation with this name already exists and shows an error
     * if so; otherwise it builds the running panel from the form. Name and description are
     * trimmed, the password is passed as typed. Any exception is printed and the form is shown
     * again.
     */
    public void startPresentation() {
        try {
            if (client.presentationHasStarted(demoName.getText())) {
                SHGlassOptionPane.showErrorDialog(rpc,
                        Language.get("LIVE_PRESENTATION_EXISTS"),
                        Language.get("LIVE_PRESENTATION_EXISTS_TITLE"),
                        ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"),
                        Language.get("CLOSE"));

            } else {
                // Reset so that a link loss during this new run is reported by linkDead.
                expectToEnd = false;
                removeAll();

                dp = new DemoRunningPanel(this,
                        rpc,
                        client,
                        demoName.getText().trim(),
                        demoDesc.getText().trim(),
                        demoPass.getText(),
                        forceSecure.isSelected(),
                        requestDetails.isSelected(),
                        privateListed.isSelected(),
                        this);
                add("Center", dp);

                invalidate();
                revalidate();
                repaint();
            }

        } catch (Exception x) {
            x.printStackTrace();
            initToNoPresentation();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();

        if (o == startPresentation) {
            // The sanitized name is written back into the field, so registration,
            // startPresentation and the URL all use the same cleaned text.
            demoName.setText(fixDemoName(demoName.getText()));

            boolean createdOk = false;
            try {
                createdOk = client.registerPresentation(demoName.getText(),
                        demoDesc.getText(),
                        demoPass.getText(),
                        forceSecure.isSelected(),
                        requestDetails.isSelected(),
                        privateListed.isSelected());
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // A thrown exception leaves createdOk false, so a failed call also shows the "already
            // exists" dialog and the presentation is not started.
            if (!createdOk) {
                SHGlassOptionPane.showErrorDialog(rpc,
                        Language.get("LIVE_PRESENTATION_EXISTS"),
                        Language.get("LIVE_PRESENTATION_EXISTS_TITLE"),
                        ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"),
                        Language.get("CLOSE"));
            } else {
                startPresentation();
            }

            checkEnabled(true);

        } else if (o == forceSecure) {
            // Keeps the shown URL's scheme in line with the secure flag.
            demoUrlPanel.setSSL(forceSecure.isSelected());
        } else if (o == registerPresentation) {
            // Registers without starting. Exceptions are swallowed silently, and the list is
            // refreshed whether or not registration worked.
            demoName.setText(fixDemoName(demoName.getText()));
            try {
                boolean createdOk = client.registerPresentation(demoName.getText(),
                        demoDesc.getText(),
                        demoPass.getText(),
                        forceSecure.isSelected(),
                        requestDetails.isSelected(),
                        privateListed.isSelected());

                if (!createdOk) {
                    SHGlassOptionPane.showErrorDialog(rpc,
                            Language.get("LIVE_PRESENTATION_EXISTS"),
                            Language.get("LIVE_PRESENTATION_EXISTS_TITLE"),
                            ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"),
                            Language.get("CLOSE"));
                }

                checkEnabled(true);

            } catch (Exception x) {
            }

            updateList();

        } else if (o == privateListed) {
            // Private presentations cannot be registered ahead (see checkEnabled), so toggling
            // this flag re-evaluates the buttons.
            checkEnabled(true);
        } else if (o == deletePresentation) {

            // The table model wraps sortedDemoInfoList with no extra row sorter, so the view row
            // indexes the sorted wrapper directly.
            int selectedRow = registeredTable.getSelectedRow(); // sorted 
            if (selectedRow >= 0) {

                DemoInfo info = (DemoInfo) sortedDemoInfoList.get(selectedRow);
                if (info != null) {

                    try {

                        // An unstarted presentation is deleted at once; a started one needs
                        // confirmation because deleting it ends a live session.
                        if (!info.started) {
                            client.deletePresentation(info.name);
                            registeredTable.getSelectionModel().clearSelection();
                        } else if (SHGlassOptionPane.showConfirmDialog(rpc,
                                Language.get("TERMINATE_PRESENTATION"),
                                Language.get("TERMINATE_PRESENTATION_TITLE"),
                                ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"),
                                Language.get("FINISH"))
                        ) {
                            client.deletePresentation(info.name);
                            registeredTable.getSelectionModel().clearSelection();
                        }

                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                }


                // Runs even when the user cancels the confirmation, so the table and buttons
                // reflect the server's current state.
                updateList();
                checkEnabled(true);
            }
        }
    }

    public void endPresentation(String demoName) {
        // Set before stopping the running panel so that a link loss caused by the stop does not
        // show the error dialog.
        expectToEnd = true;
        if (dp != null) {
            dp.stopPresentation();
        }
        initToNoPresentation();

        checkEnabled(true);

        try {
            // Removes the ended presentation from the server; failures are ignored, since the form
            // is already back.
            client.deletePresentation(demoName);
            registeredTable.getSelectionModel().clearSelection();
        } catch (Throwable t) {
        }
    }

    public void keyPressed(KeyEvent event) {
    }

    /**
     * Only the name field has this listener, so every released key re-checks the buttons and URL
     * against the current name.
     */
    public void keyReleased(KeyEvent event) {
        checkEnabled(true);
    }

    public void keyTyped(KeyEvent event) {
    }

    /**
     * Keeps characters for which Character.isLetterOrDigit is true, plus space and the listed
     * punctuation, and drops everything else; e.g. "Q&A #1" becomes "QA 1". Leading and trailing
     * spaces are kept, since trimming happens in callers. name must not be null.
     */
    public static String fixDemoName(String name) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < name.length(); ++i) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c))
                sb.append(c);
            else if (c == ' ' || c == '-' || c == '_' || c == '/' || c == '\\' ||
                    c == ',' || c == '.' || c == ':' || c == ';' || c == '!' ||
                    c == '@' || c == '$' || c == '=' || c == '*' ||
                    c == '[' || c == ']' || c == '(' || c == ')')
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Linear search over the unsorted list; compares each stored name, trimmed, to the given name
     * exactly and case-sensitively, and returns the first match or null. Callers pass an already
     * trimmed name.
     */
    private DemoInfo getDemoByName(String name) {
        for (int i = 0; i < demoInfoList.size(); ++i) {
            DemoInfo info = (DemoInfo) demoInfoList.get(i);
            if (info != null && info.name != null) {
                if (info.name.trim().equals(name))
                    return info;
            }
        }

        return null;
    }

    /**
     * Decision table keyed on the trimmed name. An unknown, non-empty name enables start, and
     * register too unless private is checked; an empty name disables both. A known, unstarted name
     * enables start and delete; a started one enables only delete. When setSelection is true the
     * table selection follows the name; loadSettingsFrom and listAltered pass false so a selection
     * change does not feed back into valueChanged.
     */
    public void checkEnabled(boolean setSelection) {
        demoUrlPanel.updateDemoURL(demoName.getText());

        deletePresentation.setEnabled(false);

        String name = demoName.getText().trim();
        DemoInfo existingDemo = getDemoByName(name);
        if (existingDemo == null) {
            startPresentation.setEnabled(name.length() > 0);
            registerPresentation.setEnabled(name.length() > 0 && !(privateListed.isSelected()));
            if (setSelection)
                registeredTable.clearSelection();
        } else {
            // The index comes from the sorted wrapper because it must match table rows.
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

    public void updateList() {
        try {
            // Before setTechClient nothing is fetched, so the list stays empty.
            if (client == null) {
                return;
            }

            DemoInfo infos[] = client.getPresentationList();
            // Replaces the list's contents with the server's array; the sorted wrapper and table
            // are built over this list.
            demoInfoList.makeEqualTo(infos);
            setEnabled(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the form from a stored entry; privateListed is left as it is, since it is not copied
     * from info.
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
     * Clearing the selection reports row -1, which is ignored, so the form keeps its current
     * values.
     */
    public void valueChanged(ListSelectionEvent e) {
        int selectedRow = registeredTable.getSelectedRow(); // sorted 
        if (selectedRow >= 0) {
            DemoInfo info = (DemoInfo) sortedDemoInfoList.get(selectedRow);
            if (info != null) {
                loadSettingsFrom(info);
            }
        }
    }

    public void linkDead(NodeLink link, String reason) {
        // Only report the lost link when the presentation was not ended on purpose; after a
        // deliberate end the form was already restored.
        if (!expectToEnd) {
            // Only report the lost link when the presentation was not ended on purpose
            SHGlassOptionPane.showErrorDialog(rpc,
                    Language.get("PRESENTATION_KILLED"),
                    Language.get("PRESENTATION_KILLED_TITLE"),
                    ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"),
                    Language.get("CLOSE"));

            initToNoPresentation();
        }
    }

    /**
     * Transient link states need no UI change here; only linkDead resets the form.
     */
    public void linkDown(NodeLink link, Throwable reason) {
    }

    public void linkOK(NodeLink link) {
    }

    /**
     * Re-evaluates buttons against the new contents without moving the table selection.
     */
    public void listAltered(ListEvent listEvent) {
        checkEnabled(false);
    }
}

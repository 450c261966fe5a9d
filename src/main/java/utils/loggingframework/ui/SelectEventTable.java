/*
 * Builds a scrollable checklist of log events, with one table per group title from
 * EventRepository.INSTANCE, stacked in a TitledListView. Each event is wrapped in a
 * LogEventWrapper, and the table's first column is built from the wrapper's isChecked field. The
 * selection is read back by scanning every wrapper, group by group. initList must run before
 * initUI because the tables and their titles come from the lists it fills. setSelectedEvents
 * presets the checks by clearing every flag and then marking the given IDs.
 */
package utils.loggingframework.ui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import utils.loggingframework.events.EventRepository;
import utils.loggingframework.events.LogEvent;
import utils.swing.components.SHJTable;
import utils.swing.components.TitledListView;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;

public class SelectEventTable {
    private JComponent component;
    private JTable[] tables;
    /**
     * Holds one SimpleList per group, in the same order as groupTitles, so index i here, in tables
     * and in groupTitles refers to the same group.
     */
    private ArrayList<SimpleList<LogEventWrapper>> eventWrapperLists = new ArrayList<SimpleList<LogEventWrapper>>();
    private ResourceBundle bundle;
    private String[] groupTitles;

    public SelectEventTable(ResourceBundle bundle) {
        this.bundle = bundle;
        initList();
        initUI();
    }

    /**
     * Adds the listener to every group table, so tables must already be built by initUI, which the
     * constructor does.
     */
    public void addMouseListener(MouseListener listener){
        for (int i=0; i < tables.length; i++){
            tables[i].addMouseListener(listener);
        }
    }


    private void initList() {
        groupTitles = EventRepository.INSTANCE.getGroupTitles();

        // Replaces the list from the field initializer, so running initList again would drop all
        // existing wrappers and their checked state.
        this.eventWrapperLists = new ArrayList<SimpleList<LogEventWrapper>>();
        for (int i=0; i < groupTitles.length; i++){

            String title = groupTitles[i];
            SimpleList<LogEventWrapper> eventWrapperList = new SimpleList<LogEventWrapper>();
            LogEvent[] events = EventRepository.INSTANCE.getEventInstances(title);
            for (int ii = 0; ii < events.length; ii++) {
                LogEventWrapper wrapper = new LogEventWrapper(events[ii]);
                eventWrapperList.add(wrapper);
            }

            eventWrapperLists.add(eventWrapperList);

        }
    }


    public JComponent getScrollPaneComponent() {
        return component;
    }

    private JTable createTableComponentForGroup(SimpleList eventWrapperList){

        // Maps the two columns by name to LogEventWrapper fields. isChecked has initial width 0
        // and is editable; event has width 550 and is read-only; both headers are empty strings.
        TableStructure ts = TableStructure.createTableStructure(LogEventWrapper.class,
                new String[]{"isChecked", "event"},
                new String[]{"", ""},
                new int[]{0, 550},
                new boolean[]{true, false});

        // Setting both the minimum and maximum width to 40 keeps the checkbox column at a fixed
        // width.
        ts.setMaxWidths(new int[]{40, -1});
        ts.setMinWidths(new int[]{40, -1});

        SimpleTableModel slm = new SimpleTableModel(eventWrapperList, ts);
        SHJTable table = new SHJTable(0, ts.getColumnCount());
        table.setTableHeader(null);

        // make sure each row is high enough to display the checkbox
        if (table.getRowHeight() < QuaneVikLookAndFeel.scale(18)) {
            // Rows shorter than the scaled 18 are raised to the scaled 22, not just to 18, which
            // leaves some margin around the checkbox.
            table.setRowHeight(QuaneVikLookAndFeel.scale(22));
        }
        table.setModel(slm);
        table.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
        ts.initTableDimensions(table);
        table.addFocusListener(removeSelectionFocusListener);
        table.setFocusable(false);
        table.setCellSelectionEnabled(false);

        return table;
    }

    public void initUI() {
        TitledListView.ListItem[] listItems = new TitledListView.ListItem[eventWrapperLists.size()];

        tables = new JTable[eventWrapperLists.size()];

        // listItems and tables are sized from eventWrapperLists, and initList adds one list per
        // group title, so groupTitles[i] is the caption for tables[i].
        for (int i=0; i < listItems.length; i++){
            tables[i] = createTableComponentForGroup(eventWrapperLists.get(i));
            listItems[i] = new TitledListView.ListItem(groupTitles[i], tables[i]);
        }

        TitledListView tlv = new TitledListView(listItems){
            protected JComponent getTitleComponentFor(TitledListView.ListItem item) {
                // The two leading spaces indent the group title from the left edge.
                JLabel label = new JLabel("  "+item.groupTitle);
                label.setFont(SHStyle.largeFont);
                label.setOpaque(true);
                label.setBorder(SHBorderFactory.createEmptyBorder(15, 0, 5, 0));
                return label;
        }
        };

        // A single scroll pane wraps all the groups, so one scroll bar moves through every table.
        component = new JScrollPane(tlv.getRootComponent());


    }

    class LogEventWrapper {

        boolean isChecked = false;

        LogEvent event;

        public LogEventWrapper(LogEvent event) {
            this.event = event;
        }
    }

    /**
     * Demo that shows the event tables in a 500 by 500 frame. The null bundle is only stored by
     * the constructor.
     */
    public static void main(String args[]) throws InterruptedException {
        JFrame frame = new JFrame();
        frame.setSize(500, 500);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        SelectEventTable table = new SelectEventTable(null);

        frame.getContentPane().add(table.getScrollPaneComponent());

        frame.setVisible(true);

        Thread.sleep(5000);

    }

    /**
     * Walks the groups in list order and the rows in row order, so the result follows the display
     * order. When nothing is checked it returns an empty array, not null.
     */
    public LogEvent[] getSelectedEventInstances() {
        ArrayList<LogEvent> result = new ArrayList<LogEvent>();
        for (SimpleList<LogEventWrapper> eventWrapperList: eventWrapperLists) {
            for (LogEventWrapper wrapper: eventWrapperList) {
                if (wrapper.isChecked) {
                    result.add(wrapper.event);
                }
            }
          }

        return result.toArray(new LogEvent[0]);
    }

    /**
     * Derived from getSelectedEventInstances, so the IDs are in the same order as the checked
     * events.
     */
    public String[] getSelectedEventIDs() {
        ArrayList<String> result = new ArrayList<String>();

        for (LogEvent event : this.getSelectedEventInstances()) {
            result.add(event.getID());
        }

        return result.toArray(new String[0]);
    }


    /**
     * Manages removing the selection from a table
     */
    class RemoveSelectionFocusListener implements FocusListener {

        public RemoveSelectionFocusListener() {
            super();
        }

        public void focusGained(FocusEvent e) {
        }

        public void focusLost(FocusEvent e) {
            // The cast holds because this listener is only added to tables built in
            // createTableComponentForGroup.
            JTable table = (JTable) e.getSource();
            table.getSelectionModel().clearSelection();
        }
    }
    private RemoveSelectionFocusListener removeSelectionFocusListener = new RemoveSelectionFocusListener();


    /**
     * Checks only the first wrapper whose event ID equals id, then returns. An unknown id changes
     * nothing.
     */
    private void selectEvent(String id) {
        for (SimpleList<LogEventWrapper> eventWrapperList: eventWrapperLists) {
            for (LogEventWrapper wrapper: eventWrapperList) {
                if (wrapper.event.getID().equals(id)) {
                    wrapper.isChecked = true;
                    return;
                }
            }
        }
    }


    private void deselectAll() {
        for (SimpleList<LogEventWrapper> eventWrapperList: eventWrapperLists) {
            for (LogEventWrapper wrapper: eventWrapperList) {
                wrapper.isChecked = false;
            }
        }
    }

    /**
     * All flags are cleared first, so the checked set becomes exactly the IDs found. A null array
     * leaves every event unchecked, and IDs with no matching event are ignored.
     */
    public void setSelectedEvents( String[] logEventIDs) {
        deselectAll();

        if (logEventIDs == null) {
            return;
        }

        for (String logID: logEventIDs) {
            selectEvent(logID);
        }
    }
}

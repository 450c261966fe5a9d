/*
 * Shows every log event from EventRepository as checkbox tables, one per group title, stacked
 * under large title labels inside one scroll pane. Each event is wrapped in a LogEventWrapper, and
 * the editable first column is tied by name to that wrapper's isChecked flag.
 * getSelectedEventInstances and getSelectedEventIDs read the flags back across all groups, while
 * setSelectedEvents clears every flag and then sets the ones whose IDs match. initList must run
 * before initUI, because initUI builds one table per list that initList created.
 */
package utils.loggingframework.ui;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

import utils.loggingframework.events.EventRepository;
import utils.loggingframework.events.LogEvent;
import utils.swing.components.SHJTable;
import utils.swing.components.TitledListView;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.renderers.BackgroundColorCellRendererWrapper;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.EditableTableStructure;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TypedSupplier;

public class SelectEventTable {
    private JComponent component;
    /**
     * Holds one table per group, at the same index as groupTitles and eventWrapperLists.
     */
    private JTable[] tables;
    private ArrayList<SimpleList<LogEventWrapper>> eventWrapperLists = new ArrayList<>();
    private String[] groupTitles;
    private RemoveSelectionFocusListener removeSelectionFocusListener = new RemoveSelectionFocusListener();
    /**
     * Overwritten by each table that is built, so it ends up holding the last group's renderer.
     */
    private BackgroundBooleanRenderer booleanRenderer;

    public SelectEventTable() {
        initList();
        initUI();
    }

    /**
     * The same listener instance is added to every group's table.
     */
    public void addMouseListener(MouseListener listener) {
        for (JTable table : tables) {
            table.addMouseListener(listener);
        }
    }

    private void initList() {
        groupTitles = EventRepository.INSTANCE.getGroupTitles();
        // Rebuilt here so that index i of this list always matches groupTitles[i].
        eventWrapperLists = new ArrayList<>();
        for (String title : groupTitles) {
            SimpleList<LogEventWrapper> eventWrapperList = new SimpleList<>();
            LogEvent[] events = EventRepository.INSTANCE.getEventInstances(title);
            for (LogEvent event : events) {
                // Every event starts unchecked.
                LogEventWrapper wrapper = new LogEventWrapper(event);
                eventWrapperList.add(wrapper);
            }
            eventWrapperLists.add(eventWrapperList);
        }
    }

    public JComponent getScrollPaneComponent() {
        return component;
    }

    /**
     * Builds a two-column table, with a checkbox read from isChecked and a read-only event column;
     * the checkbox column's minimum and maximum widths are both 40, and the event column gets -1
     * in each width setting.
     */
    private JTable createTableComponentForGroup(SimpleList eventWrapperList) {
        EditableTableStructure<LogEventWrapper> ts = new EditableTableStructure<>(
                Arrays.asList(new TypedSupplier[]{
                        new TypedSupplier<>(LogEventWrapper::isChecked, Boolean.class),
                        new TypedSupplier<>(LogEventWrapper::getEvent, LogEvent.class)
                }),
                null,
                new int[]{0, -1});
        // Only the first column is editable; the names link each column to a LogEventWrapper
        // property.
        ts.setEditable(LogEventWrapper.class, new boolean[]{true, false}, new String[]{"isChecked", "event"});
        ts.setMaxWidthsAndScale(new int[]{40, -1});
        ts.setMinWidthsAndScale(new int[]{40, -1});
        SimpleTableModel slm = new SimpleTableModel<>(eventWrapperList, ts);
        SHJTable table = new SHJTable(0, ts.getColumnCount());
        // The header is removed because each group's title is shown by a TitledListView label
        // instead.
        table.setTableHeader(null);
        // A row height below the scaled threshold of 26 is replaced by SHStyle's condensed height,
        // while taller defaults are left unchanged.
        if (table.getRowHeight() < QuaneVikLookAndFeel.scale(26)) {
            table.setRowHeight(SHStyle.ROW_HEIGHT_CONDENSE);
        }
        booleanRenderer = new BackgroundBooleanRenderer(table.getDefaultRenderer(Boolean.class));
        table.setDefaultRenderer(Boolean.class, booleanRenderer); // gives the checkbox column alternating row colours
        table.setModel(slm);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        ts.initTableDimensions(table);
        // Focus and cell selection are switched off below, and this listener still clears any row
        // selection when a table loses focus.
        table.addFocusListener(removeSelectionFocusListener);
        table.setFocusable(false);
        table.setCellSelectionEnabled(false);
        return table;
    }

    public void initUI() {
        TitledListView.ListItem[] listItems = new TitledListView.ListItem[eventWrapperLists.size()];
        tables = new JTable[eventWrapperLists.size()];
        for (int i = 0; i < listItems.length; i++) {
            tables[i] = createTableComponentForGroup(eventWrapperLists.get(i));
            listItems[i] = new TitledListView.ListItem(groupTitles[i], tables[i]);
        }
        // Title labels get a top matte line on every group except the first (index 0 gives a top
        // width of 0), always get a bottom line, and have empty padding of 15 above and 5 below.
        TitledListView tlv = new TitledListView(listItems) {
            @Override
            protected JComponent getTitleComponentFor(int index, ListItem item) {
                JLabel label = new JLabel("  " + item.groupTitle);
                label.setFont(SHStyle.largeFont);
                label.setOpaque(true);
                label.setBorder(SHBorderFactory.createCompoundBorder(
                        SHBorderFactory.createMatteBorder(index == 0 ? 0 : 1, 0, 1, 0, UIManager.getColor("controlShadow")),
                        SHBorderFactory.createEmptyBorder(15, 0, 5, 0)));
                return label;
            }
        };
        component = new JScrollPane(tlv.getRootComponent());
    }

    /**
     * Enables or disables every group table; the checkbox renderer then enables or disables its
     * component to match.
     */
    public void setEnabled(boolean canManageAlerts) {
        for (JTable table : tables) {
            table.setEnabled(canManageAlerts);
        }
    }

    /**
     * A mutable holder that pairs one event with its checked flag, which the table edits and the
     * selection methods read and write.
     */
    class LogEventWrapper {
        boolean isChecked = false;
        LogEvent event;

        public LogEventWrapper(LogEvent event) {
            this.event = event;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public LogEvent getEvent() {
            return event;
        }
    }

    /**
     * Walks the groups in order and the rows in order, so the results follow display order; the
     * result is an empty array when nothing is checked.
     */
    public LogEvent[] getSelectedEventInstances() {
        ArrayList<LogEvent> result = new ArrayList<>();
        for (SimpleList<LogEventWrapper> eventWrapperList : eventWrapperLists) {
            for (LogEventWrapper wrapper : eventWrapperList) {
                if (wrapper.isChecked == true) {
                    result.add(wrapper.event);
                }
            }
        }
        return result.toArray(new LogEvent[0]);
    }

    public String[] getSelectedEventIDs(){
        ArrayList<String> result = new ArrayList<>();
        // Keeps the same order as getSelectedEventInstances.
        for (LogEvent event : getSelectedEventInstances()) {
            result.add(event.getID());
        }
        return result.toArray(new String[0]);
    }

    class RemoveSelectionFocusListener extends FocusAdapter {
        @Override
        public void focusLost(FocusEvent e) {
            // The cast holds because this listener is only added to the group tables.
            JTable table = (JTable) e.getSource();
            table.getSelectionModel().clearSelection();
        }
    }

    /**
     * Checks only the first wrapper whose event ID equals id and then stops; an id that matches
     * nothing changes nothing.
     */
    private void selectEvent(String id){
        for (SimpleList<LogEventWrapper> eventWrapperList : eventWrapperLists) {
            for (LogEventWrapper wrapper : eventWrapperList) {
                if(wrapper.event.getID().equals(id)) {
                    wrapper.isChecked = true;
                    return;
                }
            }
        }
    }

    private void deselectAll(){
        for (SimpleList<LogEventWrapper> eventWrapperList : eventWrapperLists) {
            for (LogEventWrapper wrapper : eventWrapperList) {
                wrapper.isChecked = false;
            }
        }
    }

    /**
     * Example: given IDs a and b while c is checked, all flags are cleared first and then a and b
     * are set, which leaves c unchecked; null only clears.
     */
    public void setSelectedEvents(String[] logEventIDs){
        deselectAll();
        if(logEventIDs != null) {
            for (String logID : logEventIDs) {
                selectEvent(logID);
            }
        }
    }

    /**
     * Wraps the table's default Boolean renderer so checkbox cells get the alternate row colour on
     * odd rows and the table background on even rows; for example, row 1 is alternate and row 2 is
     * plain.
     */
    class BackgroundBooleanRenderer extends BackgroundColorCellRendererWrapper
    {
        public BackgroundBooleanRenderer(TableCellRenderer defaultRenderer) {
            super(defaultRenderer);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if(row % 2 != 0) {
                if(table.isEnabled()) {
                    setBackgroundColor(UIManager.getColor("Table.alternateRowColor"));
                } else {
                    setBackgroundColor(UIManager.getColor("Table.alternateRowColor"));
                }
            } else {
                setBackgroundColor(table.getBackground());
            }
            Component tableCellRendererComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Enabling or disabling the cell component with the table makes the checkboxes look
            // disabled after setEnabled(false).
            tableCellRendererComponent.setEnabled(table.isEnabled());
            return tableCellRendererComponent;
        }
    }
}

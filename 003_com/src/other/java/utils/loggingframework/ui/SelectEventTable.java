/*
 * Builds a scrollable selector in which every log event known to the EventRepository appears as a
 * row with a check box, with one table per group. The constructor first reads the group titles and
 * wraps each group's event instances in LogEventWrapper objects. It then builds one table per
 * group on those wrapper lists and stacks the tables under title labels inside a JScrollPane. The
 * wrapper lists are the shared state: the tables are built on them, and the selection getters and
 * setSelectedEvents read and write the same isChecked flags.
 */
package utils.loggingframework.ui;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;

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
import utils.swing.components.TitledListView.ListItem;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.renderers.BackgroundColorCellRendererWrapper;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;

/**
 * this class creates a graphical component that can be used to select LogEvents
 * of all implementations
 * 
 */
public class SelectEventTable {

	private JComponent component;

	/**
	 * One table per group, in the same order as groupTitles and eventWrapperLists, so index i
	 * refers to the same group in all three.
	 */
	private JTable[] tables;

	private ArrayList<SimpleList<LogEventWrapper>> eventWrapperLists = new ArrayList<SimpleList<LogEventWrapper>>();

	private String[] groupTitles;

	private RemoveSelectionFocusListener removeSelectionFocusListener = new RemoveSelectionFocusListener();
	
	/**
	 * Each table gets its own renderer; this field keeps only the one created for the last table
	 * built.
	 */
	private BackgroundBooleanRenderer booleanRenderer;

	/**
	 * create the table. After creation is finished, call
	 * {@link #getScrollPaneComponent} to retrieve a swing compoenent
	 */
	public SelectEventTable() {
		// initList must run first, because initUI sizes its arrays from eventWrapperLists and
		// reads groupTitles by the same index.
		initList();
		initUI();
	}

	/**
	 * add a {@link MouseListener} to the table (all sub-tables)
	 * 
	 * @param listener
	 * 
	 */
	public void addMouseListener(MouseListener listener) {
		// Only the tables that exist when this is called receive the listener; a later call to
		// initUI creates a new array of tables.
		for (JTable table : tables)
			table.addMouseListener(listener);
	}

	private void initList() {
		groupTitles = EventRepository.INSTANCE.getGroupTitles();
		// Starts from an empty list, and wrapper lists are appended in groupTitles order, which
		// initUI relies on when pairing titles with tables.
		eventWrapperLists = new ArrayList<>();
		for (String title : groupTitles) {
			SimpleList<LogEventWrapper> eventWrapperList = new SimpleList<>();
			LogEvent[] events = EventRepository.INSTANCE.getEventInstances(title);
			for (LogEvent event : events) {
				LogEventWrapper wrapper = new LogEventWrapper(event);
				eventWrapperList.add(wrapper);
			}
			eventWrapperLists.add(eventWrapperList);
		}
	}

	/**
	 * get the scroll-pane component that includes the tables
	 */
	public JComponent getScrollPaneComponent() {
		return component;
	}

	private JTable createTableComponentForGroup(SimpleList eventWrapperList) {
		// Columns are bound to the wrapper fields named isChecked and event, with empty header
		// texts since the header is removed below.
		TableStructure ts = TableStructure.createTableStructure(LogEventWrapper.class,
				new String[] { "isChecked", "event" }, new String[] { "", "" }, new int[] { 0, -1 },
				new boolean[] { true, false });
		// Equal minimum and maximum widths pin the check box column to a scaled 40 pixels.
		ts.setMaxWidths(new int[] { QuaneVikLookAndFeel.scale(40), -1 });
		ts.setMinWidths(new int[] { QuaneVikLookAndFeel.scale(40), -1 });
		SimpleTableModel slm = new SimpleTableModel(eventWrapperList, ts);
		SHJTable table = new SHJTable(0, ts.getColumnCount());

		table.setTableHeader(null);

		// Raises the row height to a scaled 26 only when the current height is smaller, so a
		// larger look-and-feel height is kept.
		if (table.getRowHeight() < QuaneVikLookAndFeel.scale(26)) {
			table.setRowHeight(QuaneVikLookAndFeel.scale(26));
		}

		// Wraps the table's existing Boolean renderer so the check box cell keeps its default
		// rendering but gets the striped row background.
		booleanRenderer = new BackgroundBooleanRenderer(table.getDefaultRenderer(Boolean.class));
		table.setDefaultRenderer(Boolean.class, booleanRenderer);
		table.setModel(slm);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		table.setBorder(SHBorderFactory.createMatteBorder(1, 0, 1, 0, UIManager.getColor("controlShadow")));

		ts.initTableDimensions(table);

		// Clears any row selection when the table loses focus.
		table.addFocusListener(removeSelectionFocusListener);
		table.setFocusable(false);
		table.setCellSelectionEnabled(false);
		return table;
	}

	/**
	 * initialize the ui
	 */
	public void initUI() {
		// Builds one table and one titled item per wrapper list; listItems[i] pairs groupTitles[i]
		// with tables[i].
		ListItem[] listItems = new ListItem[eventWrapperLists.size()];
		tables = new JTable[eventWrapperLists.size()];

		for (int i = 0; i < listItems.length; i++) {
			tables[i] = createTableComponentForGroup(eventWrapperLists.get(i));
			listItems[i] = new ListItem(groupTitles[i], tables[i]);
		}

		TitledListView tlv = new TitledListView(listItems) {

			@Override
			protected JComponent getTitleComponentFor(ListItem item) {
				// The title label is opaque and prefixed with two spaces for a small left indent.
				JLabel label = new JLabel("  " + item.groupTitle);
				label.setFont(SHStyle.largeFont);
				label.setOpaque(true);
				label.setBorder(SHBorderFactory.createEmptyBorder(15, 0, 5, 0));
				return label;
			}
		};

		// Only the root of the titled list is wrapped, so all groups scroll together in one pane.
		component = new JScrollPane(tlv.getRootComponent());
	}

	/**
	 * Row object for one event: isChecked starts false and is the flag the selection methods read
	 * and write.
	 */
	class LogEventWrapper {

		public LogEventWrapper(LogEvent event) {
			super();
			this.event = event;
		}

		boolean isChecked = false;
		LogEvent event;
	}

	/**
	 * get all selected LogEvent instances
	 */
	public LogEvent[] getSelectedEventInstances() {
		// Collects checked events group by group in list order; returns an empty array when none
		// are checked.
		ArrayList<LogEvent> result = new ArrayList<>();
		for (SimpleList<LogEventWrapper> eventWrapperList : eventWrapperLists) {
			for (LogEventWrapper wrapper : eventWrapperList) {
				if (wrapper.isChecked) {
					result.add(wrapper.event);
				}
			}
		}
		return result.toArray(new LogEvent[0]);
	}

	/**
	 * get a list of ids of all selected {@link LogEvent}s
	 */
	public String[] getSelectedEventIDs() {
		ArrayList<String> result = new ArrayList<>();

		// IDs come out in the same order as getSelectedEventInstances returns the events.
		for (LogEvent event : getSelectedEventInstances()) {
			result.add(event.getID());
		}

		return result.toArray(new String[0]);
	}

	class RemoveSelectionFocusListener implements FocusListener {

		@Override
		public void focusGained(FocusEvent e) {
		}

		@Override
		public void focusLost(FocusEvent e) {
			// The cast holds because this listener is only added to tables in
			// createTableComponentForGroup.
			JTable table = (JTable) e.getSource();
			table.getSelectionModel().clearSelection();
		}

	}

	/**
	 * Checks only the first wrapper whose event ID equals id and then stops; an unknown id changes
	 * nothing.
	 */
	private void selectEvent(String id) {

		for (SimpleList<LogEventWrapper> eventWrapperList : eventWrapperLists) {
			for (LogEventWrapper wrapper : eventWrapperList) {
				if (wrapper.event.getID().equals(id)) {
					wrapper.isChecked = true;
					return;
				}
			}
		}

	}

	private void deselectAll() {
		for (SimpleList<LogEventWrapper> eventWrapperList : eventWrapperLists) {
			for (LogEventWrapper wrapper : eventWrapperList) {
				wrapper.isChecked = false;
			}
		}
	}

	/**
	 * set the selected events and deselect all others
	 * 
	 * @param logEventIDs
	 *            an array of event-ids that should be selected
	 * 
	 */
	public void setSelectedEvents(String[] logEventIDs) {
		// Clearing first means that a null or empty array leaves every event unchecked, and that
		// IDs from an earlier call do not stay checked.
		deselectAll();

		if (logEventIDs == null) {
			return;
		}

		for (String logID : logEventIDs) {
			selectEvent(logID);
		}

	}

	class BackgroundBooleanRenderer extends BackgroundColorCellRendererWrapper {

		public BackgroundBooleanRenderer(TableCellRenderer defaultRenderer) {
			super(defaultRenderer);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// Odd rows use the look-and-feel's alternate row colour and even rows the table
			// background; row 3 gets the alternate colour, row 4 the table's own.
			this.setBackgroundColor(row % 2 != 0 ? UIManager.getColor("Table.alternateRowColor") : table.getBackground());
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}

	}

}

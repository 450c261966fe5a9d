/*
 * Shows the active sessions of one machine group as a sortable Swing table, one row per session,
 * picking technician sessions, remote work sessions, or both merged by start time according to the
 * view mode. The constructor builds the backing session list from the group's machines first, then
 * the model, sorter and renderers over a filter wrapper of that list, and only then registers the
 * table with a shared repainter that repaints every live table on each timer tick. Later machine
 * and session callbacks all go through machinesChanged, which removes and inserts rows in place
 * instead of rebuilding. Selection changes and select-all are passed on to the panel's groups
 * list, and a press in the terminate column asks for confirmation before ending the session.
 */
package com.syrorio.shelp.tech.access.contents.table.sessions.technicians;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.TechThreadPool;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.contents.table.AbstractMachineTable;
import com.syrorio.shelp.tech.access.contents.table.IndexedAbstractSession;
import com.syrorio.shelp.tech.access.contents.table.MachineTable;
import com.syrorio.shelp.tech.access.contents.table.MachineTableRowSorter;
import com.syrorio.shelp.tech.access.contents.table.TableGroupList;
import com.syrorio.shelp.tech.access.contents.table.TableGroupPanel;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;
import com.syrorio.shelp.tech.hierarchy.ui.SelectionUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import utils.progtools.comparators.IPComparator;
import utils.swing.SwingUtil;
import utils.swing.components.SHJTable;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.renderers.BorderedTableCellRendererWrapper;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.IdentityTypedSupplier;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;
import utils.swing.utils.SwingRepaintTimer;

/**
 * Uses the group, table, model, tableGroupPanel and accessPanelListener fields of
 * AbstractMachineTable; group supplies the machines whose sessions become rows.
 */
public class SessionsTable extends AbstractMachineTable {

	/**
	 * One instance serves every SessionsTable; it holds weak references, so registering a table
	 * does not keep it alive.
	 */
	private static final SessionsTableDurationRepainter durationRepainter = new SessionsTableDurationRepainter();

	/**
	 * Fixed at construction; it decides which sessions become rows both here and in
	 * machinesChanged, and it is also handed to the row sorter.
	 */
	private final TableGroupList.SessionsViewMode sessionsViewMode;
	/**
	 * Unfiltered backing list of rows; the renderer receives this list, while the table model is
	 * built on filterList, which wraps it.
	 */
	private SimpleList<IndexedAbstractSession> sessionsList;
	private FilterWrapper<IndexedAbstractSession> filterList;
	private SessionsTableRenderer sessionTableRenderer;

	private TableRowSorter<TableModel> tableRowSorter;
	private MachineTable.MachineSorter machineSorter = new MachineTable.MachineSorter();
	/**
	 * Column count seen by the last sortByColumn call; starting at 0 means the first call with any
	 * visible columns resets the sorter's structure.
	 */
	private int prevColumnCount = 0;

	public SessionsTable(MachineTreeModel model, MachineGroup group, AccessPanelListener accessPanelListener, TableGroupPanel tableGroupPanel,
			boolean showMachineIcons, TableGroupList.SessionsViewMode sessionsViewMode) {
		super(group, accessPanelListener, tableGroupPanel);

		this.sessionsViewMode = sessionsViewMode;

		//must be done before initUI, which uses the sessions list
		initSessionsList();

		initUI(showMachineIcons);

		// Done last, so the timer can only reach a table whose UI is already built.
		durationRepainter.addSessionsTable(this);
	}

	/**
	 * Creates the list pair once, then refills sessionsList inside a batch; endBatch sits in
	 * finally so the batch is closed even if reading a machine throws.
	 */
	private void initSessionsList() {
		if (sessionsList == null) {
			sessionsList = new SimpleList<>();
			filterList = new FilterWrapper<>(sessionsList);
		}

		sessionsList.startBatch();
		try {
			if (sessionsList.size() > 0) sessionsList.clear();

			// index is the machine's position in the group and is stored in every row built for
			// that machine.
			for (int index = 0; index < group.getElements().size(); index++) {
				Machine machine = group.getElements().get(index);

				// The flag picks the session kind: true gives technician sessions, false remote
				// work sessions, matching how the view modes use them below; the loops are bounded
				// by these counts.
				int technicianSessionCount = machine.getActiveSessionCount_ClientOnly(true);
				int rwSessionCount = machine.getActiveSessionCount_ClientOnly(false);

				// Two-pointer merge of the two lists by start time; the comparison is strict, so
				// on equal start times the remote work session goes first. Example: technician
				// starts 10 and 30, remote work starts 20, giving rows 10, 20, 30 with total
				// values 0, 1, 2.
				if (sessionsViewMode == TableGroupList.SessionsViewMode.MODE_BOTH_SESSIONS) {

					//order the technician and remote work sessions by start time
					int technicianIndex = 0;
					int rwIndex = 0;

					ArrayList<AccessSession> techSessions = machine.getActiveSessions_ClientOnly(true);
					ArrayList<AccessSession> rwSessions = machine.getActiveSessions_ClientOnly(false);

					// One row per iteration; once one kind is used up, its next value stays null
					// and the remaining branches take the other kind.
					for (int total = 0; total < technicianSessionCount + rwSessionCount; total++) {
						AbstractSession nextTechSession = null;
						AbstractSession nextRWSession = null;

						if (technicianIndex < technicianSessionCount) nextTechSession = techSessions.get(technicianIndex);
						if (rwIndex < rwSessionCount) nextRWSession = rwSessions.get(rwIndex);

						if (nextTechSession != null && nextRWSession != null) {
							if (nextTechSession.getStartTime() < nextRWSession.getStartTime()) {
								sessionsList.add(new IndexedAbstractSession(index, total, nextTechSession, machine));
								technicianIndex++;
							}
							else {
								sessionsList.add(new IndexedAbstractSession(index, total, nextRWSession, machine));
								rwIndex++;
							}
						}
						else if (nextTechSession != null) {
							sessionsList.add(new IndexedAbstractSession(index, total, nextTechSession, machine));
							technicianIndex++;
						}
						else {
							sessionsList.add(new IndexedAbstractSession(index, total, nextRWSession, machine));
							rwIndex++;
						}
					}

				}

				// Single-kind modes number sessions by their position within that kind only,
				// unlike the merged mode, which numbers across both kinds.
				if (sessionsViewMode == TableGroupList.SessionsViewMode.MODE_TECHNICIAN_SESSIONS) {
					ArrayList<AccessSession> sessions = machine.getActiveSessions_ClientOnly(true);

					for (int sessionIndex = 0; sessionIndex < technicianSessionCount; sessionIndex++) {
						AbstractSession session = sessions.get(sessionIndex);
						sessionsList.add(new IndexedAbstractSession(index, sessionIndex, session, machine));
					}
				}

				else if (sessionsViewMode == TableGroupList.SessionsViewMode.MODE_REMOTE_WORK_SESSIONS) {
					ArrayList<AccessSession> sessions = machine.getActiveSessions_ClientOnly(false);

					for (int sessionIndex = 0; sessionIndex < rwSessionCount; sessionIndex++) {
						AbstractSession session = sessions.get(sessionIndex);
						sessionsList.add(new IndexedAbstractSession(index, sessionIndex, session, machine));
					}
				}
			}
		} finally {
			sessionsList.endBatch();
		}
	}

	private void initUI(boolean showMachineIcons) {
		//set up the UI widgets of the panel
		TableStructure<Machine> ts= new TableStructure<Machine>(new IdentityTypedSupplier<Machine>(Machine.class), Language.get("REMOTE_MACHINE"));
		// The model reads filterList, so row counts and isEmpty follow the filtered view of
		// sessionsList.
		model = new SimpleTableModel<IndexedAbstractSession>(filterList, ts);

		table = new SHJTable(model) {
			@Override
			public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
				SelectionUtil<MachineGroup, Machine> model = SessionsTable.this.tableGroupPanel.getGroupsList().getSelectionModel();
				model.changeSelection(SessionsTable.this.tableGroupPanel, rowIndex, toggle, extend);

				super.changeSelection(rowIndex, columnIndex, toggle, extend);
			}

			@Override
			protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
			{
				// Only a binding that was actually handled is examined; when it is the table's
				// select-all action, every other table in the groups list is selected too.
				boolean result = super.processKeyBinding(ks, e, condition, pressed);
				if (result)
				{
					InputMap map = getInputMap(condition);
					ActionMap am = getActionMap();
					if (map != null &&  am != null && isEnabled())
					{
						Object binding = map.get(ks);
						if (binding.equals("selectAll"))
						{
							SessionsTable.this.tableGroupPanel.getGroupsList().selectAllExceptIn(SessionsTable.this.tableGroupPanel);
						}
					}
				}
				return result;
			}
		};

		//add a table row sorter to the table
		tableRowSorter = new MachineTableRowSorter(model, null, sessionsViewMode);

		// Makes the sorter re-sort whenever rows are inserted or removed, so incremental updates
		// from machinesChanged keep the current order.
		tableRowSorter.setSortsOnUpdates(true);
		table.setRowSorter(tableRowSorter);

		// Set comparator for each column
		for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
			// Every column starts with the machine comparator; sortByColumn later gives the IP
			// columns their own comparator.
			tableRowSorter.setComparator(i, machineSorter);
		}

		// The list is created as an ArrayList, so the cast always holds; the initial order is
		// column 0 ascending.
		List <? extends RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
		ArrayList<RowSorter.SortKey> sortKeysCasted = (ArrayList<RowSorter.SortKey>) sortKeys;
		sortKeysCasted.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
		tableRowSorter.setSortKeys(sortKeysCasted);

		// forward selection changes to the groups list
		table.getSelectionModel().addListSelectionListener(new MachineSelectionListener());

		//set up table appearance
		table.setRowHeight(QuaneVikLookAndFeel.scale(27));

		sessionTableRenderer = new SessionsTableRenderer(this.tableGroupPanel, showMachineIcons, sessionsList, accessPanelListener.getTechClient());

		//add extra spacing to the left of the table entries
		BorderedTableCellRendererWrapper wrapper = new BorderedTableCellRendererWrapper(sessionTableRenderer,
				SHBorderFactory.createEmptyBorder(0, 7, 0, 0));

		//add the renderers to the table
		table.setDefaultRenderer(Object.class, wrapper);
		// Both default renderers are the bordered wrapper, so Object and String cells get the same
		// 7-pixel left inset.
		table.setDefaultRenderer(String.class, wrapper);

		//the only column with action to take is the terminate session column
		table.addMouseListener(new TerminateAdapter());
	}

	/**
	 * Initiates the sorting of the machines in the table.
	 * @param columnToSortBy The column index to sort by.
	 * @param ascending Indicates whether to sort in ascending or descending order. This is the default sorting order; reverse it
	 * by setting ascending as false.
	 */
	@Override
	public void sortByColumn(int columnToSortBy, boolean ascending) {

		// modelStructureChanged makes TableRowSorter drop its comparators and sort keys, which is
		// why every comparator is set again below, after this reset.
		if (SessionTableColumns.columnsToShow != prevColumnCount) { // Check if new column was added/removed in case user modifies contents of table column view
			prevColumnCount = SessionTableColumns.columnsToShow;
			tableRowSorter.modelStructureChanged();
		}

		List <? extends RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
		ArrayList<RowSorter.SortKey> sortKeysCasted = (ArrayList<RowSorter.SortKey>) sortKeys;

		sortKeysCasted.add(new RowSorter.SortKey(columnToSortBy, ((ascending) ? SortOrder.ASCENDING : SortOrder.DESCENDING)));

		// Set comparator for each column
		for (int i = 0; i < SessionTableColumns.columnsToShow; i++) {
			// IP address columns are compared with IPComparator; all other visible columns use the
			// shared machine comparator.
			if (i == SessionTableColumns.getLanIPColumn() || i == SessionTableColumns.getWanIPColumn())
				tableRowSorter.setComparator(i, IPComparator.INSTANCE);
			else
				tableRowSorter.setComparator(i, machineSorter);
		}

		// Setting the keys triggers the sort with the comparators just installed.
		tableRowSorter.setSortKeys(sortKeysCasted);
	}

	public void groupsRemoved(MachineGroup parentGroup, MachineGroup[] removedChildren, int[] removedIndices) {
		//deliberately left empty: SessionsTable does not use the machine groups
	}

	public void groupsAdded(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) {
		//deliberately left empty: SessionsTable does not add machine groups
	}

	public void groupsChanged(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) {
		//deliberately left empty: SessionsTable does not add machine groups
	}

	public void machinesChanged(MachineGroup parent, Machine[] inserted, Machine[] removed, Machine[] updated, Machine.MachineChanges updateResults) {
		if (!parent.equals(group)) return; //do nothing if it's a subgroup

		ArrayList<AbstractSession> sessionsToRemove = null;
		ArrayList<AbstractSession> sessionsToAdd = null;

		// Without an explicit session delta, all sessions of inserted or removed machines are
		// used. For inserted machines that fallback takes the sessions shown in this view mode,
		// and for removed machines it takes technician sessions only (flag true).
		if (updateResults.sessionsAdded != null) sessionsToAdd = new ArrayList<>(updateResults.sessionsAdded);
		else if (inserted != null) {
			sessionsToAdd = new ArrayList<>();
			for (Machine m : inserted) {
				if (sessionsViewMode != TableGroupList.SessionsViewMode.MODE_REMOTE_WORK_SESSIONS) sessionsToAdd.addAll(m.getActiveSessions_ClientOnly(true));
				if (sessionsViewMode != TableGroupList.SessionsViewMode.MODE_TECHNICIAN_SESSIONS) sessionsToAdd.addAll(m.getActiveSessions_ClientOnly(false));
			}
		}
		if (updateResults.sessionsRemoved != null) sessionsToRemove = new ArrayList<>(updateResults.sessionsRemoved);
		else if (removed != null) {
			sessionsToRemove = new ArrayList<>();
			for (Machine m : removed) {
				sessionsToRemove.addAll(m.getActiveSessions_ClientOnly(true));
			}
		}

		// Scans backwards so that removing an entry does not shift the positions still to be
		// visited; every row whose session equals a removed one is dropped.
		if (sessionsToRemove != null) {
			for (AbstractSession session : sessionsToRemove) {
				for (int i = sessionsList.size() - 1; i >= 0; i--) {
					IndexedAbstractSession existingSession = sessionsList.get(i);

					if (session.equals(existingSession.session)) {
						sessionsList.remove(existingSession);
					}
				}
			}
		}

		// For each new session, finds the run of rows for the same remote machine and inserts
		// after the last of them. Example: rows A1, A2, B1 and a new A3: positions 0 and 1 match A
		// with other IDs, giving insert position 2 and sessionIndex 2; B1 then ends the run, so A3
		// goes between A2 and B1.
		if (sessionsToAdd != null) {
			for (AbstractSession session : sessionsToAdd) {
				int indexToInsertAt = -1;
				int sessionIndex = 0;
				boolean alreadyExists = false;

				for (int i = 0; i < sessionsList.size(); i++) {
					IndexedAbstractSession existingSession = sessionsList.get(i);

					if (existingSession.remoteMachine.equals(session.getRemoteMachine())) {
						// A row for the same machine with the same session ID marks a duplicate,
						// and the session is skipped.
						if (!existingSession.session.getSessionID().equals(session.getSessionID())) {
							indexToInsertAt = i+1;
							sessionIndex++;
							continue;
						}
						else {
							alreadyExists = true;
							break;
						}
					}
					else if (indexToInsertAt == -1) {
						// Rows of other machines before the machine's run are passed over; a row
						// of another machine after the run has started reaches the break and ends
						// the search.
						continue;
					}

					break;
				}

				if (!alreadyExists) {
					IndexedAbstractSession indexedAbstractSession = new IndexedAbstractSession(indexToInsertAt, sessionIndex, session, (Machine) session.getRemoteMachine());

					// -1 means the machine has no rows yet, so the session is appended at the end.
					if (indexToInsertAt == -1 || indexToInsertAt == sessionsList.size()) {
						sessionsList.add(indexedAbstractSession);
					}
					else {
						sessionsList.add(indexToInsertAt, indexedAbstractSession);
					}
				}
			}
		}
	}

	@Override
	public boolean isEmpty() {
		// Counts the rows of the filter wrapper, not the backing list.
		return (filterList.size() == 0);
	}

	@Override
	public Machine[] getSelectedMachines() {
		// JTable returns view rows and getValueAt converts them to model rows, so the current sort
		// order does not affect which entries are read.
		int[] selectedRows = table.getSelectedRows();
		ArrayList<Machine> selectedMachines = new ArrayList<>();

		for (int selectedRow : selectedRows) {
			try {
				IndexedAbstractSession selection = (IndexedAbstractSession) table.getValueAt(selectedRow, 0);
				// A machine with several selected session rows is added once, at its first
				// selected row.
				if (selection == null || selectedMachines.contains(selection.remoteMachine)) continue;
				selectedMachines.add(selection.remoteMachine);
			} catch (IndexOutOfBoundsException ex) {
				ex.printStackTrace();
			}
		}

		return selectedMachines.toArray(new Machine[0]);
	}

	@Override
	public void filterProcessorChanged() {
		//deliberately left empty. will not filter the machines in this table
	}

	@Override
	public void sessionsAdded(MachineGroup parentGroup, Machine machine, AbstractSession[] addedSessions) {
		// Only the sessionsAdded delta is filled in and the machine arrays are null, so
		// machinesChanged uses just this list and places each row by the session's own remote
		// machine.
		Machine.MachineChanges changes = new Machine.MachineChanges();
		changes.sessionsAdded = Arrays.asList(addedSessions);
		machinesChanged(parentGroup, null, null, null, changes);
	}

	@Override
	public void sessionsRemoved(MachineGroup parentGroup, Machine machine, AbstractSession[] removedSessions) {
		// Same approach as sessionsAdded, using only the sessionsRemoved delta.
		Machine.MachineChanges changes = new Machine.MachineChanges();
		changes.sessionsRemoved = Arrays.asList(removedSessions);
		machinesChanged(parentGroup, null, null, null, changes);
	}

	static class SessionsTableDurationRepainter implements ActionListener {
		private final LinkedList<WeakReference<SessionsTable>> allTables = new LinkedList<>();
		/**
		 * Guards allTables, because tables can register while the timer is walking the list.
		 */
		private final Object LOCK = new Object();

		public SessionsTableDurationRepainter() {
			// The repainter is registered once, with an interval of 1000, when the shared instance
			// is built.
			SwingRepaintTimer.register(this, 1000);
		}

		public void addSessionsTable(SessionsTable table) {
			synchronized (LOCK) {
				allTables.add(new WeakReference(table));
			}
		}

		public void repaintDuration() {
			synchronized (LOCK) {
				// Iterates backwards so remove(i) on collected references does not skip the next
				// entry.
				for (int i = allTables.size() - 1; i >= 0; i--) {
					WeakReference<SessionsTable> ref = allTables.get(i);
					SessionsTable sessionsTable = ref.get();
					if (sessionsTable == null) {
						allTables.remove(i);
					} else {
						// The whole root component is repainted, so session duration cells redraw
						// even though no row data changed.
						sessionsTable.getRootComponent().repaint();
					}
				}
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			repaintDuration();
		}
	}

	class MachineSelectionListener implements ListSelectionListener
	{
		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			//do nothing while it is still processing
			if (e.getValueIsAdjusting()) {
				return;
			}

			// Only the final selection event is passed on, so a drag across rows notifies the
			// groups list once.
			SessionsTable.this.tableGroupPanel.getGroupsList().notifySelectionChange();
		}
	}
	
	class TerminateAdapter extends MouseAdapter
	{
		@Override
		public void mousePressed(MouseEvent e)
		{
			//check whether the click was in the terminate column
			boolean isTerminatePressed = SessionTableColumns.isTerminateColumn(e.getPoint().x);
			
			if (isTerminatePressed)
			{			
				int row = table.rowAtPoint(e.getPoint());
				// rowAtPoint gives -1 for a press below the last row, and nothing happens in that
				// case.
				if (row >= 0)
				{
					// Kept as AbstractSession, as an entry in the sessionsList is not necessarily an AccessSession.
					AbstractSession session = ((IndexedAbstractSession)(table.getValueAt(row, 0))).session;

					TransientTechUser techUser = accessPanelListener.getTechClient().getTechUser();
					// The confirmation dialog appears only if the technician user may end this
					// session; otherwise the press is just consumed.
					if (techUser.canTerminateSession(session))
					{
						boolean terminate = SHGlassOptionPane.showConfirmDialog(SwingUtil.getRootPaneContainer(SessionsTable.this.getRootComponent()),
								Language.get("CONFIRM_CLOSE"), Language.get("CONFIRM_CLOSE_TITLE"), ImageLoader.getImageIcon(TechnicianIcons.ADMIN_V2_END_OF_SESSION), Language.get("CLOSE_SESSION"));
						// The termination call is handed to the general thread pool instead of
						// running inside the mouse listener.
						if (terminate) TechThreadPool.GENERAL.runImmediately(() -> accessPanelListener.terminateSession(session));
					}
					// Consumed for any press on a row in the terminate column, whether or not the
					// session was ended.
					e.consume();
				}
			}
		}
	}
}

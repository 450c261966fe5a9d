/*
 * Shows the active sessions of one machine group as table rows, one IndexedAbstractSession per
 * session, with each machine's sessions kept next to each other in the group's machine order. The
 * constructor builds that flattened list first, then the table model and renderer over the same
 * list, then registers the table with a single shared daemon thread that repaints every registered
 * table about once a second. Session change callbacks edit the list in place, applying removals
 * before additions and inserting each new session after the last row of its machine. Selection
 * changes and select-all key presses are passed to the enclosing group list, and clicks in the
 * terminate column confirm and end a session on a separate thread.
 */
package com.syrorio.shelp.tech.access.contents.table.sessions;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.contents.table.AbstractMachineTable;
import com.syrorio.shelp.tech.access.contents.table.TableGroupPanel;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.hierarchy.ui.SelectionUtil;

import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.swing.SwingUtil;
import utils.swing.components.SHJTable;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;

public class SessionsTable extends AbstractMachineTable
{
	/**
	 * Row value: a session, its remote machine, and the two index values given by whoever builds
	 * the row.
	 */
	public static class IndexedAbstractSession
	{
		public int machineIndex;
		public int sessionIndex;
		public AbstractSession session;
		public Machine remoteMachine;

		public IndexedAbstractSession(int index, int sessionIndex, AbstractSession session, Machine remoteMachine)
		{
			this.machineIndex = index;
			this.sessionIndex = sessionIndex;
			this.session = session;
			this.remoteMachine = remoteMachine;
		}
	}

	private SimpleList<IndexedAbstractSession> sessionsList;
	private SessionsTableRenderer sessionTableRenderer;
	/**
	 * Static, so one repainter thread serves every table; it is created and started when this
	 * class is initialised.
	 */
	private static final SessionsTableDurationRepainter durationRepainter = new SessionsTableDurationRepainter();
	private int prevColumnCount = 0;
	
	public SessionsTable(MachineTreeModel model, MachineGroup group, AccessPanelListener accessPanelListener, TableGroupPanel tableGroupPanel, boolean showMachineIcons)
	{
		super(group, accessPanelListener, tableGroupPanel);
		initSessionsList();
		initUI(showMachineIcons);
		durationRepainter.addSessionsTable(this);
	}
	
	/**
	 * Creates the list on the first call and clears it on later ones, then appends each machine's
	 * active sessions in group order. For example, machine A with two sessions followed by machine
	 * B with one gives rows (0,0), (0,1), (1,0). endBatch sits in finally so the batch is closed
	 * even if reading the group throws.
	 */
	private void initSessionsList()
	{
		if (sessionsList==null)
			sessionsList = new SimpleList<IndexedAbstractSession>();
		
        sessionsList.startBatch();
        try
        {
			if (sessionsList.size()>0)
				sessionsList.clear();
	        
			for (int index = 0; index<group.getElements().size(); index++)
			{
				Machine machine = group.getElements().get(index);
					
				for (int sessionIndex=0; sessionIndex<machine.getActiveSessionCount_ClientOnly(); sessionIndex++)
				{
					AbstractSession session = machine.getActiveSessions_ClientOnly().get(sessionIndex);
					IndexedAbstractSession indexedSession = new IndexedAbstractSession(index, sessionIndex, session, machine);
					sessionsList.add(indexedSession);
				}	
			}
        }
        finally
        {			
        	sessionsList.endBatch();
        }
	}
	
	/**
	 * Null until initUI has run.
	 */
	public SHJTable getRootComponent()
	{
		return table;
	}

	@Override
	public void sortByColumn(int columnToSortBy, boolean ascending)
	{
	}

	/**
	 * The model wraps sessionsList directly, so initSessionsList must run before this; column 0 of
	 * each row yields the IndexedAbstractSession that the mouse handler and getSelectedMachines
	 * cast to.
	 */
	private void initUI(boolean showMachineIcons)
	{
		TableStructure ts = TableStructure.createTableStructure(Machine.class, new String[]{""}, new String[]{Language.get("REMOTE_MACHINE")});
		model = new SimpleTableModel(sessionsList, ts);
		table = new SHJTable(model)
		{
			@Override
			public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend)
			{
				// Reports the change to the group list's shared selection model before applying
				// the table's own default selection.
				SelectionUtil model = tableGroupPanel.getGroupsList().getSelectionModel();
				model.changeSelection(tableGroupPanel, rowIndex, toggle, extend);
				
				super.changeSelection(rowIndex, columnIndex, toggle, extend);
			}			

			@Override
		    protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
		    {
		        // The default binding runs first; only a consumed stroke whose binding is
		        // "selectAll" extends the selection to the group list's other panels, this table
		        // having already selected its own rows.
		        boolean consumed = super.processKeyBinding(ks, e, condition, pressed);

		        if (consumed)
		        {
		            InputMap map = getInputMap(condition);
		            ActionMap am = getActionMap();
		            if (map != null && am != null && isEnabled())
		            {
		                Object binding = map.get(ks);

		                if (binding.equals("selectAll"))
		                	tableGroupPanel.getGroupsList().selectAllExceptIn(tableGroupPanel);
		            }
		        }

		        return consumed;
		    }			
		};
		// Only settled selection changes reach the group list; see valueChanged below.
		table.getSelectionModel().addListSelectionListener(new MachineSelectionListener());
		table.setRowHeight(QuaneVikLookAndFeel.scale(27));
		
		sessionTableRenderer = new SessionsTableRenderer(tableGroupPanel, showMachineIcons, sessionsList, accessPanelListener.getTechClient());
		// One renderer draws every cell, for both Object and String column classes.
		table.setDefaultRenderer(Object.class, sessionTableRenderer);
		table.setDefaultRenderer(String.class, sessionTableRenderer);
		
		//Add the terminate session adapter
		table.addMouseListener(new TerminateAdapter());
	}
	
	/**
	 * Hit-tests the terminate column by x coordinate only, then finds the row; rowAtPoint gives -1
	 * below the last row, and such clicks are ignored.
	 */
	class TerminateAdapter extends MouseAdapter
	{
		@Override
		public void mousePressed(MouseEvent e)
		{
			boolean isTerminatePressed = SessionTableColumns.isTerminateColumn(e.getPoint().x);
			if (isTerminatePressed)
			{
				int row = table.rowAtPoint(e.getPoint());
				if (row>=0)
				{
					final AbstractSession session = ((IndexedAbstractSession)table.getValueAt(row, 0)).session;
					TransientTechUser techUser = accessPanelListener.getTechClient().getTechUser();
					// Users without permission get no dialog, but the click is still consumed
					// below.
					if (techUser.canTerminateSession(session))
					{ 
						boolean terminate = SHGlassOptionPane.showConfirmDialog(SwingUtil.getRootPaneContainer(getRootComponent()), Language.get("CONFIRM_CLOSE"), Language.get("CONFIRM_CLOSE_TITLE"),
								ImageLoader.getImageIcon("images/svg/general/disconnect.svg,48"), Language.get("CLOSE_SESSION"));
	
						if (terminate)
						{
							// The terminate call runs on its own thread so it does not block the
							// event thread that shows the dialog.
							new Thread()
							{
								@Override
								public void run()
								{
									accessPanelListener.terminateSession(session);
								}
							}.start();
						}
					}
					e.consume();
				}
			}
		}
	}
	
	class MachineSelectionListener implements ListSelectionListener
	{
		public MachineSelectionListener()
		{
		}
		
		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			// Skips intermediate events while a mouse drag is still changing the selection.
			if (e.getValueIsAdjusting())
				return;
			
			tableGroupPanel.getGroupsList().notifySelectionChange();
		}
	}

	@Override
	public void groupsRemoved(MachineGroup parentGroup, MachineGroup[] removedChildren, int[] removedIndices)
	{
		
	}

	@Override
	public void groupsAdded(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices)
	{
		
	}

	@Override
	public void groupsChanged(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices)
	{

	}

	/**
	 * Changes for other groups are ignored, and a null added or removed list counts as zero
	 * entries.
	 */
	@Override
	public void machinesChanged(MachineGroup parent, Machine[] inserted, Machine[] removed, Machine[] updated, Machine.MachineChanges updateResults)
	{
		if (!parent.equals(group))
			return;
		
		int sessionsAdded = 0;
		int sessionsRemoved = 0;
		
		if (updateResults.sessionsAdded!=null)
			sessionsAdded = updateResults.sessionsAdded.size();
		if (updateResults.sessionsRemoved!=null)
			sessionsRemoved = updateResults.sessionsRemoved.size();			
		
		// When an update reports both removals and additions, the removals are applied first, then
		// the additions.
		if (sessionsRemoved>0)
		{
			// Scans backwards so removing a row does not shift rows not yet visited; every row
			// holding an equal session is removed.
			for (AbstractSession session : updateResults.sessionsRemoved)
			{
				for (int i=sessionsList.size()-1; i>=0; i--)
				{
					IndexedAbstractSession existingSession = sessionsList.get(i);
						
					if (session.equals(existingSession.session))
						sessionsList.remove(existingSession);
				}
			}
		}
		if (sessionsAdded>0)
		{
			for (AbstractSession session : updateResults.sessionsAdded)
			{
				// indexToInsertAt ends one past the last row of the session's machine, and
				// sessionIndex counts that machine's rows. For rows [A, A, B] and a new A session:
				// i=0 matches (1, count 1), i=1 matches (2, count 2), i=2 is B after a match so
				// the scan stops; the row goes in at 2 with sessionIndex 2.
				int indexToInsertAt = -1;
				int sessionIndex = 0;
				for (int i=0; i<sessionsList.size(); i++)
				{
					IndexedAbstractSession existingSession = sessionsList.get(i);
						
					if (existingSession.remoteMachine.equals(session.getRemoteMachine()))
					{						
						indexToInsertAt = i+1;
						sessionIndex++;
					}
					else if (indexToInsertAt!=-1) //Past the matching machine's sessions, insert after the last one
						break;
				}
				
				IndexedAbstractSession indexedAbstractSession = new IndexedAbstractSession(indexToInsertAt, sessionIndex, session, (Machine)session.getRemoteMachine());
				// A machine with no rows yet (-1), or whose rows end the list, gets the new row
				// appended.
				if (indexToInsertAt==-1 || indexToInsertAt==sessionsList.size())
					sessionsList.add(indexedAbstractSession);
				else
					sessionsList.add(indexToInsertAt, indexedAbstractSession);				
			}
		}
	}

	/**
	 * Wraps the array in a MachineChanges and reuses machinesChanged; the machine argument is not
	 * read, each session's own remote machine decides where it is placed.
	 */
	@Override
	public void sessionsAdded(MachineGroup parentGroup, Machine machine, AbstractSession[] addedSessions)
	{
		Machine.MachineChanges changes = new Machine.MachineChanges();
		changes.sessionsAdded = Arrays.asList(addedSessions);
		machinesChanged(parentGroup, null, null, null, changes);
	}

	@Override
	public void sessionsRemoved(MachineGroup parentGroup, Machine machine, AbstractSession[] removedSessions)
	{
		Machine.MachineChanges changes = new Machine.MachineChanges();
		changes.sessionsRemoved = Arrays.asList(removedSessions);
		machinesChanged(parentGroup, null, null, null, changes);
	}

	public boolean isEmpty()
	{
		return sessionsList.size()==0;
	}
	
	/**
	 * Returns each selected row's machine once, in order of first appearance, so a machine with
	 * several selected sessions appears only once.
	 */
	public Machine[] getSelectedMachines()
	{
		int[] selectedRows = table.getSelectedRows();
		ArrayList<Machine> selected = new ArrayList<Machine>();
		for (int selectedRow : selectedRows)
		{
			try
			{
				IndexedAbstractSession sel = (IndexedAbstractSession)table.getValueAt(selectedRow, 0);
				if (sel!=null && !selected.contains(sel.remoteMachine))
					selected.add(sel.remoteMachine);
			}
			catch (IndexOutOfBoundsException ex)
			{
				// A row that vanishes between getSelectedRows and getValueAt is logged and
				// skipped.
				ex.printStackTrace();
			}
		}
		return selected.toArray(new Machine[0]);
	}
	
	@Override
	public void filterProcessorChanged()
	{
		
	}
	
	/**
	 * Daemon thread, so it does not keep the JVM running; tables are held weakly so registration
	 * never keeps a discarded table from being garbage-collected.
	 */
	static class SessionsTableDurationRepainter extends Thread
	{
		private final LinkedList<WeakReference<SessionsTable>> allTables = new LinkedList<WeakReference<SessionsTable>>();
		private final Object LOCK = new Object();
		
		public SessionsTableDurationRepainter()
		{
			super("SessionsTableDurationRepainter");
			setDaemon(true);
			start();
		}
		
		public void addSessionsTable(SessionsTable table)
		{
			synchronized(LOCK)
			{
				allTables.add(new WeakReference<SessionsTable>(table));
			}
		}
		
		@Override
		public void run()
		{
			while (true)
			{
				try
				{
					// An interrupt only shortens this wait; the loop continues.
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
				}
				
				try
				{
					repaintDuration();
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
		}
		
		public void repaintDuration()
		{
			synchronized(LOCK)
			{
				// Iterates backwards so remove(i) does not shift entries not yet visited; tables
				// that were collected are dropped here, and the rest are asked to repaint so their
				// duration cells update.
				for (int i=allTables.size()-1; i>=0; i--)
				{
					WeakReference<SessionsTable> ref = allTables.get(i);
					SessionsTable sessionsTable = ref.get();
					if (sessionsTable==null)
						allTables.remove(i);
					else
						sessionsTable.getRootComponent().repaint();
				}
			}
		}
	}
}

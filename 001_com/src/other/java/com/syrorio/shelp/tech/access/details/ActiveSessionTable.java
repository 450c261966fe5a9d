package com.syrorio.shelp.tech.access.details;

import com.syrorio.sdesktop.SessionPerformance;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.ClientFeatures;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;

import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.SHJTable;
import utils.swing.customlaf.SHStyle;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.IdentityTypedSupplier;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.jtable.TypedSupplier;
import utils.swing.utils.SwingRepaintTimer;

/**
 * Creates the UI for the active session section of the Access panel.
 */
public class ActiveSessionTable
{
	/**
	 * Basic structure for displaying session details in table.
	 */
	private final SimpleList<AccessSession> sessionList = new SimpleList<>();

	/**
	 * Table model.
	 */
	private SimpleTableModel model;

	/**
	 * Worker thread for querying performance stats.
	 */
	private ActiveSessionTableQueryThread queryThread;

	/**
	 * UI root component.
	 */
	private JPanel rootComponent = new ColorPropagatingPanel(new BorderLayout())
	{
		// Table is declared after this panel and is only assigned in initUI, so any background
		// change before then skips it; afterwards the table and its header take the same colour.
		@Override
		public void setBackground(Color c)
		{
			super.setBackground(c);
			if (table!=null)
			{
				table.setBackground(c);
				table.getTableHeader().setBackground(c);
			}
		}
	};

	/**
	 * Table component.
	 */
	private SHJTable table;

	private AccessPanelListener accessPanelListener;

	private ActiveSessionRenderer activeSessionRenderer;

	/** Index of the column containing the terminate buttons */
	private int terminateButtonIndex=5;

	/**
	 * Single monitor between setSessions and the query thread: the thread waits on it between
	 * polls and setSessions notifies it to wake the thread early.
	 */
	private final Object PERF_LOCK = new Object();

	/** Repaints the table periodically. */
	private final ActionListener repainter = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Repainting once a second lets the elapsed-time column advance even when no session
			// data changes.
			table.repaint();
		}
	};

	public ActiveSessionTable(MachineTreeModel model, AccessPanelListener accessPanelListener)
	{
		this.accessPanelListener=accessPanelListener;
		initUI();
		SwingRepaintTimer.register(repainter, 1000);
	}

	/**
	 * worker thread to query performance stats
	 */
	class ActiveSessionTableQueryThread extends Thread
	{
		public boolean die=false;
		@Override
		public void run()
		{
			try
			{
				synchronized(PERF_LOCK)
				{
					// Short delay before the first poll; setSessions can end it early through
					// PERF_LOCK.
					PERF_LOCK.wait(1000);
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			while (!die)
			{
				try
				{
					getPerformanceStats();
				}
				//no other recovery path
				catch (Throwable t)
				{
					t.printStackTrace();
					System.out.println("[ActiveSessionTable] Terminating query thread. It will get restarted if required.");
					// Any failure ends this thread for good; clearing queryThread lets the next
					// setSessions create a new one.
					die = true;
					//terminate thread and null it, so the next call to init it knows to restart the thread again
					queryThread=null;
				}

				try
				{
					// Polls every 5 seconds at most; a notify from setSessions starts the next
					// poll at once.
					synchronized(PERF_LOCK)
					{
						//will be notified early when the sessions are set.
						PERF_LOCK.wait(5000);
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/** Checks if the terminate button should be enabled at the specified row. */
	public static boolean canTerminateSession(AccessPanelListener accessPanelListener, AbstractSession session, int row)
	{
		//if no selected row, this query is invalid
		if (row==-1)
			return false;

		// get the tech user of the tech client.
		TransientTechUser techUser = accessPanelListener.getTechClient().getTechUser();

		// allows us to use TechClient data like permissions
		return techUser.canTerminateSession(session);
	}

	/** Queries performance stats for the sessions and updates table with result. */
	private void getPerformanceStats() throws Exception
	{
		// get the session list
		sessionList.startBatch();
		// IDs are copied inside a batch so the list cannot change while being read; the remote
		// stats call runs outside it.
		String allIDS[];
		try
		{
			int size=sessionList.size();
			allIDS=new String[size];
			for (int i=0; i<size; i++)
				allIDS[i]=sessionList.get(i).getSessionID();
		}
		finally
		{
			sessionList.endBatch();
		}

		//Create the Objects based on the info.
		SessionPerformance stats[] = accessPanelListener.getPerformanceStatsFor(allIDS);
		// A null result means no stats this round; the table keeps its previous values.
		if (stats==null)
			return;

		//load the stats for each session.
		sessionList.startBatch();
		try
		{
			// Stats are matched to sessions by index, and stats[i] is applied only while allIDS[i]
			// still names the session there; null entries leave that session unchanged.
			for (int i=0; i<allIDS.length; i++)
			{
				if (stats[i]!=null && i<sessionList.size() && Objects.equals(allIDS[i], sessionList.get(i).getSessionID()))
				{
					AccessSession abstractSession=sessionList.get(i);
					abstractSession.setTransientStats(stats[i]);
					sessionList.notifyElementUpdate(abstractSession);
				}
			}
		}
		finally
		{
			sessionList.endBatch();
		}
	}

	public JComponent getRootComponent()
	{
		return rootComponent;
	}

	public void setSessions(ArrayList<AccessSession> sessions)
	{
		//initialise performance query system
		if (queryThread==null)
		{
			// This branch runs only while queryThread is null, so column setup happens once unless
			// the thread died. With metrics disabled the thread is created but never started.
			queryThread=new ActiveSessionTableQueryThread();
			if (ClientFeatures.showPerformanceMetricsInAccessTab)
			{
				queryThread.start();
				// The table sits directly in the panel without a scroll pane, so Swing does not
				// show its header; it is added by hand, and only when metrics are shown.
				rootComponent.add(table.getTableHeader(), BorderLayout.NORTH);
				rootComponent.revalidate();
				rootComponent.repaint();
			}
			//view disabled: hide the performance statistics
			else
			{
				// Columns 2 to 4 are colour, FPS and connection type; with metrics off they are
				// shrunk to 1 pixel instead of removed, so column indices stay the same.
				for (int i=2; i<=4; i++)
				{
					// The minimum is lowered first, otherwise the earlier scaled minimum width
					// would keep the column from shrinking to 1.
					table.getColumnModel().getColumn(i).setMinWidth(1);
					table.getColumnModel().getColumn(i).setPreferredWidth(1);
					table.getColumnModel().getColumn(i).setWidth(1);
				}
				table.doLayout();
				table.revalidate();
				table.repaint();
			}
		}

		sessionList.startBatch();
		try
		{
			sessionList.clear();
			if (sessions!=null)
				sessionList.addAll(sessions);
			// The whole panel is hidden when there are no sessions, including a null list.
			setTableVisible(sessions!=null&&sessions.size()>0);
		}
		finally
		{
			sessionList.endBatch();
		}
		synchronized (PERF_LOCK)
		{
			PERF_LOCK.notify();
		}
	}

	/**
	 * Init UI.
	 */
	private void initUI()
	{
		DisconnectListener listener = new DisconnectListener();
		
		/**
		 * Column index 0 = Session object.
		 * Column index 1 = Elapsed.
		 * Column index 2 = Colour.
		 * Column index 3 = FPS.
		 * Column index 4 = Connection Type.
		 * Column index 5 = Terminate button.
		 * Column index 6 = Session object.
		 */
		TableStructure<AbstractSession> ts = new TableStructure<AbstractSession>(Arrays.<TypedSupplier<AbstractSession, ?>>asList(
			new IdentityTypedSupplier<>(AbstractSession.class),
			new TypedSupplier<>(AbstractSession::getIncrementedElapsedTime, long.class),
			/*2*/new TypedSupplier<AbstractSession, Long>(AbstractSession::getPerformanceColourDepth, long.class),
			/*3*/new TypedSupplier<AbstractSession, Long>(AbstractSession::getPerformanceFPS,         long.class),
			/*4*/new TypedSupplier<AbstractSession, String>(AbstractSession::getPerformanceConnetionType, String.class),
			/*5*/new IdentityTypedSupplier<>(AbstractSession.class),
			/*6*/new IdentityTypedSupplier<>(AbstractSession.class)
		), null);

		model = new SimpleTableModel<>(sessionList, ts);
		table = new SHJTable(model);
		
		table.addMouseMotionListener(listener);
		table.addMouseListener(listener);
		table.setRowHeight(SHStyle.ROW_HEIGHT_CONDENSE);
		table.getColumnModel().getColumn(2).setHeaderValue(Language.get("COLOUR"));
		table.getColumnModel().getColumn(3).setHeaderValue(Language.get("UPDATES_FREQUENCY_FPS"));
		table.getColumnModel().getColumn(4).setHeaderValue(Language.get("CONNECTION_TYPE"));
		rootComponent.add(table, BorderLayout.CENTER);
		// The renderer needs the terminate column index to draw the button and its hover state.
		activeSessionRenderer=new ActiveSessionRenderer(accessPanelListener, terminateButtonIndex);
		table.setDefaultRenderer(Object.class, activeSessionRenderer);
		table.setDefaultRenderer(Long.class, activeSessionRenderer);
		table.setDefaultRenderer(String.class, activeSessionRenderer);
		
		// Min and max widths must be set before initTableDimensions applies them; columns start at
		// their maximum width.
		ts.setScaledMinWidths(activeSessionRenderer.getMinColumnSizes());
		ts.setScaledMaxWidths(activeSessionRenderer.getMaxColumnSizes());
		//initial widths use the max column sizes
		ts.setWidths(activeSessionRenderer.getMaxColumnSizes());
		ts.initTableDimensions(table);
	}

	/**
	 * Mouse listener for the terminate button.
	 */
	class DisconnectListener implements MouseListener, MouseMotionListener
	{
		// repaint the rows regarding the mouse hover action.
		int hoverRow = -1;
		@Override
		public void mouseMoved(MouseEvent e)
		{
			try
			{
				// make sure that the mouse is on the table.
				if (e.getSource()!=table)
					return;
	
				// set the focus row to the mouse to row.
				int previousRow = hoverRow;
				hoverRow = table.rowAtPoint(e.getPoint());
	
				// If we have a different row.
				if (hoverRow!=previousRow)
					repaintRows(hoverRow, previousRow);
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
		}
		/**
		 * Only the terminate button cells of the new and old hover rows are repainted; -1 means no
		 * row.
		 */
		private void repaintRows(int hoverRow, int previousRow)
		{
			// tell the rederer to update the hover color state.
			activeSessionRenderer.setHoverRow(hoverRow);
	
			// if the current hover row is good.
			if (hoverRow!=-1)
				table.repaint(table.getCellRect(hoverRow, terminateButtonIndex, false));

			// if the previous hover row is good.
			if (previousRow!=-1)
				table.repaint(table.getCellRect(previousRow, terminateButtonIndex, false));
		}

		@Override
		public void mouseDragged(MouseEvent e)
		{}

		@Override
		public void mouseClicked(MouseEvent e)
		{}

		@Override
		public void mousePressed(MouseEvent e)
		{}

		@Override
		public void mouseEntered(MouseEvent e)
		{}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			// A session is ended only when the release lands on the hovered row, the tech user may
			// end it, and the point is inside the button width from the left edge of the terminate
			// cell.
			int row = table.rowAtPoint(e.getPoint());
			sessionList.startBatch();
			try
			{
				// terminate session
				if (row==hoverRow && row!=-1)
				{
					if (ActiveSessionTable.canTerminateSession(accessPanelListener, sessionList.get(hoverRow), hoverRow))
					{
						Rectangle rect = table.getCellRect(row, terminateButtonIndex, false);
						if (rect.contains(e.getPoint()))
						{
							if (e.getX()<rect.x+activeSessionRenderer.getButtonSize().width)
							{
								// The row is removed from the list before terminateSession is
								// called, and the table is hidden once the last session is gone.
								AbstractSession session = sessionList.remove(row);
								accessPanelListener.terminateSession(session);
								if (sessionList.size()==0)
									setTableVisible(false);
							}
						}
					}
				}
			}
			finally
			{
				sessionList.endBatch();
			}
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
			// remove the color on the exited row and apply it to the hover row.
			int previousRow = hoverRow;
			hoverRow = -1;
			repaintRows(hoverRow, previousRow);
		}
	}

	/**
	 * Set the visibility on the table.
	 * 
	 * @param visible true means showing the table elsewhere not.
	 */
	private void setTableVisible(boolean visible)
	{
		// The parent is the root panel, so hiding it also hides the header.
		table.getParent().setVisible(visible);
	}
}

/*
 * Shows active sessions in a table with a terminate-button column and, when metrics are enabled,
 * keeps the performance columns current. sessionList backs the SimpleTableModel and is the state
 * shared by the Swing thread and the query thread, each of which synchronizes on it. setSessions
 * replaces its contents in one batch and wakes the query thread through PERF_LOCK. The thread
 * polls the listener for stats about every five seconds and writes them into the matching
 * sessions. DisconnectListener tracks the hovered row for the renderer and terminates a session
 * when a release lands on its button.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.sdesktop.SessionPerformance;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.ClientFeatures;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;

import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.SHJTable;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;

public class ActiveSessionTable {
	
	private final SimpleList<AbstractSession> sessionList = new SimpleList<AbstractSession>();
	private SimpleTableModel model;
	/**
	 * Created by the first setSessions and replaced after it has died. It is started only when
	 * metrics are shown.
	 */
	private ActiveSessionTableQueryThread queryThread; 
	
	/**
	 * Passes the colour on to the table and its header. The null check covers calls made before
	 * initUI assigns the table.
	 */
	private JPanel rootComponent = new ColorPropagatingPanel( new BorderLayout() ) {
		@Override
		public void setBackground( Color c ) {
			super.setBackground( c );
			if ( table != null ) {
				table.setBackground( c );
				table.getTableHeader().setBackground( c );
			}
		}
	};
	
	private SHJTable table;
	private AccessPanelListener accessPanelListener;
	private ActiveSessionRenderer activeSessionRenderer;
	/**
	 * Column 5 is the last of the six columns built in initUI and holds the terminate button.
	 */
	private int terminateButtonIndex = 5;
	
	class ActiveSessionTableQueryThread extends Thread {
		
		/**
		 * Set by the thread itself when a query fails, and read from setSessions on another thread
		 * to decide on a restart.
		 */
		public volatile boolean die = false;
		
		@Override
		public void run() {
			try {
				// The first query waits up to one second, or less if setSessions notifies.
				synchronized( PERF_LOCK ) {
					PERF_LOCK.wait( 1000 );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
			while( !die ) {
				try {
					getPerformanceStats();
				} catch( Throwable t ) {
					t.printStackTrace();
					System.out.println( "[ActiveSessionTable] Terminating query thread. It will get restarted if required." );
					die = true;
				}
				try {
					synchronized( PERF_LOCK ) {
						// Waits up to five seconds between queries, and a notify from setSessions
						// cuts the wait short. An interrupt is only logged, and the loop goes on.
						PERF_LOCK.wait( 5000 );
					}
				} catch( InterruptedException e ) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	public static boolean canTerminateSession( AccessPanelListener accessPanelListener, AbstractSession session, int row ) {
		// -1 means no row is under the pointer, so the tech user is not consulted.
		if ( row == -1 ) return false;
		TransientTechUser ttu = accessPanelListener.getTechClient().getTechUser();
		return ttu.canTerminateSession( session );
	}
	
	private final Object PERF_LOCK = new Object();
	
	/**
	 * Builds the table at once, because setSessions needs the table for its header and column
	 * widths.
	 */
	public ActiveSessionTable( MachineTreeModel model, AccessPanelListener accessPanelListener ) {
		this.accessPanelListener = accessPanelListener;
		initUI();
	}
	
	/**
	 * IDs are copied under the lock and the remote query runs without it, so the UI is not blocked
	 * meanwhile. stats[i] is applied only while allIDS[i] still names the session at index i. A null
	 * array or null entry leaves a session unchanged.
	 */
	private void getPerformanceStats() throws Exception {
		System.out.println( "[ActiveSessionTable] Querying session performance metrics..." );
		String[] allIDS = null;
		synchronized( sessionList ) {
			allIDS = new String[sessionList.size()];
			for( int i = 0; i < allIDS.length; i++ ) {
				allIDS[i] = sessionList.get( i ).getSessionID();
			}
		}
		
		SessionPerformance[] stats = accessPanelListener.getPerformanceStatsFor( allIDS );
		if ( stats == null ) return;
		
		synchronized( sessionList ) {
			for( int i = 0; i < allIDS.length; i++ ) {
				if ( stats[i] != null && i < sessionList.size() && Objects.equals( allIDS[i], sessionList.get( i ).getSessionID() ) ) {
					AbstractSession abstractSession = sessionList.get( i );
					abstractSession.setTransientStats( stats[i] );
					sessionList.notifyElementUpdate( abstractSession );
				}
			}
		}
	}
	
	
	public JComponent getRootComponent() {
		return rootComponent;
	}
	
	/**
	 * Must follow initUI. Only the first call reads the metrics flag; a later call restarts a
	 * thread that died. With
	 * metrics off, the thread is never started, the header is never added and columns 2 to 4
	 * shrink to 1 pixel. null sessions just clear the list.
	 */
	public void setSessions( ArrayList<AbstractSession> sessions ) {

		if ( queryThread == null ) {
			queryThread = new ActiveSessionTableQueryThread();
			if ( ClientFeatures.showPerformanceMetricsInAccessTab ) {
				queryThread.start();
				rootComponent.add( table.getTableHeader(), BorderLayout.NORTH );
				rootComponent.revalidate();
				rootComponent.repaint();
			} else {
				//Collapse the performance columns when metrics are not shown
				for( int i = 2; i <= 4; i++ ) {
					table.getColumnModel().getColumn( i ).setMinWidth( 1 );
					table.getColumnModel().getColumn( i ).setPreferredWidth( 1 );
					table.getColumnModel().getColumn( i ).setWidth( 1 );
				}
				table.doLayout();
				table.revalidate();
				table.repaint();
			}
		} else if ( queryThread.die ) {
			queryThread = new ActiveSessionTableQueryThread();
			queryThread.start();
		}
		
		synchronized( sessionList ) {
			// endBatch sits in the finally block, so the batch is closed even if an add throws.
			sessionList.startBatch();
			sessionList.clear();
			try {
				if ( sessions != null ) {
					for( AbstractSession session : sessions ) sessionList.add( session );
				}
			} finally {
				sessionList.endBatch();
			}
		}
		
		// Wakes the query thread so stats for the new sessions arrive without waiting out the
		// current interval.
		synchronized( PERF_LOCK ) {
			PERF_LOCK.notify();
		}
	}

	private void initUI() {
		
		//Hover and click handling for the terminate button
		DisconnectListener listener = new DisconnectListener();   
		
		// Six columns: 0 and 5 have no getter, 1 shows elapsed time and 2 to 4 show performance.
		// Every header starts empty, and 2 to 4 get their titles below.
		final TableStructure ts = TableStructure.createTableStructure( AbstractSession.class, new String[] { 
						"", "getIncrementedElapsedTime", "getPerformanceColourDepth", "getPerformanceFPS", "getPerformanceConnetionType", "" 
					}, new String[] { "", "", "", "", "", "" } );
		
		model = new SimpleTableModel( sessionList, ts );
		table = new SHJTable( model );
		table.addMouseMotionListener( listener );
		table.addMouseListener( listener );
		table.setRowHeight( QuaneVikLookAndFeel.scale( 26 ) );
		
		//Performance headers
		table.getColumnModel().getColumn( 2 ).setHeaderValue( Language.get( "COLOUR" ) );
		table.getColumnModel().getColumn( 3 ).setHeaderValue( Language.get( "UPDATES_FREQUENCY_FPS" ) );
		table.getColumnModel().getColumn( 4 ).setHeaderValue( Language.get( "CONNECTION_TYPE" ) );
		
		rootComponent.add( table, BorderLayout.CENTER );
		
		// The renderer is given the button column so it can draw the terminate button there for
		// the hovered row.
		activeSessionRenderer = new ActiveSessionRenderer( accessPanelListener, terminateButtonIndex );
		table.setDefaultRenderer( Object.class, activeSessionRenderer );
		table.setDefaultRenderer( Long.class, activeSessionRenderer );
		table.setDefaultRenderer( String.class, activeSessionRenderer );
		
		// Widths come from the renderer, and each column starts at its maximum width.
		ts.setMinWidths( activeSessionRenderer.getMinColumnSizes() );
		ts.setMaxWidths( activeSessionRenderer.getMaxColumnSizes() );
		ts.setWidths( activeSessionRenderer.getMaxColumnSizes() );
		ts.initTableDimensions( table );
	}
	
	class DisconnectListener implements MouseMotionListener, MouseListener {
		
		int hoverRow = -1;
		
		@Override
		public void mouseMoved( MouseEvent e ) {
			try {
				if ( e.getSource() != table ) return;
				
				int previousRow = hoverRow;
				// rowAtPoint returns -1 below the last row, which clears the hover.
				hoverRow = table.rowAtPoint( e.getPoint() );
				if ( hoverRow != previousRow ) {
					repaintRows( hoverRow, previousRow );
				}
			} catch( Throwable t ) {
				t.printStackTrace();
			}
		}

		/**
		 * Only the button cells of the new and old hover rows are repainted, not whole rows.
		 */
		private void repaintRows( int hoverRow, int previousRow ) {
			activeSessionRenderer.setHoverRow( hoverRow );
			if ( hoverRow != -1 ) {
				table.repaint( table.getCellRect( hoverRow, terminateButtonIndex, false ) );
			}
			if ( previousRow != -1 ) {
				table.repaint( table.getCellRect( previousRow, terminateButtonIndex, false ) );
			}
		}

		@Override
		public void mouseDragged( MouseEvent e ) {
		}

		@Override
		public void mouseClicked( MouseEvent e ) {
		}

		@Override
		public void mousePressed( MouseEvent e ) {
		}

		@Override
		public void mouseReleased( MouseEvent e ) {
			// A terminate needs all of these: the release row equals the hover row, the tech user
			// may terminate that session, the point lies in the button cell, and x is within the
			// button width from the cell's left edge.
			int row = table.rowAtPoint( e.getPoint() );
			synchronized( sessionList ) {
				if ( row == hoverRow && row != -1 ) {
					if ( canTerminateSession( accessPanelListener, sessionList.get( hoverRow ), hoverRow ) ) {
						Rectangle rect = table.getCellRect( row, terminateButtonIndex, false );
						if ( rect.contains( e.getPoint() ) ) {
							//Only react to releases within the terminate button
							if ( e.getX() < ( rect.x + activeSessionRenderer.getButtonSize().width ) ) {
								// The session is removed from the list first and then handed to
								// the listener. When the list is empty, the table's parent is
								// hidden.
								accessPanelListener.terminateSession( sessionList.remove( row ) );
								if ( sessionList.size() == 0 ) {
									table.getParent().setVisible( false );
								}
							}
						}
					}
				}
			}
		}

		@Override
		public void mouseEntered( MouseEvent e ) {
		}

		@Override
		public void mouseExited( MouseEvent e ) {
			int previousRow = hoverRow;
			// Leaving the table clears the hover, so no button stays highlighted.
			hoverRow = -1;
			repaintRows( hoverRow, previousRow );
		}
		
	}

	
}

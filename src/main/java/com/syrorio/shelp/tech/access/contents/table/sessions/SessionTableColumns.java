/*
 * Computes the horizontal layout of the sessions table's columns and maps between x positions,
 * column indices and cell contents. The static initializer builds running totals of the fixed
 * column widths. setAvailableWidth picks how many columns fit, and setColumnsToShow places their
 * centres leftwards from the right edge, with the terminate button first. getColumnAtX,
 * getColumnContents and callPaintMethods all read the shared static columnsToShow and centre
 * fields, so their results change whenever the width changes. The machine name column takes the
 * width left over by the fixed columns.
 */
package com.syrorio.shelp.tech.access.contents.table.sessions;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.NetAdapter;
import com.syrorio.shelp.tech.osicons.OSIconSize;
import com.syrorio.shelp.tech.osicons.OSTag;

import java.awt.Graphics;

import static utils.swing.customlaf.QuaneVikLookAndFeel.scale;

/*
 Column layout of the sessions table: columns are dropped from the right
 as the available width shrinks, the machine name column takes the remaining space.
 */
public class SessionTableColumns
{
	public static final int PADDING = scale(4);

	// fixed column widths
	public static final int OS_WIDTH = OSTag.getTagWidth(OSIconSize.SMALL, true);

	public static final int USERNAME_WIDTH = scale(100);
	public static final int TECHNICIAN_WIDTH = scale(100);
	public static final int DURATION_WIDTH = scale(70);
	public static final int STATUS_ICON_WIDTH = scale(30);
	public static final int IP_WIDTH = scale(100);
	public static final int WANIP_WIDTH = scale(100);
	public static final int HOSTNAME_WIDTH = scale(150);

	public static final int TERMINATE_WIDTH = SessionsTableRenderer.getTerminateButtonWidth() + PADDING;


	
	
	/**
	 * Entry k is the sum of the first k fixed columns, each with its PADDING, in the order status,
	 * technician, terminate, duration, OS, username, hostname, IP, WAN IP; entry 0 is zero.
	 */
	public static int[] cumulativeColumnWidths = new int[10];

	/**
	 * All layout state here is static and shared by every caller; the initializer sets this to 10,
	 * which shows every column.
	 */
	public static int columnsToShow = 0;
	
	static 
	{
		int i = 0, j = 0;
		
		cumulativeColumnWidths[i++] = 0;
		cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + SessionTableColumns.STATUS_ICON_WIDTH;
		cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + SessionTableColumns.TECHNICIAN_WIDTH;
		cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + SessionTableColumns.TERMINATE_WIDTH;
		cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + SessionTableColumns.DURATION_WIDTH;
		cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + SessionTableColumns.OS_WIDTH;
		cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + SessionTableColumns.USERNAME_WIDTH;
		cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + SessionTableColumns.HOSTNAME_WIDTH;
		cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + SessionTableColumns.IP_WIDTH;
		cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + SessionTableColumns.WANIP_WIDTH;
		
		// i is 10 after the ten assignments, so the layout starts with all columns shown and all
		// centres computed.
		setColumnsToShow(i);
	}
	
	// column centers as offsets from the right edge
	public static int osCenter;
	public static int usernameCenter;
	public static int statusCenter;
	public static int ipCenter;
	public static int wanIpCenter;
	public static int hostnameCenter;
	public static int durationCenter;
	public static int terminateCenter;
	public static int technicianCenter;
	
	// returns true if x is between center - width/2 and center + width/2
	private static boolean inBetween(int x, int center, int width) 
	{
		// Both bounds are exclusive, so a point exactly on a column edge matches that column only
		// if it falls inside a neighbouring column.
		return center - width/2 < x && x < center + width/2; 
	}
	
	public static int getColumnAtX(int x, int width) {
		// Centres are negative offsets from the right edge, so width + centre gives an absolute x.
		// Everything left of the fixed columns' total is the machine name column 0, and an x in a
		// padding gap also falls back to 0.
		int col0Width = width - cumulativeColumnWidths[columnsToShow - 1];

		if (x < col0Width)
			return 0;
		if (inBetween(x, width + statusCenter, STATUS_ICON_WIDTH))
			return 1;
		if (inBetween(x, width + technicianCenter, TECHNICIAN_WIDTH))
			return 2;
		if (inBetween(x, width + durationCenter, DURATION_WIDTH))
			return 3;
		if (inBetween(x, width + osCenter, OS_WIDTH))
			return 4;
		if (inBetween(x, width + usernameCenter, USERNAME_WIDTH))
			return 5;
		if (inBetween(x, width + hostnameCenter, HOSTNAME_WIDTH))
			return 6;
		if (inBetween(x, width + ipCenter, IP_WIDTH))
			return 7;
		if (inBetween(x, width + wanIpCenter, WANIP_WIDTH))
			return 8;
		return 0;
	}
	
	private static int availableWidth;
	public static void setAvailableWidth(int width) {
		// Calling again with the same width skips the recalculation.
		if (width == availableWidth)
			return;
		
		availableWidth = width;
		
		int colCount;
		// Walks down from the last entry until the running total fits in the width minus
		// scale(200) reserved for the machine name, and stops at index 0 at worst. If scale
		// returns its argument, width 300 leaves 100. Entry 2 is 138 and entry 1 is 34, so the
		// loop stops at 1 and two columns are shown.
		for (colCount = cumulativeColumnWidths.length - 1; colCount > 0 && cumulativeColumnWidths[colCount] > width - scale(200); colCount--);
		
		setColumnsToShow(colCount + 1);		
	}	

	public static int getTerminateColumn() {
		// The terminate column exists only when four or more columns are shown, which matches the
		// count > 3 test in setColumnsToShow.
		if (columnsToShow < 4)
			return -1;
		return 3;
	}
	
	public static int getColumnsWidth() {
		if (columnsToShow == 0)
			return -1;
		// Total width of the shown fixed columns with their padding, without the name column.
		return cumulativeColumnWidths[columnsToShow - 1];		
	}
	
	
	private static void setColumnsToShow(int count) {
		columnsToShow = count;

		// With one column or fewer only the machine name is shown, so no centres are computed and
		// the earlier values stay as they were.
		if (count <= 1) 
			return;

		int rightOffset = 0;
		if (count > 3) {
			// The terminate button sits at the right edge, and rightOffset then marks its left
			// edge.
			terminateCenter = -PADDING - TERMINATE_WIDTH/2;
			rightOffset = terminateCenter - TERMINATE_WIDTH/2;
		}
					
		switch (columnsToShow) {
		case 10 :
			// The cases fall through, so each count places its own column and every column to its
			// left. Each centre is rightOffset minus PADDING minus half the width. For example,
			// with count 2 and scale returning its argument, statusCenter is -4 - 15 = -19.
			wanIpCenter = rightOffset - PADDING - WANIP_WIDTH/2;
			rightOffset = wanIpCenter - WANIP_WIDTH/2;
		case 9 :
			ipCenter = rightOffset - PADDING - IP_WIDTH/2;
			rightOffset = ipCenter - IP_WIDTH/2;
		case 8 :
			hostnameCenter = rightOffset - PADDING - HOSTNAME_WIDTH/2;
			rightOffset = hostnameCenter - HOSTNAME_WIDTH/2;
		case 7:
			usernameCenter = rightOffset - PADDING - USERNAME_WIDTH/2;
			rightOffset = usernameCenter - USERNAME_WIDTH/2;
		case 6:
			osCenter = rightOffset - PADDING - OS_WIDTH/2;
			rightOffset = osCenter - OS_WIDTH/2;
		case 5:
			durationCenter = rightOffset - PADDING - DURATION_WIDTH/2;
			rightOffset = durationCenter - DURATION_WIDTH/2;
		// A count of 3 has no terminate button, so technician is placed directly at the right
		// edge.
		case 3:	
		case 4: // technician always shown
			technicianCenter = rightOffset - PADDING - TECHNICIAN_WIDTH/2;
			rightOffset = technicianCenter - TECHNICIAN_WIDTH/2;
		case 2: // status column always shown
			statusCenter = rightOffset - PADDING - STATUS_ICON_WIDTH/2;
			rightOffset = statusCenter - STATUS_ICON_WIDTH/2;
		case 1: // machine name, always shown
		case 0:
		default:;
		}
	}
	
	public static int getWanIPColumn() {
		// WAN IP is shown only when all ten columns fit.
		if (columnsToShow == 10)
			return 8;
		return -1;
	}
	public static int getLanIPColumn() {
		// LAN IP needs at least nine columns.
		if (columnsToShow >= 9)
			return 7;
		return -1;
	}
	
	// is the position x on the terminate button
	public static boolean isTerminateColumn(int x) {
		// True when x is within TERMINATE_WIDTH of the last width passed to setAvailableWidth.
		return availableWidth - x < TERMINATE_WIDTH;
	}

	public static Object getColumnContents(int column, SessionsTable.IndexedAbstractSession indexedSession) 
	{
		Machine machine = indexedSession.remoteMachine;
		
		// the terminate button
		if (column == columnsToShow -  1)
			return null;
		
		switch (column) {
		case 0 : 
			return machine.getMachineName().getName();
		case 1 : // the status
			// Unavailable machines report -1 instead of a session count.
			return machine.isAvailable() ? machine.getActiveSessionCount_ClientOnly() : -1;
		case 2 :
			return indexedSession.session.getTechnicianDisplayName();
		case 3 :
			return indexedSession.session.getDuration();
		case 4 : return machine.getOsSummary();
		case 5 : return machine.getRemoteUsername();
		case 6 : return machine.getMachineInfo().getHostname();
		case 7 : 
			NetAdapter[] netAdapters = machine.getMachineInfo().getNetAdapters();
			// Only the first adapter's address is shown; a missing, empty or null-first adapter
			// list gives an empty string.
			return (netAdapters != null && netAdapters.length > 0 && netAdapters[0] != null) ?netAdapters[0].ip : "";
		case 8 : return machine.getMachineInfo().getWanIP();
	}
		return null;
	}
	
	/**
	 * One method per column; callPaintMethods decides which of them run for the current column
	 * count.
	 */
	public interface SessionColumnPainter {
		void paintIP(Graphics g, int w, int h);
		void paintWANIP(Graphics g, int w, int h);
		void paintHostname(Graphics g, int w, int h);
		void paintUsername(Graphics g, int w, int h);
		void paintDuration(Graphics g, int w, int h);
		void paintOS(Graphics g, int w, int h, boolean selected);
		void paintStatus(Graphics g, int w, int h);
		void paintMachineName(Graphics g, int w, int h);
		void paintTechnician(Graphics g, int w, int h);
		void paintTerminate(Graphics g, int w, int h, boolean b);
	}
	
	public static void callPaintMethods(Graphics g, int w, int h, SessionColumnPainter painter, boolean selected, boolean doPaint) {
		// explicit falls through ...
		switch (columnsToShow) {
		case 10: if (doPaint) painter.paintWANIP(g, w, h);
		case 9: if (doPaint) painter.paintIP(g, w, h);
		case 8: if (doPaint) painter.paintHostname(g, w, h);
		case 7: if (doPaint) painter.paintUsername(g, w, h);
		case 6: if (doPaint) painter.paintOS(g, w, h, selected);
		case 5: painter.paintDuration(g, w, h);
		case 4: painter.paintTerminate(g, w, h, selected);
		case 3: painter.paintTechnician(g, w, h);
		case 2: if (doPaint) painter.paintStatus(g, w, h);
		case 1:
		case 0: if (doPaint) painter.paintMachineName(g, w, h);
		}
	}
}

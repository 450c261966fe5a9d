/*
 * Holds the static column layout for the sessions table: column widths, how many columns fit, and
 * each column's center as a negative offset from the row's right edge. setAvailableWidth decides
 * how many columns fit, and setColumnsToShow recomputes the centers. getColumnAtX,
 * getColumnContents and callPaintMethods then read columnsToShow and the centers, so they follow
 * the last width that was set. Column 0 is the machine name, which takes whatever width the fixed
 * columns leave, and all this state is static and shared by every caller.
 */
package com.syrorio.shelp.tech.access.contents.table.sessions.technicians;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.contents.table.IndexedAbstractSession;

import java.awt.Graphics;

import utils.osstats.ip.IPStatsResult;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public class SessionTableColumns {

	/**
	 * Entry k is the total width, padding included, of the first k fixed columns in the order
	 * status, technician, terminate, duration, hostname, IP, WAN IP; entry columnsToShow-1 is the
	 * space taken by the columns shown.
	 */
	static public int[] cumulativeColumnWidths = new int[8];

	/**
	 * The count includes the name column, so 1 means name only and 8 means every column; the
	 * static block starts it at 8.
	 */
	public static int columnsToShow = 0;
	
	public final static int PADDING = QuaneVikLookAndFeel.scale(4);
	public final static int STATUS_ICON_WIDTH = QuaneVikLookAndFeel.scale(30);
	public final static int TECHNICIAN_WIDTH = QuaneVikLookAndFeel.scale(200);
	public final static int DURATION_WIDTH = QuaneVikLookAndFeel.scale(70);
	public final static int HOSTNAME_WIDTH = QuaneVikLookAndFeel.scale(150);
	public final static int IP_WIDTH = QuaneVikLookAndFeel.scale(100);
	public final static int WANIP_WIDTH = QuaneVikLookAndFeel.scale(100);
	
	/**
	 * Read during class initialization, so it uses SessionsTableRenderer's button width as it is
	 * at that moment.
	 */
	public final static int TERMINATE_WIDTH = SessionsTableRenderer.getTerminateButtonWidth() + PADDING;
	
	/**
	 * Centers are negative offsets from the right edge; callers add the row width to get an x
	 * coordinate.
	 */
	public static int statusCenter;
	public static int ipCenter;
	public static int wanIpCenter;
	public static int hostnameCenter;
	public static int durationCenter;
	public static int terminateCenter;
	public static int technicianCenter;
	
	private static int availableWidth;

	private static boolean inBetween(int x, int center, int width){
		// The bounds are strict, so an x that falls exactly on a column edge does not match that
		// column.
		return (center - width/2 < x && x<center + width/2);
	}
	
	
	public static int getColumnAtX(int x, int width){
		// Needs columnsToShow of at least 1. The name column covers everything left of the fixed
		// columns shown.
		int col0Width = width - cumulativeColumnWidths[columnsToShow - 1];
		
		if(x < col0Width)
			return 0;
		
		if (inBetween(x,width+statusCenter,STATUS_ICON_WIDTH))
			return 1;
		
		if (inBetween(x,width+technicianCenter,TECHNICIAN_WIDTH))
			return 2;
		
		if (inBetween(x,width+durationCenter,DURATION_WIDTH))
			return 3;
		
		if (inBetween(x,width+hostnameCenter,HOSTNAME_WIDTH))
			return 4;
				
		if (inBetween(x,width+ipCenter,IP_WIDTH))
			return 5;
		
		if (inBetween(x,width+ wanIpCenter,WANIP_WIDTH))
			return 6;
		
		// Padding gaps and the terminate column fall through to 0, the same result as the name
		// column.
		return 0;
	}
	
	
	static {
		// At scale 1, entries 1 and 2 come to 34 and 238: 0 + 4 + 30 and 34 + 4 + 200.
		int i = 0;
		int j = 0;
		cumulativeColumnWidths[i++] = 0;
		cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + STATUS_ICON_WIDTH;
		cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + TECHNICIAN_WIDTH;
		cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + TERMINATE_WIDTH;
		cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + DURATION_WIDTH;
		cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + HOSTNAME_WIDTH;
		cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + IP_WIDTH;
		cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + WANIP_WIDTH;
		setColumnsToShow(i);
	}
	
	public static void setAvailableWidth(int width){
		// An unchanged width skips recomputing the centers.
		if(width == availableWidth)
			return;
		availableWidth = width;
		int colCount = cumulativeColumnWidths.length-1;
		// Drops columns from the end of the list until the rest leave at least a scaled 200 px for
		// the name. At scale 1, a width of 400 stops at entry 1 (34 ≤ 200 while 238 > 200), so
		// colCount becomes 2: name and status. A width under 200 runs colCount down to 0, which
		// still gives 1, the name alone.
		while(colCount > 0 && cumulativeColumnWidths[colCount] > width - QuaneVikLookAndFeel.scale(200)){
			colCount--;
		}
		colCount++;
		setColumnsToShow(colCount);
	}
	
	public static int getColumnsWidth(){
		if(columnsToShow == 0)
			return -1;
		return cumulativeColumnWidths[ columnsToShow-1 ] ;
	}
	
	private static void setColumnsToShow(int count){
		columnsToShow = count;
		

		// Centers are laid out from the right edge leftwards, each one PADDING plus half its width
		// beyond the previous column, and terminate takes the rightmost slot once four or more
		// columns are shown. At scale 1 with three columns, technicianCenter is -104 and
		// statusCenter is -223.
		if(count > 1){
						
			int rightOffset = 0;
			if(count > 3){
				terminateCenter = - PADDING - TERMINATE_WIDTH/2;
				rightOffset = terminateCenter - TERMINATE_WIDTH/2;
			}
			switch (columnsToShow) {
			case 8:
				wanIpCenter = rightOffset - PADDING - WANIP_WIDTH/2;
				rightOffset = wanIpCenter - WANIP_WIDTH/2;
				//$FALL-THROUGH$
			case 7:
				ipCenter = rightOffset - PADDING - IP_WIDTH/2;
				rightOffset = ipCenter - IP_WIDTH/2;
				//$FALL-THROUGH$
			case 6:
				hostnameCenter = rightOffset - PADDING - HOSTNAME_WIDTH/2;
				rightOffset = hostnameCenter - HOSTNAME_WIDTH/2;
				//$FALL-THROUGH$
			case 5:
				durationCenter = rightOffset - PADDING - DURATION_WIDTH/2;
				rightOffset = durationCenter - DURATION_WIDTH/2;
				//$FALL-THROUGH$
			case 4:
			// Count 4 adds only the terminate column, which is placed above, so it shares the
			// technician step with count 3.
			case 3:
				technicianCenter = rightOffset - PADDING - TECHNICIAN_WIDTH/2;
				rightOffset = technicianCenter - TECHNICIAN_WIDTH/2;
				//$FALL-THROUGH$
			case 2:
				statusCenter = rightOffset - PADDING - STATUS_ICON_WIDTH/2;
				//$FALL-THROUGH$
			case 0:
			case 1:default:
			}
		}
	}
	
	/**
	 * Callbacks receive the full row width and add the matching center offset to place their
	 * content.
	 */
	public interface SessionColumnPainter {

		void paintIP(Graphics g, int width, int height);
		void paintWANIP(Graphics g, int width, int height);
		void paintHostname(Graphics g, int width, int height);
		void paintDuration(Graphics g, int width, int height);
		void paintStatus(Graphics g, int width, int height);
		void paintMachineName(Graphics g, int width, int height);
		void paintTechnician(Graphics g, int width, int height);
		void paintTerminate(Graphics g, int width, int height, boolean isSelected);
	}

	public static int getWanIPColumn() {
		// WAN IP is column 6 only when all eight columns are shown; otherwise the result is -1.
		if(columnsToShow == 8){
			return 6;
		}
		return -1;
	}
	
	public static int getLanIPColumn() {
		if(columnsToShow >= 7){
			return 5;
		}
		return -1;
	}


	public static boolean isTerminateColumn(int x) {
		// Measured against the last width passed to setAvailableWidth, so x must lie within
		// TERMINATE_WIDTH of that right edge.
		return availableWidth-x < TERMINATE_WIDTH;
	}

	public static Object getColumnContents(int column, IndexedAbstractSession session) {
		Machine m = session.remoteMachine;
		// The last column shown yields null. The other indices follow getColumnAtX's numbering, in
		// which terminate has no index.
		if(column == columnsToShow-1)
			return null; //no terminate button
		switch (column) {
		case 0:return m.getMachineName().getName();
		// An unavailable machine reports -1 instead of a session count.
		case 1:if(!m.isAvailable()) return -1;return m.getActiveSessionCount_ClientOnly(true);
		case 2:return session.session.getTechnicianDisplayName();
		case 3:return session.session.getDuration();
		case 4:return m.getMachineInfo().getHostname();
		// Returns the first adapter's address, or an empty string when there is none.
		case 5:IPStatsResult[] netAdapters = m.getMachineInfo().getNetAdapters();	
			if(netAdapters != null && netAdapters.length > 0 && netAdapters[0] != null)
				return netAdapters[0].ipAddress;
			return "";
		case 6:return m.getMachineInfo().getWanIP();
		default:
			return null;
		}
	}

	public static void callPaintMethods(Graphics g, int width, int height, SessionColumnPainter painter, boolean isSelected, boolean paintName) {
		// Falls through from the highest shown column down to the name, so a count of n paints
		// every column it includes. When paintName is false, only duration, terminate and
		// technician are drawn.
		switch (columnsToShow) {
		case 8:
			if(paintName) painter.paintWANIP(g,width,height);
			//$FALL-THROUGH$
		case 7:
			if(paintName) painter.paintIP(g,width,height);
			//$FALL-THROUGH$
		case 6:
			if(paintName) painter.paintHostname(g,width,height);
			//$FALL-THROUGH$
		case 5:
			painter.paintDuration(g,width,height);
			//$FALL-THROUGH$
		case 4:
			painter.paintTerminate(g,width,height, isSelected);
			//$FALL-THROUGH$
		case 3:
			painter.paintTechnician(g,width,height);
			//$FALL-THROUGH$
		case 2:
			if(paintName) painter.paintStatus(g,width,height);
			//$FALL-THROUGH$
		case 0:
		case 1:
			if (paintName)
				painter.paintMachineName(g,width,height);
			//$FALL-THROUGH$
		default:
			break;
		}
	}
}

/*
 * Lays out a row of up to nine columns anchored to the right edge. A machine-name column takes
 * whatever space is left on the left, followed by alerts, status, OS, email, last accessed,
 * hostname, LAN IP and WAN IP. setAvailableWidth works out how many columns fit, and
 * setColumnsToShow turns that count into center offsets measured from the right edge, kept in
 * shared static fields. callPaintMethods drives a RemoteWorkColumnPainter through each visible
 * column, getColumnAtX maps an x position back to a column index, and getColumnContents supplies
 * the value for that index. All state is static, so one setAvailableWidth call changes the layout
 * seen by every caller.
 */
package com.syrorio.shelp.tech.access.contents.table.remotework;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.osicons.OSIconSize;
import com.syrorio.shelp.tech.osicons.OSTag;

import java.awt.Graphics;

import utils.osstats.ip.IPStatsResult;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public class RemoteWorkColumns {

	/**
	 * Entry k is the total width of metric columns 1..k, with PADDING between neighbours; entry 0
	 * is 0, so entry columnsToShow-1 is the width taken by the visible metric columns.
	 */
	public static int[] cumulativeColumnWidths;
	/**
	 * Number of visible columns counting the name column, so 1 means name only and 9 means every
	 * column.
	 */
	public static int columnsToShow = 0;
	public static final int PADDING = QuaneVikLookAndFeel.scale(4);
	public static final int OS_WIDTH = OSTag.getTagWidth(OSIconSize.SMALL, true);
	public static final int EMAIL_WIDTH = QuaneVikLookAndFeel.scale(180);
	public static final int LAST_ACCESSED_WIDTH = QuaneVikLookAndFeel.scale(80);
	public static final int STATUS_ICON_WIDTH = QuaneVikLookAndFeel.scale(30);
	public static final int ALERTS_ICON_WIDTH = QuaneVikLookAndFeel.scale(30);
	public static final int IP_WIDTH = QuaneVikLookAndFeel.scale(100);
	public static final int WANIP_WIDTH = QuaneVikLookAndFeel.scale(100);
	public static final int HOSTNAME_WIDTH = QuaneVikLookAndFeel.scale(150);
	/**
	 * Center x of each column as a negative offset from the right edge; adding the component width
	 * gives a pixel x. Only the columns visible at the last setColumnsToShow call are recomputed.
	 */
	public static int osCenter;
	public static int statusCenter;
	public static int alertsCenter;
	public static int ipCenter;
	public static int hostnameCenter;
	public static int wanIpCenter;
	public static int emailCenter;
	public static int lastAccessedCenter;
	/**
	 * Last width passed to setAvailableWidth, so repeated calls with the same width skip the
	 * recount.
	 */
	private static int availableWidth;

	static {
		// j trails i by one, so each entry adds its column onto the previous prefix;
		// setColumnsToShow(9) at the end gives every center a value before any width is known.
		int i = 0;
		int j = 0;
		cumulativeColumnWidths = new int[9];
		cumulativeColumnWidths[i++] = 0;
		cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + ALERTS_ICON_WIDTH;
		cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + STATUS_ICON_WIDTH;
		cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + OS_WIDTH;
		cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + EMAIL_WIDTH;
		cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + LAST_ACCESSED_WIDTH;
		cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + HOSTNAME_WIDTH;
		cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + IP_WIDTH;
		cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + WANIP_WIDTH;
		setColumnsToShow(i);
	}

	public static void setAvailableWidth(int width) {
		if (width == availableWidth) return;
		availableWidth = width;
		// A scaled 200 pixels is held back for the name column; only the remainder is offered to
		// metric columns.
		int metricsWidth = width - QuaneVikLookAndFeel.scale(200);
		if (metricsWidth < 0) {
			setColumnsToShow(1);
		} else {
			int colCount;
			// Walks down from the widest prefix to the first one that fits, stopping at index 0.
			// Example: if cumulativeColumnWidths[3] fits but [4] does not, colCount ends at 3 and
			// becomes 4 after the increment, showing name, alerts, status and OS.
			for (colCount = cumulativeColumnWidths.length - 1; colCount > 0 && cumulativeColumnWidths[colCount] > metricsWidth; colCount--);
			colCount++;
			setColumnsToShow(colCount);
		}
	}
	
	/**
	 * Returns the width used by the visible metric columns, or -1 when columnsToShow is 0.
	 */
	public static int getColumnsWidth() {
		if (columnsToShow == 0) return -1;
		return cumulativeColumnWidths[columnsToShow-1];
	}

	/**
	 * Anything left of the metric area counts as the name column; otherwise each column band is
	 * tested from left to right and the first hit wins. A point in a padding gap matches no band
	 * and falls through to 0.
	 */
	public static int getColumnAtX(int x, int width) {
		int col0Width = width - cumulativeColumnWidths[columnsToShow -1];
		if (x < col0Width) return 0;		
		if (inBetween(x, width+alertsCenter, ALERTS_ICON_WIDTH)) return 1;
		if (inBetween(x, width+statusCenter, STATUS_ICON_WIDTH)) return 2;
		if (inBetween(x, width+osCenter, OS_WIDTH)) return 3;
		if (inBetween(x, width+emailCenter, EMAIL_WIDTH)) return 4;
		if (inBetween(x, width+lastAccessedCenter, LAST_ACCESSED_WIDTH)) return 5;
		if (inBetween(x, width+hostnameCenter, HOSTNAME_WIDTH)) return 6;
		if (inBetween(x, width+ipCenter, IP_WIDTH)) return 7;
		if (inBetween(x, width+wanIpCenter, WANIP_WIDTH)) return 8;
		return 0;
	}

	/**
	 * Uses strict bounds around center. With center -20 and width 30 it accepts -34..-6, so edge
	 * pixels, and the pixel lost when an odd width is halved, count as outside.
	 */
	private static boolean inBetween(int x, int center, int width) {
		return (center-width/2)<x && x<(center+width/2);
	}

	// Centers are offsets from the right edge; the rightmost visible column is laid out first
	private static void setColumnsToShow(int count) {
		columnsToShow = count;
		// Each step left subtracts PADDING plus half of both neighbours' widths. A count of 1, or
		// any count outside 2..9, leaves every offset unchanged.
		switch (columnsToShow) {
			case 2:
				// With unscaled PADDING 4 and width 30, alertsCenter is -19, so the icon spans
				// -34..-4 from the right edge.
				alertsCenter = - PADDING - ALERTS_ICON_WIDTH / 2;
				break;
			case 3:
				statusCenter = - PADDING - STATUS_ICON_WIDTH / 2;
				alertsCenter = statusCenter - PADDING - ALERTS_ICON_WIDTH / 2 - STATUS_ICON_WIDTH / 2;
				break;
			case 4:
				osCenter = - PADDING - OS_WIDTH / 2;
				statusCenter = osCenter - PADDING - STATUS_ICON_WIDTH / 2 - OS_WIDTH / 2;
				alertsCenter = statusCenter - PADDING - ALERTS_ICON_WIDTH / 2 - STATUS_ICON_WIDTH / 2;
				break;
			case 5:
				emailCenter = - PADDING - EMAIL_WIDTH / 2;
				osCenter = emailCenter - PADDING - EMAIL_WIDTH / 2 - OS_WIDTH / 2;
				statusCenter = osCenter - PADDING - STATUS_ICON_WIDTH / 2 - OS_WIDTH / 2;
				alertsCenter = statusCenter - PADDING - ALERTS_ICON_WIDTH / 2 - STATUS_ICON_WIDTH / 2;
				break;
			case 6:
				lastAccessedCenter = - PADDING - LAST_ACCESSED_WIDTH / 2;
				emailCenter = lastAccessedCenter - PADDING - LAST_ACCESSED_WIDTH / 2 - EMAIL_WIDTH / 2;
				osCenter = emailCenter - PADDING - EMAIL_WIDTH / 2 - OS_WIDTH / 2;
				statusCenter = osCenter - PADDING - STATUS_ICON_WIDTH / 2 - OS_WIDTH / 2;
				alertsCenter = statusCenter - PADDING - ALERTS_ICON_WIDTH / 2 - STATUS_ICON_WIDTH / 2;
				break;
			case 7:
				hostnameCenter = - PADDING - HOSTNAME_WIDTH / 2;
				lastAccessedCenter = hostnameCenter - PADDING - HOSTNAME_WIDTH / 2 - LAST_ACCESSED_WIDTH / 2;
				emailCenter = lastAccessedCenter - PADDING - LAST_ACCESSED_WIDTH / 2 - EMAIL_WIDTH / 2;
				osCenter = emailCenter - PADDING - EMAIL_WIDTH / 2 - OS_WIDTH / 2;
				statusCenter = osCenter - PADDING - STATUS_ICON_WIDTH / 2 - OS_WIDTH / 2;
				alertsCenter = statusCenter - PADDING - ALERTS_ICON_WIDTH / 2 - STATUS_ICON_WIDTH / 2;
				break;
			case 8:
				ipCenter = - PADDING - IP_WIDTH / 2;
				hostnameCenter = ipCenter  - PADDING - HOSTNAME_WIDTH / 2 - IP_WIDTH / 2;
				lastAccessedCenter = hostnameCenter - PADDING - HOSTNAME_WIDTH / 2 - LAST_ACCESSED_WIDTH / 2;
				emailCenter = lastAccessedCenter - PADDING - LAST_ACCESSED_WIDTH / 2 - EMAIL_WIDTH / 2;
				osCenter = emailCenter - PADDING - EMAIL_WIDTH / 2 - OS_WIDTH / 2;
				statusCenter = osCenter - PADDING - STATUS_ICON_WIDTH / 2 - OS_WIDTH / 2;
				alertsCenter = statusCenter - PADDING - ALERTS_ICON_WIDTH / 2 - STATUS_ICON_WIDTH / 2;
				break;
			case 9:
				wanIpCenter = - PADDING - WANIP_WIDTH / 2;
				ipCenter = wanIpCenter - PADDING - WANIP_WIDTH / 2 - IP_WIDTH / 2;
				hostnameCenter = ipCenter  - PADDING - HOSTNAME_WIDTH / 2 - IP_WIDTH / 2;
				lastAccessedCenter = hostnameCenter - PADDING - HOSTNAME_WIDTH / 2 - LAST_ACCESSED_WIDTH / 2;
				emailCenter = lastAccessedCenter - PADDING - LAST_ACCESSED_WIDTH / 2 - EMAIL_WIDTH / 2;
				osCenter = emailCenter - PADDING - EMAIL_WIDTH / 2 - OS_WIDTH / 2;
				statusCenter = osCenter - PADDING - STATUS_ICON_WIDTH / 2 - OS_WIDTH / 2;
				alertsCenter = statusCenter - PADDING - ALERTS_ICON_WIDTH / 2 - STATUS_ICON_WIDTH / 2;
				break;
			default:
				break;
		}
	}

	/**
	 * WAN IP is the ninth column, so it has an index only when all nine columns show; -1 means
	 * hidden.
	 */
	public static int getWanIPColumn() {
		if (columnsToShow == 9) return 8;
		return -1;
	}
	
	/**
	 * The LAN IP index 7 exists once eight or more columns show.
	 */
	public static int getLanIPColumn() {
		if (columnsToShow >= 8) return 7;
		return -1;
	}
	
	/**
	 * Gives the same sum as getColumnsWidth but without the zero guard; callers subtract it from
	 * the full width to get the name column's width.
	 */
	public static int getNameColumnWidth() {
		return cumulativeColumnWidths[columnsToShow-1];
	}
	
	/**
	 * Maps a column index, in getColumnAtX numbering, to its cell value; any other index gives
	 * null.
	 */
	public static Object getColumnContents(int column, Machine m) {
		if (column == 0) return m.getMachineName().getName();
		if (column == 1) return m.getMachineInfo().getTriggeredAlertIDs().size();
		if (column == 2) {
			// -1 marks an unavailable machine in place of a session count.
			if (!m.isAvailable()) return -1;
			return m.getActiveSessionCount_ClientOnly(true);
		}
		if (column == 3) return m.getOsSummary();
		if (column == 4) return m.getMachineInfo().getRemoteWorkEmailAddress();
		if (column == 5) return m.getMachineInfo().getRemoteWorkLastAccessed();
		if (column == 6) return m.getMachineInfo().getHostname();
		if (column == 7) {
			IPStatsResult[] netAdapters = m.getMachineInfo().getNetAdapters();
			// Only the first adapter's address is shown; a null or empty adapter array, or a null
			// first entry, gives an empty string.
			if (netAdapters != null && netAdapters.length > 0 && netAdapters[0] != null) {
			    return netAdapters[0].ipAddress;
			} else {
			    return "";
			}
		}
		if (column == 8) return m.getMachineInfo().getWanIP();
		return null;
	}
	
	public static void callPaintMethods(Graphics g, int width, int height, RemoteWorkColumnPainter painter, boolean isSelected) {
		// Enters at the rightmost visible column and falls through to the name, so columnsToShow 5
		// paints email, OS, status, alerts and name in that order. paintUsername is not called
		// from here, and counts above 9 or below 0 paint nothing.
		switch (columnsToShow) {
			case 9 :
				painter.paintWANIP(g,width,height);
				// fall through
			case 8:
				painter.paintIP(g,width,height);
				// fall through
			case 7:
				painter.paintHostname(g,width,height);
				// fall through
			case 6:
				painter.paintLastAccessed(g,width,height);
				// fall through
			case 5:
				painter.paintEmail(g, width, height, isSelected);
				// fall through
			case 4:
				painter.paintOS(g,width,height, isSelected);
				// fall through
			case 3:
				painter.paintStatus(g,width,height);
				// fall through
			case 2:
				painter.paintAlert(g,width,height);
				// fall through
			case 0:
			case 1:
				// The machine name is always painted
				painter.paintMachineName(g,width,height);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Callback set used by callPaintMethods; each method receives the full component width and
	 * derives its own x from the center offsets.
	 */
	public interface RemoteWorkColumnPainter {
		void paintIP(Graphics g, int width, int height);
		void paintWANIP(Graphics g, int width, int height);
		void paintHostname(Graphics g, int width, int height);
		void paintUsername(Graphics g, int width, int height);
		void paintLastAccessed(Graphics g, int width, int height);
		void paintEmail(Graphics g, int width, int height, boolean isSelected);
		void paintOS(Graphics g, int width, int height, boolean isSelected);
		void paintStatus(Graphics g, int width, int height);
		void paintMachineName(Graphics g, int width, int height);
		void paintAlert(Graphics g, int width, int height);
	}
}

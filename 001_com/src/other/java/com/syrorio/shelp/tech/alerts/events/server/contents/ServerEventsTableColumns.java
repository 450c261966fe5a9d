/*
 * Holds static column-layout state shared by every server events header: how many of the two
 * columns (alert name, status) fit the current width, and where the status title is centred
 * relative to the right edge. setAvailableWidth recomputes the column count from a width, and
 * callPaintMethods uses that count to decide what to paint.
 */
package com.syrorio.shelp.tech.alerts.events.server.contents;

import com.syrorio.shelp.tech.alerts.alerts.utils.StatusIcon;

import java.awt.Graphics;

public class ServerEventsTableColumns {

	public static int[] cumulativeColumnWidths;
	public static int columnsToShow = 0;

	public static final int STATUS_ICON_WIDTH = StatusIcon.getStdWidth();
	
	public static int statusCenter;
	private static int availableWidth;
	
	static {
		// Entry i is the total width of the first i right-hand columns: entry 0 is 0 and entry 1
		// is the status icon width.
		cumulativeColumnWidths = new int[2];
		cumulativeColumnWidths[0] = 0;
		cumulativeColumnWidths[1] = cumulativeColumnWidths[0] + STATUS_ICON_WIDTH;
		setColumnsToShow(2);
	}
	
	public static void setAvailableWidth(int width) {
		if(width == availableWidth) return;
		availableWidth = width;
		// 200 pixels are kept for the name column. Width 150 gives -50, so only the name shows.
		// Width 300 gives 100, and the loop stops at index 1 if the icon width is at most 100, so
		// two columns show.
		int metricsWidth = width - 200;
		if(metricsWidth < 0) {
			setColumnsToShow(1);
		} else {
			int colCount;
			for(colCount = cumulativeColumnWidths.length - 1;colCount > 0;colCount--) {
				if(cumulativeColumnWidths[colCount] <= metricsWidth) break;
			}
			colCount++;
			setColumnsToShow(colCount);
		}
	}
	
	public static int getColumnsWidth() {
		// Returns -1 when no columns are set.
		if(columnsToShow == 0) return -1;
		return cumulativeColumnWidths[columnsToShow - 1];
	}

	private static void setColumnsToShow(int count) {
		columnsToShow = count;
		if(columnsToShow == 2) {
			// The status centre lies 4 pixels plus half the icon width left of the right edge; it
			// is only recomputed when two columns show.
			statusCenter = -4-STATUS_ICON_WIDTH/2;
		}
	}
	
	public static interface ServerEventsColumnPainter {
		public void paintStatus(Graphics g, int width, int height);
		public void paintAlertName(Graphics g, int width, int height);
	}
	
	@SuppressWarnings("fallthrough")
	public static void callPaintMethods(Graphics g, int width, int height, ServerEventsColumnPainter painter) {
		// Falls through on purpose: 2 paints status and then name, while 1 or 0 paints only the
		// name.
		switch(columnsToShow) {
		case 2:
			painter.paintStatus(g, width, height);
		case 1:
		case 0:
			painter.paintAlertName(g, width, height);
		}
	}
	
}

/*
 * Decides how many header columns fit in the available width and where the status column sits,
 * keeping this as static state shared by every caller. setAvailableWidth recalculates the column
 * count, and callPaintMethods then paints the columns for that count through a
 * ServerEventsColumnPainter. A static block fills the cumulative widths at class load and starts
 * with two columns.
 */
package com.syrorio.shelp.tech.alerts.events.server.contents;

import com.syrorio.shelp.tech.alerts.alerts.utils.StatusIcon;

import java.awt.Graphics;

public class ServerEventsTableColumns {
	public static final int NAME_WIDTH = 200;
	public static final int PADDING = 4;
	public static final int STATUS_ICON_WIDTH = StatusIcon.getStdWidth();

	/**
	 * Each entry holds the width of all columns before that index, so [0] is 0 and [1] is the
	 * status icon width.
	 */
	public static int[] cumulativeColumnWidths = new int[2];
	public static int columnsToShow = 0;

	static {
		cumulativeColumnWidths[0] = 0;
		cumulativeColumnWidths[1] = cumulativeColumnWidths[0] + STATUS_ICON_WIDTH;

		setColumnsToShow(2);
	}

	private static int availableWidth;
	public static int statusCenter;

	public static void setAvailableWidth(int width) {
		// Calling again with the same width is skipped, which keeps repeated paints cheap.
		if (width == availableWidth)
			return;

		availableWidth = width;

		// Space left after the fixed name column. If it is negative, only the name column is
		// shown.
		int metricsWidth = width - NAME_WIDTH;

		if (metricsWidth < 0) {
			setColumnsToShow(1);
			return;
		}

		int colCount = cumulativeColumnWidths.length - 1;
		// For example, with a width of 250 the space left is 50; if the icon width were 16, entry
		// 1 fits, so the loop stops at 1 and two columns are shown.
		while (colCount > 0 && cumulativeColumnWidths[colCount] > metricsWidth)
			colCount--;
		colCount++;

		setColumnsToShow(colCount);
	}

	public static int getColumnsWidth() {
		if (columnsToShow == 0)
			return -1;
		// This returns the cumulative width before the last shown column, or -1 when no columns
		// are set.
		return cumulativeColumnWidths[columnsToShow - 1];
	}

	private static void setColumnsToShow(int count) {
		columnsToShow = count;

		switch (columnsToShow) {
		case 2:
			// statusCenter is an offset from the right edge: half the icon width plus PADDING to
			// the left of it.
			statusCenter = -PADDING - (STATUS_ICON_WIDTH / 2);
			break;
		}
	}

	public static interface ServerEventsColumnPainter {
		public void paintStatus(Graphics g, int width, int height);

		public void paintAlertName(Graphics g, int width, int height);

		public void paintPreviousTriggerTime(Graphics g, int width, int height);

		public void paintDuration(Graphics g, int width, int height);
	}

	public static void callPaintMethods(Graphics g, int width, int height, ServerEventsColumnPainter painter) {
		switch (columnsToShow) {
		// Two columns paint the status and then fall through to the name, 0 or 1 paint the name
		// alone, and any other count paints nothing.
		case 2:
			painter.paintStatus(g, width, height);
			// falls through to paint the alert name as well
		case 0:
		case 1:
			painter.paintAlertName(g, width, height);
			break;
		}
	}
}
